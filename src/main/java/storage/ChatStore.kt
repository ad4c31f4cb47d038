/*
 * Forwards chat id changes to the messages repository.
 */
package storage

import app.messages.MessagesRepository
import com.zoho.livechat.android.utils.LiveChatUtil

/** The stored side of a chat that the chats table does not hold: its messages, kept by the repository. */
object ChatStore {

    /** Moves the messages stored under [previousChatId] to the chat's ids once the chat server has given them. */
    @JvmStatic
    suspend fun updateChatId(previousChatId: String, chatId: String?, rChatId: String?) {
        // With no application registered, the call returns and nothing is moved.
        LiveChatUtil.application?.let { MessagesRepository.getInstance(it).migrateChatId(previousChatId, chatId, rChatId) }
    }
}
