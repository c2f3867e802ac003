/*
 * Parses colour-grade presets from JSON, previews a chosen preset on a view as a colour-matrix
 * render effect, and shows a bottom dialog where the user picks a preset and sets its intensity.
 * read builds Preset records, which show lists as cards after a leading Original entry. Each card
 * tap or slider drag replaces the picker's selection, and a shared refresh runnable then repaints
 * the check badges, card backgrounds and slider. In live mode each change goes straight to
 * onChange. In gallery mode changes stay inside the dialog until the apply button dismisses it and
 * hands over the final selection.
 */
package com.calroro.logomaker;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.RenderEffect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

final class EffectXPicker {
    /**
     * A null preset at zero intensity, so active() is false and preview clears any render effect.
     */
    static final Selection ORIGINAL = new Selection(null, 0);
    private static final int INK = 0xfff6f7ff;
    private static final int MUTED = 0xffc4cbe2;
    private static final int ACCENT = 0xffb9c5ff;
    private final Activity activity;
    private final CameraGlass glass;
    private final Consumer<Selection> onChange;
    /**
     * When true, onChange fires only from the apply button, and the dialog sits closer to the
     * bottom edge (12dp instead of 80dp). When false, it fires on every card or slider change.
     */
    private final boolean gallery;
    /**
     * Replaced with a new record on every change, never mutated. It is read by refresh and by the
     * card listeners, which compare its preset by reference.
     */
    private Selection selection;

    /**
     * palette holds 5 to 7 parsed colours, intensity is the default clamped to 0..100, and preview
     * holds the factors that preview() reads.
     */
    record Preset(String id,
                  String revision,
                  String name,
                  int intensity,
                  int[] palette,
                  JSONObject preview) {
    }

    record Selection(Preset preset,
                     int intensity) {
        /**
         * A preset at intensity 0 counts as off, the same as Original.
         */
        boolean active() {
            return preset != null && intensity > 0;
        }
    }

    /**
     * An entry that fails any check or throws is skipped on its own, so one bad entry never aborts
     * the list, and the surviving entries keep their order.
     */
    static List<Preset> read(JSONArray values) {
        List<Preset> presets = new ArrayList<>();
        for (int index = 0; index < values.length(); index += 1) {
            try {
                JSONObject value = values.getJSONObject(index);
                String id = value.getString("id");
                String revision = value.getString("revision");
                // Both values must be exactly 24 lowercase hex characters, so uppercase or shorter
                // ids drop the entry.
                if (!id.matches("[a-f0-9]{24}") || !revision.matches("[a-f0-9]{24}")) {
                    continue;
                }
                JSONArray paletteValues = value.getJSONArray("palette");
                // Palettes with fewer than 5 or more than 7 colours are rejected.
                if (paletteValues.length() < 5 || paletteValues.length() > 7) {
                    continue;
                }
                int[] palette = new int[paletteValues.length()];
                for (int color = 0; color < palette.length; color += 1) {
                    // parseColor throws IllegalArgumentException on an unknown colour string; the
                    // catch below then drops the whole preset, not just that colour.
                    palette[color] = Color.parseColor(paletteValues.getString(color));
                }
                presets.add(new Preset(
                        id,
                        revision,
                        value.getString("name"),
                        Math.max(0, Math.min(100, value.getInt("intensity"))),
                        palette,
                        value.getJSONObject("preview")
                ));
            } catch (JSONException | IllegalArgumentException ignored) {
            }
        }
        return presets;
    }

