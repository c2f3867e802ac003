/*
 * Opens PhotoEditor on JPEGs painted pixel by pixel into a folder of the signed-in camera, then
 * checks the rendered preview or the copy saved to the album, with a tolerance per channel. Each
 * test starts from a fresh Host and camera, and edit waits until the preview exists and saving is
 * enabled before any change. Changes are made by tapping labels or by setting sliders through
 * accessibility, and after waits for a different preview Bitmap object, so every render that
 * counts must produce a new bitmap.
 */
package com.calroro.logomaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.IntBinaryOperator;

/** PhotoEditor opened over the camera on a saved photo, as its caller would open it. */
@RunWith(RobolectricTestRunner.class)
public class PhotoEditorTest {
    private Host host;
    private CameraActivity activity;
    private PhotoEditor editor;
    /**
     * Set by the close callback handed to PhotoEditor; the AI test waits for it.
     */
    private boolean viewerClosed;

    @Before public void camera() throws Exception {
        host = new Host();
        activity = host.camera().get();
    }

    @After public void close() { host.close(); }

    @Test public void adjustsCropsUndoesAndSavesCopiesToTheAlbum() throws Exception {
        // A 2000 by 1500 photo with a dark blue-grey top half and a light grey bottom half.
        edit(photo(2000, 1500, (x, y) -> y < 750 ? 0xFF283C50 : 0xFFC8C8C8));
        slide(root(), "Exposure", 162);
        // Undo takes back only the 1:1 crop, so the saved copy keeps the whole rotated frame.
        tap("Crop & straighten"); tap("Rotate 90°"); tap("Flip"); tap("1:1"); tap("Undo");
        Bitmap full = save(0), smaller = save(1);
        // The quarter turn swaps 2000 by 1500 to 1500 by 2000, and the smaller copy is 1200 by
        // 1600, both sides times 0.8.
        assertEquals(List.of(1500, 2000, 1200, 1600), List.of(full.getWidth(), full.getHeight(), smaller.getWidth(), smaller.getHeight()));
        // Turned clockwise and flipped, the top half fills the left, twice as bright (+62).
        near(0xFF5078A0, full.getPixel(300, 1000));
        // The light grey, C8 in each channel, doubled passes 255 and clips to white.
        near(0xFFFFFFFF, full.getPixel(1200, 1000));
    }

    @Test public void looksShowTheirCardsAndBlendByIntensity() throws Exception {
        // One flat colour, so any pixel of the preview stands for the whole look.
        edit(photo(400, 300, (x, y) -> 0xFFC85028));
        tap("Looks");
        // The card's first child is its thumbnail, which should already show the look in grey.
        grey(image(((LinearLayout) find("Monochrome")).getChildAt(0)).getPixel(5, 5));
        grey(after(() -> tap("Monochrome")).getPixel(5, 5));
        // Red minus blue is C8 minus 28, 160, in the photo and 0 in monochrome, so half intensity
        // should land near 80; the test accepts 70 to 100.
        int half = after(() -> slide(root(), "Intensity", 50)).getPixel(5, 5), spread = Color.red(half) - Color.blue(half);
        assertTrue("red-blue " + spread, spread > 70 && spread < 100);
    }

    @Test public void framesKeepTheirRatiosFramingAndStraightening() throws Exception {
        edit(photo(1000, 800, (x, y) -> x < 100 ? 0xFFC83232 : 0xFF3C3C3C));
        tap("Crop & straighten");
        // Each entry is a frame label and the preview size it should give; 1:1 comes again at the
        // end so the tap after 16:9 changes the bitmap, which after waits for.
        for (String frame : new String[]{"1:1 720x720", "4:5 576x720", "9:16 405x720", "16:9 900x506", "1:1 720x720"}) {
            Bitmap framed = after(() -> tap(frame.split(" ")[0]));
            assertEquals(frame, frame.split(" ")[0] + " " + framed.getWidth() + "x" + framed.getHeight());
        }
        // The red band is the photo's left 100 columns: framing at 0 keeps it at the left edge of
        // the preview.
        near(0xFFC83232, after(() -> slide(root(), "Horizontal framing", 0)).getPixel(10, 360));
        // At 200 the crop moves right, past the band.
        near(0xFF3C3C3C, after(() -> slide(root(), "Horizontal framing", 200)).getPixel(10, 360));
        Bitmap tilted = after(() -> slide(root(), "Straighten", 35));
        assertEquals(List.of(621, 621), List.of(tilted.getWidth(), tilted.getHeight()));
    }

