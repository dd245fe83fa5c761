/*
 * Shows a guard tour's points as a vertical run of GuardTourPointView rows while the layout is
 * selected. Two subjects feed combineLatest. selected starts at false, but geoPoints has no
 * initial value, so nothing happens until updatePoints is called once. Each combined value sets
 * the visibility, and when the layout is selected with a non-empty list, it clears and rebuilds
 * every row.
 */
package com.norvivex.flex.features.guard_tour.view;

import static com.norvivex.flex.features.guard_tour.view.GuardTourPointView.CASUAL;
import static com.norvivex.flex.features.guard_tour.view.GuardTourPointView.START;
import static com.norvivex.flex.features.guard_tour.view.GuardTourPointView.STOP;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvivex.connectiongateway.retrofit.beans.Point;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.List;

public class GuardTourPointsLayout extends LinearLayout {

  public BehaviorSubject<Boolean> selected = BehaviorSubject.createDefault(false);
  public BehaviorSubject<List<Point>> geoPoints = BehaviorSubject.create();

  public GuardTourPointsLayout(Context context) {
    this(context, null);
  }

  public GuardTourPointsLayout(Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public GuardTourPointsLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    this.setVisibility(View.GONE);

    // When not selected, the combiner returns an empty list and the filter drops it. The old rows
    // therefore stay in place but hidden.
    Observable.combineLatest(selected, geoPoints, this::processedPointsUpdate)
        .filter(list -> !list.isEmpty())
        .doOnNext(this::drawPoints)
        .subscribe();
  }

  @NonNull
  private List<Point> processedPointsUpdate(Boolean selected, List<Point> geoPoints) {
    if(selected) {
      setVisibility(View.VISIBLE);
    } else {
      setVisibility(View.GONE);
      geoPoints = new ArrayList<>(0);
    }
    return geoPoints;
  }

  private void drawPoints(List<Point> geoPoints) {
    if(geoPoints.size() < 1) return;

    // Rows are rebuilt from scratch on each emission. With 3 points, index 0 is START, index 1 is
    // CASUAL and index 2 is STOP. With 2 points the loop is skipped. With 1 point the same point
    // is added twice, once as START and once as STOP.
    removeAllViews();

    // Первый элемент START
    addView(new GuardTourPointView
            .Builder()
            .point(geoPoints.get(0))
            .type(START)
            .time(geoPoints.get(0).getDelay())
            .build(getContext()));

    // Остальные CASUAL
    for(int i = 1; i < geoPoints.size() - 1; i++)
      addView(new GuardTourPointView
              .Builder()
              .point(geoPoints.get(i))
              .time(geoPoints.get(i).getDelay())
              .type(CASUAL)
              .build(getContext()));

    // Последний элемент STOP
    addView(new GuardTourPointView
            .Builder()
            .point(geoPoints.get(geoPoints.size() - 1))
            .time(geoPoints.get(geoPoints.size() - 1).getDelay())
            .type(STOP)
            .build(getContext()));
  }

  public void updatePoints(@Nullable List<Point> points) {
    // A null list becomes an empty one. The empty list is then filtered out downstream, so the
    // previous rows are not cleared.
    if(points == null) points = new ArrayList<>(0);

    geoPoints.onNext(points);
  }

  @Override
  public void setSelected(boolean selected) {
    this.selected.onNext(selected);
  }
}
