package res

import chat.library.R

/** The library's colours as the view holders name them: theme attributes, set by ChatTheme. */
object ColorRes {
    @JvmField val action_bg_incoming = R.attr.action_bg_incoming
    @JvmField val action_bg_incoming_with_comment = R.attr.action_bg_incoming_with_comment
    @JvmField val action_bg_outgoing = R.attr.action_bg_outgoing
    @JvmField val action_bg_outgoing_with_comment = R.attr.action_bg_outgoing_with_comment
    @JvmField val bubble_color_other = R.attr.bubble_color_other
    @JvmField val bubble_color_self = R.attr.bubble_color_self
    @JvmField val bubble_incoming = R.attr.bubble_incoming
    @JvmField val bubble_outgoing = R.attr.bubble_outgoing
    @JvmField val comment_content_background = R.attr.comment_content_background
    @JvmField val comment_file_accent_other = R.attr.comment_file_accent_other
    @JvmField val comment_file_accent_self = R.attr.comment_file_accent_self
    @JvmField val comment_file_background = R.attr.comment_file_background
    @JvmField val comment_file_button_other = R.attr.comment_file_button_other
    @JvmField val comment_file_button_self = R.attr.comment_file_button_self
    @JvmField val comment_file_extension_other = R.attr.comment_file_extension_other
    @JvmField val comment_file_extension_self = R.attr.comment_file_extension_self
    @JvmField val comment_file_icon_bg_other = R.attr.comment_file_icon_bg_other
    @JvmField val comment_file_icon_bg_self = R.attr.comment_file_icon_bg_self
    @JvmField val comment_file_name_other = R.attr.comment_file_name_other
    @JvmField val comment_file_name_self = R.attr.comment_file_name_self
    @JvmField val comment_file_size_other = R.attr.comment_file_size_other
    @JvmField val comment_file_size_self = R.attr.comment_file_size_self
    @JvmField val comment_text_incoming = R.attr.comment_text_incoming
    @JvmField val comment_text_other = R.attr.comment_text_other
    @JvmField val duration_text_incoming = R.attr.duration_text_incoming
    @JvmField val duration_text_incoming_with_comment = R.attr.duration_text_incoming_with_comment
    @JvmField val duration_text_outgoing = R.attr.duration_text_outgoing
    @JvmField val duration_text_outgoing_with_comment = R.attr.duration_text_outgoing_with_comment
    @JvmField val file_accent_other = R.attr.file_accent_other
    @JvmField val file_accent_self = R.attr.file_accent_self
    @JvmField val file_button_other = R.attr.file_button_other
    @JvmField val file_button_self = R.attr.file_button_self
    @JvmField val file_extension_other = R.attr.file_extension_other
    @JvmField val file_extension_self = R.attr.file_extension_self
    @JvmField val file_icon_bg_other = R.attr.file_icon_bg_other
    @JvmField val file_icon_bg_self = R.attr.file_icon_bg_self
    @JvmField val file_icon_incoming = R.attr.file_icon_incoming
    @JvmField val file_icon_incoming_with_comment = R.attr.file_icon_incoming_with_comment
    @JvmField val file_icon_outgoing = R.attr.file_icon_outgoing
    @JvmField val file_icon_outgoing_with_comment = R.attr.file_icon_outgoing_with_comment
    @JvmField val file_name_other = R.attr.file_name_other
    @JvmField val file_name_self = R.attr.file_name_self
    @JvmField val file_size_other = R.attr.file_size_other
    @JvmField val file_size_self = R.attr.file_size_self
    @JvmField val option_background_color = R.attr.option_background_color
    @JvmField val option_border_color = R.attr.option_border_color
    @JvmField val progress_icon_incoming_with_comment = R.attr.progress_icon_incoming_with_comment
    @JvmField val seek_progress_incoming = R.attr.seek_progress_incoming
    @JvmField val seek_progress_incoming_with_comment = R.attr.seek_progress_incoming_with_comment
    @JvmField val seek_progress_outgoing = R.attr.seek_progress_outgoing
    @JvmField val seek_progress_outgoing_with_comment = R.attr.seek_progress_outgoing_with_comment
    @JvmField val seek_thumb_incoming = R.attr.seek_thumb_incoming
    @JvmField val seek_thumb_incoming_with_comment = R.attr.seek_thumb_incoming_with_comment
    @JvmField val seek_thumb_outgoing = R.attr.seek_thumb_outgoing
    @JvmField val seek_thumb_outgoing_with_comment = R.attr.seek_thumb_outgoing_with_comment
    @JvmField val time_color_other = R.attr.time_color_other
    @JvmField val time_color_self = R.attr.time_color_self
    @JvmField val time_text_incoming = R.attr.time_text_incoming
    @JvmField val time_text_outgoing = R.attr.time_text_outgoing
}
