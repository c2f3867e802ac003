// Stand-in for brightvale.example's signed update feed and downloads.example's APK downloads.
// Brightvale signs the feed and its APKs with one key, stubs/server/update-key.pem, whose
// certificate is the app's res/raw/update_certificate. APKs are built with Debian's aapt2 and
// apksigner: a binary manifest of the published version, signed with APK Signature Scheme v3.
package com.calroro.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class Updates {
    private static final String FEED = "brightvale.example/downloads/android/camera-update.json";
    /** Served bodies by host and path: the feed and every published APK. */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final PrivateKey key;
    /** While set, an APK download sends its first half and waits for it, as on a slow network. */
    public volatile CountDownLatch slowDownload;

    Updates() {
        try {
            String pem = Files.readString(Path.of("stubs/server/update-key.pem")).replaceAll("-----[A-Z ]+-----|\\s", "");
            key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        } catch (Exception exception) { throw new IllegalStateException(exception); }
    }

    /** Answers one request for host brightvale.example or downloads.example. */
    void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        byte[] body = exchange.getRequestMethod().equals("GET") ? files.get(host + exchange.getRequestURI().getPath()) : null;
        try {
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            CountDownLatch slow = slowDownload;
            if (body != null && slow != null && host.equals("downloads.example")) {
                exchange.getResponseBody().write(body, 0, body.length / 2); exchange.getResponseBody().flush();
                try { slow.await(20, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
                exchange.getResponseBody().write(body, body.length / 2, body.length - body.length / 2);
            } else if (body != null) exchange.getResponseBody().write(body);
        } finally { exchange.close(); }
    }

    /**
     * Builds and serves the APK of this version, and serves a feed offering it for 30 days (a
     * minSupported of 0 leaves it optional). Returns the signed payload.
     */
    public JSONObject publish(long version, String name, long minSupported) throws Exception {
        String path = "/downloads/android/Pexure-AI-Camera-" + version + ".apk";
        byte[] apk = apk(version, name);
        files.put("downloads.example" + path, apk);
        long now = System.currentTimeMillis() / 1000;
        JSONObject payload = new JSONObject().put("package_name", "com.calroro.camera").put("version_code", version)
                .put("version_name", name).put("min_sdk", 29).put("apk_bytes", apk.length)
                .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk)))
                .put("apk_url", "https://downloads.example" + path).put("issued_at", now).put("expires_at", now + 30L * 24 * 3600)
                .put("min_supported_version", minSupported).put("release_notes", "Faster focus and sharper night photos.");
        serveFeed(feed(payload));
        return payload;
    }

    /** The feed body for this payload: its text and a SHA256withRSA signature over that text. */
    public String feed(JSONObject payload) throws Exception {
        String text = payload.toString();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(text.getBytes(UTF_8));
        return new JSONObject().put("payload", text).put("signature", Base64.getEncoder().encodeToString(signer.sign())).toString();
    }

    public void serveFeed(String body) { files.put(FEED, body.getBytes(UTF_8)); }

    private byte[] apk(long version, String name) throws Exception {
        File folder = Files.createTempDirectory("update-apk").toFile(), manifest = new File(folder, "AndroidManifest.xml"),
                signingKey = new File(folder, "key.pk8"), apk = new File(folder, "update.apk");
        try {
            Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"com.calroro.camera\" android:versionCode=\""
                    + version + "\" android:versionName=\"" + name + "\"><uses-sdk android:minSdkVersion=\"29\" android:targetSdkVersion=\"34\"/>"
                    + "<application android:label=\"Lumenfield AI Camera\" android:hasCode=\"false\"/></manifest>");
            Files.write(signingKey.toPath(), key.getEncoded());
            run("aapt2", "link", "--manifest", manifest.getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk", "-o", apk.getPath());
            run("apksigner", "sign", "--key", signingKey.getPath(), "--cert", "src/main/res/raw/update_certificate", "--v4-signing-enabled", "false", apk.getPath());
            return Files.readAllBytes(apk.toPath());
        } finally {
            for (File file : folder.listFiles()) file.delete();
            folder.delete();
        }
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), UTF_8);
        if (process.waitFor() != 0) throw new IOException(String.join(" ", command) + ": " + output);
    }
}
