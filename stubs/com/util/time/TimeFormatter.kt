// Stand-in for the time utility library: formats epoch seconds as a date.
package com.util.time

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TimeFormatter {
    /** [seconds] since the epoch -> "yyyy-MM-dd" in the default time zone. */
    fun formatTime(seconds: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(seconds * 1000))
}
