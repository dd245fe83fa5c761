/*
 * Picks a PositionSource by matching the name against entries of keys. One name gives a
 * PositionHistory, and another a PingRequest built from host and port settings with keys-table
 * defaults. Null or any other name gives null.
 */
package org.cyvadex.ios.nav.pos;

import org.cyvadex.ios.common.conf.ConfigManager;

/**
    获取定位来源
 */
public abstract class PositionSourceFactory
{
	public static int flag;

	public static final String[] keys = {"", "", "", "", ""};

	public static PositionSource createSource(String filename)
	{
		if (filename == null)
			return null;
		if (filename.equals(keys[2]))
			return new PositionHistory();
		else if (filename.equals(keys[1]))
		{
			String host = ConfigManager.store.getOrDefault(keys[3], keys[2]);
			String port = ConfigManager.store.getOrDefault(keys[0], keys[4]);
			return new PingRequest(host,port);
		}
		else
			return null;
	}
}
