/*
 * Tests the jobs that exchange data with GameServer, which each test starts and stops. It covers
 * refreshing the catalogue and daily puzzles, topping up the daily calendar, and syncing and
 * removing purchases across a fresh install. Callbacks run off the test thread, so they store
 * their answer in result, and awaitResult polls for it.
 */
package puzzle.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.util.Account;
import app.util.PreferenceStore;
import app.util.Utility;

import gameserver.GameServer;

import java.util.GregorianCalendar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tek.games.net.jigsawpuzzle.AppState;

/** The jobs that talk to the game server, against its stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    private static final String RECENTLY_ADDED = "38EF3D7D-15EB-469E-AC97-9529BB836538";
    private static final String DAILY = "6B2FBDD1-F331-44BC-8D49-5A797A86E0E1";
    private static final String PURCHASED = "750BF63D-EE94-4505-AA5F-BB6684AC43D4";
    private static final String PACKS = "9D8C7B6A-5F4E-4D3C-8B2A-1A2B3C4D5E6F";
    private static final String SUGGESTED = "E4F0444F-313E-4648-8C85-D2334ED9DA62";
    private static final String LIST_KEY = "LIST_ENCRYPTION_KEY_PLACEHOLDER";
    private Context context;
    private GameServer server;
    /**
     * One slot shared by all callbacks; awaitResult empties it so the next call can be awaited.
     */
    private final Object[] result = new Object[1];

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        context = RuntimeEnvironment.getApplication();
        server = GameServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Object awaitResult() throws Exception {
        // Fails when no answer arrives within 15 seconds.
        assertTrue(AppState.await(() -> result[0] != null, 15000));
        Object answer = result[0];
        result[0] = null;
        return answer;
    }

    @Test
    public void refreshBringsSectionUpdatesAndTheServersDailyPuzzles() throws Exception {
        PuzzleListDatabase.getInstance(context);
        String path = Utility.getListDataDirPath(context) + "/PuzzleList.data";
        JSONObject cache = new JSONObject(Utility.decryptAes(LIST_KEY, Utility.readAssetText(context, path)));
        // Entry 9 is the SUGGESTED section; making it depend on the usage count hides it on the
        // next load.
        cache.getJSONArray("sections").getJSONObject(9).put("visibleAfterNumberOfUsage", 3);
        Utility.writeTextFile(path, Utility.encryptString(LIST_KEY, cache.toString()));
        AppState.reset();
        PuzzleListDatabase db = PuzzleListDatabase.getInstance(context);
        assertNull(db.getSection(SUGGESTED));
        db.refreshFromRemote(r -> result[0] = r, null);
        assertEquals(true, awaitResult());
        // remote-dawn comes from the server. With the server down, the first item stays
        // remote-leaf, as the next test checks.
        assertEquals("remote-dawn", db.getSection(RECENTLY_ADDED).getItems().get(0).getUuid());
        ShopItem today = db.getSection(DAILY).getItems().get(0);
        assertEquals("NEW", today.getBadge());
        assertTrue(today.getUuid().startsWith("daily-"));

        // The usage counter is stored as text; 4 passes the threshold of 3 set above.
        PreferenceStore.getInstance(context).putString("appUsageCounter", "4");
        AppState.reset();
        assertNotNull("the saved list kept the hidden section", PuzzleListDatabase.getInstance(context).getSection(SUGGESTED));
    }

    @Test
    public void refreshWithTheServerDownKeepsTheCatalogue() throws Exception {
        server.stop();
        PuzzleListDatabase db = PuzzleListDatabase.getInstance(context);
        db.refreshFromRemote(r -> result[0] = r, null);
        // Only waits for the callback and does not check what it reports; the point is that the
        // bundled catalogue is still in place.
        awaitResult();
        assertEquals("remote-leaf", db.getSection(RECENTLY_ADDED).getItems().get(0).getUuid());
    }

    @Test
    public void dailyListTopsUpFromTheServerWhenFewerThan30DaysRemain() throws Exception {
        PuzzleListDatabase.getInstance(context);
        DailyPuzzleList daily = new DailyPuzzleList(context, "");
        // Asking for a day past the bundled calendar returns nothing and starts a download in the
        // background.
        assertEquals("past the bundled calendar", 0, daily.getDailyPuzzles(new GregorianCalendar(2027, 6, 5).getTimeInMillis()).size());
        String path = Utility.getListDataDirPath(context) + "/DailyPuzzleList.data";
        String key = "b7f667b8-9ed6-11e7-abc4-cec278b6b50a";
        // Waits up to 30 seconds until the saved daily file, once decrypted, holds the first
        // downloaded day.
        assertTrue(AppState.await(() -> Utility.decryptAes(key, Utility.readAssetText(context, path)).contains("daily-20270701"), 30000));
        assertEquals("daily-20270710", daily.getDailyPuzzles(new GregorianCalendar(2027, 6, 10).getTimeInMillis()).get(0).getUuid());
        // A new instance reads the topped-up file from disk and serves the same puzzle.
        ShopItem served = new DailyPuzzleList(context, "").getDailyPuzzles(new GregorianCalendar(2027, 6, 10).getTimeInMillis()).get(0);
        assertEquals("daily-20270710", served.getUuid());
    }

    @Test
    public void purchasesAndPlaysComeBackOnAFreshInstallAndRemovalAsksTheServer() throws Exception {
        PuzzleListDatabase db = PuzzleListDatabase.getInstance(context);
        // Bought before an account is set, yet the later sync must still bring it back.
        db.addPurchased(db.getSection(PACKS).getItems().get(1).clone());
        db.setAccount(new Account("player-1", ""));
        db.addPurchased(db.getSection(PACKS).getItems().get(0).clone());
        // Waits until the pack bought while signed in has a server timestamp, which shows the
        // upload finished.
        assertTrue(AppState.await(() -> db.getSection(PURCHASED).getItems().get(0).getServerTimestamp() > 0, 15000));
        db.addHistory("red-circle", 12, 3, "assets/metaData/7x5.json", 95, false, 1000L);
        db.addCoins(10);
        db.syncPurchases(r -> result[0] = r);
        awaitResult();

        // Deleting the list data folder and resetting AppState acts as a fresh install.
        Utility.deleteRecursive(Utility.getListDataDirPath(context));
        AppState.reset();
        PuzzleListDatabase fresh = PuzzleListDatabase.getInstance(context);
        assertFalse(fresh.isPurchased("pack-shapes"));
        fresh.syncPurchases(r -> result[0] = r);
        assertEquals(true, awaitResult());
        fresh.syncPurchases(r -> result[0] = r);
        // The second sync reports false because nothing new came back.
        assertEquals("nothing new the second time", false, awaitResult());
        assertTrue(fresh.isPurchased("pack-shapes"));
        assertTrue("bought before signing in", fresh.isPurchased("pack-night"));
        // 22 is the 12 coins from the play above plus the 10 added with addCoins.
        assertEquals(22, fresh.getTotalCoins());

        // The removal goes through the server and reports true when it succeeds.
        fresh.removePurchase("pack-shapes", r -> result[0] = r);
        assertEquals(true, awaitResult());
        assertFalse(fresh.isPurchased("pack-shapes"));
    }
}
