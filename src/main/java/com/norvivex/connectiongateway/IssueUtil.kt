package com.norvivex.connectiongateway

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Dates of the EMC tasks: times as "2020-05-04T10:15:00Z" (UTC), days as "2020-05-04".
 */
class IssueUtil {
    companion object {
        private const val TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'"
        private const val DAY_FORMAT = "yyyy-MM-dd"

        private fun format(pattern: String) = SimpleDateFormat(pattern, Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

        /**
         * A time, else a day, else null (also for null or text that is neither).
         */
        fun getDateOrNull(s: String?): Date? {
            if (s == null) return null
            for (pattern in arrayOf(TIME_FORMAT, DAY_FORMAT)) {
                try {
                    return format(pattern).parse(s)
                } catch (e: ParseException) {
                }
            }
            return null
        }

        fun dateToString(d: Date): String = format(TIME_FORMAT).format(d)
    }
}
