/*
 * Keeps the host activity's screen on and shown over the lock screen while the device is charging
 * or full, and undoes that otherwise. A battery receiver is registered in onStart and unregistered
 * in onStop, so it reacts only while the fragment is started. Each battery broadcast re-evaluates
 * the window flags.
 */
package com.norvivex.flex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.view.Window;
import android.view.WindowManager;

import com.norvivex.flex.app.main.view.BaseFragment;

public class PowerWakeLockFragment extends BaseFragment {

	public PowerConnectionReceiver mPowerConnectionReceiver;

	@Override
	public void onStart()
	{
		super.onStart();

		// ACTION_BATTERY_CHANGED is sticky, so registering delivers the current battery state at
		// once and the flags are set without waiting for a change.
		mPowerConnectionReceiver = new PowerConnectionReceiver();
		getActivity().registerReceiver(mPowerConnectionReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; that is ignored and the field is cleared either way, so the next onStart
		// registers afresh.
		if (mPowerConnectionReceiver != null) {
			try {
				getActivity().unregisterReceiver(mPowerConnectionReceiver);
			} catch (IllegalArgumentException ignore) {
			} finally {
				mPowerConnectionReceiver = null;
			}
		}
	}

	public class PowerConnectionReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A missing status extra yields -1, which falls to the default branch and clears the
			// flags.
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			switch (status) {
				case BatteryManager.BATTERY_STATUS_FULL:
				case BatteryManager.BATTERY_STATUS_CHARGING:
					@SuppressWarnings("deprecation")
					PowerManager.WakeLock powerLock = ((PowerManager) getActivity().getSystemService(Context.POWER_SERVICE)).
							newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "power_wake_lock");
					// The wake lock only turns the screen on at this moment and is released right
					// after; FLAG_KEEP_SCREEN_ON on the window keeps it on from then on.
					powerLock.acquire();

					Window window = getActivity().getWindow();
					window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
					window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

					powerLock.release();
					break;
				case BatteryManager.BATTERY_STATUS_DISCHARGING:
				case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
				case BatteryManager.BATTERY_STATUS_UNKNOWN:
				default:
					Window windowCltr = getActivity().getWindow();
					windowCltr.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					windowCltr.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
					windowCltr.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
					break;
			}
		}
	}
}
