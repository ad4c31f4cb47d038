package app.chat.message

import android.view.LayoutInflater
import android.view.View
import chat.model.Message
import com.google.gson.Gson
import com.zoho.livechat.android.ui.activities.ChatActivity
import org.robolectric.Robolectric

/** A chat screen to host the rows under test, and messages read from their JSON as the server sends them. */
object Rows {
    fun activity(): ChatActivity = Robolectric.buildActivity(ChatActivity::class.java).setup().get()

    fun inflate(activity: ChatActivity, layout: Int): View = LayoutInflater.from(activity).inflate(layout, null)

    fun message(json: String): Message = Gson().fromJson(json, Message::class.java)
}
