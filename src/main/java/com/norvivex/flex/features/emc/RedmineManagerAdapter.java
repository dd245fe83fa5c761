/*
 * Connects the app's task list to a Redmine server through redmine-java-api. It keeps a cache of
 * issues keyed by id: issues assigned to the current user or the user's groups, plus their
 * downloaded children. start() builds the client from server config, registers for server
 * notifications, and then fills the team ids and the cache on a background thread. Calls that
 * reach the server run on background threads and take turns through a static busy flag guarded by
 * lockUpdateTasks. Local edits are pushed with updateOrder, broadcast to other clients and
 * downloaded again, and results reach the IOfsObserver on the main thread.
 */
package com.norvivex.flex.features.emc;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.taskadapter.redmineapi.AttachmentManager;
import com.taskadapter.redmineapi.Include;
import com.taskadapter.redmineapi.IssueManager;
import com.taskadapter.redmineapi.RedmineException;
import com.taskadapter.redmineapi.RedmineManager;
import com.taskadapter.redmineapi.RedmineManagerFactory;
import com.taskadapter.redmineapi.bean.Attachment;
import com.taskadapter.redmineapi.bean.CustomFieldDefinition;
import com.taskadapter.redmineapi.bean.CustomFieldFactory;
import com.taskadapter.redmineapi.bean.Group;
import com.taskadapter.redmineapi.bean.Issue;
import com.taskadapter.redmineapi.bean.IssueFactory;
import com.taskadapter.redmineapi.bean.Project;
import com.taskadapter.redmineapi.bean.ProjectFactory;
import com.taskadapter.redmineapi.bean.TrackerFactory;
import com.norvivex.connectiongateway.IssueUtil;
import com.norvivex.connectiongateway.retrofit.beans.CustomField;
import com.norvivex.flex.R;
import com.norvivex.flex.Settings;
import com.norvivex.flex.app.main.view.MainDrawerActivity;
import com.norvivex.flex.features.emc.entities.ICustomField;
import com.norvivex.flex.features.emc.entities.IOrder;
import com.norvivex.flex.features.emc.ssl.NorvivexSSLSocketFactory;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.connection.ConnectionManager;
import com.norvivex.flex.service.managers.connection.IConnectionState;
import com.norvivex.flex.service.managers.notification.INotificationObserver;
import com.norvivex.flex.service.managers.notification.NorvivexNotificationManager;
import com.norvivex.flex.service.managers.server_config.ServerConfigManager;
import com.norvivex.flex.service.model.User;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import org.apache.http.client.HttpClient;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.AbstractHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

public class RedmineManagerAdapter implements IOfsManager {
    public static final String TAG = "RedmineManagerAdapter";
    /**
     * Set by start(); resources, toasts and system services all go through it, so no method that
     * uses it may run before start().
     */
    public Context ctx;
    /**
     * Built in initManager and left null when no ServerConfigManager is registered; getIssueByIdR,
     * updateIssue and createIssue then skip their server calls.
     */
    public RedmineManager mRedmineManager;
    /**
     * Bound to the main looper; every toast and observer callback made from a worker thread is
     * posted through it.
     */
    public Handler mainThreadhandler;
    /**
     * String resource ids in the order of the numeric status ids that getStatusId gives them, 1 to
     * 6; Arrays.asList makes the list fixed-size.
     */
    public static final List<Integer> statusItems;
    public static final List<Integer> filterStatuses;

    static {
        statusItems = Arrays.asList(
                R.string.redmine_status_new,
                R.string.redmine_status_in_progress,
                R.string.redmine_status_resolved,
                R.string.redmine_status_feedback,
                R.string.redmine_status_closed,
                R.string.redmine_status_rejected);

        // The same six status resource ids as statusItems, kept as a separate list that
        // getFiltersItems returns.
        filterStatuses = Arrays.asList(
                R.string.redmine_status_new,
                R.string.redmine_status_in_progress,
                R.string.redmine_status_resolved,
                R.string.redmine_status_feedback,
                R.string.redmine_status_closed,
                R.string.redmine_status_rejected);
    }

    /**
     * Config keys read in initManager; whitespace is stripped from both values before use.
     */
    public final static String REDMINE_URI = "redmineUri";
    public final static String REDMINE_API_KEY = "redmineApiAccessKey";
    /**
     * Keys of the data map that sendUpdateNotification sends and that the notification listener
     * reads back.
     */
    public final static String ISSUE_ID = "ISSUE_ID";
    public final static String ISSUE_SUBJECT = "ISSUE_SUBJECT";

    /**
     * Notification types; all three make the listener call onNotificationReceived, and only
     * REMOVE_ISSUE_BROADCAST marks the issue as removed.
     */
    public static final String CREATE_NEW_ISSUE_BROADCAST = "CREATE_NEW_ISSUE_BROADCAST";
    public static final String EDIT_EXIST_ISSUE_BROADCAST = "EDIT_EXIST_ISSUE_BROADCAST";
    public static final String REMOVE_ISSUE_BROADCAST = "REMOVE_ISSUE_BROADCAST";

    /**
     * Config key whose value, when not empty, replaces the connection host in projectKey and in
     * the login that downloadTeam looks up.
     */
    public static final String EMC_PROJECT = "emc_project";

