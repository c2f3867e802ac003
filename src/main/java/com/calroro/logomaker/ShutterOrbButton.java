/*
 * Draws an animated shutter button from a sprite sheet of 16 square keyframes, 4 per row,
 * cross-fading between neighbouring keyframes. A repeating 4-second linear animator sets tick to
 * one of 240 steps and invalidates only when the step changes. onDraw turns the tick into a
 * keyframe pair and a blend weight. The animator runs only while the view is attached, shown and
 * focused and animators are enabled. If the sheet fails to decode, the button shows a static image
 * and never animates.
 */
package com.calroro.logomaker;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;

final class ShutterOrbButton extends ImageButton {
    private static final int COLUMNS = 4, KEYFRAMES = 16,
            FRAMES_PER_LOOP = 240, LOOP_DURATION_MS = 4_000;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect frame = new Rect();
    private final RectF target = new RectF();
    private final Bitmap atlas;
    private final ValueAnimator animation;
    private int tick;

    ShutterOrbButton(Activity activity) {
        super(activity);
        atlas = BitmapFactory.decodeResource(getResources(), R.drawable.camera_shutter_frames);
        if (atlas == null) setImageResource(R.drawable.camera_shutter_orb);
        animation = ValueAnimator.ofFloat(0, 1);
        animation.setDuration(LOOP_DURATION_MS);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(ValueAnimator.INFINITE);
        animation.addUpdateListener(event -> {
            // The clamp keeps tick at 239 when the animated value reaches exactly 1.
            int next = Math.min(FRAMES_PER_LOOP - 1,
                    (int) ((float) event.getAnimatedValue() * FRAMES_PER_LOOP));
            if (next == tick) return;
            tick = next;
            invalidate();
        });
    }

    @Override protected void onDraw(Canvas canvas) {
        if (atlas == null) {
            super.onDraw(canvas);
            return;
        }
        target.set(0, 0, getWidth(), getHeight());
        // Each keyframe spans 15 ticks. Tick 37 gives position 2.467, so keyframe 2 is drawn at
        // alpha 136 and keyframe 3 at alpha 119.
        float position = tick * ((float) KEYFRAMES / FRAMES_PER_LOOP);
        int current = (int) position;
        int blend = Math.round((position - current) * 255);
        if (blend == 0) {
            drawFrame(canvas, current, 255, null);
            return;
        }
        // Both frames are added together inside their own layer, so their alphas sum to 255
        // without mixing with what is already on the canvas.
        int layer = canvas.saveLayer(target, null);
        drawFrame(canvas, current, 255 - blend, null);
        // The modulo wraps from keyframe 15 back to keyframe 0, closing the loop.
        drawFrame(canvas, (current + 1) % KEYFRAMES, blend, BlendMode.PLUS);
        canvas.restoreToCount(layer);
    }

    private void drawFrame(Canvas canvas, int keyframe, int alpha, BlendMode mode) {
        // Cells are taken as squares with side width/4, so keyframe 6 sits in column 2 of row 1.
        int size = atlas.getWidth() / COLUMNS;
        int left = (keyframe % COLUMNS) * size;
        int top = (keyframe / COLUMNS) * size;
        frame.set(left, top, left + size, top + size);
        paint.setAlpha(alpha);
        paint.setBlendMode(mode);
        canvas.drawBitmap(atlas, frame, target, paint);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus); updateAnimation();
    }
    @Override public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible); updateAnimation();
    }
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow(); updateAnimation();
    }
    @Override protected void onDetachedFromWindow() {
        animation.cancel(); super.onDetachedFromWindow();
    }
    private void updateAnimation() {
        // The null check covers calls that arrive before the constructor has assigned animation.
        if (animation == null || atlas == null) return;
        boolean shouldRun = isAttachedToWindow() && isShown() && hasWindowFocus() &&
                getWindowVisibility() == VISIBLE &&
                ValueAnimator.areAnimatorsEnabled();
        if (shouldRun && !animation.isStarted()) animation.start();
        // cancel is used rather than pause, so a restart begins the loop from its start.
        if (!shouldRun && animation.isStarted()) animation.cancel();
    }
}
