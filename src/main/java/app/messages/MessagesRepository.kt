/*
 * Keeps chat messages in step between a local message store and the remote messaging API, turning
 * stored entities into Message objects with the shared Gson. A send first inserts a pending row,
 * then calls the remote source, then marks that row Sent or Failure; a retry goes through the same
 * path without inserting again. Syncing fetches a page from the server, stores it and updates the
 * conversation's sync times, clearing and restarting once when a stored sync time meets more data.
 * Transfer progress lives in one in-memory StateFlow keyed by chat id, and one instance is shared
 * through getInstance.
 */
package app.messages

import android.app.Application
import chat.model.Message
import chat.model.UploadFileType
import chat.model.MessageProgress
import chat.model.SyncMessagesResult
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse
import com.zoho.livechat.android.modules.common.data.remote.responses.toSalesIQResult
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.utils.LiveChatUtil
import config.UserConfig
import conversations.ConversationSourceRepository
import debug.DataSourceRepository
import domain.MessagesRepositoryContract
import extensions.fromJsonSafely
import extensions.isGreaterThan
import extensions.isNotNull
import extensions.isNull
import extensions.orDefault
import json.GsonProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import local.MessagesLocalDataSource
import mappers.toLocalMessageEntities
import mappers.toMessage
import mappers.toMessageEntities
import mappers.toMessageEntity
import mappers.toMessages
import network.MessageResponse
import remote.RemoteSourceRepository
import result.SalesIQResult
import result.asSalesIQResult
import scopes.SDKConfig
import time.ServerTimeUtil
import uploads.UploadManager
import java.io.File
import kotlin.coroutines.coroutineContext

/**
 * Each public method either forwards to the local data source or pairs it with a remote call.
 * Results come back wrapped in SalesIQResult, so failures are returned as values rather than
 * thrown.
 */
class MessagesRepository private constructor(private val application: Application) : MessagesRepositoryContract {

    /**
     * Maps a chat id to the progress entries of its messages. The held map is only ever replaced,
     * never changed in place, so collectors of the StateFlow see each update as a new value.
     */
    private val progressFlow by lazy { MutableStateFlow(HashMap<String, List<MessageProgress>>()) }

    /**
     * Every source below is created lazily on first use, so constructing the singleton does not
     * build them.
     */
    private val repository by lazy { MessagesLocalDataSource() }

    private val remoteSource by lazy { RemoteSourceRepository() }

    private val conversationSource by lazy { ConversationSourceRepository() }

    private val dataSource by lazy { DataSourceRepository() }

    private val userConfig by lazy { UserConfig.getInstance(application) }

    /**
     * Read through a getter on each access rather than stored, so every launch uses whatever scope
     * SDKConfig returns at that moment.
     */
    private val scope: CoroutineScope
        get() = SDKConfig.scope()

    /**
     * Also a getter, so every serialisation uses the instance GsonProvider currently returns.
     */
    private val gson: Gson
        get() = GsonProvider.getGson()

    override suspend fun clearMessageCache(): SalesIQResult<Unit> {
        return repository.clearMessageCache()
    }

    override suspend fun updateRespondedMessage(
        chatId: String,
        messageId: String,
        respondedMessage: Message.RespondedMessage?
    ): SalesIQResult<Unit> {
        // A null respondedMessage is still passed through toJson, so the stored value is whatever
        // Gson produces for null.
        return repository.updateRespondedMessage(chatId, messageId, gson.toJson(respondedMessage))
    }