    /**
     * Taken from ConnectionManager in initManager; its host and port form projectKey and the
     * Redmine login names, so it stays null if no connection manager exists.
     */
    public IConnectionState mConnectionState;
    public final IOfsObserver observer;
    public INotificationObserver mObserver;
    public NorvivexNotificationManager mNotificationManager;
    /**
     * Set by stop(); showNotification returns early once it is true, while threads already running
     * go on.
     */
    public boolean stop;
    /**
     * Cache of issues by id; writers synchronize on this map, and the same thread can take the
     * monitor again, which closeIssueBySubject relies on when updateOrder locks it inside its
     * loop.
     */
    @SuppressLint("UseSparseArrays")
    final public HashMap<Integer, IOrder> orders = new HashMap<>();
    /**
     * Ids of the current user and that user's groups; isMineIssue checks assignees against it. It
     * is a CopyOnWriteArrayList, so readers on other threads iterate over a snapshot while
     * downloadTeam clears and refills it.
     */
    public List<Integer> myTeam;
    /**
     * Ids of posted notifications, oldest first, capped at ten by checkAndUpdateNotificationList.
     */
    public LinkedList<Integer> mNotificationsList = new LinkedList<>();

    /**
     * Project filter sent as project_id, shaped as "host_" + host with its dots removed + "_port_"
     * + port; with port 8080 it ends in "_port_8080".
     */
    public String projectKey;
    /**
     * Static, so every instance shares one busy flag; true while some thread is inside a
     * lockUpdateTask(true)/lockUpdateTask(false) pair.
     */
    public static AtomicBoolean isNowUpdating = new AtomicBoolean(false);
    public String emcProjectIpAddress;
    /**
     * Monitor that guards isNowUpdating and that waiting threads block on.
     */
    public final static Object lockUpdateTasks = new Object();

    /**
     * The observer may be null; every callback site checks for that before calling it.
     */
    public RedmineManagerAdapter(IOfsObserver observer) {
        this.observer = observer;
    }

    /**
     * initManager has to finish before the worker thread starts, because downloadTeam needs
     * mConnectionState and refillOrders needs mRedmineManager; myTeam has to exist before that
     * thread first clears it.
     */
    public void start(Context ctx) {
        mainThreadhandler = new Handler(Looper.getMainLooper());
        this.ctx = ctx;
        mNotificationManager = ServiceManagers.get(NorvivexNotificationManager.class);
        myTeam = new CopyOnWriteArrayList<>();
        initManager();
        initNotificationListener();

        // refillOrders calls downloadTeam again through getIssueList, so the team ids are loaded
        // twice on start.
        new Thread(() -> {
            downloadTeam();
            refillOrders();
        }).start();
    }

    /**
     * Null config values become empty strings so that createManager always receives strings; the
     * cleaned API key is also copied into RedmineAttachmentAdapter's static field.
     */
    private void initManager() {
        ServerConfigManager configManager =
                ServiceManagers.get(ServerConfigManager.class);
        if (configManager != null) {
            String uri = configManager.getConfig(REDMINE_URI);
            if (uri != null) {
                uri = uri.replaceAll("\\s+", "");
            } else {
                uri = "";
            }
            String apiKey = configManager.getConfig(REDMINE_API_KEY);
            if (apiKey != null) {
                apiKey = apiKey.replaceAll("\\s+", "");
            } else {
                apiKey = "";
            }
            RedmineAttachmentAdapter.apiKey = apiKey;
            mRedmineManager = createManager(uri, apiKey);
            emcProjectIpAddress = configManager.getConfig(EMC_PROJECT);
            ConnectionManager connectionManager = ServiceManagers.get(ConnectionManager.class);
            if (connectionManager != null) {
                mConnectionState = connectionManager.getConnectionState();
                if (mConnectionState != null) {
                    // getHost() is read before the EMC_PROJECT override is checked, so it has to
                    // return a host even when the override wins.
                    String host = mConnectionState.getHost().getHostAddress();
                    if (emcProjectIpAddress != null && !emcProjectIpAddress.isEmpty()) {
                        host = emcProjectIpAddress;
                    }
                    // Dots are dropped before formatting, so a host made of dotted parts turns
                    // into one run of digits or letters inside projectKey.
                    host = host.replaceAll("\\.", "");
                    projectKey = String.format("host_%s_port_%s", host, mConnectionState.getPort());
                }
            }
        }
    }

