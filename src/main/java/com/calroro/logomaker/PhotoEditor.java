/*
 * Runs a full-screen photo-editing dialog that builds its own views, keeps the current settings in
 * one mutable Edit, and does all decoding, previewing and exporting on a single background thread.
 * Each user action saves a snapshot on a bounded undo stack, changes the edit, rebuilds the tool
 * panel and asks for a new preview. Rendering is static: frame() applies rotation, flip,
 * straighten and crop, then render() applies tones, the chosen look and low-light noise reduction
 * pixel by pixel. Previews and saving wait until onCreate's background decode has set the working
 * bitmap, and export decodes the source file again at the chosen size before writing a JPEG.
 */
package com.calroro.logomaker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

final class PhotoEditor extends Dialog {
    private static final int BACKGROUND = 0xFF0C1017;
    private static final int ACCENT = 0xFFB8C9FF;
    private static final int TEXT = 0xFFEDF1F8;
    private static final String[] ADJUSTMENTS = {
            "Exposure", "Highlights", "Shadows", "Warmth", "Contrast", "Saturation"
    };
    private static final String[] LOOKS = {
            "Natural", "Warm Editorial", "Soft Portrait", "Crisp Product", "Night Clean",
            "Monochrome"
    };
    /**
     * Indexed the same as FRAMES; entries are width divided by height, and index 0 is never read
     * because "Original" uses the oriented image's own ratio.
     */
    private static final float[] RATIOS = {0f, 1f, .8f, .5625f, 16f / 9f};
    private static final String[] FRAMES = {"Original", "1:1", "4:5", "9:16", "16:9"};
    /**
     * One row per LOOKS entry and one column per ADJUSTMENTS entry, in the same order; render()
     * scales a row by the edit's strength and adds it to the user's tone values.
     */
    private static final float[][] LOOK_VALUES = {
            {0, 0, 0, 0, 0, 0}, {8, -18, 0, 22, 8, 3}, {8, -12, 14, 5, -12, -4},
            {5, -8, 5, 0, 16, 9}, {0, -16, 28, 0, 6, -8}, {0, -5, 9, 0, 14, -100}
    };
    private final CameraActivity activity;
    private final CameraGlass glass;
    private final File original;
    private final File source;
    private final Runnable closeViewer;
    /**
     * The one worker thread runs tasks in order, so the startup decode, preview renders and
     * exports never overlap.
     */
    private final ExecutorService renderer = Executors.newSingleThreadExecutor();
    /**
     * Undo stack: push adds the newest snapshot at the front, pop restores it, and remember()
     * drops the oldest from the back once 40 are held.
     */
    private final ArrayDeque<Edit> history = new ArrayDeque<>();
    private final Edit edit = new Edit();
    /**
     * Look thumbnails, filled on the UI thread after the startup decode; entries stay null until
     * then, so the look cards start out empty.
     */
    private final Bitmap[] lookPreview = new Bitmap[LOOKS.length];
    private LinearLayout sections;
    private LinearLayout controls;
    private ImageView preview;
    private Button save;
    /**
     * The working bitmap, at most 900 pixels on its longest side; while it is null,
     * requestPreview() renders nothing.
     */
    private Bitmap input;
    /**
     * Guard flags, read and written on the UI thread only: rendering means a preview job is in
     * flight, dirty means the edit changed since the last job started, and saving means an export
     * is running.
     */
    private boolean rendering;
    private boolean dirty;
    private boolean saving;
    /**
     * Names the current panel; "Crop" has no section button and is reached from the Adjust panel.
     */
    private String tab = "Adjust";

