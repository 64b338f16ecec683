/*
 * Scales and shifts every child about pivot (0, 0) so that the content point (offsetX, offsetY)
 * sits at the view's top-left, and getArea reports the visible content rectangle. Touches with two
 * or more pointers are taken from the children and fed to a ScaleGestureDetector, whose onScale
 * keeps the content point under the fingers' focus while zooming. apply is the only place this
 * state changes: it clamps scale and offsets, transforms the children and notifies the listener,
 * with force set on reset and at the end of each pinch.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds the board and lets two fingers zoom it (1x to 4x) and pan it, unless panning is locked.
 * The listener hears the scale and the content point at the top-left of the view, forced once a
 * pinch ends.
 */
public class ZoomableLayout extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener {

    public interface ZoomListener {
        void onScaleChanged(float scale, int pivotX, int pivotY, boolean force);
        void onScaleEnd();
    }

    private final ScaleGestureDetector detector;
    private ZoomListener listener;
    /**
     * Kept between 1 and 4; the offsets are in unscaled content pixels, measured from the
     * top-left.
     */
    private float scale = 1f;
    private float offsetX;
    private float offsetY;
    private float lastFocusX;
    private float lastFocusY;
    private boolean panLocked;

    public ZoomableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new ScaleGestureDetector(context, this);
    }

    public void setOnScaleChangedListener(ZoomListener listener) {
        this.listener = listener;
    }

    public boolean getPanLockState() {
        return panLocked;
    }

    public void setPanLockState(boolean locked) {
        panLocked = locked;
    }

    /** The part of the content in view. */
    public Rect getArea() {
        // The visible width is width/scale: a 1000-pixel view at 2x shows 500 content pixels, so
        // an offset of 200 gives left 200 and right 700.
        return new Rect(Math.round(offsetX), Math.round(offsetY), Math.round(offsetX + getWidth() / scale),
                Math.round(offsetY + getHeight() / scale));
    }

    public void resetZoom() {
        apply(1f, 0, 0, true);
    }

    private void apply(float newScale, float newOffsetX, float newOffsetY, boolean force) {
        scale = Math.max(1f, Math.min(4f, newScale));
        // Offsets stay within 0 to size - size/scale, so the content's edge never moves inside the
        // view: at 2x on a 1000-pixel view the offset is at most 500.
        offsetX = Math.max(0, Math.min(newOffsetX, getWidth() - getWidth() / scale));
        offsetY = Math.max(0, Math.min(newOffsetY, getHeight() - getHeight() / scale));
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setPivotX(0);
            child.setPivotY(0);
            child.setScaleX(scale);
            child.setScaleY(scale);
            // Translation is in screen pixels, hence the multiplication by scale; with the pivot
            // at 0 this maps content x to (x - offsetX) * scale.
            child.setTranslationX(-offsetX * scale);
            child.setTranslationY(-offsetY * scale);
        }
        if (listener != null)
            listener.onScaleChanged(scale, Math.round(offsetX), Math.round(offsetY), force);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Single-finger touches reach the children; a second finger makes this layout take the
        // gesture, and the children receive a cancel.
        return event.getPointerCount() > 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the detector, which needs the whole stream to track its pointers.
        detector.onTouchEvent(event);
        // The first finger's down is taken, so that a second finger reaches the detector.
        return event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getPointerCount() > 1 || detector.isInProgress();
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // The starting focus, in view pixels, is the base for the first onScale step.
        lastFocusX = detector.getFocusX();
        lastFocusY = detector.getFocusY();
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Example: scale 2 with factor 1.5 gives 3, while factor 3 would give 6 and is clamped to
        // 4.
        float newScale = Math.max(1f, Math.min(4f, scale * detector.getScaleFactor()));
        // The content point under the fingers' focus stays under it, and the focus moving pans.
        float contentX = offsetX + lastFocusX / scale;
        float contentY = offsetY + lastFocusY / scale;
        // With panning locked, the old focus is reused, so only the scale changes around it and
        // the fingers' movement is ignored.
        float panX = panLocked ? lastFocusX : detector.getFocusX();
        float panY = panLocked ? lastFocusY : detector.getFocusY();
        // Example: offset 0, scale 1 and focus x 500 give contentX 500; at newScale 2 with the
        // same focus, the new offset is 500 - 250 = 250, which apply then clamps.
        apply(newScale, contentX - panX / newScale, contentY - panY / newScale, false);
        // Saved so the next step measures scale and pan from this event's focus.
        lastFocusX = detector.getFocusX();
        lastFocusY = detector.getFocusY();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // Re-applies the current state with force set, so the listener hears the pinch's final
        // position before onScaleEnd.
        apply(scale, offsetX, offsetY, true);
        if (listener != null)
            listener.onScaleEnd();
    }
}
