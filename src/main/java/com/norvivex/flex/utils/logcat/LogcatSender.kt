package com.norvivex.flex.utils.logcat

import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Sends this app's device log by e-mail: the user picks the mail app, the log follows the text.
 */
class LogcatSender(private val context: Context) {

    companion object {
        private val TAG = LogcatSender::class.java.simpleName
    }

    fun sendLogByEmail(email: String, subject: String, text: String) {
        val intent = Intent(Intent.ACTION_SEND)
                .setType("message/rfc822")
                .putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, text + "\n\n" + readLog())
        context.startActivity(Intent.createChooser(intent, subject)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * The device log as "logcat -d" prints it; empty when it cannot be read.
     */
    private fun readLog(): String = try {
        val process = Runtime.getRuntime().exec(arrayOf("logcat", "-d"))
        process.inputStream.bufferedReader().use { it.readText() }
    } catch (e: Exception) {
        Log.w(TAG, "logcat: " + e.message)
        ""
    }
}
