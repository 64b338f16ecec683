/*
 * Drives PuzzlePlayActivity under Robolectric with intents built by hand for the metadata in CUT,
 * which the tests expect to yield 35 pieces. start builds the activity, keeps its controller in a
 * static field and waits until the inventory count matches and the loading view is gone.
 * dropFirstPieceAt runs a drag by starting it on the first inventory holder and sending a move and
 * an up to the DragContainer; dragFirstPiece aims that drop at the piece's own place. fingers
 * builds one- and two-pointer events for pinching. clickWord, which ListScreenTest also uses,
 * clicks the parent of a text view that shows a given string.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import puzzle.list.PuzzleListDatabase;
import tek.games.net.jigsawpuzzle.AppState;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleBoardView;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePiece;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePieceInventory;
import tek.games.net.jigsawpuzzle.ui.components.DragContainer;
import tek.games.net.jigsawpuzzle.ui.components.PieceViewHolder;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.PuzzleConfigDialog;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.PuzzleItemViewHolder;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w900dp-h600dp-land-mdpi")
public class PlayScreenTest {

    /**
     * Every intent uses this metadata path, and isPaused and hasSavedPuzzle are queried with the
     * same path.
     */
    static final String CUT = "assets/metaData/7x5.json";

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        PuzzleListDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    static Intent playIntent(String uuid, String image) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PuzzlePlayActivity.class);
        intent.putExtra("puzzleItem", new JSONObject().put("uuid", uuid).put("assetImage", "assets/images/" + image).toString());
        intent.putExtra("fromHistory", false);
        intent.putExtra("rotationEnabled", false);
        intent.putExtra("puzzleUUID", uuid);
        intent.putExtra("metaDataPath", CUT);
        intent.putExtra("puzzleImagePath", "file:///android_asset/images/" + image);
        // The coin award of 7 is what playBuildsMovesSnapsSavesResumesAndCompletes expects as the
        // total once the puzzle is completed.
        intent.putExtra("puzzleCoinAward", 7);
        intent.putExtra("puzzleStarAward", 1);
        return intent;
    }

    /**
     * Holds the controller of the most recent start, so a test can drive that activity's
     * lifecycle; each start replaces it.
     */
    static ActivityController<PuzzlePlayActivity> controller;

    static PuzzlePlayActivity start(Intent intent, int inventoryCount) throws Exception {
        controller = Robolectric.buildActivity(PuzzlePlayActivity.class, intent).setup();
        PuzzlePlayActivity activity = controller.get();
        PuzzlePieceInventory inventory = activity.findViewById(R.id.pieceInventory);
        // Waits up to 15 seconds for both conditions: 35 pieces on a fresh start, or 34 when a
        // saved game with one placed piece is resumed.
        assertTrue(AppState.await(() -> inventory.getAllItemsCount() == inventoryCount
                && activity.findViewById(R.id.loadingView).getVisibility() == View.GONE, 15000));
        return activity;
    }

    /** Drags the inventory's first shown piece by its centre so that its top-left lands at its place plus (dx, dy). */
    static PuzzlePiece dragFirstPiece(PuzzlePlayActivity activity, int dx, int dy) throws Exception {
        PuzzlePiece piece = ((PuzzlePieceInventory) activity.findViewById(R.id.pieceInventory)).getAdapter().getItems().get(0);
        // The target is the piece's home offset plus (dx, dy) plus half its size; for example, an
        // offset of (100, 60), a size of 40x30 and (5, -4) give (125, 71).
        dropFirstPieceAt(activity, piece.getOffsetX() + dx + piece.getWidth() / 2f, piece.getOffsetY() + dy + piece.getHeight() / 2f);
        return piece;
    }

    /** Drags the inventory's first shown piece by its centre to (x, y) of the play screen. */
    static void dropFirstPieceAt(PuzzlePlayActivity activity, float x, float y) throws Exception {
        PuzzlePieceInventory inventory = activity.findViewById(R.id.pieceInventory);
        DragContainer container = activity.findViewById(R.id.mainLayout);
        // The inventory is measured and laid out at its current size so that a holder exists at
        // position 0 before it is looked up.
        inventory.measure(View.MeasureSpec.makeMeasureSpec(inventory.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(inventory.getHeight(), View.MeasureSpec.EXACTLY));
        inventory.layout(inventory.getLeft(), inventory.getTop(), inventory.getRight(), inventory.getBottom());
        PieceViewHolder holder = (PieceViewHolder) inventory.findViewHolderForAdapterPosition(0);
        holder.startDrag(holder.itemView);
        container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
        // Between the move and the up, the container is drawn once into an off-screen bitmap, as a
        // frame would be drawn on a device.
        container.draw(new Canvas(Bitmap.createBitmap(container.getWidth(), container.getHeight(), Bitmap.Config.ARGB_8888)));
        container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A touch of one or two fingers at (x0, y0) and (x1, y1). */
    private static MotionEvent fingers(long time, int action, float... xy) {
        // Each pointer takes two values, so an odd trailing value is ignored; pointer ids run from
        // 0 in the order the pairs are given.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Pressure and size are 1, the x and y precision are 1, and the source is the touchscreen;
        // the down time is 0 for every event of a gesture.
        return MotionEvent.obtain(0, time, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void aPinchOnTheEmptyBoardZoomsFiltersTheInventoryAndDropsLandAcrossTheZoomedBoard() throws Exception {
        PuzzlePlayActivity activity = start(playIntent("blue-square", "blue_square.jpg"), 35);
        PuzzleBoardView board = activity.findViewById(R.id.puzzleBoardView);
        PuzzlePieceInventory inventory = activity.findViewById(R.id.pieceInventory);
        tek.games.net.jigsawpuzzle.ui.components.ZoomableLayout zoom = activity.findViewById(R.id.zoomableLayout);
        DragContainer container = activity.findViewById(R.id.mainLayout);
        int[] at = new int[2], origin = new int[2];
        zoom.getLocationInWindow(at);
        container.getLocationInWindow(origin);
        java.util.List<PuzzlePiece> pieces = new java.util.ArrayList<>(inventory.getAdapter().getItems());
        // The board's left and top in container coordinates are the difference of the two window
        // locations, and (cx, cy) is its centre.
        float left = at[0] - origin[0], top = at[1] - origin[1], cx = left + zoom.getWidth() / 2f, cy = top + zoom.getHeight() / 2f;

        container.dispatchTouchEvent(fingers(0, MotionEvent.ACTION_DOWN, cx - 100, cy));
        // The second finger goes down as pointer index 1; the ten moves widen each side by 30 px a
        // step, from 200 px apart to 800 px at step 10.
        container.dispatchTouchEvent(fingers(10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 100, cy, cx + 100, cy));
        for (int step = 1; step <= 10; step++)
            container.dispatchTouchEvent(fingers(10 + 20 * step, MotionEvent.ACTION_MOVE, cx - 100 - 30 * step, cy, cx + 100 + 30 * step, cy));
        container.dispatchTouchEvent(fingers(240, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 400, cy, cx + 400, cy));
        container.dispatchTouchEvent(fingers(250, MotionEvent.ACTION_UP, cx - 400, cy));
        float scale = board.getScaleX();
        assertTrue("zoomed to " + scale, scale > 1.5f);

        android.graphics.Rect area = zoom.getArea();
        // The visible part of the board starts at the area's top-left and spans the view size
        // divided by the scale; at scale 2, a 600 px width shows 300 board units.
        android.graphics.Rect shown = new android.graphics.Rect(area.left, area.top,
                (int) (area.left + zoom.getWidth() / scale), (int) (area.top + zoom.getHeight() / scale));
        int inView = 0;
        for (PuzzlePiece piece : pieces)
            inView += android.graphics.Rect.intersects(shown, piece.getBounds()) ? 1 : 0;
        // Only pieces whose bounds intersect that region are expected to be counted as visible in
        // the inventory.
        assertEquals("the inventory lists the pieces of the final view", inView, inventory.getVisibleItemsCount());

        // A drop 15 px inside the zoomed view's bottom-right corner must still land on the board.
        dropFirstPieceAt(activity, left + zoom.getWidth() - 15, top + zoom.getHeight() - 15);
        assertEquals("a drop at the zoomed board's bottom right lands", 1, board.getItemCount());
    }

    @Test
    public void playBuildsMovesSnapsSavesResumesAndCompletes() throws Exception {
        PuzzlePlayActivity activity = start(playIntent("red-circle", "red_circle.jpg"), 35);
        PuzzleBoardView board = activity.findViewById(R.id.puzzleBoardView);
        // A drop 5 px right of and 4 px above the piece's home is expected to snap it into place
        // and lock it.
        PuzzlePiece first = dragFirstPiece(activity, 5, -4);
        assertEquals(1, board.getItemCount());
        assertTrue(first.isLocked());

        // Taking the activity through destroy saves the game, so it is recorded as paused and has
        // a saved puzzle.
        controller.pause().stop().destroy();
        PuzzleListDatabase db = PuzzleListDatabase.getInstance();
        assertTrue(db.isPaused("red-circle", CUT, false));
        assertTrue(PuzzlePlayActivity.hasSavedPuzzle(activity, CUT, false, "red-circle"));

        PuzzlePlayActivity resumed = start(playIntent("red-circle", "red_circle.jpg"), 34);
        board = resumed.findViewById(R.id.puzzleBoardView);
        assertEquals(1, board.getItemCount());
        assertTrue(board.getItem(0).isLocked());
        PuzzlePieceInventory inventory = resumed.findViewById(R.id.pieceInventory);
        // Drops every remaining piece at its exact home until the inventory is empty, which
        // completes the puzzle.
        while (inventory.getAllItemsCount() > 0)
            dragFirstPiece(resumed, 0, 0);
        assertTrue(AppState.await(() -> resumed.findViewById(R.id.pnlCompletionViewHolder).getVisibility() == View.VISIBLE, 5000));
        assertEquals(7, db.getTotalCoins());
        // Completion clears both the paused record and the saved puzzle.
        assertFalse(db.isPaused("red-circle", CUT, false));
        assertFalse(PuzzlePlayActivity.hasSavedPuzzle(resumed, CUT, false, "red-circle"));

        View next = resumed.findViewById(R.id.nextPuzzleToPlayView);
        assertTrue(AppState.await(() -> next.getVisibility() == View.VISIBLE, 5000));
        RecyclerView suggestions = next.findViewById(R.id.puzzlesToPlayList);
        // A suggestion is clicked only after its picture has loaded, and the click opens a config
        // dialog.
        assertTrue(AppState.await(() -> suggestions.getChildCount() > 0
                && ((PuzzleItemViewHolder) suggestions.getChildViewHolder(suggestions.getChildAt(0))).isLoadingPlaceholderVisible(), 10000));
        suggestions.getChildAt(0).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof PuzzleConfigDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Clicks the button that shows the word, in the view tree given. */
    static void clickWord(View root, int word) throws Exception {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        String text = root.getContext().getString(word);
        // FIND_VIEWS_WITH_TEXT matches case-insensitive substrings, so removeIf keeps only exact
        // matches; with none left, get(0) throws.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(view -> !((android.widget.TextView) view).getText().toString().equals(text));
        ((View) found.get(0).getParent()).performClick();
        // The pause lets the click's dialog or preference write finish before the caller checks
        // it.
        AppState.await(() -> false, 700);
    }

    @Test
    public void menuActionsAndTheirDialogsChangeWhatTheyName() throws Exception {
        PuzzlePlayActivity activity = start(playIntent("blue-square", "blue_square.jpg"), 35);
        PuzzleBoardView board = activity.findViewById(R.id.puzzleBoardView);
        PuzzlePieceInventory inventory = activity.findViewById(R.id.pieceInventory);
        View menu = activity.findViewById(R.id.optionsMenuFragmentHolder);
        app.util.PreferenceStore prefs = app.util.PreferenceStore.getInstance(activity);

        activity.findViewById(R.id.btnOptionsMenu).performClick();
        clickWord(menu, R.string.scatter);
        // Scatter moves all 35 pieces onto the board; sweep is expected to bring all 35 back to
        // the inventory within 3 seconds.
        assertEquals(35, board.getItemCount());
        assertEquals(0, inventory.getAllItemsCount());
        activity.findViewById(R.id.btnOptionsMenu).performClick();
        clickWord(menu, R.string.sweep);
        assertTrue(AppState.await(() -> inventory.getAllItemsCount() == 35, 3000));

        activity.findViewById(R.id.btnOptionsMenu).performClick();
        clickWord(menu, R.string.background);
        clickWord(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.string.background_felt);
        assertEquals("felt", prefs.getString("boardBackgroundTheme", ""));

        activity.findViewById(R.id.btnOptionsMenu).performClick();
        clickWord(menu, R.string.music);
        clickWord(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.string.music_on_off);
        assertFalse(prefs.getBoolean("isInGameBackgroundMusicOn", true));

        activity.findViewById(R.id.btnOptionsMenu).performClick();
        clickWord(menu, R.string.preview);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pnlPreviewHolder).getVisibility());
        // The width is read before the zoom change, and a tolerance of 2 allows for rounding when
        // it doubles.
        int previewWidth = activity.findViewById(R.id.pnlPreviewHolder).getLayoutParams().width;
        java.util.ArrayList<View> levels = new java.util.ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(levels, "200%", View.FIND_VIEWS_WITH_TEXT);
        ((View) levels.get(0).getParent()).performClick();
        assertEquals(200, prefs.getInt("previewZoomLevel", 0));
        assertEquals("200% doubles the preview", 2 * previewWidth, activity.findViewById(R.id.pnlPreviewHolder).getLayoutParams().width, 2);

        // After 2.2 seconds and one draw, the picture shown at the start is expected to have
        // faded; the ghost-image action brings it back.
        AppState.await(() -> false, 2200);
        board.draw(new Canvas(Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888)));
        assertFalse("the start's picture has faded", board.hasBoardImage());
        activity.findViewById(R.id.btnOptionsMenu).performClick();
        clickWord(menu, R.string.ghost_image);
        assertTrue(board.hasBoardImage());
        ((android.widget.SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.sbDialogValue)).setProgress(150);
        assertEquals(150, prefs.getInt("ghostImageAlpha", 0));

        // Skipping the tutorial marks it seen, and choosing lock in the pan-lock dialog sets the
        // zoomable layout's pan-lock state.
        activity.findViewById(R.id.btnTutorialSkip).performClick();
        assertTrue(prefs.getBoolean("isGameTutorialSeen", false));
        activity.findViewById(R.id.btnPanLock).performClick();
        clickWord(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.string.lock);
        assertTrue(((tek.games.net.jigsawpuzzle.ui.components.ZoomableLayout) activity.findViewById(R.id.zoomableLayout)).getPanLockState());
    }
}
