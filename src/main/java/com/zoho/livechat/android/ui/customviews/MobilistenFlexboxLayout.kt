package com.zoho.livechat.android.ui.customviews

import android.content.Context
import android.util.AttributeSet

/** The wrapping row under a file message's comment: the comment, then its time where it fits. */
class MobilistenFlexboxLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FlowLayout(context, attrs)
