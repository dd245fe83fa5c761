/*
 * Drives enabling and disabling of the features held in an InstantiatedFeatureStorage, and wires
 * each enabled feature into the group protocol handler, the gateway event filter and the observer.
 * start stores the context and handler and opens a latch. serverSync then checks the server
 * config, initialises the features for the user and releases the latch, so waitSynced callers
 * block until that first sync. Storage changes arrive at the inner storage class, which reads the
 * outer fields and calls the feature's enable or disable. Status lists gathered from all features
 * are cached per object class and dropped whenever a feature is enabled or disabled through this
 * manager.
 */
package com.norvivex.flex.service.managers.feature;

import android.content.Context;
import android.util.Log;

import com.norvivex.flex.Settings;
import com.norvivex.flex.features.IFeature;
import com.norvivex.flex.features.IStatus;
import com.norvivex.flex.service.GroupProtocolHandler;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.connection.ConnectionConfig;
import com.norvivex.flex.service.managers.IServiceManager;
import com.norvivex.flex.service.managers.connection.ConnectionManager;
import com.norvivex.flex.service.managers.connection.rest.helpers.GatewayHelper;
import com.norvivex.flex.service.managers.feature.storage.FeatureContainer;
import com.norvivex.flex.service.managers.feature.storage.FeatureContainerOut;
import com.norvivex.flex.service.managers.feature.storage.InstantiatedFeatureStorage;
import com.norvivex.flex.service.managers.server_config.ServerConfigManager;
import com.norvivex.flex.service.model.User;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Feature Manager is responsible for control life cycle of all registered features
 */
public class FeatureManager implements IServiceManager {
    public static final String TAG = "FeatureManager";
    /**
     * Cache of sorted, read-only status lists keyed by the class of the object they describe;
     * enableFeature and disableFeature clear it.
     */
    public final Map<Class, List> statuses= new HashMap<>();

    @NotNull
    public final IFeaturesObserver observer;

    /**
     * Sorts by descending getOrder, so orders 1, 5, 3 come out as 5, 3, 1.
     */
    public final Comparator<IStatus> mStatusComparator = (lhs, rhs) -> rhs.getOrder() - lhs.getOrder();

    @Nullable
    public GroupProtocolHandler protocolHandler;
    @Nullable
    public Context context;

    @NotNull
    public InstantiatedFeatureStorage instantiatedFeatureStorage;

    @NotNull
    public GatewayHelper gatewayHelper;

    /**
     * Opened by start and counted down by serverSync; waitSynced blocks on it.
     */
    @Nullable
    public volatile CountDownLatch waitForFeaturesLoading;


    /**
     * False until the first checkRestConnection and again after stop, so the first config seen
     * after a start is never treated as a change.
     */
    public boolean isSrvConfigReady = false;
    public HashMap<String, String> srvConfig = new HashMap<>();


    public FeatureManager(@NotNull IFeaturesObserver observer) {
        this.instantiatedFeatureStorage = new InstantiatedFeatureStorageImpl();
        this.gatewayHelper = new GatewayHelper();
        this.observer = observer;
    }

    public void start(Context context, GroupProtocolHandler handler) {
        this.protocolHandler = handler;
        this.context = context;
        waitForFeaturesLoading = new CountDownLatch(1);
    }

    public void stop() {
        instantiatedFeatureStorage.stop();
        // Resetting the flag means the next sync after a restart records the config without
        // reconnecting.
        isSrvConfigReady = false;
    }

    @Nullable
    public GroupProtocolHandler getProtocolHandler() {
        return protocolHandler;
    }

    public void clean() {
    }

    public void enableFeature(@NotNull Class<? extends IFeature> aClass) {
        instantiatedFeatureStorage.enable(aClass);
        // Cached lists may include or omit this feature's statuses, so they are rebuilt on the
        // next request.
        statuses.clear();
    }

    public void disableFeature(@NotNull Class<? extends IFeature> aClass) {
        instantiatedFeatureStorage.disable(aClass);
        statuses.clear();
    }

