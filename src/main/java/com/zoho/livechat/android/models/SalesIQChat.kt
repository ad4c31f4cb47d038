/*
 * Holds one chat's row of the chats table; ChatDataManager copies every field but queuePosition to
 * and from columns, and keeps queuePosition in QueueUtil instead.
 */
package com.zoho.livechat.android.models

import java.util.Hashtable

/**
 * A chat of the visitor, as the chats table (ChatContract.ChatTable) stores it.
 */
class SalesIQChat(
    var convID: String?,
    var chid: String?,
    var visitorid: String?,
    var intime: Long,
    var status: Int
) {
    /**
     * A chat without a conversation id yet: convID stays null.
     */
    constructor(chid: String?, visitorid: String?, intime: Long, status: Int) : this(null, chid, visitorid, intime, status)

    var rchatid: String? = null
    var visitid: String? = null
    var question: String? = null
    var lastmsgtime: Long = 0
    var waitingTimerStartTime: Long = 0
    /**
     * -1 means no position; canShowQueue needs a value above 0.
     */
    var queuePosition: Int = -1
    var deptid: String? = null
    var attender: String? = null
    var attenderid: String? = null
    var attenderEmail: String? = null

    /** Takes the queue position from a new-chat event of a queued chat. */
    fun setQueueData(chat: Hashtable<*, *>) {
        // A missing or non-numeric current_position gives -1: "3" gives 3, "x" gives -1.
        queuePosition = chat["current_position"]?.toString()?.toIntOrNull() ?: -1
    }

    /** A chat shows its queue while it holds a position in it. */
    fun canShowQueue(): Boolean = queuePosition > 0

    /** Values of [status]. */
    companion object {
        const val WAITING = 1
        const val OPEN = 2
        const val MISSED = 3
    }
}
