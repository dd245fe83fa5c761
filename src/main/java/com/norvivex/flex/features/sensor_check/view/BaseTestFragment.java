/*
 * Dialog fragment that shows one step of the sensor check: an icon, a numbered title, a hint, and
 * a status area that moves between an in-progress state and a finished state. On resume it takes
 * the TestPresenter from the SensorCheckFeature held by SensorCheckActivity and binds to it,
 * closing the activity if there is no presenter; on pause it unbinds. The presenter drives the
 * view through setCurrentStep, setStatus and setProgress, and the Skip/Next button reports back
 * through onNextClick. setStatus always resets to the in-progress layout first, and only a result
 * that has stopped being in progress switches to the green success or red failure layout.
 */
package com.norvivex.flex.features.sensor_check.view;

import android.os.Bundle;
import android.telephony.SmsManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.norvivex.flex.R;
import com.norvivex.flex.features.lone_worker.custom_view.ProgressWheel;
import com.norvivex.flex.features.sensor_check.presenter.TestPresenter;
import com.norvivex.flex.features.sensor_check.view.interfaces.IBaseTestView;
import com.norvivex.flex.loneworker.mvp.tests.beans.ITestResultConstants;
import com.norvivex.flex.loneworker.mvp.tests.beans.SensorCheckStep;
import com.norvivex.flex.loneworker.mvp.tests.beans.TestResult;

public class BaseTestFragment extends androidx.appcompat.app.AppCompatDialogFragment implements IBaseTestView, ITestResultConstants
{
    public TestPresenter presenter;

    public ImageView icon;

    public ProgressWheel pwAlarmSpinner;
    public TextView        pwTextView;
    public TextView        mainText;
    public TextView        failText;

