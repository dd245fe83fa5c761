/*
 * Stand-in for the vendor framework class android.os.SublcdManager (service "sublcd" of phones with a
 * second, outer display), which neither Android nor any registry has. A device with no sub-LCD:
 * the calls the app makes draw nothing.
 */
package android.os;

import android.content.Context;

public class SublcdManager {

    public void registerEvent(Context context) {
    }

    public void clearContentArea(Context context, boolean all) {
    }

    public void drawText(Context context, int x, int y, int width, int height, int textSize, String text,
                         int color, int align, int style) {
    }
}
