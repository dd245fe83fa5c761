/*
 * Shows guard tours in a list and swaps it for an error card when the presenter reports a business
 * error. onCreateView builds the list, the action mode and a feature observer. onResume registers
 * that observer and obtains a GuardTourPresenter from MaptoolHelper through a callback, then binds
 * this view and asks for a list refresh; onPause undoes the binding and registration and clears
 * the menu subscriptions. Three BehaviorSubjects hold whether the map, QR and NFC menu items may
 * show: setStarted sets them from the active tour, the feature observer can only switch them off,
 * and the menu subscriptions also require OsmFeature to exist. Menu clicks hand the matching
 * feature's drawer action to the hosting activity.
 */
package com.norvivex.flex.features.guard_tour;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvivex.connectiongateway.retrofit.beans.GuardMode;
import com.norvivex.connectiongateway.retrofit.beans.GuardTour;
import com.norvivex.flex.R;
import com.norvivex.flex.app.main.IFragmentPopper;
import com.norvivex.flex.app.main.view.BaseFragment;
import com.norvivex.flex.app.main.view.IMainDrawer;
import com.norvivex.flex.app.main.view.MainDrawerActivity;
import com.norvivex.flex.features.FeatureActionMode;
import com.norvivex.flex.features.OnActionCallback;
import com.norvivex.flex.features.nfc.NfcFeature;
import com.norvivex.flex.features.osm.OsmFeature;
import com.norvivex.flex.features.qr_scan.QRFeature;
import com.norvivex.flex.maptool.presenter.GuardTourPresenter;
import com.norvivex.flex.maptool.view.GuardToorView;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.connection.rest.helpers.GatewayHelper;
import com.norvivex.flex.service.managers.connection.rest.helpers.MaptoolHelper;
import com.norvivex.flex.service.managers.feature.FeatureManager;
import com.norvivex.flex.service.managers.feature.IFeaturesObserver;
import com.norvivex.flex.utils.StateListDrawableBuilder;
import com.norvivex.flex.utils.errors.BaseBusinessThrowable;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class GuardTourFragment extends BaseFragment implements GuardToorView {

    public static final String TAG = GuardTourFragment.class.getSimpleName();

    public RecyclerView                     recyclerView;
    public GuardTourAdapter                 adapter;
    public FeatureActionMode                mActionMode;
    public IFeaturesObserver                iFeaturesObserver;

    /**
     * Each subject starts at false, so all three menu items stay hidden until setStarted reports a
     * started tour; the default also means getValue() is never null in the observer below.
     */
    public BehaviorSubject<Boolean>         toMapMenuItemVisible = BehaviorSubject.createDefault(false);
    public BehaviorSubject<Boolean>         toQRMenuItemVisible = BehaviorSubject.createDefault(false);
    public BehaviorSubject<Boolean>         toNFCMenuItemVisible = BehaviorSubject.createDefault(false);

    public CompositeDisposable              disposable = new CompositeDisposable();

    @NotNull public MaptoolHelper           maptoolHelper = new MaptoolHelper();
    @NotNull public GatewayHelper           gatewayHelper = new GatewayHelper();

    public GuardTourPresenter               guardTourPresenter;

    public TextView                         errorTitle, errorText;
    public CardView                         errorCardView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.guard_tour_list, container, false);

        errorTitle = v.findViewById(R.id.guard_tour_error_title);
        errorText = v.findViewById(R.id.guard_tour_error_text);
        errorCardView = v.findViewById(R.id.guard_tour_error_cardView);

        recyclerView = v.findViewById(android.R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new GuardTourAdapter();
        recyclerView.setAdapter(adapter);

        // The host activity must be both an AppCompatActivity and an OnActionCallback, or these
        // casts throw ClassCastException. The lambda clears the adapter's selection.
        mActionMode = new FeatureActionMode((AppCompatActivity) getActivity(), (OnActionCallback) getActivity(), () -> {
            adapter.deselect();
        });
        adapter.setActionMode(mActionMode);

        setHasOptionsMenu(true);

        // Only OsmFeature changes matter here, and each value is ANDed with the current one, so
        // the observer can hide items but never show them. Example: map item true, OSM disabled
        // gives true && false = false; OSM re-enabled gives true && false = false, which stays
        // hidden until setStarted pushes true again.
        iFeaturesObserver = (feature, enable) -> {
            if (feature instanceof OsmFeature) {
                toMapMenuItemVisible.onNext(enable && toMapMenuItemVisible.getValue());
                toQRMenuItemVisible.onNext(enable && toQRMenuItemVisible.getValue());
                toNFCMenuItemVisible.onNext(enable && toNFCMenuItemVisible.getValue());
            }
        };
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.feature_guard_tour, menu);
        MenuItem toMapMenuItem = menu.findItem(R.id.action_to_map);
        MenuItem qrMenuItem = menu.findItem(R.id.qr_guard);
        MenuItem nfcMenuItem = menu.findItem(R.id.nfc_guard);

        // On API 16 and below, the QR and NFC icons are replaced by state lists built from the
        // same drawable, with green_3 when pressed and green_5 in every other state.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            qrMenuItem.setIcon(new StateListDrawableBuilder(getContext())
                    .addState(StateListDrawableBuilder.STATE_PRESSED, R.drawable.ic_action_qrscan_active, R.color.green_3)
                    .addState(StateListDrawableBuilder.WILD_CARD, R.drawable.ic_action_qrscan_active, R.color.green_5)
                    .build());
            nfcMenuItem.setIcon(new StateListDrawableBuilder(getContext())
                    .addState(StateListDrawableBuilder.STATE_PRESSED, R.drawable.ic_action_nfc_active, R.color.green_3)
                    .addState(StateListDrawableBuilder.WILD_CARD, R.drawable.ic_action_nfc_active, R.color.green_5)
                    .build());
        }

        // A BehaviorSubject replays its latest value on subscribe, so each item's visibility is
        // set as soon as the menu is built and again on every later onNext. All three items also
        // need OsmFeature to be registered in FeatureManager.
        disposable.add(toMapMenuItemVisible
                .map((visible) -> visible && ServiceManagers.get(FeatureManager.class).getFeature(OsmFeature.class) != null)
                .doOnNext(toMapMenuItem::setVisible)
                .subscribe());

        disposable.add(toQRMenuItemVisible
                .map((visible) -> visible && ServiceManagers.get(FeatureManager.class).getFeature(OsmFeature.class) != null)
                .doOnNext(qrMenuItem::setVisible)
                .subscribe());

        disposable.add(toNFCMenuItemVisible
                .map((visible) -> visible && ServiceManagers.get(FeatureManager.class).getFeature(OsmFeature.class) != null)
                .doOnNext(nfcMenuItem::setVisible)
                .subscribe());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled id returns true even when its feature is missing, which consumes the click;
        // any other id returns false and is left to other handlers.
        switch (item.getItemId()) {
            case R.id.qr_guard: {
                QRFeature feature = ServiceManagers.get(FeatureManager.class).getFeature(QRFeature.class);
                if (feature != null) {
                    ((IMainDrawer)getActivity()).handleAction(feature.getDrawerAction());
                }
                return true;
            }
            case R.id.nfc_guard: {
                NfcFeature feature = ServiceManagers.get(FeatureManager.class).getFeature(NfcFeature.class);
                if (feature != null) {
                    ((IMainDrawer)getActivity()).handleAction(feature.getDrawerAction());
                }
                return true;
            }
            case R.id.action_to_map: {
                OsmFeature osm = ServiceManagers.get(FeatureManager.class).getFeature(OsmFeature.class);
                if (osm != null) {
                    // The active tour is given to OsmFeature before its drawer action is handled.
                    osm.setGuardTour(adapter.getActiveGuardTour());
                    ((IMainDrawer) getActivity()).handleAction(osm.getDrawerAction());
                }
                return true;
            }
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        ServiceManagers.registerObserver(iFeaturesObserver);
        // Binding and the first refresh happen only once the helper delivers a presenter. On
        // failure the fragment pops itself, but only while it is still attached, because
        // getActivity() is null after detach.
        maptoolHelper.gtPresenter((guardTourPresenter) -> {
            this.guardTourPresenter = guardTourPresenter;
            this.guardTourPresenter.bindView(this);
            this.guardTourPresenter.updateGuardTourList();
        },  (e) -> {
            IFragmentPopper activity = (IFragmentPopper) getActivity();
            if (activity != null) {
                activity.popFragment();
            }
        });
        // Needs the host to be a MainDrawerActivity for getWarnings().
        gatewayHelper.disconnected((((MainDrawerActivity)getActivity()).getWarnings()), R.string.warning_maptool);
    }

    @Override
    public void onPause() {
        // The presenter is still null if the helper has not delivered one yet or has failed.
        if (guardTourPresenter != null) {
            guardTourPresenter.unbindView(this);
        }

        ServiceManagers.unregisterObserver(iFeaturesObserver);
        maptoolHelper.pause();
        // clear() disposes the menu subscriptions but leaves the CompositeDisposable usable, so a
        // later onCreateOptionsMenu can add new ones.
        disposable.clear();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Releasing and nulling the action mode keeps it from holding the activity after the
        // fragment is gone.
        if (mActionMode != null) {
            mActionMode.release();
            mActionMode = null;
        }

        super.onDestroy();
        // Completing the subjects ends them, and RxJava subjects ignore any onNext after
        // completion, so a late setStarted has no effect.
        toMapMenuItemVisible.onComplete();
        toQRMenuItemVisible.onComplete();
        toNFCMenuItemVisible.onComplete();
    }

    @Override
    public void onError(@NonNull BaseBusinessThrowable throwable) {
        Log.e(TAG, "onError() called with: throwable = [" + throwable + "]");
        if (throwable == null) {
            return;
        }

        //TODO make this more "Exception safe"
        switch (throwable.getType()) {
            case "ServerNameSyntaxException"    :
                setErrorInfo(
                        R.string.lwp_settings_error_server_name,
                        R.string.lwp_settings_error_description_admin
                );
                break;

            case "ConnectionLostException"          :
            case "SSLException"         :
                setErrorInfo(
                        R.string.lwp_settings_error_connection_lost,
                        R.string.lwp_settings_error_description_connection
                );
                break;

            case "LoneWorkerNotFoundException" :
                setErrorInfo(
                        R.string.lwp_settings_error_lwp_not_found,
                        R.string.lwp_settings_error_description_lwp_not_found
                );
                break;

            case "ServerApiChangedException"    :
            case "ServerIdException"            :
            case "HttpBusinessException":
                setErrorInfo(
                        R.string.lwp_settings_error_lwp_not_available,
                        R.string.lwp_settings_error_description_admin
                );
                break;

            case "InternalServerErrorException" :
                setErrorInfo(
                        R.string.lwp_settings_error_internal_server_error,
                        R.string.lwp_internal_error_description_error
                );
                break;
            default:
                // A description of -1 makes setErrorInfo blank the description, so an unknown type
                // shows only the generic title.
                setErrorInfo(R.string.lwp_settings_error_unknown, -1);
                throwable.printStackTrace();
                break;
        }

        // The error card stays visible and the list hidden until updateTour or updateTime calls
        // clearErrors.
        showErrors();

        throwable.printStackTrace();
    }

    /**
     * A value of -1 means "empty text" rather than a resource id. Each view is checked for null so
     * the call is harmless before onCreateView has run.
     */
    private void setErrorInfo(int title, int description) {
        if (errorTitle != null) {
            if (title == -1) {
                errorTitle.setText("");
            } else {
                errorTitle.setText(title);
            }
        }

        if (errorText != null) {
            if (description == -1) {
                errorText.setText("");
            } else {
                errorText.setText(description);
            }
        }
    }

    @Override
    public void addTours(Collection<GuardTour> tours) {
        adapter.setGuardTours(tours);
    }

    @Override
    public void setStarted(GuardTour tour, int position) {
        // A position of -1 means no tour is running and hides all three items. Because &&
        // short-circuits, tour is not read in that case and may be null. Example: a QR-mode tour
        // at position 2 gives map true, QR true and NFC false.
        toMapMenuItemVisible.onNext(position != -1);
        toQRMenuItemVisible.onNext(position != -1 && tour.getMode() == GuardMode.QR);
        toNFCMenuItemVisible.onNext(position != -1 && tour.getMode() == GuardMode.NFC);
        adapter.setStarted(position);
    }

    @Override
    public void updateTour(GuardTour tour) {
        adapter.updateTour(tour);
        clearErrors();
    }

    @Override
    public void updateTime(Long time) {
        adapter.updateTime(time);
        clearErrors();
    }

    /**
     * Unlike setErrorInfo, these helpers need the views from onCreateView to exist.
     */
    private void clearErrors() {
        errorCardView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    private void showErrors() {
        errorCardView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);

    }
}
