/*
 * Hooks the device's hardware PTT and SOS keys into the app through the system service named
 * gotakeymonitor. registerHandler installs a new instance and keeps whatever setHandler returns.
 * stop passes that value back to setHandler and clears both statics. Key presses are turned into
 * PTT requests and an emergency call.
 */
package com.norvivex.flex.service.zte;

import android.app.IGotaKeyHandler;
import android.app.IGotaKeyMonitor;
import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import com.norvivex.flex.features.emergency.EmergencyCallFeature;
import com.norvivex.flex.features.emergency.EmergencyFeatureHelper;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.feature.FeatureManager;
import com.norvivex.flex.service.managers.ptt.PttManager;

public class ZtePttHandler implements IGotaKeyHandler
{
	public EmergencyFeatureHelper emergencyCallFeature =
			new EmergencyFeatureHelper();
	
	public static IGotaKeyHandler singelton;
	public static IGotaKeyMonitor keyMonitor;
	
	/**
	 * Does nothing when the service is not available. stop still clears the statics in that case.
	 */
	public static void registerHandler(Context context)
	{
		keyMonitor =
				(IGotaKeyMonitor)context.getSystemService("gotakeymonitor");
		if (keyMonitor != null)
		{
			try
			{
				singelton = keyMonitor.setHandler(new ZtePttHandler());
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public static void stop()
	{
		if (keyMonitor != null)
		{
			try
			{
				keyMonitor.setHandler(singelton);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
		singelton = null;
		keyMonitor = null;
	}
	
	@Override
	public void onPTTKeyDown() throws RemoteException
	{
		// Key down asks for PTT with true and key up asks with false, so holding the key maps to a
		// press-and-release request pair.
		ServiceManagers.get(PttManager.class).requestPtt(true, 5);
	}
	
	@Override
	public void onPTTKeyUp() throws RemoteException
	{
		ServiceManagers.get(PttManager.class).requestPtt(false, 5);
	}
	
	@Override
	public void onSOSKeyDown() throws RemoteException
	{
		EmergencyCallFeature emergencyFeature =
				ServiceManagers.get(FeatureManager.class)
						.getFeature(EmergencyCallFeature.class);
		// The emergency is raised only when FeatureManager returns an EmergencyCallFeature, but it
		// is thrown through this handler's own helper instance.
		if (emergencyFeature != null)
		{
			emergencyCallFeature.throwEmergency(true, false);
		}
	}
	
	@Override
	public void onSOSKeyUp() throws RemoteException
	{
		// TODO exit from emergency?
	}
	
	@Override
	public IBinder asBinder()
	{
		return null;
	}
}
