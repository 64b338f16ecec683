/*
 * Holds a piece's solved place, current place, angle and neighbour numbers, and uses them to
 * decide whether it sits in its solved spot or beside a neighbour. Both checks allow a tolerance
 * of 12 density-scaled pixels, while canLock needs exact positions, so callers snap or align
 * before locking. Rotations, slides, pulses and connect effects only record a start time on the
 * uptime clock. draw reads those times every frame, so the caller must keep redrawing while
 * isMoving, isRotating or isPulsing is true.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One piece, or a group of merged pieces, of a puzzle. It is not a View: the board and the drag
 * container draw it. Positions are in board coordinates: the offset is where the piece belongs
 * (its solved top-left), x and y where its top-left is now. The id of a group is the ids of its
 * pieces joined with "|".
 */
public class PuzzlePiece {

    private static final int ROTATE_MS = 200;
    private final String id;
    private final int baseWidth;
    private final int baseHeight;
    private final int offsetX;
    private final int offsetY;
    /**
     * Snap distance in board pixels, equal to 12 dp; for example, 36 at density 3.
     */
    private final int tolerance;
    private Bitmap bitmap;
    private int x;
    private int y;
    private int angle;
    private int[] neighbors;
    private boolean locked;
    private boolean placed;
    /**
     * Stays -1 until setInventoryPosition is called.
     */
    private int inventoryPosition = -1;
    /**
     * The grab point is kept relative to the top-left, so it moves with the piece.
     */
    private int grabOffsetX;
    private int grabOffsetY;
    private int homeX;
    private int homeY;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Animation start times on the uptime clock; 0 means the effect never ran.
     */
    private long rotateStart;
    private long slideStart;
    private int slideMs;
    private int slideEdgeX;
    private int slideEdgeY;
    private boolean slideFromEdge;
    private long pulseStart;
    private int pulseMs;
    private long connectStart;
    private int connectMs;
    private boolean highlighted;

    /** A single piece whose solved top-left is (areaLeft + x, areaTop + y); it starts there. */
    public PuzzlePiece(Context context, String id, int boardWidth, int boardHeight, Bitmap bitmap,
                       int areaLeft, int areaTop, int x, int y, int angle, int[] neighbors) {
        // Passes the board size as the base size and starts the piece at its solved position.
        // Angle and neighbours are set afterwards because the other constructor leaves angle 0 and
        // no neighbours.
        this(context, id, boardWidth, boardHeight, bitmap, areaLeft + x, areaTop + y, areaLeft + x, areaTop + y);
        this.angle = angle;
        this.neighbors = neighbors;
    }

    /** A group now at (left, top) whose solved top-left is (offsetX, offsetY). */
    public PuzzlePiece(Context context, String id, int baseWidth, int baseHeight, Bitmap bitmap,
                       int left, int top, int offsetX, int offsetY) {
        this.id = id;
        this.baseWidth = baseWidth;
        this.baseHeight = baseHeight;
        this.bitmap = bitmap;
        this.x = left;
        this.y = top;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.neighbors = new int[0];
        // Because the tolerance scales with screen density, a piece snaps from the same physical
        // distance on any device.
        this.tolerance = Math.round(12 * context.getResources().getDisplayMetrics().density);
    }

    public String getId() {
        return id;
    }

