/*
 * Stateless helpers for HoraClockDrawer. The bounds methods size a rectangle around a centre
 * point, and the draw methods issue Canvas.drawArc calls.
 */
package net.welnotix.horacal.hora;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Helper class of methods for drawing arcs around the clock face.
 *
 */
public class ArcDrawer {

    public ArcDrawer() {}
    
    /**
     * Chooses the sweep from diff, the absolute gap between the angles. At 180 or more it sweeps
     * from startAngle through 0 to endAngle; e.g. 300 and 60 give 360 - 300 + 60 = 120. Below 180
     * it sweeps from endAngle up to startAngle; e.g. 90 and 30 give start 30, sweep 60.
     */
    public void drawSegment(final Canvas canvas, final RectF rectF,
                              final float startAngle, final float endAngle,
                              final boolean useCenter, final Paint paint, 
                              final float diff) {

        float sweep;
        float start;

        if (diff >= 180) {
        	sweep = 360 - startAngle + endAngle;
        	start = startAngle;
        } else {
        	sweep = startAngle - endAngle;
        	start = endAngle;
        }

        canvas.drawArc(rectF, start, sweep, useCenter, paint);
    }

    public void drawArc(final Canvas canvas, final RectF rectF,
                            final float startAngle, final float sweepAngle,
                            final boolean useCenter, final Paint paint) {

        canvas.drawArc(rectF, startAngle, sweepAngle, useCenter, paint);
    }


    /**
     * Treats left and top as the centre; the half-extents are width and height divided by scale,
     * then truncated. E.g. 400 / 2.5 gives 160, so the rectangle spans 320.
     */
    public void setScaledBounds(RectF rect, int left, int top, int width, int height, float scale) {
        final int arcScaledWidth = (int) (width / scale);
        final int arcScaledHeight = (int) (height / scale);

        rect.set(left - arcScaledWidth,
                 top - arcScaledHeight,
                 left + arcScaledWidth,
                 top + arcScaledHeight);
    }
    
    /**
     * Same as setScaledBounds with a fixed divisor of 2.75; e.g. width 550 gives half-width 200.
     */
    public void setHourBounds(RectF rect, int left, int top, int width, int height) {
        final int arcScaledWidth = (int) (width / 2.75f);
        final int arcScaledHeight = (int) (height / 2.75f);

        rect.set(left - arcScaledWidth,
                 top - arcScaledHeight,
                 left + arcScaledWidth,
                 top + arcScaledHeight);
    }

    /**
     * The half-extent is a quarter of the size, e.g. width 400 gives 100: the smallest of the
     * three bounds.
     */
    public void setQuarterBounds(RectF rect, int left, int top, int width, int height) {
        final int arcScaledWidth = (int) (width / 2f / 2f);
        final int arcScaledHeight = (int) (height / 2f / 2f);

        rect.set(left - arcScaledWidth,
                 top - arcScaledHeight,
                 left + arcScaledWidth,
                 top + arcScaledHeight);
    }

}
