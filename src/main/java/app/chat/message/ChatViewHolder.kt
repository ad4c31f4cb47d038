/*
 * Shared base of the chat message rows: subclasses override bind and buildDownloadUrl, and use the
 * helpers here for bubble width, theme colours, status icons and a file row's action tap.
 * startDownload checks and queues on the caller's thread. It then works with MessagesRepository on
 * a shared IO scope and posts the outcome to the main thread.
 */
package app.chat.message

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.messages.MessagesRepository
import chat.library.R
import chat.model.Message
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import listeners.ChatItemListener
import listeners.InputListener
import theme.ThemeUtil
import utils.ColorUtil
import utils.DateFormatter
import utils.UploadQueue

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
        container.background = ColorUtil.createRoundedDrawable(GradientDrawable.RECTANGLE, ColorUtil.getColor(container.context, colorAttr), ThemeUtil.dpToPx(12f), 0, 0)
    }

    /** Shows the sending state of a message on [icon]: sending, sent, read or failed. */
    fun bindStatusIcon(icon: ImageView, status: Message.MessageStatus, isRead: Boolean) {
        icon.setImageResource(
            when {
                // Failure is checked first, any status but Sent shows sending, and isRead counts
                // only for Sent; Failure with isRead true still shows failed.
                status == Message.MessageStatus.Failure -> R.drawable.msg_status_failed
                status != Message.MessageStatus.Sent -> R.drawable.msg_status_sending
                isRead -> R.drawable.msg_status_read
                else -> R.drawable.msg_status_sent
            }
        )
    }

    /** The icon that offers the download of a file, in the colour of the row's file icons. */
    fun getFileIcon(context: Context, isOutgoing: Boolean, hasComment: Boolean): Drawable? = LiveChatUtil.changeDrawableColor(
        context, R.drawable.ic_file_download, ColorUtil.getColor(context, FileMessageViewHolder2.getTextColorRes(isOutgoing, hasComment))
    )

    /** The URL that a file row downloads [attachment] from; rows without files have none. */
    open fun buildDownloadUrl(chat: SalesIQChat, attachment: Message.Attachment): String? = null

    /**
     * The action tap of a file row. A sent file is queued for download, a failed one is sent again
     * through the repository; [onResult] then gets, on the main thread, whether that went ahead and
     * the message as the repository now holds it.
     */
    fun startDownload(chat: SalesIQChat, message: Message, statusIcon: ImageView, listener: ChatItemListener?, onResult: (Boolean, Message) -> Unit) {
        // Without an Application nothing happens and onResult is never called.
        val application = LiveChatUtil.application ?: return
        val attachment = message.attachment
        val url = attachment?.let { buildDownloadUrl(chat, it) }
        // The base buildDownloadUrl returns null, so a row that does not override it never queues
        // and can only retry a failed message.
        val queued = message.status == Message.MessageStatus.Sent && url != null
        if (queued) {
            // The two !! hold because queued needs url and url needs attachment; a message id that
            // is not a number goes on as 0.
            UploadQueue.enqueue(message.chatId, message.id, url!!, DateFormatter.formatFileKey(attachment!!.fileName, LiveChatUtil.getLong(message.id)), attachment.size)
        }
        // Any other status keeps its current icon.
        if (queued || message.status == Message.MessageStatus.Failure) statusIcon.setImageResource(R.drawable.ic_file_loading)
        scope.launch {
            val repository = MessagesRepository.getInstance(application)
            // && binds before ||, so done is true for a queued download, or for a failed message
            // whose retry call returned a success result.
            val done = queued || message.status == Message.MessageStatus.Failure && repository.retrySendingMessage(message.chatId, message.id).isSuccess
            // Falls back to the message passed in when the list fails or lacks its id.
            val now = repository.getMessagesList(null, message.chatId).data?.find { it.id == message.id } ?: message
            // The scope runs on IO threads, so the callback goes to the main looper before it
            // touches views.
            mainThread.post { onResult(done, now) }
        }
    }

    private companion object {
        /**
         * Shared by all rows; SupervisorJob keeps one failing launch from cancelling the rest, and
         * nothing here cancels the scope.
         */
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val mainThread = Handler(Looper.getMainLooper())
    }
}