    override suspend fun sendMessage(
        acknowledgementKey: String?,
        chatId: String,
        encryptedConversationId: String,
        clientMessageId: String,
        text: String?,
        messageType: Message.MessageType,
        attachment: Message.Attachment?,
        extras: Message.Extras?,
        respondedMessage: Message.RespondedMessage?,
        files: List<File>?,
        isRetry: Boolean
    ): SalesIQResult<Unit> {

        // A missing screen name stops the send before any local row is written, so no pending
        // message appears in that case.
        val screenName = userConfig.getScreenName()

        // Handed to the remote call so that upload progress for this message feeds the shared
        // progress map under this chat id.
        val onProgressChange = { messageId: String, progress: Int? ->
            updateDataTransferProgress(chatId, messageId, progress)
        }

        if (screenName == null) {
            val error = Throwable("screenName must not be null for sendMessage()")
            return SalesIQResponse.failure(logDebugApi(error)).toSalesIQResult()
        }

        // On a retry the row already exists, so it is not inserted again and only the network part
        // runs.
        if (!isRetry) {
            val hasAttachment = attachment.isNotNull() || !files.isNullOrEmpty()

            val status = when {
                hasAttachment -> {
                    // Files of 50,000,000 bytes or more start out as Failure. For example, a
                    // localFileSize of 60,000,000 gives Failure, while 2,000,000 gives Uploading.
                    // A missing size counts as 0, which also gives Uploading. The network send
                    // below is still attempted in both cases.
                    val isLargeFile = (extras?.localFileSize).orDefault(0L) >= 50000000L
                    if (isLargeFile) Message.MessageStatus.Failure else Message.MessageStatus.Uploading
                }
                else -> Message.MessageStatus.Sending
            }

            // The pending row stores clientMessageId as its timestamp and time, which is the id
            // the status updates below look up.
            insertPendingMessage(acknowledgementKey, chatId, encryptedConversationId, clientMessageId, text, messageType, status, attachment, extras, respondedMessage)
        }

        // Explicit files take priority. Without them, a local path in extras becomes a one-element
        // list, and with neither the upload list is null.
        val uploadFiles = files ?: extras?.localFilePath?.let { listOf(File(it)) }

        val deviceInfo = userConfig.getDeviceInfo()

        val deviceTime = userConfig.getDeviceTime()

        // Upload type falls back to Text when extras give none, and the responded message goes
        // over the wire as JSON.
        val response = remoteSource.sendMessage(screenName, encryptedConversationId, clientMessageId, deviceInfo, deviceTime, text, respondedMessage?.let { gson.toJson(it) }, uploadFiles, attachment?.fileName, extras?.uploadFileType ?: UploadFileType.Text, attachment?.type, onProgressChange)

        if (response.isSuccess) {
            // The transfer is over, so its progress entry is dropped
            if ((attachment ?: files ?: extras?.localFilePath) != null) {
                updateDataTransferProgress(chatId, clientMessageId, null)
            }
            // The status change is made in the local store, so observers of the message flows see
            // Sent once the server accepts the message.
            repository.updateStatus(chatId, clientMessageId, Message.MessageStatus.Sent)
        }

        if (!response.isSuccess) {
            // Fallback error for a failed response without one; not used further
            response.error ?: SalesIQResponse.Error(
                errorResponse = SalesIQResponse.Error.ErrorResponse(SalesIQResponse.Error.ErrorResponse.Error(-1, "Error is null"))
            )
            // Any unsuccessful response, whatever its error, leaves the row marked Failure so it
            // can later be passed to retrySendingMessage.
            repository.updateStatus(chatId, clientMessageId, Message.MessageStatus.Failure)
        }

        return response.toSalesIQResult()
    }

    /**
     * The list from the store is converted in one pass. A failed read stays a failure, because map
     * only touches the data.
     */
    override suspend fun getLastMessagesList(): SalesIQResult<List<Message>> {
        return repository.getLastMessages().map { list ->
            list.toMessages(application, gson)
        }
    }

    override fun getMessagesFlow(acknowledgementKey: String?, chatId: String): SalesIQResult<Flow<List<Message>>> {
        // The mapping is applied to each emission, so every list the store emits reaches callers
        // already converted to Message.
        return repository.getMessagesFlow(acknowledgementKey, chatId).map { flow ->
            flow.map { entities -> entities.toMessages(application, gson) }
        }
    }

    override suspend fun getMessagesList(acknowledgementKey: String?, chatId: String?): SalesIQResult<List<Message>> {
        return repository.getMessagesList(acknowledgementKey, chatId).map { list ->
            list.toMessages(application, gson)
        }
    }

    override suspend fun updateReadReceipt(chatId: String, messageId: String?, status: Boolean?): SalesIQResult<Unit> {
        return repository.updateReadReceipt(chatId, messageId, status)
    }

    override suspend fun addMessage(message: Message, addPreviousMessageTime: Boolean): SalesIQResult<Unit> {
        val messageEntity = message.toMessageEntity(gson)
        // The flag is passed straight to the store, which decides how the previous message time is
        // applied.
        return repository.addMessage(messageEntity, addPreviousMessageTime)
    }

