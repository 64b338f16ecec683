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
        intent.putExtra("puzzleCoinAward", 7);
        intent.putExtra("puzzleStarAward", 1);
        return intent;
    }

    static ActivityController<PuzzlePlayActivity> controller;

    static PuzzlePlayActivity start(Intent intent, int inventoryCount) throws Exception {
        controller = Robolectric.buildActivity(PuzzlePlayActivity.class, intent).setup();
        PuzzlePlayActivity activity = controller.get();
        PuzzlePieceInventory inventory = activity.findViewById(R.id.pieceInventory);
        assertTrue(AppState.await(() -> inventory.getAllItemsCount() == inventoryCount
                && activity.findViewById(R.id.loadingView).getVisibility() == View.GONE, 15000));
        return activity;
    }

    /** Drags the inventory's first shown piece by its centre so that its top-left lands at its place plus (dx, dy). */
    static PuzzlePiece dragFirstPiece(PuzzlePlayActivity activity, int dx, int dy) throws Exception {
        PuzzlePieceInventory inventory = activity.findViewById(R.id.pieceInventory);
        DragContainer container = activity.findViewById(R.id.mainLayout);
        inventory.measure(View.MeasureSpec.makeMeasureSpec(inventory.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(inventory.getHeight(), View.MeasureSpec.EXACTLY));
        inventory.layout(inventory.getLeft(), inventory.getTop(), inventory.getRight(), inventory.getBottom());
        PieceViewHolder holder = (PieceViewHolder) inventory.findViewHolderForAdapterPosition(0);
        PuzzlePiece piece = inventory.getAdapter().getItems().get(0);
        holder.startDrag(holder.itemView);
        float x = piece.getOffsetX() + dx + piece.getWidth() / 2f, y = piece.getOffsetY() + dy + piece.getHeight() / 2f;
        container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
        container.draw(new Canvas(Bitmap.createBitmap(container.getWidth(), container.getHeight(), Bitmap.Config.ARGB_8888)));
        container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        return piece;
    }

    @Test
    public void playBuildsMovesSnapsSavesResumesAndCompletes() throws Exception {
        PuzzlePlayActivity activity = start(playIntent("red-circle", "red_circle.jpg"), 35);
        PuzzleBoardView board = activity.findViewById(R.id.puzzleBoardView);
        PuzzlePiece first = dragFirstPiece(activity, 5, -4);
        assertEquals(1, board.getItemCount());
        assertTrue(first.isLocked());

        controller.pause().stop().destroy();
        PuzzleListDatabase db = PuzzleListDatabase.getInstance();
        assertTrue(db.isPaused("red-circle", CUT, false));
        assertTrue(PuzzlePlayActivity.hasSavedPuzzle(activity, CUT, false, "red-circle"));

        PuzzlePlayActivity resumed = start(playIntent("red-circle", "red_circle.jpg"), 34);
        board = resumed.findViewById(R.id.puzzleBoardView);
        assertEquals(1, board.getItemCount());
        assertTrue(board.getItem(0).isLocked());
        PuzzlePieceInventory inventory = resumed.findViewById(R.id.pieceInventory);
        while (inventory.getAllItemsCount() > 0)
            dragFirstPiece(resumed, 0, 0);
        assertTrue(AppState.await(() -> resumed.findViewById(R.id.pnlCompletionViewHolder).getVisibility() == View.VISIBLE, 5000));
        assertEquals(7, db.getTotalCoins());
        assertFalse(db.isPaused("red-circle", CUT, false));
        assertFalse(PuzzlePlayActivity.hasSavedPuzzle(resumed, CUT, false, "red-circle"));

        View next = resumed.findViewById(R.id.nextPuzzleToPlayView);
        assertTrue(AppState.await(() -> next.getVisibility() == View.VISIBLE, 5000));
        RecyclerView suggestions = next.findViewById(R.id.puzzlesToPlayList);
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
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(view -> !((android.widget.TextView) view).getText().toString().equals(text));
        ((View) found.get(0).getParent()).performClick();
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
        java.util.ArrayList<View> levels = new java.util.ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(levels, "200%", View.FIND_VIEWS_WITH_TEXT);
        ((View) levels.get(0).getParent()).performClick();
        assertEquals(200, prefs.getInt("previewZoomLevel", 0));

        AppState.await(() -> false, 2200);
        board.draw(new Canvas(Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888)));
        assertFalse("the start's picture has faded", board.hasBoardImage());
        activity.findViewById(R.id.btnOptionsMenu).performClick();
        clickWord(menu, R.string.ghost_image);
        assertTrue(board.hasBoardImage());
        ((android.widget.SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.sbDialogValue)).setProgress(150);
        assertEquals(150, prefs.getInt("ghostImageAlpha", 0));

        activity.findViewById(R.id.btnTutorialSkip).performClick();
        assertTrue(prefs.getBoolean("isGameTutorialSeen", false));
        activity.findViewById(R.id.btnPanLock).performClick();
        clickWord(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.string.lock);
        assertTrue(((tek.games.net.jigsawpuzzle.ui.components.ZoomableLayout) activity.findViewById(R.id.zoomableLayout)).getPanLockState());
    }
}
