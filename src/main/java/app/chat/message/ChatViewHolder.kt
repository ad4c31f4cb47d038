package app.chat.message

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import chat.library.R
import chat.model.Message
import com.zoho.livechat.android.models.SalesIQChat
import listeners.InputListener
import theme.ThemeUtil
import utils.ColorUtil

/**
 * The base of the chat rows. [isOutgoing] tells whether the row shows the visitor's own message
 * (the self side) or the other side's.
 */
open class ChatViewHolder(itemView: View, @JvmField var isOutgoing: Boolean) : RecyclerView.ViewHolder(itemView) {

    var inputListener: InputListener? = null

    /** Shows [message] of [chat] on the row; each row adds its own views. */
    open fun bind(chat: SalesIQChat, message: Message) {}

    /** The widest a message bubble may be: three quarters of the screen. */
    fun getMaxBubbleWidth(): Int = itemView.resources.displayMetrics.widthPixels * 3 / 4

    /** The message text's colour and links, as the theme sets them. */
    fun applyTextStyle(textView: TextView) {
        textView.setTextColor(ColorUtil.getColor(textView.context, android.R.attr.textColorPrimary))
        textView.setLinkTextColor(ColorUtil.getColor(textView.context, android.R.attr.colorAccent))
    }

    /** Gives [container] a rounded background of the theme colour [colorAttr]. */
    fun applyContainerColor(container: View, colorAttr: Int) {
        container.background = ColorUtil.createRoundedDrawable(0, ColorUtil.getColor(container.context, colorAttr), ThemeUtil.dpToPx(12f), 0, 0)
    }

    /** Shows the sending state of a message on [icon]: sending, sent, read or failed. */
    fun bindStatusIcon(icon: ImageView, status: Message.MessageStatus, isRead: Boolean) {
        icon.setImageResource(
            when {
                status == Message.MessageStatus.Failure -> R.drawable.msg_status_failed
                status != Message.MessageStatus.Sent -> R.drawable.msg_status_sending
                isRead -> R.drawable.msg_status_read
                else -> R.drawable.msg_status_sent
            }
        )
    }
}
