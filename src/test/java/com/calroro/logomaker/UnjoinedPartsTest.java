/*
 * Calls each part directly on inputs it builds. Presets are JSON made by preset and colours and
 * read through EffectXPicker.read, then checked for which entries survive and how they are
 * clamped. The picker tests record the render effect a view gets and the selections the picker
 * reports. UltraPhoto is checked by decoding only the bounds of the JPEG it writes, then its EXIF
 * and JFIF densities. RecordSupport is compared with real records' hashCode and toString.
 */
package com.calroro.logomaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RenderEffect;
import android.media.ExifInterface;
import android.view.View;

import com.calroro.logomaker.EffectXPicker.Preset;
import com.calroro.logomaker.EffectXPicker.Selection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** EffectXPicker, UltraPhoto and RecordSupport, called as their callers would call them. */
@RunWith(RobolectricTestRunner.class)
public class UnjoinedPartsTest {
    /**
     * 24 lowercase hex characters, the form of id and revision that read accepts.
     */
    private static final String ID = "0123456789abcdef01234567";

    /**
     * The name is always "Dusk", which the picker tests tap by; the preview is an empty object.
     */
    private static JSONObject preset(String id, String revision, int intensity, String... palette) throws Exception {
        return new JSONObject().put("id", id).put("revision", revision).put("name", "Dusk").put("intensity", intensity)
                .put("palette", new JSONArray(palette)).put("preview", new JSONObject());
    }

    /** #000000, #101010 and so on. */
    private static String[] colours(int count) {
        String[] colours = new String[count];
        // The digit and a zero repeated three times, so i 1 gives "#101010"; only counts up to ten
        // keep six digits.
        for (int i = 0; i < count; i++) colours[i] = "#" + (i + "0").repeat(3);
        return colours;
    }

    @Test public void presetsKeepOnlyWellFormedEntries() throws Exception {
        String[] unreadable = colours(5);
        unreadable[4] = "dusky";
        // In order: intensity 150, then an uppercase id, a revision one character short, four
        // colours, eight colours, an unreadable colour, a null preview, which org.json's put
        // removes, a plain string, and intensity -5 with seven colours.
        List<Preset> presets = EffectXPicker.read(new JSONArray().put(preset(ID, ID, 150, colours(5)))
                .put(preset(ID.toUpperCase(), ID, 50, colours(5))).put(preset(ID, ID.substring(1), 50, colours(5)))
                .put(preset(ID, ID, 50, colours(4))).put(preset(ID, ID, 50, colours(8))).put(preset(ID, ID, 50, unreadable))
                .put(preset(ID, ID, 50, colours(5)).put("preview", null)).put("not a preset")
                .put(preset(ID, ID, -5, colours(7))));
        // 150 clamps to 100 and -5 to 0, a palette of seven is kept, and "#101010" reads as an
        // opaque colour.
        assertEquals(List.of(100, 0xFF101010, 0, 7), List.of(presets.get(0).intensity(), presets.get(0).palette()[1],
                presets.get(1).intensity(), presets.get(1).palette().length));
        // Only the first and the last entries pass.
        assertEquals(2, presets.size());
    }

    @Test public void previewSetsTheGradeAndClearsItWhenOff() throws Exception {
        RenderEffect[] effect = {null};
        // Records each render effect set instead of drawing it.
        View view = new View(RuntimeEnvironment.getApplication()) {
            @Override public void setRenderEffect(RenderEffect value) { effect[0] = value; }
        };
        Preset dusk = EffectXPicker.read(new JSONArray().put(preset(ID, ID, 80, colours(5)))).get(0);
        // Both intensity 0 and ORIGINAL must clear the effect that a 60 grade set.
        for (Selection off : List.of(new Selection(dusk, 0), EffectXPicker.ORIGINAL)) {
            EffectXPicker.preview(view, new Selection(dusk, 60));
            assertNotNull(effect[0]);
            EffectXPicker.preview(view, off);
            assertNull(effect[0]);
        }
    }

