/*
 * Robolectric tests of OptionsViewHolder, a chat row that shows a card message with a title, a
 * time, an optional image and tappable option pills. One holder is inflated from row_options and
 * shared by the tests. Its two listeners append every callback argument to taps, so a single list
 * records the order and content of input selections and icon clicks. card builds the message from
 * server-shaped JSON holding the phrases "Yes", "" and "No", and chat wraps a status code. Tests
 * bind through Rows.inList when they need measured widths or a loaded image.
 */
package app.chat.message

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import chat.library.R
import chat.model.Message
import com.zoho.livechat.android.models.SalesIQChat
import listeners.ChatItemListener
import listeners.InputListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OptionsViewHolderTest {
    /**
     * Filled by both listeners in call order: an input selection adds four entries (text, type,
     * value, extra) and an icon click adds one, the message.
     */
    private val taps = mutableListOf<Any?>()
    private val activity = Rows.activity()
    private val holder = OptionsViewHolder(Rows.inflate(activity, R.layout.row_options), false,
        object : InputListener {
            override fun onInputSelected(text: String?, type: Message.MessageType, value: String?, extra: Any?) {
                taps.addAll(listOf(text, type, value, extra))
            }
        },
        object : ChatItemListener {
            override fun onIconClick(message: Message) { taps += message }
            override fun onOpenFile(file: File) {}
        })

    /**
     * A null image is spliced in unquoted, so the JSON holds a real null rather than a string. The
     * empty middle phrase shows how a phrase with no text is handled.
     */
    private fun card(image: String?) = Rows.message("""{"chat_id":"c1","message_type":"text","message_id":"1","message":"Pick one","client_time":1700000000000,
        "meta":{"display_card":{"image":${image?.let { "\"$it\"" }},"phrases":[{"text":"Yes"},{"text":""},{"text":"No"}]}}}""")

    private fun chat(status: Int) = SalesIQChat("c1", "v1", 0L, status)

    @Test
    fun openChatShowsTextTimeImageAndPillsThatSendInput() {
        val png = File.createTempFile("card", ".png")
        // Writes a genuine 8x8 PNG so the image loader has a decodable file URI to load from.
        png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val message = card(png.toURI().toString())
        Rows.inList(activity, holder) { it.bind(chat(2), message) }
        assertEquals(listOf("Pick one", message.formattedTime), listOf(holder.titleView, holder.bodyView).map { it.text.toString() })
        assertEquals(View.VISIBLE, holder.iconView.visibility)
        // Once laid out in the 1080 px list, the image's parent must be exactly the holder's
        // maximum bubble width.
        assertEquals(holder.getMaxBubbleWidth(), (holder.iconView.parent as View).width)
        // The image loads asynchronously, so the test polls and advances the looper until a
        // drawable appears, before anything is clicked.
        Rows.waitUntil { holder.iconView.drawable != null }

        // Three phrases give two pills because the empty phrase gets none, so child 1 is the "No"
        // pill.
        assertEquals(2, holder.optionsLayout.childCount)
        holder.optionsLayout.getChildAt(1).findViewById<View>(R.id.option_clickable)!!.performClick()
        holder.iconView.performClick()
        // The pill tap reports "No" as both text and value, typed WidgetInputDropdown, with a null
        // extra. The icon click then adds the message itself.
        assertEquals(listOf("No", Message.MessageType.WidgetInputDropdown, "No", null, message), taps)
    }

    @Test
    fun pillsOnlyInChatStatusesTwoFiveAndSix() {
        // Statuses 0 to 7 are bound in turn on the same holder, so each bind must also hide pills
        // that the previous bind showed.
        for (status in 0..7) {
            holder.bind(chat(status), card(null))
            assertEquals("status $status", status in listOf(2, 5, 6), holder.optionsLayout.visibility == View.VISIBLE)
        }
    }

    @Test
    fun cardWithoutImageHidesItAndWrapsItsContent() {
        Rows.inList(activity, holder) { it.bind(chat(2), card(null)) }
        assertEquals(View.GONE, holder.iconView.visibility)
        // With no image, the container wraps its content instead of taking the bubble width. The
        // title and pills must still end up with a nonzero width.
        assertEquals(WRAP_CONTENT, holder.containerLayout.layoutParams.width)
        assertTrue(holder.titleView.width > 0 && holder.optionsLayout.width > 0)
    }
}
