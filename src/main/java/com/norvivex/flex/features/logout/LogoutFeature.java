/*
 * Adds a logout entry to the navigation drawer. enable creates a PasswordManager and builds the
 * drawer action, and tapping that action calls checkPassword. getDrawerAction returns null until
 * enable has run. requestEnable always returns true, and the other feature hooks return null or do
 * nothing.
 */
package com.norvivex.flex.features.logout;

import android.content.Context;

import com.norvivex.connectiongateway.retrofit.sse.Event;
import com.norvivex.flex.R;
import com.norvivex.flex.features.ActionBuilder;
import com.norvivex.flex.features.IAction;
import com.norvivex.flex.features.IFeature;
import com.norvivex.flex.features.IStatus;
import com.norvivex.flex.service.IProtocolHandler;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LogoutFeature implements IFeature {
    public IAction drawerAction;
    public IPasswordManager passwordManager;

    @Override public IAction getDrawerAction() {
        return drawerAction;
    }

    @Override
    public List<IAction> getActions(Object data) {
        return null;
    }

    @Override public IProtocolHandler getProtocolHandler() {
        return null;
    }

    @Override
    public boolean requestEnable(@NotNull Context context) {
        return true;
    }

    @Nullable @Override
    public Collection<Event> getEventsFilter() {
        return null;
    }

    @Override
    public void enable(Context context) {
        // Must be set before the drawer action is tapped, because the runnable reads this field at
        // that time.
        passwordManager = new PasswordManager(context);

        // The click runnable ignores its context argument and uses the field above.
        // Integer.MAX_VALUE is the largest order value an int can hold.
        this.drawerAction = new ActionBuilder(context, LogoutFeature.class)
                .setTitle(R.string.logout)
                .setIcon(R.drawable.ic_logout_inactive)
                .setNormalStateColor(R.color.navigation_drawer_inactive)
                .setPressedStateColor(R.color.navigation_drawer_active)
                .setOrder(Integer.MAX_VALUE)
                .setClosable(true)
                .setContextRunnable(_context -> passwordManager.checkPassword())
                .build();
    }

    @Override
    public void disable() {

    }

    @Override
    public <T> List<IStatus<T>> getStatuses(T parent) {
        return null;
    }
}
