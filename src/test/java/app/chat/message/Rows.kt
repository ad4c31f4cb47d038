/*
 * Helpers shared by the row tests: they start a chat activity, inflate row layouts, parse messages
 * from JSON with Gson in the server's field format, and host one holder in a measured list. inList
 * and waitUntil work as a pair. The first gives the row a real size and a list position; the
 * second drives the main looper until asynchronous work such as image loading has finished.
 */
package app.chat.message

import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import chat.model.Message
import com.google.gson.Gson
import com.zoho.livechat.android.ui.activities.ChatActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A chat screen to host the rows under test, and messages as the server sends them. */
object Rows {
    /**
     * setup takes the activity through create, start and resume, so its theme and window exist
     * before rows are inflated with it.
     */
    fun activity(): ChatActivity = Robolectric.buildActivity(ChatActivity::class.java).setup().get()

    /**
     * Inflating with a null parent means the row's root layout params are not resolved against any
     * container here.
     */
    fun inflate(activity: ChatActivity, layout: Int): View = LayoutInflater.from(activity).inflate(layout, null)

    fun message(json: String): Message = Gson().fromJson(json, Message::class.java)

    /** Shows [holder] as the one row of a list, so that it has a position, as rows do on screen. */
    fun <H : RecyclerView.ViewHolder> inList(activity: ChatActivity, holder: H, bind: (H) -> Unit): H {
        val list = RecyclerView(activity)
        list.layoutManager = LinearLayoutManager(activity)
        // The single-item adapter returns the holder it was given, so the caller's reference is
        // the very row that gets bound and laid out.
        list.adapter = object : RecyclerView.Adapter<H>() {
            override fun getItemCount() = 1
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = holder
            override fun onBindViewHolder(holder: H, position: Int) = bind(holder)
        }
        activity.setContentView(list)
        // A fixed 1080 x 1920 px exact measure and layout gives views real widths without waiting
        // for a drawn frame.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return holder
    }

    fun waitUntil(condition: () -> Boolean) {
        // Allows 10 seconds of wall time, checked before every 20 ms step, and fails with "timed
        // out" once that has passed.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
            // The clock moves too, so that frames run: a pending layout's barrier holds the posts behind it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /**
     * The resource ID this drawable was created from, read through Robolectric's shadow of the
     * drawable.
     */
    fun ImageView.drawableRes() = shadowOf(drawable).createdFromResId
}
