/*
 * Callback through which a chat row submits a text, its message type, a value and any extra data.
 */
package listeners

import chat.model.Message

/** Receives the input that a chat row sends on the visitor's behalf, such as a tapped phrase. */
interface InputListener {
    fun onInputSelected(text: String?, type: Message.MessageType, value: String?, extra: Any?)
}
