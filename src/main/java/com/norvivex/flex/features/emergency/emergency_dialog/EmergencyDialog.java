/*
 * Dialog that shows an emergency countdown as a progress wheel with a message while an alarm sound
 * plays. A presenter taken from EmergencyCallFeature drives it. onResume binds the dialog, so the
 * presenter pushes progress, text and sound-stop events to setTime, setText and stopDialogSound,
 * and onPause unbinds it. Tapping the wheel or pressing the hardware yellow key closes the dialog
 * and cancels the presenter's timer.
 */
package com.norvivex.flex.features.emergency.emergency_dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.norvivex.flex.R;
import com.norvivex.flex.app.StateLossDialogFragment;
import com.norvivex.flex.features.FeatureHelper;
import com.norvivex.flex.features.emergency.EmergencyCallFeature;
import com.norvivex.flex.features.lone_worker.custom_view.ProgressWheel;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.hardware.OnHardwareClick;
import com.norvivex.flex.service.hardware.sonim.SonimHardwareReceiver;
import com.norvivex.flex.service.managers.audio.NorvivexAudioManager;
import com.norvivex.flex.service.managers.dialog_manager.IFlexDialogManager;
import com.norvivex.flex.service.managers.user.UserManager;

public class EmergencyDialog extends StateLossDialogFragment implements OnHardwareClick {
    public static final String TAG = EmergencyDialog.class.getSimpleName();
    public ProgressWheel pwAlarmSpinner;
    public TextView pwAlarmText;
    public IFlexDialogManager mDialogManager = ServiceManagers.get(IFlexDialogManager.class);
    public FeatureHelper<EmergencyCallFeature> featureHelper = new FeatureHelper<>(EmergencyCallFeature.class);

    public NorvivexAudioManager mAudioManager;

    @Nullable
    public EmergencyDialogPresenter emergencyDialogPresenter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_reaction, container, false);

        pwAlarmSpinner = view.findViewById(R.id.pw_alarm_spinner);
        pwAlarmText = view.findViewById(R.id.pw_alarm_text);

        view.findViewById(R.id.pw_alarm_spinner).setOnClickListener(v -> onViewClicked());

        mAudioManager = ServiceManagers.get(NorvivexAudioManager.class);
        // Any NullPointerException here, such as one from a null getDialog(), only skips the
        // volume increase and the window styling.
        try {
            mAudioManager.setIncrementalVolumeLevel();
            Window window = getDialog().getWindow();
            if (window != null) {
                // Looks up the platform title divider by name and, if it exists, makes it
                // transparent along with the window background.
                int dividerId = getDialog().getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                View divider = getDialog().findViewById(dividerId);
                if (divider != null) {
                    divider.setBackgroundColor(Color.TRANSPARENT);
                }
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        } catch (NullPointerException ignored) {
        }
        // Registers this dialog as the receiver for the hardware yellow key, which arrives through
        // click().
        SonimHardwareReceiver.setOnYellowClick(this);
        return view;
    }

    @Override
    public void onResume() {
        featureHelper.use(feature -> {
            emergencyDialogPresenter = feature.getEmergencyDialogPresenter();

            // A null text view means onCreateView has not built the layout. The countdown is then
            // cancelled and the dialog removed instead of bound.
            if (pwAlarmText == null) {
                emergencyDialogPresenter.cancelTimer();
                mDialogManager.removeDialog(EmergencyDialog.class);
                return;
            }
            emergencyDialogPresenter.bindView(this);

            // The alarm sound plays only when the user's mt_em_ntf config is false.
            if (!ServiceManagers.get(UserManager.class).getCurrentUser().getBooleanConfig("mt_em_ntf")) {
                mAudioManager.playEventSound(9, true, true);
            }
        });
        super.onResume();
    }

    @Override
    public void onPause() {
        if (emergencyDialogPresenter != null) {
            emergencyDialogPresenter.unbindView(this);
        }
        featureHelper.pause();

        super.onPause();
    }

    private void onViewClicked() {
        mDialogManager.removeDialog(EmergencyDialog.class);
        if (emergencyDialogPresenter != null)
            emergencyDialogPresenter.cancelTimer();
    }

    /**
     * Negative values close the dialog; the presenter emits these when its timer stops. Any other
     * value becomes the wheel progress.
     */
    public void setTime(Integer time) {
        if (time < 0) {
            mDialogManager.removeDialog(EmergencyDialog.class);
        } else if (pwAlarmSpinner != null) {
            pwAlarmSpinner.setProgress(time);
        }
    }

    public void setText(Integer stringResId) {
        if (pwAlarmText != null) {
            pwAlarmText.setText(stringResId);
        }
    }

    /**
     * The presenter sends false when it stops the timer. That stops the sound and restores the
     * volume raised in onCreateView, while true is ignored.
     */
    public void stopDialogSound(boolean reset) {
        if (!reset) {
            mAudioManager.stopEventSound(9);
            mAudioManager.restoreVolumeLevel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the sound again in case the dialog is destroyed without a stop event from the
        // presenter.
        mAudioManager.stopEventSound(9);
    }

    @Override
    public void click() {
        onViewClicked();
    }
}
