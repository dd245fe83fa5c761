/* Stand-in for the indoor-map SDK's compass needle: a small round view turned to the azimuth. */
package com.prisaza.dm.android.compass;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class CompassView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float azimuth;

    public CompassView(Context context) {
        super(context);
        setMinimumWidth(96);
        setMinimumHeight(96);
    }

    public float getAzimuth() { return azimuth; }

    public void setAzimuth(float azimuth) {
        this.azimuth = azimuth;
        invalidate();
    }

    @Override
    protected void onMeasure(int w, int h) { setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight()); }

    @Override
    protected void onDraw(Canvas canvas) {
        float c = getWidth() / 2f;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(c, c, c, paint);
        canvas.rotate(-azimuth, c, c);
        paint.setColor(Color.RED);
        canvas.drawRect(c - 3, 4, c + 3, c, paint);
    }
}
