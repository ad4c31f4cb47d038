/*
 * Wraps a chat server reply. Success is simply the absence of an error. toSalesIQResult turns a
 * reply into a SalesIQResult and casts data unchecked to the caller's type, so a wrong type fails
 * only where the data is used.
 */
package com.zoho.livechat.android.modules.common.data.remote.responses

import com.google.gson.annotations.SerializedName
import result.SalesIQResult

/**
 * A chat server's answer: `{"data": ..., "has_more_data": ...}` on success, or the server's
 * `{"error": {"code": ..., "message": ...}}` (or the throwable of a failed call) in [error].
 */
data class SalesIQResponse<out T>(
    val data: T? = null,
    val error: Error? = null,
    val hasMoreData: Boolean = false
) {

    /**
     * A success may still carry null data.
     */
    val isSuccess: Boolean
        get() = error == null

    data class Error(val errorResponse: ErrorResponse? = null, val throwable: Throwable? = null) {

        data class ErrorResponse(@SerializedName("error") val error: Error?) {
            data class Error(@SerializedName("code") val code: Int, @SerializedName("message") val message: String?)
        }

        /**
         * Prefers the thrown error, then the server's message, then "Unknown error".
         */
        fun toThrowable(): Throwable = throwable ?: Throwable(errorResponse?.error?.message ?: "Unknown error")
    }

    companion object {
        fun failure(throwable: Throwable): SalesIQResponse<Any> = SalesIQResponse(error = Error(throwable = throwable))
    }
}

/** The data is handed on as the type the caller expects. */
@Suppress("UNCHECKED_CAST")
fun <R> SalesIQResponse<*>.toSalesIQResult(): SalesIQResult<R> =
    if (isSuccess) SalesIQResult.success(data as R) else SalesIQResult.failure(error!!.toThrowable())
