package com.norvivex.flex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast

import com.norvivex.flex.R

// This Receiver shows a message when a TLS connection fails
class TlsErrorReceiver : BroadcastReceiver() {

    /**
     * The intent is ignored; any broadcast delivered here shows the same message.
     */
    override fun onReceive(context: Context?, intent: Intent?) {

        Toast.makeText(context, R.string.error_tls_connect, Toast.LENGTH_LONG).show()
    }
}
