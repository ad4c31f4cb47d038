package app.chat.message

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import chat.library.R
import chat.model.Message
import com.zoho.livechat.android.models.SalesIQChat
import listeners.ChatItemListener
import listeners.InputListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OptionsViewHolderTest {
    private val inputs = mutableListOf<List<Any?>>()
    private val iconTaps = mutableListOf<Message>()
    private val holder = OptionsViewHolder(
        Rows.inflate(Rows.activity(), R.layout.row_options), false,
        object : InputListener {
            override fun onInputSelected(text: String?, type: Message.MessageType, value: String?, extra: Any?) {
                inputs += listOf(text, type, value, extra)
            }
        },
        object : ChatItemListener {
            override fun onIconClick(message: Message) { iconTaps += message }
            override fun onOpenFile(file: File) {}
        })

    private fun card(image: String?) = Rows.message(
        """{"chat_id":"c1","message_type":"text","message_id":"1","message":"Pick one","client_time":1700000000000,
        "meta":{"display_card":{${image?.let { "\"image\":\"$it\"," } ?: ""}"phrases":[{"text":"Yes"},{"text":""},{"text":"No"}]}}}""")

    private fun chat(status: Int) = SalesIQChat("c1", "v1", 0L, status)

    @Test
    fun openChatShowsTextTimeImageAndPillsThatSendInput() {
        val png = File.createTempFile("card", ".png")
        png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val message = card(png.toURI().toString())
        holder.bind(chat(2), message)

        assertEquals("Pick one", holder.titleView.text.toString())
        assertEquals(message.formattedTime, holder.bodyView.text.toString())
        assertEquals(holder.getMaxBubbleWidth(), holder.containerLayout.layoutParams.width)
        assertEquals(View.VISIBLE, holder.iconView.visibility)
        val deadline = System.currentTimeMillis() + 5000
        while (holder.iconView.drawable == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertNotNull(holder.iconView.drawable)

        assertEquals(2, holder.optionsLayout.childCount)
        (holder.optionsLayout.getChildAt(1) as ViewGroup).findViewById<View>(R.id.option_clickable)!!.performClick()
        assertEquals(listOf(listOf("No", Message.MessageType.WidgetInputDropdown, "No", null)), inputs)

        holder.iconView.performClick()
        assertEquals(listOf(message), iconTaps)
    }

    @Test
    fun pillsOnlyInChatStatusesTwoFiveAndSix() {
        for (status in 0..7) {
            holder.bind(chat(status), card(null))
            val expected = if (status in listOf(2, 5, 6)) View.VISIBLE else View.GONE
            assertEquals("status $status", expected, holder.optionsLayout.visibility)
        }
    }

    @Test
    fun cardWithoutImageHidesItAndWrapsItsContent() {
        holder.bind(chat(2), card(null))
        assertEquals(View.GONE, holder.iconView.visibility)
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, holder.containerLayout.layoutParams.width)
    }
}
