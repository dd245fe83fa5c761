package com.zennolor.toughpad.android.api.appbtn;

import android.os.RemoteException;

import com.zennolor.toughpad.android.api.ToughpadApi;

/**
 * Every call goes through ToughpadApi.getToughpadApi(), so it throws RuntimeException until the
 * service has connected.
 */
public final class AppButtonManager {
	
	/**
	 * Broadcast Intent action signifying that the state of the hardware 
	 * application buttons has changed
	 */
	public static final String ACTION_APPBUTTON = "com.zennolor.toughpad.android.api.appbutton.intent.APPBUTTON";
	
	public static final int BUTTON_A1 = 1;
	public static final int BUTTON_A2 = 2;
	public static final int BUTTON_A3 = 3;
	public static final int BUTTON_USER = 4;
	public static final int BUTTON_SIDE = 5;
	
	/**
	 * Broadcast intent extra representing the full button identifier
	 */
	public static final String EXTRA_APPBUTTON_BUTTON = "button";
	
	/**
	 * Broadcast intent extra representing the value of the application button
	 */
	public static final String EXTRA_APPBUTTON_STATE = "state";
	
	/**
	 * Values carried by the EXTRA_APPBUTTON_STATE extra.
	 */
	public static final int EXTRA_APPBUTTON_STATE_DOWN = 0;
	public static final int EXTRA_APPBUTTON_STATE_UP = 1;
	
	/**
	 * Determines if the given button type is available to the application
	 * @param button The button type to test
	 * @return If the button type is available to the application
	 */
	public static boolean isButtonAvailable(int button) {
		try {			
			return ToughpadApi.getToughpadApi().getAppButtonManager().isButtonAvailable(button);
		} catch (RemoteException e) {
			// Wrapped so callers need no checked handling. A dead service surfaces as an unchecked
			// exception.
			throw new RuntimeException(e);
		}
	}	
	
	/**
	 * Determines if the application has control over the hardware application buttons
	 * @return If the application has control over the hardware application buttons
	 */
	public static boolean hasButtonControl() {
		try {			
			return ToughpadApi.getToughpadApi().getAppButtonManager().hasButtonControl();
		} catch (RemoteException e) {
			throw new RuntimeException(e);
		}
	}
}
