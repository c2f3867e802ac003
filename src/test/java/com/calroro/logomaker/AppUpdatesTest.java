package com.calroro.logomaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.provider.Settings;

import com.calroro.standin.Updates;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** App updates from the signed feed on brightvale.example and the APKs on downloads.example. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppUpdatesTest.FileReads.class, AppUpdatesTest.RealSigningInfo.class})
public class AppUpdatesTest {
    /**
     * Android digests an APK through a memory map made with an Android-only DirectByteBuffer that
     * the JVM lacks; it reads incremental files with pread instead, which gives the same digests.
     */
    @Implements(className = "android.os.incremental.IncrementalManager")
    public static class FileReads {
        @Implementation protected static boolean isIncrementalFileFd(FileDescriptor fd) { return true; }
    }

    /** Robolectric's SigningInfo answers only signers set on its shadow; the real one answers those Android collected. */
    @Implements(SigningInfo.class) public static class RealSigningInfo {}

    private static final String OFFER = "Download update", REFUSED = "Update could not be verified or downloaded. Nothing was installed.";
    private Host host;
    private Updates updates;

    @Before public void device() throws Exception {
        host = new Host();
        updates = host.servers.updates;
        // The installed app is signed with Brightvale's key, whose certificate the app carries.
        byte[] certificate = CertificateFactory.getInstance("X.509").generateCertificate(host.app.getResources().openRawResource(R.raw.update_certificate)).getEncoded();
        shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName()).signingInfo =
                new SigningInfo(3, List.of(new Signature(certificate)), null, null);
    }

    @After public void close() { host.close(); }

    /** Opens the app as the update notice's tap does and waits for the offer. */
    private ActivityController<CameraActivity> offer() {
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class, host.app.getPackageManager()
                .getLaunchIntentForPackage(host.app.getPackageName()).putExtra(UpdateNotifications.OPEN_UPDATE, true)).setup();
        Host.until(() -> Host.find(camera.get(), OFFER) != null);
        return camera;
    }

    /** The activity started with this action, passing over others (such as the permission request). */
    private static Intent started(Activity activity, String action) {
        Intent[] found = new Intent[1];
        Host.until(() -> {
            for (Intent intent; found[0] == null && (intent = shadowOf(activity).getNextStartedActivity()) != null; ) if (action.equals(intent.getAction())) found[0] = intent;
            return found[0] != null;
        });
        return found[0];
    }

    private static JSONObject with(JSONObject payload, String field, Object value) throws Exception { return new JSONObject(payload.toString()).put(field, value); }

    private static void toast(String text) { Host.until(() -> text.equals(ShadowToast.getTextOfLatestToast())); }

    @Test public void newerUpdateIsNoticedOnResumeAtMostEvery15Minutes() throws Exception {
        updates.publish(59, "0.1.59", 0);
        ActivityController<CameraActivity> camera = host.launch();
        Host.until(() -> "0.1.59".equals(AppUpdates.availableVersion(host.app)));
        updates.publish(60, "0.1.60", 0);
        camera.pause().resume();
        Thread.sleep(1000);
        Host.until(() -> true);
        assertEquals("0.1.59", AppUpdates.availableVersion(host.app));
    }

    @Test public void requiredUpdateShowsTheRequiredDialog() throws Exception {
        updates.publish(60, "0.1.60", 59);
        ActivityController<CameraActivity> camera = host.launch();
        Host.until(() -> Host.find(camera.get(), "Update required") != null);
    }

    @Test public void downloadShowsProgressAndCanBeCancelled() throws Exception {
        updates.publish(59, "0.1.59", 0);
        updates.slowDownload = new CountDownLatch(1);
        CameraActivity camera = offer().get();
        Host.tap(camera, OFFER);
        Host.until(() -> Host.find(camera, "Downloading update") != null);
        Host.tap(camera, "Cancel");
        updates.slowDownload.countDown();
        toast("Update download canceled.");
        assertNull(Host.find(camera, "Downloading update"));
        assertFalse(new File(host.app.getCacheDir(), "updates/update.apk").exists());
    }

    @Test public void apkOfAnotherSizeOrHashIsRefused() throws Exception {
        JSONObject payload = updates.publish(59, "0.1.59", 0);
        for (JSONObject odd : List.of(with(payload, "sha256", "0".repeat(64)),
                with(payload, "apk_bytes", payload.getLong("apk_bytes") + 1))) {
            updates.serveFeed(updates.feed(odd));
            ActivityController<CameraActivity> camera = offer();
            Host.tap(camera.get(), OFFER);
            toast(REFUSED);
            assertFalse(new File(host.app.getCacheDir(), "updates/update.apk").exists());
            camera.pause().stop().destroy();
            ShadowToast.reset();
        }
    }

    @Test public void verifiedApkGoesToTheInstallerAfterTheSettingsPrompt() throws Exception {
        JSONObject payload = updates.publish(59, "0.1.59", 0);
        ActivityController<CameraActivity> controller = offer();
        CameraActivity camera = controller.get();
        Host.tap(camera, OFFER);
        Host.tap(camera, "Open Android settings");
        assertEquals("package:com.calroro.camera", started(camera, Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).getDataString());
        shadowOf(host.app.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        Intent install = started(camera, Intent.ACTION_VIEW);
        assertEquals("content://com.calroro.camera.updates/update.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream apk = host.app.getContentResolver().openInputStream(install.getData())) { assertEquals(payload.getLong("apk_bytes"), apk.readAllBytes().length); }
    }

    /** Runs the scheduled update job as JobScheduler does and waits until it finishes. */
    private void runJob() throws Exception {
        JobInfo job = host.app.getSystemService(JobScheduler.class).getPendingJob(836);
        JobService service = Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create().get();
        service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
        Host.until(() -> shadowOf(service).getIsJobFinished());
    }

    @Test public void jobNoticesEachVersionOnceAndItsTapOffersTheUpdate() throws Exception {
        updates.publish(59, "0.1.59", 0);
        host.launch().pause().stop().destroy();
        NotificationManager notices = host.app.getSystemService(NotificationManager.class);
        runJob();
        Notification notice = shadowOf(notices).getAllNotifications().get(0);
        assertEquals("Update available for Lumenfield AI Camera", notice.extras.getString(Notification.EXTRA_TITLE));
        notices.cancelAll();
        runJob();
        assertEquals(0, shadowOf(notices).size());
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        assertTrue(tap.getBooleanExtra("com.calroro.OPEN_UPDATE", false));
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, tap).setup().get();
        Host.until(() -> Host.find(camera, OFFER) != null);
    }

    @Test public void providerServesOnlyTheUpdateReadOnly() throws Exception {
        File apk = new File(host.app.getCacheDir(), "updates/update.apk");
        assertTrue(apk.getParentFile().mkdirs());
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        ContentResolver resolver = host.app.getContentResolver();
        Uri uri = Uri.parse("content://com.calroro.camera.updates/update.apk");
        try (InputStream in = resolver.openInputStream(uri)) { assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes()); }
        for (String other : List.of("update.download.apk", "update.apk?v=1", "../updates/update.apk"))
            assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(Uri.parse("content://com.calroro.camera.updates/" + other)));
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(uri));
    }

    @Test public void parseTrustsOnlySignedFeedsAndClearsTheNoticeWhenNothingNewer() throws Exception {
        JSONObject payload = updates.publish(59, "0.1.59", 0);
        AppUpdates.Update update = AppUpdates.parse(host.app, updates.feed(payload));
        assertEquals(59, update.version);
        assertFalse(update.required);
        assertEquals("0.1.59", AppUpdates.availableVersion(host.app));
        assertTrue(AppUpdates.parse(host.app, updates.feed(with(payload, "min_supported_version", 59))).required);
        JSONObject signed = new JSONObject(updates.feed(payload));
        String tampered = signed.put("payload", signed.getString("payload").replace("0.1.59", "0.1.95")).toString();
        long now = System.currentTimeMillis() / 1000;
        for (JSONObject refused : List.of(with(payload, "expires_at", now - 1),
                with(payload, "min_supported_version", 60),
                with(payload, "version_name", " ")))
            assertThrows(SecurityException.class, () -> AppUpdates.parse(host.app, updates.feed(refused)));
        assertThrows(SecurityException.class, () -> AppUpdates.parse(host.app, tampered));
        // A signed feed this device cannot install offers nothing and clears the notice.
        assertNull(AppUpdates.parse(host.app, updates.feed(with(payload, "min_sdk", 36))));
        assertNull(AppUpdates.availableVersion(host.app));
        // Once 60 was seen, 59 is a rollback, and a refused replay leaves it one.
        AppUpdates.parse(host.app, updates.feed(with(payload, "version_code", 60)
                .put("apk_url", payload.getString("apk_url").replace("59", "60"))));
        for (int replay = 0; replay < 2; replay++)
            assertThrows(SecurityException.class, () -> AppUpdates.parse(host.app, updates.feed(payload)));
    }

    /** UpdatePolicy.validate for version 59 at second 1,000,000 on an SDK 35 device with 58 installed. */
    private static boolean validate(String app, int minSdk, long size, String sha, String url, long issued, long expires, long highest) throws Exception {
        return UpdatePolicy.validate(app, 59, minSdk, size, sha, url, issued, expires, 1_000_000, 58, highest, 35);
    }

    @Test public void policyRules() throws Exception {
        String p = UpdatePolicy.PACKAGE, s = "0a".repeat(32), u = "https://downloads.example/downloads/android/Pexure-AI-Camera-59.apk";
        long t = 1_000_000;
        assertTrue(validate(p, 29, 1, s, u, t + 300, t + 400, 59));
        assertFalse(validate(p, 36, 1, s, u, t, t + 1, 58));
        assertFalse(UpdatePolicy.validate(p, 59, 29, 1, s, u, t, t + 1, t, 59, 58, 35));
        for (ThrowingRunnable refused : List.<ThrowingRunnable>of(() -> validate("com.other", 29, 1, s, u, t, t + 1, 58),
                () -> validate(p, 29, 1, s, u, t, t + 1, 60), () -> validate(p, 28, 1, s, u, t, t + 1, 58),
                () -> validate(p, 29, 0, s, u, t, t + 1, 58), () -> validate(p, 29, (128L << 20) + 1, s, u, t, t + 1, 58),
                () -> validate(p, 29, 1, s.toUpperCase(), u, t, t + 1, 58), () -> validate(p, 29, 1, s, u.replace("59", "60"), t, t + 1, 58),
                () -> validate(p, 29, 1, s, u.replace("https", "http"), t, t + 1, 58), () -> validate(p, 29, 1, s, u + "?x", t, t + 1, 58),
                () -> validate(p, 29, 1, s, u, t + 301, t + 400, 58), () -> validate(p, 29, 1, s, u, t - 10, t, 58),
                () -> validate(p, 29, 1, s, u, t, t + 180 * 86400 + 1, 58)))
            assertThrows(SecurityException.class, refused);
    }
}
