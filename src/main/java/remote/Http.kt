/*
 * Sends one request to the chat server and turns the reply into a SalesIQResponse. call builds the
 * URL from the base URL, the screen name and the escaped path, then picks the body: none for GET,
 * a form for POST without files, and multipart with progress for POST with files. write streams
 * the pieces at a fixed length, and read sorts the reply into data or error by its status code and
 * an error key. Any exception along the way becomes an error response that carries the throwable.
 */
package remote

import android.net.Uri
import api.ApiEndpoints
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse
import json.GsonProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The one HTTP path to the chat server at [ApiEndpoints.getBaseUrl]: `/visitor/v2/{screenName}/...`,
 * parameters in the query (GET), as a form, or as multipart fields beside files (POST).
 */
internal object Http {

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

    suspend fun <T> call(
        method: String,
        screenName: String,
        path: List<String>,
        params: List<Pair<String, Any?>>,
        dataType: Type? = null,
        files: List<File>? = null,
        onProgress: ((Int) -> Unit)? = null
    ): SalesIQResponse<T> = withContext(Dispatchers.IO) {
        runCatching {
            val baseUrl = ApiEndpoints.getBaseUrl() ?: throw IllegalStateException("base_url is not set")
            // Null parameters are dropped, and keys and values are form-encoded. Example: (a, "x
            // y") and (b, null) give "a=x+y".
            val query = params.filter { it.second != null }.joinToString("&") { "${encode(it.first)}=${encode(it.second.toString())}" }
            // The screen name is the first path segment, and each segment is escaped with
            // Uri.encode. Only GET appends the query to the URL.
            val url = baseUrl + "/visitor/v2/" + (listOf(screenName) + path).joinToString("/") { Uri.encode(it) } +
                if (method == "GET" && query.isNotEmpty()) "?$query" else ""
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                connection.connectTimeout = 15_000
                connection.readTimeout = 60_000
                if (method == "POST") {
                    if (files.isNullOrEmpty()) write(connection, "application/x-www-form-urlencoded", listOf(query.toByteArray()), null)
                    else {
                        val boundary = "----chat${System.nanoTime()}"
                        // A multipart body carries the parameters as parts of their own, so the
                        // form query is not sent in this case.
                        write(connection, "multipart/form-data; boundary=$boundary", multipart(boundary, params, files), onProgress)
                    }
                }
                read<T>(connection, dataType)
            } finally {
                // Runs whether the request succeeded or threw.
                connection.disconnect()
            }
        }.getOrElse { SalesIQResponse(error = SalesIQResponse.Error(throwable = it)) }
    }

    /** The multipart body's pieces: bytes, and the files between them. */
    private fun multipart(boundary: String, params: List<Pair<String, Any?>>, files: List<File>): List<Any> =
        params.filter { it.second != null }.map {
            "--$boundary\r\nContent-Disposition: form-data; name=\"${it.first}\"\r\n\r\n${it.second}\r\n".toByteArray()
        } + files.flatMap {
            // Every file goes under the field name file, with its own header, its raw bytes and a
            // closing CRLF, before the final boundary.
            listOf(
                "--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"${it.name}\"\r\nContent-Type: application/octet-stream\r\n\r\n".toByteArray(),
                it,
                "\r\n".toByteArray()
            )
        } + "--$boundary--\r\n".toByteArray()

    /** Streams the body with a fixed length, so progress follows what has left for the server. */
    private fun write(connection: HttpURLConnection, contentType: String, pieces: List<Any>, onProgress: ((Int) -> Unit)?) {
        // The fixed length must equal the bytes actually written, so a file must keep its size
        // during the upload.
        val total = pieces.sumOf { if (it is File) it.length() else (it as ByteArray).size.toLong() }
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", contentType)
        connection.setFixedLengthStreamingMode(total)
        var written = 0L
        // Starts at -1, so the first chunk always reports its percent.
        var percent = -1
        connection.outputStream.use { out ->
            val buffer = ByteArray(16 * 1024)
            pieces.forEach { piece ->
                val input = if (piece is File) piece.inputStream() else (piece as ByteArray).inputStream()
                input.use {
                    while (true) {
                        // A read of zero bytes or the end of the stream ends this piece and moves
                        // on to the next.
                        val count = it.read(buffer).takeIf { count -> count > 0 } ?: break
                        out.write(buffer, 0, count)
                        written += count
                        // Progress is reported only when the whole percent changes. Example: with
                        // a total of 200,000 bytes, one 16,384-byte chunk gives 16384*100/200000 =
                        // 8. An empty body never reads a byte, so a total of zero is never divided
                        // by.
                        val now = (written * 100 / total).toInt()
                        if (onProgress != null && now != percent) onProgress(now.also { percent = it })
                    }
                }
            }
        }
    }

    private fun <T> read(connection: HttpURLConnection, dataType: Type?): SalesIQResponse<T> {
        val code = connection.responseCode
        // Error statuses carry their body on errorStream, which may be null, and the body then
        // reads as empty.
        val stream = if (code >= 400) connection.errorStream else connection.inputStream
        val body = stream?.use { input -> ByteArrayOutputStream().also { input.copyTo(it) }.toString("UTF-8") }.orEmpty()
        // A body that is not a JSON object, such as an HTML page, parses as an empty object.
        val json = runCatching { JsonParser.parseString(body).asJsonObject }.getOrElse { JsonObject() }
        val gson = GsonProvider.getGson()
        if (code >= 400 || json.has("error")) {
            // When the body holds no usable error, one is built from the status. Example: a 502
            // with an HTML body gives code 502 and the message "HTTP 502".
            val error = gson.fromJson(json, SalesIQResponse.Error.ErrorResponse::class.java)
                ?.takeIf { it.error != null } ?: SalesIQResponse.Error.ErrorResponse(SalesIQResponse.Error.ErrorResponse.Error(code, "HTTP $code"))
            return SalesIQResponse(error = SalesIQResponse.Error(errorResponse = error))
        }
        // data is parsed only when a dataType is given and is left null otherwise. has_more_data
        // defaults to false.
        return SalesIQResponse(
            data = dataType?.let { gson.fromJson<T>(json.get("data"), it) },
            hasMoreData = json.get("has_more_data")?.asBoolean ?: false
        )
    }
}
