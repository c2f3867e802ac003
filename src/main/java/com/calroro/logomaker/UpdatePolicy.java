/*
 * Checks update notices. verifySignature rejects a payload whose RSA SHA-256 signature fails.
 * validate throws for malformed or untrusted metadata, but returns false for a valid notice that
 * simply does not apply.
 */
package com.calroro.logomaker;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;

/** Pure policy for offline notice validation and compatibility checks. */
public final class UpdatePolicy {
    public static final String PACKAGE = "com.calroro.camera";
    public static final long MAX_APK_BYTES = 128L << 20;

    public static void verifySignature(String payload, byte[] signature, PublicKey key)
            throws Exception {
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(payload.getBytes(StandardCharsets.UTF_8));
        if (!verifier.verify(signature))
            throw new SecurityException("Update notice signature is invalid.");
    }

    /** Returns true if this signed version is newer and compatible with the current device. */
    public static boolean validate(
            String packageName, long version, int minSdk, long apkSize,
            String apkSha, String apkUrl, long issuedAt, long expiresAt,
            long nowSeconds, long installedVersion, long minimumUpdatable,
            int deviceSdk) throws Exception {
        // The version must be at least 1 and at least minimumUpdatable, and minSdk must be at
        // least 29. The size must be from 1 byte to 128 MiB (134,217,728 bytes), and the hash must
        // be 64 lowercase hex digits.
        if (!PACKAGE.equals(packageName) || version < 1 || version < minimumUpdatable
                || minSdk < 29 || apkSize < 1 || apkSize > MAX_APK_BYTES
                || !apkSha.matches("[a-f0-9]{64}"))
            throw new SecurityException("Invalid update metadata.");
        // A malformed address throws URISyntaxException here.
        URI uri = new URI(apkUrl);
        // The address must use HTTPS on the fixed host and the default port, with no credentials,
        // query or fragment. Its path must embed the same version, so version 42 must end in
        // "-42.apk".
        if (!"https".equals(uri.getScheme()) || !"downloads.example".equals(uri.getHost())
                || (uri.getPort() != -1 && uri.getPort() != 443)
                || uri.getUserInfo() != null || uri.getRawQuery() != null
                || uri.getRawFragment() != null
                || !uri.getRawPath().equals(
                "/downloads/android/Pexure-AI-Camera-" + version + ".apk"))
            throw new SecurityException("Untrusted update address.");
        // An issue time up to 300 s in the future is accepted. The notice expires at expiresAt and
        // may live at most 180 days (15,552,000 s).
        if (issuedAt > nowSeconds + 300 || expiresAt <= nowSeconds ||
                expiresAt <= issuedAt || expiresAt - issuedAt > 180L * 24 * 60 * 60)
            throw new SecurityException("Update notice expired or has an invalid date.");
        // Version 12 over installed 11 on SDK 33 with minSdk 29 returns true; with 12 already
        // installed it returns false.
        return version > installedVersion && deviceSdk >= minSdk;
    }
}
