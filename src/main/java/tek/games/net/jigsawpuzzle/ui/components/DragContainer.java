/*
 * Holds a single child view and drags one puzzle piece over it, drawing the piece itself instead
 * of showing a platform drag image. startPieceDrag walks the child's view tree for every
 * Draggable, offers the piece to each in mode 1 and keeps those that accept. While dragging,
 * dispatchTouchEvent moves the drag point with setDragXY and offers the piece in mode 2 to the
 * targets under it; on up or cancel, dropPiece tries mode 3 and then mode 4. dispatchDraw paints
 * the piece at the drag point using the scale and offsets from setScaleAndOffset and writes the
 * piece's resulting position back to it. Start and drop outcomes go to the optional DragWatcher.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.ClipData;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import app.util.Utility;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePiece;

public class DragContainer extends ViewGroup
{
    /**
     * onDrawShadow draws nothing, so a platform drag shows no image; the piece appears only
     * through drawDragged while dragging is true and activePiece is set.
     */
    private static class DragShadow extends DragShadowBuilder
    {
        private DragShadow(View view)
        {
            super(view);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {}

        @Override
        public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint)
        {
            // Keeps the default metrics of DragShadowBuilder, which size the shadow to the source
            // view and put the touch point at its centre.
            super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint);
        }
    }

    /**
     * Implemented by views inside the container that take part in a drag. The mode in the payload
     * marks the step: 1 at start, 2 while moving, 3 for a covered drop and 4 for the fallback
     * drop.
     */
    public interface Draggable
    {
        boolean acceptDrop(DragPayload pl);
    }

    public interface DragWatcher
    {
        /**
         * Receives a text label for each start or drop outcome, whether it succeeded, and the
         * piece's index, or 0 when there is no piece.
         */
        void onDragResult(String operation, boolean success, int pieceId);
    }

    /**
     * x and y hold the drag point in the target view's own coordinates, or -1 when the target is
     * not a View; every call in this class passes forced as false.
     */
    public class DragPayload
    {
        int x = -1;
        int y = -1;

        PuzzlePiece piece;
        int mode = -1;
        boolean forced = false;

        public int getMode() { return this.mode; }
        public PuzzlePiece getPiece() { return this.piece; }
        public boolean isForced() { return this.forced; }
        public int getX() { return this.x; }
        public int getY() { return this.y; }

        public void setMode(int mode) { this.mode = mode; }
        public void setPiece(PuzzlePiece piece) { this.piece = piece; }
        public void setForced(boolean forced) { this.forced = forced; }
        public void setX(int x) { this.x = x; }
        public void setY(int y) { this.y = y; }
    }

    /**
     * Drag point in this container's coordinates; setDragXY may move dragY above the finger for
     * small pieces.
     */
    private float dragX;
    private float dragY;
    /**
     * Content offset from setScaleAndOffset; drawDragged subtracts the clip origin from it to get
     * the piece position.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Zoom applied to the drawn piece and used to size it for the touch check; it is 1.0 until
     * setScaleAndOffset runs.
     */
    private float scale;
    private boolean dragging;
    private PuzzlePiece activePiece;
    /**
     * Targets for the current drag: each Draggable in the child tree that accepted mode 1.
     * clearPieces empties it after every drop.
     */
    private List<Draggable> pieces = new ArrayList<>();
    /**
     * True only during the target collection in startPieceDrag, so a call made during that pass
     * fails.
     */
    private boolean starting;
    /**
     * Selects the touch-driven drag when true and the platform drag path in startPieceDrag when
     * false; the constructor sets it to true.
     */
    private boolean enabled;
    /**
     * Read from getDrawingRect on first use and dropped together with the target list, so each new
     * drag picks up the container's current size.
     */
    private Rect dragBounds;
    /**
     * -1 until setDragXY first reads it from a dimension resource.
     */
    private int minTouchSize;
    private boolean leftHanded;
    /**
     * -1 until drawDragged first reads it from the theme.
     */
    private int leftHandedOffset;
    public boolean locked;
    /** Set once the play screen has reported a piece count mismatch for this container. */
    public boolean allowDrag;

    private DragWatcher watcher;

    public DragContainer(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public DragContainer(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        scale = 1.0f;
        starting = false;
        enabled = true;
        dragBounds = null;
        minTouchSize = -1;
        leftHanded = false;
        locked = false;
        leftHandedOffset = -1;
        watcher = null;
    }

    protected float getDragX() {
        return dragX;
    }

    protected float getDragY() {
        return dragY;
    }

    public boolean isDragging() {
        return dragging;
    }

    public float getScaleFactor() {
        return scale;
    }

	// PRIVATE METHODS

    private boolean isValidDragTarget(Draggable target, boolean requireCoveredBy)
    {
        // The result stays false if the check throws.
        boolean result = false;
        try
        {
            //  the target is only valid if it covers the drag point, when that is required
            boolean covered = requireCoveredBy ? target != null && target instanceof View && isPointInView((View) target, (int) getDragX(), (int) getDragY()) : true;
            // When coverage is not required, any target counts as valid, null included; tryDrop
            // rejects null on its own.
            result = covered;
        }
        catch (Exception ex)
        {
            Utility.getExceptionMessage(ex);
        }
        return result;
    }

    private void clearPieces()
    {
        // The bounds are reset together with the list, so the next drag reads the container's
        // drawing rect again.
        this.dragBounds = null;
        pieces.clear();
    }

    private void reportDrag(String operation, boolean success, PuzzlePiece piece)
    {
        // Exceptions from the watcher go to Utility.getExceptionMessage and are not rethrown, so
        // the drag carries on.
        try
        {
            if(watcher != null)
            {
                int pieceId = piece != null ? piece.getIndex() : 0;
                watcher.onDragResult(operation, success, pieceId);
            }
        }
        catch (Exception ex)
        {
            Utility.getExceptionMessage(ex);
        }
    }

    private void dropPiece()
    {
        // Each target gets a covered drop in mode 3, in list order, and the first to accept ends
        // the loop; if none accepts, every target gets mode 4 without the coverage check. The drag
        // state is reset either way.
        boolean placed = false;
        for(Draggable draggable : pieces)
        {
            placed = tryDrop(draggable, activePiece, 3, false, true);
            if(placed)
            {
                reportDrag("Drop/DragEnd DROP", true, activePiece);
                break;
            }
        }
        if(!placed)
        {
            if(dropAll(pieces, activePiece, 4, false, false))
                reportDrag("Drop/DragEnd ENDED", true, activePiece);
            else
                reportDrag("Drop/DragEnd ENDED bad", false, activePiece);
        }
        dragging = false;
        activePiece = null;
        clearPieces();
    }

    /**
     * Gives the view's position relative to this container as the difference of their window
     * locations; a child at (120, 300) in a container at (20, 100) gives (100, 200).
     */
    private int[] getWindowOffset(View view)
    {
        int[] result = new int[2];
        int[] child = new int[2];
        int[] parent = new int[2];

        view.getLocationInWindow(child);
        this.getLocationInWindow(parent);

        result[0] = child[0] - parent[0];
        result[1] = child[1] - parent[1];
        return result;
    }

    private Point toLocalPoint(Draggable draggable, float x, float y)
    {
        // Converts a container point into the target view's coordinates; the result stays (-1, -1)
        // for a null or non-View target, or when an exception is thrown.
        Point result = new Point(-1, -1);
        try
        {
            if(draggable != null)
            {
                if (draggable instanceof  View)
                {
                    int[] dimension = this.getWindowOffset((View) draggable);
                    result.set((int) (x - dimension[0]), (int) (y - dimension[1]));
                }
            }
        }
        catch (Exception ex)
        {
            Utility.getExceptionMessage(ex);
        }
        return result;
    }

    /**
     * getDrawingRect includes the view's scroll; it is scaled as the view is drawn, zoomed or not.
     * The offset moves it into this container's coordinates, the same space as dragX and dragY.
     */
    private boolean isPointInView(View view, int x, int y)
    {
        if(view != null)
        {
            Rect rect = new Rect();
            int[] coords = this.getWindowOffset(view);
            // The scale is applied about the rect's top-left, so a 100 by 80 view at scale 2 is
            // tested as 200 by 160.
            view.getDrawingRect(rect);
            rect.right = rect.left + Math.round(rect.width() * view.getScaleX());
            rect.bottom = rect.top + Math.round(rect.height() * view.getScaleY());
            rect.offset(coords[0], coords[1]);
            return rect.contains(x, y);
        }
        return false;
    }

    /**
     * Depth-first walk: a Draggable is added and its own children are not searched, while any
     * other ViewGroup is descended into.
     */
    private void collectPieces(View container)
    {
        if(container instanceof Draggable)
            this.pieces.add((Draggable)container);
        else if(container instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup)container;
            final int count = group.getChildCount();
            for(int i = 0; i < count; ++i)
                this.collectPieces(group.getChildAt(i));
        }
    }

    private boolean dropAll(List<Draggable> draggables, PuzzlePiece piece, int mode, boolean isForced, boolean requireCoveredBy)
    {
        // The non-short-circuit & means every target still gets tryDrop after one refuses; an
        // empty list returns true.
        boolean result = true;
        for (Draggable draggable : draggables)
            result = result & tryDrop(draggable, piece, mode, isForced, requireCoveredBy);
        return result;
    }

    /**
     * A new payload is built for each target, with the drag point in that target's coordinates.
     * Returns false for a null draggable or piece, for a failed coverage check, or when acceptDrop
     * throws.
     */
    private boolean tryDrop(Draggable draggable, PuzzlePiece piece, int mode, boolean isForced, boolean requireCoveredBy)
    {
        boolean result = false;
        try
        {
            if (draggable != null && piece != null)
                if (isValidDragTarget(draggable, requireCoveredBy))
                {
                    DragPayload pl = new DragPayload();
                    Point coords = toLocalPoint(draggable, getDragX(), getDragY());
                    pl.setX(coords.x);
                    pl.setY(coords.y);
                    pl.setMode(mode);
                    pl.setForced(isForced);
                    pl.setPiece(piece);
                    result = draggable.acceptDrop(pl);
                }
        }
        catch (Exception ex)
        {
            Utility.getExceptionMessage(ex);
        }
        return result;
    }

    private void setDragXY(MotionEvent evt)
    {
        // Touches outside the container's drawing rect leave the drag point where it was.
        if(this.dragBounds == null)
        {
            this.dragBounds = new Rect();
            this.getDrawingRect(this.dragBounds);
        }
        if(this.dragBounds != null && evt != null)
            if(this.dragBounds.contains((int)evt.getX(), (int)evt.getY()))
            {
                this.dragX = evt.getX();
                this.dragY = evt.getY();
                if (this.activePiece != null)
                {
                    if (this.minTouchSize == -1)
                        this.minTouchSize = (int) getContext().getResources().getDimension(R.dimen.puzzle_piece_smallest_touchable_size);
                    // The piece's larger side at the current scale; a 40 by 30 piece at scale 1.5
                    // gives 60.
                    int height = Math.round(Math.max(activePiece.getWidth(), activePiece.getHeight()) * this.scale);
                    //  small pieces are lifted above the finger so they stay visible
                    if (height < this.minTouchSize)
                    {
                        // The lift is the smallest of half the touch size, the touch size minus
                        // the piece height, and the piece height; with minTouchSize 120 and height
                        // 40 that is min(60, 80, 40) = 40.
                        int yOffset = Math.min(Math.min(this.minTouchSize / 2, this.minTouchSize - activePiece.getHeight()), activePiece.getHeight());
                        // Near the bottom edge, with less than twice the lift left below dragY +
                        // offsetY, the lift is capped at that remaining distance and never below
                        // 0. Otherwise it is capped so the lifted point stays at least a quarter
                        // of height from the top.
                        if ((this.getHeight() - (this.dragY + this.offsetY)) < (yOffset * 2))
                        {
                            yOffset = Math.min(yOffset, (int) (getHeight() - (this.dragY + this.offsetY)));
                            if(yOffset < 0)
                                yOffset = 0;
                        }
                        else
                        {
                            int scaledHeight = height / 4;
                            if (yOffset > (this.dragY - scaledHeight))
                            {
                                yOffset = (int) (this.dragY - (float) scaledHeight);
                                if(yOffset < 0)
                                    yOffset = 0;
                            }
                        }
                        // Only dragY is lifted; dragX stays under the finger.
                        this.dragY -= yOffset;
                    }
                }
            }
    }


	// PROTECTED OVERRIDES

    protected void drawDragged(Canvas canvas)
    {
        //  The piece will be in the location determined by dragX and dragY.
        int pHeight = this.activePiece.getHeight();
        int pWidth = this.activePiece.getWidth();
        // The grab point relative to the piece's top-left, so it is the grabbed spot, not the
        // corner, that follows the drag point.
        int pOffsetX = this.activePiece.getGrabX() - this.activePiece.getX();
        int pOffsetY = this.activePiece.getGrabY() - this.activePiece.getY();
        int dWidth = pWidth / 2;
        int dHeight = pHeight / 2;
        // The canvas is moved so the piece's grab point sits on the drag point, then scaled
        // about the piece centre. dispatchDraw saves and restores the canvas around this.
        canvas.translate((int)getDragX() - pOffsetX, (int)getDragY() - pOffsetY);
        canvas.scale(this.scale, this.scale, dWidth, dHeight);
        this.activePiece.draw(canvas, 0, 0);

        int off = 0;
        // In left-handed mode the X written back to the piece is shifted by a theme dimension,
        // read once and then cached, and divided by scale because the canvas is scaled.
        if(this.leftHanded)
        {
            if(leftHandedOffset == -1)
            {
                TypedArray playStyle = getContext().getTheme().obtainStyledAttributes(R.styleable.puzzle_play);
                this.leftHandedOffset = (int)playStyle.getDimension(18, 0.0f);
                playStyle.recycle();
            }
            off = (int)((float)leftHandedOffset / this.scale);
        }
        // The clip bounds are read after translate and scale, so they are in the piece's drawing
        // space: the piece's top-left in content coordinates.
        this.activePiece.setX(this.offsetX - canvas.getClipBounds().left - off);
        this.activePiece.setY(this.offsetY - canvas.getClipBounds().top);
    }


	// PUBLIC OVERRIDES

    @Override
    public boolean dispatchDragEvent(DragEvent evt)
    {
        int[] location = new int[2];
        // The container's screen location is subtracted from each event position to give dragX and
        // dragY.
        this.getLocationOnScreen(location);

        switch (evt.getAction())
        {
            case DragEvent.ACTION_DRAG_STARTED:
            {
                this.dragX = evt.getX() - location[0];
                this.dragY = evt.getY() - location[1];
                this.dragging = true;
                break;
            }

            case DragEvent.ACTION_DRAG_ENDED:
            {
                this.dragging = false;
                break;
            }

            case DragEvent.ACTION_DRAG_LOCATION:
            {
                this.dragX = evt.getX() - location[0];
                this.dragY = evt.getY() - location[1];
                break;
            }

            case DragEvent.ACTION_DROP:
            {
                this.dragX = evt.getX() - location[0];
                this.dragY = evt.getY() - location[1];
                this.dragging = false;
                break;
            }

            default:
                break;
        }
        // Every drag event triggers a redraw so the piece follows the new point, and the event is
        // still passed on to the children.
        this.invalidate();
        return super.dispatchDragEvent(evt);
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // The piece is drawn after the children, so it appears on top of them.
        super.dispatchDraw(canvas);
        if(this.dragging && this.activePiece != null)
        {
            canvas.save();
            this.drawDragged(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent evt)
    {
        // Touches are intercepted only during a touch-driven drag with a piece; otherwise they go
        // straight to the children.
        if(this.enabled && this.dragging && this.activePiece != null)
        {
            switch (evt.getAction())
            {
                // New downs and extra pointers are consumed, so a second finger has no effect
                // during the drag.
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_UP:
                case 261: // second pointer down
                case 262: // second pointer up
                {
                    Utility.logInfo("DragContainer", "dispatchTouchEvent consume & ignore action:" + evt.getAction());
                    return true;
                }
                case MotionEvent.ACTION_MOVE:
                {
                    // Each move offers the piece in mode 2 only to targets under the drag point,
                    // and their answers are ignored.
                    this.setDragXY(evt);
                    this.dropAll(this.pieces, this.activePiece, 2, false, true);
                    this.invalidate();
                    return true;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                {
                    // The final point is taken from the up or cancel event before the drop, and
                    // the event then also reaches the children.
                    this.setDragXY(evt);
                    this.dropPiece();
                    this.invalidate();
                    return super.dispatchTouchEvent(evt);
                }
                default:
                {
                    // Any other action updates the drag point and is passed through.
                    this.setDragXY(evt);
                    Utility.logInfo("DragContainer", "dispatchTouchEvent pass-through action:" + evt.getAction());
                    return super.dispatchTouchEvent(evt);
                }
            }
        } else {
            return super.dispatchTouchEvent(evt);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The single child fills the container exactly; onMeasure has already ensured there is
        // exactly one.
        View child = getChildAt(0);
        child.layout(0, 0, r - l, b - t);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int cc = getChildCount();
        // Any child count other than one throws during measure, which is why onLayout reads
        // getChildAt(0) without a check.
        if(cc != 1){
            throw new IllegalStateException("Only Support One Child");
        }
        View child = getChildAt(0);
        measureChild(child,widthMeasureSpec,heightMeasureSpec);

        // The container's own size comes from View's default handling of the specs, not from the
        // child's measured size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    /**
     * Ends a drag from outside with the same drop sequence as a lifted finger. It also detaches
     * the watcher, so no further results are reported until setActivityWatcher is called again.
     */
    public void endDrag()
    {
        if (this.enabled && this.dragging)
            if (this.pieces != null)
            {
                this.dropPiece();
                this.dragBounds = null;
                this.watcher = null;
            }
    }

    /**
     * setDragXY and drawDragged read these on the next move or frame; nothing is redrawn here.
     */
    public void setScaleAndOffset(float scale, int offsetX, int offsetY)
    {
        this.scale = scale;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * Returns whether a drag began; the label only tags the report sent to the watcher.
     */
    public boolean startPieceDrag(View source, ClipData data, PuzzlePiece piece, int flags, String label)
    {
        // With the touch-driven drag disabled, the platform drag starts with the piece as local
        // state: startDragAndDrop on versions newer than N, startDrag otherwise.
        if(!this.enabled)
        {
            activePiece = piece;
            int currentVersion = Build.VERSION.SDK_INT;
            boolean b =  false;
            if (currentVersion > Build.VERSION_CODES.N)
            {
                DragShadow shadow = new DragShadow(source);
                b = source.startDragAndDrop(data, shadow, piece, flags);
            }
            else
                b = source.startDrag(data, new DragShadow(source), piece, flags);
            return b;
        }
        else if(!this.dragging && !this.starting && piece != null)
        {
            // A call made while a drag is active or starting, or with a null piece, fails with
            // "bad 3".
            this.starting = true;
            this.clearPieces();
            this.collectPieces(getChildAt(0));
            if(this.pieces.size() > 0)
            {
                // The walk runs backwards so that remove(i) does not shift targets that are still
                // to be checked; each target that refuses mode 1 is removed.
                for(int i = this.pieces.size() - 1; i >= 0; --i)
                    if(!this.tryDrop(this.pieces.get(i), piece, 1, false, false))
                        this.pieces.remove(i);
                if(this.pieces.size() > 0)
                {
                    this.starting = false;
                    this.dragging = true;
                    this.activePiece = piece;
                    reportDrag("startDrag " + label, true, piece);
                    return true;
                }
                else
                {
                    // When no target accepts, the drag does not begin and all drag state is reset.
                    this.starting = false;
                    this.dragging = false;
                    this.activePiece = null;
                    this.clearPieces();
                    reportDrag("startDrag bad 1 " + label, false, piece);
                    return false;
                }
            }
            else
            {
                // Reached when the child tree holds no Draggable at all.
                this.starting = false;
                this.dragging = false;
                this.activePiece = null;
                this.clearPieces();
                reportDrag("startDrag bad 2 " + label, false, piece);
                return false;
            }
        }
        else
        {
            reportDrag("startDrag bad 3 " + label, false, piece);
            return false;
        }
    }

    public void setActivityWatcher(DragWatcher watcher)
	{
		this.watcher = watcher;
	}

    public void setLeftHandedUI(boolean isLeftHanded)
    {
        // Affects only the X position that drawDragged writes back to the piece.
        this.leftHanded = isLeftHanded;
    }
}
