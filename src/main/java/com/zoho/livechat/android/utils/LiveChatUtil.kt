package com.zoho.livechat.android.utils

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log

/**
 * The library's static utilities. The host application reaches them through the library's content
 * provider ([com.zoho.livechat.android.provider.ChatProvider]), and its settings through the shared
 * preferences named [SETTINGS], which the host app writes (keys in README.md).
 */
object LiveChatUtil {

    const val SETTINGS = "chat_settings"

    @JvmStatic
    var application: Application? = null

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
        Log.e("ChatLibrary", throwable?.message, throwable)
    }
}
