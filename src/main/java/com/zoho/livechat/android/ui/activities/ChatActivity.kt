package com.zoho.livechat.android.ui.activities

import android.app.Activity

/** The chat screen, in the library's ChatTheme (manifest): the context of the chat rows. */
class ChatActivity : Activity()
