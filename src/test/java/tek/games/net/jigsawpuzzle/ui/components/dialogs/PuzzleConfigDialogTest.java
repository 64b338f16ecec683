/*
 * Robolectric tests of PuzzleConfigDialog, the dialog shown before a game starts, bound to
 * catalogue puzzles from the bundled database. The listener writes every start as one comma-joined
 * line in started, in this order: uuid, onlyPause, rotation, cut file, image, uuid, coins and
 * stars. The tests then match whole lines or their beginnings. The tests cover how the chosen
 * piece style, count and rotation change the reward; continuing, removing and restarting a saved
 * game; and the info, zoom and hand-side buttons.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import app.util.PreferenceStore;
import app.util.Utility;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import puzzle.list.PuzzleListDatabase;
import puzzle.list.ShopItem;
import tek.games.net.jigsawpuzzle.AppState;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePieceInventory;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayActivity;
import tek.games.net.jigsawpuzzle.ui.activities.base.BaseActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w900dp-h600dp-land-mdpi")
public class PuzzleConfigDialogTest {

    /**
     * The uuid of the shapes section; its first item is red-circle.
     */
    private static final String SHAPES = "5A1C0D7E-2B4F-4E8A-9C3D-1F2E3D4C5B6A";
    /**
     * The uuid of the recently added section; its first item is remote-leaf.
     */
    private static final String RECENTLY_ADDED = "38EF3D7D-15EB-469E-AC97-9529BB836538";
    private BaseActivity activity;
    private PuzzleConfigDialog dialog;
    private final List<String> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        // A BaseActivity owns the dialog, because the dialog's side buttons open further dialogs
        // on it.
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        PuzzleListDatabase.getInstance(activity);
        dialog = new PuzzleConfigDialog(activity, new PuzzleConfigDialog.PuzzleActionListener() {
            public void onStartPuzzle(ShopItem item, boolean onlyPause, boolean rotation, String cut, String image, String uuid, int coins, int stars) {
                started.add(String.join(",", item.getUuid(), "" + onlyPause, "" + rotation, cut, image, uuid, "" + coins, "" + stars));
            }

            public void onDismissed() {
                started.add("dismissed");
            }
        });
    }

    private ShopItem redCircle() {
        return PuzzleListDatabase.getInstance().getSection(SHAPES).getItems().get(0);
    }

    private void click(int id) {
        dialog.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void styleCountAndRotationSetTheRewardAndStartTheGame() throws Exception {
        dialog.bindPuzzle(redCircle());
        dialog.show();
        // With the default choices, the reward is 7 coins.
        assertEquals("7", text(R.id.txtPuzzleRewardCoinCount));
        click(R.id.btnFiguralPieces);
        // Choosing figural pieces reveals the panel of figural piece counts.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.pnlFiguralPieceCountHolder).getVisibility());
        click(R.id.btnFiguralPieceCount445);
        click(R.id.btnRotatingPieces);
        // Figural style with 445 pieces and rotation raises the reward from 7 coins to 178 coins
        // and 5 stars.
        assertEquals("178", text(R.id.txtPuzzleRewardCoinCount));
        assertEquals("5", text(R.id.txtPuzzleRewardStarCount));
        click(R.id.btnStartNow);
        assertEquals("red-circle,false,true,assets/metaData/figuralx445.json,file:///android_asset/images/red_circle.jpg,red-circle,178,5",
                started.get(0));
        // The chosen style is remembered under PuzzleStyleGroupSelectedItem.
        assertEquals("figural", PreferenceStore.getInstance(activity).getString("PuzzleStyleGroupSelectedItem", ""));
    }

    @Test
    public void aSavedGameCanBeContinuedOrRemovedAndANewOneStarted() throws Exception {
        File picture = new File(Utility.getImagesDirPath(activity), "remote-leaf.jpg");
        picture.getParentFile().mkdirs();
        // Puts a downloaded picture for remote-leaf in place. Files.copy throws if the target
        // exists, so this relies on a fresh file system for each test.
        Files.copy(new File("stubs/data/images/remote-leaf.jpg").toPath(), picture.toPath());
        PuzzlePieceInventory saved = new PuzzlePieceInventory(activity, null);
        saved.initInventory(null, "assets/metaData/7x5.json", "", "remote-leaf", false, null);
        // Saving a state with one fixed piece leaves a saved game for the 7x5 cut and remote-leaf,
        // which hasSavedPuzzle checks later.
        saved.setFixedPuzzlePiecesAndSaveState(new JSONArray().put(new JSONObject().put("ids", "1")));
        ShopItem leaf = PuzzleListDatabase.getInstance().getSection(RECENTLY_ADDED).getItems().get(0);
        ShopItem paused = ShopItem.fromGameState(leaf.toJsonString(), true, false, "assets/metaData/7x5.json", 40);
        PuzzleListDatabase.getInstance().addPaused(paused, true);
        dialog.bindPuzzle(paused);
        dialog.show();
        // The continue button shows only because a saved game exists for this puzzle.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btnContinueGame).getVisibility());
        click(R.id.btnContinueGame);
        // Continuing sends onlyPause true with the saved game's cut.
        assertTrue(started.get(0).startsWith("remote-leaf,true,false,assets/metaData/7x5.json"));

        click(R.id.btnRemoveGame);
        // Removing takes effect only after the confirmation dialog's positive button is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        assertFalse(PuzzlePlayActivity.hasSavedPuzzle(activity, "assets/metaData/7x5.json", false, "remote-leaf"));
        // Removing the saved game keeps the picture, so a new game can start without downloading
        // it again.
        assertTrue("the downloaded picture stays for the next game", picture.exists());
        click(R.id.btnStartNow);
        // The last entry is read because the entries from earlier clicks remain in started. After
        // removal, a start is a new game with onlyPause false.
        assertTrue(started.get(started.size() - 1).startsWith("remote-leaf,false,false,assets/metaData/7x5.json"));
    }

    @Test
    public void infoZoomAndInventorySideButtons() throws Exception {
        dialog.bindPuzzle(redCircle());
        dialog.show();
        // The info button may appear only after loading, so the test waits up to 10 s for it.
        assertTrue(AppState.await(() -> dialog.findViewById(R.id.btnPuzzleInfo).getVisibility() == View.VISIBLE, 10000));
        click(R.id.btnPuzzleInfo);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtMessage)).getText().toString()
                .contains("A red circle on a yellow ground."));
        ShadowDialog.getLatestDialog().dismiss();

        click(R.id.btnPuzzleZoom);
        // The zoom button opens the full image viewer, not a message dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ImageViewerDialog);
        ShadowDialog.getLatestDialog().dismiss();

        click(R.id.btnInventoryAlignment);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNeutral).performClick();
        // The inventory side button's dialog stores the left-handed choice when its neutral button
        // is pressed.
        assertTrue(PreferenceStore.getInstance(activity).getBoolean("showLeftHandedView", false));
    }
}
