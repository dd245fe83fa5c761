/*
 * Fragment for the active emergency screen. A long press anywhere on its root view raises the
 * emergency through the feature with a cancel dialog. A positive argument flag ends the emergency
 * once when the view is created. On resume, it hooks the feature into the host activity's fragment
 * popping and shows the lone-worker icon when the activity supports it.
 */
package com.norvivex.flex.features.emergency.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.norvivex.flex.app.main.IFragmentPopper;
import com.norvivex.flex.app.main.view.ILwpIconState;
import com.norvivex.flex.features.FeatureHelper;
import com.norvivex.flex.features.emergency.EmergencyCallFeature;
import com.norvivex.flex.features.lone_worker.view.BaseLwpFragment;

import org.jetbrains.annotations.NotNull;

public class CallEmergencyFragment extends BaseLwpFragment implements View.OnLongClickListener {

    public static final String BUNDLE_CANCEL_EMERGENCY_CALL = "repeat_emergency_call";

    @NonNull
    public FeatureHelper<EmergencyCallFeature> emergencyCallFeature = new FeatureHelper<>(EmergencyCallFeature.class);

    @Override
    @Nullable
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(com.norvivex.flex.R.layout.fragment_emergency, container, false);

        view.setOnLongClickListener(this);
        setHasOptionsMenu(true);
        checkArguments();
        return view;
    }

    @Override
    public boolean onLongClick(View view) {
        emergencyCallFeature.use(EmergencyCallFeature::riseEmergencyWithCancelDialog);
        // Returning false leaves the long click unconsumed.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host activity must implement IFragmentPopper, or the cast throws ClassCastException.
        emergencyCallFeature.popOnHide((IFragmentPopper) getActivity());
        FragmentActivity activity = getActivity();
        emergencyCallFeature.popOnHide((IFragmentPopper) activity);
        if (activity instanceof ILwpIconState) {
            ((ILwpIconState) activity).showLwpStateIcon();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void checkArguments() {
        Bundle arguments = getArguments();
        // checkArguments runs on every onCreateView, so the flag is removed from the retained
        // arguments. Otherwise recreating the view would end the emergency again.
        if (arguments != null && arguments.getInt(BUNDLE_CANCEL_EMERGENCY_CALL, 0) > 0) {
            // Don't use it again
            arguments.remove(BUNDLE_CANCEL_EMERGENCY_CALL);
            emergencyCallFeature.use(feature -> feature.endEmergencyInner(true));
        }
    }

    @Override
    public int getCurrentMenu() {
        return 0;
    }
}
