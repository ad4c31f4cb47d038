/*
 * Draws a chat message that carries a file attachment and drives its action button through the
 * download states. bind stores the chat and message in fields, then picks one of two layouts: a
 * preview layout when the message has a comment, or a plain file card when it does not. Each
 * layout is colored by side (outgoing or incoming). The action button then shows an open control
 * for a complete local copy, a download arrow, a spinner, or a failure icon. Two tap paths start a
 * download. Tapping the bubble enqueues the file in UploadQueue and rebinds. Tapping the action
 * layout calls startDownload, whose callback stores the returned message and rebinds.
 * updateProgress and the click handlers read the fields that bind set, so bind must run before
 * them.
 */
package app.chat.message;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import api.ApiEndpoints;

import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.ui.MessageUtils;
import com.zoho.livechat.android.ui.customviews.CircularProgressView;
import com.zoho.livechat.android.utils.LiveChatUtil;

import drawables.CornerUtil;

import java.io.File;
import java.net.URLEncoder;

import listeners.ChatItemListener;

import chat.model.Message;

import kotlin.Unit;

import chat.library.R;

import theme.ThemeUtil;

import utils.ColorUtil;
import utils.DateFormatter;
import utils.UploadQueue;

public class FileMessageViewHolder extends ChatViewHolder {
    /**
     * Receives open-file requests. It may be null, in which case opening a local file does
     * nothing.
     */
    public ChatItemListener listener;
    public CircularProgressView progressView;
    /**
     * Set by bind and read by the action-layout click, so a tap uses the chat from the latest
     * bind.
     */
    public SalesIQChat chat;
    /**
     * Result callback for startDownload. It always stores the returned message, but rebinds only
     * when the result is true. It returns Unit.INSTANCE as the callback's value.
     */
    private Unit onDownloadResult(Boolean result, Message message) {
        this.message = message;
        if (result) {
            bind(this.chat, message);
        }
        return Unit.INSTANCE;
    }

    /**
     * Set by bind and replaced by the download callback. updateProgress dereferences it, so it
     * must not be called before the first bind.
     */
    public Message message;
    public ConstraintLayout root;
    public View fileBackground;
    public TextView messageView;
    public ImageView thumbnailView;
    public ImageView retryIcon;
    public TextView timeView;
    public TextView captionView;
    public RelativeLayout actionLayout;
    public ImageView statusIcon;
    public RelativeLayout openButton;
    public ImageView fileIcon;
    public TextView fileNameView;
    public TextView fileSizeView;
    public TextView extensionView;
    public ConstraintLayout previewContainer;
    public ConstraintLayout fileContainer;
    public RelativeLayout bubbleLayout;

