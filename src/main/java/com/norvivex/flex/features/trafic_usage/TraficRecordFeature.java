/*
 * Registers the traffic usage screen as a navigation drawer entry: enable builds an action that
 * opens TrafficRecorderFragment, and the other hooks return null or do nothing, while
 * requestEnable always returns true.
 */
package com.norvivex.flex.features.trafic_usage;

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

public class TraficRecordFeature implements IFeature {
    /**
     * Null until enable runs; each enable call replaces it with a newly built action.
     */
    public IAction drawerAction;

    @Override
    public IAction getDrawerAction() {
        return drawerAction;
    }
    @Override
    public void enable(Context context) {
        drawerAction = new ActionBuilder(context, TraficRecordFeature.class)
                .setTitle(R.string.feature_traffic_usage)
                .setIcon(R.drawable.ic_network_inactive)
                .setNormalStateColor(R.color.navigation_drawer_inactive)
                .setPressedStateColor(R.color.navigation_drawer_active)
                .setOrder(Integer.MAX_VALUE - 40)
                .setFragment(FeatureUtils.newFragment(TrafficRecorderFragment.class.getName(), new Bundle(), false, true))
                .build();
    }

    @Override
    public void disable() {

    }

    /**
     * Returns null rather than an empty list, so callers must check for null; the feature offers
     * nothing beyond its drawer entry.
     */
    @Override
    public List<IAction> getActions(Object forData) {
        return null;
    }

    @Override
    public <T> List<IStatus<T>> getStatuses(T forData) {
        return null;
    }

    @Override
    @Nullable
    public Collection<Event> getEventsFilter() {
        return null;
    }

    @Override
    public IProtocolHandler getProtocolHandler() {
        return null;
    }

    /**
     * Always true, with no check before enabling.
     */
    @Override
    public boolean requestEnable(@NotNull Context context) {
        return true;
    }
}
