/*
 * Maps SalesIQChat objects to and from rows of the chats table through the content resolver.
 * saveChat updates by conversation or chat id and inserts when nothing matched, and getChat builds
 * a chat from the first matching row. The queue position lives in QueueUtil, not in a column.
 */
package com.zoho.livechat.android.provider

import android.content.ContentValues
import android.database.Cursor
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.provider.ChatContract.ChatTable
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.QueueUtil

/** Reads and writes the chats table through the library's content provider. */
object ChatDataManager {

    /**
     * Null until ChatProvider.onCreate sets the application; until then every call does nothing or
     * returns null.
     */
    private val resolver get() = LiveChatUtil.application?.contentResolver

    /** Saves the chat over the row of its CONVID (its CHATID when it has none), or as a new row. */
    @JvmStatic
    fun saveChat(chat: SalesIQChat) {
        val values = ContentValues().apply {
            put("CONVID", chat.convID)
            put("CHATID", chat.chid)
            put("RCHATID", chat.rchatid)
            put("VISITORID", chat.visitorid)
            put("STATUS", chat.status)
            put("DEPTID", chat.deptid)
            put("VISITID", chat.visitid)
            put("WAITING_TIMER_START_TIME", chat.waitingTimerStartTime)
            put("INTIME", chat.intime)
            put("QUESTION", chat.question)
            put("LASTMSGTIME", chat.lastmsgtime)
            put("ATTENDER", chat.attender)
            put("ATTENDER_ID", chat.attenderid)
            put("ATTENDER_EMAIL", chat.attenderEmail)
        }
        // Runs before the resolver check, so the position is kept even when nothing is written.
        chat.chid?.let { QueueUtil.savePosition(it, chat.queuePosition) }
        val resolver = resolver ?: return
        // A chat with convID "c1" is matched on CONVID; with no convID it is matched on CHATID.
        val (column, key) = if (chat.convID != null) "CONVID" to chat.convID else "CHATID" to chat.chid
        // With no key nothing is updated, so the chat is inserted; a key shared by several rows
        // updates them all.
        val updated = key?.let { resolver.update(ChatTable.CONTENT_URI, values, "$column=?", arrayOf(it)) } ?: 0
        if (updated == 0) resolver.insert(ChatTable.CONTENT_URI, values)
    }

    /** Sets the given columns of the chat whose CHATID is [chatId]. */
    @JvmStatic
    fun updateChat(chatId: String?, values: ContentValues) {
        // A null chatId returns before any update.
        resolver?.update(ChatTable.CONTENT_URI, values, "CHATID=?", arrayOf(chatId ?: return))
    }

    @JvmStatic
    fun deleteChat(chatId: String) {
        resolver?.delete(ChatTable.CONTENT_URI, "CHATID=?", arrayOf(chatId))
    }

    /** The first chat that the selection finds, or null. */
    @JvmStatic
    fun getChat(selection: String, vararg args: String): SalesIQChat? =
        resolver?.query(ChatTable.CONTENT_URI, null, selection, args, null)?.use { if (it.moveToFirst()) it.toChat() else null }

    /**
     * Reads only the cursor's current row, which getChat moves to first inside use, so the cursor
     * is closed afterwards.
     */
    private fun Cursor.toChat(): SalesIQChat {
        // Throws when a column is missing; a NULL number column reads as 0.
        fun text(column: String) = getString(getColumnIndexOrThrow(column))
        fun number(column: String) = getLong(getColumnIndexOrThrow(column))
        return SalesIQChat(text("CONVID"), text("CHATID"), text("VISITORID"), number("INTIME"), number("STATUS").toInt()).also {
            it.rchatid = text("RCHATID")
            it.deptid = text("DEPTID")
            it.visitid = text("VISITID")
            it.question = text("QUESTION")
            it.lastmsgtime = number("LASTMSGTIME")
            it.waitingTimerStartTime = number("WAITING_TIMER_START_TIME")
            it.attender = text("ATTENDER")
            it.attenderid = text("ATTENDER_ID")
            it.attenderEmail = text("ATTENDER_EMAIL")
            // Taken from QueueUtil; -1 when it holds no position for the chat.
            it.queuePosition = QueueUtil.positions[it.chid] ?: -1
        }
    }
}
