/*
 * Pauses push-to-talk while a phone call rings or is active. start builds one static instance
 * whose constructor registers a phone-state receiver on the application context, and stop
 * unregisters that receiver and clears the instance. On ringing or off-hook the receiver stops
 * audio playback, releases PTT and blocks it. On idle it unblocks PTT and, two seconds later, asks
 * Bluetooth to reconnect.
 */
package com.norvivex.flex.service.telephony;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.bluetooth.BluetoothManager;
import com.norvivex.flex.service.managers.audio.NorvivexAudioManager;
import com.norvivex.flex.service.managers.ptt.PttManager;

public class NorvivexTelephonyManager
{
    public final Context mCtx;
    public final Handler mHandler;

    public NorvivexTelephonyManager(Context ctx)
    {
        mCtx = ctx;
        final IntentFilter intentFilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        mCtx.getApplicationContext().registerReceiver(mTelephonyhReceiver, intentFilter);
        // Handler() binds to the looper of the thread calling start, so that thread needs a Looper
        // and the delayed reconnect runs on it.
        mHandler = new Handler();
    }

    public static NorvivexTelephonyManager sManager;

    public static void start(Context ctx)
    {
        sManager = new NorvivexTelephonyManager(ctx);
    }

    public static void stop()
    {
        if (sManager != null)
        {
            sManager.stopManager();
            sManager = null;
        }
    }

    /**
     * Must use the same context the constructor registered on, or unregisterReceiver throws for an
     * unknown receiver.
     */
    private void stopManager()
    {
        // the receiver was registered on the application context
        mCtx.getApplicationContext().unregisterReceiver(mTelephonyhReceiver);
    }

    public final BroadcastReceiver mTelephonyhReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction()))
            {
                String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                Log.i("ACTION_PHONE", "State " + state + " intent " + intent.toString());
                if (TelephonyManager.EXTRA_STATE_RINGING.equals(state) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state))
                {
                    ServiceManagers.get(NorvivexAudioManager.class).stopPlayingAudio();
                    final PttManager pttManager = ServiceManagers.get(PttManager.class);
                    // Releasing PTT before blocking it ends any transmission in progress, which
                    // the block alone would not do.
                    pttManager.requestPtt(false, -1);
                    pttManager.setPttBlocked(true);
                }
                else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state))
                {
                    ServiceManagers.get(PttManager.class).setPttBlocked(false);
                    // The reconnect is posted 2000 ms after the call goes idle, not run
                    // immediately.
                    mHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            BluetoothManager.reconnectBtInCom();
                        }
                    }, 2000);
                }
            }
        }
    };

}
