/*
 * Fans protocol messages out to registered handlers by message type. add registers a handler under
 * each type it reports, and remove unregisters it and drops any type left without handlers.
 * getHandledMessageTypes reports the map's key set. handleMessage moves to the Android main
 * thread, then calls every handler for the type on a copy of its list. A handler can therefore add
 * or remove handlers while it runs without disturbing the loop. An exception from one handler is
 * logged, and the remaining handlers still run.
 */
package com.norvivex.flex.service;

import android.annotation.SuppressLint;
import android.util.Log;

import com.google.protobuf.MessageLite;
import com.norvivex.flex.service.NorvivexProtocol.MessageType;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GroupProtocolHandler implements IProtocolHandler {

    public final Map<MessageType, List<IProtocolHandler>> handlers = new ConcurrentHashMap<>();

    public void add(IProtocolHandler handler) {
        synchronized (handlers) {
            for (MessageType type : handler.getHandledMessageTypes()) {
                if (!handlers.containsKey(type)) {
                    handlers.put(type, new ArrayList<IProtocolHandler>());
                }
                // Adding the same handler twice puts it in the list twice, so it is then called
                // twice per message.
                handlers.get(type).add(handler);

            }
        }
    }

    public void remove(IProtocolHandler handler) {
        synchronized (handlers) {
            for (MessageType type : handler.getHandledMessageTypes()) {
                if (handlers.containsKey(type)) {
                    handlers.get(type).remove(handler);
                    if (handlers.get(type).isEmpty()) {
                        handlers.remove(type);
                    }
                }
            }
        }
    }

    @Override
    public Set<MessageType> getHandledMessageTypes() {
        synchronized (handlers) {
            // Returns the map's live key-set view rather than a copy, so the set changes as
            // handlers are added or removed.
            return handlers.keySet();
        }
    }

    @Override
    @SuppressLint("CheckResult")
    public void handleMessage(final MessageType type, final MessageLite msg) {
        Observable.just(0)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(v -> {
                    synchronized (handlers) {
                        if (handlers.containsKey(type)) {
                            for (IProtocolHandler handler : new ArrayList<>(handlers.get(type))) {
                                try {
                                    handler.handleMessage(type, msg);
                                } catch (Exception e) {
                                    Log.w("FEATURE_HANDLING", e);
                                }
                            }
                        }
                    }
                });
    }
}
