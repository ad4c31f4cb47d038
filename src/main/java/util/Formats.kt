/*
 * Parses integers leniently and formats times of day. parseInt trims first, so " 42 " gives 42,
 * while "4.2" or null gives 0. formatTime builds a new formatter in the default locale on each
 * call.
 */
package util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Formats {

    /** The number a text holds, or 0 where it holds none. */
    @JvmStatic
    fun parseInt(value: String?): Int = value?.trim()?.toIntOrNull() ?: 0

    /** A time of day such as "09:05 AM" for a time in milliseconds; null for a negative time. */
    @JvmStatic
    fun formatTime(time: Long): String? =
        if (time < 0) null else SimpleDateFormat("hh:mm a", Locale.getDefault()).format(Date(time))
}
