/*
 * A gray 270-degree track starts at 135 degrees, and a yellow arc over it sweeps in proportion to
 * progress, so 50 sweeps 135 degrees. Unlike the library, no XML attributes such as colours or max
 * are read.
 */
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the circle-progress library's ArcProgress, which no registry serves: an open arc
 * filled for the progress out of 100, with the percentage in its middle.
 */
public class ArcProgress extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;

    public ArcProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        RectF box = new RectF(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.GRAY);
        canvas.drawArc(box, 135, 270, false, paint);
        paint.setColor(Color.rgb(241, 196, 15));
        canvas.drawArc(box, 135, 270 * progress / 100f, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextSize(getHeight() / 4f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(progress + "%", getWidth() / 2f, getHeight() / 2f + paint.getTextSize() / 3, paint);
    }
}