    override suspend fun deleteMessages(chatId: String, conversationId: String?): SalesIQResult<Unit> {

        // Ids of the messages whose local file was deleted
        val messageIds = mutableListOf<String>()

        // Only media types can own a local file, so only Video, Audio, File and Image rows are
        // read.
        val messages = repository.getMessagesByTypes(chatId, conversationId, listOf(Message.MessageType.Video, Message.MessageType.Audio, Message.MessageType.File, Message.MessageType.Image)).toMessages(application, gson)

        // A missing or zero size means there is no downloaded copy, and such messages are left
        // alone.
        val filteredMessages = messages.filter { (it.extras?.localFileSize ?: 0L) > 0L }

        filteredMessages.forEach { message ->
            message.extras?.localFilePath?.let {
                // A row is only removed when its file was actually deleted. If deletion fails, the
                // row stays in the store, and if nothing matches, an empty id list is passed.
                val isDeleted = File(it).delete()
                if (isDeleted) messageIds.add(message.id)
            }
        }

        return repository.deleteMessagesById(chatId, messageIds)
    }

    override suspend fun updateExtras(chatId: String, messageId: String, extras: Message.Extras?): SalesIQResult<Unit> {
        // Extras are stored as JSON, and null extras are passed on as null.
        return repository.updateExtras(chatId, messageId, extras?.let { gson.toJson(it) })
    }

    override suspend fun getAllMessagesFlow(): SalesIQResult<Flow<List<Message>>> {
        return repository.getAllMessagesFlow().map { flow ->
            flow.map { entities -> entities.toMessages(application, gson) }
        }
    }

    override suspend fun getMessagesFlowByType(acknowledgementKey: String?, chatId: String?, type: Message.MessageType): SalesIQResult<Flow<List<Message>>> {
        // Conversion happens per emission, just as in getMessagesFlow.
        return repository.getMessagesFlowByType(acknowledgementKey, chatId, type).map { flow ->
            flow.map { entities -> entities.toMessages(application, gson) }
        }
    }

    override suspend fun isMessageExists(chatId: String, messageType: Message.MessageType): SalesIQResult<Boolean> {
        // The method reports true when the store counts one or more messages of this type in the
        // chat. A failed count stays a failure.
        return repository.getMessagesCount(chatId, messageType).map { it.isGreaterThan(0) }
    }

    override suspend fun readMessage(conversationId: String?, messageUId: String): SalesIQResult<Unit> {

        val screenName = userConfig.getScreenName()

        // Only an explicit true counts as enabled, so a null result from LiveChatUtil disables
        // read receipts here.
        val isReadReceiptEnabled = LiveChatUtil.isReadReceiptEnabled() == true

        if (screenName == null || !isReadReceiptEnabled) {
            // When the screen name is missing, that message wins even if read receipts are also
            // disabled.
            val message = when {
                screenName == null -> "Screen Name must not be Null for readMessage()"

                else -> "Message (ID - $messageUId) cannot be read as the Read receipts feature was disabled"
            }

            return SalesIQResult.failure(logDebugApi(Throwable(message)))
        }

        val remoteResponse = remoteSource.readMessage(screenName, conversationId, messageUId)

        // The message is marked read in the local store whatever the remote call returned, while
        // the caller still receives the remote outcome.
        repository.readMessage(null, conversationId, messageUId, true)

        return remoteResponse.toSalesIQResult()
    }

    override suspend fun getLastMessage(acknowledgementKey: String?, chatId: String?, searchWithOperatorMessages: Boolean?): SalesIQResult<Message?> {

        // The acknowledgement key takes priority. When it is present, chatId is ignored, and only
        // when it is null is the chat id used. The flag chooses between the lookup variant that
        // includes operator messages and the plain one.
        val messageEntity = when {
            acknowledgementKey == null -> {
                when {
                    chatId == null -> {
                        val error = Throwable("Both acknowledgement key and chat Id cannot be null for getLastMessage()")

                        return SalesIQResult.failure(logDebugApi(error))
                    }

                    searchWithOperatorMessages == true -> repository.getLastMessageWithOperatorsByChatId(chatId)

                    else -> repository.getLastMessageByChatId(chatId)
                }
            }

            searchWithOperatorMessages == true -> repository.getLastMessageWithOperatorsByAcknowledgementKey(acknowledgementKey)

            else -> repository.getLastMessageByAcknowledgementKey(acknowledgementKey)
        }

        // The result is null when the store found no row.
        return messageEntity.map { it?.toMessage(application, gson) }
    }

