/*
 * Robolectric tests of PuzzleSectionActivity, the grid of one catalogue section. Each test resets
 * AppState, starts the stub GameServer and loads PuzzleListDatabase, then opens the screen through
 * open() with a section uuid. The tests change the shared database through db, and the open screen
 * reads the same data. They check item counts, deleting after a confirmation, the intents that
 * taps record, rebuilding the grid on return, and closing when the section uuid is missing or
 * unknown.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import gameserver.GameServer;

import org.json.JSONObject;
import org.junit.After;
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
import puzzle.list.ShopItem;
import tek.games.net.jigsawpuzzle.AppState;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.PuzzleItemViewHolder;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.PuzzleListAdapter;

/**
 * NATIVE graphics and fixed qualifiers (900 by 600 dp, landscape, mdpi) make every run lay the
 * grid out at the same size, so the view holders the tests look up really get created.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w900dp-h600dp-land-mdpi")
public class SectionScreenTest {

    private GameServer server;
    private PuzzleListDatabase db;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        // The no-argument start binds a fixed port, so tearDown must stop this server or the next
        // test's start cannot bind.
        server = GameServer.start();
        // The instance is made before any screen opens; the tests then add and remove puzzles
        // through it while the activity reads the same data.
        db = PuzzleListDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds the section screen with the uuid in the "SectionUUID" extra and drives it through
     * create, start and resume. The controller is returned so a test can pause, stop and restart
     * the same activity.
     */
    private ActivityController<PuzzleSectionActivity> open(String uuid) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PuzzleSectionActivity.class);
        // A null uuid leaves the extra out entirely, which the closing test relies on.
        if (uuid != null)
            intent.putExtra("SectionUUID", uuid);
        ActivityController<PuzzleSectionActivity> controller = Robolectric.buildActivity(PuzzleSectionActivity.class, intent).setup();
        // A condition that never holds turns await into a plain wait of the full 500 ms. This lets
        // work the screen started run before the caller inspects it, and the result is ignored.
        AppState.await(() -> false, 500);
        return controller;
    }

    private static RecyclerView grid(PuzzleSectionActivity activity) {
        return activity.findViewById(R.id.puzzleSection);
    }

    /**
     * Waits up to 10 s for the row at index to be laid out and showing its loading placeholder,
     * clicks it, then pauses 400 ms. It fails the test if the row never appears.
     */
    private static void tap(PuzzleSectionActivity activity, int index) throws Exception {
        RecyclerView grid = grid(activity);
        // The null check comes first, because the holder does not exist until layout reaches it,
        // and the cast would otherwise run on null.
        assertTrue(AppState.await(() -> grid.findViewHolderForAdapterPosition(index) != null
                && ((PuzzleItemViewHolder) grid.findViewHolderForAdapterPosition(index)).isLoadingPlaceholderVisible(), 10000));
        grid.findViewHolderForAdapterPosition(index).itemView.performClick();
        AppState.await(() -> false, 400);
    }

    private ShopItem userItem(String uuid) throws Exception {
        // A minimal puzzle the user made: only a uuid and a bundled asset picture, so no download
        // is involved.
        return ShopItem.fromJson(new JSONObject().put("uuid", uuid).put("assetImage", "assets/images/orange_square.jpg"));
    }

    @Test
    public void showsTheSectionsPuzzlesWithoutThePhotoTilesAndDeletesAfterConfirming() throws Exception {
        // With nothing made yet, the adapter counts no items at all, so the photo tiles the screen
        // shows are not among its items.
        assertEquals("only photo tiles", 0, grid(open(ListScreenTest.MY_PUZZLES).get()).getAdapter().getItemCount());
        db.addMadeByUser(userItem("mine-1"));
        db.addMadeByUser(userItem("mine-2"));
        PuzzleSectionActivity activity = open(ListScreenTest.MY_PUZZLES).get();
        assertEquals(2, grid(activity).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pnlBaseContent).getVisibility());

        RecyclerView grid = grid(activity);
        assertTrue(AppState.await(() -> grid.findViewHolderForAdapterPosition(0) != null, 5000));
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.pnlListItemDeleteHolder).performClick();
        // Deleting takes two steps: the row's delete holder opens a dialog, and only its positive
        // button removes the puzzle.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        // The count is read at once, with no wait, so the delete must update the adapter
        // synchronously.
        assertEquals(1, grid.getAdapter().getItemCount());
        // The puzzles were added in the order mine-1, then mine-2. Deleting row 0 leaves mine-1,
        // so row 0 held mine-2, and the newest-made puzzle comes first.
        assertEquals("mine-1", ((PuzzleListAdapter) grid.getAdapter()).getItems().get(0).getUuid());
    }

    @Test
    public void aPackOpensThePackScreenAndAPuzzleStartsThePlayScreen() throws Exception {
        PuzzleSectionActivity packs = open(ListScreenTest.PACKS).get();
        tap(packs, 0);
        // Robolectric only records the intent; the pack screen never actually runs.
        assertEquals(PuzzleCategoryActivity.class.getName(), shadowOf(packs).getNextStartedActivity().getComponent().getClassName());

        PuzzleSectionActivity shapes = open(ListScreenTest.SHAPES).get();
        // Row 1 of the shapes section is blue-square, as the check below shows. Tapping it opens
        // the puzzle dialog rather than a new screen.
        tap(shapes, 1);
        // Start is pressed only after the dialog's thumbnail has finished loading.
        assertTrue(AppState.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.thumbnailLoadingHolder).getVisibility() != View.VISIBLE, 10000));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnStartNow).performClick();
        // A fixed pause so the start request can be issued before its intent is read.
        AppState.await(() -> false, 500);
        assertEquals("blue-square", shadowOf(shapes).getNextStartedActivity().getStringExtra("puzzleUUID"));
    }

    @Test
    public void returningAfterTheSectionChangedRebuildsTheGrid() throws Exception {
        for (int i = 1; i <= 2; i++)
            db.addMadeByUser(userItem("mine-" + i));
        ActivityController<PuzzleSectionActivity> controller = open(ListScreenTest.MY_PUZZLES);
        assertEquals(2, grid(controller.get()).getAdapter().getItemCount());
        // Stopping and restarting the same controller is what makes the screen notice the change
        // on return, rather than being built fresh.
        controller.pause().stop();
        db.addMadeByUser(userItem("mine-3"));
        controller.restart().start().resume();
        assertEquals(3, grid(controller.get()).getAdapter().getItemCount());
        // Exactly one decoration after the rebuild; adding another on each return would widen the
        // spacing every time.
        assertEquals(1, grid(controller.get()).getItemDecorationCount());
        controller.pause().stop();
        db.removeFromAllLists("mine-3");
        controller.restart().start().resume();
        assertEquals("a deleted puzzle leaves the grid", 2, grid(controller.get()).getAdapter().getItemCount());
    }

    @Test
    public void noExtrasOrAnUnknownSectionCloseTheScreen() throws Exception {
        // Both cases finish the activity during setup, before anything is shown.
        assertTrue(open(null).get().isFinishing());
        assertTrue(open("no-such-section").get().isFinishing());
    }
}
