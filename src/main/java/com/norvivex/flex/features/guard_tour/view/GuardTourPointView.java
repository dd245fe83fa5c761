/*
 * Renders one guard tour checkpoint as a row with a label, an icon, a delay time, an oval marker
 * and lines above and below. The constructor inflates the guard_tour_point layout and caches its
 * child views. Builder then creates a new instance and calls setPoint, setPointType and setTime on
 * it, in that order. The visited flag of the Point picks the text colours and the icon, and the
 * row type picks which marker parts show.
 */
package com.norvivex.flex.features.guard_tour.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import com.norvivex.connectiongateway.retrofit.beans.Point;
import com.norvivex.flex.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class GuardTourPointView extends FrameLayout {

  /**
   * Formats a millisecond delay as a clock time. Because the zone is GMT, the value reads as an
   * elapsed duration: 90,000 ms gives "00:01:30". HH is the hour of the day, so 24 hours or more
   * wraps around: 90,000,000 ms (25 h) gives "01:00:00".
   */
  public SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()) {
    // Часовой пояс GMT, чтобы время отображалось без смещения локального часового пояса
    {
      setTimeZone(TimeZone.getTimeZone("GMT"));
    }
  };

  /**
   * Row kinds for setPointType. The IntDef below lets lint reject other ints at call sites, but
   * nothing checks them at run time.
   */
  @GuardTourViewType public static final int CASUAL = 0;
  @GuardTourViewType public static final int START = 1;
  @GuardTourViewType public static final int STOP = 2;

  public View pointView;
  public View lineTop;
  public View lineBottom;
  public ImageView oval;
  public TextView title;
  public TextView time;
  public ImageView icon;

  public GuardTourPointView(@NonNull Context context) {
    this(context, null);
  }

  public GuardTourPointView(
      @NonNull Context context,
      @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public GuardTourPointView(
      @NonNull Context context,
      @Nullable AttributeSet attrs,
      @AttrRes int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // Inflated with this view as parent but not attached, so the row takes layout params from this
    // FrameLayout. The addView call after the child lookups is what puts the row on screen.
    pointView = LayoutInflater.from(getContext()).inflate(R.layout.guard_tour_point, this, false);

    lineTop = pointView.findViewById(R.id.lineTop);
    lineBottom = pointView.findViewById(R.id.lineBottom);
    oval = pointView.findViewById(R.id.oval);
    title = pointView.findViewById(R.id.title);
    time = pointView.findViewById(R.id.time);
    icon = pointView.findViewById(R.id.icon);
    addView(pointView);
  }

  /**
   * The point must be non-null, because its label and visited flag are read directly. Visited
   * points get yellow_1 text and the passed icon; all others get white text and the inactive icon.
   */
  public void setPoint(Point point) {
    title.setText(point.getPointLabel());
    title.setTextColor(point.getVisited()
                       ? getResources().getColor(R.color.yellow_1)
                       : getResources().getColor(R.color.white));
    int iconResource = point.getVisited()
                       ? R.drawable.ic_guard_tour_passed
                       : R.drawable.ic_action_guardtour_inactive;

    Drawable wrappedDrawable = DrawableCompat.wrap(
        AppCompatResources.getDrawable(getContext(), iconResource));
    icon.setImageDrawable(wrappedDrawable);
  }

  /**
   * Only changes visibility or the background. START drops the top line and STOP drops the bottom
   * line, and both show the oval. An unknown value falls to default and leaves the freshly
   * inflated row as it is.
   */
  public void setPointType(@GuardTourViewType int type) {
    switch(type) {
      case CASUAL:
        pointView.setBackgroundResource(R.color.transparent);
        break;
      case START:
        oval.setVisibility(View.VISIBLE);
        lineTop.setVisibility(View.GONE);
        break;
      case STOP:
        oval.setVisibility(View.VISIBLE);
        lineBottom.setVisibility(View.GONE);
        break;
      default:
        break;
    }
  }

  private void setTime(long timer, Point point) {
    // A zero delay shows the empty_timer placeholder instead of "00:00:00". The text colour
    // follows the same visited rule as the title.
    if(timer == 0) {
      time.setText(getResources().getString(R.string.empty_timer));
    } else {
      time.setText(format.format(new Date(timer)));
    }
    time.setTextColor(point.getVisited()
                      ? getResources().getColor(R.color.yellow_1)
                      : getResources().getColor(R.color.white));
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
  }

  @IntDef({CASUAL, START, STOP})
  public @interface GuardTourViewType { }

  /**
   * Defaults are CASUAL, no point and a zero time. A point must be set before build, since
   * setPoint and setTime both dereference it.
   */
  public static final class Builder {
    @GuardTourViewType            public int type = CASUAL;
    public Point point;
    public long time = 0;

    public Builder point(Point point) {
      this.point = point;
      return this;
    }

    public Builder type(@GuardTourViewType int type) {
      this.type = type;
      return this;
    }

    public Builder time(long time) {
      this.time = time;
      return this;
    }

    public GuardTourPointView build(Context context) {
      GuardTourPointView view = new GuardTourPointView(context);
      view.setPoint(point);
      view.setPointType(type);
      view.setTime(time, point);

      return view;
    }
  }
}
