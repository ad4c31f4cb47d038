/*
 * Shows three dots that pulse one after another in an endless loop to signal that someone is
 * typing. bind builds a fresh animator set each time and starts it. The set's end listener
 * restarts it, which keeps the loop running. cancelAnimation removes that listener before
 * cancelling, so the loop stops instead of restarting, and it resets the dots to their normal
 * size.
 */
package app.chat.message;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import com.zoho.livechat.android.models.SalesIQChat;

import chat.model.Message;

import chat.library.R;

import utils.ColorUtil;

public class TypingIndicatorViewHolder extends ChatViewHolder {
    public AnimatorSet animatorSet;
    public View dot1;
    public View dot2;
    public View dot3;
    public TextView label;

    public TypingIndicatorViewHolder(View itemView, boolean isSelf) {
        super(itemView, isSelf);
        this.dot1 = itemView.findViewById(R.id.typing_dot_first);
        this.dot2 = itemView.findViewById(R.id.typing_dot_second);
        this.dot3 = itemView.findViewById(R.id.typing_dot_third);
        // One drawable object backs all three dots, so any change made to it shows on every dot.
        GradientDrawable dotDrawable = ColorUtil.createGradientDrawable(GradientDrawable.OVAL, ColorUtil.getColor(this.dot1.getContext(), android.R.attr.textColorTertiary));
        this.dot1.setBackground(dotDrawable);
        this.dot2.setBackground(dotDrawable);
        this.dot3.setBackground(dotDrawable);
        // The label is looked up only in a right-to-left layout; otherwise the label field stays
        // null. The string must be non-empty, because substring(0, 1) throws on "".
        // For example, "typing" becomes "Typing".
        if (ColorUtil.getLayoutDirection(this.dot1.getContext()) == View.LAYOUT_DIRECTION_RTL) {
            this.label = itemView.findViewById(R.id.typing_label);
            String typingText = this.label.getContext().getResources().getString(R.string.typing_text);
            this.label.setText(typingText.substring(0, 1).toUpperCase() + typingText.substring(1));
        }
    }

    @Override
    public void bind(SalesIQChat chat, Message message) {
        super.bind(chat, message);
        // The old set's end listener restarts whatever this.animatorSet holds, so it must be
        // detached and cancelled before the field is replaced. Otherwise two loops would end up
        // driving the same dots.
        if (this.animatorSet != null && this.animatorSet.isRunning()) {
            this.cancelAnimation();
        }
        // Each dot grows to 1.6 times its size and back on both axes at once.
        ObjectAnimator scaleX1 = ObjectAnimator.ofFloat(this.dot1, "scaleX", 1.0f, 1.6f, 1.0f);
        ObjectAnimator scaleY1 = ObjectAnimator.ofFloat(this.dot1, "scaleY", 1.0f, 1.6f, 1.0f);
        AnimatorSet firstDotPulse = new AnimatorSet();
        firstDotPulse.playTogether(scaleX1, scaleY1);
        ObjectAnimator scaleX2 = ObjectAnimator.ofFloat(this.dot2, "scaleX", 1.0f, 1.6f, 1.0f);
        ObjectAnimator scaleY2 = ObjectAnimator.ofFloat(this.dot2, "scaleY", 1.0f, 1.6f, 1.0f);
        AnimatorSet secondDotPulse = new AnimatorSet();
        secondDotPulse.playTogether(scaleX2, scaleY2);
        // Staggered starts make the pulse travel across the dots: 0, 250 and 500 ms.
        secondDotPulse.setStartDelay(250);
        ObjectAnimator scaleX3 = ObjectAnimator.ofFloat(this.dot3, "scaleX", 1.0f, 1.6f, 1.0f);
        ObjectAnimator scaleY3 = ObjectAnimator.ofFloat(this.dot3, "scaleY", 1.0f, 1.6f, 1.0f);
        AnimatorSet thirdDotPulse = new AnimatorSet();
        thirdDotPulse.playTogether(scaleX3, scaleY3);
        thirdDotPulse.setStartDelay(500);
        this.animatorSet = new AnimatorSet();
        this.animatorSet.playTogether(firstDotPulse, secondDotPulse, thirdDotPulse);
        this.animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        // The set's duration and interpolator are passed on to each child. So dot one runs 0–500
        // ms, dot two 250–750 ms and dot three 500–1000 ms, and each loop lasts 1000 ms.
        this.animatorSet.setDuration(500);
        this.animatorSet.addListener(new Animator.AnimatorListener() {
            public void onAnimationStart(Animator animator) {
            }

            // Restart so the dots keep pulsing in a loop
            public void onAnimationEnd(Animator animator) {
                // This restarts the set currently held in the field, which is the same set unless
                // bind has replaced it.
                TypingIndicatorViewHolder.this.animatorSet.start();
            }

            public void onAnimationCancel(Animator animator) {
            }

            public void onAnimationRepeat(Animator animator) {
            }
        });
        this.animatorSet.start();
    }

    /**
     * Needs bind to have run first, because animatorSet is null until then. The listener goes first,
     * as cancel() calls onAnimationEnd, which would restart the loop. The scales are reset
     * because a cancel can leave the dots mid-pulse.
     */
    public void cancelAnimation() {
        this.animatorSet.removeAllListeners();
        this.animatorSet.cancel();
        this.dot1.setScaleX(1.0f);
        this.dot1.setScaleY(1.0f);
        this.dot2.setScaleX(1.0f);
        this.dot2.setScaleY(1.0f);
        this.dot3.setScaleX(1.0f);
        this.dot3.setScaleY(1.0f);
    }
}
