/*
 * Sends the emergency text by SMS to one fixed number with newlines stripped, shows a toast when
 * sending throws, and echoes the event type back as an Observable.
 */
package com.norvivex.flex.features.emergency.base

import android.content.Context
import android.telephony.SmsManager
import android.widget.Toast
import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventType
import com.norvivex.flex.R
import io.reactivex.Observable

class SmsEmergencySender(
    private val context: Context,
    private val number: String,
    private var text: String) : EmergencySender
{
    override fun sendEmergency(type: EmergencyEventType): Observable<EmergencyEventType>
    {
        try
        {
            /*
                Здесь удаляем все переносы строки из текста.
             */
            text = text.replace("\\n".toRegex(), "")

            val smsManager = SmsManager.getDefault()
            // divideMessage splits text longer than one SMS into parts, and each part is sent as
            // its own message with no sent or delivery intents, so failures after hand-off are not
            // reported.
            val textParts = smsManager.divideMessage(text)

            textParts.forEach { messagePart ->
                smsManager.sendTextMessage(number, null, messagePart, null, null)
            }
        }
        catch (e: IllegalStateException)
        {
            // Each of the three caught errors leads to the same toast about a wrong number.
            e.printStackTrace()
            Toast.makeText(context, R.string.panic_call_number_wrong, Toast.LENGTH_LONG).show()
        }
        catch (e: IllegalArgumentException)
        {
            e.printStackTrace()
            Toast.makeText(context, R.string.panic_call_number_wrong, Toast.LENGTH_LONG).show()
        }
        catch (e: SecurityException)
        {
            e.printStackTrace()
            Toast.makeText(context, R.string.panic_call_number_wrong, Toast.LENGTH_LONG).show()
        }

        return Observable.just(type)
    }
}
