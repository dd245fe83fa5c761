/*
 * Fluent builder that assembles a StateListDrawable from drawable resources, each optionally
 * tinted with a color resource, keyed by state sets. StateListDrawable uses the first added state
 * set that matches, so add WILD_CARD last as the fallback. build returns the same live instance
 * every time, so states added after build still change it.
 */
package com.norvivex.flex.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

public class StateListDrawableBuilder {

    public static final int[] STATE_PRESSED = {android.R.attr.state_pressed};
    public static final int[] STATE_FOCUSED = {android.R.attr.state_focused};
    public static final int[] WILD_CARD = StateSet.WILD_CARD;

    public Context context;
    public StateListDrawable drawable;

    public StateListDrawableBuilder(Context context) {
        this.context = context;
        this.drawable = new StateListDrawable();
    }

    public StateListDrawableBuilder addState(int[] states, @DrawableRes int iconRes, @ColorRes int colorRes) {
        drawable.addState(states, IconPaint.paint(context, iconRes, colorRes));
        return this;
    }

    /**
     * Unlike the three-argument overload, this neither mutates nor tints the icon.
     */
    public StateListDrawableBuilder addState(int[] states, @DrawableRes int iconRes) {
        Drawable icon = DrawableCompat.wrap(AppCompatResources.getDrawable(context, iconRes));
        drawable.addState(states, icon);
        return this;
    }

    public StateListDrawable build() {
        return drawable;
    }

}
