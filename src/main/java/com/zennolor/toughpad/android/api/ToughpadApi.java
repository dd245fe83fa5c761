package com.zennolor.toughpad.android.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.zennolor.toughpad.android.contract.IToughpadApi;

/**
 * Provides access to the Toughpad API/services
 */
public class ToughpadApi {

	/**
	 * Intent action for binding to the Toughpad API Service
	 */
	public static String BIND_ACTION = "com.zennolor.toughpad.android.contract.IToughpadApi";
	
	/**
	 * 0 means no connection, both before the first connect and after a disconnect.
	 * getServerVersion relies on this.
	 */
	public static int serverVersion = 0;
	
	/**
	 * Static reference to the bound interface
	 */
	public static IToughpadApi mIToughpadApi;

	/**
	 * Static reference to the listener
	 */
	public static ToughpadApiListener listener;
	
	public static Context context;
	
	/**
	 * Static Boolean to show if we're already connecting to the service 
	 */
	public static boolean connectingToService = false;
	
	/**
	 * Connection to the toughpad service
	 */
	public static ServiceConnection mConnection = new ServiceConnection() {
		
		/**
		 * Method called when a service binds
		 */
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) {

	    	// Both fields are set before the listener runs, so getToughpadApi already succeeds
	    	// inside onApiConnected.
	    	mIToughpadApi = IToughpadApi.Stub.asInterface(service);
	    	connectingToService = false;
	    	try {
				serverVersion = mIToughpadApi.getVersion();
				Log.i("ToughpadApi", "Connected to service. Client Version=" + Version.VERSION + ", Server Version=" + serverVersion);				
			
				if (listener != null) {
					listener.onApiConnected(serverVersion);
				}
	    	} 
	    	catch (RemoteException e) {
				// The exception propagates out of the connection callback. The interface stays set
				// while serverVersion stays 0.
				throw new RuntimeException(e);
			}	        
	    }

	    /**
	     * Method called when a service disconnects
	     */
	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	    	// The listener is notified before the fields are cleared, so the old interface is
	    	// still returned during onApiDisconnected.
	    	Log.e("ToughpadApi", "Disconnected from service.");
	    	if (listener != null) {
	    		listener.onApiDisconnected();
	    	}
	    	
	    	serverVersion = 0;
	    	mIToughpadApi = null;	    	
	    	connectingToService = false;
	    }
	};
	
	/**
	 * Gets the version of the client
	 */
	public static int getClientVersion() {
		return Version.VERSION;
	}
	
	/**
	 * Gets the version of the server
	 */
	public static int getServerVersion() {
		if (serverVersion == 0) {
			throw new IllegalStateException("The API has not been initialized");
		}
		return serverVersion;
	}
	
	/**
	 * Initializes the Toughpad API using the specified context and listener
	 *  
	 * @param ctx A context
	 * @param listener A ToughpadApiListener
	 */
	public static void initialize(Context ctx, ToughpadApiListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("listener cannot be null");
		}
		
		if (ctx == null) {
			throw new IllegalArgumentException("context cannot be null");
		}
		
		if (connectingToService) {
			throw new IllegalStateException("Toughpad API is initializing already");
		}
		
		if (mIToughpadApi != null) {
			throw new IllegalStateException("Toughpad API is already initialized");
		}
		
		// Kept in a static field, so the application context is stored rather than ctx, which may
		// be an activity.
		context = ctx.getApplicationContext();
		
		Log.i("ToughpadApi", "bindService");
		
		ToughpadApi.listener = listener;
		Intent bindIntent = new Intent(BIND_ACTION);
		// An explicit package is needed because implicit intents are rejected by bindService since
		// Android 5.0.
		bindIntent.setPackage("com.zennolor.toughpad.android.service");
		boolean serviceStarted = context.bindService(bindIntent,
				mConnection, Context.BIND_AUTO_CREATE);
		if (!serviceStarted) {
			throw new RuntimeException("Could not connect to Toughpad API Service. Verify that that Toughpad API Service is installed on the device and try again.");
		}	
		// Set only after a successful bind. A failed bind leaves the flag false, but listener and
		// context are already replaced.
		connectingToService = true;		
	}
	
	/**
	 * Gets whether the API has been initialized
	 * 
	 * @return true if the API has been initialized; otherwise, false
	 */
	public static boolean isAlreadyInitialized() {
		if (mIToughpadApi == null) {
			return false;
		}
		else {
			return true;
		}
	}
	
	/**
	 * Disconnects from the Toughpad API Service
	 */
	public static void destroy() {
		if (mIToughpadApi == null && !connectingToService) {
			return;
		}

		if (context == null) {
			throw new IllegalStateException("context cannot be null");
		}
		
		Context ctx = context.getApplicationContext();
		
		Log.i("ToughpadApi", "unbindService");
		// unbindService does not trigger onServiceDisconnected, so the state is cleared here.
		ctx.unbindService(mConnection);
	    serverVersion = 0;
	    mIToughpadApi = null;
	    connectingToService = false;	    
	}
	
	/**
	 * Gets the Toughpad API Service.
	 * If the API is not initialized, then this method will throw a RuntimeException
	 * If the API is in the process of initializing, then this method will throw a RuntimeException
	 * 
	 * @return A reference to the remote Toughpad service
	 */
	public static IToughpadApi getToughpadApi() {
		
		if (connectingToService) {
			throw new RuntimeException("Toughpad API initialization is in progress");
		}
		
		if (mIToughpadApi == null) {
			throw new RuntimeException("Toughpad API is not initialized");
		}			
		return mIToughpadApi;
	}
}
