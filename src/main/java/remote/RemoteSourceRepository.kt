/*
 * Wraps the chat server's message endpoints. Each method passes an HTTP verb, the screen name, the
 * path segments and the request pairs to Http.call, which returns the parsed response. Calls that
 * read messages pass messagesType, so the reply is read as a list of MessageResponse. Calls that
 * only write pass no type and get a Unit response. Nothing is kept between calls.
 */
package remote

import chat.model.UploadFileType
import com.google.gson.reflect.TypeToken
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse
import network.MessageResponse
import java.io.File

/** The chat server's message calls. */
class RemoteSourceRepository {

    /**
     * An anonymous TypeToken subclass keeps the generic argument that erasure would otherwise
     * drop, so the list's element type reaches the JSON parsing. One instance serves both list
     * reads.
     */
    private val messagesType = object : TypeToken<List<MessageResponse>>() {}.type

    /** Sends a message; with files, a multipart upload whose progress goes to [onProgressChange]. */
    suspend fun sendMessage(
        screenName: String,
        conversationId: String,
        clientMessageId: String,
        deviceInfo: String,
        deviceTime: Long,
        text: String?,
        respondedMessage: String?,
        files: List<File>?,
        fileName: String?,
        fileType: UploadFileType,
        mimeType: String?,
        onProgressChange: (String, Int?) -> Unit
    ): SalesIQResponse<Unit> = Http.call(
        "POST", screenName, listOf("conversations", conversationId, "messages"),
        listOf(
            "client_message_id" to clientMessageId, "device_info" to deviceInfo, "device_time" to deviceTime,
            "msg" to text, "responded_message" to respondedMessage, "file_name" to fileName,
            "file_type" to fileType.name.lowercase(), "mime_type" to mimeType
        ),
        files = files,
        onProgress = { onProgressChange(clientMessageId, it) }
    )

    /** At most [limit] messages between the times; "bottom" takes the latest ones. */
    suspend fun getMessages(screenName: String, conversationId: String, limit: Int, fromTime: Long?, toTime: Long?, position: String?): SalesIQResponse<List<MessageResponse>> =
        Http.call(
            "GET", screenName, listOf("conversations", conversationId, "messages"),
            listOf("limit" to limit, "from_time" to fromTime, "to_time" to toTime, "position" to position), messagesType
        )

    /**
     * Messages here are addressed by zldt under the proactive path rather than by a conversation,
     * and no request pairs are sent.
     */
    suspend fun getProactiveMessages(screenName: String, zldt: String): SalesIQResponse<List<MessageResponse>> =
        Http.call("GET", screenName, listOf("proactive", zldt, "messages"), emptyList(), messagesType)

    suspend fun readMessage(screenName: String, conversationId: String?, messageUId: String): SalesIQResponse<Unit> =
        Http.call("POST", screenName, listOf("reads"), listOf("conversation_id" to conversationId, "message_uid" to messageUId))
}
