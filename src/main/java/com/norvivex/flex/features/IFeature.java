package com.norvivex.flex.features;

import android.content.Context;

import com.norvivex.flex.service.managers.feature.IManagerFeature;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A feature is also an action and events source; its actions join the action mode menu when
 * withFeaturesActions is true.
 */
public interface IFeature extends IManagerFeature, IActionSource, IEventsSource {

    /**
     *
     * @param context context
     * @return true if feature was enabled
     */
    boolean requestEnable(@NotNull Context context);

    /**
     *
     * @return drawer list action that will be fired
     */
    @Nullable
    IAction getDrawerAction();

    /**
     *
     * @return statuses list if there is some statuses for current object
     */
    @Nullable
    <T> List<IStatus<T>> getStatuses(@Nullable T object);
}
