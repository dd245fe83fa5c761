/*
 * Task-management feature that picks an IOfsManager backend when enabled and connects it to the
 * drawer, NFC/QR scanning and signature attachment. enable chooses OfsManager when the server
 * config "use_ofs1" is "1"; otherwise it chooses RedmineManagerAdapter or NewEmcManagerAdapter
 * based on Settings.isOldEmcVersion. Only OfsManager also serves as the protocol handler. On the
 * non-OFS1 path, scanned NFC and QR text goes to closeIssiue, which turns it into close or update
 * calls on the manager. disable stops the manager and presenter, detaches the scan listener and
 * clears the fields that enable filled.
 */
package com.norvivex.flex.features.emc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.norvivex.connectiongateway.retrofit.sse.Event;
import com.norvivex.flex.R;
import com.norvivex.flex.Settings;
import com.norvivex.flex.app.main.view.MainDrawerActivity;
import com.norvivex.flex.features.ActionBuilder;
import com.norvivex.flex.features.ContextRunnable;
import com.norvivex.flex.features.FeatureUtils;
import com.norvivex.flex.features.IAction;
import com.norvivex.flex.features.IFeature;
import com.norvivex.flex.features.IStatus;
import com.norvivex.flex.features.ITextListener;
import com.norvivex.flex.features.emc.presenter.MainTasksPresenter;
import com.norvivex.flex.features.emc.view.TaskListFragment;
import com.norvivex.flex.features.nfc.INFCTagScannedListener;
import com.norvivex.flex.features.nfc.NfcFeature;
import com.norvivex.flex.features.qr_scan.IQRCodeScanedListener;
import com.norvivex.flex.features.qr_scan.QRFeature;
import com.norvivex.flex.features.signature.CanAttachSignature;
import com.norvivex.flex.features.signature.SignatureFeature;
import com.norvivex.flex.service.IProtocolHandler;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.feature.FeatureManager;
import com.norvivex.flex.service.managers.server_config.ServerConfigManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

