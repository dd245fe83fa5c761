/*
 * Collects the settings of one action through chained setters and turns them into an IAction with
 * build. build first makes a state list drawable that tints the icon with the pressed, focused or
 * normal color. It then returns an anonymous IAction whose getters read the builder's fields at
 * call time. Setters called after build therefore still change that action, and a second build
 * replaces the drawable that both built actions return.
 */
package com.norvivex.flex.features;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.norvivex.flex.R;
import com.norvivex.flex.utils.StateListDrawableBuilder;

public class ActionBuilder {
    public Context context;
    @StringRes
    public int title;
    @DrawableRes
    public int icon;
    @ColorRes
    public int pressedStateColor = R.color.green_3;
    @ColorRes
    public int focusedStateColor = R.color.green_5;
    @ColorRes
    public int normalStateColor = R.color.green_5;
    public IFragment fragment;
    public IFragment bottomFragment;
    /**
     * The IAction comparators sort by this value; it defaults to 0 here, unlike the 10 that
     * FeatureUtils.newAction uses.
     */
    public int order;
    public ContextRunnable contextRunnable;
    public boolean isClosable;
    public StateListDrawable drawable;
    /**
     * Both flags start false, so a built action reports false for hide and hideDrawer unless
     * setHide or setHideDrawer is called.
     */
    public boolean hide = false;
    public boolean hideDrawer = false;

    public Class<? extends IFeature> clazz;

    /**
     * Only the context and feature class are required; every other field keeps its default until a
     * setter changes it. build passes this context to StateListDrawableBuilder.
     */
    public ActionBuilder(Context c, Class<? extends IFeature> fClass){
        context = c;
        clazz = fClass;
    }

    public ActionBuilder setTitle(@StringRes int title) {
        this.title = title;
        return this;
    }

    public ActionBuilder setPressedStateColor(@ColorRes int pressedStateColor){
        this.pressedStateColor = pressedStateColor;
        return this;
    }
    public ActionBuilder setFocusedStateColor(@ColorRes int focusedStateColor){
        this.focusedStateColor = focusedStateColor;
        return this;
    }
    public ActionBuilder setNormalStateColor(@ColorRes int normalStateColor){
        this.normalStateColor = normalStateColor;
        return this;
    }
    public ActionBuilder setIcon(@DrawableRes int icon) {
        this.icon = icon;
        return this;
    }

    public ActionBuilder setContextRunnable(ContextRunnable contextRunnable) {
        this.contextRunnable = contextRunnable;
        return this;
    }

    public ActionBuilder setClosable(boolean closable) {
        isClosable = closable;
        return this;
    }

    public ActionBuilder setFragment(IFragment fragment) {
        this.fragment = fragment;
        return this;
    }

    public ActionBuilder setBottomFragment(IFragment bottomFragment) {
        this.bottomFragment = bottomFragment;
        return this;
    }

    public ActionBuilder setOrder(int order) {
        this.order = order;
        return this;
    }

    public ActionBuilder setHide(boolean hide){
        this.hide = hide;
        return this;
    }
    public ActionBuilder setHideDrawer(boolean hideDrawer){
        this.hideDrawer = hideDrawer;
        return this;
    }
    public IAction build(){
        // The states are added in this order: pressed, focused, then the wild card. All three use
        // the same icon resource, each with its own color. icon is 0 when setIcon was never
        // called.
        drawable = new StateListDrawableBuilder(context)
                .addState(StateListDrawableBuilder.STATE_PRESSED, icon, pressedStateColor)
                .addState(StateListDrawableBuilder.STATE_FOCUSED, icon, focusedStateColor)
                .addState(StateListDrawableBuilder.WILD_CARD, icon, normalStateColor)
                .build();
        return new IAction() {
            @Override
            public int getTitle() {
                return title;
            }

            @Override
            public int getIcon() {
                return icon;
            }

            @Override
            public Drawable getDrawableIcon(){

                return drawable;
            }

            @Override
            public boolean hide() {
                return hide;
            }
            @Override
            public boolean hideDrawer() {
                return hideDrawer;
            }
            @Override
            public int getOrder() {
                return order;
            }

            @Override
            public IFragment getFragment() {
                return fragment;
            }
            @Override
            public IFragment getBottomFragment() {
                return bottomFragment;
            }

            @Override
            public void fire(Context context) {
                // fire calls the runnable with no null check, so setContextRunnable must be called
                // before any action built here is fired.
                contextRunnable.run(context);
            }
            @Override
            public boolean closeMenuAfterFire() {
                return isClosable;
            }
            @Override
            public Class<? extends IFeature> getFeatureClass() {
                return clazz;
            }
        };
    }

}
