package com.norvivex.flex.features.chat

import android.annotation.SuppressLint
import com.norvivex.flex.service.model.TextAudioMessage
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Class to wrap details of a quoted message and transform it into a
 * string. Quoted message includes message itself, its date and nick name
 * of its sender. Useful to fill in with data message and form a string
 * preserving the same format as other messages. Format string must define
 * a pattern for three string parameters: sender name, date and text.
 */
class Quote(
        val message: TextAudioMessage, private val pattern: String) {

    private val date = Date(message.timestamp)
    private val sender = message.sender

    @SuppressLint("SimpleDateFormat")
    override fun toString(): String {
        val sdf = SimpleDateFormat(DATE_STRING_PATTERN)
        val dateString = sdf.format(date)
        // A message without a sender still passes three arguments, using an empty name.
        val senderName = sender?.name ?: ""
        val text = message.text
        // The arguments always go in the order sender, date, text, and the pattern must consume
        // them in that order.
        return String.format(pattern, senderName, dateString, text)
    }

    /**
     * The date pattern uses "HH", the 24-hour clock hour, so 14:05 prints its hour as "14".
     */
    companion object {
        const val DATE_STRING_PATTERN = "HH:mm dd.MM.yyyy"
    }
}
