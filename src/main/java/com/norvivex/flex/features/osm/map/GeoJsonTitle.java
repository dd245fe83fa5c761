package com.norvivex.flex.features.osm.map;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Map label drawn as a rounded translucent box with centered text. Unlike MarkerTitle, draw
 * applies no margin offset or inset, and getTitleLenght returns the text width that
 * GeoJsonTitlesOverlay uses to size the bounds.
 */
public class GeoJsonTitle extends MarkerTitle {
    public GeoJsonTitle(String title) {
        super(title);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();
        RectF rO = new RectF(r);
        canvas.drawRoundRect(rO, 2, 2, paintRect);
        // Text baseline sits 8 px above the bottom edge of the bounds.
        canvas.drawText(text, r.exactCenterX(), r.bottom-8 , paintText);
    }

    public float getTitleLenght(){
        return paintText.measureText(text);
    }
}
