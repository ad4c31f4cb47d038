/*
 * Shows a chat message that carries a file as a RecyclerView row: a tinted bubble with an action
 * button, a circular progress view, a seek bar with a time or size label, and an optional comment.
 * bind chooses one of four colour sets from direction and whether a comment exists. It then picks
 * a state: downloaded (open or play, with seeking), queued (spinner), not yet fetched (download
 * button), sending or uploading (spinner) or failed (retry icon). The download URL built on each
 * bind is the key shared with AudioPlayer and DownloadTracker. currentChat and currentMessage,
 * written by bind, are what click handlers and late progress callbacks check against.
 */
package app.chat.message;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import listeners.ChatItemListener;

import utils.AudioPlayer;
import utils.ColorUtil;
import utils.DownloadTracker;
import utils.UploadQueue;
import utils.DateFormatter;

import chat.model.Message;
import chat.model.Message.MessageStatus;

import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.ui.MessageUtils;
import com.zoho.livechat.android.ui.activities.ChatActivity;
import com.zoho.livechat.android.ui.customviews.CircularProgressView;
import com.zoho.livechat.android.ui.customviews.MobilistenFlexboxLayout;
import com.zoho.livechat.android.utils.LiveChatUtil;

import drawables.CornerUtil;

import java.io.File;
import java.net.URLEncoder;

import kotlin.Unit;

import chat.library.R;

import theme.ThemeUtil;

import api.ApiEndpoints;

public class FileMessageViewHolder2 extends ChatViewHolder {
    /**
     * Written on every bind and read at tap time by onActionClick and onDownloadResult, so a
     * recycled row acts on the chat it shows now.
     */
    public SalesIQChat currentChat;
    /**
     * Compared by ID in onDownloadProgress and updateUploadProgress to drop callbacks meant for
     * another message. It is null until the first bind, so those methods expect bind to have run.
     */
    public Message currentMessage;
    public ConstraintLayout bubbleLayout;
    public ImageView actionIcon;
    public RelativeLayout actionLayout;
    public RelativeLayout progressLayout;
    public RelativeLayout openLayout;
    public CircularProgressView progressView;
    public ImageView statusIcon;
    public SeekBar seekBar;
    public TextView progressText;
    public ConstraintLayout textLayout;
    public MobilistenFlexboxLayout flexboxLayout;
    public TextView captionText;
    public TextView timeText;
    public ImageView cancelIcon;
    public ImageView uploadIcon;
    public TextView fileNameText;
    public LinearLayout contentLayout;
    public LinearLayout rootLayout;
    /**
     * Kept so bind can attach the progress-area tap again after the downloaded state has cleared
     * it.
     */
    public ChatItemListener listener;

    /**
     * The root width comes from getMaxBubbleWidth, not the layout XML.
     */
    public FileMessageViewHolder2(View convertView, boolean isOutgoing, ChatItemListener chatItemListener) {
        super(convertView, isOutgoing);
        this.listener = chatItemListener;

        rootLayout = convertView.findViewById(R.id.message_root);
        // The cast requires the root's parent to be a ConstraintLayout; any other parent type
        // makes it throw ClassCastException.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) rootLayout.getLayoutParams();
        params.width = getMaxBubbleWidth();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        rootLayout.setLayoutParams(params);

        contentLayout = convertView.findViewById(R.id.content_layout);
        bubbleLayout = convertView.findViewById(R.id.bubble_layout);
        actionIcon = convertView.findViewById(R.id.action_icon);
        actionLayout = convertView.findViewById(R.id.action_layout);
        progressLayout = convertView.findViewById(R.id.progress_layout);
        openLayout = convertView.findViewById(R.id.open_layout);
        progressView = convertView.findViewById(R.id.progress_view);
        statusIcon = convertView.findViewById(R.id.status_icon);
        seekBar = convertView.findViewById(R.id.seek_bar);
        progressText = convertView.findViewById(R.id.progress_text);
        progressText.setTypeface(ThemeUtil.getMediumFont());
        textLayout = convertView.findViewById(R.id.text_layout);
        flexboxLayout = convertView.findViewById(R.id.flexbox_layout);
        captionText = convertView.findViewById(R.id.caption_text);
        captionText.setTypeface(ThemeUtil.getRegularFont());
        timeText = convertView.findViewById(R.id.time_text);
        timeText.setTypeface(ThemeUtil.getRegularFont());
        cancelIcon = convertView.findViewById(R.id.cancel_icon);
        uploadIcon = convertView.findViewById(R.id.upload_icon);
        fileNameText = convertView.findViewById(R.id.file_name_text);
        // The same handler is installed again on every bind. At this point currentChat and
        // currentMessage are still null.
        progressLayout.setOnClickListener(view -> onActionClick(chatItemListener, view));
    }


