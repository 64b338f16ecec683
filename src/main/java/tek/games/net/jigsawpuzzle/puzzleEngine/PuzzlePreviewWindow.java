/*
 * Draws a preview bitmap stretched over the whole view and, when a zoom box is set, a yellow
 * outline that maps that box from board coordinates into the preview. init must supply the board's
 * area before the outline or setZoomScale can work, and setPreviewBitmap sizes the view from the
 * given size and scale. The view starts hidden; show and hide toggle it, and release frees the
 * bitmap.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A small picture of the whole puzzle over the board, with a frame around the part of the board in
 * view. A tap closes it.
 */
public class PuzzlePreviewWindow extends View {

    public interface PreviewClosedListener {
        void onClosed();
    }

    /**
     * Yellow 3 px outline for the zoom box.
     */
    private final Paint framePaint = new Paint();
    private Bitmap bitmap;
    private Rect puzzleArea;
    private Rect zoomBox;
    private float zoomScale = 1f;
    private PreviewClosedListener listener;

    public PuzzlePreviewWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(3);
        framePaint.setColor(Color.YELLOW);
        setVisibility(GONE);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onClosed();
            }
        });
    }

    public void init(Rect puzzleArea, PreviewClosedListener listener) {
        this.puzzleArea = puzzleArea;
        this.listener = listener;
    }

    /** True once the picture is loaded. */
    public boolean isShowing() {
        return bitmap != null;
    }

    public void setPreviewBitmap(Bitmap bitmap, float viewScale, float bitmapScale, int width, int height) {
        this.bitmap = bitmap;
        zoomScale = bitmapScale;
        // The view size is the given size divided by bitmapScale, e.g. 400 by 300 at scale 2 gives
        // 200 by 150.
        getLayoutParams().width = Math.round(width / bitmapScale);
        getLayoutParams().height = Math.round(height / bitmapScale);
        requestLayout();
    }

    public void show() {
        setVisibility(VISIBLE);
        invalidate();
    }

    public void hide() {
        setVisibility(GONE);
    }

    /** The part of the board in view, in board coordinates. */
    public void setZoomBoundingBox(Rect box) {
        zoomBox = box;
        invalidate();
    }

    /** Shows the picture at bitmapScale of its size. */
    public void setZoomScale(float viewScale, float bitmapScale) {
        // Reuses the current bitmap at a fifth of the board's area, e.g. a 1000 by 800 area at
        // scale 0.5 gives a 400 by 320 view; nothing happens before there is a bitmap and an area.
        if (bitmap != null && puzzleArea != null)
            setPreviewBitmap(bitmap, viewScale, bitmapScale, puzzleArea.width() / 5, puzzleArea.height() / 5);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A recycled bitmap cannot be drawn, so after release nothing is drawn.
        if (bitmap == null || bitmap.isRecycled())
            return;
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
        if (zoomBox != null && puzzleArea != null && puzzleArea.width() > 0) {
            // Board-to-preview scale per axis, e.g. a 1000 px wide area in a 200 px view gives sx
            // 0.2, so a zoom box left of 500 on a board starting at 0 is drawn at x 100.
            float sx = getWidth() / (float) puzzleArea.width();
            float sy = getHeight() / (float) puzzleArea.height();
            canvas.drawRect(new RectF((zoomBox.left - puzzleArea.left) * sx, (zoomBox.top - puzzleArea.top) * sy,
                    (zoomBox.right - puzzleArea.left) * sx, (zoomBox.bottom - puzzleArea.top) * sy), framePaint);
        }
    }

    public void release() {
        // After this, isShowing is false and onDraw draws nothing.
        if (bitmap != null)
            bitmap.recycle();
        bitmap = null;
    }
}
