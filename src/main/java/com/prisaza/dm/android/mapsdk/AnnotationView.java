package com.prisaza.dm.android.mapsdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * The default view of an Annotation, showing its title and subtitle. To
 * intercept the click event, set {@link Annotation#setClickListener}
 * before displaying it.
 */
public class AnnotationView extends FrameLayout {

	public TextView _titleText;
	public TextView _subtitleText;

	public AnnotationView(Context context) {
		super(context);
		init();
	}

	public AnnotationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@TargetApi(11)
	public AnnotationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@TargetApi(21)
	public AnnotationView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		init();
	}

	/**
	 * Constructor
	 *
	 * @param context     Context of Android Activity, normally is MainActivity.this
	 * @param annotation Annotation object to be shown
	 */
	public AnnotationView(Context context, Annotation annotation) {
		// init must run before setAnnotation, because the text views it fills are found during
		// init.
		super(context);
		init();
		this.setAnnotation(annotation);
	}

	/**
	 * Initialize custom view
	 */
	private void init() {
		// Inflates into this view as parent. The layout must contain both ids below, or the text
		// setters fail on a null view.
		inflate(getContext(), R.layout.hdm_annotation_view, this);

		_titleText = (TextView) this.findViewById(R.id.hdm_text_title);
		_subtitleText = (TextView) this.findViewById(R.id.hdm_text_subtitle);
	}

	/**
	 * Set text info for the default annotation view.
	 *
	 * @param annotation Annotation to map the annotation view to
	 */
	public void setAnnotation(@NonNull Annotation annotation) {
		// Copies the current texts once. Later changes to the annotation's title or subtitle need
		// another call to show.
		this.setText(annotation.title, annotation.subtitle);
	}

	/**
	 * Set the text of the subtitle
	 *
	 * @param text the text of the Subtitle
	 */
	public void setSubtitleText(String text) {
		_subtitleText.setText(text);
	}

	/**
	 * Set the Title text and Subtitle text
	 *
	 * @param title    AnnotationView Header
	 * @param subtitle AnnotationView Subtitle
	 */
	public void setText(String title, String subtitle) {
		_titleText.setText(title);
		_subtitleText.setText(subtitle);
	}

	/**
	 * Set the text of the title
	 *
	 * @param text the text of the Title
	 */
	public void setTitleText(String text) {
		_titleText.setText(text);
	}
}