    override suspend fun deleteAllMessages(chatId: String): SalesIQResult<Unit> {
        return repository.deleteAllMessages(chatId)
    }

    override suspend fun deleteMessage(chatId: String, messageId: String): SalesIQResult<Unit> {

        // Only the entity's data is taken, so a failed lookup acts like a missing row and the
        // delete below still runs.
        val messageEntity = repository.getMessageEntity(null, chatId, null, messageId = messageId).data

        // The outcome of deleting the file is ignored, and the row is removed either way.
        messageEntity?.toMessage(application, gson)?.extras?.localFilePath?.let { path ->
            File(path).delete()
        }

        return repository.deleteMessage(chatId, messageId)
    }

    override suspend fun getTempChatIdOrNull(acknowledgementKey: String?): SalesIQResult<String?> {
        return kotlin.runCatching {
            // The three chat ids checked here mark a chat that has not yet received a real id, and
            // the first matching entity wins. If getEntities throws, runCatching turns that into a
            // failed result.
            repository.getEntities(acknowledgementKey).firstOrNull { it.chatId == "temp_chid" || it.chatId == "trigger_temp_chid" || it.chatId == "proactive_chid" }?.chatId
        }.asSalesIQResult()
    }

    override suspend fun removeInlineFormButton(chatId: String): SalesIQResult<Unit> {

        var formMessage: Message? = null

        // Only the first emission of the flow and its first inline form are used. That message is
        // rewritten as Text with isFormMessage false.
        val entities = repository.getMessagesFlowByType(null, chatId, Message.MessageType.InlineForm)

        if (entities.isSuccess) {
            // firstOrNull on the Flow suspends until the store emits its first list, then stops
            // collecting.
            val formEntities = entities.data.firstOrNull()

            val formMeta = if (formEntities != null) {
                val meta = if (formEntities.isNotEmpty()) {
                    formMessage = formEntities.firstOrNull()?.toMessage(application, gson)
                    // The meta is round-tripped through JSON into a fresh Message.Meta so that
                    // copy can produce a changed instance.
                    gson.fromJsonSafely(gson.toJson(formMessage?.meta), Message.Meta::class.java)
                } else {
                    null
                }
                meta?.copy(isFormMessage = false)
            } else {
                null
            }

            if (formMessage != null) {
                val messageEntity = formMessage.copy(messageType = Message.MessageType.Text, meta = formMeta).toMessageEntity(gson)

                // The rewritten entity keeps the form message's identity, so it goes to the store
                // as that same message, now of type Text.
                repository.addMessage(messageEntity)
            }
        }

        // The result mirrors the flow lookup: success with Unit, or its failure. The write above
        // is not reflected in it.
        return entities.map { }
    }

    override suspend fun addMessages(messages: List<Message>, isTypingMessages: Boolean?): SalesIQResult<Unit> {

        messages.toMessageEntities(gson).forEach { messageEntity ->
            var entity = messageEntity

            // Each message looks up the chat's current last message at the moment it is handled,
            // and carries over that message's previousMessageTime unless the value is the -1
            // marker.
            val currentMessageEntity = repository.getLastMessageByChatId(messageEntity.chatId).data

            currentMessageEntity?.metaEntity?.previousMessageTime?.takeIf { it != -1L }?.let { previousMessageTime ->
                entity = entity.copy(metaEntity = entity.metaEntity.copy(previousMessageTime = previousMessageTime))
            }

            // When isTypingMessages is given, listener becomes its negation. For example, true
            // gives listener false, and null leaves the mapped value unchanged.
            isTypingMessages?.let { entity = entity.copy(listener = !it) }

            repository.insertMessage(entity, true)
        }

        // Success is returned no matter what the individual inserts returned.
        return SalesIQResult.success(Unit)
    }

