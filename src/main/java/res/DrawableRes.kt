package res

import chat.library.R

/** The library's drawable ids, as the view holders name them. */
object DrawableRes {
    @JvmField val bubble_background = R.drawable.bubble_background
    @JvmField val ic_download = R.drawable.ic_download
    @JvmField val ic_file = R.drawable.ic_file
    @JvmField val ic_file_download = R.drawable.ic_file_download
    @JvmField val ic_file_failed = R.drawable.ic_file_failed
    @JvmField val ic_file_loading = R.drawable.ic_file_loading
    @JvmField val ic_file_open = R.drawable.ic_file_open
    @JvmField val ic_open = R.drawable.ic_open
    @JvmField val progress_icon = R.drawable.progress_icon
    @JvmField val retry_icon = R.drawable.retry_icon
}