    /**
     * Only stores its arguments; the views are built later in onCreate. closeViewer runs after the
     * composition tool finishes, once this dialog is dismissed.
     */
    PhotoEditor(CameraActivity activity, File original, File source, Runnable closeViewer) {
        super(activity, R.style.PexureCameraTheme);
        this.activity = activity;
        this.original = original;
        this.source = source;
        this.closeViewer = closeViewer;
        glass = new CameraGlass(activity);
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root = column();
        root.setFitsSystemWindows(true);
        root.setBackground(glass.backdrop());
        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(8), dp(6), dp(8), dp(6));
        top.setBackground(glass.rail(false));
        top.addView(button("Back", this::dismiss));
        TextView title = label("Edit photo");
        title.setTextSize(17);
        title.setTypeface(null, Typeface.BOLD);
        top.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        top.addView(button("Undo", () -> {
            // Restores the newest snapshot without pushing one, so repeated taps walk back through
            // at most 40 earlier states.
            if (!history.isEmpty()) { edit.copyFrom(history.pop()); showTools(); requestPreview(); }
        }));
        save = button("Save a copy", this::chooseExport);
        // Stays disabled until the background decode has set input, so no export can start before
        // the photo is loaded.
        save.setEnabled(false);
        save.setTextColor(BACKGROUND);
        save.setBackground(glass.control(ACCENT, 20));
        top.addView(save);
        root.addView(top);
        preview = new ImageView(activity);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.setContentDescription("Edited photo preview");
        LinearLayout.LayoutParams previewParams =
                new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1);
        previewParams.setMargins(dp(8), dp(6), dp(8), dp(8));
        preview.setBackground(glass.panel(BACKGROUND, 16));
        preview.setClipToOutline(true);
        root.addView(preview, previewParams);
        LinearLayout sectionBar = new LinearLayout(activity);
        sectionBar.setPadding(dp(5), dp(3), dp(5), dp(3));
        sectionBar.setBackground(glass.panel(0xFF101823, 24));
        for (String name : new String[]{"Adjust", "Looks", "AI Tools"}) {
            Button b = button(name, () -> { tab = name; showTools(); });
            b.setTag(name);
            sectionBar.addView(b, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        }
        LinearLayout.LayoutParams sectionsParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        sectionsParams.setMargins(dp(12), 0, dp(12), dp(7));
        root.addView(sectionBar, sectionsParams);
        // Kept so showTools() can restyle these buttons; it finds the selected one by the tag set
        // above.
        sections = sectionBar;
        ScrollView scroll = new ScrollView(activity);
        controls = column();
        controls.setPadding(dp(14), 0, dp(14), dp(12));
        scroll.setBackground(glass.panel(0xFF101823, 22));
        scroll.addView(controls);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(210));
        scrollParams.setMargins(dp(12), 0, dp(12), dp(10));
        root.addView(scroll, scrollParams);
        // The panel is built before setContentView so the first frame already shows the Adjust
        // controls.
        showTools();
        setContentView(root);
        getWindow().setStatusBarColor(BACKGROUND);
        getWindow().setNavigationBarColor(BACKGROUND);
        // The full preview bitmap and a 176-pixel thumbnail are decoded off the UI thread. Every
        // look is rendered from the thumbnail, which keeps the six renders cheap.
        renderer.execute(() -> {
            try {
                Bitmap full = decode(source, 900);
                Bitmap thumbnail = decode(source, 176);
                Bitmap[] previews = new Bitmap[LOOKS.length];
                for (int i = 0; i < previews.length; i++) {
                    Edit lookEdit = new Edit();
                    lookEdit.look = i;
                    previews[i] = render(thumbnail, lookEdit);
                }
                activity.runOnUiThread(() -> {
                    // The dialog may have closed during decoding; in that case the results are not
                    // published and nothing else is touched.
                    if (!isShowing()) return;
                    input = full;
                    System.arraycopy(previews, 0, lookPreview, 0, previews.length);
                    // The Looks panel, if it is open, was built with empty thumbnails and is
                    // rebuilt to show them.
                    if ("Looks".equals(tab)) showTools();
                    save.setEnabled(true);
                    requestPreview();
                });
            } catch (IOException error) {
                activity.runOnUiThread(() -> {
                    if (isShowing()) activity.toast("Could not open this photo.");
                });
            }
        });
    }

    @Override public void dismiss() {
        // Interrupts a running job and drops queued ones. Callbacks that still arrive check
        // isShowing() before touching the views.
        renderer.shutdownNow();
        super.dismiss();
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private int dp(int value) {
        // Converts density-independent pixels to device pixels; for example 48 becomes 144 at
        // density 3.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private TextView label(String text) {
        TextView label = new TextView(activity);
        label.setText(text);
        label.setTextColor(TEXT);
        label.setTextSize(14);
        return label;
    }

    private Button button(String text, Runnable action) {
        Button button = new Button(activity, null, android.R.attr.borderlessButtonStyle);
        button.setAllCaps(false);
        button.setText(text);
        button.setTextColor(ACCENT);
        button.setMinHeight(dp(48));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private void remember() {
        // Bounds memory at 40 snapshots by dropping the oldest before the newest is pushed.
        if (history.size() >= 40) history.removeLast();
        history.push(edit.snapshot());
    }

    /**
     * Shared path for discrete actions: the snapshot is taken before the update, so undo returns
     * to the state before the tap.
     */
    private void change(Runnable update) {
        remember();
        update.run();
        showTools();
        requestPreview();
    }

    private void showTools() {
        for (int i = 0; i < sections.getChildCount(); i++) {
            Button tab = (Button) sections.getChildAt(i);
            // While the crop panel is open, the Adjust button stays highlighted because crop is
            // reached from it.
            boolean selected = this.tab.equals(tab.getTag()) || "Crop".equals(this.tab)
                    && "Adjust".equals(tab.getTag());
            tab.setSelected(selected);
            tab.setTextColor(selected ? BACKGROUND : ACCENT);
            tab.setBackground(glass.control(selected ? ACCENT : 0x20121823, 20));
        }
        controls.removeAllViews();
        switch (tab) {
            case "Crop" -> {
                controls.addView(button("Back to adjustments", () -> {
                    tab = "Adjust"; showTools();
                }));
                choices(FRAMES, edit.frame, index -> change(() -> edit.frame = index));
                LinearLayout actions = new LinearLayout(activity);
                actions.addView(button("Rotate 90°", () -> change(() ->
                        edit.rotation = (edit.rotation + 90) % 360)));
                actions.addView(button("Flip", () -> change(() -> edit.flip = !edit.flip)));
                controls.addView(actions);
                // These sliders change the edit directly, and their Reset buttons go through
                // change(); framing sliders appear only when a fixed ratio leaves room to move the
                // crop.
                slider("Straighten", edit.straighten, -25, 25,
                        value -> edit.straighten = value, 0);
                if (edit.frame != 0) {
                    slider("Horizontal framing", edit.cropX, -100, 100,
                            value -> edit.cropX = value, 0);
                    slider("Vertical framing", edit.cropY, -100, 100,
                            value -> edit.cropY = value, 0);
                }
            }
            case "Looks" -> {
                showLookPreviews();
                slider("Intensity", edit.strength, 0, 100, value -> edit.strength = value, 100);
            }
            case "AI Tools" -> {
                controls.addView(button("Fix Composition", () ->
                        activity.showFixComposition(original, source, () -> {
                            dismiss();
                            closeViewer.run();
                        })));
                controls.addView(button("Compare original and enhanced", () ->
                        activity.compareEnhancement(original, source)));
                controls.addView(button("Retouch saved photo with AI", () ->
                        activity.retouchSavedPhoto(source)
                ));
                controls.addView(label("Low-Light Rescue"));
                controls.addView(label("On-device noise reduction · 0 credits"));
                // The index 0 to 3 is stored as the rescue strength, and render() multiplies its
                // noise blend and shadow lift by it.
                choices(new String[]{"Off", "Light", "Balanced", "Strong"}, edit.rescue,
                        value -> change(() -> edit.rescue = value));
            }
            // Handles "Adjust" and any other value not matched above.
            default -> {
                controls.addView(button("Crop & straighten", () -> {
                    tab = "Crop"; showTools();
                }));
                for (int i = 0; i < ADJUSTMENTS.length; i++) {
                    int captured = i;
                    // Each tone value runs from -100 to 100 and is stored at the same index as its
                    // ADJUSTMENTS name.
                    slider(ADJUSTMENTS[i], edit.tone[i], -100, 100,
                            value -> edit.tone[captured] = value, 0);
                }
            }
        }
    }

    private void showLookPreviews() {
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(activity);
        for (int i = 0; i < LOOKS.length; i++) {
            boolean selected = edit.look == i;
            LinearLayout card = column();
            card.setPadding(dp(4), dp(4), dp(4), dp(7));
            card.setBackground(glass.control(selected ? 0xFF2A3550 : 0xFF101823, 16));
            card.setSelected(selected);
            card.setContentDescription(LOOKS[i]);
            card.setFocusable(true);
            int selectedIndex = i;
            card.setOnClickListener(view -> change(() -> edit.look = selectedIndex));
            ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackground(glass.panel(BACKGROUND, 12));
            image.setClipToOutline(true);
            image.setImageBitmap(lookPreview[i]);
            card.addView(image, new LinearLayout.LayoutParams(MATCH_PARENT, dp(59)));
            TextView name = label(LOOKS[i]);
            name.setTextSize(11);
            name.setGravity(Gravity.CENTER);
            name.setPadding(0, dp(5), 0, 0);
            card.addView(name, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            LinearLayout.LayoutParams cardParams =
                    new LinearLayout.LayoutParams(dp(104), WRAP_CONTENT);
            cardParams.setMarginEnd(dp(7));
            row.addView(card, cardParams);
        }
        scroll.addView(row);
        controls.addView(scroll);
        // Each card is 104 dp wide plus a 7 dp end margin, so the selected card starts at look ×
        // 111 dp; for example look 3 scrolls to 333 dp. post() waits until the row has been laid
        // out.
        scroll.post(() -> scroll.scrollTo(edit.look * dp(111), 0));
    }

    /**
     * Builds a row of buttons, highlighting the one whose index equals selected; a tap passes that
     * index to the callback.
     */
    private void choices(String[] values, int selected, Choice choice) {
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        LinearLayout row = new LinearLayout(activity);
        for (int i = 0; i < values.length; i++) {
            int captured = i;
            Button button = button(values[i], () -> choice.select(captured));
            button.setSelected(i == selected);
            button.setBackground(glass.control(i == selected ? ACCENT : 0xFF101823, 16));
            button.setTextColor(i == selected ? BACKGROUND : ACCENT);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            params.setMarginEnd(dp(6));
            row.addView(button, params);
        }
        scroll.addView(row);
        controls.addView(scroll);
    }

    /**
     * Maps the value range onto the SeekBar's 0-based progress. For -100 to 100 the max is 200 and
     * a value of 0 sits at progress 100. Reset stores the given reset value through change(), so
     * it can be undone.
     */
    private void slider(String name, int value, int min, int max, Choice choice, int reset) {
        LinearLayout heading = new LinearLayout(activity);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = label(name + "  " + value);
        heading.addView(label, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        heading.addView(button("Reset", () -> change(() -> choice.select(reset))));
        controls.addView(heading);
        SeekBar seek = new SeekBar(activity);
        seek.setContentDescription(name);
        seek.setMax(max - min);
        seek.setProgress(value - min);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private boolean started;
            @Override public void onStartTrackingTouch(SeekBar seekBar) {
                // One drag records a single undo step here instead of one per progress change.
                remember(); started = true;
            }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { started = false; }
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean user) {
                // Progress set in code, like the setProgress call above, must not record history
                // or start a render.
                if (!user) return;
                // Changes made without a touch drag, such as key presses, record one undo step
                // each.
                if (!started) remember();
                choice.select(min + progress);
                label.setText(name + "  " + (min + progress));
                requestPreview();
            }
        });
        controls.addView(seek);
    }

    /**
     * Merges rapid changes into one render at a time: dirty is set on every call. When a job
     * finishes it starts one more render from the latest edit if changes arrived meanwhile.
     * Renders wait while an export runs.
     */
    private void requestPreview() {
        dirty = true;
        if (input == null || rendering || saving || !isShowing()) return;
        rendering = true;
        dirty = false;
        // The worker gets a copy, so later slider moves on the UI thread cannot change the
        // settings mid-render.
        Edit snapshot = edit.snapshot();
        renderer.execute(() -> {
            Bitmap result = render(input, snapshot);
            activity.runOnUiThread(() -> {
                // The dialog closed during the render. The result is freed unless it is the input
                // itself, which render() can return when nothing changes the pixels.
                if (!isShowing()) { if (result != input) result.recycle(); return; }
                rendering = false;
                preview.setImageBitmap(result);
                if (dirty) requestPreview();
            });
        });
    }

    private void chooseExport() {
        if (saving) return;
        new AlertDialog.Builder(activity)
                .setTitle("Save a copy")
                .setItems(new String[]{"Full resolution", "Smaller file"},
                        (dialog, choice) -> export(choice == 1))
                .show();
    }

    /**
     * The smaller file limits the longest side to 1600 pixels and uses JPEG quality 83. Full
     * resolution decodes at native size (maxSide 0) with quality 96.
     */
    private void export(boolean smallerFile) {
        saving = true;
        save.setEnabled(false);
        Edit snapshot = edit.snapshot();
        renderer.execute(() -> {
            String message;
            try {
                Bitmap result = render(decode(source, smallerFile ? 1600 : 0), snapshot);
                saveCopy(result, smallerFile ? 83 : 96);
                message = "Edited copy saved to your phone’s Gallery.";
            } catch (IOException | RuntimeException error) {
                message = "Could not save the edited copy.";
            }
            String finalMessage = message;
            activity.runOnUiThread(() -> {
                // The dialog may already be gone, but the toast still shows while the activity
                // lives; the saving state is reset only if the dialog is still open.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                activity.toast(finalMessage);
                if (isShowing()) {
                    saving = false;
                    save.setEnabled(true);
                    // Edits made during the export were held back by the saving flag and are
                    // rendered now.
                    if (dirty) requestPreview();
                }
            });
        });
    }

    private void saveCopy(Bitmap result, int quality) throws IOException {
        // A random UUID keeps each saved copy's name unique, so repeated exports do not reuse a
        // name.
        CameraAlbum.save(activity, "Pexure-edit-" + UUID.randomUUID() + ".jpg",
                System.currentTimeMillis(), output -> {
                    // If compress() reports failure, an IOException is thrown, which export()
                    // reports as a failed save.
                    if (!result.compress(Bitmap.CompressFormat.JPEG, quality, output)) {
                        throw new IOException("Could not write export.");
                    }
                });
    }

    static Bitmap decode(File file, int maxSide) throws IOException {
        return decode(ImageDecoder.createSource(file), maxSide);
    }

    /**
     * Software allocation gives a bitmap whose pixels render() can read with getPixels. The scale
     * only shrinks: a 4000×3000 photo with maxSide 900 scales by 0.225 to 900×675, an 800×600
     * photo stays as it is, and maxSide 0 keeps native size. Each side is at least 1.
     */
    static Bitmap decode(ImageDecoder.Source source, int maxSide) throws IOException {
        return ImageDecoder.decodeBitmap(source, (decoder, info, bitmapSource) -> {
            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
            int width = info.getSize().getWidth();
            int height = info.getSize().getHeight();
            float scale = maxSide == 0 ? 1f : Math.min(1f, maxSide / (float) Math.max(width, height));
            decoder.setTargetSize(Math.max(1, Math.round(width * scale)),
                    Math.max(1, Math.round(height * scale)));
        });
    }

    private static Bitmap render(Bitmap source, Edit edit) {
        Bitmap framed = frame(source, edit);
        int width = framed.getWidth();
        int height = framed.getHeight();
        float[] values = new float[ADJUSTMENTS.length];
        for (int i = 0; i < values.length; i++) {
            // Example: the Warm Editorial look at strength 50 with a user warmth of 10 gives 10 +
            // 22 × 0.5 = 21 for warmth.
            values[i] = edit.tone[i] + LOOK_VALUES[edit.look][i] * edit.strength / 100f;
        }
        boolean identity = edit.rescue == 0;
        for (float value : values) identity &= value == 0;
        // With no tone, look or rescue change, the framed bitmap is returned as it is and the
        // pixel loop is skipped.
        if (identity) return framed;
        Bitmap rendered = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Exposure doubles for every 62 units: 62 gives 2×, and -100 gives about 0.33×. Contrast
        // 100 gives 1.67× and -100 gives 0.33×. Saturation -100 gives 0, which is full grey, as in
        // the Monochrome look at full strength.
        float exposure = (float) Math.pow(2, values[0] / 62f);
        float contrast = 1f + values[4] / 150f;
        float saturation = Math.max(0f, 1f + values[5] / 100f);
        // Three rolling rows (previous, current, next) feed the neighbour-based noise reduction.
        int[] previous = new int[width];
        int[] current = new int[width];
        int[] next = new int[width];
        int[] output = new int[width];
        framed.getPixels(current, 0, width, 0, 0, width, 1);
        // For the top row, the missing row above is filled with a copy of the row itself.
        System.arraycopy(current, 0, previous, 0, width);
        for (int y = 0; y < height; y++) {
            // For the bottom row, the row itself is read again in place of a row below it.
            framed.getPixels(next, 0, width, 0, Math.min(height - 1, y + 1), width, 1);
            for (int x = 0; x < width; x++) {
                int center = current[x];
                float red = Color.red(center);
                float green = Color.green(center);
                float blue = Color.blue(center);
                float luminance = luma(center);
                float lift = luminance / 255f;
                float shadow = 1f - lift;
                // The first and last columns lack a left or right neighbour and skip noise
                // reduction.
                if (edit.rescue > 0 && x > 0 && x + 1 < width) {
                    // Blend toward the four-neighbour average in dark, flat areas; strong edges are kept.
                    float averageRed = (Color.red(current[x - 1]) + Color.red(current[x + 1])
                            + Color.red(previous[x]) + Color.red(next[x])) * .25f;
                    float averageGreen = (Color.green(current[x - 1])
                            + Color.green(current[x + 1]) + Color.green(previous[x])
                            + Color.green(next[x])) * .25f;
                    float averageBlue = (Color.blue(current[x - 1]) + Color.blue(current[x + 1])
                            + Color.blue(previous[x]) + Color.blue(next[x])) * .25f;
                    float edgeDistance = Math.max(Math.max(Math.abs(luma(current[x - 1])
                                            - luminance), Math.abs(luma(current[x + 1])
                                            - luminance)),
                            Math.max(Math.abs(luma(previous[x]) - luminance), Math.abs(luma(next[x])
                                    - luminance)));
                    // Luma jumps of 30 or more switch the blend off. Example: rescue 3 on a pixel
                    // with luma 51 (shadow 0.8) and largest neighbour gap 15 (safety 0.5) gives
                    // amount 3 × 0.25 × 0.8 × 0.5 = 0.3.
                    float edgeSafety = Math.max(0f, 1f - edgeDistance / 30f);
                    float amount = edit.rescue * .25f * shadow * edgeSafety;
                    red += (averageRed - red) * amount;
                    green += (averageGreen - green) * amount;
                    blue += (averageBlue - blue) * amount;
                }
                // Highlights weigh by brightness squared and shadows by darkness squared. Rescue
                // adds a lift weighted by darkness² × brightness, which is largest at one third
                // brightness.
                float toneShift = values[1] * .65f * lift * lift + values[2] * .65f * shadow * shadow
                        + edit.rescue * 16f * shadow * shadow * lift;
                // Rec. 709 luma weights, as in luma(); saturation moves each channel toward or
                // away from this grey.
                float grey = .213f * red + .715f * green + .072f * blue;
                // Warmth adds to red and takes the same amount from blue; for example 22 shifts
                // each by about 7.
                red = (grey + (red - grey) * saturation) * exposure + toneShift + values[3] * .32f;
                green = (grey + (green - grey) * saturation) * exposure + toneShift;
                blue = (grey + (blue - grey) * saturation) * exposure + toneShift - values[3] * .32f;
                output[x] = Color.rgb(channel(red, contrast), channel(green, contrast),
                        channel(blue, contrast));
            }
            rendered.setPixels(output, 0, width, 0, y, width, 1);
            // The three row buffers rotate instead of being reallocated, so the next row is read
            // into the oldest buffer.
            int[] swap = previous;
            previous = current;
            current = next;
            next = swap;
        }
        // The intermediate framed bitmap is freed unless it is the caller's bitmap.
        if (framed != source) framed.recycle();
        return rendered;
    }

    private static float luma(int color) {
        return .213f * Color.red(color) + .715f * Color.green(color) + .072f * Color.blue(color);
    }

    private static int channel(float value, float contrast) {
        // Contrast stretches around mid-grey 128, then the result is clamped to 0–255. For example
        // 200 at contrast 1.5 gives 72 × 1.5 + 128 = 236.
        return Math.max(0, Math.min(255, Math.round((value - 128f) * contrast + 128f)));
    }

    private static Bitmap frame(Bitmap source, Edit edit) {
        Matrix oriented = new Matrix();
        oriented.setRotate(edit.rotation);
        // The mirror is applied after the rotation, so it flips the image as it appears after
        // rotating.
        if (edit.flip) oriented.postScale(-1, 1);
        Bitmap orientedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
                source.getHeight(), oriented, true);
        int width = orientedBitmap.getWidth();
        int height = orientedBitmap.getHeight();
        float ratio = edit.frame == 0 ? width / (float) height : RATIOS[edit.frame];
        double angle = Math.abs(edit.straighten);
        double cos = Math.cos(Math.toRadians(angle));
        double sin = Math.sin(Math.toRadians(angle));
        // Largest crop of the requested ratio that fits inside the rotated image.
        int cropWidth = Math.max(1, (int) Math.floor(Math.min(
                width / (cos + sin / ratio), height / (sin + cos / ratio))));
        int cropHeight = Math.max(1, Math.round(cropWidth / ratio));
        Bitmap product;
        if (edit.straighten == 0) {
            // Keeps the crop within the oriented bitmap's height, so the offset below cannot go
            // negative and the createBitmap region stays in bounds.
            cropHeight = Math.min(height, cropHeight);
            // Framing -100 to 100 maps to the leftmost to rightmost offset. With 1000 spare
            // pixels, 0 centres the crop at x = 500.
            int x = (int) ((width - cropWidth) * (edit.cropX + 100) / 200f);
            int y = (int) ((height - cropHeight) * (edit.cropY + 100) / 200f);
            product = Bitmap.createBitmap(orientedBitmap, x, y, cropWidth, cropHeight);
        } else {
            product = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(product);
            canvas.translate(cropWidth / 2f, cropHeight / 2f);
            canvas.rotate(edit.straighten);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(orientedBitmap, -width / 2f, -height / 2f, paint);
        }
        // Frees the intermediate bitmap unless it is the caller's bitmap or is itself the returned
        // crop.
        if (orientedBitmap != source && product != orientedBitmap) orientedBitmap.recycle();
        return product;
    }

    /**
     * Plain value object for every edit setting. Ranges follow the UI: tone and crop offsets -100
     * to 100, straighten -25 to 25 degrees, strength 0 to 100, rescue 0 to 3, and look and frame
     * index LOOKS and FRAMES.
     */
    private static final class Edit {
        int[] tone = new int[ADJUSTMENTS.length];
        int look;
        int strength = 100;
        int rotation;
        int frame;
        int straighten;
        boolean flip;
        int cropX;
        int cropY;
        int rescue;

        void copyFrom(Edit source) {
            // The tone array is cloned so a snapshot and the live edit never share it; otherwise
            // slider moves would change stored undo states.
            tone = source.tone.clone();
            look = source.look;
            strength = source.strength;
            rotation = source.rotation;
            frame = source.frame;
            straighten = source.straighten;
            rescue = source.rescue;
            flip = source.flip;
            cropX = source.cropX;
            cropY = source.cropY;
        }

        Edit snapshot() {
            Edit copy = new Edit();
            copy.copyFrom(this);
            return copy;
        }
    }

    private interface Choice { void select(int value); }
}
