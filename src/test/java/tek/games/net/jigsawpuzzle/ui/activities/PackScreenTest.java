/*
 * Tests the pack screen, PuzzleCategoryActivity, which is opened directly with a pack's JSON in
 * the "PuzzleListSectionItem" extra and served by a local GameServer. open treats the favourite
 * button becoming visible as the sign that the screen is ready. click and clickPositive wait 900
 * ms after each tap so that dialogs and database writes settle before the next assertion. One test
 * takes a pack through buying, favouriting, downloading, removing the download and deleting the
 * purchase, another starts play from a free pack, and a third checks that screens started without
 * their extras finish.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import puzzle.list.PuzzleListDatabase;
import puzzle.list.ShopItem;
import tek.games.net.jigsawpuzzle.AppState;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.ImageViewerDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.PuzzleConfigDialog;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.PuzzleItemViewHolder;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w900dp-h600dp-land-mdpi")
public class PackScreenTest {

    private static final String PACKS = "9D8C7B6A-5F4E-4D3C-8B2A-1A2B3C4D5E6F";
    private GameServer server;
    private PuzzleListDatabase db;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        server = GameServer.start();
        db = PuzzleListDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private PuzzleCategoryActivity open(ShopItem pack) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PuzzleCategoryActivity.class);
        intent.putExtra("PuzzleListSectionItem", pack.toJsonString());
        PuzzleCategoryActivity activity = Robolectric.buildActivity(PuzzleCategoryActivity.class, intent).setup().get();
        // Waits up to 5 seconds for btnAddToFavourite to become visible before any button is used.
        assertTrue(AppState.await(() -> activity.findViewById(R.id.btnAddToFavourite).getVisibility() == View.VISIBLE, 5000));
        return activity;
    }

    private static void click(PuzzleCategoryActivity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        AppState.await(() -> false, 900);
    }

    private static void clickPositive() throws Exception {
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        AppState.await(() -> false, 900);
    }

    private static void tapFirstTile(PuzzleCategoryActivity activity) throws Exception {
        RecyclerView grid = activity.findViewById(R.id.puzzleCategory);
        // Waits until the grid has a child and the first child's holder reports
        // isLoadingPlaceholderVisible, then clicks that child.
        assertTrue(AppState.await(() -> grid.getChildCount() > 0
                && ((PuzzleItemViewHolder) grid.getChildViewHolder(grid.getChildAt(0))).isLoadingPlaceholderVisible(), 10000));
        grid.getChildAt(0).performClick();
    }

    @Test
    public void buyWithCoinsFavouriteDownloadRemoveAndDeleteThePurchase() throws Exception {
        db.addCoins(150);
        PuzzleCategoryActivity activity = open(db.getSection(PACKS).getItems().get(0));
        tapFirstTile(activity);
        // The first pack is locked, so tapping its tile only opens an ImageViewerDialog, which is
        // dismissed before buying.
        assertTrue("a locked pack only previews", ShadowDialog.getLatestDialog() instanceof ImageViewerDialog);
        ShadowDialog.getLatestDialog().dismiss();

        // In the buy dialog the button at index 2 of pnlDialogButtons pays with coins: 150 coins
        // minus the price leaves 50, so the price is 100.
        click(activity, R.id.btnBuyNow);
        ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.pnlDialogButtons)).getChildAt(2).performClick();
        AppState.await(() -> false, 900);
        assertEquals(50, db.getTotalCoins());
        assertTrue(db.isPurchased("pack-shapes"));

        click(activity, R.id.btnAddToFavourite);
        assertTrue(db.isFavourite("pack-shapes"));
        click(activity, R.id.btnRemoveFromFavourite);
        assertFalse(db.isFavourite("pack-shapes"));

        click(activity, R.id.btnDownloadAll);
        clickPositive();
        // Downloading may take up to 15 seconds; btnDownloadEnded then closes the download dialog.
        assertTrue(AppState.await(() -> db.isDownloaded("pack-shapes"), 15000));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDownloadEnded).performClick();
        click(activity, R.id.btnRemoveFromDownload);
        clickPositive();
        assertFalse(db.isDownloaded("pack-shapes"));

        click(activity, R.id.btnRemovePurchasedItem);
        clickPositive();
        // Deleting the purchase is confirmed, and the purchased flag is expected to clear within 5
        // seconds.
        assertTrue(AppState.await(() -> !db.isPurchased("pack-shapes"), 5000));
    }

    @Test
    public void aPuzzleOfAFreePackStartsThePlayScreen() throws Exception {
        // The second pack is free, so its first tile opens a PuzzleConfigDialog instead of a
        // preview.
        PuzzleCategoryActivity activity = open(db.getSection(PACKS).getItems().get(1));
        tapFirstTile(activity);
        PuzzleConfigDialog dialog = (PuzzleConfigDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppState.await(() -> dialog.findViewById(R.id.thumbnailLoadingHolder).getVisibility() != View.VISIBLE, 10000));
        dialog.findViewById(R.id.btnStartNow).performClick();
        AppState.await(() -> false, 500);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PuzzlePlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("pack-night-1", play.getStringExtra("puzzleUUID"));
        // The play intent must carry exactly 8 extras, with "pack-night-1" as puzzleUUID.
        assertEquals(8, play.getExtras().size());
    }

    @Test
    public void screensWithoutTheirExtrasClose() throws Exception {
        // Built with no intent, both screens are expected to be finishing within one second.
        PuzzleCategoryActivity category = Robolectric.buildActivity(PuzzleCategoryActivity.class).setup().get();
        AppState.await(() -> category.isFinishing(), 1000);
        assertTrue(category.isFinishing());
        PuzzlePlayActivity play = Robolectric.buildActivity(PuzzlePlayActivity.class).setup().get();
        AppState.await(() -> play.isFinishing(), 1000);
        assertTrue(play.isFinishing());
    }
}
