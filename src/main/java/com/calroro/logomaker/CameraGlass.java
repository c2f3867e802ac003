package com.calroro.logomaker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Backgrounds for the camera's editing screens in the app's palette. Every call returns a new
 * drawable, so views never share one.
 */
final class CameraGlass {
    private static final int BG = 0xFF0C1017, PANEL = 0xFF121823, LINE = 0xFF283140;
    private final float density;

    CameraGlass(Context context) { density = context.getResources().getDisplayMetrics().density; }

    /**
     * The panel colour at the top fading into the background by mid-screen.
     */
    Drawable backdrop() { return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{PANEL, BG, BG}); }
    /**
     * The panel colour at the screen edge fading toward the content: top edge for false, bottom
     * edge for true.
     */
    Drawable rail(boolean bottom) { return new GradientDrawable(bottom ? GradientDrawable.Orientation.BOTTOM_TOP : GradientDrawable.Orientation.TOP_BOTTOM, new int[]{PANEL, 0xE60C1017}); }
    GradientDrawable control(int color, int radiusDp) { GradientDrawable value = new GradientDrawable(); value.setColor(color); value.setCornerRadius(radiusDp * density); return value; }
    Drawable panel(int color, int radiusDp) { GradientDrawable value = control(color, radiusDp); value.setStroke(Math.max(1, Math.round(density)), LINE); return value; }
}
