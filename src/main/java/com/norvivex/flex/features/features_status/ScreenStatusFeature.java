/*
 * Registers a navigation-drawer entry that opens the feature status screen, and supplies nothing
 * else that the feature interface asks for. The drawer action is built only in enable, so
 * getDrawerAction returns null until enable has run. The action list, event filter, protocol
 * handler and statuses all return null, and requestEnable always returns true, so the feature is
 * always allowed to switch on.
 */
package com.norvivex.flex.features.features_status;

import android.content.Context;
import android.os.Bundle;

import com.norvivex.connectiongateway.retrofit.sse.Event;
import com.norvivex.flex.R;
import com.norvivex.flex.features.ActionBuilder;
import com.norvivex.flex.features.FeatureUtils;
import com.norvivex.flex.features.IAction;
import com.norvivex.flex.features.IFeature;
import com.norvivex.flex.features.IStatus;
import com.norvivex.flex.service.IProtocolHandler;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScreenStatusFeature implements IFeature {

    public IAction drawerAction;

    @Override
    public void enable(Context context) {
        // Each call to enable builds a new action with a fresh fragment instance and an empty
        // Bundle, replacing any earlier one. The order value is 30 below Integer.MAX_VALUE.
        drawerAction = new ActionBuilder(context, ScreenStatusFeature.class)
                .setTitle(R.string.features_status)
                .setIcon(R.drawable.ic_feature_status_inactive)
                .setNormalStateColor(R.color.navigation_drawer_inactive)
                .setPressedStateColor(R.color.navigation_drawer_active)
                .setOrder(2147483617)
                .setClosable(true)
                .setFragment(FeatureUtils.newFragment(ScreenStatusFragment.class.getName(), new Bundle(), false, true))
                .build();
    }

    @Override
    public IAction getDrawerAction() {
        // Null until enable has assigned the action; disable does not clear it.
        return drawerAction;
    }

    @Override
    public void disable() {
    }

    @Override
    public List<IAction> getActions(Object target) {
        // Returns null rather than an empty list, so callers must check for null before iterating.
        return null;
    }

    @Nullable
    @Override
    public Collection<Event> getEventsFilter() {
        return null;
    }

    @Override
    public IProtocolHandler getProtocolHandler() {
        return null;
    }

    @Override
    public <T> List<IStatus<T>> getStatuses(T target) {
        return null;
    }

    @Override
    public boolean requestEnable(@NotNull Context context) {
        // Unconditional, so enabling never depends on the context or on permissions.
        return true;
    }
}
