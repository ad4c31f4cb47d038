/*
 * Holds one Gson instance that the mappers and the HTTP client share.
 */
package json

import com.google.gson.Gson

/** The library's one Gson instance. */
object GsonProvider {

    private val gson = Gson()

    @JvmStatic
    fun getGson(): Gson = gson
}