    public void lockFeature(@NotNull Class<? extends IFeature> aClass) {
        instantiatedFeatureStorage.lock(aClass);
    }

    public void unlockFeature(@NotNull Class<? extends IFeature> aClass) {
        instantiatedFeatureStorage.unlock(aClass);
    }

    public void showFeature(@NotNull Class<? extends IFeature> aClass) {
        instantiatedFeatureStorage.show(aClass);
    }
    public void hideFeature(@NotNull Class<? extends IFeature> aClass) {
        instantiatedFeatureStorage.hide(aClass);
    }
    @NotNull
    public Collection<IFeature> getFeatureList() {
        return instantiatedFeatureStorage.getEnabledFeatures();
    }

    @Deprecated
    @Nullable
    public IFeature getFeature(@NotNull String className)
            throws ClassNotFoundException {
        return instantiatedFeatureStorage.getFeature(className);
    }

    @Deprecated
    @SuppressWarnings("unchecked")
    public <T extends IFeature> T getFeature(Class<T> aClass) {
        final FeatureContainer container = instantiatedFeatureStorage.get(aClass);
        if (container != null) {
            return (T) container.getInstance();
        }
        // Null when storage has no container for the class.
        return null;
    }

    public <T> List<IStatus<T>> getStatuses(T object) {
        // Keyed by the runtime class, so all objects of one class share the first list built for
        // it until the cache is cleared.
        List<IStatus<T>> statuses = (List<IStatus<T>>) this.statuses.get(object.getClass());
        if (statuses == null) {
            statuses = getNewStatuses(object);
            this.statuses.put(object.getClass(), statuses);
        }
        return statuses;
    }

    private <T> List<IStatus<T>> getNewStatuses(T object) {
        final List<IStatus<T>> allStatuses = new ArrayList<>();

        // Asks every container in storage and skips features that return null.
        for (FeatureContainer fc : instantiatedFeatureStorage.values()) {
            final List<IStatus<T>> objStatuses = fc.getInstance().getStatuses(object);
            if (objStatuses != null) {
                allStatuses.addAll(objStatuses);
            }
        }

        Collections.sort(allStatuses, mStatusComparator);
        // Read-only, because the same cached list is handed to every caller.
        return Collections.unmodifiableList(allStatuses);
    }

    /**
     * As an inner class it reads context, protocolHandler, gatewayHelper and observer from the
     * owning manager, which creates it in its constructor.
     */
    public class InstantiatedFeatureStorageImpl extends InstantiatedFeatureStorage {

        private InstantiatedFeatureStorageImpl() {
        }

        @Override
        public void onFeatureChanged(@NotNull FeatureContainerOut fco) {
            final IFeature instance = fco.getInstance();
            // requestEnable is evaluated first and always runs, even when the container is
            // disabled; both must be true.
            final boolean enabled = instance.requestEnable(context) && fco.getEnabled();
            if (enabled) {
                Log.d(TAG, "enabled__: " + instance);
                instance.enable(context);

                // The handler is absent until start, so handlers of features enabled before then
                // are not registered.
                if ((protocolHandler != null) && (instance.getProtocolHandler() != null)) {
                    protocolHandler.add(instance.getProtocolHandler());
                }

                final Collection eventsFilter = instance.getEventsFilter();
                // Only a non-empty filter is added to the gateway event stream filter.
                if ((eventsFilter != null) && (!eventsFilter.isEmpty())) {
                    gatewayHelper.sseFilter(controller -> {
                        controller.addAll(instance, eventsFilter);
                        return null;
                    });
                }
            } else {
                Log.d(TAG, "disabled__: " + instance);
                instance.disable();
                if ((protocolHandler != null) && (instance.getProtocolHandler() != null)) {
                    protocolHandler.remove(instance.getProtocolHandler());
                }

                // Removal runs unconditionally and clears any filter entries this instance added.
                gatewayHelper.sseFilter(controller -> {
                    controller.removeAll(instance);
                    return null;
                });
            }
            // The observer hears both outcomes, with the combined enabled value.
            observer.onFeatureChanged(instance, enabled);
        }
    }