    // Applies the preset's colour grade to the view as a render effect (API 31+).
    static void preview(View view, Selection selection) {
        // RenderEffect exists only from API 31, so older devices get no preview at all.
        if (view == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }
        if (!selection.active()) {
            view.setRenderEffect(null);
            return;
        }
        JSONObject values = selection.preset().preview();
        // Each factor moves linearly from 1 (no change) toward the preset's value. For example, at
        // intensity 50 a saturation of 0.4 gives 1 + (0.4 - 1) * 0.5 = 0.7.
        float amount = selection.intensity() / 100f;
        float saturation = mix(values, "saturation", amount);
        float contrast = mix(values, "contrast", amount);
        // Channel gains are multiplied by contrast so that contrast and tint share one scale per
        // channel.
        float red = mix(values, "red", amount) * contrast;
        float green = mix(values, "green", amount) * contrast;
        float blue = mix(values, "blue", amount) * contrast;
        // The (1 - contrast) * 127.5 offset keeps mid-grey fixed. With contrast 1.2, 127.5 maps to
        // 127.5 * 1.2 - 25.5 = 127.5. Lift adds a fraction of 255 scaled by amount: lift 0.1 at
        // intensity 50 adds 12.75.
        float bias = (1f - contrast) * 127.5f
                + (float) values.optDouble("lift", 0) * amount * 255f;
        ColorMatrix matrix = new ColorMatrix();
        // Saturation is applied first, and postConcat runs the gain-and-bias matrix after it. The
        // alpha row stays identity, so transparency is untouched.
        matrix.setSaturation(saturation);
        matrix.postConcat(new ColorMatrix(new float[]{
                red, 0, 0, 0, bias,
                0, green, 0, 0, bias,
                0, 0, blue, 0, bias,
                0, 0, 0, 1, 0
        }));
        view.setRenderEffect(RenderEffect.createColorFilterEffect(
                new ColorMatrixColorFilter(matrix)
        ));
    }

    /**
     * A missing key defaults to 1, which stays 1 at any amount, so that part of the grade is
     * neutral. Lift is read separately with default 0 because it is additive.
     */
    private static float mix(JSONObject values,
                             String key,
                             float amount) {
        return 1f + ((float) values.optDouble(key, 1) - 1f) * amount;
    }

    EffectXPicker(Activity activity,
                  CameraGlass glass,
                  Selection selection,
                  Consumer<Selection> onChange,
                  boolean gallery) {
        this.activity = activity;
        this.glass = glass;
        this.selection = selection;
        this.onChange = onChange;
        this.gallery = gallery;
    }

