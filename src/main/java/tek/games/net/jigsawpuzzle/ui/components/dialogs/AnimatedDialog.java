/*
 * Base of the game's dialogs: sets the layout, the cancel behaviour and whether the window is
 * dimmed. show() grows and fades the content in over animationMs. close(true) fades the same view
 * out and dismisses once that time has passed. Subclasses build their option lists with addButton
 * and can play a click sound or log an analytics event through the helpers.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import app.jigsaw.shared.core.media.AnalyticsTracker;
import app.util.Utility;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;

/**
 * The base of the game's dialogs: a borderless dialog with its layout that grows in when shown
 * and can fade out when closed.
 */
public class AnimatedDialog extends Dialog {

    /**
     * The length of both the grow-in and the fade-out, in milliseconds.
     */
    private final long animationMs;
    private final boolean dimBehind;

    public AnimatedDialog(Context context, int layoutRes, long animationMs, boolean cancelable, boolean dimBehind) {
        super(context, R.style.AnimatedDialog);
        this.animationMs = animationMs;
        this.dimBehind = dimBehind;
        // The owner activity is only set when the context is an Activity; any other context leaves
        // it unset.
        if (context instanceof Activity)
            setOwnerActivity((Activity) context);
        setContentView(layoutRes);
        setCancelable(cancelable);
        // Called here so the dim setting is in place before the first show.
        applyStyle();
    }

    /** The window's look: what is behind it is dimmed unless the dialog was made without. */
    public void applyStyle() {
        // Only ever clears the dim flag; with dimBehind true the window keeps whatever dimming the
        // dialog style gives it.
        if (!dimBehind)
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * The content root of the window, the view both animations run on.
     */
    private View content() {
        return getWindow().getDecorView().findViewById(android.R.id.content);
    }

    @Override
    public void show() {
        // super.show() comes first so the content is attached before its animation starts.
        super.show();
        AnimationSet grow = new AnimationSet(true);
        // Scales from 90% to full size around the view's own centre (pivots at 0.5 of its width
        // and height) while alpha goes from 0 to 1.
        grow.addAnimation(new ScaleAnimation(0.9f, 1f, 0.9f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        grow.addAnimation(new AlphaAnimation(0f, 1f));
        grow.setDuration(animationMs);
        content().startAnimation(grow);
    }

    /** Dismisses the dialog, after a fade-out when animate is set. */
    public void close(boolean animate) {
        // With no animation wanted, or with nothing on screen to fade, the dialog is dismissed at
        // once.
        if (!animate || !isShowing()) {
            dismiss();
            return;
        }
        AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setDuration(animationMs);
        // fillAfter keeps the content transparent after the fade, so it does not show again at
        // full alpha before the delayed dismiss.
        fadeOut.setFillAfter(true);
        content().startAnimation(fadeOut);
        // The dismiss is delayed by the same animationMs as the fade, so it comes when the fade
        // ends.
        content().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, animationMs);
    }

    /** Adds a button with a word and an icon to the layout's container. */
    protected CompositeButton addButton(int containerId, CharSequence text, int iconRes, View.OnClickListener listener) {
        CompositeButton button = new CompositeButton(getContext(), null);
        button.setText(text);
        button.setImageDrawableResource(iconRes);
        button.setOnClickListener(listener);
        // 72 dp in pixels: at density 2.0 the button is 144 px square, with 144 / 12 = 12 px
        // margins on each side.
        int size = Math.round(72 * getContext().getResources().getDisplayMetrics().density);
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(size, size);
        params.setMargins(size / 12, size / 12, size / 12, size / 12);
        ((ViewGroup) findViewById(containerId)).addView(button, params);
        return button;
    }

    /** Click feedback: the sound cue after delayMs. */
    public void trackClick(long delayMs, String cue) {
        AnalyticsTracker.getInstance(getContext()).playSound(cue, delayMs);
    }

    /**
     * Logs the event with the value stored under the key "value".
     */
    public void postEvent(int value, String event) {
        Bundle bundle = new Bundle();
        bundle.putInt("value", value);
        Utility.logEventWithBundle(getContext(), event, bundle);
    }
}
