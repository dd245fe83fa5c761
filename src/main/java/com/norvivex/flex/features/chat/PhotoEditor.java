/*
 * Stamps a text label into the bottom-right corner of a photo and re-encodes it as JPEG. The File
 * and byte-array overloads decode their input and pass the result to the Bitmap overload, which
 * draws the text on a mutable copy. The byte-array form returns null when the data is null, cannot
 * be decoded or cannot be labeled. The File form overwrites the file in place only when a labeled
 * image was produced and the old file was deleted. photoLabel builds the usual label text from the
 * user's location, the current time and the user's name.
 */
package com.norvivex.flex.features.chat;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.norvivex.flex.R;
import com.norvivex.flex.service.model.GeoPoint;
import com.norvivex.flex.service.model.User;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PhotoEditor {

    /**
     * JPEG quality on the 0–100 scale used by Bitmap.compress; every overload encodes at this
     * value, whatever the input format was.
     */
    public static final int QUALITY = 90;

    /**
     * Text sizes in pixels, tried from largest to smallest until the label fits the image width.
     */
    public static final int SMALL_TEXT_SIZE = 20;
    public static final int NORMALL_TEXT_SIZE = 40;
    public static final int BIG_TEXT_SIZE = 60;

    public static void edit(File file, String text) throws FileNotFoundException {
        if (file == null) return;
        Bitmap img = edit(BitmapFactory.decodeFile(file.getAbsolutePath()), text);
        // Keep the original file when the image could not be decoded or labeled
        if (img == null) return;

        // If the delete fails, the file is left untouched. An exception from opening the output
        // stream propagates to the caller.
        if (file.delete()) {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                img.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);

            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    public static byte[] edit(byte[] data, String text) {
        if (data == null) return null;

        Bitmap img = edit(BitmapFactory.decodeByteArray(data, 0, data.length), text);
        byte[] result;

        if (img == null) return null;

        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream();
            img.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);

        } catch (Exception e) {
            e.printStackTrace();
        }

        result = out.toByteArray();

        return result;
    }

    public static Bitmap edit(Bitmap source, String text) {
        if (source == null) return null;
        if (text == null) return null;
        try {
            // Canvas needs a mutable bitmap, so the text is drawn on an ARGB_8888 copy and the
            // source bitmap is left unchanged. An OutOfMemoryError from the copy or the drawing
            // returns null instead of crashing.
            Bitmap mutable = source.copy(Bitmap.Config.ARGB_8888, true);

            Paint paint = new Paint();

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.RED);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize(BIG_TEXT_SIZE);

            Rect rect = new Rect();
            // Measures the text with a digit 0 appended, so rect.height() also covers a digit's
            // height when the label has none.
            paint.getTextBounds(text + 0, 0, text.length() + 1, rect);
            Canvas canvas = new Canvas(mutable);

            // Shrinks in two steps. For example, on a 500px-wide image, a label 600px wide at size
            // 60 drops to 40; if it is still 500px or wider, it drops to 20. A label too wide even
            // at 20 is drawn anyway and runs past the left edge.
            if (paint.measureText(text) >= canvas.getWidth())
                paint.setTextSize(NORMALL_TEXT_SIZE);
            if (paint.measureText(text) >= canvas.getWidth())
                paint.setTextSize(SMALL_TEXT_SIZE);

            // The x origin is the width minus the text width, so the text ends at the right edge.
            // The baseline sits one measured text height above the bottom.
            canvas.drawText(text, canvas.getWidth() - paint.measureText(text), canvas.getHeight() - rect.height(), paint);

            return mutable;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Starts with either the formatted latitude and longitude or the undefined-location string,
     * then appends the current date, the "by" string and the user's name. Coordinates are
     * formatted with Locale.US, so the decimal separator is a dot whatever the device locale is.
     * user must be non-null.
     */
    public static String photoLabel(Resources res, User user) {
        SimpleDateFormat format = new SimpleDateFormat(res.getString(R.string.file_transfer_photo_date_format), Locale.ENGLISH);
        StringBuilder result = new StringBuilder();
        GeoPoint geoPoint = user.getGeoPoint();

        if (geoPoint != null) {
            result.append(String.format(Locale.US, res.getString(R.string.file_transfer_photo_geo_tag),
                    geoPoint.getLatitude(),
                    geoPoint.getLongitude()));
        } else {
            result.append(res.getString(R.string.file_transfer_photo_undef_location));
        }
        result.append(format.format(new Date()))
                .append(res.getString(R.string.file_transfer_photo_by))
                .append(user.getName());

        return result.toString();

    }

}
