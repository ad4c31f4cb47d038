/*
 * Callbacks from chat rows: the message when its icon is tapped, and a file to open.
 */
package listeners

import chat.model.Message
import java.io.File

/** Receives the taps on chat rows that the chat screen handles. */
interface ChatItemListener {
    fun onIconClick(message: Message)

    fun onOpenFile(file: File)
}
