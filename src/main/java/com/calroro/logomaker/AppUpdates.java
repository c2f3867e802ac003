/*
 * Checks a signed update feed, downloads the APK it offers and hands that APK to the Android
 * package installer, all for one CameraActivity. Network and file work runs on one background
 * executor, and each result returns through ui(), which runs it on the main thread only while this
 * helper is open and the activity is alive. The checking and downloading flags stop a second check
 * or download from starting while one is running. cancel and closed are volatile because the
 * download loop polls them on the worker. The "updates" preferences hold the throttle time, the
 * highest version seen and the advertised version, and a listener passes changes on to the
 * activity.
 */
package com.calroro.logomaker;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AppUpdates {
    /**
     * fetchVerified reads this address. The body must be a JSON object holding a payload string
     * and a Base64 signature over that string.
     */
    static final String FEED = "https://brightvale.example/downloads/android/camera-update.json";

    /**
     * Holds the values of a feed payload that passed validation. required is set when the
     * payload's min_supported_version is above 58.
     */
    static final class Update {
        long version;
        int minSdk;
        long size;
        String name;
        String url;
        String sha;
        String notes;
        boolean required;
    }

    final CameraActivity activity;
    /**
     * Single thread, so a check, a download and an install verification queued here run one after
     * another and never at the same time.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Kept in a field so that close() can unregister the same instance it registered.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener noticeChanged;
    /**
     * The result of the last successful check: null when the feed offered nothing valid, otherwise
     * the update that offer, download and install work on.
     */
    Update available;
    boolean checking;
    boolean downloading;
    /**
     * Set when the user is sent to the unknown-sources settings screen. resume() then tries
     * install again once.
     */
    boolean waitingForPermission;
    /**
     * Records that a user asked for a check, so a check that is already running reports its result
     * by toast even if it started silently.
     */
    private boolean manualFeedback;
    /**
     * Written on the main thread and polled by the download loop on the worker, hence volatile.
     */
    volatile boolean cancel;
    volatile boolean closed;

    AppUpdates(CameraActivity activity) {
        this.activity = activity;
        // Passes on only changes to available_version, which parse writes, and delivers them to
        // the activity through ui.
        noticeChanged = (pref, key) -> { if ("available_version".equals(key)) ui(activity::onUpdateAvailabilityChanged); };
        activity.getSharedPreferences("updates", 0).registerOnSharedPreferenceChangeListener(noticeChanged);
    }
    /**
     * Reads the saved advertisement without using the network. It returns the saved name only
     * while the stored version is above 58 and available_until, in epoch seconds, is still in the
     * future. For example, version 60 expiring in 100 seconds returns the name, while version 58
     * returns null.
     */
    static String availableVersion(Context context) {
        SharedPreferences p = context.getSharedPreferences("updates", 0);
        return p.getLong("available_version", 0) > 58L
                && p.getLong("available_until", 0) > System.currentTimeMillis() / 1000 ? p.getString("available_name", null) : null;
    }

    /**
     * Refreshes the availability display and retries install if the user came back from the
     * permission screen. It then runs a check, treated as user-initiated only when the launching
     * intent carries OPEN_UPDATE. The extra is removed so that a later resume with the same intent
     * does a quiet check.
     */
    void resume() { activity.onUpdateAvailabilityChanged(); if (waitingForPermission) { waitingForPermission = false; if (activity.getPackageManager().canRequestPackageInstalls()) install(); else activity.toast("Update saved. Allow installation and choose Check for updates to try again."); } boolean onDemand = activity.getIntent() != null && activity.getIntent().getBooleanExtra(UpdateNotifications.OPEN_UPDATE, false); if (onDemand) activity.getIntent().removeExtra(UpdateNotifications.OPEN_UPDATE); check(onDemand); }

    void check(boolean userInitiated) {
        if (closed) return;
        // No check starts during a download. A user request only gets a notice.
        if (downloading) { if (userInitiated) activity.toast("An update is downloading."); return; }
        if (userInitiated) { manualFeedback = true; activity.toast("Checking for updates…"); }
        // A user request made during a running check only sets manualFeedback, so the running
        // check reports its own result.
        if (checking) return;
        // A required update that is already known is offered again straight away, without a
        // network request.
        if (available != null && available.required) { manualFeedback = false; offer(); return; }
        SharedPreferences p = activity.getSharedPreferences("updates", 0);
        long now = System.currentTimeMillis();
        // Automatic checks run at most once per 15 minutes (900,000 ms) after the last attempt,
        // whether or not it succeeded. User checks skip this limit but still record their time.
        if (!userInitiated && now - p.getLong("last_attempt", 0) < 15 * 60_000L) return;
        p.edit().putLong("last_attempt", now).apply();
        checking = true;
        worker.execute(() -> {
            try {
                Update update = fetchVerified(activity);
                ui(() -> {
                    checking = false;
                    boolean showResult = manualFeedback;
                    manualFeedback = false;
                    // A null result clears any update offered earlier.
                    available = update;
                    activity.onUpdateAvailabilityChanged();
                    // Optional updates open a dialog only for checks the user asked for. Required
                    // updates always open one.
                    if (update == null) {
                        if (showResult) activity.toast("Pro Camera AI PX is up to date.");
                    } else if (showResult || update.required) offer();
                });
            } catch (Exception ignored) {
                // Any failure, such as a network error, a bad signature, a parse error or a
                // SecurityException, leaves available unchanged. The user is told only if they
                // asked for the check.
                ui(() -> {
                    checking = false;
                    boolean showResult = manualFeedback;
                    manualFeedback = false;
                    if (showResult) activity.toast("Could not verify an update. Check your connection and try again.");
                });
            }
        });
    }

    /**
     * Parses using this activity as the context.
     */
    Update parse(String text) throws Exception { return parse(activity, text); }

    /**
     * connection() already insists on HTTP 200. This reads at most 65,536 bytes as UTF-8 and
     * parses them, and the finally block disconnects whether parse returns or throws.
     */
    static Update fetchVerified(Context context) throws Exception {
        HttpURLConnection connection = connection(FEED);
        try (InputStream in = connection.getInputStream()) {
            return parse(context, new String(readBounded(in, 64 * 1024), StandardCharsets.UTF_8));
        } finally { connection.disconnect(); }
    }

    /**
     * Returns null for a signed payload that fails UpdatePolicy.validate, and throws for malformed
     * or inconsistent input. Being static synchronized, calls from different threads run one at a
     * time.
     */
    static synchronized Update parse(Context context, String text) throws Exception {
        JSONObject candidate = new JSONObject(text);
        String payloadText = candidate.getString("payload");
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        X509Certificate certificate;
        // The certificate is bundled as a raw resource, and its public key is the only key the
        // signature is checked against.
        try (InputStream caText = context.getResources().openRawResource(R.raw.update_certificate)) {
            certificate = (X509Certificate) factory.generateCertificate(caText);
        }
        // The payload is passed exactly as received, before parsing, and no value in it is read
        // until this call returns.
        UpdatePolicy.verifySignature(payloadText,
                Base64.decode(candidate.getString("signature"), Base64.DEFAULT),
                certificate.getPublicKey());

        JSONObject payload = new JSONObject(payloadText);
        long version = payload.getLong("version_code");
        SharedPreferences preferences = context.getSharedPreferences("updates", 0);
        // highest_version is 58 when unset. It goes to validate together with the floor 58, the
        // current time in seconds and the device SDK level.
        long highest = preferences.getLong("highest_version", 58L);
        boolean valid = UpdatePolicy.validate(payload.getString("package_name"), version,
                payload.getInt("min_sdk"), payload.getLong("apk_bytes"), payload.getString("sha256"),
                payload.getString("apk_url"), payload.getLong("issued_at"), payload.getLong("expires_at"),
                System.currentTimeMillis() / 1000L, 58L, highest, Build.VERSION.SDK_INT);
        // Staged edit: highest_version takes the feed's version on both branches below. Nothing is
        // saved if a later check throws before apply.
        var edit = preferences.edit().putLong("highest_version", version);
        if (!valid) {
            // An invalid payload clears the saved advertisement, which fires the listener and
            // refreshes the activity.
            edit.remove("available_version").remove("available_name").remove("available_until").apply();
            return null;
        }
        long minimum = payload.optLong("min_supported_version", 0);
        // min_supported_version defaults to 0 and must lie between 0 and version. For example,
        // version 62 with minimum 60 is accepted, and because 60 > 58 the update is required.
        if (minimum < 0 || minimum > version) throw new SecurityException("Invalid minimum version");
        Update update = new Update();
        update.required = 58L < minimum;
        update.version = version;
        update.minSdk = payload.getInt("min_sdk");
        update.size = payload.getLong("apk_bytes");
        update.name = payload.getString("version_name");
        update.url = payload.getString("apk_url");
        update.sha = payload.getString("sha256");
        update.notes = payload.optString("release_notes", "");
        // The name must not be blank and must be at most 80 characters, and the notes at most
        // 2,000. Otherwise this throws and none of the staged edit is saved.
        if (update.name.isBlank() || update.name.length() > 80 || update.notes.length() > 2_000) {
            throw new SecurityException();
        }
        // available_until stores expires_at, which availableVersion compares with the current time
        // in seconds.
        edit.putLong("available_version", version)
                .putString("available_name", update.name)
                .putLong("available_until", payload.getLong("expires_at"))
                .apply();
        return update;
    }

    void offer() {
        // While a photo capture is in progress, this only shows a toast, and no dialog appears.
        if (activity.isCapturingPhoto()) {
            activity.toast("An update is available. Finish your current work, then check for updates.");
            return;
        }
        // Shows the size in MiB to one decimal place, so 5,242,880 bytes shows as 5.0 MB.
        String size = String.format(Locale.US, "%.1f MB", available.size / 1_048_576.0);
        // Required updates go to requiredUpdateDialog with download as its action. Optional
        // updates get a confirm dialog that also offers Later.
        if (available.required) {
            activity.requiredUpdateDialog("Update required", "Install version " + available.name
                    + " to keep using the latest Camera features. Your local history and files are preserved. Android will ask you to approve installation.",
                    this::download);
            return;
        }
        activity.confirmDialog("Pro Camera AI PX update", "Version " + available.name + " · " + size
                + "\n\n" + available.notes + "\n\nAndroid will ask you to approve installation. Keep backups of important creations.",
                "Download update", "Later", this::download);
    }

    void download() {
        // Only one download runs at a time, and none starts after close or without an update.
        if (closed || downloading || available == null) return;
        downloading = true;
        cancel = false;
        // Captured so that a later check replacing available does not change what this download
        // checks against.
        Update update = available;
        activity.showUpdateProgress(0, () -> cancel = true);
        worker.execute(() -> {
            File directory = new File(activity.getCacheDir(), "updates");
            File temporary = new File(directory, "update.download.apk");
            File ready = new File(directory, "update.apk");
            try {
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException();
                // A completed update.apk from earlier is reused if it still verifies against this
                // update. Otherwise it is deleted and the file is downloaded again.
                if (ready.isFile()) {
                    try { verify(ready, update); ui(() -> { downloading = false; dismissProgress(); install(); }); return; }
                    catch (Exception ignored) { if (!ready.delete()) throw new IOException(); }
                }
                HttpURLConnection connection = connection(update.url);
                long declared = connection.getContentLengthLong();
                // A declared length that differs from apk_bytes stops the download before any body
                // is read. -1 (unknown) is allowed, and the length is then checked by counting
                // bytes.
                if (declared != -1 && declared != update.size) { connection.disconnect(); throw new SecurityException(); }
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(temporary)) {
                    byte[] buffer = new byte[32 * 1024]; long total = 0; int last = -1;
                    for (int count; (count = in.read(buffer)) != -1;) {
                        // Cancellation is checked only between reads, so a stalled read lasts
                        // until the 30-second read timeout.
                        if (cancel || closed) throw new InterruptedIOException();
                        total += count;
                        // Stops as soon as more bytes arrive than apk_bytes.
                        if (total > update.size) throw new SecurityException();
                        out.write(buffer, 0, count);
                        // Progress is posted only when the whole-number percentage changes. For
                        // example, 1,048,576 of 10,485,760 bytes gives 10.
                        int percent = (int) (total * 100 / update.size);
                        if (percent != last) { last = percent; ui(() -> activity.showUpdateProgress(percent, () -> cancel = true)); }
                    }
                    // A body that is too short fails even when the stream ended normally.
                    if (total != update.size) throw new IOException();
                } finally { connection.disconnect(); }
                // Verification runs on the temporary file, and only a passing file is renamed to
                // update.apk, the name the reuse branch above looks for.
                verify(temporary, update);
                if (cancel || closed) throw new InterruptedIOException();
                if (!temporary.renameTo(ready)) throw new IOException();
                ui(() -> { downloading = false; dismissProgress(); install(); });
            } catch (Exception ignored) {
                // Any failure, including a cancellation, deletes the partial file. A required
                // update is offered again unless the helper is closed.
                temporary.delete();
                ui(() -> {
                    downloading = false; dismissProgress();
                    activity.toast(cancel ? "Update download canceled." : "Update could not be verified or downloaded. Nothing was installed.");
                    if (update.required && !closed) offer();
                });
            }
        });
    }

    /**
     * Throws unless the file exactly matches the update. Its length must equal apk_bytes and its
     * lowercase hex SHA-256 must equal sha256. Its package name must be this app's, and its
     * version code must equal the payload version and be higher than the installed one. Both the
     * archive and the installed app must have exactly one content signer, with identical
     * certificate bytes.
     */
    void verify(File file, Update update) throws Exception {
        if (file.length() != update.size) throw new SecurityException();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[32 * 1024];
            for (int count; (count = in.read(buffer)) != -1;) digest.update(buffer, 0, count);
        }
        StringBuilder builder = new StringBuilder();
        // Writes each byte as two lowercase hex digits, so sha256 must be 64 lowercase hex
        // characters to match.
        for (byte value : digest.digest()) builder.append(String.format(Locale.US, "%02x", value & 255));
        // MessageDigest.isEqual takes the same time wherever the first difference lies.
        if (!MessageDigest.isEqual(builder.toString().getBytes(StandardCharsets.US_ASCII),
                update.sha.getBytes(StandardCharsets.US_ASCII))) throw new SecurityException();
        PackageManager manager = activity.getPackageManager();
        PackageInfo archive = manager.getPackageArchiveInfo(file.getAbsolutePath(),
                PackageManager.GET_SIGNING_CERTIFICATES);
        PackageInfo current = manager.getPackageInfo(activity.getPackageName(),
                PackageManager.GET_SIGNING_CERTIFICATES);
        if (archive == null || !activity.getPackageName().equals(archive.packageName)
                || archive.getLongVersionCode() != update.version
                || archive.getLongVersionCode() <= current.getLongVersionCode()
                || archive.signingInfo == null || current.signingInfo == null) {
            throw new SecurityException();
        }
        Signature[] updateSigners = archive.signingInfo.getApkContentsSigners();
        Signature[] currentSigners = current.signingInfo.getApkContentsSigners();
        // More than one signer on either side is rejected outright rather than compared as a set.
        if (updateSigners.length != 1 || currentSigners.length != 1
                || !Arrays.equals(updateSigners[0].toByteArray(), currentSigners[0].toByteArray())) {
            throw new SecurityException("Signing identity mismatch.");
        }
    }

    void install() {
        if (closed || available == null) return;
        if (activity.isCapturingPhoto()) { activity.toast("Update downloaded. Finish saving before installing."); return; }
        // Without permission to install unknown apps, this offers the settings screen and sets
        // waitingForPermission so that resume() tries again.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            activity.confirmDialog("Allow app updates", "Android requires your permission to install updates from Brightvale Studio. Enable Allow from this source, then return here. Android still asks you to approve installation.",
                    "Open Android settings", "Later", () -> {
                        try {
                            // Set before starting the settings activity, and reset if the launch
                            // throws.
                            waitingForPermission = true;
                            activity.startActivity(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())));
                        } catch (Exception ignored) {
                            waitingForPermission = false;
                            activity.toast("Open Android settings to allow updates for this app.");
                        }
                    });
            return;
        }
        Update current = available;
        // The cached file is verified again on the worker each time before the installer starts.
        worker.execute(() -> {
            try {
                verify(new File(activity.getCacheDir(), "updates/update.apk"), current);
                ui(() -> {
                    // The authority is the package name plus .updates. The read-grant flag
                    // together with the ClipData gives the installer read access to this URI.
                    Uri uri = Uri.parse("content://" + activity.getPackageName() + ".updates/update.apk");
                    Intent install = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    install.setClipData(ClipData.newRawUri("Pro Camera AI PX update", uri));
                    try { activity.startActivity(install); }
                    catch (Exception ignored) { activity.toast("Android's package installer could not open this update."); }
                });
            } catch (Exception ignored) {
                ui(() -> activity.toast("The downloaded update failed verification. Check for updates again."));
            }
        });
    }

    /**
     * Opens a GET request, and getResponseCode sends it. Anything other than 200 throws, including
     * a 3xx, because redirects are not followed. Asking for identity encoding keeps the content
     * length equal to the raw bytes that download counts.
     */
    static HttpURLConnection connection(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(15_000); connection.setReadTimeout(30_000);
        connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", "Brightvale-AI-Camera-Android/0.1.57");
        connection.setRequestProperty("Accept-Encoding", "identity");
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) { connection.disconnect(); throw new IOException(); }
        return connection;
    }

    static byte[] readBounded(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) != -1;) {
            // Throws as soon as the total would go over limit. A body of exactly limit bytes is
            // accepted.
            if (out.size() + count > limit) throw new IOException();
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * Posts the action to the main thread and checks again there, so actions that arrive after
     * close() or while the activity is finishing or destroyed are dropped.
     */
    void ui(Runnable action) { activity.runOnUiThread(() -> { if (!closed && !activity.isFinishing() && !activity.isDestroyed()) action.run(); }); }
    void dismissProgress() { activity.hideUpdateProgress(); }
    /**
     * Sets closed and cancel first so a running download stops at its next read. It then
     * unregisters the listener, hides the progress display and interrupts the worker through
     * shutdownNow.
     */
    void close() { closed = true; cancel = true; activity.getSharedPreferences("updates", 0).unregisterOnSharedPreferenceChangeListener(noticeChanged); dismissProgress(); worker.shutdownNow(); }
}