    @Test public void rescueSmoothsDarkNoiseButKeepsEdges() throws Exception {
        // The left half is a checkerboard of 28 and 38 grey, so neighbours differ by 16; the right
        // half is near white.
        edit(photo(400, 300, (x, y) -> x >= 200 ? 0xFFF0F0F0 : (x + y) % 2 == 0 ? 0xFF282828 : 0xFF383838));
        Bitmap plain = preview();
        tap("AI Tools");
        Bitmap rescued = after(() -> tap("Strong"));
        // Before the fix the mean step between neighbours must exceed 12, after it stay under 10.
        assertTrue(noise(plain) > 12 && noise(rescued) < 10);
        // The white half beside the noise is an edge, left as sharp as it was.
        assertTrue(Color.green(rescued.getPixel(200, 50)) - Color.green(rescued.getPixel(199, 50)) > 150);
    }

    @Test public void aiToolsCompareRetouchAndFixComposition() throws Exception {
        // Runs the real pipeline: a photo is taken, AI enabled, and the test waits for the
        // enhanced copy.
        Host.tap(activity, "Take photo");
        Host.tap(activity, "Enable AI");
        // The first file in the folder is the photo just taken.
        File originals = new File(activity.getFilesDir(), "originals/1"), original = originals.listFiles(File::isFile)[0];
        File enhanced = new File(originals, "enhanced/" + original.getName());
        Host.until(enhanced::isFile);
        // Unlike edit, the original and the enhanced file differ here, which the compare viewer
        // needs.
        editor = new PhotoEditor(activity, original, enhanced, () -> viewerClosed = true);
        editor.show();
        tap("AI Tools");
        tap("Compare original and enhanced");
        View viewer = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(Host.find(viewer, "View original"));
        assertNotNull(Host.find(viewer, "View studio enhancement"));
        ShadowDialog.getLatestDialog().dismiss();
        tap("Retouch saved photo with AI");
        tap("Fix Composition");
        // The close callback shows the editor finished the recomposition and closed.
        Host.until(() -> viewerClosed);
        assertFalse(editor.isShowing());
        File[] added = originals.listFiles(file -> file.isFile() && !file.equals(original));
        assertEquals(1, added.length);
        // The new photo records the original it was made from under its name plus
        // ":compositionParent".
        assertEquals(original.getName(), activity.getSharedPreferences("camera-enhancements", 0).getString(added[0].getName() + ":compositionParent", null));
        // The recomposed photo holds only photo: no edge row or column is the letterbox grey.
        Bitmap recomposed = BitmapFactory.decodeFile(added[0].getPath());
        int width = recomposed.getWidth(), height = recomposed.getHeight();
        // Each entry is x from, y from, x to, y to, ends excluded: the top row, the bottom row,
        // the left column and the right column.
        for (int[] edge : new int[][] {{0, 0, width, 1}, {0, height - 1, width, height}, {0, 0, 1, height}, {width - 1, 0, width, height}}) {
            int letterbox = 0;
            for (int y = edge[1]; y < edge[3]; y++) for (int x = edge[0]; x < edge[2]; x++) {
                int pixel = recomposed.getPixel(x, y);
                // A pixel counts as letterbox when its channels together lie less than 24 from 30
                // grey.
                if (Math.abs(Color.red(pixel) - 0x30) + Math.abs(Color.green(pixel) - 0x30) + Math.abs(Color.blue(pixel) - 0x30) < 24) letterbox++;
            }
            // Fails when half or more of an edge is letterbox.
            assertTrue(Arrays.toString(edge) + " has " + letterbox + " letterbox pixels", letterbox * 2 < (edge[2] - edge[0]) * (edge[3] - edge[1]));
        }
        // The enhancement, the retouch and the composition each used one of the three free photos.
        assertEquals(0, new NativeApi(activity).get("/ai-camera-api.php").getInt("remaining"));
    }

