/*
 * Groups stateless Android helpers in one singleton: hex and buffer dumps for logging, and a round
 * trip of an Intent through a string. In that round trip, intent2str writes the action plus the
 * base64 of the parcelled extras, and str2intent reads exactly that shape back. The rest are
 * screen-size checks on display metrics and configuration, a service start with a foreground
 * fallback, and a device-id lookup gated on permissions. Apart from the mutable USE_CRASHLYTICS
 * flag, nothing here keeps state between calls.
 */
package com.norvivex.flex.utils

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.telephony.TelephonyManager
import android.util.Base64
import android.util.Log
import android.util.DisplayMetrics
import androidx.core.content.ContextCompat

object Utils {

    var USE_CRASHLYTICS = false

    /**
     * Each byte takes three chars: two upper-case hex digits and a trailing space, or '|' after
     * every eighth byte when useSeparator is set. So {0x0A, 0xFF} gives "0A FF ", with the final
     * space kept.
     */
    fun bytesToHexString(bytes: ByteArray, useSeparator: Boolean): String {
        val sb = CharArray(bytes.size * 3)
        val hexDigits = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F')
        for (i in bytes.indices) {
            // Masking with 255 turns a negative byte such as -1 into 255, so the shift and mask
            // below give indices 0..15.
            val b = bytes[i].toInt() and 255
            sb[i * 3] = hexDigits[b ushr 4]
            sb[i * 3 + 1] = hexDigits[b and 15]
            if (i % 8 != 7 || !useSeparator)
                sb[i * 3 + 2] = ' '
            else
                sb[i * 3 + 2] = '|'
        }
        return String(sb)
    }



    /**
     * Walks the extras keys and adds ", " after every key but the last; a null intent or one
     * without extras ends in "no-extras }".
     */
    @JvmStatic fun logIntent(intent: Intent?): String {
        var ret = "$intent, Extras {"
        intent?.extras?.run {
            var i = 1
            val sz = keySet().size
            keySet().forEach {
                ret += "$it: ${get(it)}"
                if (i++ < sz)
                    ret += ", "
            }
            ret += "}"
        } ?: kotlin.run {
            ret += "no-extras }"
        }
        return ret
    }

    // Serialized as "<action>!!!<base64 of the parcelled extras>"; empty when there are no extras.
    @JvmStatic fun intent2str(intent: Intent?): String {
        if(intent == null)
            return ""

        var ret = intent.action ?: ""
        val bun = intent.extras

        if(bun != null) {
            val parcel = Parcel.obtain()
            bun.writeToParcel(parcel, 0)
            val bytes = parcel.marshall()
            parcel.recycle()
            ret += "!!!"
            ret += Base64.encodeToString(bytes, 0, bytes.size, 0)
            return ret
        }
        return ""
    }

    @JvmStatic fun str2intent(str: String): Intent? {
        if(str.isEmpty())
            return null

        // The limit of 2 keeps everything after the first separator as the base64 part; a string
        // without the separator returns null.
        val values = str.split("!!!".toRegex(), 2)
        if (values.size < 2)
            return null

        val bytes = try{
            // Malformed base64 returns null instead of throwing.
            Base64.decode(values[1], 0)
        } catch (e: IllegalArgumentException) {
            return null
        }

        val bun = Bundle()
        val parcel = Parcel.obtain()
        val intent = Intent()

        parcel.unmarshall(bytes, 0, bytes.size)
        // unmarshall leaves the position at the end, so it is reset to 0 before the Bundle reads.
        parcel.setDataPosition(0)
        bun.readFromParcel(parcel)
        parcel.recycle()
        intent.putExtras(bun)
        // An empty stored action is set as "" rather than null.
        intent.action = values[0]
        return intent
    }

    /**
     * If resources are missing, density falls back to 2.0, so this part answers false.
     */
    @JvmStatic fun isVerySmallScreen(context: Context): Boolean {
        val density = context.resources?.displayMetrics?.density ?: 2.0f
        return density < 1.0f || isVerySmallPortNotouchScreen(context)
    }

