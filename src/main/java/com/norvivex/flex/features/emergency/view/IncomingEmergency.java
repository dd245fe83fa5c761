/*
 * Activity that shows an incoming emergency alert: the sender, the emergency type, optional
 * coordinates and a count of further users. It keeps the screen on and appears over the lock
 * screen. On resume it takes its presenter from the emergency feature and binds to it, and on
 * pause it unbinds. The screen closes on taps or a long press, on a finish signal from the
 * presenter, on an unknown sender, or when the connection leaves the Synchronised state.
 */
package com.norvivex.flex.features.emergency.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventData;
import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventType;
import com.norvivex.flex.R;
import com.norvivex.flex.app.main.view.BaseActivity;
import com.norvivex.flex.features.FeatureHelper;
import com.norvivex.flex.features.emergency.EmergencyCallFeature;
import com.norvivex.flex.features.emergency.presenter.IncomingEmergencyPresenter;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.connection.IConnectionObserver;
import com.norvivex.flex.service.managers.connection.IConnectionState;
import com.norvivex.flex.service.managers.user.UserManager;
import com.norvivex.flex.service.model.User;

import java.util.Locale;

public class IncomingEmergency extends BaseActivity implements IIncomingEmergency {

    public static final String TAG = IncomingEmergency.class.getSimpleName();

    public IncomingEmergencyPresenter incomingEmergencyPresenter;

    public ImageView mainIcon;
    public ConstraintLayout mainLayout;
    public  TextView mainText;
    public  TextView firstUserText;
    public  TextView otherUsersText;
    public  TextView userCords;

    public FeatureHelper<EmergencyCallFeature> emFeature = new FeatureHelper<>(EmergencyCallFeature.class);

    public static void showScreen(Context context) {
        Intent intent = new Intent(context, IncomingEmergency.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance on top instead of stacking
        // another. NEW_TASK lets a non-Activity context start it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // Avoid screen locking, when in incoming emergency screen
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Show incoming emergency screen over the lock screen
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        setContentView(R.layout.activity_incoming_emergency);

        mainIcon = findViewById(R.id.mainIcon);
        mainIcon.setOnClickListener(view -> onMainIconClicked());
        mainText = findViewById(R.id.mainText);
        // These views come from a different R class than the icon and main text.
        firstUserText = findViewById(com.norvivex.flex.airsys.R.id.firstUserText);
        otherUsersText = findViewById(com.norvivex.flex.airsys.R.id.otherUsersText);
        userCords = findViewById(com.norvivex.flex.airsys.R.id.userCords);
        mainLayout = findViewById(com.norvivex.flex.airsys.R.id.mainLayout);
        // onFinish returns true, so the long press is consumed.
        mainLayout.setOnLongClickListener(view -> onFinish());
        findViewById(R.id.linearLayout).setOnClickListener(view -> onFinish());
    }

    @Override
    public void onResume() {
        // Registered before binding and unregistered in onPause, so connection drops are observed
        // only while the screen is in the foreground.
        ServiceManagers.registerObserver(mConnectionObserver);
        super.onResume();
        // The second callback finishes the screen. A null presenter leaves the view unbound and
        // open.
        emFeature.use(it -> {
            incomingEmergencyPresenter = it.getIncomingEmergencyPresenter();
            if (incomingEmergencyPresenter != null) {
                incomingEmergencyPresenter.bindView(this);
            }
        }, it -> finish());
    }

    @Override
    public void onPause() {
        ServiceManagers.unregisterObserver(mConnectionObserver);
        super.onPause();
        if (incomingEmergencyPresenter != null) {
            incomingEmergencyPresenter.unbindView(this);
        }
    }

    public void onMainIconClicked(){
        finish();
    }

    private boolean onFinish() {
        finish();
        return true;
    }

    @Override
    public void onEmergencyFinish(Boolean aBoolean) {
        if(aBoolean){
            finish();
        }
    }

    @Override
    public void setEvent(EmergencyEventData eventData) {
        UserManager um = ServiceManagers.get(UserManager.class);
        // An id that does not resolve to a user closes the screen in the else branch below,
        // without styling.
        User user = um.getUser(eventData.getUserId());
        if (user != null) {
            setStyle(eventData);
            String userName = user.getName();
            String emergencyTypeName = eventData.getType().getName(getResources());
            firstUserText.setText(userName + " - " + emergencyTypeName);

            EmergencyEventData.Gps gps = eventData.getGps();
            // Coordinates are shown only when both are nonzero. For example, lat 0.0 and lon 12.5
            // leaves the field blank. Locale.ENGLISH keeps a dot as the decimal separator.
            if (gps != null && gps.getLat() != 0 && gps.getLon() != 0) {
                String userCoords = String.format(Locale.ENGLISH, getString(R.string.emergency_latlong), gps.getLat(), gps.getLon());
                this.userCords.setText(userCoords);
            } else {
                userCords.setText("");
            }
        } else {
            Log.wtf(TAG, "Unknown user received by eventSource channel id = " + eventData.getUserId());
            finish();
        }
    }

    public void setStyle(EmergencyEventData type) {
        // Only YELLOW_ALARM gets the yellow style; every other type uses the default emergency
        // look.
        if (type.getType() == EmergencyEventType.YELLOW_ALARM) {
            mainIcon.setImageResource(R.drawable.ic_incoming_yellow_alarm);
            mainText.setText(R.string.emergency_ya_call_incoming);
            mainLayout.setBackgroundColor(getResources().getColor(R.color.emergency_incoming_yellow));
        } else {
            mainIcon.setImageResource(R.drawable.ic_vect_incoming_emergency_button);
            mainText.setText(R.string.emergency_call_incoming);
            mainLayout.setBackgroundColor(getResources().getColor(R.color.emergency_incoming_background));
        }
    }

    @Override
    public void setMoreUsers(String s) {
        otherUsersText.setText(s);
    }

    public IConnectionObserver mConnectionObserver = new IConnectionObserver() {
        @Override
        public void onConnectionStateChanged(IConnectionState state) {
            IConnectionState.State newState = state.getState();
            // Any state other than Synchronised closes the screen, including brief intermediate
            // ones.
            if (newState != IConnectionState.State.Synchronised) {
                finish();
            }
        }
    };
}