    /** The number of the first piece in the id. */
    public int getIndex() {
        try {
            // "12|13" gives 12, and a non-numeric first id gives -1.
            return Integer.parseInt(id.split("\\|")[0]);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private List<String> ids() {
        return Arrays.asList(id.split("\\|"));
    }

    public int getInnerCount() {
        return ids().size();
    }

    /** Status 1: a group of pieces. */
    public boolean hasStatus(int status) {
        // Any other status gives false.
        return status == 1 && getInnerCount() > 1;
    }

    /** True when every piece of other is part of this one. */
    public boolean isSameAs(PuzzlePiece other) {
        // "1|2|3" is the same as "2", but "2" is not the same as "1|2|3".
        return other != null && ids().containsAll(other.ids());
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getWidth() {
        // Returns 0 once dispose has released the bitmap.
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap == null ? 0 : bitmap.getHeight();
    }

    public int getBaseWidth() {
        return baseWidth;
    }

    public int getBaseHeight() {
        return baseHeight;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    /** Where the piece belongs. */
    public Rect getBounds() {
        // Sized from the bitmap, so the rectangle is empty after dispose.
        return new Rect(offsetX, offsetY, offsetX + getWidth(), offsetY + getHeight());
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getLeft() {
        // Alias of getX; left/top and x/y are the same fields.
        return x;
    }

    public int getTop() {
        return y;
    }

    public void setLeft(int left) {
        this.x = left;
    }

    public void setTop(int top) {
        this.y = top;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setHomeX(int homeX) {
        this.homeX = homeX;
    }

    public void setHomeY(int homeY) {
        this.homeY = homeY;
    }

    /** The touched point in board coordinates; the piece keeps it relative to itself. */
    public int getGrabX() {
        return x + grabOffsetX;
    }

    public int getGrabY() {
        return y + grabOffsetY;
    }

    public void setGrabPoint(int grabX, int grabY) {
        // Example: at x 100, a touch at 130 keeps 30, so after the piece moves to 200, getGrabX is
        // 230.
        this.grabOffsetX = grabX - x;
        this.grabOffsetY = grabY - y;
    }

    /** A piece taken from the inventory is held by its centre. */
    public void prepareForDrag() {
        // Uses half the bitmap size, so the finger sits over the piece's centre.
        grabOffsetX = getWidth() / 2;
        grabOffsetY = getHeight() / 2;
    }

    public void setInventoryPosition(int position) {
        this.inventoryPosition = position;
    }

    public int getInventoryPosition() {
        return inventoryPosition;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isPlaced() {
        return placed;
    }

    public void setPlaced(boolean placed) {
        this.placed = placed;
    }

    public int getAngle() {
        return angle;
    }

    public void setAngle(int angle) {
        // Always kept within 0 to 359: -90 becomes 270 and 450 becomes 90.
        this.angle = ((angle % 360) + 360) % 360;
    }

    public void rotate() {
        // Turns a quarter clockwise and starts the 200 ms turn that draw plays.
        setAngle(angle + 90);
        rotateStart = SystemClock.uptimeMillis();
    }

    public int[] getNeighbors() {
        return neighbors;
    }

    /** The neighbours of both parts that are not part of this group. */
    public void mergeNeighbors(int[] first, int[] second) {
        List<Integer> merged = new ArrayList<>();
        List<String> own = ids();
        // Numbers are kept once each, in first-then-second order, dropping negative entries and
        // this group's own ids: with own "1|2", [2, 3, -1] and [1, 3, 4] give [3, 4]. It must be
        // called on the merged group, since its id decides which numbers are its own.
        for (int[] list : new int[][]{first, second})
            for (int n : list)
                if (n >= 0 && !merged.contains(n) && !own.contains(String.valueOf(n)))
                    merged.add(n);
        neighbors = new int[merged.size()];
        for (int i = 0; i < neighbors.length; i++)
            neighbors[i] = merged.get(i);
    }

    private boolean isNeighborOf(PuzzlePiece other) {
        for (int n : neighbors)
            if (other.ids().contains(String.valueOf(n)))
                return true;
        return false;
    }

    public boolean isInFinalPosition() {
        // Needs angle 0 as well as nearness, so a turned piece never counts as in place.
        return angle == 0 && Math.abs(x - offsetX) <= tolerance && Math.abs(y - offsetY) <= tolerance;
    }

    public void snapToFinalPosition() {
        x = offsetX;
        y = offsetY;
    }

    public boolean canLock() {
        // Exact match only; snapToFinalPosition makes it true for an unturned piece.
        return angle == 0 && x == offsetX && y == offsetY;
    }

    /** Where this piece's top-left belongs when other stays where it is. */
    private int[] placeBeside(PuzzlePiece other) {
        // Centre-to-centre distance when solved, turned by the shared angle.
        double dx = (offsetX + getWidth() / 2.0) - (other.offsetX + other.getWidth() / 2.0);
        double dy = (offsetY + getHeight() / 2.0) - (other.offsetY + other.getHeight() / 2.0);
        // Worked case: this piece is solved 100 px right of other, both are 100 by 100, and the
        // angle is 90. Then dx 100 and dy 0 turn into rx 0 and ry 100, so with other at (300, 300)
        // this piece belongs at (300, 400).
        double radians = Math.toRadians(angle);
        double rx = dx * Math.cos(radians) - dy * Math.sin(radians);
        double ry = dx * Math.sin(radians) + dy * Math.cos(radians);
        return new int[]{(int) Math.round(other.x + other.getWidth() / 2.0 + rx - getWidth() / 2.0),
                (int) Math.round(other.y + other.getHeight() / 2.0 + ry - getHeight() / 2.0)};
    }

    /** Neighbours at the same angle, lying where they belong to each other. */
    public boolean canConnectTo(PuzzlePiece other) {
        // Either piece's neighbour list is enough; both must share one angle, because placeBeside
        // uses only this piece's angle.
        if (other == null || other == this || other.angle != angle || !(isNeighborOf(other) || other.isNeighborOf(this)))
            return false;
        int[] place = placeBeside(other);
        // Within tolerance, on both axes, of where it belongs beside other.
        return Math.abs(place[0] - x) <= tolerance && Math.abs(place[1] - y) <= tolerance;
    }

    public void alignTo(PuzzlePiece other) {
        // Moves only this piece, never other, to its exact spot beside other.
        int[] place = placeBeside(other);
        x = place[0];
        y = place[1];
    }

    /** Hit test in board coordinates; a small piece takes touches a little around it when zoomed out. */
    public boolean containsPoint(int px, int py, float scale) {
        // The margin grows as the board shrinks: tolerance 36 at scale 0.5 gives 36 board pixels
        // on each side, and there is none at scale 1 or more.
        int margin = scale < 1f ? Math.round(tolerance / 2f / scale) : 0;
        // A quarter turn swaps the box's sides; the turn is about the centre, so the centre itself
        // doesn't move.
        int w = angle % 180 == 0 ? getWidth() : getHeight();
        int h = angle % 180 == 0 ? getHeight() : getWidth();
        int cx = x + getWidth() / 2;
        int cy = y + getHeight() / 2;
        return Math.abs(px - cx) <= w / 2 + margin && Math.abs(py - cy) <= h / 2 + margin;
    }

    public void animateSlide(int delayMs, int edgeX, int edgeY, boolean fromEdge) {
        // The start may lie in the future. isMoving is already true during that delay, but draw
        // offsets the piece only from the start.
        slideStart = SystemClock.uptimeMillis() + delayMs;
        slideMs = 400;
        slideEdgeX = edgeX;
        slideEdgeY = edgeY;
        slideFromEdge = fromEdge;
    }

    public void highlight() {
        highlighted = true;
    }

    public void pulse(int ms) {
        pulseStart = SystemClock.uptimeMillis();
        pulseMs = ms;
    }

    public void playConnectAnimation(int ms, PuzzlePiece reference) {
        connectStart = SystemClock.uptimeMillis();
        connectMs = ms;
    }

    public boolean isMoving() {
        return slideStart > 0 && SystemClock.uptimeMillis() < slideStart + slideMs;
    }

    public boolean isRotating() {
        return rotateStart > 0 && SystemClock.uptimeMillis() < rotateStart + ROTATE_MS;
    }

    public boolean isPulsing() {
        long now = SystemClock.uptimeMillis();
        return (pulseStart > 0 && now < pulseStart + pulseMs) || (connectStart > 0 && now < connectStart + connectMs);
    }

    public void clearEffects() {
        highlighted = false;
        pulseStart = 0;
        connectStart = 0;
    }

    /** Draws the piece with its top-left at (left, top), turned, sliding or pulsing as it is. */
    public void draw(Canvas canvas, int left, int top) {
        if (bitmap == null || bitmap.isRecycled())
            return;
        long now = SystemClock.uptimeMillis();
        float drawX = left;
        float drawY = top;
        if (isMoving() && now >= slideStart) {
            float t = (now - slideStart) / (float) slideMs;
            // From the edge, the offset shrinks from full to none, landing at (left, top);
            // otherwise it grows and ends at the edge.
            float from = slideFromEdge ? 1f - t : t;
            drawX += (slideEdgeX - left) * from;
            drawY += (slideEdgeY - top) * from;
        }
        float shownAngle = angle;
        if (isRotating())
            shownAngle -= 90f * (1f - (now - rotateStart) / (float) ROTATE_MS);
        float scale = 1f;
        if (connectStart > 0 && now < connectStart + connectMs)
            scale = 1f + 0.08f * (float) Math.sin(Math.PI * (now - connectStart) / connectMs);
        // Alpha is 255 at the start, 155 at a quarter and three quarters of the period, and 255
        // again at half.
        paint.setAlpha(pulseStart > 0 && now < pulseStart + pulseMs
                ? 155 + Math.round(100 * (float) Math.abs(Math.cos(Math.PI * 2 * (now - pulseStart) / pulseMs))) : 255);
        // The highlight has no timer; it lasts until clearEffects.
        if (highlighted) {
            ColorMatrix brighter = new ColorMatrix();
            brighter.setScale(1.2f, 1.2f, 1.2f, 1f);
            paint.setColorFilter(new ColorMatrixColorFilter(brighter));
        } else {
            paint.setColorFilter(null);
        }
        canvas.save();
        canvas.translate(drawX, drawY);
        // Rotation and scale are about the bitmap's centre, so the piece keeps its place while it
        // turns or pulses.
        canvas.rotate(shownAngle, getWidth() / 2f, getHeight() / 2f);
        canvas.scale(scale, scale, getWidth() / 2f, getHeight() / 2f);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        canvas.restore();
    }

    /** The keys PuzzleBuilder.readPuzzlePieces reads back. */
    public JSONObject toJson() throws JSONException {
        // placed and the neighbour list are not written.
        return new JSONObject().put("ids", id).put("left", x).put("top", y).put("locked", locked).put("angle", angle);
    }

    public void dispose() {
        // After this, draw does nothing and the sizes read 0.
        if (bitmap != null && !bitmap.isRecycled())
            bitmap.recycle();
        bitmap = null;
    }
}
