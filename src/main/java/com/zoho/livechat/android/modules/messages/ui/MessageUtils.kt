/*
 * Sets a message's text on a row with tappable links.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.text.util.Linkify
import android.widget.TextView

/** Puts a message's text on the chat rows. */
object MessageUtils {

    /** Shows [text] on [textView] with its web links made tappable, alike on both sides of the chat. */
    @JvmStatic
    fun setMessageText(textView: TextView, text: String?, isSelf: Boolean) {
        // Null text shows as empty.
        textView.text = text ?: ""
        // Only web URLs become links, not emails or phone numbers.
        Linkify.addLinks(textView, Linkify.WEB_URLS)
    }
}
