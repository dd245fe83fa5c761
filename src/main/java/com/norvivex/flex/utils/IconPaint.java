/*
 * Loads a drawable resource and returns it tinted with a color resource.
 */
package com.norvivex.flex.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

public class IconPaint {

    public static Drawable paint(Context context, @DrawableRes int iconRes, @ColorRes int colorRes) {
        int color = context.getResources().getColor(colorRes);
        Drawable icon = DrawableCompat.wrap(AppCompatResources.getDrawable(context, iconRes));
        // mutate() gives the wrapped drawable its own state, so the tint set next does not spread
        // to other drawables loaded from the same resource.
        icon.mutate();
        DrawableCompat.setTint(icon, color);
        return icon;
    }

}
