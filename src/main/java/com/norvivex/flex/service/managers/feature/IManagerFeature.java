package com.norvivex.flex.service.managers.feature;

import android.content.Context;

import com.norvivex.flex.service.IProtocolHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface needed to control lifecycle of all features
 */
public interface IManagerFeature {
    /**
     * Enabling specific feature, inner code running from FeatureManager
     *
     * @param context to initialize feature entry points
     */
    void enable(@NotNull Context context);

    /**
     * Disabling specific feature, inner code running from FeatureManager
     */
    void disable();


    /**
     * @return protocol handler necessary to communicate with backend services
     */
    @Nullable
    IProtocolHandler getProtocolHandler();
}
