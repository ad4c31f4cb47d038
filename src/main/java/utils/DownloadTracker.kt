/*
 * Keeps two plain maps, one from key to last position and one from key to listener. AudioPlayer
 * fills them and the rows read them.
 */
package utils

/**
 * The playback position of each audio file, keyed by its download URL, and the row that shows it:
 * [AudioPlayer] reports to the row's listener, which the row registers as it binds.
 */
object DownloadTracker {

    /** [success] is true once the file stands still (paused or done), false while it plays. */
    fun interface DownloadListener {
        fun onProgressChanged(progress: Int, success: Boolean)
    }

    /**
     * Entries are replaced and never removed, so a key keeps its last position and its latest
     * listener.
     */
    private val positions = HashMap<String, Int>()
    private val listeners = HashMap<String, DownloadListener>()

    /**
     * A key that was never reported reads as position 0.
     */
    @JvmStatic
    fun getProgress(key: String): Int = positions[key] ?: 0

    @JvmStatic
    fun setProgress(key: String, progress: Int) {
        positions[key] = progress
    }

    @JvmStatic
    fun getListener(key: String): DownloadListener? = listeners[key]

    @JvmStatic
    fun setListener(key: String, listener: DownloadListener) {
        listeners[key] = listener
    }
}