    private void checkRestConnection() {
        // Without a ServerConfigManager, the stored config and the ready flag stay as they were.
        final ServerConfigManager serverConfig = ServiceManagers.get(ServerConfigManager.class);
        if (serverConfig == null) {
            return;
        }
        // Snapshot of the eight config values whose change calls for a new REST connection.
        final HashMap<String, String> srvConfig = new HashMap<>();
        srvConfig.put("tlion_version", serverConfig.getConfig("tlion_version"));
        srvConfig.put("srv_uri", serverConfig.getConfig("srv_uri"));
        srvConfig.put("il_server", serverConfig.getConfig("il_server"));
        srvConfig.put("redmineUri", serverConfig.getConfig("redmineUri"));
        srvConfig.put("redmineApiAccessKey", serverConfig.getConfig("redmineApiAccessKey"));
        srvConfig.put("recorder_server", serverConfig.getConfig("recorder_server"));
        srvConfig.put("recorder_key", serverConfig.getConfig("recorder_key"));
        srvConfig.put("mcgw_config", serverConfig.getConfig("mcgw_config"));
        if (context != null) {
            // Stored whenever a context exists, whether or not the config changed.
            new Settings(context).setEmcEFFlag(serverConfig.getBooleanConfig("GB"));
        }
        // A change counts only against an earlier snapshot; the first call after start or stop
        // just records one.
        boolean isSrvConfigChanged = (isSrvConfigReady && !this.srvConfig.equals(srvConfig));
        isSrvConfigReady = true;
        this.srvConfig = srvConfig;
        Log.i(TAG, "=>checkRestConnection isSrvConfigChanged=" + isSrvConfigChanged + " S_VERSION=" + srvConfig.get("tlion_version"));
        if (isSrvConfigChanged) {
            final ConnectionManager connectionManager = ServiceManagers.get(ConnectionManager.class);
            if (connectionManager == null) {
                return;
            }
            final ConnectionConfig connectionConfig = connectionManager.getConnectionConfig();
            if (connectionConfig == null) {
                return;
            }
            Log.i(TAG, "=checkRestConnection reconnectRest new config S_VERSION=" + this.srvConfig.get("tlion_version"));
            // Reconnects with the current connection config; without a ConnectionManager or a
            // config, the new snapshot is still kept.
            connectionManager.reconnectRest(connectionConfig);
        }
    }

    public void serverSync(User user, boolean loginAtStart) {
        // Does nothing before start has set a context, which leaves waiting callers blocked.
        if (context != null) {
            checkRestConnection();
            instantiatedFeatureStorage.initAll(user, loginAtStart);

            // Covers a sync without a latch; counting down a fresh latch leaves it open for later
            // waitSynced calls.
            if (waitForFeaturesLoading == null) {
                waitForFeaturesLoading = new CountDownLatch(1);
            }
            // Releases every thread in waitSynced; later syncs count down a latch that is already
            // open, which has no effect.
            waitForFeaturesLoading.countDown();
        }
    }

    public void waitSynced() {
        try {
            // Precondition: start or serverSync must have created the latch.
            waitForFeaturesLoading.await();
        } catch (InterruptedException e) {
            // On interrupt the flag is restored and the method returns before the sync has
            // finished.
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    public Observable<FeatureContainerOut> getFeatureObservable(Class<? extends IFeature> feature) {
        return instantiatedFeatureStorage.getStream(feature);
    }

    public Observable<FeatureContainerOut> getFeatureObservable() {
        return instantiatedFeatureStorage.getStream();
    }

    public Boolean isFeatureEnabled(Class<? extends IFeature> feature) {
        return instantiatedFeatureStorage.isEnabled(feature);
    }
}
