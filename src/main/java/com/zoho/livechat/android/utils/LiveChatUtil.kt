/*
 * Gives the library its Application, reads host settings from one preferences file, looks up chats
 * through ChatDataManager and converts loose values for the chat rows. Everything that needs
 * preferences or the resolver yields null, false, 0 or nothing until ChatProvider has set
 * application.
 */
package com.zoho.livechat.android.utils

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.provider.ChatDataManager

/**
 * The library's static utilities. The host application reaches them through the library's content
 * provider ([com.zoho.livechat.android.provider.ChatProvider]), and its settings through the shared
 * preferences named [SETTINGS], which the host app writes (keys in README.md).
 */
object LiveChatUtil {

    /**
     * Name of the preferences file the host app writes its settings into.
     */
    const val SETTINGS = "chat_settings"

    /**
     * Set by ChatProvider.onCreate when the host app starts; null before that.
     */
    @JvmStatic
    var application: Application? = null

    /**
     * Null while application is unset.
     */
    @JvmStatic
    fun getPreferences(): SharedPreferences? = application?.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)

    @JvmStatic
    fun getScreenName(): String? = getPreferences()?.getString("screen_name", null)

    /** Null while the host app has not set it. */
    @JvmStatic
    fun isReadReceiptEnabled(): Boolean? =
        getPreferences()?.takeIf { it.contains("read_receipts") }?.getBoolean("read_receipts", false)

    @JvmStatic
    fun log(throwable: Throwable?) {
        // Logs under one tag; the message may be null.
        Log.e("ChatLibrary", throwable?.message, throwable)
    }

    // chats
    /** The id under which a proactive (trigger) chat is stored until the chat server gives it one. */
    const val TRIGGER_CHAT_ID = "trigger_temp_chid"

    /**
     * A null id returns null without querying.
     */
    @JvmStatic
    fun getChatFromConvID(convId: String?): SalesIQChat? = convId?.let { ChatDataManager.getChat("CONVID=?", it) }

    /** The chat id (CHATID) of the chat that [chid] names, by its chat id or the chat server's id (RCHATID). */
    @JvmStatic
    fun getChatid(chid: String?): String? = chid?.let { ChatDataManager.getChat("CHATID=? OR RCHATID=?", it, it)?.chid }

    @JvmStatic
    fun getChat(chatId: String?): SalesIQChat? = chatId?.let { ChatDataManager.getChat("CHATID=?", it) }

    /** How long a new chat waits for an operator in the embedded window, from the "embed_waiting_time" setting; 0 for none. */
    @JvmStatic
    fun getEmbedWaitingTime(): Long = getPreferences()?.getLong("embed_waiting_time", 0L) ?: 0L

    /**
     * == true turns a missing preferences file into false.
     */
    @JvmStatic
    fun isMultipleChatsDisabled(): Boolean = getPreferences()?.getBoolean("multiple_chats_disabled", false) == true

    /**
     * True only while a row is stored under TRIGGER_CHAT_ID.
     */
    @JvmStatic
    fun isTriggerChatAvailable(): Boolean = getChat(TRIGGER_CHAT_ID) != null

    /**
     * Deletes that row by CHATID; nothing happens before the provider has started.
     */
    @JvmStatic
    fun deleteTriggerChat() = ChatDataManager.deleteChat(TRIGGER_CHAT_ID)

    /** Forgets the departments that a trigger offered the visitor. */
    @JvmStatic
    fun clearTriggerDepartments() {
        // apply writes in the background, so the removal is seen at once in memory but reaches
        // disk later.
        getPreferences()?.edit()?.remove("trigger_departments")?.apply()
    }

    /** A bot's sender id starts with "bot". */
    @JvmStatic
    fun isBotSender(sender: String?): Boolean = sender?.startsWith("bot", ignoreCase = true) == true

    // view holders
    @JvmStatic
    fun getLong(value: String?): Long = value?.toLongOrNull() ?: 0L

    /**
     * Null becomes an empty string; anything else goes through toString.
     */
    @JvmStatic
    fun getString(value: Any?): String = value?.toString() ?: ""

    /** [size] in bytes, as a short readable size such as "1.2 MB". */
    @JvmStatic
    fun getDisplayFileSize(context: Context, size: String?): String = android.text.format.Formatter.formatShortFileSize(context, getLong(size))

    /** A copy of the drawable [drawableRes] tinted with [color]. */
    @JvmStatic
    fun changeDrawableColor(context: Context, drawableRes: Int, color: Int): android.graphics.drawable.Drawable? =
        context.getDrawable(drawableRes)?.mutate()?.apply { setTint(color) }

    /**
     * False once the activity is finishing or destroyed.
     */
    @JvmStatic
    fun isActivityLive(activity: android.app.Activity): Boolean = !activity.isFinishing && !activity.isDestroyed
}
