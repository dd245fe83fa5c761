/*
 * Connects the yellow alarm to the app's drawer, its hardware buttons and a notification. enable
 * must run first, because it sets the context, the notification and the click handlers that the
 * later calls use. enable builds a hidden drawer entry, gives the Sonim and Ecom hardware
 * receivers a click handler and a long-click handler, and follows the presenter's timer stream to
 * create, update or delete the countdown notification. A short click restarts the presenter and a
 * long click starts it; both open the main activity on this feature. disable removes the handlers,
 * deletes the notification and stops the presenter.
 */
package com.norvivex.flex.features.yellow_alarm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.norvivex.connectiongateway.retrofit.sse.Event;
import com.norvivex.flex.R;
import com.norvivex.flex.app.main.view.MainDrawerActivity;
import com.norvivex.flex.features.ActionBuilder;
import com.norvivex.flex.features.FeatureHelper;
import com.norvivex.flex.features.FeatureUtils;
import com.norvivex.flex.features.IAction;
import com.norvivex.flex.features.IFeature;
import com.norvivex.flex.features.IStatus;
import com.norvivex.flex.loneworker.mvp.presenter.ILwpManager;
import com.norvivex.flex.loneworker.mvp.presenter.YellowAlarmPresenter;
import com.norvivex.flex.service.IProtocolHandler;
import com.norvivex.flex.service.hardware.OnHardwareClick;
import com.norvivex.flex.service.hardware.OnHardwareLongClick;
import com.norvivex.flex.service.hardware.ecom.EcomHardwareReceiver;
import com.norvivex.flex.service.hardware.sonim.SonimHardwareReceiver;
import com.norvivex.flex.service.managers.connection.rest.helpers.LwpHelper;
import com.norvivex.flex.utils.LifeCycle;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class YellowAlarmFeature extends LifeCycle implements IFeature {

    public @NotNull FeatureHelper<YellowAlarmFeature> yellowAlarmFeature;
    public @Nullable Context ctx;
    public @Nullable IAction drawerAction;
    public @Nullable YellowAlarmNotification yaNotification;
    /**
     * Holds the last value seen by updateNotification; -1 means nothing is posted yet, so the next
     * positive value creates the notification instead of updating it.
     */
    public long timer = -1;
    public @Nullable OnHardwareClick yellowClick;
    public @Nullable OnHardwareLongClick yellowLongClick;

    public @NotNull LwpHelper lwpHelper = new LwpHelper();

    public YellowAlarmFeature() {
        yellowAlarmFeature = new FeatureHelper<>(YellowAlarmFeature.class);
    }

    @Override
    public @Nullable Collection<Event> getEventsFilter() {
        // An anonymous ArrayDeque subclass with an instance initializer, so each call returns a
        // new two-element filter.
        return new ArrayDeque<Event>() {{
            add(Event.PERIODIC_START);
            add(Event.PERIODIC_STOP);
        }};
    }

    @Override
    public boolean requestEnable(@NotNull Context mContext) {
        // Enabling is always granted; no check is made on the context.
        return true;
    }

    @Override
    public void enable(@NonNull Context mContext) {
        // Kept for showYaFragment, which starts the activity from it.
        ctx = mContext;

        drawerAction = new ActionBuilder(mContext, YellowAlarmFeature.class)
                .setTitle(R.string.Yellow_alarm)
                .setIcon(R.drawable.ic_action_yellow_alarm_active)
                .setNormalStateColor(R.color.navigation_drawer_inactive)
                .setPressedStateColor(R.color.navigation_drawer_active)
                .setOrder(30)
                .setClosable(true)
                .setHide(true)
                .setFragment(FeatureUtils.newFragment(YellowAlarmFragment.class.getName(), new Bundle(), false, false))
                .build();

        yaNotification = new YellowAlarmNotification(mContext);
        // Short click: fetch the presenter, open the app on this feature, then restart the
        // presenter; on error the chain switches to a source that emits nothing, so neither step
        // runs.
        yellowClick = () -> lwpHelper.wt()
                        .map(ILwpManager::getYellowAlarmPresenter)
                        .doOnNext(yellowAlarmPresenter -> showYaFragment())
                        .onErrorResumeNext(e -> {})
                        .subscribe(YellowAlarmPresenter::restart);
        // Long click: start the presenter first, then open the app; there is no consumer, because
        // the doOnNext steps do the work.
        yellowLongClick = () -> lwpHelper.wt()
                        .map(ILwpManager::getYellowAlarmPresenter)
                        .doOnNext(YellowAlarmPresenter::start)
                        .doOnNext(yellowAlarmPresenter -> showYaFragment())
                        .onErrorResumeNext(e -> {})
                        .subscribe();
        // The same handler instances go to both receivers, so disable can remove the Sonim ones by
        // reference.
        SonimHardwareReceiver.setOnYellowClick(yellowClick);
        SonimHardwareReceiver.setOnYellowLongClick(yellowLongClick);
        EcomHardwareReceiver.setOnYellowClick(yellowClick);
        EcomHardwareReceiver.setOnYellowLongClick(yellowLongClick);

        // switchMap drops the timer stream of a previous presenter whenever a new one arrives;
        // each timer value goes to updateNotification.
        lwpHelper.wt()
                .map(ILwpManager::getYellowAlarmPresenter)
                .switchMap(YellowAlarmPresenter::getTimer)
                .compose(bindToLifecycle())
                .onErrorResumeNext(e -> {})
                .subscribe(this::updateNotification);

        // yaNotification was assigned a few lines above, so it is set whenever this callback runs.
        lwpHelper.whenDisabled(souce -> yaNotification.delete());

        lwpHelper.lwpActived().subscribe(actived -> yellowAlarmFeature.show(actived));
    }

    private void showYaFragment()
    {
        // NEW_TASK lets the start work from a non-activity context, and CLEAR_TASK replaces the
        // existing task; the "feature" extra names this class for the main activity.
        Intent openAppIntent = new Intent(ctx, MainDrawerActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("feature", YellowAlarmFeature.class.getCanonicalName());
        if (ctx != null)
            ctx.startActivity(openAppIntent);
    }

    @Override
    public void disable() {
        stop();

        if (yaNotification != null)
            yaNotification.delete();

        // The Sonim handlers are removed by reference, while the Ecom receiver is reset by setting
        // null.
        if (yellowClick != null)
            SonimHardwareReceiver.removeOnYellowClick(yellowClick);
        if (yellowLongClick != null)
            SonimHardwareReceiver.removeOnYellowLongClick(yellowLongClick);

        EcomHardwareReceiver.setOnYellowClick(null);
        EcomHardwareReceiver.setOnYellowLongClick(null);

        // Errors from stopping the presenter are ignored.
        lwpHelper.call(manager -> manager.getYellowAlarmPresenter().stop(), e -> {});
        lwpHelper.pause();
        yellowAlarmFeature.pause();
    }

    /**
     * Returns the same object as getDrawerAction; it is null until enable runs.
     */
    public IAction getActionLauncher()
    {
        return drawerAction;
    }

    @Override
    public @Nullable List<IAction> getActions(Object source) {
        return null;
    }

    @Override
    public @Nullable IAction getDrawerAction() {
        return drawerAction;
    }

    @Override
    public IProtocolHandler getProtocolHandler() {
        return null;
    }

    @Override
    public @Nullable <T> List<IStatus<T>> getStatuses(T orientation) {
        return null;
    }

    /**
     * Example: values 30, 29, 0, 15 give create (stored -1), update, delete, then create again,
     * because the stored 0 counts as nothing posted; if yaNotification is null the stored value is
     * left as it is.
     */
    private void updateNotification(long timer) {
        if (yaNotification != null) {
            if (timer <= 0) {
                yaNotification.delete();
            } else if (this.timer <= 0) {
                yaNotification.create(timer);
            } else {
                yaNotification.update(timer);
            }
            this.timer = timer;
        }
    }
}
