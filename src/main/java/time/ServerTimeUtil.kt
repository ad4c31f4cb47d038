/*
 * Reads the device clock through System.currentTimeMillis, with no offset applied.
 */
package time

/** The time used for chat events, in milliseconds. */
object ServerTimeUtil {

    @JvmStatic
    fun getServerTime(): Long = System.currentTimeMillis()
}
