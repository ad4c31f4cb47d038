/*
 * Names the chats table's authority, URI and schema for ChatProvider and ChatDataManager.
 */
package com.zoho.livechat.android.provider

import android.net.Uri

/** Names of the library's tables, served by [ChatProvider] (authority chat.library.provider). */
object ChatContract {

    const val AUTHORITY = "chat.library.provider"

    /** The visitor's chats, one row a chat; its columns are those of [CREATE]. */
    object ChatTable {
        const val TABLE = "chats"

        /**
         * Its one path segment is the table name, which ChatProvider matches.
         */
        @JvmField
        val CONTENT_URI: Uri = Uri.parse("content://$AUTHORITY/$TABLE")

        /**
         * CONVID and CHATID have no unique constraint, so saveChat updates first and inserts only
         * when nothing matched.
         */
        const val CREATE = "CREATE TABLE $TABLE (_id INTEGER PRIMARY KEY AUTOINCREMENT, CONVID TEXT, CHATID TEXT, " +
            "RCHATID TEXT, VISITORID TEXT, STATUS INTEGER, DEPTID TEXT, VISITID TEXT, WAITING_TIMER_START_TIME INTEGER, " +
            "INTIME INTEGER, QUESTION TEXT, LASTMSGTIME INTEGER, ATTENDER TEXT, ATTENDER_ID TEXT, ATTENDER_EMAIL TEXT)"
    }
}
