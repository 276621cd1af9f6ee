// Stand-in for the gauge of the outside library com.jrtou.myviewdemo.wcylibrary, which no registry
// serves: a dial with a needle at its percent (0 to 100).
package com.jrtou.myviewdemo.wcylibrary.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class Dashboard extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private volatile int percent;

    public Dashboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(8);
    }

    public int getPercent() {
        return percent;
    }

    // May be called from any thread.
    public void setPercent(int percent) {
        this.percent = percent;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy) - 8;
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        canvas.drawArc(cx - r, cy - r, cx + r, cy + r, 135, 270, false, paint);
        // The needle sweeps the 270 degree dial from 0 at its lower left to 100 at its lower right.
        double angle = Math.toRadians(135 + 270 * percent / 100.0);
        paint.setColor(Color.RED);
        canvas.drawLine(cx, cy, cx + (float) (r * Math.cos(angle)), cy + (float) (r * Math.sin(angle)), paint);
    }
}
