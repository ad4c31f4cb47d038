/*
 * Names each kind of upload; Gson reads and writes the lowercase names in SerializedName, not the
 * constant names.
 */
package chat.model

import com.google.gson.annotations.SerializedName

/**
 * The kind of content a message sends: its text, or the kind of file it uploads.
 */
enum class UploadFileType {
    @SerializedName("text")
    Text,
    @SerializedName("image")
    Image,
    @SerializedName("audio")
    Audio,
    @SerializedName("video")
    Video,
    @SerializedName("file")
    File
}
