package com.prisaza.dm.android.mapsdk;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * AnnotationHolderLayout is a FrameLayout which used to add the annotation and display them.
 */
public class AnnotationHolderLayout extends FrameLayout {
    /**
     * Each instance is held at most once, matched by identity. The list is re-sorted into
     * descending screen_order on every refresh.
     */
    public final List<Annotation> annotations = new ArrayList<>();
    /**
     * Annotations whose map z is above this are hidden. The default Float.MAX_VALUE means no
     * annotation is hidden for its height.
     */
    public float maxZ = Float.MAX_VALUE;

    public AnnotationHolderLayout(Context context) {
        super(context);
        internalInit();
    }

    public AnnotationHolderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        internalInit();
    }

    public AnnotationHolderLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        internalInit();
    }

    private void internalInit() {
    }

    /**
     * Refresh the annotation locations including visibility
     */
    private void refreshAnnotations() {
        final int width = getWidth();
        final int height = getHeight();

        // The loop runs from highest to lowest screen_order, and each visible view is brought to
        // the front or appended. So the annotation with the lowest screen_order ends up drawn on
        // top.
        Collections.sort(annotations);

        for (final Annotation annotation : annotations) {
            boolean visible = true;
            if (annotation.view == null) {
                annotation.view = Annotation.getDefaultAnnotationView(getContext(), annotation);
                annotation.view.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                annotation.view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                // Lifts the default view by half its measured height, so its bottom edge sits on
                // the projected point. For a height of 80, anchor_y is -40 and top = screen_y - 40
                // - 40. Integer division makes 81 give -40 as well.
                annotation.setAnchor(0, -annotation.view.getMeasuredHeight() / 2);
            }
            // The listener field is read at click time, so a listener set after this refresh takes
            // effect without another refresh.
            annotation.view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != annotation.listener) {
                        annotation.listener.onAnnotationClick(annotation);
                    }
                }
            });
            if (annotation.z > maxZ) {
                Log.d("AnnotationHolderLayout", "refreshAnnotations: " + annotation.z + " " + maxZ);
                visible = false;
            } else if (annotation.screen_order < 0) {
                visible = false;
            } else if (annotation.screen_x < 0 || annotation.screen_x > width) {
                visible = false;
            } else if (annotation.screen_y < 0) {
                visible = false;
            } else {
                int view_width = annotation.view.getMeasuredWidth();
                int view_height = annotation.view.getMeasuredHeight();
                // Custom views that were never measured report 0, so they are measured at
                // wrap-content before their size is used.
                if (view_width == 0 || view_height == 0) {
                    annotation.view.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                    annotation.view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                    view_width = annotation.view.getMeasuredWidth();
                    view_height = annotation.view.getMeasuredHeight();
                }
                // A point may lie up to one view height below the bottom edge and still be shown.
                if (annotation.screen_y > height + view_height) {
                    visible = false;
                }
            }
            if (visible) {
                annotation.view.setVisibility(View.VISIBLE);
                // The view is centred on the point, then offset by the anchor. For screen_x 200,
                // width 100 and anchor_x 0, left is 150. The cast truncates toward zero.
                int left = (int) (annotation.screen_x - annotation.view.getMeasuredWidth() / 2.0f) + annotation.anchor_x;
                int top = (int) (annotation.screen_y - annotation.view.getMeasuredHeight() / 2.0f) + annotation.anchor_y;
                LayoutParams params = new LayoutParams(annotation.view.getLayoutParams());
                params.leftMargin = left;
                params.topMargin = top;
                // These negative margins offset the view's own size in the margin total, so
                // placing it near the right or bottom edge does not shrink its measured size.
                params.rightMargin = -annotation.view.getMeasuredWidth();
                params.bottomMargin = -annotation.view.getMeasuredHeight();
                if (annotation.view.getParent() != null) {
                    annotation.view.setLayoutParams(params);
                    bringChildToFront(annotation.view);
                } else {
                    // Adding in layout skips the view's own layout request, so a layout pass is
                    // asked for here.
                    addViewInLayout(annotation.view, -1, params, true);
                    requestLayout();
                }
            } else {
                // GONE keeps the view attached, so it is reused when the annotation becomes
                // visible again.
                annotation.view.setVisibility(View.GONE);
            }
        }
        invalidate();
    }

    /**
     * Update the x,y and order of Annotation in LookAt(Screen Coordinate)
     */
    private void updateScreenPosition(MapView mapView, Collection<Annotation> _annotations) {
        // A null or empty collection leaves all screen positions unchanged.
        if (null == _annotations || _annotations.isEmpty())
            return;

        HDMVec3[] coordinates = new HDMVec3[_annotations.size()];
        int index = 0;
        // Both passes must skip the same null entries, so that index pairs each annotation with
        // its own projected point.
        for (Annotation annotation : _annotations) {
            if (null == annotation) {
                continue;
            }
            coordinates[index++] = new HDMVec3(annotation.x, annotation.y, annotation.z);
        }
        mapView.projectCoordinateToScreenPoints(coordinates);
        index = 0;
        for (Annotation annotation : _annotations) {
            if (null == annotation) {
                continue;
            }
            HDMVec3 point = coordinates[index++];
            annotation.screen_x = point.getX();
            annotation.screen_y = point.getY();
            // The projected z becomes screen_order, which drives both the sort and the hiding of
            // negative values.
            annotation.screen_order = point.getZ();
        }
    }

    /**
     * Add an Annotation into the looper of AnnotationHolderLayout.
     *
     * @param annotation to be shown
     * @param mapView    where to be shown
     */
    public void addAnnotation(@NonNull Annotation annotation, @NonNull MapView mapView) {
        Collection<Annotation> annotations = new ArrayList<>(1);
        annotations.add(annotation);
        addAnnotations(annotations, mapView);
    }

    /**
     * Add annotations into the looper of AnnotationHolderLayout.
     *
     * @param annotations to be displayed
     * @param mapView     where to be shown
     */
    public void addAnnotations(@NonNull Collection<Annotation> annotations, @NonNull MapView mapView) {
        for (Annotation annotation : annotations) {
            // Duplicates are found by identity, since Annotation.equals compares references only.
            if (this.annotations.indexOf(annotation) >= 0) continue;
            this.annotations.add(annotation);
        }
        // Every held annotation is reprojected, not only the ones just added.
        updateScreenPosition(mapView, this.annotations);
        refreshAnnotations();
    }

    /**
     * Update the annotation positions after the camera changed.
     *
     * @param mapView to be updated in
     */
    public void onCameraChanged(MapView mapView) {
        updateScreenPosition(mapView, annotations);
        refreshAnnotations();
    }

    /**
     * Remove all annotations added by user.
     */
    public void removeAllAnnotations() {
        annotations.clear();
        // All child views are removed, including any added to this layout other than annotation
        // views.
        removeAllViews();
        refreshAnnotations();
    }

    /**
     * Remove an Annotation which added into AnnotationHolderLayout.
     *
     * @param annotation to be removed
     */
    public void removeAnnotation(@NonNull Annotation annotation) {
        Collection<Annotation> annotations = new ArrayList<>(1);
        annotations.add(annotation);
        removeAnnotations(annotations);
    }

    /**
     * Remove annotations which added into AnnotationHolderLayout.
     *
     * @param annotations to be removed
     */
    public void removeAnnotations(@NonNull Collection<Annotation> annotations) {
        // The views are detached but annotation.view is kept, so adding the annotation again
        // reuses the same view.
        this.annotations.removeAll(annotations);
        for (Annotation annotation : annotations)
            removeView(annotation.view);
        refreshAnnotations();
    }
}
