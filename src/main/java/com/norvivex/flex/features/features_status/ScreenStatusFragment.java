/*
 * Shows the feature status list and keeps it current while the screen is visible. onCreateView
 * inflates the layout and wires a RecyclerView to a SettingsAdapter. onResume rebuilds a
 * SettingsContainer from the current user and feature state and starts listening for connection
 * changes. onPause stops listening. While registered, each move to the Synchronised state rebuilds
 * the container again, so server-side changes show up without leaving the screen.
 */
package com.norvivex.flex.features.features_status;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvivex.flex.R;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.connection.IConnectionObserver;
import com.norvivex.flex.service.managers.connection.IConnectionState;

import org.jetbrains.annotations.Nullable;

public class ScreenStatusFragment extends Fragment {
    /**
     * Class simple name, for use as a fragment or log tag.
     */
    public static final String TAG = ScreenStatusFragment.class.getSimpleName();
    public SettingsAdapter settingsAdapter;
    public RecyclerView featuresStatusPropertiesList;
    public ViewFlipper flipper;
    public TextView errorText;
    public TextView errorTitle;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_screen_status, container, false);

        // The flipper and error views are looked up here, but no code in this class switches the
        // flipper or sets error text.
        featuresStatusPropertiesList = view.findViewById(R.id.features_status_properties_list);
        flipper = view.findViewById(R.id.features_status_flipper);
        errorText = view.findViewById(R.id.settings_error_text);
        errorTitle = view.findViewById(R.id.settings_error_title);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        // Auto-measure lets the list size itself to its content, for example inside a scrolling
        // parent.
        layoutManager.setAutoMeasureEnabled(true);
        featuresStatusPropertiesList.setLayoutManager(layoutManager);

        settingsAdapter = new SettingsAdapter();
        featuresStatusPropertiesList.setAdapter(settingsAdapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on every resume, because user config and feature flags may have changed while
        // the screen was hidden.
        settingsAdapter.updateSettings(new SettingsContainer(getResources()));

        // Registered in onResume and unregistered in onPause, so updates reach the adapter only
        // while the fragment is in the foreground. Both calls must stay paired, or the observer
        // keeps a reference to a paused fragment.
        ServiceManagers.registerObserver(connectionObserver);
    }

    @Override
    public void onPause() {
        ServiceManagers.unregisterObserver(connectionObserver);

        super.onPause();
    }

    /**
     * Observer for changes in connection state
     */
    public IConnectionObserver connectionObserver = new IConnectionObserver() {
        // Anonymous field, created with the fragment, so the same instance is passed to both
        // register and unregister.
        @Override
        public void onConnectionStateChanged(IConnectionState connectionState) {
            // Intermediate or null states are ignored; only a completed synchronisation carries
            // settled config worth redrawing.
            if (connectionState != null && connectionState.getState() == IConnectionState.State.Synchronised) {
                settingsAdapter.updateSettings(new SettingsContainer(getResources()));
            }
        }
    };
}