    override suspend fun retrySendingMessage(chatId: String, clientMessageId: String): SalesIQResult<Boolean> {
        // Result value tells whether the file is too large to be sent
        var isFileSizeLimitExceeded = false

        return kotlin.runCatching {
            val result = repository.getMessageEntity(null, chatId, null, messageId = clientMessageId)

            if (result.isSuccess) {
                val entity = result.data

                val isMessageFile = entity?.file.isNotNull()

                // A stored attachment means the retry has to upload again, so the row goes back to
                // Uploading; otherwise it goes back to Sending.
                val updatedStatus = if (isMessageFile) Message.MessageStatus.Uploading else Message.MessageStatus.Sending

                updateMessageStatus(chatId, clientMessageId, updatedStatus)

                if (isMessageFile) {
                    // The current coroutine's job is registered under a key of the form
                    // chatId_clientMessageId, for example "c1_42", which UploadManager.uploadJobs
                    // then holds.
                    UploadManager.uploadJobs["${chatId}_$clientMessageId"] = coroutineContext.job
                }

                // Without a conversation id there is nothing to send to, so the status change
                // above is the only effect in that case.
                if (entity.isNotNull() && entity?.conversationId.isNotNull()) {
                    val message = entity!!.toMessage(application, gson)

                    // This uses the same 50,000,000-byte threshold as sendMessage. For example,
                    // 55,000,000 bytes sets the flag, and the send is still called.
                    if ((message.extras?.localFileSize).orDefault(0L) >= 50000000L) {
                        isFileSizeLimitExceeded = true
                    }

                    // Files are passed as null with isRetry true, so sendMessage falls back to the
                    // local path in extras and inserts no new row. Its result is not checked here.
                    sendMessage(message.acknowledgementKey, chatId, message.conversationId!!, clientMessageId, message.message, message.messageType, message.attachment, message.extras, message.respondedMessage, null, true)
                }
            }

            isFileSizeLimitExceeded
        }.asSalesIQResult()
    }

    override suspend fun syncMessages(acknowledgementKey: String?, conversationId: String?, chatId: String?, rChatId: String?, fromTime: Long?, toTime: Long?, isProactiveChat: Boolean, isInitialCall: Boolean, isRecursiveCall: Boolean): SalesIQResult<SyncMessagesResult> {

        val screenName = userConfig.getScreenName()

        var syncTime: Long? = null

        // This is the page size asked of the server, and it is also the bound used for the size
        // check in the returned result.
        val messagesLimit = 99

        // A stored sync time is only read for the first, non-proactive call. Otherwise syncTime
        // stays null, and fromTime drives the request.
        if (isInitialCall && !isProactiveChat) {
            syncTime = conversationSource.getSyncTime(chatId).data
        }

        val response = when {
            screenName.isNullOrEmpty() -> {
                val missingVariables = mutableListOf<Pair<Any?, String>>()
                // zldt is listed alongside screenName only for proactive chats that lack it, which
                // makes the reported names match what that path needs.
                if (isProactiveChat && userConfig.getZldt().isNull()) {
                    missingVariables.add(Pair(null, "zldt"))
                }
                missingVariables.add(Pair(screenName, "screenName"))

                val message = "The following variable(s) must not be null for /messages (GET): " + formatMissingParams(missingVariables)

                SalesIQResponse.failure(logDebugApi(Throwable(message)))
            }

            !isProactiveChat -> {
                conversationId?.let {
                    // The stored sync time overrides fromTime. An initial call also asks for the
                    // "bottom" of the conversation, while later calls send no direction.
                    remoteSource.getMessages(screenName!!, it, messagesLimit, syncTime ?: fromTime, toTime, if (isInitialCall) "bottom" else null)
                } ?: SalesIQResponse.failure(logDebugApi(Throwable("The following variable(s) must not be null for /messages (GET): " + formatMissingParams(arrayListOf(Pair(null, "conversationId"))))))
            }

            else -> {
                // Proactive messages are fetched by zldt alone, without the conversation id or any
                // time range.
                userConfig.getZldt()?.let {
                    remoteSource.getProactiveMessages(screenName!!, it)
                } ?: SalesIQResponse.failure(logDebugApi(Throwable("The following variable(s) must not be null for /messages (GET): " + formatMissingParams(arrayListOf(Pair(null, "zldt"))))))
            }
        }

        if (response.isSuccess) {
            val messageEntities = response.data?.toLocalMessageEntities(application, acknowledgementKey, conversationId, chatId, rChatId, userConfig.getUserId(), gson)

            if (messageEntities != null) {
                // Received messages are stored before any times are updated, so a failed
                // conversion leaves the sync times unchanged.
                repository.insertMessages(messageEntities)

                if (!isProactiveChat && toTime == null) {
                    // The conversation time moves to the last received message's time, but only
                    // for open-ended non-proactive syncs where toTime is null.
                    updateConversationTime(chatId, (response.data as List<MessageResponse>).lastOrNull()?.time)

                    if (!isRecursiveCall && isInitialCall && response.hasMoreData) {
                        if (!syncTime.isNull()) {
                            // A stored sync time exists: start over with a fresh recursive sync
                            conversationSource.updateTime(chatId, null)
                            repository.clearChatMessages(chatId)
                            // The recursive call runs with no time range and with isRecursiveCall
                            // true, so it cannot restart again. Its own result is discarded, and
                            // this call still returns the first response.
                            syncMessages(acknowledgementKey, conversationId, chatId, rChatId, null, null, isProactiveChat, true, true)
                        } else {
                            (response.data as List<MessageResponse>).firstOrNull()?.let {
                                // The messages time is set from the first item of the response.
                                repository.updateMessagesTime(chatId, it.time)
                            }
                        }
                    }
                }
            }
        }

        return response.copy(
            data = SyncMessagesResult(
                response.hasMoreData,
                isInitialCall && fromTime.isNull() && toTime.isNull() && syncTime == null && !response.hasMoreData && response.data != null && (response.data as List<MessageResponse>).size <= messagesLimit
            )
        ).toSalesIQResult()
    }

