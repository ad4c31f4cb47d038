/*
 * Keeps a single MediaPlayer and the key it was built for. toggle pauses the file, switches files,
 * or seeks and starts. A main-thread ticker then reports the position every 200 ms while the file
 * plays, and once more when it stops. report writes the position into DownloadTracker, so a row
 * bound later can restore it, and it calls the key's listener so a bound row updates live.
 */
package utils

import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper

/**
 * Plays the chat's audio files, one at a time, keyed by their download URL. While a file plays,
 * its position goes to [DownloadTracker] and to the listener of its row there.
 */
object AudioPlayer {

    private var player: MediaPlayer? = null
    private var currentKey: String? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each run reports once and re-posts itself only while the file plays. The first run after a
     * pause or stop therefore reports stopped and ends the loop.
     */
    private val ticker = object : Runnable {
        override fun run() {
            val playing = player?.isPlaying == true
            report(!playing)
            if (playing) handler.postDelayed(this, 200)
        }
    }

    @JvmStatic
    fun getCurrentKey(): String? = currentKey

    @JvmStatic
    fun isPlaying(key: String?): Boolean = key != null && key == currentKey && player?.isPlaying == true

    /**
     * With a [position] of -1, pauses the file [key] if it plays. Otherwise plays the local file at
     * [uri] from [position] (ms), first stopping any other file; a playing file just seeks there.
     */
    @JvmStatic
    fun toggle(key: String, uri: Uri, position: Int) {
        if (position < 0) {
            if (isPlaying(key)) player?.pause()
            report(true)
            return
        }
        if (key != currentKey) {
            // Tells the old key's row that it stopped while currentKey still names it, before the
            // old player is released.
            if (currentKey != null) report(true)
            player?.release()
            currentKey = key
            player = MediaPlayer().apply {
                setDataSource(uri.path)
                prepare()
                // The seek back to the start is asynchronous: a played-out file reports 0 itself, and no tick after it
                setOnCompletionListener {
                    handler.removeCallbacks(ticker)
                    it.seekTo(0)
                    report(true, 0)
                }
            }
        }
        player?.run {
            if (position != currentPosition) seekTo(position)
            start()
        }
        // Removing the ticker before posting it keeps a single ticker loop, however often toggle
        // is called.
        handler.removeCallbacks(ticker)
        handler.post(ticker)
    }

    /**
     * position defaults to the player's current position, or to 0 with no player. Nothing is
     * reported before any file has been played.
     */
    private fun report(stopped: Boolean, position: Int = player?.currentPosition ?: 0) {
        val key = currentKey ?: return
        DownloadTracker.setProgress(key, position)
        DownloadTracker.getListener(key)?.onProgressChanged(position, stopped)
    }
}
