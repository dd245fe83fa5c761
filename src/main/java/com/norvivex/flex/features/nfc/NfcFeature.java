/*
 * Adds a navigation-drawer action that opens NFCActivity, then fans each scanned tag text out to
 * two audiences. First every registered ITextListener gets the text. Then the
 * INFCTagScannedListener sources are asked for actions, and the first action found is fired.
 * enable must run before scans are handled, since it sets the context used to fire that action.
 * disable clears the action sources and the context but keeps the text listeners. Status, action,
 * protocol-handler and event-filter queries all return null.
 */
package com.norvivex.flex.features.nfc;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norvivex.connectiongateway.retrofit.sse.Event;
import com.norvivex.flex.R;
import com.norvivex.flex.features.ActionBuilder;
import com.norvivex.flex.features.ContextRunnable;
import com.norvivex.flex.features.IAction;
import com.norvivex.flex.features.IFeature;
import com.norvivex.flex.features.IStatus;
import com.norvivex.flex.features.ITextListener;
import com.norvivex.flex.service.IProtocolHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NfcFeature implements IFeature {

    public Context mCtx;
    /**
     * Action sources keyed by any owner object; the concurrent map lets onTagScaned iterate while
     * entries change.
     */
    public final Map<Object, INFCTagScannedListener> mListeners = new ConcurrentHashMap<>();
    /**
     * Synchronized list; iterating it still needs a lock on the list itself, which onTagScaned
     * takes.
     */
    public final List<ITextListener> nfcListeners = Collections.synchronizedList(new ArrayList<>());
    public IAction drawerAction;


    @Override
    public IAction getDrawerAction() {
        return drawerAction;
    }

    @Override
    public boolean requestEnable(@NotNull Context context) {
        return true;
    }

    @Override
    public void enable(Context context) {
        mCtx = context;

        // Drawer entry at order 130 that closes and hides the drawer; tapping it starts a scan
        // using the drawer's context.
        drawerAction = new ActionBuilder(mCtx, NfcFeature.class)
                .setTitle(R.string.feature_nfc_title)
                .setIcon(R.drawable.ic_action_nfc_inactive)
                .setNormalStateColor(R.color.navigation_drawer_inactive)
                .setPressedStateColor(R.color.navigation_drawer_active)
                .setOrder(130)
                .setClosable(true)
                .setHideDrawer(true)
                .setContextRunnable(new ContextRunnable() {
                    @Override
                    public void run(Context context) {
                        startNfcScan(context);
                    }
                }).build();


    }

    public void startNfcScan(Context context) {
        Intent nfcIntent = new Intent(context, NFCActivity.class);
        // NEW_TASK lets this start from a context that is not an Activity.
        nfcIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(nfcIntent);
    }

    @Override
    public void disable() {
        // Only the action sources are dropped here; ITextListeners registered through
        // registerListener stay.
        mListeners.clear();
        mCtx = null;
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
    public @Nullable
    Collection<Event> getEventsFilter() {
        return null;
    }


    public void registerListener(ITextListener listener) {
        synchronized (nfcListeners) {
            nfcListeners.add(listener);
        }
    }

    public void unregisterListener(ITextListener listener) {
        synchronized (nfcListeners) {
            nfcListeners.remove(listener);
        }
    }



    public void onTagScaned(String tag) {
        // The lock is held during callbacks, so a listener must not register or unregister from
        // inside onTagScaned while the list is being iterated.
        synchronized (nfcListeners) {
            for (ITextListener listener:nfcListeners) {
                listener.onTagScaned(tag);
            }
        }
        // Actions from all sources are gathered in map iteration order, and only the first is
        // fired, with mCtx, which is null after disable.
        List<IAction>foundActions = new ArrayList<>();
        for(INFCTagScannedListener scanListener:mListeners.values())
        {
            List<IAction>actions= scanListener.getActions(tag);
            if(actions!=null){
                foundActions.addAll(actions);
            }
        }
        if(!foundActions.isEmpty()){
            foundActions.get(0).fire(mCtx);
        }

        Log.e("NORVIVEX_NFC", "tag scaned " + tag);
    }
}
