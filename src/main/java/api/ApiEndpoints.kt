/*
 * Gives the chat server's base URL from the host settings, with any trailing slashes removed.
 */
package api

import com.zoho.livechat.android.utils.LiveChatUtil

object ApiEndpoints {

    /** The chat server's address, from the host app's "base_url" setting; null while unset. */
    @JvmStatic
    fun getBaseUrl(): String? = LiveChatUtil.getPreferences()?.getString("base_url", null)?.trimEnd('/')
}
