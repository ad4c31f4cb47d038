package utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Dates in the names of the files that the chat downloads. */
object DateFormatter {

    /**
     * The name that a message's file is stored under: the message's time, which its numeric id
     * holds, then the file's own name, e.g. "20231114_221320_000_report.pdf".
     */
    fun formatFileKey(fileName: String?, messageId: Long): String =
        SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date(messageId)) + "_" + fileName
}
