/*
 * Draws three evenly spaced rings around the view's centre and a line from the centre to the outer
 * ring whose angle follows the wall clock, making one full turn per TURN_MILLIS. Each onDraw asks
 * for another frame, so the view redraws every animation frame once it has drawn. The two paints
 * set up in the constructor are reused by every frame.
 */
package com.log.me.once.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A radar: rings around the centre and a line sweeping round once every two seconds while the
 * view is shown.
 */
public class RadarScanView extends View {

    private static final long TURN_MILLIS = 2000;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sweepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RadarScanView(Context context) {
        this(context, null);
    }

    public RadarScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2);
        ringPaint.setColor(Color.rgb(0, 150, 136));
        sweepPaint.setStrokeWidth(4);
        sweepPaint.setColor(Color.rgb(0, 200, 83));
    }

    /**
     * Converts pixels to density-independent pixels.
     */
    public static int px2dip(Context context, int px) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest whole number; e.g. 301 px at density
        // 2.0 gives 150.5 + 0.5 = 151.0, which casts to 151.
        return (int) (px / density + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // Subtracting the stroke width keeps the outer ring's stroke inside the view; a view 4 px
        // or less across in either direction gets a radius of 0 or less and draws nothing.
        float radius = Math.min(cx, cy) - ringPaint.getStrokeWidth();
        if (radius <= 0)
            return;
        for (int i = 1; i <= 3; i++)
            canvas.drawCircle(cx, cy, radius * i / 3f, ringPaint);

        // The angle comes from the clock, not a frame count, so dropped frames don't slow the
        // sweep; e.g. 500 ms into a turn gives 2π·500/2000 = π/2, pointing straight down because
        // canvas y grows downward.
        double angle = 2 * Math.PI * (System.currentTimeMillis() % TURN_MILLIS) / TURN_MILLIS;
        canvas.drawLine(cx, cy, cx + (float) (radius * Math.cos(angle)), cy + (float) (radius * Math.sin(angle)), sweepPaint);
        // Requesting the next frame here keeps the sweep moving; the early return for a tiny view
        // skips this, so drawing stops until something else invalidates the view.
        postInvalidateOnAnimation();
    }
}
