/*
 * Stores chat messages in one SQLite table and reads them back as MessageEntity rows, either once
 * or as flows that keep refreshing. The conditions helper builds the WHERE text and its arguments,
 * query runs it and maps each row through toEntity, and each write ends in written, which bumps a
 * version StateFlow shared by all instances. Each watched flow maps that version to a fresh query,
 * so a write from any instance makes every collected flow query again. Suspending calls run on
 * Dispatchers.IO, and most of them wrap their outcome in a SalesIQResult.
 */
package local

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import chat.model.Message
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import result.SalesIQResult
import result.asSalesIQResult

/**
 * The messages table, on the device's SQLite database of the library's application. Rows are
 * unique by chat id and message id; a message stored again replaces its row. Flows run their
 * query again after every write.
 */
class MessagesLocalDataSource {

    /**
     * Opens chat_messages.db at schema version 1, and keeps the context so the db getter can tell
     * whether the cached helper belongs to the current application.
     */
    private class Helper(val context: Context) : SQLiteOpenHelper(context, "chat_messages.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            // time and timestamp have INTEGER affinity, so the numeric text the entities bind
            // there is stored as an integer and sorts by number. The UNIQUE pair is what
            // insertMessage's upsert conflicts on.
            db.execSQL(
                "CREATE TABLE $TABLE (acknowledgement_key TEXT, conversation_id TEXT, chat_id TEXT NOT NULL, r_chat_id TEXT, " +
                    "source TEXT, text TEXT, status INTEGER, timestamp INTEGER, time INTEGER, message_id TEXT NOT NULL, unique_id TEXT, " +
                    "user TEXT, sender_name TEXT, display_name TEXT, device_name TEXT, sequence_id INTEGER, file TEXT, meta TEXT, " +
                    "responded_message TEXT, meta_data TEXT, info_message TEXT, mode TEXT, is_bot INTEGER, read_status INTEGER, " +
                    "listener INTEGER, previous_message_time INTEGER, chat_start_time INTEGER, UNIQUE (chat_id, message_id))"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    /**
     * Reuses the shared helper while LiveChatUtil.application is the same instance and opens a new
     * one when it changes. The lock on Companion stops two threads from creating helpers at the
     * same moment. With no application set it throws, and the result-wrapped calls turn that into
     * a failure.
     */
    private val db: SQLiteDatabase
        get() = synchronized(Companion) {
            val application = LiveChatUtil.application ?: throw IllegalStateException("The library has no application")
            (helper?.takeIf { it.context === application } ?: Helper(application).also { helper = it }).writableDatabase
        }

    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }

    /**
     * Exceptions from the block become a failed SalesIQResult instead of reaching the caller.
     */
    private suspend fun <T> result(block: () -> T): SalesIQResult<T> = io { runCatching(block).asSalesIQResult() }

    /**
     * Joins the pairs with AND, where a null value becomes IS NULL and adds no argument. Example:
     * (chat_id, "7") and (message_id, null) give "chat_id = ? AND message_id IS NULL" with the
     * arguments ["7"]. With no pairs the clause is empty: query reads that as every row, and
     * update and delete pass it on as null, which also means every row.
     */
    private fun conditions(vararg pairs: Pair<String, Any?>): Pair<String, Array<String>> =
        pairs.joinToString(" AND ") { if (it.second == null) "${it.first} IS NULL" else "${it.first} = ?" } to
            pairs.mapNotNull { it.second?.toString() }.toTypedArray()

    /** An acknowledgement key, when given, wins over the chat id. */
    private fun owner(acknowledgementKey: String?, chatId: String?): Pair<String, String?> =
        if (acknowledgementKey != null) "acknowledgement_key" to acknowledgementKey else "chat_id" to chatId

    /**
     * Ties in time are broken by rowid, that is by the order of insertion. The cursor is closed
     * once all its rows have been mapped.
     */
    private fun query(where: Pair<String, Array<String>>, order: String = "time, rowid", limit: Int? = null): List<MessageEntity> =
        db.rawQuery("SELECT * FROM $TABLE WHERE ${where.first.ifEmpty { "1" }} ORDER BY $order" + (limit?.let { " LIMIT $it" } ?: ""), where.second)
            .use { cursor -> generateSequence { if (cursor.moveToNext()) cursor.toEntity() else null }.toList() }

    /**
     * The StateFlow gives its current version as soon as it is collected, so the first list comes
     * at once, and each later write runs the query again with the WHERE lambda evaluated afresh.
     * Because a StateFlow conflates, several quick writes may produce a single query.
     */
    private fun watch(where: () -> Pair<String, Array<String>>): Flow<List<MessageEntity>> =
        version.map { query(where()) }.flowOn(Dispatchers.IO)

    /**
     * Reached only after the database call has returned, so a write that throws leaves the version
     * and the flows untouched.
     */
    private fun <T> written(value: T): T = value.also { version.value++ }

    private suspend fun update(values: ContentValues, vararg where: Pair<String, Any?>): SalesIQResult<Unit> = result {
        conditions(*where).let { written(db.update(TABLE, values, it.first.ifEmpty { null }, it.second)) }
        Unit
    }

    private suspend fun delete(where: Pair<String, Array<String>>): SalesIQResult<Unit> = result {
        written(db.delete(TABLE, where.first.ifEmpty { null }, where.second))
        Unit
    }

    /**
     * The empty clause deletes every row of every chat.
     */
    suspend fun clearMessageCache() = delete("" to emptyArray())

    suspend fun updateRespondedMessage(chatId: String, messageId: String, respondedMessage: String?) =
        update(ContentValues().apply { put("responded_message", respondedMessage) }, "chat_id" to chatId, "message_id" to messageId)

    suspend fun updateExtras(chatId: String, messageId: String, extras: String?) =
        update(ContentValues().apply { put("meta_data", extras) }, "chat_id" to chatId, "message_id" to messageId)

    /**
     * Stores the enum's ordinal, so stored statuses depend on MessageStatus keeping its order.
     */
    suspend fun updateStatus(chatId: String, messageId: String, status: Message.MessageStatus) =
        update(ContentValues().apply { put("status", status.ordinal) }, "chat_id" to chatId, "message_id" to messageId)

    /**
     * A null conversation id matches the rows whose conversation_id IS NULL, and the type is
     * matched against the source column.
     */
    suspend fun updateStatusByType(conversationId: String?, messageType: Message.MessageType, status: Message.MessageStatus) =
        update(ContentValues().apply { put("status", status.ordinal) }, "conversation_id" to conversationId, "source" to messageType.stringValue)

    /** With no message id, every message of the chat. */
    suspend fun updateReadReceipt(chatId: String, messageId: String?, status: Boolean?) =
        update(ContentValues().apply { put("read_status", status) }, *listOfNotNull("chat_id" to chatId, messageId?.let { "message_id" to it }).toTypedArray())

    /** Marks a message by its unique id; chat id and conversation id narrow it when given. */
    suspend fun readMessage(chatId: String?, conversationId: String?, messageUId: String, status: Boolean) =
        update(
            ContentValues().apply { put("read_status", status) },
            *listOfNotNull(chatId?.let { "chat_id" to it }, conversationId?.let { "conversation_id" to it }, "unique_id" to messageUId).toTypedArray()
        )

    suspend fun updateMessagesTime(chatId: String?, time: Long) =
        update(ContentValues().apply { put("chat_start_time", time) }, "chat_id" to chatId)

    /** Moves the messages of the previous chat id (or acknowledgement key, or conversation) to the new ids. */
    suspend fun migrateChatId(previousChatId: String?, acknowledgementKey: String?, conversationId: String?, chatId: String?, rChatId: String?): SalesIQResult<Unit> {
        // Only the ids that are given select rows, and they are combined with AND. Example:
        // previousChatId "a" and conversationId "c" select the rows with chat_id = a AND
        // conversation_id = c. With no ids given, nothing moves and the result is success.
        val where = listOf("chat_id" to previousChatId, "acknowledgement_key" to acknowledgementKey, "conversation_id" to conversationId)
            .filter { it.second != null }.takeIf { it.isNotEmpty() } ?: return SalesIQResult.success(Unit)
        val values = ContentValues().apply {
            chatId?.let { put("chat_id", it) }
            rChatId?.let { put("r_chat_id", it) }
        }
        // With no new id to write there is nothing to change, so no statement runs.
        if (values.size() == 0) return SalesIQResult.success(Unit)
        return result {
            // If a moved row would share its chat_id and message_id with a row already under the
            // new chat id, CONFLICT_REPLACE has SQLite delete that existing row, and the moved row
            // takes its place.
            conditions(*where.toTypedArray()).let { written(db.updateWithOnConflict(TABLE, values, it.first, it.second, SQLiteDatabase.CONFLICT_REPLACE)) }
            Unit
        }
    }

    /**
     * Stores a message, replacing the row of the same chat and message id; extras already stored
     * stay when the new row has none. With [addPreviousMessageTime], an unset previous message time
     * is taken from the chat's latest stored message.
     */
    suspend fun insertMessage(entity: MessageEntity, addPreviousMessageTime: Boolean) = io {
        // A negative previous time means the value is unset, and toEntity reads a missing value as
        // -1. The chat's latest stored row is passed over when it is this same message, so a
        // message stored again never points at itself.
        val previous = if (addPreviousMessageTime && entity.metaEntity.previousMessageTime < 0) {
            query(conditions("chat_id" to entity.chatId), "time DESC, rowid DESC", 1).firstOrNull()
                ?.takeIf { it.messageId != entity.messageId }?.time?.toLongOrNull()
        } else null
        val row = previous?.let { entity.copy(metaEntity = entity.metaEntity.copy(previousMessageTime = it)) } ?: entity
        // This is an upsert, not a REPLACE, so an existing row keeps its rowid and its place in
        // the time-then-rowid order. Every column takes the new value except meta_data, which
        // keeps the stored extras when the new row has null.
        db.execSQL(
            "INSERT INTO $TABLE (${COLUMNS.joinToString()}) VALUES (${COLUMNS.joinToString { "?" }}) ON CONFLICT (chat_id, message_id) DO UPDATE SET " +
                COLUMNS.joinToString { if (it == "meta_data") "meta_data = IFNULL(excluded.meta_data, meta_data)" else "$it = excluded.$it" },
            row.values()
        )
        // Runs only after the statement has succeeded, so each stored message bumps the version
        // once.
        written(Unit)
    }

    /**
     * Any failure of the insert, including a missing application, becomes a failed result here,
     * whereas insertMessage itself throws.
     */
    suspend fun addMessage(entity: MessageEntity, addPreviousMessageTime: Boolean = false): SalesIQResult<Unit> =
        runCatching { insertMessage(entity, addPreviousMessageTime) }.asSalesIQResult()

    /**
     * Inserts one message at a time without a transaction and without filling in previous times. A
     * failure stops the loop and leaves the earlier rows stored.
     */
    suspend fun insertMessages(entities: List<MessageEntity>) = entities.forEach { insertMessage(it, false) }

    suspend fun getMessagesList(acknowledgementKey: String?, chatId: String?) = result { query(conditions(owner(acknowledgementKey, chatId))) }

    /**
     * A null key selects the rows whose acknowledgement_key IS NULL. Unlike the result-wrapped
     * reads, this one lets exceptions reach the caller.
     */
    suspend fun getEntities(acknowledgementKey: String?) = io { query(conditions("acknowledgement_key" to acknowledgementKey)) }

    suspend fun getMessagesByTypes(chatId: String, conversationId: String?, types: List<Message.MessageType>) = io {
        val where = conditions(*listOfNotNull("chat_id" to chatId, conversationId?.let { "conversation_id" to it }).toTypedArray())
        // The chat and conversation arguments come first, then one placeholder and one argument
        // for each type, in the same order.
        query("${where.first} AND source IN (${types.joinToString { "?" }})" to where.second + types.map { it.stringValue })
    }

    suspend fun getMessagesCount(chatId: String, messageType: Message.MessageType) = result {
        conditions("chat_id" to chatId, "source" to messageType.stringValue).let { DatabaseUtils.queryNumEntries(db, TABLE, it.first, it.second).toInt() }
    }

    /** The latest message of each chat. */
    suspend fun getLastMessages() = result {
        // For each row, a correlated subquery finds the newest rowid of that row's chat, by time
        // and then by rowid. Only the row equal to it is kept, so there is one per chat, listed in
        // time order.
        query("rowid = (SELECT rowid FROM $TABLE AS last WHERE last.chat_id = $TABLE.chat_id ORDER BY time DESC, rowid DESC LIMIT 1)" to emptyArray())
    }

    private suspend fun last(by: Pair<String, String?>, fromOperators: Boolean) = result {
        val where = conditions(by)
        // The visitor's user_id from preferences is the argument to the inequality, and IFNULL
        // makes a null user compare as an empty string. Example: with user_id "v1", rows from "v1"
        // and bot rows are skipped while an operator row with user "op2" is kept. With no stored
        // user_id, rows whose user is null are skipped as well.
        val operators = " AND is_bot = 0 AND IFNULL(user, '') != ?"
        if (!fromOperators) query(where, "time DESC, rowid DESC", 1).firstOrNull()
        else query(where.first + operators to where.second + LiveChatUtil.getPreferences()?.getString("user_id", null).orEmpty(), "time DESC, rowid DESC", 1).firstOrNull()
    }

    suspend fun getLastMessageByChatId(chatId: String) = last("chat_id" to chatId, false)

    /** The latest message that an operator sent: not a bot's, not the visitor's. */
    suspend fun getLastMessageWithOperatorsByChatId(chatId: String) = last("chat_id" to chatId, true)

    suspend fun getLastMessageByAcknowledgementKey(acknowledgementKey: String) = last("acknowledgement_key" to acknowledgementKey, false)

    suspend fun getLastMessageWithOperatorsByAcknowledgementKey(acknowledgementKey: String) = last("acknowledgement_key" to acknowledgementKey, true)

    /** The first (top) or last message of the conversation and/or chat given. */
    suspend fun getMessage(conversationId: String?, chatId: String?, isTop: Boolean) = result {
        val where = conditions(*listOfNotNull(conversationId?.let { "conversation_id" to it }, chatId?.let { "chat_id" to it }).toTypedArray())
        // With neither id given, the clause is empty and the first or last message of the whole
        // table comes back.
        query(where, if (isTop) "time, rowid" else "time DESC, rowid DESC", 1).firstOrNull()
    }

    /** One message, matched by each id given. */
    suspend fun getMessageEntity(acknowledgementKey: String?, chatId: String?, rChatId: String?, messageId: String?) = result {
        val where = listOf("acknowledgement_key" to acknowledgementKey, "chat_id" to chatId, "r_chat_id" to rChatId, "message_id" to messageId)
        // Only the non-null ids narrow the match. With all of them null, the earliest row in the
        // table is returned.
        query(conditions(*where.filter { it.second != null }.toTypedArray()), limit = 1).firstOrNull()
    }

    /**
     * runCatching covers only the building of the flow. The query runs when the flow is collected,
     * so database errors reach the collector and not this result.
     */
    fun getMessagesFlow(acknowledgementKey: String?, chatId: String) =
        runCatching { watch { conditions(owner(acknowledgementKey, chatId)) } }.asSalesIQResult()

    suspend fun getMessagesFlowByType(acknowledgementKey: String?, chatId: String?, type: Message.MessageType) =
        runCatching { watch { conditions(owner(acknowledgementKey, chatId), "source" to type.stringValue) } }.asSalesIQResult()

    suspend fun getAllMessagesFlow() = runCatching { watch { "" to emptyArray() } }.asSalesIQResult()

    suspend fun deleteMessage(chatId: String, messageId: String) = delete(conditions("chat_id" to chatId, "message_id" to messageId))

    suspend fun deleteMessagesById(chatId: String, messageIds: List<String>) =
        delete("chat_id = ? AND message_id IN (${messageIds.joinToString { "?" }})" to arrayOf(chatId) + messageIds)

    suspend fun deleteMessagesByType(chatId: String, messageType: Message.MessageType) =
        delete(conditions("chat_id" to chatId, "source" to messageType.stringValue))

    suspend fun deleteAllMessages(chatId: String) = delete(conditions("chat_id" to chatId))

    suspend fun clearChatMessages(chatId: String?) = delete(conditions("chat_id" to chatId))

    /**
     * The order must match COLUMNS, and the entity's id goes into acknowledgement_key. Booleans
     * are bound as 1 or 0.
     */
    private fun MessageEntity.values(): Array<Any?> = arrayOf(
        id, conversationId, chatId, rChatId, source, text, status, timestamp, time, messageId, uniqueId, user, senderName,
        displayName, deviceName, sequenceId, file, meta, respondedMessage, metaData, infoMessage, mode, isBot, readStatus,
        listener, metaEntity.previousMessageTime, metaEntity.chatStartTime
    )

    /**
     * Reads columns by name and keeps SQL NULL as null. is_bot is true only for 1, listener is
     * true for anything but 0 including NULL, read_status stays null when NULL, and the two meta
     * times default to -1.
     */
    private fun Cursor.toEntity(): MessageEntity {
        fun text(column: String) = getColumnIndexOrThrow(column).let { if (isNull(it)) null else getString(it) }
        fun long(column: String) = getColumnIndexOrThrow(column).let { if (isNull(it)) null else getLong(it) }
        // chat_id and message_id are NOT NULL in the schema, so the two !! reads always find a
        // value.
        return MessageEntity(
            id = text("acknowledgement_key"), conversationId = text("conversation_id"), chatId = text("chat_id")!!,
            rChatId = text("r_chat_id"), source = text("source").orEmpty(), text = text("text"), status = long("status")?.toInt() ?: 0,
            timestamp = text("timestamp"), time = text("time"), messageId = text("message_id")!!, uniqueId = text("unique_id").orEmpty(),
            user = text("user"), senderName = text("sender_name"), displayName = text("display_name"), deviceName = text("device_name"),
            sequenceId = long("sequence_id"), file = text("file"), meta = text("meta"), respondedMessage = text("responded_message"),
            metaData = text("meta_data"), infoMessage = text("info_message"), mode = text("mode"), isBot = long("is_bot") == 1L,
            readStatus = long("read_status")?.let { it == 1L }, listener = long("listener") != 0L,
            metaEntity = MessageEntity.MetaEntity(long("previous_message_time") ?: -1L, long("chat_start_time") ?: -1L)
        )
    }

    companion object {
        private const val TABLE = "messages"

        /**
         * Must match MessageEntity.values() in order, because insertMessage names these columns,
         * binds the values by position and builds its upsert SET list from them.
         */
        private val COLUMNS = listOf(
            "acknowledgement_key", "conversation_id", "chat_id", "r_chat_id", "source", "text", "status", "timestamp", "time",
            "message_id", "unique_id", "user", "sender_name", "display_name", "device_name", "sequence_id", "file", "meta",
            "responded_message", "meta_data", "info_message", "mode", "is_bot", "read_status", "listener",
            "previous_message_time", "chat_start_time"
        )

        /**
         * Shared by all instances and read and written only under the lock in the db getter.
         */
        private var helper: Helper? = null

        /** Bumped by every write, so that each flow queries again. */
        private val version = MutableStateFlow(0L)
    }
}