    private File photo(int width, int height, IntBinaryOperator paint) throws Exception {
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setPixel(x, y, paint.applyAsInt(x, y));
        File file = new File(activity.getFilesDir(), "originals/1/" + UUID.randomUUID() + ".jpg");
        // Quality 100 keeps JPEG loss small enough for the tolerances in near.
        try (FileOutputStream out = new FileOutputStream(file)) { image.compress(Bitmap.CompressFormat.JPEG, 100, out); }
        return file;
    }

    private void edit(File photo) {
        // The same file as original and enhanced, for editing without AI.
        editor = new PhotoEditor(activity, photo, photo, () -> viewerClosed = true);
        editor.show();
        // Saving stays disabled until the editor has loaded, so changes before this could be lost.
        Host.until(() -> find("Save a copy").isEnabled() && preview() != null);
    }

    private View root() { return editor.getWindow().getDecorView(); }
    private View find(String text) { return Host.find(root(), text); }

    private void tap(String text) {
        // Waits for the label, since panels and renders appear on the main looper.
        Host.until(() -> find(text) != null);
        find(text).performClick();
    }

    /** Moves a slider as accessibility services do, which the app takes as the user's move. */
    static void slide(View root, String name, int progress) {
        Bundle value = new Bundle();
        value.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, progress);
        // Fails when no view has that name or the view refuses the progress action.
        assertTrue(Host.find(root, name).performAccessibilityAction(android.R.id.accessibilityActionSetProgress, value));
    }

    private static Bitmap image(View view) {
        // Null when the drawable is not a bitmap, for example before the first render.
        return ((ImageView) view).getDrawable() instanceof BitmapDrawable drawable ? drawable.getBitmap() : null;
    }

    private Bitmap preview() { return image(find("Edited photo preview")); }

    /** The preview once the change has rendered. */
    private Bitmap after(Runnable change) {
        Bitmap before = preview();
        change.run();
        // Compares identity, not pixels: a new bitmap object means the change rendered.
        Host.until(() -> preview() != before);
        return preview();
    }

    /** Saves a copy (0 full resolution, 1 smaller file) and reads it back from the album. */
    private Bitmap save(int choice) throws Exception {
        // A save still running keeps the button disabled, so two saves in a row must wait here.
        Host.until(() -> find("Save a copy").isEnabled());
        int toasts = ShadowToast.shownToastCount();
        tap("Save a copy");
        // The choice is the item index in the size dialog: 0 full resolution, 1 smaller.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        // The toast marks the end of the save; counting from before the tap skips earlier toasts.
        Host.until(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Edited copy saved to your phone’s Gallery.", ShadowToast.getTextOfLatestToast());
        Uri images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        // The highest _id among finished rows is the copy just saved; with no rows the stream is
        // null, which try-with-resources skips on close.
        try (Cursor rows = activity.getContentResolver().query(images, new String[]{"_id"}, "is_pending = 0", null, "_id DESC");
             InputStream in = rows.moveToFirst() ? activity.getContentResolver().openInputStream(ContentUris.withAppendedId(images, rows.getLong(0))) : null) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /** Mean difference between horizontal neighbours in the noisy dark patch. */
    private static double noise(Bitmap image) {
        double total = 0;
        // The region stays inside the dark left half: x reaches 180 through the right neighbour,
        // below the white at 200; that makes 110 rows of 160 pairs.
        for (int y = 20; y < 130; y++) for (int x = 20; x < 180; x++) total += Math.abs(Color.green(image.getPixel(x, y)) - Color.green(image.getPixel(x + 1, y)));
        return total / (110 * 160);
    }

    /**
     * Grey means green and blue match red within the tolerance.
     */
    private static void grey(int color) { near(Color.rgb(Color.red(color), Color.red(color), Color.red(color)), color); }

    private static void near(int expected, int actual) {
        // Compares blue, green and red, shifts 0, 8 and 16, to within 8 each; alpha is ignored.
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((expected >> shift & 255) - (actual >> shift & 255)) > 8) throw new AssertionError(Integer.toHexString(expected) + " != " + Integer.toHexString(actual));
        }
    }
}