    // Input is in milliseconds; output is "m:ss".
    public static String formatSecondsToClock(String milliseconds) {
        String clockFormattedTime = null;
        if (milliseconds != null) {
            // Long.valueOf throws NumberFormatException on non-numeric text. Integer division
            // drops the sub-second part, so "125999" gives 125 seconds.
            long seconds = Long.valueOf(milliseconds) / 1000;
            long minutes = seconds / 60;
            seconds = seconds % 60;
            // Minutes are not wrapped into hours. 125000 gives 2 minutes and 5 seconds, shown as
            // "2:05", and 3723000 gives "62:03". Null input returns null.
            clockFormattedTime = minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
        }
        return clockFormattedTime;
    }

    /**
     * Returns Unit because it is passed as a Kotlin callback. Only a successful result rebinds,
     * using the chat bound at that moment; a failure leaves the views as they are.
     */
    private Unit onDownloadResult(Boolean success, Message message) {
        if (success) bind(currentChat, message);
        return Unit.INSTANCE;
    }

    private void onActionClick(ChatItemListener listener, View view) {
        // Reads the fields at tap time rather than capturing them. The view argument is unused.
        startDownload(currentChat, currentMessage, statusIcon, listener, this::onDownloadResult);
    }

    @Override
    public void bind(SalesIQChat chat, Message message) {
        // The base class binds first. Everything below then overrides this row's own views.
        super.bind(chat, message);
        currentMessage = message;
        currentChat = chat;
        // Hidden up front so that only the comment branch shows it. When the attachment is null,
        // this is the only change made, and every other view keeps what the previous bind left.
        this.fileNameText.setVisibility(View.GONE);
        // The downloaded state below removes the progress tap, so every bind sets it again first.
        progressLayout.setOnClickListener(view -> onActionClick(listener, view));

        if (message.getAttachment() != null) {
            // Outgoing rows hide the upload status icon. Incoming rows show it, with a null read
            // status treated as unread by Boolean.TRUE.equals.
            if (isOutgoing) {
                uploadIcon.setVisibility(View.GONE);
                timeText.setTextColor(ColorUtil.getColor(progressView.getContext(), R.attr.time_text_outgoing));
            } else {
                timeText.setTextColor(ColorUtil.getColor(progressView.getContext(), R.attr.time_text_incoming));
                uploadIcon.setVisibility(View.VISIBLE);
                bindStatusIcon(uploadIcon, message.getStatus(), Boolean.TRUE.equals(message.getReadStatus()));
            }
            // Clears a position left over from a recycled row. The downloaded branch restores the
            // saved position from DownloadTracker.
            seekBar.setProgress(0);
            // This string keys playback state and saved progress, and it is passed to the upload
            // queue. On a build error it may be empty or partial.
            String downloadUrl = buildDownloadUrl(chat, message.getAttachment());
            String time = message.getFormattedTime();

            // A comment moves the time into timeText inside the flexbox and shows the comment in
            // fileNameText. Without one, the time goes into captionText in textLayout. The bottom
            // padding differs: 10dp here, 0 in the other branch.
            if (message.getComment() != null) {
                textLayout.setVisibility(View.GONE);
                flexboxLayout.setVisibility(View.VISIBLE);
                contentLayout.setPadding(ThemeUtil.dpToPx(10), ThemeUtil.dpToPx(10), ThemeUtil.dpToPx(10), ThemeUtil.dpToPx(10));
                fileNameText.setVisibility(View.VISIBLE);
                MessageUtils.setMessageText(fileNameText, message.getComment(), isOutgoing);
                timeText.setText(time);
                if (isOutgoing) {
                    progressView.setColor(ColorUtil.getColor(progressView.getContext(), R.attr.file_icon_outgoing_with_comment));
                    statusIcon.setColorFilter(ColorUtil.getColor(progressView.getContext(), R.attr.file_icon_outgoing_with_comment));
                    // Each of the four colour branches resets the same views: bubble tint,
                    // progress and icon colour, seek bar progress and thumb, and action
                    // background. That way nothing from the previous row's colour set survives.
                    bubbleLayout.setBackgroundResource(R.drawable.bubble_background);
                    bubbleLayout.setBackgroundTintList(ColorStateList.valueOf(ColorUtil.getColor(bubbleLayout.getContext(), R.attr.bubble_outgoing)));

                    seekBar.getProgressDrawable().setColorFilter(ColorUtil.getColor(seekBar.getContext(), R.attr.seek_progress_outgoing_with_comment), PorterDuff.Mode.SRC_IN);
                    actionLayout.setBackground(ColorUtil.createGradientDrawable(GradientDrawable.OVAL, ColorUtil.getColor(actionLayout.getContext(), R.attr.action_bg_outgoing_with_comment)));
                    fileNameText.setTextColor(ColorUtil.getColor(fileNameText.getContext(), android.R.attr.textColorPrimary));
                    progressText.setTextColor(ColorUtil.getColor(progressText.getContext(), R.attr.duration_text_outgoing_with_comment));
                    seekBar.getThumb().setTint(ColorUtil.getColor(seekBar.getContext(), R.attr.seek_thumb_outgoing_with_comment));
                } else {
                    progressView.setColor(ColorUtil.getColor(progressView.getContext(), R.attr.file_icon_incoming_with_comment));
                    statusIcon.setColorFilter(ColorUtil.getColor(progressView.getContext(), R.attr.file_icon_incoming_with_comment));
                    bubbleLayout.setBackgroundResource(R.drawable.bubble_background);
                    bubbleLayout.setBackgroundTintList(ColorStateList.valueOf(ColorUtil.getColor(bubbleLayout.getContext(), R.attr.bubble_incoming)));
                    seekBar.getProgressDrawable().setColorFilter(ColorUtil.getColor(seekBar.getContext(), R.attr.seek_progress_incoming_with_comment), PorterDuff.Mode.SRC_IN);
                    actionLayout.setBackground(ColorUtil.createGradientDrawable(GradientDrawable.OVAL, ColorUtil.getColor(actionLayout.getContext(), R.attr.action_bg_incoming_with_comment)));
                    fileNameText.setTextColor(ColorUtil.getColor(fileNameText.getContext(), R.attr.comment_text_incoming));
                    progressText.setTextColor(ColorUtil.getColor(progressText.getContext(), R.attr.duration_text_incoming_with_comment));
                    seekBar.getThumb().setTint(ColorUtil.getColor(seekBar.getContext(), R.attr.seek_thumb_incoming_with_comment));
                    // Incoming rows with a comment set the status icon a second time, after the
                    // same call made above.
                    uploadIcon.setVisibility(View.VISIBLE);
                    bindStatusIcon(uploadIcon, message.getStatus(), Boolean.TRUE.equals(message.getReadStatus()));
                }
                float radius = ThemeUtil.dpToPx(10);
                CornerUtil.setCornerRadii(contentLayout, new float[]{radius, radius, radius, radius, 0, 0, 0, 0}, null, ColorUtil.getColor(contentLayout.getContext(), R.attr.comment_content_background));
            } else {
                fileNameText.setVisibility(View.GONE);
                textLayout.setVisibility(View.VISIBLE);
                flexboxLayout.setVisibility(View.GONE);
                contentLayout.setPadding(ThemeUtil.dpToPx(10), ThemeUtil.dpToPx(10), ThemeUtil.dpToPx(10), 0);
                captionText.setText(time);
                if (isOutgoing) {
                    progressView.setColor(ColorUtil.getColor(progressView.getContext(), R.attr.file_icon_outgoing));
                    statusIcon.setColorFilter(ColorUtil.getColor(progressView.getContext(), R.attr.file_icon_outgoing));
                    bubbleLayout.setBackgroundResource(R.drawable.bubble_background);
                    bubbleLayout.setBackgroundTintList(ColorStateList.valueOf(ColorUtil.getColor(bubbleLayout.getContext(), R.attr.bubble_outgoing)));
                    seekBar.getProgressDrawable().setColorFilter(ColorUtil.getColor(seekBar.getContext(), R.attr.seek_progress_outgoing), PorterDuff.Mode.SRC_IN);
                    actionLayout.setBackground(ColorUtil.createGradientDrawable(GradientDrawable.OVAL, ColorUtil.getColor(actionLayout.getContext(), R.attr.action_bg_outgoing)));
                    textLayout.setBackgroundColor(ColorUtil.getColor(bubbleLayout.getContext(), R.attr.bubble_outgoing));
                    captionText.setTextColor(ColorUtil.getColor(captionText.getContext(), R.attr.time_text_outgoing));
                    contentLayout.setBackgroundColor(ColorUtil.getColor(contentLayout.getContext(), R.attr.bubble_outgoing));
                    progressText.setTextColor(ColorUtil.getColor(progressText.getContext(), R.attr.duration_text_outgoing));
                    seekBar.getThumb().setTint(ColorUtil.getColor(seekBar.getContext(), R.attr.seek_thumb_outgoing));
                } else {
                    progressView.setColor(ColorUtil.getColor(progressView.getContext(), R.attr.file_icon_incoming));
                    statusIcon.setColorFilter(ColorUtil.getColor(progressView.getContext(), R.attr.file_icon_incoming));
                    bubbleLayout.setBackgroundResource(R.drawable.bubble_background);
                    bubbleLayout.setBackgroundTintList(ColorStateList.valueOf(ColorUtil.getColor(bubbleLayout.getContext(), R.attr.bubble_incoming)));
                    seekBar.getProgressDrawable().setColorFilter(ColorUtil.getColor(seekBar.getContext(), R.attr.seek_progress_incoming), PorterDuff.Mode.SRC_IN);
                    actionLayout.setBackground(ColorUtil.createGradientDrawable(GradientDrawable.OVAL, ColorUtil.getColor(actionLayout.getContext(), R.attr.action_bg_incoming)));
                    contentLayout.setBackgroundColor(ColorUtil.getDefaultBackgroundColor(contentLayout.getContext()));
                    textLayout.setBackgroundColor(ColorUtil.getColor(bubbleLayout.getContext(), R.attr.bubble_incoming));
                    captionText.setTextColor(ColorUtil.getColor(captionText.getContext(), R.attr.time_text_incoming));
                    progressText.setTextColor(ColorUtil.getColor(progressText.getContext(), R.attr.duration_text_incoming));
                    seekBar.getThumb().setTint(ColorUtil.getColor(seekBar.getContext(), R.attr.seek_thumb_incoming));
                    // cancelIcon is shown only for incoming rows without a comment. resetStatus is
                    // what hides it again.
                    cancelIcon.setVisibility(View.VISIBLE);
                    bindStatusIcon(cancelIcon, message.getStatus(), Boolean.TRUE.equals(message.getReadStatus()));
                }
            }
            // The finished state needs status Sent or a read flag of true. Otherwise only Sending,
            // Uploading and Failure are handled, and any other status leaves the state views
            // unchanged.
            if (message.getStatus() == MessageStatus.Sent || Boolean.TRUE.equals(message.getReadStatus())) {

                File file = null;
                if (message.getExtras() != null && message.getExtras().getFilePath() != null) {
                    // file is non-null only when extras is non-null, so the extras reads in the
                    // next condition cannot hit a null extras.
                    file = new File(message.getExtras().getFilePath());
                }

                // The local file counts as downloaded only once it reaches the attachment's size
                if (file != null && file.exists() && (message.getAttachment() != null && message.getExtras().getLocalFileSize() >= message.getAttachment().getSize())) {
                    progressLayout.setVisibility(View.GONE);
                    openLayout.setVisibility(View.VISIBLE);
                    setSeekBarTouchEnabled(true);
                    // While this URL is playing, the row shows the ic_download drawable; otherwise
                    // it shows ic_open. onOpenFileClick and onDownloadProgress keep the same
                    // pairing.
                    if (AudioPlayer.isPlaying(downloadUrl)) {
                        actionIcon.setImageDrawable(getDownloadIcon(isOutgoing, message.getComment() != null));
                    } else {
                        actionIcon.setImageDrawable(getOpenIcon(isOutgoing, message.getComment() != null));

                    }
                    // The seek bar spans the media duration. parseInt throws NumberFormatException
                    // if that value is not an integer string.
                    seekBar.setMax(Integer.parseInt(LiveChatUtil.getString(message.getExtras().getMediaDuration())));
                    // A saved position of 0 means none, so the full duration is shown instead. A
                    // saved 65000 sets the bar to 65000 and the label to "1:05", since progress
                    // values are read as milliseconds.
                    int progress = DownloadTracker.getProgress(downloadUrl);
                    seekBar.setProgress(0);
                    if (progress != 0) {
                        seekBar.setProgress(progress);
                        progressText.setText(formatSecondsToClock("" + progress));
                    } else {
                        progressText.setText(message.getExtras().getFormattedDuration());
                    }

                    // Registered on every bind under the URL. The guard in onDownloadProgress
                    // ignores calls once this holder shows another message.
                    DownloadTracker.setListener(downloadUrl, (newProgress, success) -> onDownloadProgress(message, newProgress, success));
                    // The anonymous listener and lambdas need an effectively final variable, and
                    // file was reassigned above.
                    File finalFile = file;
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only drags by the user are handled here. Programmatic setProgress
                            // calls from onDownloadProgress and bind do not write back to
                            // DownloadTracker or retoggle the player.
                            if (fromUser) {
                                DownloadTracker.setProgress(downloadUrl, progress);
                                progressText.setText(progress != 0 ? formatSecondsToClock("" + progress) : message.getExtras().getFormattedDuration());
                                // When the file is paused, a drag only stores the position.
                                // onOpenFileClick later starts playback from the bar's position.
                                if (AudioPlayer.isPlaying(downloadUrl)) {
                                    AudioPlayer.toggle(downloadUrl, Uri.fromFile(finalFile), progress);
                                }
                            }

                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });
                    // In the downloaded state, taps on the progress area must not reach
                    // startDownload. Opening goes through actionLayout only.
                    progressLayout.setOnClickListener(null);
                    // The file and URL are captured here, so the tap plays this bind's file even
                    // if the holder is recycled before the tap.
                    actionLayout.setOnClickListener(view -> onOpenFileClick(downloadUrl, message, finalFile, view));

                } else {
                    // Until the full file is present, the label shows the attachment's size
                    // instead of a duration, and dragging is blocked.
                    progressText.setText(LiveChatUtil.getDisplayFileSize(rootLayout.getContext(), "" + message.getAttachment().getSize()));
                    setSeekBarTouchEnabled(false);
                    // The queue is checked by message ID, the same ID queueDownload enqueues with.
                    if (UploadQueue.getInstance().isUploading(message.getMessageId())) {
                        progressLayout.setVisibility(View.VISIBLE);
                        openLayout.setVisibility(View.GONE);
                        if (isOutgoing) {
                            statusIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(statusIcon.getContext(), R.drawable.progress_icon, ColorUtil.getColor(statusIcon.getContext(), R.attr.file_icon_outgoing)));
                        } else {
                            if (message.getComment() != null) {
                                statusIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(statusIcon.getContext(), R.drawable.progress_icon, ColorUtil.getColor(statusIcon.getContext(), R.attr.progress_icon_incoming_with_comment)));
                            } else {
                                statusIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(statusIcon.getContext(), R.drawable.progress_icon, ColorUtil.getColor(statusIcon.getContext(), R.attr.file_icon_incoming)));
                            }
                        }
                        progressView.setVisibility(View.VISIBLE);
                        if (!progressView.isIndeterminate()) {
                            // The spinner stays indeterminate until updateUploadProgress receives
                            // a first usable value and switches it to determinate.
                            progressView.setIndeterminate(true);
                        }
                        // While queued, the action area has no tap handler, so the same message
                        // cannot be enqueued again from this row.
                        actionLayout.setOnClickListener(null);
                    } else {
                        progressLayout.setVisibility(View.GONE);
                        openLayout.setVisibility(View.VISIBLE);
                        actionIcon.setImageDrawable(getFileIcon(statusIcon.getContext(), isOutgoing, message.getComment() != null));
                        // The handler captures this bind's message, URL and chat, not the current
                        // fields.
                        actionLayout.setOnClickListener(view -> queueDownload(message, downloadUrl, chat, view));
                    }

                }

            } else {
                // Sending and Uploading show a spinner. Failure shows the retry icon, and a tap on
                // progressLayout then reaches onActionClick, because bind installed that handler
                // at its start.
                if (message.getStatus() == MessageStatus.Sending || message.getStatus() == MessageStatus.Uploading || message.getStatus() == MessageStatus.Failure) {
                    // Shows the media duration for a message still being sent, not the file size.
                    progressText.setText(message.getExtras().getFormattedDuration());
                    setSeekBarTouchEnabled(false);
                    if (message.getStatus() == MessageStatus.Failure) {
                        resetStatus();
                    } else {
                        progressLayout.setVisibility(View.VISIBLE);
                        openLayout.setVisibility(View.GONE);
                        progressView.setVisibility(View.VISIBLE);
                        if (isOutgoing) {
                            statusIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(statusIcon.getContext(), R.drawable.progress_icon, ColorUtil.getColor(statusIcon.getContext(), R.attr.file_icon_outgoing)));
                        } else {
                            statusIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(statusIcon.getContext(), R.drawable.progress_icon, ColorUtil.getColor(statusIcon.getContext(), R.attr.file_icon_incoming)));
                        }

                        if (!progressView.isIndeterminate()) {
                            progressView.setIndeterminate(true);
                        }

                    }
                }
            }
        }
    }

    /**
     * Progress callbacks can arrive after the row is recycled or the screen is gone. Views are
     * touched only while the activity is live, the holder still has a position and still shows
     * this message. The context must be a ChatActivity or the cast throws.
     */
    private void onDownloadProgress(Message message, int progress, boolean success) {
        // The cast runs before the null check, so a context that is not a ChatActivity throws
        // here, as the doc says.
        ChatActivity context = (ChatActivity) itemView.getContext();
        // All three guards must pass. A live activity, a holder still in the list and the same
        // message ID together keep late callbacks off recycled rows.
        if (context != null && LiveChatUtil.isActivityLive(context) && getPosition() != RecyclerView.NO_POSITION && message.getMessageId().equals(currentMessage.getMessageId())) {
            // A programmatic change, so the seek bar listener ignores it and nothing is written
            // back to DownloadTracker.
            seekBar.setProgress(progress);
            if (progress != 0) {
                progressText.setText(formatSecondsToClock("" + progress));
            } else {
                progressText.setText(message.getExtras().getFormattedDuration());
            }
            // The flag picks the icon. true shows ic_open, the not-playing icon, which is what
            // onOpenFileClick sends to a row it takes off the player.
            if (success) {
                actionIcon.setImageDrawable(getOpenIcon(isOutgoing, message.getComment() != null));
            } else {
                actionIcon.setImageDrawable(getDownloadIcon(isOutgoing, message.getComment() != null));

            }
        }

    }

    private void onOpenFileClick(String downloadUrl, Message message, File finalFile, View view) {
        // Stop whatever other file is currently active before toggling this one
        String currentUrl = AudioPlayer.getCurrentKey();
        // Another URL owning the player has its row told to show its stopped icon at its current
        // position, and that position is stored again. This happens before the toggle below.
        if (currentUrl != null && !currentUrl.equals(downloadUrl)) {
            DownloadTracker.DownloadListener listener = DownloadTracker.getListener(currentUrl);
            if (listener != null) {
                listener.onProgressChanged(DownloadTracker.getProgress(currentUrl), true);
                DownloadTracker.setProgress(currentUrl, DownloadTracker.getProgress(currentUrl));
            }
        }
        Uri uri;
        // -1 is passed when this URL is playing. Otherwise playback starts from the bar's
        // position, so a bar at 30000 starts 30 seconds in.
        int progress = -1;
        // The icon is set to the state expected after the toggle: ic_open when stopping,
        // ic_download when starting.
        if (AudioPlayer.isPlaying(downloadUrl)) {
            actionIcon.setImageDrawable(getOpenIcon(isOutgoing, message.getComment() != null));
            uri = Uri.fromFile(finalFile);
        } else {
            actionIcon.setImageDrawable(getDownloadIcon(isOutgoing, message.getComment() != null));
            uri = Uri.fromFile(finalFile);
            progress = seekBar.getProgress();
        }
        AudioPlayer.toggle(downloadUrl, uri, progress);
    }

    /**
     * After queuing, bind runs again so the queued branch is applied. That branch also
     * re-tints the status icon set here.
     */
    private void queueDownload(Message message, String downloadUrl, SalesIQChat chat, View view) {
        // The file key is formatted from the attachment's file name and the message ID read as a
        // long. The message ID is also the key bind later checks with isUploading.
        UploadQueue.getInstance().enqueue(message.getChatId(), message.getMessageId(), downloadUrl, DateFormatter.INSTANCE.formatFileKey(message.getAttachment().getFileName(), LiveChatUtil.getLong(message.getMessageId())), message.getAttachment().getSize());
        progressLayout.setVisibility(View.VISIBLE);
        openLayout.setVisibility(View.GONE);
        // This white icon is visible only briefly, because the rebind below sets the tinted
        // progress icon again.
        statusIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(statusIcon.getContext(), R.drawable.progress_icon, Color.WHITE));
        progressView.setVisibility(View.VISIBLE);
        bind(chat, message);
    }

    /**
     * Tinted with the file icon colour for the row's direction and comment state, the same
     * attributes bind uses for statusIcon.
     */
    public final Drawable getDownloadIcon(boolean isOutgoing, boolean hasComment) {
        return LiveChatUtil.changeDrawableColor(openLayout.getContext(), R.drawable.ic_download, ColorUtil.getColor(openLayout.getContext(), getTextColorRes(isOutgoing, hasComment)));
    }

    /**
     * Same tint as getDownloadIcon, only with the open drawable.
     */
    public final Drawable getOpenIcon(boolean isOutgoing, boolean hasComment) {
        return LiveChatUtil.changeDrawableColor(openLayout.getContext(), R.drawable.ic_open, ColorUtil.getColor(openLayout.getContext(), getTextColorRes(isOutgoing, hasComment)));
    }

    /**
     * Callers pass whether the message has a comment. The same four colours
     * tint the file icons in bind.
     */
    public static int getTextColorRes(boolean isOutgoing, boolean hasComment) {
        if (isOutgoing) {
            return hasComment ? R.attr.file_icon_outgoing_with_comment : R.attr.file_icon_outgoing;
        }
        return hasComment ? R.attr.file_icon_incoming_with_comment : R.attr.file_icon_incoming;
    }

    public final String buildDownloadUrl(SalesIQChat chat, Message.Attachment attachment) {
        String downloadUrl = "";
        try {
            // Builds base URL plus /visitor/v2/{screen name}/conversations/{visitor id}/download.
            downloadUrl = ApiEndpoints.getBaseUrl() + String.format("/visitor/v2/%1$s/conversations/%2$s/download", LiveChatUtil.getScreenName(), chat.getVisitorid());
            // Only file_name is URL-encoded. The attachment URL and size are appended as they
            // come.
            downloadUrl = downloadUrl + "?url=" + attachment.getUrl() + "&file_size=" + attachment.getSize();
            // URLEncoder form-encodes, so a name like "a b.mp3" becomes "a+b.mp3". A null name
            // throws, and the exception is caught below.
            downloadUrl = downloadUrl + "&file_name=" + URLEncoder.encode(attachment.getFileName(), "UTF-8");
        } catch (Exception e) {
            // On any exception the method logs it and returns the string built up to that point,
            // which may be empty or lack later parameters.
            LiveChatUtil.log(e);
        }
        return downloadUrl;
    }

    /**
     * Failed state: both status icons and the spinner are hidden. The progress area stays visible
     * with a retry image, so a tap there reaches onActionClick.
     */
    public final void resetStatus() {
        cancelIcon.setVisibility(View.GONE);
        uploadIcon.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        openLayout.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        statusIcon.setImageResource(R.drawable.retry_icon);
    }

    // When not touchable, the seek bar consumes every touch event
    public final void setSeekBarTouchEnabled(boolean isTouchable) {
        // Returning false lets the SeekBar handle the touch itself, so dragging works. A new
        // listener is attached on every call.
        if (isTouchable) {
            seekBar.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
        } else {
            seekBar.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }

    }

    /**
     * Called from outside with a message ID. The value is applied only to the matching message
     * while it is uploading or queued, while the holder has a position, and when progress is 0 or
     * more.
     */
    public void updateUploadProgress(String messageId, int progress) {
        if ((currentMessage.getStatus() == MessageStatus.Uploading || UploadQueue.getInstance().isUploading(messageId)) && (currentMessage.getMessageId().equals(messageId) && getPosition() != RecyclerView.NO_POSITION && progress > -1)) {
            // The first valid value stops the spinner animation and makes it determinate. Later
            // values only move the progress.
            if (progressView.isIndeterminate()) {
                progressView.stopAnimation();
                progressView.setIndeterminate(false);
            }
            progressView.setProgress(progress);
        }
    }
}
