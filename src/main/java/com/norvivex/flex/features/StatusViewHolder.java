/*
 * Keeps a container of status views in step with the statuses that FeatureManager reports for an
 * object. update rebuilds the views when a different status list instance comes back. It then lets
 * each status fill its own view for the object.
 */
package com.norvivex.flex.features;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.norvivex.flex.R;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.feature.FeatureManager;

import java.util.ArrayList;
import java.util.List;

public class StatusViewHolder<_Object> {

    public ArrayList<View> mStatusViews;
    public List<IStatus<_Object>> mStatuses;
    public ViewGroup mContainer;

    public FeatureManager featureManager = ServiceManagers.get(FeatureManager.class);

    public StatusViewHolder(ViewGroup container) {
        mContainer = container;
    }

    public void update(_Object object) {
        // The check is by reference, so an equal list in a new instance still rebuilds every view.
        if (mStatuses != featureManager.getStatuses(object)) {
            mStatuses = featureManager.getStatuses(object);
            mContainer.removeAllViews();
            createStatusViews();
            for (View view : mStatusViews) {
                mContainer.addView(view);
            }
        }

        int count = 0;
        for (IStatus<_Object> status : mStatuses) {
            // Each status and its view share an index, because createStatusViews built the views
            // in list order.
            status.modifyView(object, mStatusViews.get(count));
            count++;
        }
    }

    private void createStatusViews() {
        mStatusViews = new ArrayList<>(mStatuses.size());
        Context context = mContainer.getContext();
        int padding = context.getResources().getDimensionPixelSize(R.dimen.status_padding);
        for (IStatus<_Object> status : mStatuses) {
            View statusView = status.getView(context);
            statusView.setPadding(padding, 0, 0, 0);
            mStatusViews.add(statusView);
        }
    }

}