    /**
     * Looks up every child view and sets fonts once. It then applies the colors that depend only
     * on the side, which stay fixed for this holder; per-message colors are applied in bind.
     */
    public FileMessageViewHolder(View view, boolean isSelf, ChatItemListener listener) {
        super(view, isSelf);
        this.listener = listener;
        this.root = view.findViewById(R.id.file_root);
        this.fileContainer = view.findViewById(R.id.file_container);
        this.captionView = view.findViewById(R.id.file_caption);
        this.previewContainer = view.findViewById(R.id.file_preview_container);
        this.fileIcon = view.findViewById(R.id.file_icon);
        this.fileNameView = view.findViewById(R.id.file_name);
        this.fileNameView.setTypeface(ThemeUtil.getMediumFont());
        this.fileSizeView = view.findViewById(R.id.file_size);
        this.fileSizeView.setTypeface(ThemeUtil.getRegularFont());
        this.actionLayout = view.findViewById(R.id.file_action_layout);
        this.openButton = view.findViewById(R.id.file_open_button);
        this.statusIcon = view.findViewById(R.id.file_status_icon);
        this.progressView = view.findViewById(R.id.file_progress);
        this.bubbleLayout = view.findViewById(R.id.file_bubble);
        this.extensionView = view.findViewById(R.id.file_extension);
        this.extensionView.setTypeface(ThemeUtil.getRegularFont());
        this.fileBackground = view.findViewById(R.id.file_extension_background);
        this.messageView = view.findViewById(R.id.file_comment);
        this.messageView.setTypeface(ThemeUtil.getRegularFont());
        this.messageView.setTextColor(ColorUtil.getColor(this.messageView.getContext(), android.R.attr.textColorPrimary));
        this.thumbnailView = view.findViewById(R.id.file_thumbnail);
        this.retryIcon = view.findViewById(R.id.file_retry_icon);
        this.timeView = view.findViewById(R.id.file_time);
        this.timeView.setTypeface(ThemeUtil.getRegularFont());
        // An outgoing holder uses the self bubble color and hides the thumbnail for good. bind
        // only makes the thumbnail visible again on the incoming comment path.
        if (isSelf) {
            this.applyContainerColor(this.root, R.attr.bubble_color_self);
            this.messageView.setBackgroundColor(ColorUtil.getColor(this.messageView.getContext(), R.attr.bubble_color_self));
            this.thumbnailView.setVisibility(View.GONE);
            this.captionView.setTextColor(ColorUtil.getColor(this.captionView.getContext(), R.attr.time_color_self));
        } else {
            this.applyContainerColor(this.root, R.attr.bubble_color_other);
            this.captionView.setTextColor(ColorUtil.getColor(this.captionView.getContext(), R.attr.time_color_other));
        }
        // The lambda reads this.chat and this.message when tapped, not when the constructor runs,
        // so it always acts on the most recently bound message.
        this.actionLayout.setOnClickListener((v) -> onDownloadClick(this.listener, v));

        applyTextStyle(this.messageView);
    }

    /**
     * Hands the fields from the latest bind to startDownload. Before any bind they are null.
     */
    private void onDownloadClick(ChatItemListener itemListener, View view) {
        this.startDownload(this.chat, this.message, this.statusIcon, itemListener, (result, msg) -> onDownloadResult(result, msg));
    }

    /**
     * Passes the existing local file to the listener. This does nothing when no listener was
     * supplied.
     */
    private void onOpenFileClick(File file, View view) {
        if (listener != null) {
            listener.onOpenFile(file);
        }
    }

    /**
     * Enqueues the download under the message's chat id and message id, together with the
     * attachment size. The file key is derived from the attachment name and the message id read as
     * a long. The icon is set to loading right away. The rebind then switches to the spinner and
     * removes the bubble click, but only if the queue reports the message id as uploading.
     */
    private void onQueueDownload(Message message, String url, Message.Attachment attachment, SalesIQChat chat, View view) {
        UploadQueue.getInstance().enqueue(message.getChatId(), message.getMessageId(),
                url, DateFormatter.INSTANCE.formatFileKey(attachment.getFileName(), LiveChatUtil.getLong(message.getMessageId())), attachment.getSize());
        this.statusIcon.setImageResource(R.drawable.ic_file_loading);
        bind(chat, message);
    }

    /**
     * Returns the text after the last dot, or the default extension string when there is none. For
     * example, "report.pdf" gives "pdf". ".bashrc" has its only dot at index 0, so it gives the
     * default, as do "archive." (empty remainder) and "notes" (no dot). A null name throws inside
     * the try; the error is logged and the default is returned.
     */
    public final String getFileExtension(Context context, String filename) {
        String extension = null;
        try {
            if (filename.lastIndexOf(".") != -1 && filename.lastIndexOf(".") != 0) {
                extension = filename.substring(filename.lastIndexOf(".") + 1);
            }
        } catch (Exception e) {
            LiveChatUtil.log(e);
        }
        return TextUtils.isEmpty(extension) ? context.getString(R.string.file_default_extension) : extension;
    }

