package com.calroro.logomaker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.MediaStore;

import com.calroro.standin.Ledger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJobService;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /** Starts the pending job as the system would, and waits until it finishes. */
    private static void run(Context app, Class<? extends JobService> type, int id) {
        // Null when the app has not scheduled this id, and then the getExtras call below throws,
        // so callers wait for the pending job first.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(id);
        JobService service = Robolectric.setupService(type);
        // Only the id and the extras matter here; every other argument is null, zero or false. A
        // true result means the work goes on after onStartJob returns, so the test waits for
        // jobFinished, and a false one means the job is already done.
        if (service.onStartJob(new JobParameters(null, null, id, job.getExtras(), null, null, 0, false, false, false, null, null, null)))
            Host.until(() -> ((ShadowJobService) Shadow.extract(service)).getIsJobFinished());
    }

    /**
     * Answers the HTTP status the server gives for this token: the test treats 200 as accepted and
     * 401 as refused.
     */
    private static int status(String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://credits-app.example/ai-credit-notifications.php?after=0").openConnection();
        connection.setRequestProperty("X-Pexure-Credit-Notice", token);
        // The finally disconnects even when reading the status throws.
        try { return connection.getResponseCode(); } finally { connection.disconnect(); }
    }

    @Test public void creditNotices() throws Exception {
        try (Host host = new Host()) {
            SharedPreferences prefs = host.app.getSharedPreferences("credit-notifications", 0);
            NotificationManager notices = host.app.getSystemService(NotificationManager.class);
            host.account("ada@example.com", "ada", "correct horse");
            // Five credits granted before the app registers, so the first run of the job must not
            // announce them.
            Ledger.grant(host.servers, "ada@example.com", 5);
            host.launch();
            // A non-empty token shows registration finished, and the pending job shows the poll is
            // scheduled; run needs both.
            Host.until(() -> !prefs.getString("token", "").isEmpty() && host.app.getSystemService(JobScheduler.class).getPendingJob(917) != null);
            String ada = prefs.getString("token", "");
            run(host.app, CreditNotifications.class, 917); // the grant before registering is behind the cursor
            assertNull(shadowOf(notices).getNotification(917));
            Ledger.grant(host.servers, "ada@example.com", 25);
            run(host.app, CreditNotifications.class, 917);
            Notification notice = shadowOf(notices).getNotification(917);
            assertEquals("You received +25 credits", notice.extras.getString(Notification.EXTRA_TITLE));
            run(host.app, CreditNotifications.class, 917);
            // A third run with no new grant leaves the very same Notification object, so nothing
            // was posted again.
            assertSame(notice, shadowOf(notices).getNotification(917));
            host.account("bob@example.com", "bob", "battery staple"); // the session is now bob's
            host.launch();
            // Waits for a token that is neither empty nor ada's, which shows the app registered
            // again for bob.
            Host.until(() -> !prefs.getString("token", ada).equals(ada) && !prefs.getString("token", "").isEmpty());
            // Ada's notice is gone once the session changed.
            assertNull(shadowOf(notices).getNotification(917));
            // Polls, because the old token may be refused only some time after the switch; a
            // failed request counts as not yet.
            Host.until(() -> { try { return status(ada) == 401; } catch (Exception e) { return false; } });
            assertEquals(200, status(prefs.getString("token", "")));
        }
    }

    /**
     * Holding the CreditNotifications class monitor stops the register thread once it reaches code
     * that locks that monitor. The test reads the BLOCKED state as that point, clears while the
     * thread waits, then checks that the register finishing afterwards neither stores its token
     * nor schedules the job.
     */
    @Test public void clearDuringRegisterDropsToken() throws Exception {
        try (Host host = new Host()) {
            SharedPreferences prefs = host.app.getSharedPreferences("credit-notifications", 0);
            host.account("ada@example.com", "ada", "correct horse");
            NativeApi api = new NativeApi(host.app);
            JSONObject account = api.get("/native-account-api.php").getJSONObject("account");
            CreditNotifications.register(host.app, api, account);
            prefs.edit().putLong("expires", 0).commit(); // the token expired: the next register fetches one
            Thread register = new Thread(() -> CreditNotifications.register(host.app, api, account));
            synchronized (CreditNotifications.class) {
                register.start();
                while (register.getState() != Thread.State.BLOCKED) Thread.sleep(5); // its POST is done
                // This thread already holds the monitor, so clear can run even if it locks the
                // same class.
                CreditNotifications.clear(host.app);
            }
            register.join();
            assertEquals("", prefs.getString("token", ""));
            assertNull(host.app.getSystemService(JobScheduler.class).getPendingJob(917));
        }
    }

    /**
     * Three bytes, not a real JPEG: these tests only need the file to exist under the right name.
     */
    private static File photo(File folder, String id) throws Exception {
        File file = new File(folder, id + ".jpg");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        return file;
    }

    /**
     * Looks the name up among the media store's images; any matching row counts.
     */
    private static boolean inAlbum(Context app, String name) {
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.MediaColumns.DISPLAY_NAME + " = ?", new String[] {name}, null)) {
            return cursor.getCount() > 0;
        }
    }

    @Test public void photoTrash() throws Exception {
        try (Host host = new Host()) {
            host.launch();
            // Launching schedules the trash job, which run below needs.
            assertNotNull(host.app.getSystemService(JobScheduler.class).getPendingJob(831));
            File folder = new File(host.app.getFilesDir(), "originals/7"), enhanced = new File(folder, "enhanced");
            enhanced.mkdirs();
            String id = UUID.randomUUID().toString();
            // The old photo shares its id with an enhanced copy and a temporary file, so purging
            // it must take those along; the young one has no companions.
            File old = photo(folder, id), young = photo(folder, UUID.randomUUID().toString());
            photo(enhanced, id);
            Files.write(new File(enhanced, id + ".tmp").toPath(), new byte[1]);
            SharedPreferences states = host.app.getSharedPreferences("camera-enhancements", 0);
            // Enhancement state is kept under the file name and under the id with an ":ack"
            // suffix; both must be gone after the purge.
            states.edit().putString(old.getName(), "failed").putString(id + ":ack", "x").commit();
            // An album copy named after the same id, which the purge must also remove.
            CameraAlbum.save(host.app, "Pexure-" + id + ".jpg", 0, output -> output.write(1));
            assertTrue(inAlbum(host.app, "Pexure-" + id + ".jpg"));
            assertTrue(PhotoTrash.move(host.app, old));
            // A second move of a photo already in the trash answers false.
            assertFalse(PhotoTrash.move(host.app, old));
            assertTrue(PhotoTrash.move(host.app, young));
            long day = 86_400_000, now = System.currentTimeMillis(); // trashed 31 and 29 days ago
            // Trash times are keyed by the account folder and the file name: the old photo is 31
            // days in, the young one 29.
            host.app.getSharedPreferences("camera-trash", 0).edit().putLong("7/" + old.getName(), now - 31 * day).putLong("7/" + young.getName(), now - 29 * day).commit();
            assertFalse(PhotoTrash.restore(host.app, old)); // past the 30 days
            run(host.app, PhotoTrash.class, 831);
            assertFalse(old.exists() || new File(enhanced, old.getName()).exists() || new File(enhanced, id + ".tmp").exists());
            assertTrue(states.getAll().isEmpty());
            assertFalse(inAlbum(host.app, "Pexure-" + id + ".jpg") || PhotoTrash.contains(host.app, old));
            assertTrue(young.exists() && PhotoTrash.contains(host.app, young));
            assertTrue(PhotoTrash.restore(host.app, young));
            // After its restore the young photo is out of the trash, so permanentlyDelete refuses
            // it and answers false.
            assertFalse(PhotoTrash.contains(host.app, young) || PhotoTrash.permanentlyDelete(host.app, young));
            assertTrue(PhotoTrash.move(host.app, young) && PhotoTrash.permanentlyDelete(host.app, young));
            assertFalse(young.exists());
        }
    }

    @Test public void devicePhotoKeysAndOrder() throws Exception {
        String id = UUID.randomUUID().toString();
        // A key is "device" or a numeric folder, a slash, then a UUID with ".jpg"; the rejected
        // keys break each part in turn.
        assertTrue(DevicePhotos.validKey("device/" + id + ".jpg") && DevicePhotos.validKey("42/" + id + ".jpg"));
        assertFalse(DevicePhotos.validKey("ada/" + id + ".jpg") || DevicePhotos.validKey("42/" + id + ".png")
                || DevicePhotos.validKey("42/x.jpg") || DevicePhotos.validKey("4/2/" + id + ".jpg"));
        File filesDir = Files.createTempDirectory("photos").toFile();
        // An empty files folder gives an empty array.
        assertEquals(0, DevicePhotos.list(filesDir, file -> true).length);
        File local = DevicePhotos.captureDirectory(filesDir), account = new File(filesDir, "originals/42");
        local.mkdirs(); account.mkdirs();
        // Swapping the UUID's first character for a, b or c keeps it a hex UUID, so all three are
        // valid keys.
        File a = photo(local, "a" + id.substring(1)), b = photo(account, "b" + id.substring(1)), c = photo(local, "c" + id.substring(1));
        // Not a valid key, so list leaves it out.
        photo(account, "not-a-key");
        a.setLastModified(1_000_000); b.setLastModified(1_000_000); c.setLastModified(2_000_000);
        // Newest first, and a and b, with equal times, are expected in the order b then a.
        assertArrayEquals(new File[] {c, b, a}, DevicePhotos.list(filesDir, file -> true));
    }
}