public class EmcFeature implements IFeature, CanAttachSignature.SignatureAttacher, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * This is a single observer slot. The value it holds when enable runs is passed to the chosen
     * manager, so a later registerObserver call only changes this field.
     */
    public IOfsObserver sObserver = null;
    public IOfsManager sManager;
    public IOfsManager sDummyManager;
    public IAction drawerAction;
    public IProtocolHandler mProtocolHandler;
    public boolean useOFS1;
    public MainTasksPresenter mainTasksPresenter;
    public  Context mCtx;
    public INFCTagScannedListener mNfcListener;
    public IQRCodeScanedListener mQRListener;
    public boolean isOldEmc;
    public SharedPreferences prefs;
    /**
     * Looked up once when the feature object is created, then used to enable, disable and query
     * other features.
     */
    public FeatureManager fm = ServiceManagers.get(FeatureManager.class);
    public ITextListener scannedListener;

    public IOfsManager getManager(){
        // Callers always get a non-null manager: the real one if it is set, otherwise a
        // DummyOfsManager created on first use and reused until disable clears it.
        if(sManager!=null){
            return sManager;
        }else{
            if(sDummyManager==null){
                sDummyManager = new DummyOfsManager();
            }
            return sDummyManager;
        }
    }

    public void registerObserver(IOfsObserver observer) {
        sObserver = observer;
    }

    public void unregiserObserver(IOfsObserver observer) {
        // Clears the slot whatever observer is passed in.
        sObserver = null;
    }

    @Nullable
    @Override
    public Collection<Event> getEventsFilter() {
        return Arrays.asList(
                Event.ISSUE_CREATE,
                Event.ISSUE_UPDATE,
                Event.ISSUE_DELETE,
                Event.GROUP_MEMBER_ADD,
                Event.GROUP_MEMBER_REMOVE,
                Event.GROUP_DELETE,
                Event.GROUP_UPDATE
        );
    }

    public void checkFeature(){
        // Once the feature is turned off, the app returns to MainDrawerActivity. CLEAR_TASK
        // together with NEW_TASK discards the current task stack. mCtx is only set by enable, so
        // nothing happens before enable has run.
        if(!fm.isFeatureEnabled(EmcFeature.class)){
            if(mCtx!=null) {
                Intent intentMain = new Intent(mCtx, MainDrawerActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mCtx.startActivity(intentMain);

            }
        }
    }


    @Override
    public boolean requestEnable(@NotNull Context ctx) {
        return true;
    }

    @Override
    public IAction getDrawerAction() {
        return drawerAction;
    }

    @Override
    public <T> List<IStatus<T>> getStatuses(T contextObject) {
        return null;
    }

    @Override
    public List<IAction> getActions(Object contextObject) {
        return null;
    }

    @Override
    public void enable(Context ctx) {
        mainTasksPresenter = new MainTasksPresenter(this);
        mainTasksPresenter.init();
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        prefs.registerOnSharedPreferenceChangeListener(this);

         // Each scan listener returns, for a String payload, one action titled as closing the
         // issue that runs closeIssiue on that string; any other payload gets an empty list.
         mNfcListener = new INFCTagScannedListener() {
            @Override
            public List<IAction> getActions(Object ctx) {
                if(ctx instanceof String){
                    final String tag = (String)ctx;
                    List<IAction> list = Arrays.asList(FeatureUtils.newAction(R.string.emc_close_issue, R.drawable.selector_action_task_manager, false, EmcFeature.class,  new ContextRunnable() {
                        @Override
                        public void run(Context ctx) {
                            closeIssiue(tag);
                        }
                    }));
                    return list;
                }else return Arrays.asList();
            }
        };

        mQRListener = new IQRCodeScanedListener() {
            @Override
            public List<IAction> getActions(Object ctx) {
                if(ctx instanceof String){
                    final String tag = (String)ctx;
                    List<IAction> list = Arrays.asList(FeatureUtils.newAction(R.string.emc_close_issue, R.drawable.selector_action_task_manager, false, EmcFeature.class,  new ContextRunnable() {
                        @Override
                        public void run(Context ctx) {
                            closeIssiue(tag);
                        }
                    }));
                    return list;
                }else return Arrays.asList();
            }
        };


        // Backend choice: the OFS1 server flag wins. Otherwise the local setting picks the Redmine
        // adapter, which is started here with the context, or the new adapter.
        isOldEmc = new Settings(ctx).isOldEmcVersion();
        this.mCtx = ctx;
        useOFS1 = "1".equals(ServiceManagers.get(ServerConfigManager.class).getConfig("use_ofs1"));
        if(useOFS1) {
            OfsManager newEmc = new OfsManager(sObserver);
            newEmc.start();
            sManager = newEmc;
            // OfsManager is also the IProtocolHandler, so getProtocolHandler exposes it; the other
            // backends leave the handler null.
            mProtocolHandler = newEmc;
        }else{
            if(!isOldEmc) {
                NewEmcManagerAdapter newEmcAdapter = new NewEmcManagerAdapter(sObserver, ctx, this);
                sManager = newEmcAdapter;
            }else{
                RedmineManagerAdapter restOfsManager = new RedmineManagerAdapter(sObserver);
                restOfsManager.start(ctx);
                sManager = restOfsManager;
            }
            mProtocolHandler = null;
            // Posting defers enabling the other features to a later pass of this thread's looper,
            // so enable must run on a thread that has a Looper. The null checks skip this work if
            // disable has cleared the listeners before the post runs.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                        if(mNfcListener!=null && mQRListener!=null) {
                            fm.enableFeature(SignatureFeature.class);
                            fm.enableFeature(NfcFeature.class);
                            NfcFeature nfc = fm.getFeature(NfcFeature.class);
                            // The same lambda is registered with both NFC and QR, and disable
                            // unregisters this same lambda. It forwards the scanned text straight
                            // to closeIssiue.
                            scannedListener = json -> closeIssiue(json);
                            nfc.registerListener(scannedListener);
                            fm.enableFeature(QRFeature.class);
                            fm.getFeature(QRFeature.class).registerListener(scannedListener);
                        }
                }
            });
        }
        // Drawer entry at order 110 that opens the root task list, meaning parent task 0.
        drawerAction = new ActionBuilder(ctx,EmcFeature.class)
                .setTitle(R.string.task_manager)
                .setIcon(R.drawable.ic_taskmanager_inactive)
                .setNormalStateColor(R.color.navigation_drawer_inactive)
                .setPressedStateColor(R.color.navigation_drawer_active)
                .setOrder(110)
                .setFragment(FeatureUtils.newFragment(TaskListFragment.class.getName(), getMainTaskFragmentBundle(), false, true))
                .build();



    }

    private Bundle getMainTaskFragmentBundle() {
        Bundle args = new Bundle();
        args.putInt("id_parent_task", 0);
        // The tag embeds the parent id: TaskListFragment's class name followed by "_id_0".
        args.putString("tag", TaskListFragment.class.getName() + "_id_" + 0);
        return args;
    }

    /**
     * Parses a scanned JSON payload and closes or annotates one issue. Only payloads with "type"
     * equal to "EMC" are read. "subject" takes precedence over "tag", "note" defaults to empty and
     * "action" defaults to "close". Any other action becomes an update that carries the note. For
     * example, {"type":"EMC","tag":"42","action":"Update","note":"done"} leads to
     * updateIssueById(42, "done").
     */
    private void closeIssiue(String json) {
        if(json==null) return;
        int tagId = 0;
        String subjectNumber = null;
        String action = "close";
        String note = "";

        try{
            JSONObject object = new JSONObject(json);
            // A missing "type" key throws JSONException and ends the call. A payload of another
            // type leaves tagId at 0 and subjectNumber null, so nothing is sent.
            if("EMC".equals(object.getString("type"))){
                if(object.has("subject")){
                    subjectNumber = object.getString("subject");
                }else{
                    // A non-numeric tag throws NumberFormatException, which also ends the call
                    // without effect.
                    tagId = Integer.parseInt(object.getString("tag"));
                }

                if(object.has("note")){
                    note = object.getString("note");
                }

                if(object.has("action")){
                    action = object.getString("action").toLowerCase();
                }
            }
        }catch (JSONException e){
            return;
        } catch (NumberFormatException e){
            return;
        }
        if(sManager==null) return;
        if(action.equals("close")) {
            // A tag id of 0 counts as absent and an empty subject is skipped, so
            // {"type":"EMC","subject":""} does nothing.
            if (tagId != 0) {
                sManager.closeIssueById(tagId);
            } else if (subjectNumber != null) {
                if(!subjectNumber.isEmpty()) {
                    sManager.closeIssueBySubject(subjectNumber);
                }
            }
        }else{
            if(tagId!=0){
                sManager.updateIssueById(tagId,note);
            }else if(subjectNumber!=null){
                if(!subjectNumber.isEmpty()) {
                    sManager.updateIssueBySubject(subjectNumber,note);
                }
            }
        }
    }

    @Override
    public void disable() {
        // The backend and presenter are stopped first; then the scan listener is detached and the
        // NFC and QR features are disabled.
        if(sManager!=null) sManager.stop();
        if(mainTasksPresenter!=null) mainTasksPresenter.stop();
        NfcFeature nfcFeature = fm.getFeature(NfcFeature.class);
        if(nfcFeature!=null) nfcFeature.unregisterListener(scannedListener);
        fm.disableFeature(NfcFeature.class);
        QRFeature qrFeature = fm.getFeature(QRFeature.class);
        if(qrFeature!=null) qrFeature.unregisterListener(scannedListener);
        fm.disableFeature(QRFeature.class);
        if(prefs!=null){
            prefs.unregisterOnSharedPreferenceChangeListener(this);
            prefs = null;
        }
        mNfcListener = null;
        mQRListener = null;
        sManager = null;
        // With the dummy cleared, getManager creates a fresh one the next time no real manager is
        // set.
        sDummyManager = null;
        mProtocolHandler = null;
    }

    @Override
    public IProtocolHandler getProtocolHandler() {
        return mProtocolHandler;
    }

    @Override
    public void attachSignature(int id_issue, Uri uri, boolean signatureOnly, float zoomLvl, String filter, boolean signature_check_taken_at) {
        if(sManager!=null && mCtx!=null){
            // The fixed string "signature" fills the manager's filter parameter, and this method's
            // filter argument fills the manager's watermark parameter.
            sManager.addAttachmentToOder(id_issue,uri,"signature",signatureOnly,zoomLvl,filter,signature_check_taken_at);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if(fm==null){
            return;
        }
        // Disabling and then re-enabling reruns enable, so the backend and drawer action are
        // rebuilt from the current settings and server config. Nothing happens while the feature
        // is off.
        if(TextUtils.equals(key,"prefs_select_emc_enhanced_flag")
                && fm!=null){
            if(fm.isFeatureEnabled(EmcFeature.class)) {
                fm.disableFeature(EmcFeature.class);
                fm.enableFeature(EmcFeature.class);
            }
        }
    }
}
