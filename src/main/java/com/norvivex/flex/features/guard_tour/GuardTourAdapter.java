/*
 * Shows guard tours as RecyclerView rows, with a highlighted selection and a countdown timer.
 * Normally it lists every tour in `tours`. Once a tour is being processed, it collapses to a
 * single row showing only that tour. Each ViewHolder subscribes to the shared `timeSubject` when
 * it is bound, and `updateTime` pushes remaining seconds to all bound rows at once. Taps change
 * `selectedId` and `selectedTour`, refresh the old and new rows, and report the tour to the
 * `FeatureActionMode` when one is set.
 */
package com.norvivex.flex.features.guard_tour;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvivex.connectiongateway.retrofit.beans.GuardTour;
import com.norvivex.flex.R;
import com.norvivex.flex.features.FeatureActionMode;
import com.norvivex.flex.features.guard_tour.view.GuardTourPointsLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class GuardTourAdapter extends RecyclerView.Adapter<GuardTourAdapter.ViewHolder> {

    public static final String TAG = "GuardTourAdapter";

    /**
     * Sentinel used both as "nothing selected" for `selectedId` and as the not-found result of
     * `getPositionById`.
     */
    public     static final int    NO_TOUR             = -1;

    public                  int    selectedId          = NO_TOUR;

    public GuardTour selectedTour = null;

    public GuardTour[] tours = new GuardTour[0];

    /**
     * When non-null, the adapter is in single-item mode: `getItemCount` returns 1, every bind
     * shows this tour at position 0 whatever `tours` holds, and row taps are ignored.
     */
    public GuardTour processedGuardTour = null;

    /**
     * A BehaviorSubject hands its latest value to each new subscriber right away, so a freshly
     * bound row shows the current remaining time without waiting for the next `updateTime`.
     */
    public BehaviorSubject<Long> timeSubject = BehaviorSubject.create();

    /**
     * Formats a duration as clock time. In GMT a Date of N ms reads as N ms past midnight, so 3725
     * s becomes 3,725,000 ms, shown as "1:02:05". Because H runs 0–23, 90000 s shows as "1:00:00".
     */
    public SimpleDateFormat format = new SimpleDateFormat("H:mm:ss", Locale.getDefault()) {
        {
            setTimeZone(TimeZone.getTimeZone("GMT"));
        }
    };

    public FeatureActionMode actionMode;

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView title;
        public TextView mode;
        public TextView description;
        public TextView timerTitle;
        public TextView timerTime;
        public GuardTourPointsLayout pointsView;
        public View mainLayout;
        public LinearLayout timerView;
        public GuardTour tour;
        public int position;
        public View itemView;
        private Disposable timeDisposable;

        public ViewHolder(View v) {
            super(v);
            this.itemView = v;
            title         = (TextView)v.findViewById(androidx.media.R.id.title);
            mode          = (TextView)v.findViewById(R.id.gt_mode);
            description   = (TextView)v.findViewById(com.norvivex.flex.airsys.R.id.description);
            pointsView    = (GuardTourPointsLayout) v.findViewById(R.id.dialogHolder);
            mainLayout    = v.findViewById(com.norvivex.flex.airsys.R.id.mainLayout);
            timerTitle    = (TextView)v.findViewById(R.id.timer_title);
            timerTime     = (TextView)v.findViewById(R.id.timer_time);
            timerView     = (LinearLayout) v.findViewById(R.id.timer_view);
            v.setOnClickListener(this);
        }

        /**
         * A null tour hides the row instead of binding it; otherwise the row's texts, timer
         * subscription and points view are rebuilt from the tour.
         */
        public void setup(GuardTour tour, int position) {
            if (tour == null) {
                itemView.setVisibility(View.GONE);
                return;
            }

            itemView.setVisibility(View.VISIBLE);
            this.tour                   = tour;
            this.position           = position;
            title  .setText(tour.getName());
            String modeString  = itemView.getResources().getString(R.string.gt_mode);
            String modeToolName;
            switch (tour.getMode()) {
                case QR:
                    modeToolName               = itemView.getResources().getString(R.string.gt_mode_qr);
                    break;
                case NFC:
                    modeToolName               = itemView.getResources().getString(R.string.gt_mode_nfc);
                    break;
                case GPS:
                    modeToolName               = itemView.getResources().getString(R.string.gt_mode_position);
                    break;
                default:
                    modeToolName               = "";
                    break;
            }
            mode.setText(String.format(modeString, modeToolName));

            description.setVisibility(TextUtils.isEmpty(tour.getDescription()) ? View.GONE : View.VISIBLE);
            description.setText(tour.getDescription());

            // The row counts as active when it holds the selected id, or whenever a tour is being
            // processed, since that tour is then the only row.
            boolean isActive = tour.getId() == selectedId || processedGuardTour != null;

            Drawable background = mainLayout.getBackground();
            background.setLevel(1);

            //time layout
            timerView.setVisibility(processedGuardTour == null ? View.GONE : View.VISIBLE);

            // Holders are recycled, so the previous subscription is disposed first; otherwise
            // older subscriptions would keep writing to this holder's timer.
            if (timeDisposable != null) timeDisposable.dispose();
            timeDisposable = timeSubject.
                    observeOn(AndroidSchedulers.mainThread()).
                    subscribe(this::setTimeLeft);

            //points layout
            pointsView.setVisibility(isActive ? View.GONE : View.VISIBLE);
            pointsView.setSelected(isActive);
            pointsView.updatePoints(tour.getGeoPoints());
        }

        /**
         * `timeLeft` is in seconds. A negative value shows the empty-timer text in green.
         * Otherwise it is converted to ms and turns red at 30 s or less: 30 gives 30000 ms and
         * red, 31 gives green.
         */
        public void setTimeLeft(long timeLeft) {
            if (timeLeft < 0) {
                timerTime.setText(itemView.getResources().getString(R.string.empty_timer));
                timerTime.setTextColor(itemView.getResources().getColor(R.color.green_5));
                return;
            }

            long millis = timeLeft * 1000;

            int green = itemView.getResources().getColor(R.color.green_5);
            int red = itemView.getResources().getColor(R.color.red_2);

            timerTime.setText(format.format(new Date(millis)));
            timerTime.setTextColor(millis <= 30000 ? red : green);
        }

        @Override
        public void onClick(View v) {
            if (processedGuardTour != null) return;

            // The old position must be read before `selectedId` changes, so both the previous row
            // (losing its highlight) and the new row are re-bound.
            int lastPosition = getPositionById(selectedId);
            selectedId               = tour.getId();
            selectedTour               = tour;
            // refresh last position
            notifyItemChanged(lastPosition);
            // refresh the new position
            notifyItemChanged(getPositionById(selectedId));

            if (actionMode != null) {
                actionMode.selectItem(tour, "");
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View aView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.guard_tour_item, viewGroup, false);
        return new ViewHolder(aView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // In single-item mode, position is always 0 and `tours` is not read.
        if (processedGuardTour != null)
            viewHolder.setup(processedGuardTour, 0);
        else
            viewHolder.setup(tours[position], position);
    }

    public void setGuardTours(Collection<GuardTour> collection) {
        tours = collection.toArray(new GuardTour[0]);

        // An array whose first element is null is treated as an empty list.
        if (tours.length > 0 && tours[0] == null) tours = new GuardTour[0];

        // `contains` compares by `equals`. When the processed tour is no longer in the new data,
        // the adapter leaves single-item mode and shows the full list again.
        if (!collection.contains(processedGuardTour)) {
            processedGuardTour = null;
        }

        // A selected tour missing from the new data has its selection cleared through the action
        // mode.
        if (!collection.contains(selectedTour)) {
            actionMode.clearSelection();
        }

        notifyDataSetChanged();
    }

    /**
     * Scans `tours` for the id; if several entries match, the last one wins. With no match,
     * `processedGuardTour` stays null and the full list is shown.
     */
    public void setStarted(int tourId) {
        processedGuardTour = null;

        for (GuardTour t : tours) {
            if (t != null && t.getId() == tourId) {
                processedGuardTour = t;
            }
        }

        notifyDataSetChanged();
    }

    public void setActionMode(FeatureActionMode mode) {
        this.actionMode = mode;
    }

    @Override
    public int getItemCount() {
        if (processedGuardTour != null) return 1;
        return tours.length;
    }

    /**
     * Only `selectedId` is reset; `selectedTour` keeps its value. Pushing -1 makes every
     * subscribed row show the empty-timer text.
     */
    public void deselect() {
        int last               = getPositionById(selectedId);
        this.selectedId    = NO_TOUR;
        timeSubject.onNext(-1l);
        notifyItemChanged(last);
    }

    /**
     * Returns the index within `tours`, skipping null entries when matching, or NO_TOUR when no
     * entry has the id.
     */
    public int getPositionById(int id) {
        int counter = 0;
        for (GuardTour tour : tours) {
            if ((tour != null) && (tour.getId() == id))
                return counter;
            ++counter;
        }
        return NO_TOUR; // item not found
    }

    /**
     * The processed tour is replaced only when the ids match; in every case all rows are re-bound.
     */
    public void updateTour(GuardTour tour) {
        if (processedGuardTour != null && processedGuardTour.getId() == tour.getId())
            processedGuardTour = tour;

        notifyDataSetChanged();
    }

    public GuardTour getActiveGuardTour() {
        return processedGuardTour;
    }

    /**
     * Expects seconds, since `setTimeLeft` multiplies the value by 1000.
     */
    public void updateTime(Long time) {
        timeSubject.onNext(time);
    }
}