    public TextView        statusText;
    public TextView        hintText;
    public ImageView       statusIcon;
    public ProgressBar     progressBar;
    public Button butonNext;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.sensor_test_fragment, container, false);

        icon = root.findViewById(R.id.icon);

        pwAlarmSpinner = root.findViewById(R.id.sc_alarm_spinner);
        pwTextView = root.findViewById(R.id.pw_alarm_text);

        mainText = root.findViewById(R.id.main_text);
        statusText = root.findViewById(R.id.status_text);
        hintText = root.findViewById(R.id.hint_text);
        failText = root.findViewById(R.id.fail_reason_text);
        statusIcon = root.findViewById(R.id.status_icon);
        // This ID comes from the airsys module's R class, not this app's R.
        progressBar = root.findViewById(com.norvivex.flex.airsys.R.id.progressBar);
        butonNext = root.findViewById(R.id.buton_next);

        butonNext.setOnClickListener((view)-> onViewClicked());

        return root;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        ((SensorCheckActivity)getActivity()).sensorCheckFeature.use((c) ->
        {
            presenter = c.getTestPresenter();
            if(presenter != null)
                presenter.bindView(this);
            else
                getActivity().finish();
        });
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The presenter stays null if the feature callback never set it, so this check is needed.
        if(presenter != null)
            presenter.unbindView(this);
    }

    @Override
    public void setCurrentStep(SensorCheckStep step, int stepNum, Runnable onTest)
    {
        setupView(step.getIcon(), step.getTitle(), step.getHint(), stepNum, onTest);
    }


    /**
     * On low-density screens the icon is hidden. The panic-button step, which is recognised by its
     * ic_vect_circle icon, makes it visible again. Failures are caught and printed, for example if
     * views are not yet inflated.
     */
    private void setupView(@DrawableRes int iconResId, @StringRes int mainMessage, @StringRes int hintMessage, int stepNum, Runnable run)
    {
        try {
            if (getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_LOW) {
                icon.setVisibility(View.GONE);
            }
            icon.setImageResource(iconResId);

            if (iconResId == R.drawable.ic_vect_circle) { //setting progress for panic button

                icon.setVisibility(View.VISIBLE);

                pwAlarmSpinner.setVisibility(View.VISIBLE);
                pwTextView.setVisibility(View.VISIBLE);

                // Tapping the spinner runs the step's test callback. An exception from it is
                // logged instead of being passed on.
                pwAlarmSpinner.setOnClickListener(v -> {
                    try {
                        run.run();
                    } catch (Exception e) {
                        Log.e(BaseTestFragment.class.getName(), e.getMessage());
                    }
                });

            } else {
                pwAlarmSpinner.setVisibility(View.GONE);
                pwTextView.setVisibility(View.GONE);
            }

            // The title resource is used as a format string. If it holds a %d, a stepNum of 3 puts
            // "3" in its place.
            final String text = String.format(getResources().getString(mainMessage), stepNum);
            mainText.setText(text);

            hintText.setText(hintMessage);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setStatus(TestResult tr)
    {
        try {
            final String hintMessage = tr.getHint();

            // Runs on every status update, so each result starts from the in-progress layout
            // before any final state is drawn.
            setStateProgress(tr);

            // In-progress results stop here and show only progress.
            if (tr.getInProgress())
                return;


            if (tr.getErrorCode() == ITestResultConstants.OK) {
                setState(getResources().getColor(R.color.green_2), R.string.maptool_sensor_check_success, R.drawable.ic_sensor_check_ok, tr.getHint());
            } else {
                //sort out ERROR
                final String errorMessage;
                // A non-empty hint wins as the failure text. An empty hint falls back to the error
                // code: WRONG_PHONE_NUMBER, for example, gives the wrong-phone-number string. A
                // null hint throws here, and the catch below swallows it, so the progress layout
                // stays on screen.
                if (tr.getHint().equals(""))
                    errorMessage = restoreErrorFromCode(tr.getErrorCode());
                else
                    errorMessage = tr.getHint();

                setState(getResources().getColor(R.color.red_2), R.string.maptool_sensor_check_fail, R.drawable.ic_sensor_check_fail, errorMessage);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * In-progress layout. The button background is set to level 0 with the Skip label; setState
     * uses level 1 with Next. The null checks cover layouts that lack the spinner or the fail
     * text.
     */
    private void setStateProgress(TestResult tr){
        try {
            statusText.setVisibility(View.GONE);
            statusIcon.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            if (null != pwAlarmSpinner)
                pwAlarmSpinner.setProgress(tr.getProgress());
            hintText.setVisibility(View.VISIBLE);
            butonNext.getBackground().setLevel(0);
            butonNext.setText(R.string.skip);
            if (null != failText)
                failText.setVisibility(View.GONE);

        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Finished layout. It hides the progress bar and hint and shows the status text and icon for
     * success or failure.
     */
    private void setState(int color, @StringRes int mainMessage, @DrawableRes int iconResId, String errorMessage)
    {

        progressBar.setVisibility(View.GONE);

        hintText.setVisibility(View.GONE);
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(mainMessage);
        statusIcon.setVisibility(View.VISIBLE);
        statusIcon.setImageResource(iconResId);

        butonNext.getBackground().setLevel(1);
        butonNext.setText(R.string.next);


        // If the layout has fail text, the message is shown there even when it is empty. Without
        // that view, a message that is not blank appears as a short toast, and a null or blank one
        // shows nothing.
        if(null != failText){
            failText.setText(errorMessage);
            failText.setVisibility(View.VISIBLE);
        }else {
            if (null != errorMessage && errorMessage.trim().length() > 0) {
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
            }

        }
    }

    @Override
    public void setProgress(int progress)
    {
        progressBar.setProgress(progress);
    }

    public void onViewClicked()
    {
        // Does nothing if no presenter is bound.
        if(presenter!=null)presenter.onNextClick();
    }

    /**
     * Maps an error code to a message. The codes include SmsManager send results, which must
     * differ in value from the ITestResultConstants codes because duplicate case labels would not
     * compile. Default still matches any unlisted code even though it is written in the middle,
     * and it gives the unknown-error text. OK gives an empty string.
     */
    private String restoreErrorFromCode(int errorCode)
    {
        switch (errorCode)
        {
            case ITestResultConstants.OK:
                return "";
            case ITestResultConstants.SENSOR_NOT_PRESENT_ERROR:
                return getString(R.string.sensor_check_sensor_not_presented);
            case ITestResultConstants.TIME_EXPIRED_ERROR:
                return getString(R.string.sensor_check_emergency_not_clicked);
            case ITestResultConstants.CANCELED:
                return getString(R.string.sensor_check_panic_call_error_call_canceled);
            case ITestResultConstants.WRONG_PHONE_NUMBER:
                return getString(R.string.sensor_check_panic_call_error_wrong_phone_number);
            case ITestResultConstants.UNKNOWN_ERROR:
            default:
                return getString(R.string.sensor_check_panic_call_error_unknown_error);

            case SmsManager.RESULT_ERROR_RADIO_OFF:
                return getString(R.string.sensor_check_panic_call_error_radio_off);
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                return getString(R.string.sensor_check_panic_call_error_no_service);
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
            // NULL_PDU shares the network-error message with GENERIC_FAILURE.
            case SmsManager.RESULT_ERROR_NULL_PDU:
                return getString(R.string.sensor_check_panic_call_error_network_error);
        }
    }

}
