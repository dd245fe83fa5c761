package com.norvivex.flex.features.signature;

import android.content.Context;

import com.norvivex.connectiongateway.retrofit.sse.Event;
import com.norvivex.flex.features.IAction;
import com.norvivex.flex.features.IFeature;
import com.norvivex.flex.features.IStatus;
import com.norvivex.flex.service.IProtocolHandler;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Signature capture (CaptureSignature). Enabled on demand by the features whose objects take a
 * signature (EmcFeature); CaptureSignature refuses to run while it is disabled.
 */
public class SignatureFeature implements IFeature {

    @Override
    public boolean requestEnable(@NotNull Context context) {
        return true;
    }

    @Override
    public void enable(Context context) {
    }

    @Override
    public void disable() {
    }

    @Override
    public IAction getDrawerAction() {
        return null;
    }

    @Override
    public <T> List<IStatus<T>> getStatuses(T obj) {
        return null;
    }

    @Override
    public List<IAction> getActions(Object obj) {
        return null;
    }

    @Override
    public IProtocolHandler getProtocolHandler() {
        return null;
    }

    @Override
    public @Nullable Collection<Event> getEventsFilter() {
        return null;
    }
}
