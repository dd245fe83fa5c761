package com.norvivex.flex.service.panasonic;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zennolor.toughpad.android.api.ToughpadApi;
import com.zennolor.toughpad.android.api.ToughpadApiListener;

/**
 * Connects the app to the Toughpad API service while NorvivexService runs, so that the side button's
 * APPBUTTON intents reach PanasonicSideButtonIntentService. Devices without that service are left
 * alone.
 */
public class PanasonicHandler implements ToughpadApiListener
{
    private static final String TAG = "PanasonicHandler";
    private static final String TOUGHPAD_SERVICE_PACKAGE = "com.zennolor.toughpad.android.service";

    public static void registerHandler(Context context)
    {
        if (ToughpadApi.isAlreadyInitialized()) return;
        Intent bind = new Intent(ToughpadApi.BIND_ACTION).setPackage(TOUGHPAD_SERVICE_PACKAGE);
        if (context.getPackageManager().resolveService(bind, 0) == null) return;
        try
        {
            ToughpadApi.initialize(context, new PanasonicHandler());
        }
        catch (RuntimeException e)
        {
            Log.i(TAG, "no Toughpad API service: " + e.getMessage());
        }
    }

    public static void stop()
    {
        ToughpadApi.destroy();
    }

    @Override
    public void onApiConnected(int version)
    {
        Log.i(TAG, "Toughpad API connected, version " + version);
    }

    @Override
    public void onApiDisconnected()
    {
        Log.i(TAG, "Toughpad API disconnected");
    }
}
