package res

import chat.library.R

/** The library's string ids, as the view holders name them. */
object StringRes {
    @JvmField val file_default_extension = R.string.file_default_extension
    @JvmField val typing_text = R.string.typing_text
}
