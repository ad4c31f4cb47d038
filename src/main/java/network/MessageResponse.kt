package network

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/** A message as the chat server returns it. */
data class MessageResponse(
    @SerializedName("id") val id: String?,
    @SerializedName("uid") val uid: String?,
    @SerializedName("time") val time: Long,
    @SerializedName("client_time") val clientTime: Long?,
    @SerializedName("type") val type: String?,
    @SerializedName("msg") val message: String?,
    @SerializedName("sender") val sender: String?,
    @SerializedName("display_name") val displayName: String?,
    @SerializedName("attachment") val attachment: JsonElement?,
    @SerializedName("responded_message") val respondedMessage: String?
)
