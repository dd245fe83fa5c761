/*
 * Fixed title: getText returns the constructor's string, and listener registration does nothing
 * because the text never changes.
 */
package com.norvivex.flex.app;

public class StaticNorvivexTitle implements NorvivexTitle {

	public final String mTitle;

	public StaticNorvivexTitle(String title)
	{
		this.mTitle = title;
	}

	@Override
	public void setTitleUpdateListener(TitleUpdateListener listener)
	{
	}

	@Override
	public String getText()
	{
		return this.mTitle;
	}
}
