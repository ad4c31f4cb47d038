package res

import chat.library.R

/** The library's layout ids, as the view holders name them. */
object LayoutRes {
    @JvmField val option_item = R.layout.option_item
}
