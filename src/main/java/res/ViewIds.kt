package res

import chat.library.R

/** The ids of the chat rows' views, as the view holders name them. */
object ViewIds {
    @JvmField val action_icon = R.id.action_icon
    @JvmField val action_layout = R.id.action_layout
    @JvmField val bubble_layout = R.id.bubble_layout
    @JvmField val cancel_icon = R.id.cancel_icon
    @JvmField val caption_text = R.id.caption_text
    @JvmField val card_container = R.id.card_container
    @JvmField val card_image = R.id.card_image
    @JvmField val card_message = R.id.card_message
    @JvmField val card_options = R.id.card_options
    @JvmField val card_time = R.id.card_time
    @JvmField val content_layout = R.id.content_layout
    @JvmField val file_action_layout = R.id.file_action_layout
    @JvmField val file_bubble = R.id.file_bubble
    @JvmField val file_caption = R.id.file_caption
    @JvmField val file_comment = R.id.file_comment
    @JvmField val file_container = R.id.file_container
    @JvmField val file_extension = R.id.file_extension
    @JvmField val file_extension_background = R.id.file_extension_background
    @JvmField val file_icon = R.id.file_icon
    @JvmField val file_name = R.id.file_name
    @JvmField val file_name_text = R.id.file_name_text
    @JvmField val file_open_button = R.id.file_open_button
    @JvmField val file_preview_container = R.id.file_preview_container
    @JvmField val file_progress = R.id.file_progress
    @JvmField val file_retry_icon = R.id.file_retry_icon
    @JvmField val file_root = R.id.file_root
    @JvmField val file_size = R.id.file_size
    @JvmField val file_status_icon = R.id.file_status_icon
    @JvmField val file_thumbnail = R.id.file_thumbnail
    @JvmField val file_time = R.id.file_time
    @JvmField val flexbox_layout = R.id.flexbox_layout
    @JvmField val message_root = R.id.message_root
    @JvmField val open_layout = R.id.open_layout
    @JvmField val option_clickable = R.id.option_clickable
    @JvmField val option_layout = R.id.option_layout
    @JvmField val option_text = R.id.option_text
    @JvmField val progress_layout = R.id.progress_layout
    @JvmField val progress_text = R.id.progress_text
    @JvmField val progress_view = R.id.progress_view
    @JvmField val seek_bar = R.id.seek_bar
    @JvmField val status_icon = R.id.status_icon
    @JvmField val text_layout = R.id.text_layout
    @JvmField val time_text = R.id.time_text
    @JvmField val typing_dot_first = R.id.typing_dot_first
    @JvmField val typing_dot_second = R.id.typing_dot_second
    @JvmField val typing_dot_third = R.id.typing_dot_third
    @JvmField val typing_label = R.id.typing_label
    @JvmField val upload_icon = R.id.upload_icon
}
