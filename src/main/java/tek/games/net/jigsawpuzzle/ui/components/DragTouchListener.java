/*
 * On each gesture, DOWN records the touch point and the piece holder under it, found through
 * Callbacks. A MOVE starts a drag only once the finger has gone past the touch slop towards the
 * board, farther sideways than vertically, and the board bounds are not empty. At that point
 * onDragStart gets the holder and that event alone is consumed. Every other event returns false,
 * which leaves scrolling to the view.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Watches touches on the inventory: a move towards the board starts dragging the piece under the
 * finger, while other moves are left to the inventory's own scrolling.
 */
public class DragTouchListener implements View.OnTouchListener {

    /** Where the board lies, seen from the inventory. */
    public enum Handedness { LEFT, RIGHT }

    public interface Callbacks {
        RectF getBoardBounds();
        PieceViewHolder findHolderAt(MotionEvent event);
        void onDragStart(PieceViewHolder holder);
    }

    private final Handedness handedness;
    private final Callbacks callbacks;
    /**
     * The system's movement threshold for this context, in pixels, below which a move still counts
     * as a tap.
     */
    private final int touchSlop;
    private PieceViewHolder holder;
    private float downX;
    private float downY;

    public DragTouchListener(Context context, Handedness handedness, Callbacks callbacks) {
        this.handedness = handedness;
        this.callbacks = callbacks;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                holder = callbacks.findHolderAt(event);
                downX = event.getX();
                downY = event.getY();
                // Returning false lets the view still receive the down and begin its own
                // scrolling.
                return false;
            case MotionEvent.ACTION_MOVE:
                if (holder == null)
                    return false;
                float dx = event.getX() - downX;
                // Flips the sign so that positive always means towards the board: with the board
                // on the left, a dx of -30 becomes 30.
                float towardsBoard = handedness == Handedness.LEFT ? -dx : dx;
                // Example with a slop of 24: dx 30 and dy 10 pass both tests and start a drag,
                // while dx 30 and dy 40 fail the second test and leave the vertical scroll alone.
                if (towardsBoard > touchSlop && towardsBoard > Math.abs(event.getY() - downY)
                        && !callbacks.getBoardBounds().isEmpty()) {
                    PieceViewHolder dragged = holder;
                    // Cleared before the callback, so later moves in the same gesture cannot start
                    // a second drag.
                    holder = null;
                    callbacks.onDragStart(dragged);
                    return true;
                }
                return false;
            default:
                // UP, CANCEL and extra-pointer events end the gesture's chance to drag.
                holder = null;
                return false;
        }
    }
}