    /**
     * The client's TLS sockets come from NorvivexSSLSocketFactory (the TLS version of the app's setting); the
     * library's own default would need the newer Apache classes that Android's legacy ones stand in for.
     */
    private RedmineManager createManager(String uri, String apiKey) {
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with two nulls initializes an empty store; a KeyStore that has never been
            // loaded can't be passed on.
            trustStore.load(null, null);
            return RedmineManagerFactory.createWithApiKey(uri, apiKey, emptyBodies(RedmineManagerFactory.getNewHttpClient(uri,
                    RedmineManagerFactory.createConnectionManager(new NorvivexSSLSocketFactory(trustStore)))));
        } catch (Exception e) {
            // Any failure to build the app's socket factory falls back to the Apache default
            // factory; both paths still pass through emptyBodies.
            Log.d(TAG, "no TLS socket factory of the app's setting: " + e);
            return RedmineManagerFactory.createWithApiKey(uri, apiKey, emptyBodies(RedmineManagerFactory.getNewHttpClient(uri,
                    RedmineManagerFactory.createConnectionManager(org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory()))));
        }
    }

    /**
     * Redmine (4.1 and later) answers an update with 204 No Content, whose missing body redmine-java-api 3.1.3 cannot read
     * ("Entity may not be null"): such answers get an empty one.
     */
    private static HttpClient emptyBodies(HttpClient client) {
        ((AbstractHttpClient) client).addResponseInterceptor((response, context) -> {
            // Only responses without an entity are changed; a response that has a body keeps it.
            if (response.getEntity() == null) response.setEntity(new ByteArrayEntity(new byte[0]));
        });
        return client;
    }

    /**
     * Only the map form of a server notification is handled; the byte-array form does nothing.
     */
    private void initNotificationListener() {
        mObserver = new INotificationObserver() {
            @Override
            public void onServerNotificationReceived(String type, HashMap<String, String> data, User user) {
                if (EDIT_EXIST_ISSUE_BROADCAST.equals(type) || CREATE_NEW_ISSUE_BROADCAST.equals(type) || REMOVE_ISSUE_BROADCAST.equals(type)) {
                    if (data != null && data.containsKey(ISSUE_ID)) {
                        try {
                            String id = data.get(ISSUE_ID);
                            if (id != null) {
                                // A non-numeric id throws NumberFormatException, which is logged,
                                // and that notification is dropped.
                                int issueId = Integer.parseInt(id);
                                onNotificationReceived(issueId, REMOVE_ISSUE_BROADCAST.equals(type));
                            }
                        } catch (NumberFormatException e) {
                            Log.w("T_OFS", "error receiving notification " + e);
                        }
                    }
                }
            }

            @Override
            public void onServerNotificationReceived(String s, byte[] bytes, User user) {

            }
        };
        ServiceManagers.registerObserver(mObserver);
    }

    @SuppressLint("DefaultLocale")
    private com.taskadapter.redmineapi.bean.User downloadTeam() {
        final Settings settings = new Settings(ctx);
        String ip = null;
        if (!TextUtils.isEmpty(emcProjectIpAddress)) {
            ip = emcProjectIpAddress;
        } else if (mConnectionState != null) {
            ip = mConnectionState.getHost().getHostAddress();
        } else {
            Log.d(TAG, "mConnectionState null");
        }
        com.taskadapter.redmineapi.bean.User user = null;
        // The port always comes from mConnectionState, so nothing is looked up without it, even
        // when EMC_PROJECT supplies the ip.
        if (ip != null && mConnectionState != null) {
            String taskAdapterName = String.format("%s_%d@%s", ip, mConnectionState.getPort(), settings.getUserName());
            // Cleared before the lookup, so a failed lookup leaves the team empty and isMineIssue
            // false for every issue until a later call succeeds.
            myTeam.clear();
            try {
                List<com.taskadapter.redmineapi.bean.User> usersByCurrentName = getUsersByName(taskAdapterName);
                if (usersByCurrentName != null && !usersByCurrentName.isEmpty()) {
                    for (int i = 0; i < usersByCurrentName.size(); i++) {
                        myTeam.add(usersByCurrentName.get(i).getId());
                        if (usersByCurrentName.get(i) != null && usersByCurrentName.get(i).getGroups() != null) {
                            for (Group group : usersByCurrentName.get(i).getGroups()) {
                                myTeam.add(group.getId());
                            }
                        }
                    }
                    if (!usersByCurrentName.isEmpty()) {
                        user = usersByCurrentName.get(0);
                    }
                }
            } catch (RedmineException e) {
                Log.d(TAG, "error download users " + e);
            }
        }
        return user;
    }

    /**
     * true waits until no other holder remains and then claims the flag, and false releases it and
     * wakes the waiters. Each claim must be released in a finally block. The flag is not
     * reentrant: a thread that claims it twice without releasing it waits forever.
     */
    private void lockUpdateTask(boolean isLock) throws InterruptedException {
        if (isLock) {
            synchronized (lockUpdateTasks) {
                // wait() sits in a loop, so a woken thread checks the flag again and waits once
                // more if another waiter claimed it first.
                while (isNowUpdating.get()) {
                    lockUpdateTasks.wait();
                }
                isNowUpdating.set(true);
            }
        } else {
            synchronized (lockUpdateTasks) {
                isNowUpdating.set(false);
                lockUpdateTasks.notifyAll();
            }
        }
    }

    @Nullable
    private RedmineIssueAdapter downloadOrderById(int id) {
        RedmineIssueAdapter directChildRedmineIssueAdapter = null;
        try {
            Issue issue = getIssueByIdR(id);
            directChildRedmineIssueAdapter = new RedmineIssueAdapter(issue, true);
        } catch (RedmineException e) {
            Log.d(TAG, "error downloadUser id = " + id);
        }
        return directChildRedmineIssueAdapter;
    }

    /**
     * Downloads the parent fresh to learn its current child ids and then downloads each child,
     * caching it and returning it. Children that fail to download are left out. The orders monitor
     * stays held through every network call, so other cache users wait for the whole download.
     */
    private List<IOrder> downloadChildrenOfTask(int parentId) throws InterruptedException {
        lockUpdateTask(true);
        List<IOrder> orderChildren = new ArrayList<>();
        try {
        synchronized (orders) {
            RedmineIssueAdapter orderById = downloadOrderById(parentId);
            if (orderById != null) {
                for (Integer childTaskId : orderById.getChildrenId()) {
                    RedmineIssueAdapter redmineIssueAdapterChild = downloadOrderById(childTaskId);
                    if (redmineIssueAdapterChild != null) {
                        orders.put(childTaskId, redmineIssueAdapterChild);
                        orderChildren.add(redmineIssueAdapterChild);
                    }
                }
            }
        }
        } finally {
            lockUpdateTask(false);
        }
        return orderChildren;
    }

    /**
     * Adds or replaces the entries for the downloaded issues but never removes old ones, and
     * adapters flagged as removed are skipped. Any exception is swallowed, including the
     * NullPointerException from getIssueList when no user is found, and the cache is then left as
     * it was.
     */
    private void refillOrders() {
        try {
            List<Issue> issueList = getIssueList();
            synchronized (orders) {
                for (Issue issue : issueList) {
                    RedmineIssueAdapter redmineIssueAdapter = new RedmineIssueAdapter(issue);
                    if (!redmineIssueAdapter.isRemoved()) {
                        orders.put(issue.getId(), redmineIssueAdapter);
                    }
                }
            }
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * A root task is mine and either has no parent (parent id 0) or has a parent that is missing
     * from the cache or not mine; for example, issue 7 with parent 3 counts as a root when 3 is
     * not cached.
     */
    private Boolean isMineRootTask(IOrder order) {
        return isMineIssue(order) && (order.getParentId() == 0 || checkOrderIsChildOfForeignTask(order));
    }

    @Override
    public boolean checkOrderIsChildOfForeignTask(IOrder order) {
        boolean isLooksLikeRootTask = false;
        if (order != null && order.getParentId() != 0) {
            IOrder parentOrder = orders.get(order.getParentId());
            if (parentOrder != null) {
                isLooksLikeRootTask = !isMineIssue(parentOrder);
            } else {
                isLooksLikeRootTask = true;
            }
        }
        return isLooksLikeRootTask;
    }

    /**
     * getTaskList sorts by id first and then by status; Collections.sort is stable, so tasks end
     * up grouped by status with ids ascending inside each group. Ids 9 and 4 in status 2 and id 7
     * in status 1 come out as 7, 4, 9.
     */
    public Comparator<IOrder> comparatorById = (lhs, rhs) -> (lhs.getId() - rhs.getId());
    public Comparator<IOrder> comparatorByStatus = (lhs, rhs) -> (lhs.getStatusId() - rhs.getStatusId());

    @Override
    public boolean isInProgress(int statusId) {
        return (getStatusId(statusId) == 2);
    }

    @Override
    public void updateOrderStatus(int id, int status, String statusText) {
        IOrder order = getIssueById(id);
        if (order == null ) {
            return;
        }
        order.setStatusId(getStatusId(status));
        if (isInProgress(status)) {
            int customId = -1;
            for (CustomField customField : getEnabledCustomFields()) {
                // When several enabled fields share this name, the last one in the list sets
                // customId.
                if (TextUtils.equals(customField.get_name(), "grut_in_progress_from")) {
                    customId = customField.get_id();
                }
            }
            if (customId != -1) {
                Collection<ICustomField> customFields = order.getCustomFields();
                for (ICustomField customField : order.getCustomFields()) {
                    if (TextUtils.equals(customField.getName(),
                            "grut_in_progress_from")) {
                        customFields.remove(customField);
                    }
                }
                customFields.add(new com.norvivex.flex.features.emc.entities.CustomField(customId,
                        "grut_in_progress_from",
                        IssueUtil.Companion.dateToString(new Date())));
                order.setCustomFields(customFields);
            }
        }
        if (statusText != null) {
            // statusText becomes the issue note and, when a "GPS" custom field is enabled, that
            // field's value as well.
            order.setNotes(statusText);
            Collection<ICustomField> customFields = order.getCustomFields();
            int customId = -1;
            for (CustomField customField : getEnabledCustomFields()) {
                if (TextUtils.equals(customField.get_name(), "GPS")) {
                    customId = customField.get_id();
                }
            }
            if (customId != -1) {
                customFields.add(new com.norvivex.flex.features.emc.entities.CustomField(customId, "GPS", statusText));
            }
        }
        // updateOrder checks the network again and returns early when there is none, leaving the
        // local edits only in the cache.
        updateOrder(id);
    }

    @Override
    public boolean isMineIssue(IOrder order) {
        if (order != null) {
            if (order.getAssignee() != null && myTeam.contains(order.getAssignee().getId())) {
                return true;
            } else if (order.getParentId() != 0) {
                IOrder parentOrder = orders.get(order.getParentId());
                if (parentOrder != null && parentOrder.getAssignee() != null) {
                    return myTeam.contains(parentOrder.getAssignee().getId());
                }
            }
        }
        return false;
    }

    /**
     * Downloads each root task again, with children, attachments and journals, and swaps it into
     * the cache; a failed download drops it from the result but keeps the old cache entry. put()
     * on a key that already exists only replaces the value, which is not a structural change, so
     * iterating values() goes on.
     */
    private List<IOrder> getRootTasks() {
        List<IOrder> rootOders = new ArrayList<>();
        synchronized (orders) {
            for (IOrder order : orders.values()) {
                if (order != null && isMineRootTask(order)) {
                    RedmineIssueAdapter orderById = downloadOrderById(order.getId());
                    if (orderById != null) {
                        orders.put(order.getId(), orderById);
                        rootOders.add(orderById);
                    }
                }
            }
        }
        return rootOders;
    }

    @Override
    public Single<List<IOrder>> getTaskList(int parentId) {
        return Single.fromCallable(() -> {
            if (parentId > 0) {
                return downloadChildrenOfTask(parentId);
            } else {
                lockUpdateTask(true);
                List<IOrder> rootTasks;
                try {
                    refillOrders();
                    rootTasks = getRootTasks();
                } finally {
                    lockUpdateTask(false);
                }
                Collections.sort(rootTasks, comparatorById);
                Collections.sort(rootTasks, comparatorByStatus);
                return rootTasks;
            }
        }).subscribeOn(Schedulers.io());
    }

    @Override
    public void stop() {
        stop = true;
        ServiceManagers.unregisterObserver(mObserver);
        removeAllNotifications();
    }

    @Override
    public IOrder getIssueById(int id) {
        IOrder result = null;
        synchronized (orders) {
            result = orders.get(id);
        }
        return result;
    }

    /**
     * Sends the id and a fixed subject text to every client; on receiving clients the listener
     * parses ISSUE_ID and reloads that issue.
     */
    private void sendUpdateNotification(String type, int issueId, String issueSubject) {
        HashMap<String, String> map = new HashMap<>(2);
        map.put(ISSUE_ID, String.valueOf(issueId));
        map.put(ISSUE_SUBJECT, issueSubject);
        mNotificationManager.sendNotificationAll(type, map);
    }

    @Override
    public void addAttachmentToOder(final int id, final Uri uri, final String name, boolean closeTask, float spentTime, String signatureName, boolean keepSourceFile) {
        if (!isNetworkEnabled()) {
            if (observer != null) {
                observer.onSomeError(ctx.getString(R.string.network_not_connected));
            }
            return;
        }
        new Thread(() -> {
            try {
                lockUpdateTask(true);
                try {
                RedmineIssueAdapter orderById = downloadOrderById(id);
                if (orderById == null || !isMineIssue(orderById)) {
                    mainThreadhandler.post(() ->
                            Toast.makeText(ctx, "Error, task was changed", Toast.LENGTH_LONG).show());
                } else {
                    // A status or spent-time push happens only when closing or when time was
                    // spent, and signatureName is only used inside this branch.
                    if (closeTask || spentTime > 0) {
                        if (closeTask)
                            orderById.setStatusId(getStatusId(R.string.redmine_status_closed));
                        if (spentTime > 0) {
                            orderById.setSpentTime(spentTime);
                        }
                        if (signatureName != null) {
                            int customId = -1;
                            for (CustomField customField : getEnabledCustomFields()) {
                                if (TextUtils.equals(customField.get_name(), "grut_signature_name")) {
                                    customId = customField.get_id();
                                }
                            }
                            if (customId != -1) {
                                Collection<ICustomField> customFields = orderById.getCustomFields();
                                customFields.add(new com.norvivex.flex.features.emc.entities.CustomField(customId, "grut_signature_name", signatureName));
                                orderById.setCustomFields(customFields);
                            }
                        }
                        try {
                            updateIssue(orderById);
                        } catch (RedmineException ex) {
                            Log.d(TAG, "error change status/set spent hours in addAttachmentToOder: " + ex);
                        }
                    }
                    try {
                        addAttachment(orderById, uri, name, !keepSourceFile);
                    } catch (Exception ex) {
                        Log.d(TAG, "error addAttachmentToOder: " + ex);
                    }
                    // addAttachment catches its own upload errors, so this broadcast and the
                    // download after it run whether or not the upload worked.
                    sendUpdateNotification(EDIT_EXIST_ISSUE_BROADCAST, id, "Status attachment uploaded");
                    RedmineIssueAdapter orderByIdUpdated = downloadOrderById(id);
                    if (orderByIdUpdated != null && isMineIssue(orderByIdUpdated)) {
                        synchronized (orders) {
                            orders.put(id, orderByIdUpdated);
                        }
                        mainThreadhandler.post(() -> {
                            Toast.makeText(ctx, R.string.t_upload_complete, Toast.LENGTH_LONG).show();
                            if (observer != null) {
                                observer.orderUpdated(orderByIdUpdated);
                            }
                        });
                    }
                }
                } finally {
                    lockUpdateTask(false);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt status that wait() cleared, so code further up can still
                // see it.
                Thread.currentThread().interrupt();
                Log.d(TAG, "interupt thread addAttachmentToOder ");
            }
        }).start();
    }

    @Override
    public void updateOrder(int id) {
        if (!isNetworkEnabled()) {
            if (observer != null) {
                observer.onSomeError(ctx.getString(R.string.network_not_connected));
            }
            return;
        }
        final IOrder order;
        synchronized (orders) {
            order = orders.get(id);
        }

        if (this.observer != null) {
            this.observer.orderUpdated(order);
        }
        new Thread(() -> {
            try {
                lockUpdateTask(true);
                try {
                if (order instanceof RedmineIssueAdapter) {
                    try {
                        updateIssue((RedmineIssueAdapter) order);
                        sendUpdateNotification(EDIT_EXIST_ISSUE_BROADCAST, id, "Status has been changed");
                    } catch (RedmineException e) {
                        Log.d(TAG, "error update order id =" + id + " " + e);
                    }
                }
                RedmineIssueAdapter orderById = downloadOrderById(id);
                if (orderById != null && isMineIssue(orderById)) {
                    synchronized (orders) {
                        orders.put(id, orderById);
                    }
                    mainThreadhandler.post(() -> {
                        String s = ctx.getResources().getString(R.string.t_task_n_updated);
                        // t_task_n_updated is a format string that takes the task id.
                        Toast.makeText(ctx, String.format(s, id), Toast.LENGTH_LONG).show();
                        if (this.observer != null) {
                            this.observer.orderUpdated(orderById);
                        }
                    });
                }
                } finally {
                    lockUpdateTask(false);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                Log.d(TAG, "interupt thread updateOrder ");
            }
        }).start();
    }

    /**
     * Builds its login from the connection host and never from the EMC_PROJECT override that
     * downloadTeam uses; returns null when no user matches.
     */
    private com.taskadapter.redmineapi.bean.User getCurrentUser() {
        Settings settings = new Settings(ctx);
        return getUserByName(settings.getUserName());
    }


    @Nullable
    @SuppressLint("DefaultLocale")
    private com.taskadapter.redmineapi.bean.User getUserByName(String name) {
        if (mConnectionState != null) {
            String transformedName = String.format("%s_%d@%s", mConnectionState.getHost().getHostAddress(), mConnectionState.getPort(), name);
            try {
                List<com.taskadapter.redmineapi.bean.User> userByName = getUsersByName(transformedName);
                for (com.taskadapter.redmineapi.bean.User user : userByName) {
                    if (transformedName.equals(user.getLogin()))
                        return user;
                }
            } catch (RedmineException e) {
                Log.d(TAG, "getUserByName error " + e);
            }
        }
        return null;
    }

    /**
     * Users whose login (or name) holds the given text, with their groups.
     */
    private List<com.taskadapter.redmineapi.bean.User> getUsersByName(String name) throws RedmineException {
        HashMap<String, String> params = new HashMap<>();
        params.put("name", name);
        params.put("include", "groups,memberships");
        // Redmine's user list leaves groups and memberships out: each user is read again with them.
        List<com.taskadapter.redmineapi.bean.User> users = new ArrayList<>();
        for (com.taskadapter.redmineapi.bean.User user : mRedmineManager.getUserManager().getUsers(params).getResults()) {
            users.add(mRedmineManager.getUserManager().getUserById(user.getId()));
        }
        return users;
    }

    /**
     * Uses the project of the current user's first membership. The identifier holds the numeric
     * project id as text, so createOrder can parse it. When there are no memberships, "not_found"
     * makes that parse throw. A null user throws here; createOrder catches both.
     */
    private Project getCurrentProject() {
        com.taskadapter.redmineapi.bean.User currentUser = getCurrentUser();
        if (currentUser.getMemberships() != null) {
            com.taskadapter.redmineapi.bean.Project project =
                    currentUser.getMemberships().iterator().next().getProject();
            return ProjectFactory.create(project.getName(), "" + project.getId());
        } else
            return ProjectFactory.create("not_found", "not_found");
    }

    @Override
    public void createOrder(final IOrder order) {
        if (!isNetworkEnabled()) {
            if (observer != null) {
                observer.onSomeError(ctx.getString(R.string.network_not_connected));
            }
            return;
        }
        new Thread(() -> {
            try {
                com.taskadapter.redmineapi.bean.User currentUser = getCurrentUser();
                Issue newIss = new Issue();
                newIss.setAuthorId(currentUser.getId());
                newIss.setAssigneeId(currentUser.getId());
                newIss.setProjectId(Integer.valueOf(getCurrentProject().getIdentifier()));
                newIss.setTracker(TrackerFactory.create(3, ""));
                newIss.setPriorityId(1);
                newIss.setDescription(ctx.getString(R.string.task_manager_new_task_description));
                newIss.setDoneRatio(0);
                newIss.setNotes(order.getNotes());
                newIss.setSubject(order.getSubject());
                newIss.setStatusId(1);
                Issue createResultIss = createIssue(newIss);
                if (createResultIss != null) {
                    sendUpdateNotification(CREATE_NEW_ISSUE_BROADCAST, createResultIss.getId(), "Issue has been created");
                    onNotificationReceived(createResultIss.getId(), false);
                }
            } catch (Exception e) {
                Log.d(TAG, "error createOrder: " + e);
            }
        }).start();
    }

    @Override
    public void getOrderDetails(final int id) {
        final AtomicBoolean isRemovedOrder = new AtomicBoolean(false);
        new Thread(() -> {
            RedmineIssueAdapter orderById = downloadOrderById(id);
            if (orderById != null && isMineIssue(orderById)) {
                synchronized (orders) {
                    orders.put(id, orderById);
                }
            } else {
                synchronized (orders) {
                    if (orders.containsKey(id)) {
                        isRemovedOrder.set(true);
                        orders.remove(id);
                    }
                }

            }
            mainThreadhandler.post(() -> {
                if (observer != null) {
                    if (!isRemovedOrder.get()) {
                        observer.orderUpdated(orderById);
                    } else {
                        observer.onOrderRemoved(orderById);
                    }
                }
            });
        }).start();
    }

    @Override
    public void closeIssueById(int id) {
        if (!isNetworkEnabled()) {
            if (observer != null) {
                observer.onSomeError(ctx.getString(R.string.network_not_connected));
            }
            return;
        }
        IOrder order;
        synchronized (orders) {
            order = orders.get(id);
        }

        if (order == null) {
            Toast.makeText(ctx, R.string.t_task_not_found, Toast.LENGTH_LONG).show();
            return;
        }
        order.setStatusId(getStatusId(R.string.redmine_status_resolved));
        updateOrder(id);
    }

    @Override
    public void closeIssueBySubject(String subject) {
        if (subject == null) {
            return;
        }
        synchronized (orders) {
            for (IOrder order : orders.values()) {
                if (subject.equals(order.getSubject())) {
                    order.setStatusId(getStatusId(R.string.redmine_status_resolved));
                    updateOrder(order.getId());
                }
            }
        }
    }

    @Override
    public List<Integer> getStatusItems(int status) {
        return statusItems;
    }

    @Override
    public List<Integer> getFiltersItems() {
        return filterStatuses;
    }

    @Override
    public void updateIssueById(int id, String notes) {
        if (!isNetworkEnabled()) {
            if (observer != null) {
                observer.onSomeError(ctx.getString(R.string.network_not_connected));
            }
            return;
        }
        IOrder order;
        synchronized (orders) {
            order = orders.get(id);
        }
        if (order == null) {
            Toast.makeText(ctx, R.string.t_task_not_found, Toast.LENGTH_LONG).show();
            return;
        }
        order.setNotes(notes);
        updateOrder(id);
    }

    @Override
    public void updateIssueBySubject(String subject, String notes) {
        if (!isNetworkEnabled()) {
            if (observer != null) {
                observer.onSomeError(ctx.getString(R.string.network_not_connected));
            }
            return;
        }
        if (subject == null) {
            return;
        }
        synchronized (orders) {
            for (IOrder order : orders.values()) {
                if (subject.equals(order.getSubject())) {
                    order.setNotes(notes);
                    updateOrder(order.getId());
                }
            }
        }
    }

    /**
     * Looks up the user again and gathers the issues assigned to the user and to each of the
     * user's groups, adding those ids to myTeam on top of what downloadTeam put there. A null user
     * throws a NullPointerException, which refillOrders swallows.
     */
    private List<Issue> getIssueList() throws Exception {
        com.taskadapter.redmineapi.bean.User user = downloadTeam();
        IssueManager issueManager = mRedmineManager.getIssueManager();
        List<Issue> result = null;
        result = new ArrayList<>(getIssuesByUserId(issueManager, projectKey, user.getId()));
        myTeam.add(user.getId());
        if (user.getGroups() != null) {
            for (Group group : user.getGroups()) {
                result.addAll(getIssuesByUserId(issueManager, projectKey, group.getId()));
                myTeam.add(group.getId());
            }
        }
        return result;
    }

    /**
     * The project's issues in every status that are assigned to the user or group.
     */
    private List<Issue> getIssuesByUserId(IssueManager issueManager, String projectKey, int userId) throws RedmineException {
        HashMap<String, String> params = new HashMap<>();
        params.put("project_id", projectKey);
        params.put("assigned_to_id", String.valueOf(userId));
        params.put("status_id", "*");
        return issueManager.getIssues(params).getResults();
    }

    /**
     * Returns null when no client was built.
     */
    private Issue getIssueByIdR(int id) throws RedmineException {
        Issue issue = null;
        if (mRedmineManager != null) {
            issue = mRedmineManager.getIssueManager().getIssueById(id, Include.attachments, Include.journals, Include.children);
        }
        return issue;
    }

    /**
     * Sends the Issue bean wrapped by the adapter, carrying whatever setters were applied to it
     * locally.
     */
    private void updateIssue(RedmineIssueAdapter issue) throws RedmineException {
        if (mRedmineManager != null && issue != null)
            mRedmineManager.getIssueManager().update(issue.issue);
    }

    /**
     * Before creating the issue, adds every custom field defined for issues with its default
     * value, which costs one more request for the definitions.
     */
    private Issue createIssue(Issue issue) throws RedmineException {
        Issue result = null;
        if (mRedmineManager != null && issue != null) {
            for (CustomFieldDefinition definition : mRedmineManager.getCustomFieldManager().getCustomFieldDefinitions()) {
                if ("issue".equals(definition.getCustomizedType())) {
                    issue.addCustomField(CustomFieldFactory.create(definition.getId(), definition.getName(), definition.getDefaultValue()));
                }
            }
            result = mRedmineManager.getIssueManager().createIssue(issue);
        }
        return result;
    }

    /**
     * Intent extras that carry the issue id and the removed flag from a tapped notification to
     * MainDrawerActivity.
     */
    final public static String ID_CHANGED_TASK = "id_changed_task";
    final public static String IS_TASK_REMOVED = "is_task_removed";

    /**
     * Takes the file name from the provider's "_display_name" column, or the URI's last path
     * segment when that is missing. It uploads the file and then attaches it through an update of
     * an Issue built from the id alone. Upload errors are logged, and the source is deleted only
     * after the update succeeds. A stream that can't be opened throws IOException to the caller.
     */
    private void addAttachment(RedmineIssueAdapter orderById, Uri uri, String comments, boolean deleteSource) throws IOException {
        if (orderById == null)
            return;
        AttachmentManager attachmentManager = mRedmineManager.getAttachmentManager();
        ContentResolver contentResolver = ctx.getContentResolver();
        InputStream is = contentResolver.openInputStream(uri);
        Cursor returnCursor =
                contentResolver.query(uri, new String[]{"_display_name"}, null, null, null);
        String fileName = uri.getLastPathSegment();
        if (returnCursor != null) {
            if (returnCursor.moveToNext()) {
                fileName = returnCursor.getString(0);
            }
        }

        try {
            Attachment attachment = attachmentManager.uploadAttachment(fileName, contentResolver.getType(uri), is);
            attachment.setDescription(comments);
            Issue withAttachment = IssueFactory.create(orderById.getId());
            withAttachment.addAttachment(attachment);
            mRedmineManager.getIssueManager().update(withAttachment);
            if (deleteSource)
                deleteSourceFile(uri);
        } catch (Exception e) {
            Log.d(TAG, "addAttachment error " + e);
        }

        if (returnCursor != null)
            returnCursor.close();
        if (is != null)
            is.close();
    }

    private void deleteSourceFile(Uri uri) {
        if (uri == null)
            return;
        ctx.getContentResolver().delete(uri, null, null);
    }

    /**
     * One-element arrays and AtomicBooolean-free holders are not enough for mutable state captured
     * by the lambdas, so one-element arrays and an AtomicBoolean carry results from the worker to
     * the posted runnable. A removal drops the cache entry. Otherwise the former parent id is
     * noted, the issue is downloaded again, and it is cached if mine or removed and marked removed
     * if not. A failed download leaves order[0] null, and the posted runnable then does nothing.
     */
    private void onNotificationReceived(final int id, boolean isRemove) {
        final IOrder[] order = new IOrder[1];
        final int[] parentId = new int[1];
        final AtomicBoolean isTaskRemoved =
                new AtomicBoolean(isRemove);
        new Thread(() -> {
            parentId[0] = 0;
            try {
                lockUpdateTask(true);
                try {
                if (isRemove) {
                    synchronized (orders) {
                        order[0] = orders.remove(id);
                    }
                } else {
                    synchronized (orders) {
                        if (orders.containsKey(id) && orders.get(id) != null) {
                            parentId[0] = orders.get(id).getParentId();
                        }
                    }
                    RedmineIssueAdapter orderById = downloadOrderById(id);
                    if (orderById != null) {
                        synchronized (orders) {
                            if (isMineIssue(orderById)) {
                                orders.put(id, orderById);
                                order[0] = orders.get(id);
                            } else {
                                order[0] = orders.remove(id);
                                isTaskRemoved.set(true);
                            }
                        }
                    }
                }
                } finally {
                    lockUpdateTask(false);
                }
                mainThreadhandler.post(() -> {
                            if (order[0] != null) {
                                // A removed issue whose assignee is still in the team gets a
                                // "removed" notification.
                                if (isMineIssue(order[0])) {
                                    showNotification(order[0], isRemove);
                                }
                                // Refreshes the current parent, or the former one when the issue
                                // no longer has a parent, so the parent's child list updates;
                                // issue 12 moved from parent 5 to no parent refreshes 5.
                                if (order[0].getParentId() != 0) {
                                    synchronized (orders) {
                                        if (orders.containsKey(order[0].getParentId())) {
                                            getOrderDetails(order[0].getParentId());
                                        }
                                    }
                                } else if (parentId[0] > 0) {
                                    synchronized (orders) {
                                        if (orders.containsKey(parentId[0])) {
                                            getOrderDetails(parentId[0]);
                                        }
                                    }
                                }
                                if (order[0] != null && order[0].getChildrenId() != null && !order[0].getChildrenId().isEmpty()) {
                                    synchronized (orders) {
                                        // Each cached child is refreshed too; children that are
                                        // not cached are not fetched.
                                        for (Integer childId : order[0].getChildrenId()) {
                                            if (orders.containsKey(childId)) {
                                                getOrderDetails(childId);
                                            }
                                        }
                                    }
                                }
                                if (observer != null) {
                                    if (!isTaskRemoved.get()) {
                                        observer.orderUpdated(order[0]);
                                    } else {
                                        observer.onOrderRemoved(order[0]);
                                    }
                                }
                            }
                        }
                );
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                Log.d(TAG, "onNotificationReceived interrupt error " + e);
            }
        }).start();
    }


    /**
     * The issue id serves as both the notification id and the PendingIntent request code, so a new
     * event for the same issue replaces its notification. FLAG_UPDATE_CURRENT refreshes the extras
     * of that issue's intent. Tapping opens MainDrawerActivity in a fresh task, pointed at the EMC
     * feature and the issue.
     */
    private void showNotification(IOrder order, boolean isRemove) {
        if (stop)
            return;
        String ticker = isRemove ? ctx.getString(R.string.task_removed) : ctx.getString(R.string.task_manager_new_task);
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, "norvivex")
                .setAutoCancel(true)
                .setContentTitle(ticker)
                .setContentText(order.getSubject())
                .setSmallIcon(R.drawable.ic_notif_task_manager)
                .setContentIntent(
                        PendingIntent.getActivity(ctx, checkAndUpdateNotificationList(order.getId()),
                                new Intent(ctx, MainDrawerActivity.class)
                                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        .putExtra(ID_CHANGED_TASK, order.getId())
                                        .putExtra(IS_TASK_REMOVED, isRemove)
                                        .putExtra("feature", EmcFeature.class.getCanonicalName()),
                                PendingIntent.FLAG_UPDATE_CURRENT));

        if (notificationManager != null)
            notificationManager.notify(order.getId(), builder.build());
    }

    /**
     * Cancels only the ids recorded by checkAndUpdateNotificationList; other notifications stay.
     */
    private void removeAllNotifications() {
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            for (Integer id : mNotificationsList) {
                notificationManager.cancel(id);
            }
        }

    }

    @Override
    public boolean isNetworkEnabled() {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public List<CustomField> getEnabledCustomFields(){
        return new ArrayList<>();
    }

    /**
     * Moves the id to the end of the list and keeps at most ten entries by cancelling the oldest.
     * With ten ids held, a new id 42 cancels and drops the first one and then appends 42. It
     * returns the id unchanged.
     */
    private int checkAndUpdateNotificationList(int id) {
        NotificationManager notificationManager =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            if (mNotificationsList.contains(id)) {
                // Removing by indexOf uses remove(int index); remove(id) with an int would also be
                // read as an index.
                mNotificationsList.remove(mNotificationsList.indexOf(id));
                notificationManager.cancel(id);
            }
            if (mNotificationsList.size() == 10) {
                notificationManager.cancel(mNotificationsList.get(0));
                mNotificationsList.remove(0);
            }
            mNotificationsList.add(id);
        }
        return id;
    }


    @Override
    public int getStatusId(int status) {
        int id;
        switch (status) {
            case R.string.redmine_status_new:
                id = 1;
                break;
            case R.string.redmine_status_in_progress:
                id = 2;
                break;
            case R.string.redmine_status_resolved:
                id = 3;
                break;
            case R.string.redmine_status_feedback:
                id = 4;
                break;
            case R.string.redmine_status_closed:
                id = 5;
                break;
            case R.string.redmine_status_rejected:
                id = 6;
                break;
            default:
                id = 5;
        }
        return id;
    }
}
