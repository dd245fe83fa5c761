package com.norvivex.flex.maptool.view;

import com.norvivex.connectiongateway.retrofit.beans.GuardTour;
import com.norvivex.flex.utils.base.BaseView;

import java.util.Collection;

public interface GuardToorView extends BaseView {

    /**
     * Adds provided tours.
     */
    void addTours(Collection<GuardTour> tours);

    /**
     * Updates ui of provided tour.
     */
    void updateTour(GuardTour tour);

    /**
     * Updates time on the ui.
     */
    void updateTime(Long value);

    /**
     * Sets tour to be started/stoped.
     *
     * @param tour tour, which is started/stopped.
     */
    void setStarted(GuardTour tour, int message);
}
