/*
 * A bold single-line label shows the credit count inside a ring whose blue arc shows credits as a
 * fraction of the funded balance. setBalance sets that fraction, the text and the spoken
 * description, and cancels any running deduction animation. showDeduction starts from the balance
 * before the cost, shows the cost with a minus sign, and shrinks the arc over 650 ms before
 * settling on the new balance. onDraw paints the grey track, then the arc, then the text.
 */
package com.calroro.logomaker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import java.text.NumberFormat;

final class CreditRing extends TextView {
    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final float stroke;
    private float fraction;
    /**
     * Running deduction animator, set only while one plays.
     */
    private ValueAnimator deduction;
    CreditRing(Context context) {
        super(context);
        stroke = getResources().getDisplayMetrics().density * 3f;
        outline.setStrokeWidth(stroke);
        outline.setStrokeCap(Paint.Cap.ROUND);
        outline.setStyle(Paint.Style.STROKE);
        setGravity(Gravity.CENTER);
        setSingleLine();
        setIncludeFontPadding(false);
        // Side padding of two stroke widths keeps the text off the ring.
        setPadding((int) (2f * stroke), 0, (int) (2f * stroke), 0);
        // Text shrinks from 14 sp down to 8 sp in 1 sp steps to fit.
        setAutoSizeTextTypeUniformWithConfiguration(8, 14, 1, TypedValue.COMPLEX_UNIT_SP);
        setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // Credits of -1 start the ring in the unknown "—" state.
        setTextColor(0xffedf3ff); setFocusable(true); setBalance(-1, 0, false);
    }
    void setBalance(long credits, long funded, boolean unlimited) {
        if (deduction != null) {
            // Listeners are removed before cancel, since cancelling fires onAnimationEnd, which
            // would otherwise apply the old figures.
            deduction.removeAllListeners(); deduction.cancel(); deduction = null;
        }
        fraction = unlimited ? 1f : ratio(credits, funded);
        var formatter = NumberFormat.getIntegerInstance();
        if (unlimited) {
            setText("∞");
            setContentDescription("Unlimited AI credits. View credits and plans.");
        } else if (credits < 0) {
            setText("—");
            setContentDescription("View AI credits and plans.");
        } else {
            setText(formatter.format(credits));
            setContentDescription(formatter.format(credits)
                    + " AI credits available." + (funded > 0
                    ? " Funded balance " + formatter.format(funded) + "." : "") + " View credits and plans.");
        }
        invalidate();
    }
    void showDeduction(long cost, long credits, long funded) {
        if (cost <= 0 || !ValueAnimator.areAnimatorsEnabled()) {
            setBalance(credits, funded, false); return;
        }
        // With credits 700, funded 1000 and cost 300, the ring starts full at 1.0 and animates to
        // 0.7, while the text shows "−300" until the end.
        setBalance(credits + cost, funded, false);
        var value = "−" + NumberFormat.getIntegerInstance().format(cost);
        setText(value); announceForAccessibility(value + " AI credits");
        deduction = ValueAnimator.ofFloat(fraction, ratio(credits, funded));
        deduction.setDuration(650);
        deduction.addUpdateListener(animation  -> {
            fraction = (float) animation.getAnimatedValue(); invalidate();
        });
        deduction.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                deduction = null; setBalance(credits, funded, false);
            }
        });
        deduction.start();
    }
    /**
     * Result is clamped to 0..1: 1500 of 1000 gives 1, and a funded balance of zero or less gives
     * an empty ring.
     */
    private static float ratio(long credits, long funded) {
        return funded > 0 ? Math.min(1f, Math.max(0f, (float) credits / funded)) : 0f;
    }
    @Override protected void onDraw(Canvas canvas) {
        // A single-line TextView scrolls its content to centre the text, so the centre is offset
        // by the scroll to stay in view.
        var x = getScrollX() + getWidth() / 2f;
        var y = getScrollY() + getHeight() / 2f;
        // The radius is the smaller centre coordinate less one stroke width.
        var radius = Math.min(x, y) - stroke;
        bounds.set(x - radius, y - radius, x + radius, y + radius);
        outline.setColor(0xff374256); canvas.drawOval(bounds, outline);
        // Skip the arc when nothing is left so no stub is drawn at the start angle.
        if (fraction > 0) {
            outline.setColor(0xff4d7aff);
            // The arc starts at the top (-90°) and sweeps clockwise; a fraction of 0.7 sweeps
            // 252°.
            canvas.drawArc(bounds, -90, 360 * fraction, false, outline);
        }
        // Text is drawn last, on top of the ring.
        super.onDraw(canvas);
    }
}
