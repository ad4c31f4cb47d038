/*
 * Serves the chats table from a SQLite database to ChatDataManager. On creation it records the
 * host's Application in LiveChatUtil, so the rest of the library can reach preferences and the
 * resolver. Every operation first checks that the URI names the chats table; other URIs get null
 * or 0.
 */
package com.zoho.livechat.android.provider

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import com.zoho.livechat.android.provider.ChatContract.ChatTable
import com.zoho.livechat.android.utils.LiveChatUtil

/**
 * The library's content provider, declared in its manifest: Android creates it as the host app
 * starts, and it hands the library the host's Application.
 */
class ChatProvider : ContentProvider() {

    /**
     * Set in onCreate; any call before that throws.
     */
    private lateinit var database: SQLiteOpenHelper

    override fun onCreate(): Boolean {
        // Null when the context is not an Application.
        LiveChatUtil.application = context?.applicationContext as? Application
        database = Database(context!!)
        return true
    }

    /** The table that the uri names, or null for a uri this provider does not serve. */
    private fun table(uri: Uri): String? = ChatTable.TABLE.takeIf { uri.pathSegments.firstOrNull() == it }

    /**
     * A uri whose first path segment is chats matches even with further segments after it.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? =
        table(uri)?.let { database.readableDatabase.query(it, projection, selection, selectionArgs, null, null, sortOrder) }

    override fun getType(uri: Uri): String? = null

    /**
     * SQLiteDatabase.insert returns the new row id, or -1 on failure, and that number is appended
     * to the uri.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? =
        table(uri)?.let { ContentUris.withAppendedId(uri, database.writableDatabase.insert(it, null, values)) }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        table(uri)?.let { database.writableDatabase.delete(it, selection, selectionArgs) } ?: 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        table(uri)?.let { database.writableDatabase.update(it, values, selection, selectionArgs) } ?: 0

    /**
     * Version 1; the table is created when the database file is first opened.
     */
    private class Database(context: Context) : SQLiteOpenHelper(context, "chat_library.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) = db.execSQL(ChatTable.CREATE)

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }
}