    @Test public void pickerReportsLiveChangesOrOnlyTheAppliedOneInTheGallery() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Preset> presets = EffectXPicker.read(new JSONArray().put(preset(ID, ID, 80, colours(5))));
        Selection dusk = new Selection(presets.get(0), 80), softer = new Selection(presets.get(0), 40);
        for (boolean gallery : new boolean[]{false, true}) {
            List<Selection> changes = new ArrayList<>();
            // The picker starts from ORIGINAL and hands each reported selection to the list.
            new EffectXPicker(activity, new CameraGlass(activity), EffectXPicker.ORIGINAL, changes::add, gallery).show(presets);
            Dialog dialog = ShadowDialog.getLatestDialog();
            View panel = dialog.getWindow().getDecorView();
            Host.find(panel, "Dusk").performClick();
            PhotoEditorTest.slide(panel, "Effect intensity", 40);
            Host.find(panel, gallery ? "Apply to a new copy" : "Original").performClick();
            // Live mode reports each step and stays open; the gallery reports only the selection
            // applied and closes. The comparison rests on Selection equality, not identity.
            assertEquals(gallery ? List.of(softer) : List.of(dusk, softer, EffectXPicker.ORIGINAL), changes);
            assertEquals(!gallery, dialog.isShowing());
        }
    }

    @Test public void ultraPhotoHas3840PixelsSnappedRatiosAnd300Dpi() throws Exception {
        Bitmap source = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        source.eraseColor(0xFF336699);
        File file = File.createTempFile("ultra", ".jpg");
        // Near 4:3 and 3:4 snap to them (unsnapped they would give 2878 and 2884); 2:1 is kept.
        double[][] cases = {{.751, 2880, 3840}, {2, 3840, 1920}, {1.3345, 3840, 2880}};
        // Keeps the last file's bytes for the density checks below.
        byte[] bytes = null;
        for (double[] ratio : cases) {
            UltraPhoto.write(source, ratio[0], file);
            bytes = Files.readAllBytes(file.toPath());
            BitmapFactory.Options size = new BitmapFactory.Options();
            // Reads only the size, without decoding pixels.
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, size);
            assertEquals(List.of((int) ratio[1], (int) ratio[2]), List.of(size.outWidth, size.outHeight));
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // Resolution unit 2 is inches in EXIF.
        assertEquals(List.of("300/1", "300/1", "2"), List.of(exif.getAttribute(ExifInterface.TAG_X_RESOLUTION),
                exif.getAttribute(ExifInterface.TAG_Y_RESOLUTION), exif.getAttribute(ExifInterface.TAG_RESOLUTION_UNIT)));
        // ISO-8859-1 maps each byte to one char, so the index found is a byte offset.
        int jfif = new String(bytes, "ISO-8859-1").indexOf("JFIF\0");
        // After "JFIF\0" and the version: units 1 (dots per inch), then the X and Y density.
        assertEquals(List.of(1, 300, 300), List.of((int) bytes[jfif + 7], (bytes[jfif + 8] & 255) << 8 | bytes[jfif + 9] & 255,
                (bytes[jfif + 10] & 255) << 8 | bytes[jfif + 11] & 255));
    }

    /**
     * Records with mixed component types, including null, whose hashCode and toString
     * RecordSupport must reproduce.
     */
    record Notice(int seed, float urgency, Object categories, Object explicitText) {}
    record Settings(int seed, Object settings) {}
    record Strip(int seed, Object height, Object dpi, Object stripHeader, Object padding, Object separator) {}

    @Test public void recordSupportFoldsAndDescribesLikeARecord() {
        Notice notice = new Notice(7, .5f, List.of("promo"), null);
        assertEquals(notice.hashCode(), RecordSupport.hash(7, .5f, List.of("promo"), null));
        assertEquals(new Settings(3, "dark").hashCode(), RecordSupport.hash(3, "dark"));
        assertEquals(new Strip(5, 300, 2.5, true, null, "|").hashCode(), RecordSupport.hash(5, 300, 2.5, true, null, "|"));
        // describe takes the values, the record class and the component names joined by
        // semicolons; an empty list of names gives "Notice[]".
        assertEquals(notice.toString(), RecordSupport.describe(new Object[]{7, .5f, List.of("promo"), null}, Notice.class, "seed;urgency;categories;explicitText"));
        assertEquals("Notice[]", RecordSupport.describe(new Object[0], Notice.class, ""));
    }
}
