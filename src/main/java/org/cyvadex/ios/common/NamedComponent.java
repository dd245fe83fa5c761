package org.cyvadex.ios.common;

import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.common.startup.RefCountedStartable;

public abstract class NamedComponent extends RefCountedStartable implements Notifier
{
	public static int namedInstanceCount;
	public Marker4 handler;

	public String name;
	public String description;

	public NamedComponent(final String name, final String description, final Marker4 handler)
	{
		this.name = name;
		this.description = description;
		setHandler(handler);
		if (AbstractService.instanceCount != 0)
			namedInstanceCount = namedInstanceCount + 1;
	}

	public String getDescription()
	{
		return description;
	}

	public void setHandler(final Marker4 handler)
	{
		this.handler = handler;
	}
}
