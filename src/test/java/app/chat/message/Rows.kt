package app.chat.message

import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.messages.MessagesRepository
import chat.model.Message
import chat.model.UploadFileType
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.net.URL
import java.time.Duration

/** A chat screen to host the rows under test, messages as the server sends them, and files that the chat server holds. */
object Rows {
    fun activity(): ChatActivity = Robolectric.buildActivity(ChatActivity::class.java).setup().get()

    fun inflate(activity: ChatActivity, layout: Int): View = LayoutInflater.from(activity).inflate(layout, null)

    fun message(json: String): Message = Gson().fromJson(json, Message::class.java)

    /** The library started, pointed at the chat server on [port]; frames only as the clock moves (the spinners run forever). */
    fun start(port: Int): MessagesRepository {
        ShadowChoreographer.setPaused(true)
        Robolectric.setupContentProvider(ChatProvider::class.java, "chat.library.provider")
        setBaseUrl(port)
        return MessagesRepository.getInstance(LiveChatUtil.application!!)
    }

    fun setBaseUrl(port: Int) = LiveChatUtil.getPreferences()!!.edit().putString("screen_name", "shop").putString("base_url", "http://127.0.0.1:$port").commit()

    /** Shows [holder] as the one row of a list, so that it has a position, as rows do on screen. */
    fun <H : RecyclerView.ViewHolder> inList(activity: ChatActivity, holder: H, bind: (H) -> Unit): H {
        val list = RecyclerView(activity)
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = object : RecyclerView.Adapter<H>() {
            override fun getItemCount() = 1
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = holder
            override fun onBindViewHolder(holder: H, position: Int) = bind(holder)
        }
        activity.setContentView(list)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return holder
    }

    fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
            // The clock moves too, so that frames run: a pending layout's barrier holds the posts behind it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    fun ImageView.drawableRes() = shadowOf(drawable).createdFromResId

    /** [bytes] sent as a file to the chat server, and the attachment that it now serves them under. */
    fun upload(repository: MessagesRepository, port: Int, bytes: ByteArray): Message.Attachment {
        val file = File(LiveChatUtil.application!!.cacheDir, "talk.mp3").apply { writeBytes(bytes) }
        val conversation = "upload-${System.nanoTime()}"
        runBlocking {
            repository.sendMessage(null, conversation, conversation, "1", null, Message.MessageType.File, Message.Attachment(fileName = file.name, size = file.length()),
                Message.Extras(localFilePath = file.path, localFileSize = file.length(), uploadFileType = UploadFileType.File), null, null, false)
        }
        val held = JsonParser.parseString(URL("http://127.0.0.1:$port/visitor/v2/shop/conversations/$conversation/messages").readText())
        val url = held.asJsonObject["data"].asJsonArray[0].asJsonObject["attachment"].asJsonObject["url"].asString
        return Message.Attachment(fileName = "talk.mp3", size = bytes.size.toLong(), url = url)
    }

    private var lastId = System.currentTimeMillis()

    fun fileMessage(chatId: String, status: Message.MessageStatus, attachment: Message.Attachment, extras: Message.Extras? = null, comment: String? = null) =
        Message(null, "conv-$chatId", chatId, Message.MessageType.File, status, (++lastId).toString(), comment = comment, attachment = attachment, extras = extras)
}
