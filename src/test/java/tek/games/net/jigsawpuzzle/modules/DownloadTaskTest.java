/*
 * Runs DownloadTask against the /images/ path of the local GameServer. One test fetches two
 * pictures into a folder and records every progress callback and the final count. The other asks
 * for a missing picture through the export listener and expects an error instead of a file.
 * Results arrive through callbacks, so each test polls them with AppState.await.
 */
package tek.games.net.jigsawpuzzle.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bumptech.glide.Glide;

import gameserver.GameServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tek.games.net.jigsawpuzzle.AppState;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

    /**
     * This points at the loopback address on GameServer.PORT, so setUp must have started the
     * server before any request.
     */
    private static final String BASE = "http://127.0.0.1:" + GameServer.PORT + "/images/";
    private Context context;
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = GameServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void downloadsImagesIntoAFolderWithProgressAndCount() throws Exception {
        File folder = new File(context.getFilesDir(), "downloads");
        List<Integer> progress = new ArrayList<>();
        // Single-element arrays let the anonymous listeners store results the test thread reads
        // back; -1 means onTaskFinished has not run yet.
        int[] finished = {-1};
        new DownloadTask(Glide.with(context), 20, 0, true, new DownloadTask.ProgressListener() {
            public void onTaskFinished(boolean cancelled, int downloadedCount) { finished[0] = downloadedCount; }
            public void onPieceDownloaded(String mimeType, String imagePath, String alternate, int count, int total) {
                // Packs count and total into one number, count times ten plus total: the first of
                // two pieces gives 12 and the second 22. This only reads clearly while both stay
                // below ten.
                progress.add(count * 10 + total);
            }
        }).execute(new DownloadTask.DownloadRequest(BASE + "pack-night-1.jpg", folder.getPath(), "a.jpg"),
                new DownloadTask.DownloadRequest(BASE + "pack-night-2.jpg", folder.getPath(), "b.jpg"));
        assertTrue(AppState.await(() -> finished[0] >= 0, 15000));
        assertEquals(2, finished[0]);
        assertEquals("[12, 22]", progress.toString());
        // More than 1000 bytes shows that real image data was written, not an empty file.
        assertTrue(new File(folder, "b.jpg").length() > 1000);
    }

    @Test
    public void aMissingImageIsReportedAsAnError() throws Exception {
        DownloadTask.ExportResult[] result = {null};
        new DownloadTask(Glide.with(context), 20, 0, true, new DownloadTask.ExportListener() {
            public void onExportProgress(DownloadTask.ExportProgress progress) { }
            public void onExportResult(DownloadTask.ExportResult r) { result[0] = r; }
        }).execute(new DownloadTask.DownloadRequest(BASE + "no-such-image.jpg", context.getFilesDir().getPath(), "c.jpg"));
        assertTrue(AppState.await(() -> result[0] != null, 15000));
        assertEquals(0, result[0].files.size());
        assertEquals(1, result[0].errors.size());
    }
}
