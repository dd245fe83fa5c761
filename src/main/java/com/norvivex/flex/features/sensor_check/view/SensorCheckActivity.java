/*
 * Hosts the sensor check flow. While resumed, it binds to the TestPresenter from
 * SensorCheckFeature and watches for feature changes and connection changes. It finishes when the
 * feature is removed, when the connection leaves the Connected state, or when no presenter exists.
 * The presenter switches between the step fragment and the result fragment through
 * setCurrentFragment, which replaces the dialogHolder content synchronously. Every resume and
 * pause also removes any SensorCheckDialog and calls setSensorCheckLaterFlag on the feature.
 */
package com.norvivex.flex.features.sensor_check.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.norvivex.flex.R;
import com.norvivex.flex.features.FeatureHelper;
import com.norvivex.flex.features.sensor_check.SensorCheckFeature;
import com.norvivex.flex.features.sensor_check.presenter.TestPresenter;
import com.norvivex.flex.features.sensor_check.view.interfaces.ISensorCheckView;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.connection.IConnectionObserver;
import com.norvivex.flex.service.managers.connection.IConnectionState;
import com.norvivex.flex.service.managers.dialog_manager.IFlexDialogManager;
import com.norvivex.flex.service.managers.feature.IFeaturesObserver;

public class SensorCheckActivity extends AppCompatActivity implements ISensorCheckView
{
    public FeatureHelper<SensorCheckFeature> sensorCheckFeature;
    public TestPresenter presenter;
    /**
     * Holds the fragment code last shown, so setCurrentFragment can skip repeat requests.
     */
    public volatile int currentState = -1;

    public IFeaturesObserver featuresObserver;
    public IConnectionObserver connectionObserver;

    public SensorCheckActivity()
    {
        super();
        // Created here so the fragments can reach the feature from their own onResume.
        sensorCheckFeature =  new FeatureHelper<>(SensorCheckFeature.class);
    }

    public static void show(Context context)
    {
        Intent intent = new Intent(context, SensorCheckActivity.class);
        // NEW_TASK lets callers start this activity from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.sensor_check_activity);

        featuresObserver = (curFeature, added) ->
        {
            // Ignores other features and additions. Only removal of SensorCheckFeature unbinds
            // this view and closes the activity.
            if(!(curFeature instanceof SensorCheckFeature))
                return;

            if(added)
                return;

            SensorCheckFeature feature = (SensorCheckFeature) curFeature;

            presenter = feature.getTestPresenter();
            if(presenter!=null)
                presenter.unbindView(this);
            finish();
        };

        connectionObserver = (state)->
        {
            // Any state other than Connected shows a long toast and closes the activity.
            if(state.getState() != IConnectionState.State.Connected)
            {
                Toast.makeText(getApplicationContext(), R.string.sensor_check_connection_fail, Toast.LENGTH_LONG).show();
                finish();
            }
        };
    }



    @Override
    public void onResume()
    {
        super.onResume();
        removeSensorCheckDialog();

        sensorCheckFeature.use((c) ->
        {
            presenter = c.getTestPresenter();
            if(presenter != null)
                presenter.bindView(this);
            else
                finish();
        });

        // Registered only while resumed; onPause unregisters both observers.
        ServiceManagers.registerObserver(featuresObserver);
        ServiceManagers.registerObserver(connectionObserver);
    }

    @Override
    public void onPause()
    {
        removeSensorCheckDialog();

        if(presenter != null)
            presenter.unbindView(this);

        // Cleared so that getPresenter returns null while paused, and the result fragment's button
        // does nothing then.
        presenter = null;

        ServiceManagers.unregisterObserver(featuresObserver);
        ServiceManagers.unregisterObserver(connectionObserver);
        super.onPause();
    }

    @Nullable
    public TestPresenter getPresenter()
    {
        return presenter;
    }

    private void activateTestFragment()
    {
        BaseTestFragment fragment = new BaseTestFragment();
        // commitNow runs the replacement at once. If the state is already saved it throws
        // IllegalStateException, which setCurrentFragment catches before finishing.
        getSupportFragmentManager().beginTransaction().replace(R.id.dialogHolder, fragment).commitNow();

    }

    private void activateResultFragment()
    {
        ResultTestFragment fragment = new ResultTestFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.dialogHolder, fragment).commitNow();
    }

    @Override
    public void setCurrentFragment(Integer newFragment)
    {
        // Comparing with an int unboxes newFragment, so a null value throws here. A request for
        // the fragment already shown does nothing.
        if(newFragment == currentState)
            return;

        try
        {
            switch (newFragment)
            {
                case TestPresenter.FRAGMENT_TEST:
                    activateTestFragment();
                    break;
                case TestPresenter.FRAGMENT_RESULT:
                    activateResultFragment();
                    break;
                default:
                    // This RuntimeException is not caught by the IllegalStateException handler
                    // below, so it reaches the caller. currentState only changes after a
                    // successful switch.
                    throw new RuntimeException("Unknown fragment num.");
            }

            currentState = newFragment;
        }catch (IllegalStateException e){
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public void finish(Integer code)
    {
        // The code is ignored; every call simply closes the activity.
        finish();
    }

    private void removeSensorCheckDialog()
    {
        IFlexDialogManager dialogManager = ServiceManagers.get(IFlexDialogManager.class);
        if(dialogManager!=null)
        {
            dialogManager.removeDialog(SensorCheckDialog.class);
        }
        // Runs on both resume and pause, through the same feature helper that supplies the
        // presenter.
        sensorCheckFeature.use((c) -> c.setSensorCheckLaterFlag());

    }

}
