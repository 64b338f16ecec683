/*
 * Builds jigsaw pieces from a test picture with PuzzleBuilder and plays them on a PuzzleBoardView
 * inside a DragContainer, under Robolectric with native graphics. newBoard makes a fresh board for
 * each test and rebinds the container field, so drop always acts on the newest board. drop sends a
 * move, a draw and an up, after which the board locks, merges, keeps loose or refuses the piece.
 * The last test saves a board and loads it into a new one, then compares the JSON of both.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;

import app.util.PuzzleBuilder;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import tek.games.net.jigsawpuzzle.ui.components.DragContainer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w900dp-h700dp-land-mdpi")
public class PuzzleEngineTest {

    private static final String CUT = "assets/metaData/7x5.json";
    private static final String IMAGE = "assets/images/red_circle.jpg";
    private static final Rect BOARD = new Rect(0, 0, 800, 600);
    /**
     * The picture area is the board inset by 50 on each side, 700x500, so a 7x5 cut gives 100x100
     * cells. Piece n sits at column (n-1)%7 and row (n-1)/7; piece 18 lands at column 3, row 2,
     * top-left (350, 250), as the first test asserts.
     */
    private static final Rect AREA = new Rect(50, 50, 750, 550);
    private Activity activity;
    private DragContainer container;
    private PuzzleBoardView board;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        board = newBoard();
    }

    private PuzzleBoardView newBoard() {
        container = new DragContainer(activity, null);
        PuzzleBoardView view = new PuzzleBoardView(activity, null);
        container.addView(view);
        activity.setContentView(container);
        // Idling runs pending layout and posted work, so the views have sizes before initBoard.
        shadowOf(Looper.getMainLooper()).idle();
        view.initBoard(container, CUT, IMAGE, "red-circle", BOARD, AREA, false);
        view.setItems(new ArrayList<>());
        return view;
    }

    private ArrayList<PuzzlePiece> build(String cut, boolean rotation) {
        return PuzzleBuilder.buildPuzzlePieces(activity, cut, IMAGE, BOARD, AREA, true, rotation);
    }

    private static PuzzlePiece find(ArrayList<PuzzlePiece> pieces, String id) {
        for (PuzzlePiece piece : pieces)
            if (piece.getId().equals(id))
                return piece;
        return null;
    }

    /** Drags the piece by its centre, as from the inventory, so that its top-left ends at (x, y). */
    private void drop(PuzzlePiece piece, int x, int y) {
        piece.prepareForDrag();
        assertTrue(container.startPieceDrag(board, null, piece, 0, "i"));
        // The touch point is the piece's centre, half its width and height past (x, y), because
        // the drag holds the piece by its centre.
        float fx = x + piece.getWidth() / 2f, fy = y + piece.getHeight() / 2f;
        container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, fx, fy, 0));
        // One draw pass comes between the move and the up, as a frame would on a device.
        container.draw(new Canvas(Bitmap.createBitmap(900, 700, Bitmap.Config.ARGB_8888)));
        container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, fx, fy, 0));
        assertFalse(container.isDragging());
    }

    @Test
    public void buildsEachCutsPiecesFromThePicture() {
        ArrayList<PuzzlePiece> pieces = build(CUT, false);
        assertEquals(35, pieces.size());
        PuzzlePiece middle = find(pieces, "18");
        assertEquals(new Rect(350, 250, 451, 351), middle.getBounds());
        // Pixel (50, 50) is near the centre of the middle piece, which covers the picture's centre
        // where the red circle lies.
        int centre = middle.getBitmap().getPixel(50, 50);
        assertTrue("the red circle is in the middle piece", Color.red(centre) > 150 && Color.blue(centre) < 100);
        assertEquals(265, build("assets/metaData/figuralx265.json", false).size());
        for (PuzzlePiece piece : build(CUT, true))
            assertEquals(0, piece.getAngle() % 90);
    }

    @Test
    public void dropNearItsPlaceLocksAndMergesFarStaysLooseOutsideIsRefused() {
        ArrayList<PuzzlePiece> pieces = build(CUT, false);
        PuzzlePiece first = find(pieces, "1"), second = find(pieces, "2"), last = find(pieces, "35");
        // Piece 1 is dropped 3 pixels off its home at (50, 50) in both x and y, so it snaps to x =
        // 50 and locks.
        drop(first, 53, 47);
        assertTrue(first.isLocked());
        assertEquals(50, first.getX());
        // Piece 2's home is (150, 50), beside the locked piece 1; dropped close to it, the two
        // join into one item, so the count stays at 1.
        drop(second, 152, 55);
        assertEquals(1, board.getItemCount());
        assertEquals("2|1", board.getItem(0).getId());
        assertTrue(board.getItem(0).isLocked());
        // Far from its home at (650, 450), piece 35 stays loose as a second item.
        drop(last, 60, 300);
        assertEquals(2, board.getItemCount());
        assertFalse(last.isLocked());
        // A drop at x = -30 lies left of the board, so it is refused and the count stays at 2.
        drop(find(pieces, "3"), -30, 40);
        assertEquals(2, board.getItemCount());
        // Laying the container out 40 pixels down shows the board is placed in the container's own
        // coordinates, not shifted by the container's top.
        container.layout(0, 40, 900, 740);
        assertEquals("the board sits at the container's own top-left", 0, board.getTop());
    }

    @Test
    public void savedBoardRestoresTheSameGroupsPlacesAndAngles() throws Exception {
        ArrayList<PuzzlePiece> pieces = build(CUT, false);
        // Pieces 1 and 8 go to their homes in column 0 and become one group, while piece 20 is
        // turned once and left far from home; that gives two items holding three pieces.
        drop(find(pieces, "1"), 50, 50);
        drop(find(pieces, "8"), 50, 150);
        PuzzlePiece loose = find(pieces, "20");
        loose.rotate();
        drop(loose, 400, 120);
        // The JSON is taken before saving so the restored board can be compared with it string for
        // string.
        String saved = PuzzleBuilder.toJsonArray(itemsOf(board)).toString();
        assertTrue(board.saveCurrentState());

        PuzzleBoardView restored = newBoard();
        // Fresh pieces are built because loadSavedState applies the saved groups, places and
        // angles to new pieces; counts[0] must be the 2 items and counts[1] the 3 pieces.
        int[] counts = restored.loadSavedState(build(CUT, false));
        assertEquals(2, counts[0]);
        assertEquals(3, counts[1]);
        assertEquals(saved, PuzzleBuilder.toJsonArray(itemsOf(restored)).toString());
        // A restored item must also carry a bitmap, not just saved coordinates.
        assertNotNull(restored.getItem(1).getBitmap());
    }

    private static ArrayList<PuzzlePiece> itemsOf(PuzzleBoardView view) {
        ArrayList<PuzzlePiece> items = new ArrayList<>();
        for (int i = 0; i < view.getItemCount(); i++)
            items.add(view.getItem(i));
        return items;
    }
}
