/*
 * Starts the activity the manifest's launch intent names, with a local GameServer running, and
 * waits for the first row of tiles. It then checks the sections list, the server-fed catalogue
 * section and the daily entries for today and yesterday, and renders the decor view to a PNG.
 * setUp clears singletons before starting the server and tearDown stops it, so each test sees
 * fresh state and a live server. launch is public and static so other tests can reuse the same
 * start.
 */
package tek.games.net.jigsawpuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import gameserver.GameServer;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import puzzle.list.PuzzleListDatabase;
import puzzle.list.ShopItem;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.PuzzleItemViewHolder;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.PuzzleSectionViewHolder;

/**
 * The program's start, as a user starts it: the launcher activity from the manifest, with the
 * game server's stand-in up. It writes a picture of the first screen to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartTest {

    private GameServer server;

    @Before
    public void setUp() throws Exception {
        // Clearing first means the getInstance calls below return the database this launch built,
        // not one from an earlier test.
        AppState.reset();
        server = GameServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the launcher and waits until its first row of tiles shows pictures. */
    public static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher class comes from the launch intent rather than being named here, so the
        // test follows whichever activity the manifest marks as the entry point.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<Activity> launcher = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        RecyclerView sections = activity.findViewById(R.id.puzzleLists);
        // Ready means the first section row is bound and its first tile's
        // isLoadingPlaceholderVisible returns true; no row or tile yet counts as not ready.
        assertTrue(AppState.await(() -> {
            RecyclerView.ViewHolder row = sections.findViewHolderForAdapterPosition(0);
            PuzzleItemViewHolder tile = row == null ? null : ((PuzzleSectionViewHolder) row).getItemHolder(0);
            return tile != null && tile.isLoadingPlaceholderVisible();
        }, 15000));
        return activity;
    }

    @Test
    public void startShowsTheCatalogueSectionsWithTheirTilesAndTheDailySection() throws Exception {
        Activity activity = launch();
        RecyclerView sections = activity.findViewById(R.id.puzzleLists);
        // There is one adapter row per section from getSections(false), and index 1 of that list
        // must be the daily section.
        assertEquals(PuzzleListDatabase.getInstance().getSections(false).size(), sections.getAdapter().getItemCount());
        assertEquals("Daily Puzzles", PuzzleListDatabase.getInstance().getSections(false).get(1).getTitle());
        // the start asks the server: its news and today's puzzle from its calendar
        assertTrue(AppState.await(() -> PuzzleListDatabase.getInstance().getSection("38EF3D7D-15EB-469E-AC97-9529BB836538").getItems().get(0).getUuid().equals("remote-dawn"), 10000));
        // Daily uuids are "daily-" followed by the day as yyyyMMdd in the default time zone;
        // Locale.US keeps the digits ASCII whatever the default locale is.
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        List<ShopItem> daily = PuzzleListDatabase.getInstance().getSections(false).get(1).getItems();
        assertEquals("daily-" + day.format(new Date()), daily.get(0).getUuid());
        // Yesterday is now minus 86400000 ms, exactly 24 hours, and it only has to appear
        // somewhere in the list, not at a fixed index.
        String yesterday = "daily-" + day.format(new Date(System.currentTimeMillis() - 86400000L));
        assertTrue(daily.stream().anyMatch(item -> item.getUuid().equals(yesterday)));

        View screen = activity.getWindow().getDecorView();
        // The size is the decor view's after layout; the qualifiers set an 800x480 dp screen at
        // mdpi, where one dp is one pixel.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The relative folder target must already exist in the working directory, because
        // FileOutputStream does not create folders.
        try (FileOutputStream out = new FileOutputStream(new File("target", "start-screen.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