    /**
     * Builds the whole dialog in code on each call. The given presets are copied into options
     * behind a leading null entry.
     */
    void show(List<Preset> presets) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(14), dp(4), dp(14), dp(10));
        panel.setBackground(glass.control(0xf0171e2d, 22));

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = text("EffectX", 17, INK, true);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(48), 1));
        TextView close = text("×", 24, INK, false);
        close.setContentDescription("Close EffectX");
        close.setGravity(Gravity.CENTER);
        close.setBackground(glass.control(0x55444e6d, 22));
        close.setOnClickListener(ignored -> dialog.dismiss());
        header.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
        panel.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, dp(50)));

        HorizontalScrollView scroller = new HorizontalScrollView(activity);
        scroller.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(activity);
        scroller.addView(row);
        panel.addView(scroller, new LinearLayout.LayoutParams(MATCH_PARENT, dp(62)));

        TextView amount = text("", 13, MUTED, false);
        SeekBar seek = new SeekBar(activity);
        seek.setMax(100);
        seek.setContentDescription("Effect intensity");
        seek.setProgressTintList(ColorStateList.valueOf(ACCENT));
        seek.setThumbTintList(ColorStateList.valueOf(ACCENT));
        LinearLayout sliderRow = new LinearLayout(activity);
        sliderRow.setGravity(Gravity.CENTER_VERTICAL);
        sliderRow.addView(amount, new LinearLayout.LayoutParams(dp(112), dp(48)));
        sliderRow.addView(seek, new LinearLayout.LayoutParams(0, dp(48), 1));
        panel.addView(sliderRow);

        List<Preset> options = new ArrayList<>();
        // Index 0 (null) stands for Original. badges and cards are filled in the same order as
        // options, so one index addresses all three lists.
        options.add(null);
        options.addAll(presets);
        List<TextView> badges = new ArrayList<>();
        List<LinearLayout> cards = new ArrayList<>();
        Runnable refresh = () -> {
            for (int index = 0; index < options.size(); index += 1) {
                // Presets are compared by reference, so a card is marked only when the selection
                // holds that same Preset object.
                boolean selected = options.get(index) == selection.preset();
                badges.get(index).setVisibility(
                        selected ? View.VISIBLE : View.INVISIBLE
                );
                cards.get(index).setSelected(selected);
                cards.get(index).setBackground(glass.control(
                        selected ? 0x70546397 : 0x553b4258,
                        12
                ));
            }
            // The slider is disabled when no preset is chosen; with ORIGINAL it reads 0%.
            seek.setEnabled(selection.preset() != null);
            // Setting progress from code reports fromUser as false, so the listener below ignores
            // it and onChange does not fire.
            seek.setProgress(selection.intensity());
            amount.setText("Intensity  " + selection.intensity() + "%");
        };

        for (Preset preset : options) {
            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(8), dp(7), dp(8), dp(4));
            card.setFocusable(true);
            String name = preset == null ? "Original" : preset.name();
            card.setContentDescription(name);
            LinearLayout palette = new LinearLayout(activity);
            if (preset == null) {
                palette.setBackground(glass.control(0x55444e6d, 6));
            } else {
                for (int color : preset.palette()) {
                    View swatch = new View(activity);
                    swatch.setBackgroundColor(color);
                    palette.addView(swatch, new LinearLayout.LayoutParams(
                            0,
                            MATCH_PARENT,
                            1
                    ));
                }
            }
            // The swatches are hidden from accessibility, and the card's content description
            // speaks the name instead.
            palette.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            );
            card.addView(palette, new LinearLayout.LayoutParams(MATCH_PARENT, dp(14)));
            LinearLayout info = new LinearLayout(activity);
            info.setGravity(Gravity.CENTER_VERTICAL);
            TextView label = text(name, 12, INK, true);
            label.setMaxLines(2);
            TextView check = text("✓", 14, ACCENT, true);
            info.addView(label, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
            info.addView(check, new LinearLayout.LayoutParams(
                    dp(15),
                    MATCH_PARENT
            ));
            card.addView(info, new LinearLayout.LayoutParams(MATCH_PARENT, dp(32)));
            // Added at the same position as the preset in options, which refresh relies on.
            badges.add(check);
            cards.add(card);
            card.setOnClickListener(ignored -> {
                // Tapping the already-selected card does nothing, so a slider-adjusted intensity
                // is not reset to the preset default.
                if (selection.preset() == preset) {
                    return;
                }
                // A newly picked preset starts at its own default intensity, and Original resets
                // to zero.
                selection = preset == null
                        ? ORIGINAL
                        : new Selection(preset, preset.intensity());
                refresh.run();
                if (!gallery) {
                    onChange.accept(selection);
                }
            });
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                    dp(132),
                    dp(58)
            );
            cardParams.setMarginEnd(dp(6));
            row.addView(card, cardParams);
        }
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar,
                                          int progress,
                                          boolean fromUser) {
                // Ignores the programmatic updates made by refresh.
                if (!fromUser) {
                    return;
                }
                // Keeps the preset and changes only the intensity; dragging to 0 makes active()
                // false.
                selection = new Selection(selection.preset(), progress);
                amount.setText("Intensity  " + progress + "%");
                if (!gallery) {
                    onChange.accept(selection);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        // The apply button dismisses the dialog and then passes the selection on. Closing with the
        // × button passes nothing in gallery mode.
        if (gallery) {
            TextView apply = text("Apply to a new copy", 14, INK, true);
            apply.setGravity(Gravity.CENTER);
            apply.setBackground(glass.control(0x77546397, 16));
            apply.setOnClickListener(ignored -> {
                dialog.dismiss();
                onChange.accept(selection);
            });
            panel.addView(apply, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
        }
        // Must run after every card is added because it indexes badges and cards. It shows the
        // selection passed to the constructor.
        refresh.run();
        dialog.setContentView(panel);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            // Caps the width at 520dp; on narrower screens the dialog is the screen width minus
            // 20dp.
            int width = Math.min(dp(520), activity.getResources()
                    .getDisplayMetrics().widthPixels - dp(20));
            window.setLayout(width, WRAP_CONTENT);
            WindowManager.LayoutParams params = window.getAttributes();
            // With bottom gravity, y lifts the window that far above the bottom edge.
            params.y = dp(gallery ? 12 : 80);
            window.setAttributes(params);
            dialog.show();
            window.setLayout(width, WRAP_CONTENT);
            // areAnimatorsEnabled is false when system animations are turned off, and the panel
            // then appears without the fade and slide.
            if (ValueAnimator.areAnimatorsEnabled()) {
                panel.setAlpha(0);
                panel.setTranslationY(dp(8));
                panel.animate().alpha(1).translationY(0)
                        .setDuration(180).start();
            }
        }
    }

    /**
     * The size is in sp, the TextView default unit.
     */
    private TextView text(String value,
                          int size,
                          int color,
                          boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER_VERTICAL);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return view;
    }

    /**
     * Converts dp to pixels with rounding: at density 2.75, dp(14) = 38.5, which rounds to 39.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources()
                .getDisplayMetrics().density);
    }
}
