/*
 * Turns a hardware app-button broadcast into a push-to-talk request on the service's worker
 * thread. Only the app-button action with a "button" extra of 5 is handled: a "state" of 0 calls
 * requestPtt(true, 3) and a state of 1 calls requestPtt(false, 3).
 */
package com.norvivex.flex.service.panasonic;

import android.app.IntentService;
import android.content.Intent;

import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.ptt.PttManager;

public class PanasonicSideButtonIntentService extends IntentService
{
    /**
     * Used when an extra is missing; -1 never matches button 5 or states 0 and 1, so such intents
     * do nothing.
     */
    public static final int DEFAULT_VALUE = -1;

    public PanasonicSideButtonIntentService()
    {
        super("Button Intent Handler Thread");
    }

    @Override
    public void onHandleIntent(Intent intent)
    {
        final String action = intent.getAction();
        final PttManager pttManager = ServiceManagers.get(PttManager.class);

        if (action.equals("com.zennolor.toughpad.android.api.appbutton.intent.APPBUTTON"))
        {
            final int button = intent.getIntExtra("button", DEFAULT_VALUE);
            if (button != 5) { return; }
            final int state = intent.getIntExtra("state", DEFAULT_VALUE);
            // Any state other than 0 or 1 falls through the switch without a request.
            switch (state)
            {
                case 0:
                    pttManager.requestPtt(true, 3);
                    break;
                case 1:
                    pttManager.requestPtt(false, 3);
                    break;
            }
        }
    }
}
