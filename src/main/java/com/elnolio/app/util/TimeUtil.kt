/*
 * Formats epoch-millisecond timestamps as date-time or time-only strings in the device's default
 * time zone; zero or negative input yields a dash.
 */
package com.elnolio.app.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TimeUtil {

    fun format(ts: Long): String {
        if (ts <= 0L) return "—"
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
        return sdf.format(Date(ts))
    }

    fun formatTime(ts: Long): String {
        if (ts <= 0L) return "—"
        val sdf = SimpleDateFormat("HH:mm:ss", Locale.CHINA)
        return sdf.format(Date(ts))
    }
}
