/*
 * Drives the puzzle-list screen under Robolectric against a local GameServer. It checks that tiles
 * and section headers start the right screens, that a user's item is deleted only after
 * confirming, and that section sorting is applied and stored. It also covers coin purchases,
 * launch hints, the returning reward, the rate and share prompts, and a reload when the list is
 * stale. setUp resets AppState, starts the server and takes the database and preference singletons
 * before each test launches the screen through StartTest.launch. The helpers build on each other:
 * sectionIndex finds a section's position, row scrolls to it and waits for its holder, and tapTile
 * clicks a tile inside that row.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.PreferenceStore;

import gameserver.GameServer;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import puzzle.list.PuzzleListDatabase;
import puzzle.list.PuzzleListSection;
import puzzle.list.ShopItem;
import tek.games.net.jigsawpuzzle.AppState;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.StartTest;
import tek.games.net.jigsawpuzzle.ui.components.SpeechBubbleView;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.PuzzleItemViewHolder;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.PuzzleSectionViewHolder;

/**
 * A fixed 800x1600dp mdpi screen, so the list lays out the same way on every run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1600dp-mdpi")
public class ListScreenTest {

    /**
     * Section identifiers exactly as getUuid returns them; sectionIndex, row and db.getSection
     * look sections up by these strings.
     */
    static final String MY_PUZZLES = "82CCB2D9-4828-4D33-AB2A-589EA39C2F4B";
    static final String PAUSED = "E777052E-BE76-49E8-B994-5A06544D138B";
    static final String SHAPES = "5A1C0D7E-2B4F-4E8A-9C3D-1F2E3D4C5B6A";
    static final String PACKS = "9D8C7B6A-5F4E-4D3C-8B2A-1A2B3C4D5E6F";
    static final String RECENTLY_ADDED = "38EF3D7D-15EB-469E-AC97-9529BB836538";
    /**
     * Replaced by aStaleListReloadsFromTheServerOnResume after it restarts the server, so tearDown
     * always stops the instance that is running.
     */
    private GameServer server;
    private PuzzleListDatabase db;
    private PreferenceStore prefs;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        server = GameServer.start();
        db = PuzzleListDatabase.getInstance(RuntimeEnvironment.getApplication());
        prefs = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
        // Keeps the returning-reward dialog off by default;
        // theReturningRewardCreditsTheCoinsItsMessageNames sets this key back to "true" before it
        // launches.
        prefs.putString("offerDailyReward", "false");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A linear search over getSections(false) that returns -1 when no section matches; row would
     * then scroll to -1 and fail its 5-second wait.
     */
    static int sectionIndex(String uuid) {
        List<PuzzleListSection> sections = PuzzleListDatabase.getInstance().getSections(false);
        for (int i = 0; i < sections.size(); i++)
            if (sections.get(i).getUuid().equals(uuid))
                return i;
        return -1;
    }

    static PuzzleSectionViewHolder row(Activity activity, String uuid) throws Exception {
        RecyclerView list = activity.findViewById(R.id.puzzleLists);
        int index = sectionIndex(uuid);
        // RecyclerView creates holders only for laid-out positions, so the row is scrolled into
        // view before findViewHolderForAdapterPosition can return anything but null.
        list.scrollToPosition(index);
        assertTrue(AppState.await(() -> list.findViewHolderForAdapterPosition(index) != null, 5000));
        return (PuzzleSectionViewHolder) list.findViewHolderForAdapterPosition(index);
    }

    /** Taps the tile once its picture shows. */
    static void tapTile(Activity activity, String uuid, int index) throws Exception {
        PuzzleSectionViewHolder row = row(activity, uuid);
        // Waits up to 10 seconds until the holder at index exists and its
        // isLoadingPlaceholderVisible returns true, and only then clicks it.
        assertTrue(AppState.await(() -> row.getItemHolder(index) != null && row.getItemHolder(index).isLoadingPlaceholderVisible(), 10000));
        row.getItemHolder(index).itemView.performClick();
        // The condition never holds, so the call waits the full 400 ms and lets the click's
        // follow-up work run before the caller reads a dialog or intent.
        AppState.await(() -> false, 400);
    }

    static Intent nextStarted(Activity activity) throws Exception {
        // Pauses first so the launch caused by the previous click is recorded;
        // getNextStartedActivity removes the intent it returns, so repeated calls return
        // successive launches.
        AppState.await(() -> false, 400);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Dialog dialog() {
        // Always the dialog that opened most recently, so each check reads whichever dialog the
        // last click produced.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void tilesAndHeadersOpenTheirScreens() throws Exception {
        // Puts one game built from the SHAPES section's second item into the paused list before
        // launch, so the screen starts with a PAUSED row whose header can be tapped.
        db.addPaused(ShopItem.fromGameState(db.getSection(SHAPES).getItems().get(1).toJsonString(), true, false,
                "assets/metaData/10x7.json", 30), true);
        Activity activity = StartTest.launch();

        tapTile(activity, SHAPES, 0);
        // The start button is pressed only once the config dialog's thumbnail-loading holder has
        // gone.
        assertTrue(AppState.await(() -> dialog().findViewById(R.id.thumbnailLoadingHolder).getVisibility() != View.VISIBLE, 10000));
        dialog().findViewById(R.id.btnStartNow).performClick();
        Intent play = nextStarted(activity);
        assertEquals(PuzzlePlayActivity.class.getName(), play.getComponent().getClassName());
        // The first tile of SHAPES is expected to start play with "red-circle" as its puzzleUUID.
        assertEquals("red-circle", play.getStringExtra("puzzleUUID"));

        tapTile(activity, PACKS, 0);
        Intent pack = nextStarted(activity);
        assertEquals(PuzzleCategoryActivity.class.getName(), pack.getComponent().getClassName());

        // Header titles open screens too: SHAPES sends its own UUID as SectionUUID, and PAUSED
        // opens PuzzleHistoryActivity.
        row(activity, SHAPES).itemView.findViewById(R.id.txtSectionTitle).performClick();
        assertEquals(SHAPES, nextStarted(activity).getStringExtra("SectionUUID"));
        row(activity, PAUSED).itemView.findViewById(R.id.txtSectionTitle).performClick();
        assertEquals(PuzzleHistoryActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        // The first MY_PUZZLES tile starts a camera crop, and the started intent carries an
        // actionPrice of 20.
        tapTile(activity, MY_PUZZLES, 0);
        Intent crop = nextStarted(activity);
        assertEquals("cameraCrop", crop.getStringExtra("imageSource"));
        assertEquals(20, crop.getIntExtra("actionPrice", 0));
    }

    @Test
    public void aUserItemIsDeletedOnlyAfterConfirming() throws Exception {
        // Adds one user item; the assertions below expect it at position 2 of MY_PUZZLES, which
        // then holds 3 items.
        db.addMadeByUser(ShopItem.fromJson(new JSONObject().put("uuid", "mine").put("assetImage", "assets/images/orange_square.jpg")));
        Activity activity = StartTest.launch();
        PuzzleSectionViewHolder row = row(activity, MY_PUZZLES);
        assertTrue(AppState.await(() -> row.getItemHolder(2) != null, 5000));
        row.getItemHolder(2).itemView.findViewById(R.id.pnlListItemDeleteHolder).performClick();
        // The negative button cancels, so the count stays at 3; after the positive button it falls
        // to 2.
        dialog().findViewById(R.id.btnNegative).performClick();
        assertEquals(3, db.getSection(MY_PUZZLES).getItems().size());
        row.getItemHolder(2).itemView.findViewById(R.id.pnlListItemDeleteHolder).performClick();
        dialog().findViewById(R.id.btnPositive).performClick();
        assertEquals(2, db.getSection(MY_PUZZLES).getItems().size());
        // After the deletion the row is still expected to show a holder at position 1.
        assertTrue("the row keeps its photo tiles", AppState.await(() -> row.getItemHolder(1) != null, 3000));
    }

    /**
     * Opens the sort dialog from the PACKS header and picks the option whose text is the given
     * string resource.
     */
    private void sortBy(Activity activity, int word) throws Exception {
        row(activity, PACKS).itemView.findViewById(R.id.btnSectionSort).performClick();
        PlayScreenTest.clickWord(dialog().getWindow().getDecorView(), word);
    }

    /**
     * Joins the first two pack UUIDs, so PACKS must hold at least two items.
     */
    private String packOrder() {
        List<ShopItem> items = db.getSection(PACKS).getItems();
        return items.get(0).getUuid() + "," + items.get(1).getUuid();
    }

    @Test
    public void sectionsSortAlphabeticallyCompletedLastInProgressFirstAndByDefault() throws Exception {
        // History for three pack puzzles makes the packs differ in progress, so the flag-based
        // orders below differ from the alphabetical one.
        for (String played : new String[]{"pack-night-1", "pack-night-2", "pack-shapes-1"})
            db.addHistory(played, 5, 1, "assets/metaData/7x5.json", 60, false, System.currentTimeMillis());
        Activity activity = StartTest.launch();
        sortBy(activity, R.string.sort_alphabetically);
        assertEquals("pack-night,pack-shapes", packOrder());
        sortBy(activity, R.string.sort_completed_last);
        assertEquals("pack-shapes,pack-night", packOrder());
        // Returning to alphabetical order before each other choice starts every check from
        // "pack-night,pack-shapes", so each assertion proves the order moved.
        sortBy(activity, R.string.sort_alphabetically);
        sortBy(activity, R.string.sort_in_progress_first);
        assertEquals("pack-shapes,pack-night", packOrder());
        sortBy(activity, R.string.sort_alphabetically);
        sortBy(activity, R.string.sort_default);
        assertEquals("pack-shapes,pack-night", packOrder());
        // Choosing the default order is stored as "DEFAULT" under puzzleSectionSortOrder.
        assertEquals("DEFAULT", prefs.getString("puzzleSectionSortOrder", ""));

        // a puzzle without sub-items between the packs: they still sort by title, and flagged last
        PuzzleListSection packs = db.getSection(PACKS);
        ShopItem shapes = packs.getItems().get(0), night = packs.getItems().get(1);
        ShopItem single = ShopItem.fromJson(new JSONObject().put("uuid", "single").put("name", "Aaa"));
        // Indices 1, 2 and 3 place the item without sub-items between the two packs before the
        // list is re-sorted.
        shapes.setIndex(1);
        single.setIndex(2);
        night.setIndex(3);
        packs.setItems(new java.util.ArrayList<>(java.util.Arrays.asList(shapes, single, night)));
        packs.sortItemsByTitle();
        // The expected string joins packOrder's two UUIDs with the third item's UUID, so it covers
        // the whole three-item list.
        assertEquals("single,pack-night,pack-shapes", packOrder() + "," + packs.getItems().get(2).getUuid());
        shapes.setCompleted(true);
        night.setCompleted(false);
        // Once shapes is flagged completed, sortItemsByFlagLast is expected to keep it last.
        packs.sortItemsByFlagLast();
        assertEquals("single,pack-night,pack-shapes", packOrder() + "," + packs.getItems().get(2).getUuid());
    }

    @Test
    public void aPricedItemIsBoughtWithCoinsAndTooFewCoinsSaySo() throws Exception {
        Activity activity = StartTest.launch();
        // The fifth SHAPES tile is priced; with no coins the buy button shows the not-enough-coins
        // message and nothing is bought.
        tapTile(activity, SHAPES, 4);
        PlayScreenTest.clickWord(dialog().getWindow().getDecorView(), R.string.buy);
        assertEquals(activity.getString(R.string.not_enough_coins), ((TextView) dialog().findViewById(R.id.txtDialogMessage)).getText().toString());
        assertFalse(db.isPurchased("remote-sun"));
        PlayScreenTest.clickWord(dialog().getWindow().getDecorView(), R.string.get_coins);
        // Pressing get-coins ends in the toast for a store purchase that is not available.
        assertEquals("the coin shop's store answers unpaid", activity.getString(R.string.store_purchase_not_available), ShadowToast.getTextOfLatestToast());

        // After buying with 40 coins, 10 are expected to remain, so the item costs 30.
        db.addCoins(40);
        tapTile(activity, SHAPES, 4);
        PlayScreenTest.clickWord(dialog().getWindow().getDecorView(), R.string.buy);
        assertTrue(db.isPurchased("remote-sun"));
        assertEquals(10, db.getTotalCoins());
        TextView priceTag = row(activity, SHAPES).getItemHolder(4).itemView.findViewById(R.id.txtListItemPriceTag);
        // The tile's price tag is expected to change to the "purchased" text within 3 seconds.
        assertTrue(AppState.await(() -> priceTag.getText().toString().equals(activity.getString(R.string.purchased)), 3000));
    }

    @Test
    public void loginAndChallengeHintsShowAndAreCounted() throws Exception {
        prefs.putString("appUsageCounter", "8");
        db.addCoins(5000);
        SpeechBubbleView bubble = StartTest.launch().findViewById(R.id.speechBubbleBaseView);
        assertTrue(AppState.await(() -> bubble.isShowing(), 4000));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.please_login_hint), bubble.getText().toString());
        assertEquals(1, prefs.getInt("please_login_hint_count", 0));
        // The bubble's left edge and its left edge plus its layout width must both fall within the
        // parent's width.
        assertTrue("the hint lies inside the screen", bubble.getX() >= 0 && bubble.getX() + bubble.getLayoutParams().width <= ((View) bubble.getParent()).getWidth());

        // Twenty-six history entries with timestamps 1000 to 1025, after which the next launch
        // shows the challenge hint instead of the login hint.
        for (int i = 0; i < 26; i++)
            db.addHistory("red-circle", 1, 1, "assets/metaData/7x5.json", 60, false, 1000L + i);
        AppState.reset(); // a new start counts one more use: 9, on which the login hint is not shown
        SpeechBubbleView again = StartTest.launch().findViewById(R.id.speechBubbleBaseView);
        assertTrue(AppState.await(() -> again.isShowing(), 4000));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ready_for_challenge_hint), again.getText().toString());
        assertTrue("the hint lies inside the screen", again.getX() >= 0 && again.getX() + again.getLayoutParams().width <= ((View) again.getParent()).getWidth());
    }

    @Test
    public void theReturningRewardCreditsTheCoinsItsMessageNames() throws Exception {
        prefs.putString("offerDailyReward", "true");
        prefs.putString("appUsageCounter", "3");
        Activity activity = StartTest.launch();
        // Waits up to 8 seconds for the reward dialog and its message view to appear.
        assertTrue(AppState.await(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.txtMessage) != null, 8000));
        String message = ((TextView) dialog().findViewById(R.id.txtMessage)).getText().toString();
        assertTrue(message, message.contains("100 coins with a video"));
        dialog().findViewById(R.id.btnPositive).performClick();
        // The positive button must credit exactly the 100 coins named in the message; the credit
        // is awaited because it can arrive after the click.
        assertTrue(AppState.await(() -> db.getTotalCoins() == 100, 3000));
        assertNotNull(activity);
    }

    @Test
    public void rateAndSharePromptsLeadToTheStoreAndTheShareSheet() throws Exception {
        // With the usage counter at "5" the launch shows a prompt; its neutral button stores
        // LastRateTime and opens an ACTION_VIEW intent.
        prefs.putString("appUsageCounter", "5");
        Activity activity = StartTest.launch();
        assertTrue(AppState.await(() -> dialog() != null && dialog().isShowing(), 4000));
        dialog().findViewById(R.id.btnNeutral).performClick();
        assertTrue(prefs.getLong("LastRateTime", 0) > 0);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        AppState.reset();
        // After AppState.reset the preference store is fetched again; the counter "6" and a
        // lastPeriodicDialogTime of "0" bring up the share prompt, whose neutral button opens a
        // chooser.
        prefs = PreferenceStore.getInstance(activity);
        prefs.putString("appUsageCounter", "6");
        prefs.putString("lastPeriodicDialogTime", "0");
        Activity again = StartTest.launch();
        assertTrue(AppState.await(() -> dialog() != null && dialog().isShowing(), 4000));
        dialog().findViewById(R.id.btnNeutral).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(again).getNextStartedActivity().getAction());
    }

    @Test
    public void aStaleListReloadsFromTheServerOnResume() throws Exception {
        // The server is stopped before launch so the first list load cannot reach it; a new server
        // is started only after a 500 ms pause.
        server.stop();
        org.robolectric.android.controller.ActivityController<PuzzleListActivity> controller =
                org.robolectric.Robolectric.buildActivity(PuzzleListActivity.class).setup();
        AppState.await(() -> false, 500);
        server = GameServer.start();
        // Reflection reaches PuzzleListDatabase's private listManager and its lastFetchTime field,
        // so renaming either field breaks this test.
        Field manager = PuzzleListDatabase.class.getDeclaredField("listManager");
        manager.setAccessible(true);
        Object listManager = manager.get(db);
        Field fetched = listManager.getClass().getDeclaredField("lastFetchTime");
        fetched.setAccessible(true);
        // 13 * 60 * 60 * 1000 = 46,800,000 ms, so the last fetch appears thirteen hours old.
        fetched.setLong(listManager, System.currentTimeMillis() - 13 * 60 * 60 * 1000L);
        // A pause and resume then makes the screen refetch, and RECENTLY_ADDED is expected to
        // start with "remote-dawn" from the server.
        controller.pause().resume();
        assertTrue(AppState.await(() -> db.getSection(RECENTLY_ADDED).getItems().get(0).getUuid().equals("remote-dawn"), 10000));
    }
}
