/*
 * A concurrent map lets any thread store, find or cancel an upload's job.
 */
package uploads

import kotlinx.coroutines.Job
import java.util.concurrent.ConcurrentHashMap

/** The jobs of uploads in progress, keyed "chatId_clientMessageId". */
object UploadManager {

    val uploadJobs = ConcurrentHashMap<String, Job>()
}
