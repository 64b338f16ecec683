/*
 * Tests the puzzle list database under Robolectric through its public calls and the files it
 * writes. It covers loading the catalogue from the bundled list or the encrypted cache, saving and
 * reloading local lists with change events, and deleting lists that fail to decrypt. It also
 * covers choosing daily puzzles and totals from play history. restart resets AppState so the next
 * getInstance builds a fresh database from disk, as after an app restart.
 */
package puzzle.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.util.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tek.games.net.jigsawpuzzle.AppState;

@RunWith(RobolectricTestRunner.class)
public class PuzzleListDatabaseTest {

    private static final String SHAPES = "5A1C0D7E-2B4F-4E8A-9C3D-1F2E3D4C5B6A";
    private static final String FAVOURITES = "F415F0A1-1FC6-4BF7-877F-D4D77EBBD810";
    private static final String MADE_BY_USER = "82CCB2D9-4828-4D33-AB2A-589EA39C2F4B";
    /**
     * The tests pass this key to Utility.decryptAes and encryptString to read and rewrite the
     * catalogue cache.
     */
    private static final String LIST_KEY = "LIST_ENCRYPTION_KEY_PLACEHOLDER";
    private Context context;
    /**
     * Listener events in the order they arrive; restart clears it.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Resets before getInstance so the instance is rebuilt, and clears events before attaching the
     * listener, so each check sees only what followed the latest restart.
     */
    private PuzzleListDatabase restart() throws Exception {
        AppState.reset();
        events.clear();
        PuzzleListDatabase db = PuzzleListDatabase.getInstance(context);
        db.setListener(new PuzzleListDatabase.ListChangeListener() {
            public void onItemChanged(int index, int count) { events.add("changed"); }
            public void onItemRemoved(int index, int count) { events.add("removed"); }
            public void onItemAdded(int index, int count) { events.add("added"); }
            public void onListReset() { events.add("reset"); }
        });
        return db;
    }

    private String cachePath() {
        return Utility.getListDataDirPath(context) + "/PuzzleList.data";
    }

    private ShopItem item(String uuid) throws Exception {
        // A minimal item that carries keywords, so the tests can check that a field survives a
        // save and reload.
        return ShopItem.fromJson(new JSONObject().put("uuid", uuid).put("name", "Item " + uuid).put("keyWords", "sky,sea"));
    }

    @Test
    public void catalogueLoadsFromBundledListThenFromEncryptedCache() throws Exception {
        PuzzleListDatabase db = restart();
        PuzzleListSection shapes = db.getSection(SHAPES);
        assertEquals("Shapes", shapes.getTitle());
        assertEquals(5, shapes.getItems().size());
        assertNull("empty local lists are not shown", db.getSection(FAVOURITES));

        // The first restart has written the cache. Sections entry 6 is the Shapes section, so
        // renaming it shows which source the next load used.
        JSONObject cache = new JSONObject(Utility.decryptAes(LIST_KEY, Utility.readAssetText(context, cachePath())));
        cache.getJSONArray("sections").getJSONObject(6).put("title", "Shapes from cache");
        Utility.writeTextFile(cachePath(), Utility.encryptString(LIST_KEY, cache.toString()));

        // A fresh load shows the edited title, so the cache wins over the bundled list once it
        // exists.
        assertEquals("Shapes from cache", restart().getSection(SHAPES).getTitle());
    }

    @Test
    public void unreadableCacheFallsBackToBundledList() throws Exception {
        // Text that cannot be decrypted makes the load fall back to the bundled catalogue.
        Utility.writeTextFile(cachePath(), "not an encrypted list");
        assertEquals("Shapes", restart().getSection(SHAPES).getTitle());
    }

    @Test
    public void localListsPersistReloadAndRemoveWithEvents() throws Exception {
        PuzzleListDatabase db = restart();
        db.addFavourite(item("fav-1"));
        db.addFavourite(item("fav-2"));
        // The first favourite brings the hidden, empty list into view and reports added; later
        // ones report changed.
        assertEquals("[added, changed]", events.toString());
        db.addMadeByUser(item("mine-1"));
        ShopItem paused = ShopItem.fromGameState(item("red-circle").toJsonString(), true, true, "assets/metaData/7x5.json", 40);
        db.addPaused(paused, true);

        db = restart();
        // The lookup ignores case, since the item was saved as fav-1.
        assertTrue(db.isFavourite("FAV-1"));
        assertEquals("sky,sea", db.getSection(FAVOURITES).getItems().get(0).toJson().getString("keyWords"));
        // The two isPaused calls differ only in the last flag, which must match the one given to
        // addPaused.
        assertTrue(db.isPaused("red-circle", "assets/metaData/7x5.json", true));
        assertFalse(db.isPaused("red-circle", "assets/metaData/7x5.json", false));
        assertTrue(db.getSection(MADE_BY_USER).getItems().get(2).isDeletable());

        assertTrue(db.removeFavourite("fav-1"));
        assertTrue(db.removeFavourite("fav-2"));
        assertTrue(db.removeFromAllLists("mine-1"));
        assertTrue(db.removePaused("red-circle", "assets/metaData/7x5.json", true, true, false));
        // A removal that leaves items in a list reports changed. One that empties the list reports
        // removed, and the list is hidden again.
        assertEquals("[changed, removed, changed, removed]", events.toString());
        assertNull(db.getSection(FAVOURITES));
        assertFalse(restart().isFavourite("fav-1"));
    }

