/*
 * Robolectric tests that drive the camera screen through Host, which opens the activity, finds
 * views by their text or description, taps them and waits on conditions. Most tests sign in
 * through open(), which also finds the account's originals folder. They then shoot photos and
 * check both the screen and the files on disk: originals are .jpg files in that folder, and
 * enhanced copies sit under its enhanced subfolder with the same name. Per-photo enhancement
 * states live in the "camera-enhancements" preferences, which one test seeds directly to simulate
 * a session that ended mid-work. Free photos and credits on the test servers are set through
 * Ledger.
 */
package com.calroro.logomaker;

import static com.calroro.logomaker.Host.find;
import static com.calroro.logomaker.Host.tap;
import static com.calroro.logomaker.Host.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calroro.standin.Ledger;
import com.calroro.standin.StandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    /**
     * The account email that the Ledger calls and the restart test work with.
     */
    private static final String ADA = "ada@example.com";
    private Host host;
    private ActivityController<CameraActivity> controller;
    private CameraActivity camera;
    /**
     * Folder that holds this account's original photos; set by open(), or directly by tests that
     * skip it, and read by shoot().
     */
    private File originals;

    @Before public void start() throws Exception { host = new Host(); }
    @After public void stop() { host.close(); }

    /** Ada signed in on the camera screen, its lens bound and the allowance known. */
    private void open() throws Exception {
        // Keeps the controller for tests that pause and resume the activity, and the activity for
        // view lookups.
        camera = (controller = host.camera()).get();
        originals = originals(new NativeApi(host.app));
        // Waiting for both loading labels to go means later lookups see the ready shutter and the
        // allowance label rather than placeholders.
        until(() -> find(camera, "Opening camera…") == null && find(camera, "Checking AI allowance…") == null);
    }

    private File originals(NativeApi api) throws Exception {
        // The folder name is the numeric account id that the account endpoint reports, so photos
        // of different accounts never share a folder.
        return new File(host.app.getFilesDir(), "originals/" + api.get("/native-account-api.php").getJSONObject("account").getLong("id"));
    }

    /** Taps the shutter and answers the photo it saved. */
    private File shoot() {
        // A snapshot of the names taken before the tap, so the new photo is the one name not in
        // it; a missing folder lists as null and throws here.
        List<String> before = Arrays.asList(originals.list());
        tap(camera, "Take photo");
        // The folder is listed right after the tap, so the photo must already be written when tap
        // returns; exactly one new .jpg is required.
        File[] made = originals.listFiles((folder, name) -> name.endsWith(".jpg") && !before.contains(name));
        assertEquals(1, made.length);
        // The condition is already true, so until runs whatever it runs between checks once more
        // after the save.
        until(() -> true);
        return made[0];
    }

    private static Bitmap picture(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        // Decodes in memory; bytes that are not an image give null, which then fails on the
        // caller's getWidth.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * A pixel counts as red when its red channel is over 150 and its green under 90, which is
     * loose enough for JPEG noise.
     */
    private static boolean red(int color) { return Color.red(color) > 150 && Color.green(color) < 90; }

    /**
     * Must match the gallery tile description, which is built from the file's last-modified time
     * in the default locale's date-time style.
     */
    private static String taken(File photo) { return "Photo taken " + DateFormat.getDateTimeInstance().format(new Date(photo.lastModified())); }

    /** A photo of a w x h scene, as the app would have saved it. */
    private static byte[] jpeg(File file, int w, int h) throws Exception {
        // One flat colour; only the size and the file name matter to the tests that use it.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF5A7FA8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // mkdirs lets this write into enhanced or into a fresh originals folder; its false result
        // when they already exist is ignored.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), out.toByteArray());
        // Returns the same bytes it wrote, so a caller can send them to the server.
        return out.toByteArray();
    }

    @Test public void shutterTakesAPhotoAndEnableAiEnhancesIt() throws Exception {
        open();
        // The shutter is found by its description and must be the custom orb view.
        assertTrue(find(camera, "Take photo") instanceof ShutterOrbButton);
        assertNotNull(find(camera, "3 free AI photos left"));
        File photo = shoot();
        // With the default 4:3 ratio the saved photo is portrait, 1200 by 1600.
        assertEquals(1200, picture(photo).getWidth());
        assertEquals(1600, picture(photo).getHeight());
        tap(camera, "Enable AI");
        // The label drops from 3 to 2 once the enhancement has used a free photo.
        until(() -> find(camera, "2 free AI photos left") != null);
        assertTrue(new File(originals, "enhanced/" + photo.getName()).isFile());
        // The thumbnail button shows the latest photo once there is one.
        assertNotNull(((ImageView) find(camera, "Captured photos")).getDrawable());
        tap(camera, "Captured photos");
        tap(camera, taken(photo));
        // After a successful enhancement, the opened photo offers both versions.
        assertNotNull(find(camera, "Original"));
        assertNotNull(find(camera, "Enhanced"));
    }

    @Test public void originalsOnlyKeepsTheOriginalAndTurnsAiOff() throws Exception {
        open();
        shoot();
        tap(camera, "Originals only");
        // Choosing originals only turns AI off for this photo and later ones instead of charging.
        until(() -> find(camera, "AI off · Tap to enable") != null);
        assertNotNull(((ImageView) find(camera, "Captured photos")).getDrawable());
        shoot();
        // With AI off, a new photo offers no enhancement and nothing is ever written under
        // enhanced.
        assertNull(find(camera, "Enable AI"));
        assertFalse(new File(originals, "enhanced").exists());
        tap(camera, "AI off · Tap to enable");
        // Turning AI back on shows the untouched allowance of three, so the first photo was not
        // charged.
        assertNotNull(find(camera, "3 free AI photos left"));
    }

    /**
     * Opens the ratio picker by the current ratio's text, picks the target and waits for the
     * button's new description; the pick goes through the ListView's performItemClick, which
     * reaches the list's item listener the way a tap on the row would.
     */
    private void ratio(String from, String to) {
        tap(camera, from);
        until(() -> find(camera, to) != null);
        View item = find(camera, to);
        ListView list = (ListView) item.getParent();
        list.performItemClick(item, list.getPositionForView(item), 0);
        until(() -> find(camera, "Aspect ratio " + to) != null);
    }

    @Test public void gridFlashRatioAndLensActOnTheCamera() throws Exception {
        open();
        // Taken with flash and grid off, as the baseline for the flash and position checks.
        Bitmap plain = picture(shoot());
        // Turns AI off so the extra photos here start no enhancement and cost nothing.
        tap(camera, "Originals only");
        tap(camera, "Grid on");
        assertNotNull(find(camera, "Grid off"));
        tap(camera, "Flash off");
        // The same shot with flash on, compared pixel by pixel with the baseline.
        Bitmap flashed = picture(shoot());
        // The lens sees a field at the bottom and a red house at 70% across (30% when mirrored).
        assertTrue(Color.blue(flashed.getPixel(600, 1500)) > Color.blue(plain.getPixel(600, 1500)) + 30);
        // 840 is 70% of the 1200 width and 359 is about 30%, so the back lens has the house on the
        // right and no red on the left.
        assertTrue(red(plain.getPixel(840, 800)) && !red(plain.getPixel(359, 800)));
        ratio("4:3", "16:9");
        // 900 is 1600 × 9 / 16, the width of a 16:9 portrait frame 1600 high.
        assertEquals(900, picture(shoot()).getWidth());
        ratio("16:9", "1:1");
        Bitmap square = picture(shoot());
        // For 1:1 only squareness is checked, not a size.
        assertEquals(square.getWidth(), square.getHeight());
        tap(camera, "Switch camera");
        // The front lens has no flash, so the flash control becomes disabled after the switch.
        until(() -> !find(camera, "Flash off").isEnabled());
        // performClick calls the listener even on a disabled view, so this checks that the handler
        // itself refuses to turn flash on.
        find(camera, "Flash off").performClick();
        assertNull(find(camera, "Flash on"));
        Bitmap front = picture(shoot());
        // The front image is mirrored, so red now shows at 359 and not at 840.
        assertTrue(red(front.getPixel(359, 600)) && !red(front.getPixel(840, 600)));
    }

    @Test public void aChangedFramingIsRejectedAndTheOriginalKeptFreeOfCharge() throws Exception {
        open();
        // One free photo, so a charge would leave none.
        Ledger.setFreePhotos(host.servers, ADA, 1);
        // The server returns its next result mirrored, a changed framing that the app must refuse.
        host.servers.mirrorNextResult = true;
        File photo = shoot();
        tap(camera, "Enable AI");
        tap(camera, "Captured photos");
        // The rejected photo's tile description starts with the notice that the original was kept.
        tap(camera, "Original kept to preserve detail. " + taken(photo));
        assertNotNull(find(camera, "Original kept to preserve detail."));
        assertNull(find(camera, "Enhanced"));
        assertFalse(new File(originals, "enhanced/" + photo.getName()).exists());
        // Still one free photo, so the rejected enhancement was not charged.
        assertNotNull(find(camera, "1 free AI photo left"));
    }

    @Test public void theLabelFollowsTheAllowanceAndALimitStopsTheShutter() throws Exception {
        open();
        // With no free photos and 10 credits, the label switches to the credit cost per photo.
        Ledger.setFreePhotos(host.servers, ADA, 0);
        Ledger.setCredits(host.servers, ADA, 10);
        // Pausing and resuming makes the camera fetch the allowance again, which picks up the
        // changed ledger.
        controller.pause().resume();
        until(() -> find(camera, "10 credits per AI photo") != null);
        // Credits drop to zero after the label has loaded, so the app only finds out when it tries
        // to enhance.
        Ledger.setCredits(host.servers, ADA, 0);
        shoot();
        tap(camera, "Enable AI");
        until(() -> find(camera, "No AI credits left · Tap shutter for plans") != null);
        tap(camera, "Captured photos");
        until(() -> find(camera, "AI limit reached") != null);
        // Kept so the wait below can tell the credits sheet apart from this gallery dialog.
        Dialog gallery = ShadowDialog.getLatestDialog();
        tap(camera, "Back to camera");
        // Once the limit is reached, the shutter opens plans instead of taking a photo.
        tap(camera, "Take photo");
        until(() -> ShadowDialog.getLatestDialog() != gallery && ShadowDialog.getLatestDialog().isShowing());
        // The credits sheet opened instead of a new photo being taken.
        assertEquals(1, originals.list((folder, name) -> name.endsWith(".jpg")).length);
    }

    @Test public void aFailedEnhancementOffersARetry() throws Exception {
        open();
        File photo = shoot();
        // With the servers stopped, the enhancement request fails.
        host.servers.stop();
        tap(camera, "Enable AI");
        tap(camera, "AI photo needs attention. Open gallery.");
        // Starts fresh servers that know no account, so the account signs up again and then opens
        // the link from the first message in their outbox.
        StandIn again = StandIn.start();
        try {
            NativeApi api = new NativeApi(host.app);
            // The legal versions are read from the account endpoint and sent back as the ones
            // agreed to.
            api.post("/native-account-api.php", new JSONObject().put("action", "signup").put("email", ADA).put("username", "ada").put("password", "correct horse")
                    .put("legal_agreed", true).put("age_confirmed", true).put("legal_versions", api.get("/native-account-api.php").getJSONObject("legal").getJSONObject("versions")));
            Host.open(again.outbox().get(0).link);
            // The tile now offers a retry; tapping it sends the photo again and the enhanced copy
            // appears.
            tap(camera, "AI unavailable\nTap to retry");
            until(() -> new File(originals, "enhanced/" + photo.getName()).isFile());
        } finally {
            again.stop();
        }
    }

    @Test public void aFailedCaptureLeavesNoTileAndTheShutterWorksAgain() throws Exception {
        open();
        // delete succeeds only on an empty folder, and with the folder gone the save must fail.
        assertTrue(originals.delete());
        tap(camera, "Take photo");
        until(() -> find(camera, "Photo could not be saved. Try again.") != null);
        // A failed save leaves no tile, so no enhancement is offered.
        assertNull(find(camera, "Enable AI"));
        // No enhancement state is recorded for a photo that was never saved.
        assertTrue(host.app.getSharedPreferences("camera-enhancements", 0).getAll().isEmpty());
        // Recreates the folder so the next shot can succeed.
        assertTrue(originals.mkdirs());
        shoot();
        assertNotNull(find(camera, "Enable AI"));
    }

    /**
     * Photos a closed session left queued, and one whose result it had staged with its checksum,
     * are finished when the camera opens again; each frame sent to the studio follows the photo's
     * shape, which shows in the size of the enhanced copy cropped back out of it.
     */
    @Test public void queuedAndStagedPhotosFinishAfterARestart() throws Exception {
        // Sets up the account without opening the camera, so the first launch finds the seeded
        // work.
        host.account(ADA, "ada", "correct horse");
        // With ten free photos, the five queued enhancements and the one direct generate call
        // leave 4, so finishing the staged result must not charge again.
        Ledger.setFreePhotos(host.servers, ADA, 10);
        NativeApi api = new NativeApi(host.app);
        originals = originals(api);
        SharedPreferences states = host.app.getSharedPreferences("camera-enhancements", 0);
        // 4:3, 3:4, wider than 1.65, near-square both ways: 1536x1024, 1024x1536, 1536x864, 1024x1024.
        int[][] shapes = {{1600, 1200, 1365, 1024}, {1200, 1600, 1024, 1365}, {1700, 1000, 1469, 864}, {1100, 1000, 1024, 931}, {1000, 1100, 931, 1024}};
        for (int[] shape : shapes) {
            jpeg(new File(originals, shape[0] + "x" + shape[1] + ".jpg"), shape[0], shape[1]);
            // A "queued" state under the file name marks a photo whose enhancement never ran.
            states.edit().putString(shape[0] + "x" + shape[1] + ".jpg", "queued").commit();
        }
        byte[] photo = jpeg(new File(originals, "staged.jpg"), 1024, 1536);
        // Generates the staged result directly on the server, as the earlier session would have,
        // and keeps its checksum.
        JSONObject result = api.post("/ai-camera-api.php?workflow=studio-v1", new JSONObject().put("action", "generate").put("id", "staged").put("size", "1024x1536").put("jpeg", Base64.encodeToString(photo, Base64.NO_WRAP)));
        byte[] staged = Base64.decode(result.getString("image"), Base64.DEFAULT);
        new File(originals, "enhanced").mkdirs();
        // The result sits in a .tmp file: written, but not yet under the enhanced name.
        Files.write(new File(originals, "enhanced/staged.tmp").toPath(), staged);
        // The ack key pairs the photo with the checksum of its staged bytes.
        states.edit().putString("staged.jpg", "queued").putString("staged:ack", result.getString("sha256")).commit();
        // Launching again is the restart that must finish all six photos.
        camera = host.launch().get();
        until(() -> find(camera, "4 free AI photos left") != null);
        for (int[] shape : shapes) {
            Bitmap enhanced = picture(new File(originals, "enhanced/" + shape[0] + "x" + shape[1] + ".jpg"));
            assertEquals(shape[2] + "x" + shape[3], enhanced.getWidth() + "x" + enhanced.getHeight());
        }
        // The staged photo ends up with the exact bytes already downloaded, not with a new result.
        assertArrayEquals(staged, Files.readAllBytes(new File(originals, "enhanced/staged.jpg").toPath()));
    }

    @Test public void galleryGroupsByDayThreeToARow() throws Exception {
        open();
        LocalDate today = LocalDate.now();
        // Four photos today, one yesterday and one five days ago.
        LocalDate[] days = {today, today, today, today, today.minusDays(1), today.minusDays(5)};
        for (int index = 0; index < days.length; index++) {
            File photo = new File(originals, index + ".jpg");
            jpeg(photo, 40, 30);
            // Noon plus the index in minutes, so photos from the same day still differ in time.
            photo.setLastModified(days[index].atTime(12, index).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        }
        tap(camera, "Captured photos");
        // The gallery is a dialog, and its list is found by searching the dialog's view tree.
        ListView list = list(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        List<String> rows = new ArrayList<>();
        for (int index = 0; index < list.getCount(); index++) {
            // Rows are built through the adapter directly; day headers come back as TextViews and
            // photo rows as groups of three cells.
            View row = list.getAdapter().getView(index, null, list);
            int shown = 0;
            // Counts the visible cells, so a partly filled row reports how many photos it holds.
            if (row instanceof ViewGroup) for (int cell = 0; cell < 3; cell++) if (((ViewGroup) row).getChildAt(cell).getVisibility() == View.VISIBLE) shown++;
            rows.add(row instanceof TextView ? ((TextView) row).getText().toString() : String.valueOf(shown));
        }
        // Four photos today fill one row of 3 and one of 1; days older than yesterday are headed
        // by their medium localized date.
        assertEquals(List.of("Today", "3", "1", "Yesterday", "1", DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).format(days[5]), "1"), rows);
    }

    private static ListView list(View view) {
        // Depth-first search that returns the first ListView, or null when the tree has none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
            ListView found = list(((ViewGroup) view).getChildAt(index));
            if (found != null) return found;
        }
        return null;
    }
}
