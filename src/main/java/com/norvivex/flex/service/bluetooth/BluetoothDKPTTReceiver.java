/*
 * Turns Bluetooth broadcasts from a PTT headset into push-to-talk, emergency and channel actions.
 * A vendor-specific headset event carries an argument array whose first entry is the event name
 * and whose second is an Integer value. TALK maps 1 and 0 to a PTT press and release. SOS with
 * value 1 raises an emergency at most once per 500 ms. CHAN with 1 or 0 steps the channel up or
 * down. A link drop from the device named DELKING_DEVICE_NAME releases PTT, and an ACL connect is
 * only logged.
 */
package com.norvivex.flex.service.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.norvivex.flex.features.FeatureHelper;
import com.norvivex.flex.features.channel_list.ChannelListFeature;
import com.norvivex.flex.features.emergency.EmergencyFeatureHelper;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.ptt.PttManager;

public class BluetoothDKPTTReceiver extends BroadcastReceiver
{
    public final static String TAG = "BluetoothDKPTTReceiver";
    public static final String PTT_TALK_UP_INTENT = "android.intent.action.PTT.up";
    public static final String PTT_TALK_DOWN_INTENT = "android.intent.action.PTT.down";
    public static final String CALL_ACCEPT_INTENT = "android.intent.action.CALL.accept";
    public static final String CALL_REJECT_INTENT = "android.intent.action.CALL.reject";
    public static  final  String  PTT_TALK_STRING="TALK";
    public static  final  String  SOS_STRING="SOS";
    public static  final  String  CALL_STRING="CALL";
    public static  final  String  DELKING_DEVICE_NAME = "DellKing PTT Mic";
    public static final String SOSBUTTONINTENT = "android.intent.action.SOS_BUTTON";
    public static boolean isRegistered=false;
    public static final String      CHANNEL_STRING="CHAN";
    public EmergencyFeatureHelper emergencyCallFeature=new EmergencyFeatureHelper();
    public FeatureHelper<ChannelListFeature> channelListFeature =new FeatureHelper<>(ChannelListFeature.class);

    /**
     * Debounce window for SOS presses: a press within this many milliseconds of the last accepted
     * one is dropped.
     */
    public static final long TIME_SOS_PERIOD_MS = 500;
    /**
     * Starts at 0, so the first press always passes, because the current epoch time is far above
     * 500. The debounce only spans broadcasts handled by this same receiver instance.
     */
    public long lastSOSTime = 0;
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;
        String action = intent.getAction();

        if (action == null)
            return;

        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            Log.v(TAG,"CONNECTED");
        } else if (BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT.equals(action)) {

            Bundle extras=intent.getExtras();

            if (extras == null)
                return;


            // The headset reports its event as an Object array under this extra, with the event
            // name first and its value second.
            Object[] extrasArray = (Object[]) extras.get(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS);

            // Both leading entries must be present for any event. Whether the value is an Integer
            // is checked separately in each branch, so CALL accepts any value type.
            if( extrasArray == null || extrasArray.length<2 || extrasArray[0]==null || extrasArray[1]==null )return;

            if( ! ( extrasArray[0] instanceof String) ) return ;


            String eventName = (String) extrasArray[0];
            Log.v(TAG,"DellKing Debug BT eventName: " + eventName);

            if( eventName .equals(PTT_TALK_STRING))
            {
                Log.v(TAG,"DellKing Debug BT PTT ");

                if( !( extrasArray[1] instanceof  Integer) )return ;
                Integer eventValue = (Integer) extrasArray[1];

                // Only 1 (pressed) and 0 (released) act, and any other value is ignored.
                if( eventValue  == 1 )
                    ServiceManagers.get(PttManager.class).requestPtt(true,4);
                else if( eventValue  == 0)
                    ServiceManagers.get(PttManager.class).requestPtt(false,4);
            }  else if( eventName .equals( SOS_STRING) )
            {
                if( !( extrasArray[1] instanceof  Integer) )return ;
                Integer eventValue = (Integer) extrasArray[1];
                Log.v(TAG,"=>DellKing Debug BT SOS eventValue="+eventValue );


                if( eventValue  == 1 )
                {
                    long currentTime = System.currentTimeMillis();
                    long diff = currentTime-lastSOSTime;
                    // Example: with the last accepted press at 10000, a press at 10300 gives diff
                    // 300 and is dropped without moving lastSOSTime. A press at 10600 gives 600,
                    // so it is accepted and becomes the new reference. Math.abs also lets a press
                    // through after the clock jumps back by more than 500 ms.
                    if( Math.abs(diff)>TIME_SOS_PERIOD_MS )
                    {
                        Log.v(TAG,"=DellKing Debug BT SOS call" );
                        lastSOSTime = currentTime;
                        emergencyCallFeature.throwEmergency(false,true);
                    }
                }
            } else if( eventName .equals(CALL_STRING) )
            {
                // CALL events are only logged and trigger no action.
                Log.v(TAG,"DellKing Debug BT CALL");
            }
            else if( eventName .equals(CHANNEL_STRING) )
            {
                Log.v(TAG,"DellKing Debug BT CHANNEL");

                if( !( extrasArray[1] instanceof  Integer) )return ;
                Integer eventValue = (Integer) extrasArray[1];
                // 1 steps the channel up and 0 steps it down, and other values do nothing. The
                // change runs only if the feature helper supplies a ChannelListFeature.
                if( eventValue  == 1 )
                    channelListFeature.use(feature -> {
                            feature.changeChannelUp(false);
                        }

                 );
                else if( eventValue  == 0)
                    channelListFeature.use(feature-> {
                        feature.changeChannelDown(false);
                    }
                    );

            }


        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            BluetoothDevice mBTDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);


            if( mBTDevice==null )return ;
            // Disconnects of any other device are ignored. Comparing from the constant side also
            // handles a device whose name is null.
            if( ! DELKING_DEVICE_NAME.equals(mBTDevice.getName()) ) return ;

            // Releases PTT so a transmission held open by the headset button does not continue
            // after the link is lost.
            ServiceManagers.get(PttManager.class).requestPtt(false,4);

        }
    }
}
