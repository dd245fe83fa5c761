package com.norvivex.flex.features.lone_worker.custom_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top: progress is the swept angle in degrees, 0 to 360.
 */
public class ProgressWheel extends View {
    public static final int FULL = 360;

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress = 0;

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        float width = 6 * getResources().getDisplayMetrics().density;
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(width);
        rimPaint.setColor(Color.LTGRAY);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(width);
        barPaint.setColor(Color.rgb(0xC6, 0x28, 0x28));
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Values outside 0..360 are clamped.
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(FULL, progress));
        invalidate();
    }

    public void incrementProgress(int amount) {
        setProgress(progress + amount);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = rimPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        bounds.set(inset, inset, size - inset, size - inset);
        canvas.drawArc(bounds, 0, FULL, false, rimPaint);
        canvas.drawArc(bounds, -90, progress, false, barPaint);
    }
}
