/*
 * Contract for a title source that exposes its text and accepts one update listener.
 */
package com.norvivex.flex.app;

public interface NorvivexTitle {
	void setTitleUpdateListener(NorvivexTitle.TitleUpdateListener listener);

	String getText();

	interface TitleUpdateListener {
		void titleUpdated(String title);
	}
}
