package com.prisaza.dm.android.mapsdk;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * Annotation object can be used to mark a special location on the map or to
 * display custom views such as an info window. To display an Annotation, add it
 * into an AnnotationHolderLayout. AnnotationHolderLayout will automatically
 * calculate the location of the Annotation on the screen and display it there.
 */
public class Annotation implements Comparable<Annotation> {
    /**
     * Defines a callback that will handle the view's click event.
     */
    public interface OnAnnotationClickListener {
        void onAnnotationClick(Annotation annotation);
    }

    /**
     * May be null. The holder layout checks for null before calling it on click.
     */
    public OnAnnotationClickListener listener;
    /**
     * Written by AnnotationHolderLayout after each projection and 0 until then. screen_order is
     * the projected depth: a negative value hides the annotation, and higher values sort first.
     */
    public double screen_x = 0, screen_y = 0, screen_order = 0;
    /**
     * Map coordinates. The holder hides the annotation when z exceeds its maxZ.
     */
    public double x, y, z;
    public String title, subtitle;
    /**
     * When null, the holder creates a default AnnotationView on the next refresh and overwrites
     * the anchor to sit above the point.
     */
    public View view;
    /**
     * AnchorX and AnchorY is used to define customized offset of Annotation
     */
    public int anchor_x = 0, anchor_y = 0;

    /**
     * Get the default Annotation View
     *
     * @param context    Context of Android Activity, normally is MainActivity.this
     * @param annotation Annotation object to be shown
     * @return default Annotation view
     */
    public static View getDefaultAnnotationView(Context context, Annotation annotation) {
        // Builds a new view each call. Title and subtitle are set only at creation, so later
        // setTitle/setSubtitle calls do not change that view.
        return new AnnotationView(context, annotation);
    }

    /**
     * Constructor
     *
     * @param x Coordinate of the Annotation in map coordinates
     * @param y Coordinate of the Annotation in map coordinates
     * @param z Coordinate of the Annotation in map coordinates
     */
    public Annotation(double x, double y, double z) {
        // Title and subtitle default to empty strings, not null.
        this("", "", x, y, z);
    }

    /**
     * Constructor
     *
     * @param feature map feature whose center is used as the coordinate
     */
    public Annotation(@NonNull HDMFeature feature) {
        // The feature centre is read once here. Later changes to the feature do not move the
        // annotation.
        this("", "", feature._center._x, feature._center._y, feature._center._z);
    }

    /**
     * Constructor
     *
     * @param title Set the Title of the Annotation
     * @param x     Set the coordinate of the Annotation in the map coordinate system
     * @param y     Set the coordinate of the Annotation in the map coordinate system
     * @param z     Set the coordinate of the Annotation in the map coordinate system
     */
    public Annotation(String title, double x, double y, double z) {
        this(title, "", x, y, z);
    }

    /**
     * Constructor
     *
     * @param title   Set the Title of the Annotation
     * @param feature map feature whose center is used as the coordinate
     */
    public Annotation(String title, @NonNull HDMFeature feature) {
        this(title, "", feature._center._x, feature._center._y, feature._center._z);
    }

    /**
     * Constructor
     *
     * @param title    Set the Text of the Title
     * @param subtitle Set the Text of the Subtitle
     * @param x        Set the coordinate of the Annotation in the map coordinate system
     * @param y        Set the coordinate of the Annotation in the map coordinate system
     * @param z        Set the coordinate of the Annotation in the map coordinate system
     */
    public Annotation(String title, String subtitle, double x, double y, double z) {
        super();
        this.title = title;
        this.subtitle = subtitle;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Constructor
     *
     * @param title    Set the Text of the Title
     * @param subtitle Set the Text of the Subtitle
     * @param feature  map feature whose center is used as the coordinate
     */
    public Annotation(String title, String subtitle, @NonNull HDMFeature feature) {
        this(title, subtitle, feature._center._x, feature._center._y, feature._center._z);
    }

    // Orders annotations by descending screen_order.
    @Override
    public int compareTo(@NonNull Annotation another) {
        // Higher screen_order sorts first; for example 0.9, 0.2, 0.5 sort as 0.9, 0.5, 0.2. NaN
        // compares as equal to everything, and distinct annotations with equal order return 0
        // although equals is false.
        if (screen_order > another.screen_order)
            return -1;
        else if (screen_order < another.screen_order)
            return 1;
        return 0;
    }

    /**
     * Equality is identity, matching the inherited hashCode. List lookups and removeAll in the
     * holder match only the same instance.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        Annotation other = (Annotation) obj;
        return this == other;
    }

    /**
     * @return The Subtitle of Annotation
     */
    public String getSubtitle()
    {
        return subtitle;
    }

    /**
     * @return The Title of Annotation
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * Set the anchor of the AnnotationView
     *
     * @param anchor_x the offset towards X-Axis of the Annotation
     * @param anchor_y the offset towards Y-Axis of the Annotation
     */
    public void setAnchor(int anchor_x, int anchor_y) {
        // Pixel offsets added to the view's top-left after it is centred on the projected point.
        this.anchor_x = anchor_x;
        this.anchor_y = anchor_y;
    }

    /**
     * Set a OnAnnotationClickListener for AnnotationView which will be captured.
     *
     * @param listener the OnAnnotationClickListener to use as the listener.
     */
    public void setClickListener(OnAnnotationClickListener listener) {
        this.listener = listener;
    }

    /**
     * Set the Customized AnnotationView instead of the default AnnotationView
     *
     * @param view Customized view specified by user to display Annotation
     */
    public void setCustomView(View view) {
        this.view = view;
    }

    /**
     * Set the Text of the Subtitle
     *
     * @param subtitle the string to set.
     */
    public void setSubtitle(String subtitle)
    {
        this.subtitle = subtitle;
    }

    /**
     * Set the Text of the Title
     *
     * @param title the string to set.
     */
    public void setTitle(String title)
    {
        this.title = title;
    }

    @NonNull
    @Override
    public String toString() {
        // Shows only the map coordinates, not the title or subtitle.
        return "{ " + x + ", " + y + ", " + z + " }";
    }

    /**
     * Change the location of Annotation
     *
     * @param x Change the coordinate of the Annotation in the map coordinate system
     * @param y Change the coordinate of the Annotation in the map coordinate system
     * @param z Change the coordinate of the Annotation in the map coordinate system
     */
    public void updateCoordinate(double x, double y, double z) {
        // Only stores the coordinates. The screen position changes on the holder's next
        // onCameraChanged or addAnnotations.
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Change the location of Annotation
     */
    public void updateCoordinate(@NonNull HDMVec3 coordinate) {
        this.x = coordinate._x;
        this.y = coordinate._y;
        this.z = coordinate._z;
    }
}