    @JvmStatic fun isVerySmallPortNotouchScreen(context: Context): Boolean {
        val density = context.resources?.displayMetrics?.density ?: 2.0f
        return density >= 1.0f && density < 1.35f
                && context.resources?.configuration?.orientation == Configuration.ORIENTATION_PORTRAIT
                && context.resources?.configuration?.touchscreen == Configuration.TOUCHSCREEN_NOTOUCH
    }

    @JvmStatic fun hasNoTouch(context: Context): Boolean =
        context.resources.configuration.touchscreen == Configuration.TOUCHSCREEN_NOTOUCH

    /**
     * Compares the height in dp with 300. For example, 480 px at density 2.0 is 240 dp and counts
     * as narrow; with no metrics, 1000 / 1.0 does not.
     */
    @JvmStatic fun isVeryNarrowScreen(context: Context): Boolean {
        val height = context.resources?.displayMetrics?.heightPixels ?: 1000
        val density = context.resources?.displayMetrics?.density ?: 1.0f
        return (height.toFloat() / density) < 300.0f
    }

    // Hex: #999999
    @JvmStatic fun toHexaString(color: Int): String =
            String.format("#%06X", 0xFFFFFF and color)

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 is 4.5 + 0.5,
     * giving 5 px.
     */
    @JvmStatic fun dpToPx(displayMetrics: DisplayMetrics, dps: Int): Int = (dps.toFloat() * displayMetrics.density + 0.5f).toInt()

    @JvmStatic fun startService(context: Context, intent: Intent) {
        // ex starts as a plain Exception, so the fallback below runs only when startService threw
        // IllegalStateException.
        var ex = Exception()
        try {
            context.startService(intent)
            return
        } catch (e: IllegalStateException) {
            ex = e
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Only API 26 and up retry as a foreground service; other failures are printed and
        // dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ex is IllegalStateException) {
            try {
                ContextCompat.startForegroundService(context, intent)
            }
            catch (e: IllegalStateException) { e.printStackTrace() }
            catch (e2: Exception) { e2.printStackTrace() }
        }
    }

    @JvmStatic fun getIMEI(context: Context): String {

        // Both CALL_PHONE and READ_PHONE_STATE must be granted, else an empty string is returned
        // without touching TelephonyManager.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            return ""

        val deviceId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)  {
            context.getSystemService(Context.TELEPHONY_SERVICE).let{ (it as TelephonyManager).imei }
        }
        else {
            (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).deviceId
        }
        // A null id from the telephony service falls back to the secure ANDROID_ID setting.
        return deviceId ?: android.provider.Settings.Secure.getString(context.contentResolver, android.provider.Settings.Secure.ANDROID_ID)
    }

    /**
     * Dumps the first cntStart bytes, then the tail from max(cntEnd, length - cntEnd). With length
     * 100, cntStart 4 and cntEnd 4, it dumps bytes 0..3, " ... ", then 96..99. A null buffer, or
     * one shorter than length, gives "buffer invalid".
     */
    @JvmStatic fun printBuffer(buffer: ByteArray?, length: Int, cntStart: Int, cntEnd: Int): String? {
        if(buffer == null || buffer.size < length)
            return "buffer invalid"
        var ret = "size=$length "
        for(i in 0 until minOf(length, cntStart))
            ret += String.format("%02x ", buffer[i])
        ret += " ... "
        for(i in maxOf(cntEnd, length-cntEnd) until length)
            ret += String.format("%02x ", buffer[i])
        return ret
    }

    /**
     * The trace comes from a new Exception, so it starts at this method.
     */
    @JvmStatic fun stackTrace(): String = Log.getStackTraceString(Exception())

    /**
     * Type 0 yields "password", 1 yields "encrypt", and anything else "###".
     */
    @JvmStatic fun generatePhrase(type: Int): String {
        val stringBuilder = StringBuilder()
        when (type) {
            0 -> stringBuilder.append('p').append('a').append('s')
                    .append('s').append('w').append('o').append('r').append('d')
            1 -> stringBuilder.append('e').append('n').append('c')
                    .append('r').append('y').append('p').append('t')
            else -> stringBuilder.append('#').append('#').append('#')
        }
        return stringBuilder.toString()
    }

}
