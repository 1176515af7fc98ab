/*
 * Draws a 265-degree arc inset from its bounds. With motion, the start angle follows the clock
 * and, while started, each draw schedules the next about 32 ms later; without motion, the arc
 * stays fixed starting at the top.
 */
package org.strongswan.android.rookstride;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/** Draws a rounded progress arc and requests frames only while running. */
public final class LoadingArc extends Drawable implements Animatable, Runnable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final boolean motion;
    private boolean running;

    /**
     * @param color stroke color
     * @param motion false renders a static arc
     */
    public LoadingArc(int color, boolean motion) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(2.5f);
        this.motion = motion;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // For example, 48 px wide gives an inset of 6.24 px; the inset is never below 2 px.
        float inset = Math.max(2f, bounds.width() * 0.13f);
        RectF arc = new RectF(bounds.left + inset, bounds.top + inset,
                bounds.right - inset, bounds.bottom - inset);
        // 0.36 degrees per millisecond over a 1000 ms period makes one full turn per second; -90
        // starts the static arc at the top.
        float start = motion ? (SystemClock.uptimeMillis() % 1000L) * 0.36f : -90f;
        canvas.drawArc(arc, start, 265f, false, paint);
        // Frames are requested only from draw, so stop() ends the loop by clearing running and
        // removing the pending callback.
        if (running && motion) scheduleSelf(this, SystemClock.uptimeMillis() + 32L);
    }

    @Override
    public void setAlpha(int alpha) { paint.setAlpha(alpha); }

    @Override
    public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }

    @Override
    public int getOpacity() { return PixelFormat.TRANSLUCENT; }

    @Override
    public boolean isRunning() { return running; }

    @Override
    public void start() { running = true; invalidateSelf(); }

    @Override
    public void stop() { running = false; unscheduleSelf(this); }

    @Override
    public void run() { invalidateSelf(); }
}
