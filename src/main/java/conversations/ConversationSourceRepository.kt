/*
 * Keeps one sync time per chat id in its own preferences file.
 */
package conversations

import android.content.Context
import com.zoho.livechat.android.utils.LiveChatUtil
import result.SalesIQResult

/**
 * Each conversation's sync time: the server time of the last message a sync brought, kept on the
 * device so that the next sync asks only for what came after it.
 */
class ConversationSourceRepository {

    private val preferences
        get() = LiveChatUtil.application?.getSharedPreferences("chat_sync_times", Context.MODE_PRIVATE)

    /**
     * Always a success; the value is null for a null id, an unknown chat or before the provider
     * has started, so an unset time is never read as 0.
     */
    fun getSyncTime(chatId: String?): SalesIQResult<Long?> =
        SalesIQResult.success(chatId?.let { id -> preferences?.takeIf { it.contains(id) }?.getLong(id, 0L) })

    /** A null time forgets the chat's sync time. */
    fun updateTime(chatId: String?, time: Long?) {
        chatId ?: return
        preferences?.edit()?.apply { if (time == null) remove(chatId) else putLong(chatId, time) }?.apply()
    }
}
