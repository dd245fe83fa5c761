/*
 * Mutable static typeface slots; PttFragment reads BOLD for its push-to-talk button.
 */
package com.norvivex.flex.app;

import android.graphics.Typeface;

public class NorvivexTypeface {

	// publicly accessible fonts
	public static Typeface LIGHT;
	public static Typeface REGULAR;
	public static Typeface BOLD;

}
