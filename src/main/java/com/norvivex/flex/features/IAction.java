/*
 * Contract for a menu or drawer action: its title and icon resources, an optional drawable, hide
 * flags, sort order, fragments to open, and what fire does with a Context.
 */
package com.norvivex.flex.features;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

import java.util.Comparator;

public interface IAction {

    int getTitle();

    int getIcon();

    @Nullable
    Drawable getDrawableIcon();

    boolean hide();

    boolean hideDrawer();

    void fire(Context context);

    boolean closeMenuAfterFire();

    Class<? extends IFeature> getFeatureClass();

    int getOrder();
    IFragment getFragment();
    IFragment getBottomFragment();

//=====for sort, highest order first

    Comparator<IAction> OrderComparator = new Comparator<IAction>() {
        @Override
        public int compare(IAction o1, IAction o2) {
            // With o1 order 5 and o2 order 20 it returns 15, so the action with order 20 sorts
            // first.
            return o2.getOrder() - o1.getOrder();
        }
    };
}
