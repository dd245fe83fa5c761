/*
 * Adds one navigation-drawer entry that opens AboutActivity. enable builds the entry and
 * getDrawerAction hands it out. The other feature hooks return null or do nothing, and
 * requestEnable always returns true.
 */
package com.norvivex.flex.features.menu_drawer;

import android.content.Context;
import android.content.Intent;

import com.norvivex.connectiongateway.retrofit.sse.Event;
import com.norvivex.flex.R;
import com.norvivex.flex.app.AboutActivity;
import com.norvivex.flex.features.ActionBuilder;
import com.norvivex.flex.features.ContextRunnable;
import com.norvivex.flex.features.IAction;
import com.norvivex.flex.features.IFeature;
import com.norvivex.flex.features.IStatus;
import com.norvivex.flex.service.IProtocolHandler;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AboutFeature implements IFeature {

    public IAction drawerAction;

    @Override
    public void enable(Context context) {
        // A new action is built on each enable call. It is closable and uses the drawer's inactive
        // and pressed colours, and the runnable decides what a tap does.
        drawerAction = new ActionBuilder(context, AboutFeature.class)
                .setTitle(R.string.about)
                .setIcon(R.drawable.ic_about_inactive)
                .setNormalStateColor(R.color.navigation_drawer_inactive)
                .setPressedStateColor(R.color.navigation_drawer_active)
                .setOrder(Integer.MAX_VALUE - 10)
                .setClosable(true)
                .setContextRunnable(new ContextRunnable() {
                    @Override
                    public void run(Context context) {
                        final Intent intent = new Intent(context, AboutActivity.class);
                        // The new-task flag lets startActivity work from a context that is not an
                        // Activity, such as the application context.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                })
                .build();
    }

    @Override
    public void disable() {

    }

    @Override
    public List<IAction> getActions(Object param) {
        // This feature supplies no per-item actions, events filter, protocol handler or statuses.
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
    public IAction getDrawerAction() {
        // This is null until enable has run, and disable leaves it in place.
        return drawerAction;
    }

    @Override
    public <T> List<IStatus<T>> getStatuses(T iStatusReceiver) {
        return null;
    }

    @Override
    public boolean requestEnable(@NotNull Context ctx) {
        return true;
    }
}
