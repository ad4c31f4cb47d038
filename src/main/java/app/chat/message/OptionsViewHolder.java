/*
 * Shows a card message made of text, an optional image, and a row of tappable suggested phrases.
 * bind fills the card from the message's display card meta. Phrases appear only when the chat
 * status is one of three codes. The card's width depends on whether an image is shown. A tapped
 * phrase is sent through inputListener as dropdown-type input carrying its text, and a tapped
 * image is reported to chatListener.
 */
package app.chat.message;

import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.ui.MessageUtils;
import com.zoho.livechat.android.ui.customviews.FlowLayout;

import images.ImageLoader;

import java.util.List;

import listeners.ChatItemListener;
import listeners.InputListener;

import chat.model.Message;

import chat.library.R;

import theme.ThemeUtil;

import utils.ColorUtil;

public class OptionsViewHolder extends ChatViewHolder implements View.OnClickListener {
    public InputListener inputListener;
    public ImageView iconView;
    public ConstraintLayout containerLayout;
    public TextView titleView;
    public FlowLayout optionsLayout;
    public TextView bodyView;
    public ChatItemListener chatListener;

    /**
     * Registers the input listener with the base class as well as keeping its own reference, which
     * phrase taps use.
     */
    public OptionsViewHolder(View itemView, boolean isSelf, InputListener inputListener, ChatItemListener chatListener) {
        super(itemView, isSelf);
        super.setInputListener(inputListener);
        this.inputListener = inputListener;
        this.chatListener = chatListener;
        this.iconView = itemView.findViewById(R.id.card_image);
        this.containerLayout = itemView.findViewById(R.id.card_container);
        this.titleView = itemView.findViewById(R.id.card_message);
        this.titleView.setTypeface(ThemeUtil.getRegularFont());
        this.applyTextStyle(this.titleView);
        this.optionsLayout = itemView.findViewById(R.id.card_options);
        this.bodyView = itemView.findViewById(R.id.card_time);
        this.bodyView.setTypeface(ThemeUtil.getRegularFont());
    }

    @Override
    public void onClick(View view) {}

    @Override
    public void bind(SalesIQChat chat, Message message) {
        super.bind(chat, message);
        MessageUtils.setMessageText(this.titleView, message.getMessage(), this.isOutgoing);
        Message.Meta meta = message.getMeta();
        // Stays true unless an image is loaded. It decides the card width further down.
        boolean nullImage = true;
        if (meta != null && meta.getDisplayCard() != null && meta.getDisplayCard().getImage() != null) {
            this.iconView.setVisibility(View.VISIBLE);
            ImageLoader.load(this.iconView, meta.getDisplayCard().getImage(), 12.0f);
            nullImage = false;
        } else {
            this.iconView.setVisibility(View.GONE);
        }
        // The listener is attached even when the icon is hidden. chatListener must be non-null by
        // the time the icon is tapped.
        this.iconView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                OptionsViewHolder.this.chatListener.onIconClick(message);
            }
        });
        // Hidden by default on every bind, because a recycled holder may still show phrases from
        // an earlier message.
        this.optionsLayout.setVisibility(View.GONE);
        // Suggested phrases are only offered while the chat is in one of these states
        if (meta != null && meta.getDisplayCard() != null) {
            // The status codes 2, 6 and 5 are compared as plain integers.
            if (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5) {
                // Clears the phrase views added by a previous bind before new ones are added.
                this.optionsLayout.removeAllViews();
                List<Message.Meta.DisplayCard.Phrase> phrases = meta.getDisplayCard().getPhrases();
                if (phrases != null && phrases.size() > 0) {
                    this.optionsLayout.setVisibility(View.VISIBLE);
                    for (int i = 0; i < phrases.size(); i++) {
                        Message.Meta.DisplayCard.Phrase item = phrases.get(i);
                        // Phrases with null or empty text are skipped, so ["Yes", "", "No"] gives
                        // two views. If every text is empty, the row is still made visible but
                        // holds nothing.
                        if (item.getText() != null && !item.getText().isEmpty()) {
                            this.optionsLayout.addView(this.createOptionView(item.getText()));
                        }
                    }
                }
            }
        }
        // The cast requires the container's parent to be a ConstraintLayout. With an image, the
        // card takes the full max bubble width; without one, it wraps its content.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) this.containerLayout.getLayoutParams();
        if (nullImage) {
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            params.width = this.getMaxBubbleWidth();
        }
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        this.containerLayout.setLayoutParams(params);
        this.bodyView.setText(message.getFormattedTime());
    }

    /**
     * Builds one pill-shaped phrase view. It is inflated without a parent, so its layout
     * parameters are set here, and the FlowLayout arranges it when it is added.
     */
    public final View createOptionView(String text) {
        View optionView = LayoutInflater.from(this.itemView.getContext()).inflate(R.layout.option_item, null);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout optionLayout = optionView.findViewById(R.id.option_layout);
        optionLayout.setLayoutParams(layoutParams);
        optionLayout.setBackground(ColorUtil.createRoundedDrawable(GradientDrawable.RECTANGLE, ColorUtil.getColor(optionLayout.getContext(), R.attr.option_background_color), ThemeUtil.dpToPx(20), ThemeUtil.dpToPx(1.5f), ColorUtil.getColor(optionLayout.getContext(), R.attr.option_border_color)));
        RelativeLayout clickableLayout = optionView.findViewById(R.id.option_clickable);
        TextView optionTextView = optionView.findViewById(R.id.option_text);
        optionTextView.setTypeface(ThemeUtil.getRegularFont());
        optionTextView.setText(text);
        // Each listener captures its own phrase text, so a tap sends exactly the label shown.
        clickableLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                OptionsViewHolder.this.inputListener.onInputSelected(text, Message.MessageType.WidgetInputDropdown, text, null);
            }
        });
        return optionView;
    }
}
