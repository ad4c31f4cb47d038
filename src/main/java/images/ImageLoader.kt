/*
 * Downloads images on a pool of two threads, decodes each into a bitmap, and posts it back to the
 * main thread as a rounded drawable. The view's tag carries the requested URL from the call
 * through to the post, so the bitmap is shown only if the tag still holds that URL.
 */
package images

import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.zoho.livechat.android.utils.LiveChatUtil
import theme.ThemeUtil
import java.net.URL
import java.util.concurrent.Executors

/** Loads images from their URLs off the main thread. */
object ImageLoader {

    /**
     * With two worker threads at most two downloads run at once, and later requests wait in the
     * queue.
     */
    private val executor = Executors.newFixedThreadPool(2)
    private val mainThread = Handler(Looper.getMainLooper())

    /**
     * Loads the image at [url] into [view] with corners of [radiusDp]. The view keeps the URL as its
     * tag, so an image that arrives after the view was given another URL is dropped.
     */
    @JvmStatic
    fun load(view: ImageView, url: String, radiusDp: Float) {
        view.tag = url
        executor.execute {
            try {
                // A stream that does not decode into a bitmap ends the task without touching the
                // view.
                val bitmap = URL(url).openStream().use { BitmapFactory.decodeStream(it) } ?: return@execute
                mainThread.post {
                    if (view.tag == url) {
                        view.setImageDrawable(RoundedBitmapDrawableFactory.create(view.resources, bitmap).apply {
                            cornerRadius = ThemeUtil.dpToPx(radiusDp).toFloat()
                        })
                    }
                }
            } catch (e: Exception) {
                // Network and decode failures are only logged, and the view keeps whatever it was
                // showing.
                LiveChatUtil.log(e)
            }
        }
    }
}
