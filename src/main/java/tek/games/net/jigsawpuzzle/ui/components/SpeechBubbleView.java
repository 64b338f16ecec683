/*
 * A LabelView that starts hidden and shows its text in a bubble placed relative to an anchor view.
 * show posts a runnable that, after the delay, sizes, places and reveals the bubble, and then
 * posts hideLater for the timeout. hide removes hideLater, and with cancelPending also removes the
 * pending show; a tap on the bubble hides it too.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

/**
 * A hint in a speech bubble, shown for a while next to the view it speaks of.
 */
public class SpeechBubbleView extends LabelView {

    /**
     * A single shared instance, so that removeCallbacks can find and drop a pending timeout.
     */
    private final Runnable hideLater = new Runnable() {
        @Override
        public void run() {
            hide(true, false);
        }
    };
    private Runnable showLater;

    public SpeechBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide(true, false);
            }
        });
    }

    /**
     * After delayMs shows the text in a width x height bubble, moved by (offsetX, offsetY) from
     * the anchor's top-left, and hides it after durationMs (0 keeps it). With above the bubble
     * sits over the anchor instead of under it.
     */
    public void show(final int textRes, final int width, final int height, final View anchor, final int offsetX,
                     final int offsetY, long delayMs, final long durationMs, final boolean animate,
                     final boolean above, final int bubbleDrawableRes) {
        // Drops the timeout and any pending show from an earlier call and hides a current bubble
        // without fading, so only the latest call's bubble appears.
        hide(false, true);
        showLater = new Runnable() {
            @Override
            public void run() {
                // If the anchor has left its window during the delay, the bubble is not shown.
                if (anchor.getWindowToken() == null)
                    return;
                setText(textRes);
                setBackgroundResource(bubbleDrawableRes);
                // Reuses existing layout params, so the view must already sit in a parent.
                ViewGroup.LayoutParams params = getLayoutParams();
                params.width = width;
                params.height = height;
                setLayoutParams(params);
                int[] anchorAt = new int[2];
                int[] parentAt = new int[2];
                // Both positions are in window coordinates, so their difference is the anchor's
                // place inside this view's parent. Example: anchor at (300, 500), parent at (0,
                // 100), offsets (10, 0), height 80 and an anchor 60 tall give x 310, and y 460
                // below or 320 above.
                anchor.getLocationInWindow(anchorAt);
                ((View) getParent()).getLocationInWindow(parentAt);
                setX(anchorAt[0] - parentAt[0] + offsetX);
                setY(anchorAt[1] - parentAt[1] + offsetY + (above ? -height : anchor.getHeight()));
                setVisibility(VISIBLE);
                // Moves this view last in its parent's child order, so it draws above its
                // siblings.
                bringToFront();
                if (animate) {
                    AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
                    fadeIn.setDuration(300);
                    startAnimation(fadeIn);
                }
                // A durationMs of 0 or less leaves the bubble up until hide is called or the
                // bubble is tapped.
                if (durationMs > 0)
                    postDelayed(hideLater, durationMs);
            }
        };
        postDelayed(showLater, delayMs);
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    /** Hides the bubble; with cancelPending a bubble still waiting to show is dropped too. */
    public void hide(boolean animate, boolean cancelPending) {
        // The timeout is always dropped, including when hide runs from the timeout itself.
        removeCallbacks(hideLater);
        if (cancelPending && showLater != null)
            removeCallbacks(showLater);
        // A parent still draws a GONE child while an animation is attached to it, so the fade-out
        // plays even though visibility changes right after.
        if (getVisibility() == VISIBLE && animate) {
            AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
            fadeOut.setDuration(300);
            startAnimation(fadeOut);
        }
        setVisibility(GONE);
    }
}
