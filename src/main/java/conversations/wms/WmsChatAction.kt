/*
 * Reuses InfoMessageType's values as keys, so an action and its info type share one string.
 */
package conversations.wms

import chat.model.Message.InfoMessage.InfoMessageType

/** The modules of an info event that [WmsConversationsEventsHandler.onInfoMessage] acts on, by their wire strings. */
enum class WmsChatAction(val key: String) {
    ReOpen(InfoMessageType.ReOpen.value),
    AcceptTransfer(InfoMessageType.AcceptTransfer.value),
    AcceptForward(InfoMessageType.AcceptForward.value),
    AddSupportRepresentative(InfoMessageType.AddSupportRepresentative.value),
    ForwardSupport(InfoMessageType.ForwardSupport.value),
    JoinSupport(InfoMessageType.JoinSupport.value),
    /**
     * The one key given as a literal, with no InfoMessageType value used.
     */
    UpdateChatParticipant("UPDATE_CHAT_PARTICIPANT"),
    TransferChat(InfoMessageType.Transfer.value),
    Missed(InfoMessageType.MissedChat.value)
}
