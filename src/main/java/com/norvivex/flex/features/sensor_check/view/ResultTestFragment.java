/*
 * Shows the summary once the steps are done: one row per test result, with a numbered step title
 * and an ok or fail icon, plus a button that asks the presenter to finish. It binds to and unbinds
 * from the presenter the same way the step fragment does, with the presenter taken from
 * SensorCheckFeature. The button instead reads the presenter through the activity's getPresenter,
 * which is null while the activity is paused.
 */
package com.norvivex.flex.features.sensor_check.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import com.norvivex.flex.R;
import com.norvivex.flex.app.main.view.BaseFragment;
import com.norvivex.flex.features.sensor_check.presenter.TestPresenter;
import com.norvivex.flex.features.sensor_check.view.interfaces.IRultTestView;
import com.norvivex.flex.loneworker.mvp.tests.beans.ITestResultConstants;
import com.norvivex.flex.loneworker.mvp.tests.beans.SensorCheckStep;
import com.norvivex.flex.loneworker.mvp.tests.beans.TestResult;

import java.util.Map;

public class ResultTestFragment extends BaseFragment implements IRultTestView
{
    public TestPresenter presenter;

    public TextView mainText;
    public LinearLayout resultsLayout;

    public Button butonNext;

    /**
     * Returns the activity's field, which SensorCheckActivity sets to null in onPause.
     */
    @Nullable
    public TestPresenter getPresenter()
    {
        return ((SensorCheckActivity)getActivity()).getPresenter();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.sensor_result_fragment, container, false);

        mainText = root.findViewById(R.id.main_text);
        resultsLayout = root.findViewById(R.id.results);
        butonNext = root.findViewById(R.id.buton_next);

        butonNext.setOnClickListener((view)-> onViewClicked());
        // Level 1 matches the Next look that the step fragment uses for finished steps.
        butonNext.getBackground().setLevel(1);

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

        // Reads the field into a local once, so the null check and the unbind use the same
        // reference.
        TestPresenter presenter = this.presenter;
        if(presenter != null)
            presenter.unbindView(this);
    }


    @Override
    public void setResults(Map<SensorCheckStep, TestResult> results)
    {
        try {
            // Removes earlier rows so that a repeated call rebuilds the list instead of adding to
            // it.
            resultsLayout.removeAllViews();
            int number = 1;
            // Rows follow the map's values() order, and the number counts up from 1 in that order:
            // the third value is formatted with 3. The title comes from result.getStep(), not from
            // the map key.
            for (final TestResult result : results.values()) {


                View v = getActivity().getLayoutInflater().inflate(R.layout.sensor_result_item, null, false);

                final String text = String.format(getResources().getString(result.getStep().getTitle()), number);
                ((TextView) v.findViewById(R.id.text)).setText(text);

                @DrawableRes int icon;

                // Only an OK error code shows the ok icon. Any other code shows the fail icon.
                if (result.getErrorCode() == ITestResultConstants.OK)
                    icon = R.drawable.ic_sensor_check_ok;
                else
                    icon = R.drawable.ic_sensor_check_fail;

                ((ImageView) v.findViewById(R.id.image)).setImageResource(icon);

                resultsLayout.addView(v);


                ++number;
            }
        }catch (Exception e){
            // Failures are swallowed, for example when the fragment has no activity when results
            // arrive.
            e.printStackTrace();
        }
    }

    public void onViewClicked()
    {
        TestPresenter presenter = getPresenter();
        if(presenter != null)
            presenter.onFinishClick();
    }
}