    /**
     * Builds the download address from the base URL, the screen name and the chat's visitor id. It
     * then adds the attachment URL, the size and the file name as query parameters. Only the file
     * name is percent-encoded as UTF-8, so "my file.pdf" becomes "my+file.pdf". If an exception
     * occurs, it is logged and whatever was built so far is returned. That is the empty string if
     * the failure happens before the first assignment.
     */
    public final String buildDownloadUrl(SalesIQChat chat, Message.Attachment attachment) {
        String downloadUrl = "";
        try {
            downloadUrl = ApiEndpoints.getBaseUrl() + String.format("/visitor/v2/%1$s/conversations/%2$s/download",
                    LiveChatUtil.getScreenName(),
                    chat.getVisitorid());
            downloadUrl += "?url=" + attachment.getUrl() + "&file_size=" + attachment.getSize();
            downloadUrl += "&file_name=" + URLEncoder.encode(attachment.getFileName(), "UTF-8");
        } catch (Exception e) {
            LiveChatUtil.log(e);
        }
        return downloadUrl;
    }

    /**
     * Shows the failed icon and hides both the retry icon and the progress ring. It is used by
     * bind for Failure messages.
     */
    public final void showFailure() {
        this.retryIcon.setVisibility(View.GONE);
        this.statusIcon.setImageResource(R.drawable.ic_file_failed);
        this.progressView.setVisibility(View.GONE);
    }

    /**
     * Acts only when this holder still shows the given message id and that message is uploading,
     * by its own status or by the queue. This keeps a recycled holder from showing another
     * message's progress. It also does nothing while the holder has no adapter position.
     */
    public void updateProgress(String messageId, int progress) {
        if ((this.message.getStatus() == Message.MessageStatus.Uploading || UploadQueue.getInstance().isUploading(messageId))
                && this.message.getMessageId().equals(messageId)) {
            if (this.getPosition() != RecyclerView.NO_POSITION) {
                // A negative progress is ignored, so the ring stays as it is, indeterminate if it
                // was.
                if (progress > -1) {
                    // Leave the indeterminate spinner once real progress is known
                    if (this.progressView.isIndeterminate()) {
                        this.progressView.stopAnimation();
                        this.progressView.setIndeterminate(false);
                    }
                    // The first real value switches the ring from spinning to determinate once.
                    // Later calls only move the value.
                    this.progressView.setProgress(progress);
                }

            }
        }
    }

