/*
 * Sends debug properties through Http.call as a POST with a "logs" part, typed Unit.
 */
package debug

import remote.Http

/** Sends the library's debug log entries to the chat server. */
class DataSourceRepository {

    suspend fun logDebugApi(screenName: String, vararg properties: Pair<String, String>) {
        Http.call<Unit>("POST", screenName, listOf("logs"), properties.toList())
    }
}