    override suspend fun getMessage(conversationId: String?, chatId: String?, position: Message.Position): SalesIQResult<Message?> {

        // Position Top is passed to the store as true, and every other position is passed as
        // false.
        val messageEntity = repository.getMessage(conversationId, chatId, position == Message.Position.Top)

        return messageEntity.map { it?.toMessage(application, gson) }
    }

    override fun updateProgress(chatId: String, messageId: String, progress: Int?): SalesIQResult<Unit> {
        return kotlin.runCatching {
            // Like the send callback, this only schedules a change to the shared progress map and
            // does not wait for it.
            updateDataTransferProgress(chatId, messageId, progress)
        }.asSalesIQResult()
    }

    override suspend fun migrateChatId(previousChatId: String?, chatId: String?, wmsChatId: String?): SalesIQResult<Unit> {
        // The other two identifiers the store accepts are passed as null here.
        return repository.migrateChatId(previousChatId, null, null, chatId, wmsChatId)
    }

    override suspend fun deleteMessagesByType(chatId: String, messageType: Message.MessageType): SalesIQResult<Unit> {

        return repository.deleteMessagesByType(chatId, messageType)
    }

    override fun observeProgress(chatId: String): SalesIQResult<Flow<List<MessageProgress>>> {
        return kotlin.runCatching {
            // A chat with no entry yields an empty list rather than being skipped, so collectors
            // always receive a list.
            progressFlow.map { progressMap -> progressMap[chatId] ?: emptyList() }
        }.asSalesIQResult()
    }

    override suspend fun updateMessageStatus(chatId: String, messageId: String, status: Message.MessageStatus): SalesIQResult<Unit> {

        return repository.updateStatus(chatId, messageId, status)
    }

    override suspend fun updateStatusByType(conversationId: String?, messageType: Message.MessageType, status: Message.MessageStatus): SalesIQResult<Unit> {

        return repository.updateStatusByType(conversationId, messageType, status)
    }

    private suspend fun logDebugApi(error: Throwable): Throwable {

        val screenName = userConfig.getScreenName()

        // Nothing is logged when either the screen name or the error message is missing. The same
        // Throwable is returned in every case, so callers can wrap it directly.
        if (screenName == null || error.message == null) return error

        val properties = listOf(Pair("type", "exception"), Pair("message", error.message ?: return error))

        // The properties are sent as two pairs, a type of "exception" and the error message.
        dataSource.logDebugApi(screenName, *properties.toTypedArray())

        return error
    }