    /**
     * Every view whose look differs between cases is set again on each call, because the holder is
     * recycled across messages. If there is no attachment, nothing past hiding the comment view is
     * applied.
     */
    @Override
    public void bind(SalesIQChat chat, Message message) {
        super.bind(chat, message);
        this.root.setMaxWidth(this.getMaxBubbleWidth());
        this.message = message;
        this.chat = chat;
        this.messageView.setVisibility(View.GONE);
        Message.Attachment attachment = message.getAttachment();
        if (attachment != null) {
            this.fileNameView.setText(attachment.getFileName());
            // The size is passed as a string built from the numeric attachment size.
            this.fileSizeView.setText(LiveChatUtil.getDisplayFileSize(this.root.getContext(), "" + attachment.getSize()));
            this.extensionView.setText(this.getFileExtension(this.extensionView.getContext(), attachment.getFileName()));
            String time = message.getFormattedTime();
            // Any non-null comment, even an empty one, selects the preview layout over the plain
            // file card.
            if (message.getComment() != null) {
                this.fileContainer.setVisibility(View.GONE);
                this.previewContainer.setVisibility(View.VISIBLE);
                bubbleLayout.setPadding(ThemeUtil.dpToPx(10), ThemeUtil.dpToPx(10), ThemeUtil.dpToPx(10), ThemeUtil.dpToPx(10));
                this.messageView.setVisibility(View.VISIBLE);
                MessageUtils.setMessageText(messageView, message.getComment(), this.isOutgoing);
                this.timeView.setText(time);
                // The outgoing and incoming branches set the same group of views, using the
                // comment_* self or other color attributes. Only the incoming branch also shows
                // the thumbnail status icon.
                if (this.isOutgoing) {
                    this.progressView.setColor(ColorUtil.getColor(this.progressView.getContext(), R.attr.comment_file_accent_self));
                    this.fileIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(this.fileIcon.getContext(), R.drawable.ic_file, ColorUtil.getColor(this.fileIcon.getContext(), R.attr.comment_file_accent_self)));
                    this.openButton.setBackground(ColorUtil.createGradientDrawable(GradientDrawable.OVAL, ColorUtil.getColor(this.openButton.getContext(), R.attr.comment_file_button_self)));
                    this.statusIcon.setColorFilter(ColorUtil.getColor(this.statusIcon.getContext(), R.attr.comment_file_accent_self));
                    this.fileBackground.setBackground(ColorUtil.createGradientDrawable(GradientDrawable.OVAL, ColorUtil.getColor(this.fileNameView.getContext(), R.attr.comment_file_icon_bg_self)));
                    this.extensionView.setTextColor(ColorUtil.getColor(this.fileNameView.getContext(), R.attr.comment_file_extension_self));
                    this.timeView.setTextColor(ColorUtil.getColor(this.fileNameView.getContext(), R.attr.time_color_self));
                    this.actionLayout.setBackground(ColorUtil.createGradientDrawable(GradientDrawable.OVAL, ColorUtil.getColor(this.actionLayout.getContext(), R.attr.comment_file_button_self)));
                    this.messageView.setTextColor(ColorUtil.getColor(this.messageView.getContext(), android.R.attr.textColorPrimary));
                    this.fileSizeView.setTextColor(ColorUtil.getColor(this.fileNameView.getContext(), R.attr.comment_file_size_self));
                    this.fileNameView.setTextColor(ColorUtil.getColor(this.fileNameView.getContext(), R.attr.comment_file_name_self));
                } else {
                    this.progressView.setColor(ColorUtil.getColor(this.progressView.getContext(), R.attr.comment_file_accent_other));
                    this.fileIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(this.fileIcon.getContext(), R.drawable.ic_file, ColorUtil.getColor(this.fileIcon.getContext(), R.attr.comment_file_accent_other)));
                    this.openButton.setBackground(ColorUtil.createGradientDrawable(GradientDrawable.OVAL, ColorUtil.getColor(this.openButton.getContext(), R.attr.comment_file_button_other)));
                    this.statusIcon.setColorFilter(ColorUtil.getColor(this.statusIcon.getContext(), R.attr.comment_file_accent_other));
                    this.fileBackground.setBackground(ColorUtil.createGradientDrawable(GradientDrawable.OVAL, ColorUtil.getColor(this.fileNameView.getContext(), R.attr.comment_file_icon_bg_other)));
                    this.extensionView.setTextColor(ColorUtil.getColor(this.fileNameView.getContext(), R.attr.comment_file_extension_other));
                    this.timeView.setTextColor(ColorUtil.getColor(this.fileNameView.getContext(), R.attr.time_color_other));
                    this.actionLayout.setBackground(ColorUtil.createGradientDrawable(GradientDrawable.OVAL, ColorUtil.getColor(this.actionLayout.getContext(), R.attr.comment_file_button_other)));
                    this.messageView.setTextColor(ColorUtil.getColor(this.messageView.getContext(), R.attr.comment_text_other));
                    this.fileSizeView.setTextColor(ColorUtil.getColor(this.fileNameView.getContext(), R.attr.comment_file_size_other));
                    this.fileNameView.setTextColor(ColorUtil.getColor(this.fileNameView.getContext(), R.attr.comment_file_name_other));
                    // The thumbnail is shown only for incoming comment messages. It carries the
                    // send and read status, counting read only when the read flag is exactly true.
                    this.thumbnailView.setVisibility(View.VISIBLE);
                    this.bindStatusIcon(this.thumbnailView, message.getStatus(), Boolean.TRUE.equals(message.getReadStatus()));
                }
                // The bubble keeps rounded corners at the top and square corners at the bottom,
                // filled with the comment file background color.
                float radius = ThemeUtil.dpToPx(10);
                CornerUtil.setCornerRadii(bubbleLayout, new float[]{radius, radius, radius, radius, 0, 0, 0, 0}, null, ColorUtil.getColor(this.root.getContext(), R.attr.comment_file_background));
            } else {
                // Plain file card: the comment and preview are hidden and the bubble takes the
                // side's bubble color.
                this.messageView.setVisibility(View.GONE);
                this.previewContainer.setVisibility(View.GONE);
                this.fileContainer.setVisibility(View.VISIBLE);
                if (this.isOutgoing) {
                    this.progressView.setColor(ColorUtil.getColor(this.progressView.getContext(), R.attr.file_accent_self));
                    this.fileIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(this.fileIcon.getContext(), R.drawable.ic_file, ColorUtil.getColor(this.fileIcon.getContext(), R.attr.file_accent_self)));
                    this.openButton.setBackground(ColorUtil.createGradientDrawable(GradientDrawable.OVAL, ColorUtil.getColor(this.openButton.getContext(), R.attr.file_button_self)));
                    this.statusIcon.setColorFilter(ColorUtil.getColor(this.statusIcon.getContext(), R.attr.file_accent_self));
                    this.fileBackground.setBackground(ColorUtil.createGradientDrawable(GradientDrawable.OVAL, ColorUtil.getColor(this.fileNameView.getContext(), R.attr.file_icon_bg_self)));
                    this.extensionView.setTextColor(ColorUtil.getColor(this.fileNameView.getContext(), R.attr.file_extension_self));
                    this.actionLayout.setBackground(ColorUtil.createGradientDrawable(GradientDrawable.OVAL, ColorUtil.getColor(this.actionLayout.getContext(), R.attr.file_button_self)));
                    this.fileSizeView.setTextColor(ColorUtil.getColor(this.fileNameView.getContext(), R.attr.file_size_self));
                    this.fileNameView.setTextColor(ColorUtil.getColor(this.fileNameView.getContext(), R.attr.file_name_self));
                    this.fileContainer.setBackgroundColor(ColorUtil.getColor(this.fileContainer.getContext(), R.attr.bubble_color_self));
                    this.bubbleLayout.setBackgroundColor(ColorUtil.getColor(this.bubbleLayout.getContext(), R.attr.bubble_color_self));
                } else {
                    this.progressView.setColor(ColorUtil.getColor(this.progressView.getContext(), R.attr.file_accent_other));
                    this.fileIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(this.fileIcon.getContext(), R.drawable.ic_file, ColorUtil.getColor(this.fileIcon.getContext(), R.attr.file_accent_other)));
                    this.openButton.setBackground(ColorUtil.createGradientDrawable(GradientDrawable.OVAL, ColorUtil.getColor(this.openButton.getContext(), R.attr.file_button_other)));
                    this.statusIcon.setColorFilter(ColorUtil.getColor(this.statusIcon.getContext(), R.attr.file_accent_other));
                    this.fileBackground.setBackground(ColorUtil.createGradientDrawable(GradientDrawable.OVAL, ColorUtil.getColor(this.fileNameView.getContext(), R.attr.file_icon_bg_other)));
                    this.extensionView.setTextColor(ColorUtil.getColor(this.fileNameView.getContext(), R.attr.file_extension_other));
                    this.actionLayout.setBackground(ColorUtil.createGradientDrawable(GradientDrawable.OVAL, ColorUtil.getColor(this.actionLayout.getContext(), R.attr.file_button_other)));
                    this.fileSizeView.setTextColor(ColorUtil.getColor(this.fileNameView.getContext(), R.attr.file_size_other));
                    this.fileNameView.setTextColor(ColorUtil.getColor(this.fileNameView.getContext(), R.attr.file_name_other));
                    this.fileContainer.setBackgroundColor(ColorUtil.getColor(this.fileContainer.getContext(), R.attr.bubble_color_other));
                    this.bubbleLayout.setBackgroundColor(ColorUtil.getColor(this.bubbleLayout.getContext(), R.attr.bubble_color_other));
                }
                // The bottom padding is 0 here, unlike the 10dp on all sides in the comment
                // layout.
                this.bubbleLayout.setPadding(ThemeUtil.dpToPx(10), ThemeUtil.dpToPx(10), ThemeUtil.dpToPx(10), 0);
                this.captionView.setText(time);
                // Only incoming cards show the retry icon, used here to display the message
                // status.
                if (!this.isOutgoing) {
                    this.retryIcon.setVisibility(View.VISIBLE);
                    this.bindStatusIcon(this.retryIcon, message.getStatus(), Boolean.TRUE.equals(message.getReadStatus()));
                }
            }
            if (message.getStatus() == Message.MessageStatus.Sent) {
                // A fully downloaded local copy is opened directly, otherwise the download is offered
                File file;
                // A local path is read only when extras exist. With no path, file stays null and
                // the download branch is taken.
                if (message.getExtras() != null && message.getExtras().getFilePath() != null) {
                    file = new File(message.getExtras().getFilePath());
                } else {
                    file = null;
                }
                // file is non-null only when extras had a path, so getExtras() cannot be null
                // here. A partial file, such as 400 of 1000 bytes, fails the size check and is
                // offered for download again.
                if (file != null && file.exists() && message.getExtras().getLocalFileSize() >= attachment.getSize()) {
                    this.actionLayout.setVisibility(View.GONE);
                    this.openButton.setVisibility(View.VISIBLE);
                    this.statusIcon.setImageDrawable(this.statusIcon.getContext().getResources().getDrawable(R.drawable.ic_file_open));
                    this.bubbleLayout.setOnClickListener((v) -> onOpenFileClick(file, v));
                } else {
                    // Built on every bind of an undownloaded Sent message and captured by the
                    // bubble click below.
                    String downloadUrl = this.buildDownloadUrl(chat, attachment);
                    this.actionLayout.setVisibility(View.VISIBLE);
                    this.openButton.setVisibility(View.GONE);
                    // While the queue holds this message, the ring spins and the bubble click is
                    // removed, so a tap cannot enqueue the same file again.
                    if (UploadQueue.getInstance().isUploading(message.getMessageId())) {
                        this.statusIcon.setImageResource(R.drawable.ic_file_loading);
                        this.progressView.setVisibility(View.VISIBLE);
                        if (!this.progressView.isIndeterminate()) {
                            this.progressView.setIndeterminate(true);
                        }
                        this.bubbleLayout.setOnClickListener(null);
                    } else {
                        this.statusIcon.setImageResource(R.drawable.ic_file_download);
                        this.progressView.setVisibility(View.GONE);
                        // A tap enqueues the file with the message, URL and attachment captured
                        // from this bind.
                        this.bubbleLayout.setOnClickListener((v) -> onQueueDownload(message, downloadUrl, attachment, chat, v));
                    }
                }
            } else if (message.getStatus() == Message.MessageStatus.Sending
                    || message.getStatus() == Message.MessageStatus.Uploading
                    || message.getStatus() == Message.MessageStatus.Failure) {
                // While sending, uploading or failed, the bubble is not clickable. Statuses other
                // than these and Sent leave the action views as an earlier bind set them.
                this.actionLayout.setVisibility(View.VISIBLE);
                this.openButton.setVisibility(View.GONE);
                this.bubbleLayout.setOnClickListener(null);
                if (message.getStatus() == Message.MessageStatus.Failure) {
                    this.showFailure();
                } else {
                    // The spinner stays indeterminate until updateProgress reports a value of 0 or
                    // more.
                    this.statusIcon.setImageResource(R.drawable.ic_file_loading);
                    this.progressView.setVisibility(View.VISIBLE);
                    this.openButton.setVisibility(View.GONE);
                    if (!this.progressView.isIndeterminate()) {
                        this.progressView.setIndeterminate(true);
                    }
                }
            }
        }
    }
}
