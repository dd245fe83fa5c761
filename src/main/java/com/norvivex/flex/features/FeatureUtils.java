/*
 * Offers factories for IAction and IFragment objects backed by the given values, plus an ascending
 * order comparator. Every newAction overload funnels into the eight-argument one and fills in
 * defaults. Order is 10 where none is given, runnable actions get no fragments, and fragment
 * actions are closable with no runnable. The built actions never supply a drawable icon and never
 * ask to be hidden.
 */
package com.norvivex.flex.features;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.annotation.Nullable;

import java.util.Comparator;

public class FeatureUtils {
    /**
     * Sorts by ascending order, lowest first, the reverse of IAction.OrderComparator; for example,
     * orders 5 and 20 give -15, so 5 comes first.
     */
    public static Comparator<IAction> ACTION_COMPARATOR = new Comparator<IAction>() {
        @Override
        public int compare(IAction lhs, IAction rhs) {
            return lhs.getOrder() - rhs.getOrder();
        }
    };
    /**
     * A ContextRunnable written as a listener: run hands the context to onActionProcessed.
     */
    public interface ActionProcessListener extends ContextRunnable {
        void onActionProcessed(Context context);

        @Override
        default void run(Context context) {
            onActionProcessed(context);
        }
    }

    public static IAction newAction(int title, int icon, boolean closable, Class<? extends IFeature> fClass, ContextRunnable runnable){
        // Runnable action with the default order 10 and no fragments.
        return newAction(title,icon, 10, closable, null, null, fClass, runnable);
    }
    public static IAction newAction(int title, int icon, int order, boolean closable, Class<? extends IFeature> fClass, ContextRunnable runnable){
        return newAction(title, icon, order, closable, null, null, fClass, runnable);
    }
    public static IAction newAction(int title, int icon, IFragment fragment, Class<? extends IFeature> fClass){
        // Fragment action that closes the menu after firing and runs nothing, since the runnable
        // is null.
        return newAction(title, icon, 10, true, fragment, null, fClass, null);
    }
    public static IAction newAction(int title, int icon, int order, IFragment fragment, Class<? extends IFeature> fClass){
        return newAction(title, icon, order, true, fragment, null, fClass, null);
    }
    public static IAction newAction(int title, int icon, IFragment fragment, IFragment bottomFragment, Class<? extends IFeature> fClass){
        // Same as the one above, but also carries a bottom fragment.
        return newAction(title, icon, 10, true, fragment, bottomFragment, fClass, null);
    }
    /**
     * Both comparators compare order; closable becomes closeMenuAfterFire, which FeatureActionMode
     * checks after a click.
     */
    public static IAction newAction(final int title, final int icon, final int order, boolean closable, final IFragment fragment, final IFragment bottomFragment, final Class<? extends IFeature> fClass, final ContextRunnable r) {
        final boolean close = closable;
        return new IAction() {
            @Override
            public int getTitle() {
                return title;
            }

            @Override
            public int getIcon() {
                return icon;
            }

            @Nullable
            @Override
            public Drawable getDrawableIcon() {
                // Always null, so FeatureActionMode falls back to the icon resource id.
                return null;
            }

            @Override
            public boolean hide() {
                return false;
            }

            @Override
            public boolean hideDrawer() {
                return false;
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
                // Fragment-only actions have no runnable, so fire does nothing for them.
                if(r != null){
                    r.run(context);
                }
            }

            @Override
            public boolean closeMenuAfterFire() {
                return close;
            }

            @Override
            public Class<? extends IFeature> getFeatureClass() {
                return fClass;
            }
        };
    }

    /**
     * Wraps the class name, argument Bundle and flags as given; getArgs returns the same Bundle
     * reference that was passed in.
     */
    public static IFragment newFragment(final String clazz, final Bundle args, final boolean fulscreen, final boolean isSidePtt) {

        return new IFragment() {
            @Override
            public String getClazz() {
                return clazz;
            }

            @Override
            public Bundle getArgs() {
                return args;
            }

            @Override
            public boolean fullScreen() {
                return fulscreen;
            }

            @Override
            public boolean isSidePttMode() {
                return isSidePtt;
            }
        };
    }



}