    private fun formatMissingParams(params: List<Pair<Any?, String>>): String {
        val stringBuilder = StringBuilder()
        // Only names whose value is null or prints as empty are listed. For example, [(null,
        // "zldt"), (null, "screenName")] gives "zldt, screenName.", and a list with no missing
        // values gives just ".".
        stringBuilder.append(params.filter { it.first.isNull() || it.first.toString().isEmpty() }.joinToString(", ") { it.second })
        stringBuilder.append('.')
        return stringBuilder.toString()
    }

    private suspend fun insertPendingMessage(
        acknowledgementKey: String?,
        chatId: String,
        encryptedConversationId: String,
        clientMessageId: String,
        text: String?,
        messageType: Message.MessageType,
        status: Message.MessageStatus,
        attachment: Message.Attachment?,
        extras: Message.Extras?,
        respondedMessage: Message.RespondedMessage?
    ) {

        // The row stores acknowledgementKey as its id, and its text is wrapped in a JSON object
        // under the "text" key.
        repository.addMessage(
            MessageEntity(
                id = acknowledgementKey,
                conversationId = encryptedConversationId,
                chatId = chatId,
                source = messageType.stringValue,
                text = text?.let { JsonObject().apply { addProperty("text", it) }.toString() },
                status = status.ordinal,
                timestamp = clientMessageId,
                time = clientMessageId,
                user = userConfig.getUserId(),
                deviceName = userConfig.getDeviceId(),
                file = attachment?.let { gson.toJson(it) },
                respondedMessage = respondedMessage?.let { gson.toJson(it) },
                metaData = extras?.let { gson.toJson(it) },
                metaEntity = MessageEntity.MetaEntity(chatStartTime = clientMessageId.toLongOrNull() ?: ServerTimeUtil.getServerTime())
            ),
            true
        )
    }

    private suspend fun updateConversationTime(chatId: String?, time: Long?) {
        conversationSource.updateTime(chatId, time)
    }

    private fun updateDataTransferProgress(chatId: String, messageId: String, progress: Int?) {
        // The change runs in a coroutine launched on the SDK scope, so callers return before the
        // map is updated.
        scope.launch {
            val progressFlowValue = progressFlow.first().toMutableMap()

            var progressList: MutableList<MessageProgress>? = null

            // If the message already has an entry, it is removed. A non-null progress then re-adds
            // a copy at the end of the list, while a null progress leaves it out. If there is no
            // entry yet, a non-null progress adds a new one.
            progressFlowValue[chatId]?.toMutableList()?.let { messageProgresses ->
                val messageProgressIndex = messageProgresses.indexOfFirst { it.messageId == messageId }

                val updatedProgress = progressFlowValue.takeIf { messageProgressIndex > -1 }?.let {
                    messageProgresses.removeAt(messageProgressIndex).takeIf { progress != null }?.copy(progress = progress!!)
                } ?: progress?.let { MessageProgress(messageId = messageId, progress = it) }

                updatedProgress?.let { messageProgresses.add(it) }

                progressList = messageProgresses
            }

            // This branch is reached when the chat has no list yet. A non-null progress starts a
            // one-entry list, and a null progress leaves nothing.
            progressList = progressList ?: progressFlowValue.takeIf { progress.isNotNull() }?.let {
                arrayListOf(MessageProgress(messageId = messageId, progress = progress!!))
            }

            // An empty list drops the chat's key altogether. For example, {c1: [m1 at 40]} updated
            // with m1 and null becomes {}, and with m1 and 60 becomes {c1: [m1 at 60]}.
            if (progressList.isNullOrEmpty()) progressFlowValue.remove(chatId)
            else progressFlowValue[chatId] = progressList!!

            progressFlow.value = progressFlowValue as HashMap<String, List<MessageProgress>>
        }
    }

    companion object {

        @Volatile
        private var instance: MessagesRepository? = null

        private object Lock

        fun getInstance(application: Application): MessagesRepository {
            // This is double-checked locking: the volatile field is read once without the lock,
            // and it is read again inside the lock before the single instance is created.
            return instance ?: synchronized(Lock) { instance ?: MessagesRepository(application).also { instance = it } }
        }

    }

}