    @Test
    public void listFileThatFailsToDecryptIsDeleted() throws Exception {
        String path = Utility.getListDataDirPath(context) + "/" + FAVOURITES + ".data";
        // During the load, a favourites file whose contents fail to decrypt must be deleted, not
        // just skipped.
        Utility.writeTextFile(path, "not an encrypted list");
        assertFalse(restart().isFavourite("fav-1"));
        assertFalse(new File(path).exists());
    }

    @Test
    public void dailyPuzzlesForAGivenDay() throws Exception {
        restart();
        // the same day in two earlier years gives the extra and mystery puzzles, with no random pick
        JSONArray days = new JSONArray();
        // Writes the target day, the same day in each of the two years before it, and the five
        // days just before it.
        for (String date : new String[]{"2025-03-15", "2026-03-15", "2027-03-10", "2027-03-11", "2027-03-12", "2027-03-13", "2027-03-14", "2027-03-15"}) {
            String[] parts = date.split("-");
            days.put(new JSONObject().put("yearInt", Integer.parseInt(parts[0])).put("monthInt", Integer.parseInt(parts[1])).put("dayInt", Integer.parseInt(parts[2]))
                    .put("puzzleItem", new JSONObject().put("uuid", "daily-" + date.replace("-", "")).put("assetImage", "assets/images/red_circle.jpg")));
        }
        Utility.writeTextFile(Utility.getListDataDirPath(context) + "/DailyPuzzleList.data",
                Utility.encryptString("b7f667b8-9ed6-11e7-abc4-cec278b6b50a", new JSONObject().put("version", 1).put("dailyPuzzles", days).toString()));
        DailyPuzzleList daily = new DailyPuzzleList(context, "6B2FBDD1-F331-44BC-8D49-5A797A86E0E1");
        // GregorianCalendar months count from zero, so this is the last day written above.
        long day = new GregorianCalendar(2027, 2, 15).getTimeInMillis();
        List<ShopItem> puzzles = daily.getDailyPuzzles(day);
        assertEquals("daily-20270315", puzzles.get(0).getUuid());
        assertEquals("NEW", puzzles.get(0).getBadge());
        assertEquals("daily-20250315", puzzles.get(1).getUuid());
        assertEquals("extra_badge", puzzles.get(1).getBadge());
        assertEquals("daily-20260315", puzzles.get(2).getUuid());
        assertEquals("mystery_badge", puzzles.get(2).getBadge());
        assertTrue(puzzles.get(2).checkMystery());
        // Seven puzzles come back: the day's own, the two from earlier years, then four earlier
        // days starting with the day before. The oldest of the five earlier days is left out.
        assertEquals(7, puzzles.size());
        assertEquals("daily-20270314", puzzles.get(3).getUuid());
        assertEquals("OLDER", puzzles.get(3).getDataTag());
        // A day beyond every written entry gives an empty list.
        assertEquals(0, new DailyPuzzleList(context, "").getDailyPuzzles(new GregorianCalendar(2035, 0, 1).getTimeInMillis()).size());
    }

    @Test
    public void playsShowInHistoryAndTotalsAndSurviveARestart() throws Exception {
        PuzzleListDatabase db = restart();
        db.addHistory("red-circle", 12, 3, "assets/metaData/7x5.json", 95, true, 1000L);
        db.addHistory("blue-square", 20, 4, "assets/metaData/figuralx265.json", 300, false, 2000L);
        // A second blue-square play, on another layout and with no coins.
        db.addHistory("blue-square", 0, 4, "assets/metaData/7x5.json", 300, false, 3000L);

        db = restart();
        List<HistoryItem> items = db.getHistoryItems();
        assertEquals(2, items.size());
        assertEquals("blue-square", items.get(0).getPuzzleUuid());
        // Coins add up across all plays, 12 + 20 + 0 = 32. Stars come to 3 + 4 = 7, so the repeat
        // play's 4 stars are not counted again.
        assertEquals(32, db.getTotalCoins());
        assertEquals(7, db.getTotalStars());
        assertNotNull(db.getItemStatus("red-circle"));
        assertNull(db.getItemStatus("green-triangle"));
        assertEquals(1000L, db.findHistory("red-circle").getLastPlayedTime(true));
        // Only blue-square was played after 1500, at 2000 and 3000.
        assertEquals(1, db.getHistoryItemsSince(1500L).size());
        db.addHistory("blue-square", 5, 1, "assets/metaData/7x5.json", 60, false, 4000L);
        // A play added after loading is saved too; the reloaded time is the new one, 4000.
        assertEquals(4000L, restart().findHistory("blue-square").getLastPlayedTime(false));
    }
}
