/*
 * Carries either a value or a Throwable. Success depends only on whether error is null, and map
 * and the Result bridge move between these forms.
 */
package result

/**
 * The outcome of a library call: its data on success, or the error that stopped it.
 */
class SalesIQResult<out T> private constructor(private val value: T?, val error: Throwable?) {

    val isSuccess: Boolean
        get() = error == null

    /** The call's data; null when it failed. */
    @Suppress("UNCHECKED_CAST")
    val data: T
        get() = value as T

    /**
     * transform runs only on success. A failure passes its error through unchanged, retyped to the
     * new result.
     */
    inline fun <R> map(transform: (T) -> R): SalesIQResult<R> =
        if (isSuccess) success(transform(data)) else failure(error!!)

    companion object {
        fun <T> success(data: T): SalesIQResult<T> = SalesIQResult(data, null)

        fun <T> failure(error: Throwable): SalesIQResult<T> = SalesIQResult(null, error)
    }
}

/**
 * Converts a Kotlin Result and keeps either its value or its exception.
 */
fun <T> Result<T>.asSalesIQResult(): SalesIQResult<T> =
    fold({ SalesIQResult.success(it) }, { SalesIQResult.failure(it) })
