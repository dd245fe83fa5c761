/*
 * Drawable for a map text label: a translucent gray rounded box with bold, white, centered text.
 * Every instance shares the static paints set up once in the static block, so changing a paint
 * changes all labels. The intrinsic size is the measured text bounds grown by 16 px on each side.
 * draw uses whatever bounds the caller sets, not that intrinsic size.
 */
package com.norvivex.flex.features.osm.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

public class MarkerTitle extends Drawable {
    public static final Paint paintRect = new Paint();
    public static final TextPaint paintText;
    /**
     * Read only once, in the static block; changing it later leaves paintText's size unchanged.
     */
    public static int FONT_SIZE = 20;
    public static final int TITLE_PADING = 4;
    public static final int TITLE_MARGIN = 4;
    public  final String text;
    public final Rect rect;

    static {
        // Gray at alpha 0x77, so the box is partly transparent.
        paintRect.setARGB(0x77, 0x77, 0x77, 0x77);
        paintText = new TextPaint();
        paintText.setTextSize(FONT_SIZE);
        paintText.setAntiAlias(true);
        paintText.setStyle(Paint.Style.FILL);
        paintText.setTextAlign(Paint.Align.CENTER);
        paintText.setTypeface(Typeface.DEFAULT_BOLD);
        paintText.setColor(Color.WHITE);
    }

    public MarkerTitle(String title) {
        text = title;

        rect = new Rect();
        // Title must be non-null; e.g. text bounds 50x14 become 82x46 after the -16 inset.
        paintText.getTextBounds(title, 0, title.length(), rect);
        rect.inset(-16, -16);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();
        RectF rO = new RectF(r);
        // Box is moved down by the margin and shrunk 8 px per side; the text baseline sits 8 plus
        // the margin above the bottom.
        rO.offset(0, TITLE_MARGIN);
        rO.inset(8, 8);
        canvas.drawRoundRect(rO, 2, 2, paintRect);
        canvas.drawText(text, r.exactCenterX(), r.bottom-8-(TITLE_MARGIN) , paintText);
    }

    @Override
    public int getIntrinsicWidth() {
        return rect.width();
    }

    @Override
    public int getIntrinsicHeight() {
        return rect.height();
    }

    /**
     * Alpha and color filter are ignored; the label always draws with its static paints.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
