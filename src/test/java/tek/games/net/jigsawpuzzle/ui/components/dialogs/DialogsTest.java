/*
 * Robolectric tests of three dialogs owned by a bare Activity: ImageViewerDialog,
 * PuzzleDownloadDialog and MessageDialog. The stub GameServer is started for every test and is
 * stopped and restarted in the middle of a test to make image and download requests fail and then
 * succeed. Each callback appends a word to heard, and the assertions compare its text, so the
 * order of the calls is checked as well.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import gameserver.GameServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import puzzle.list.PuzzleListDatabase;
import puzzle.list.ShopItem;
import tek.games.net.jigsawpuzzle.AppState;
import tek.games.net.jigsawpuzzle.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialogsTest {

    /**
     * The uuid of the packs section in the bundled catalogue. Its first item is the bundle
     * pack-shapes, as the download test expects.
     */
    private static final String PACKS = "9D8C7B6A-5F4E-4D3C-8B2A-1A2B3C4D5E6F";
    private Activity activity;
    private GameServer server;
    /**
     * Callback log in call order, compared through its toString, for example "[dismissed]".
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        server = GameServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Loads the database for this activity, so later no-argument getInstance calls find it.
        PuzzleListDatabase.getInstance(activity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static boolean visible(AnimatedDialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private boolean imageShown(AnimatedDialog dialog) {
        // True as soon as the preview holds any drawable, whether it came from an asset or was
        // downloaded.
        return ((ImageView) dialog.findViewById(R.id.imgPuzzlePreview)).getDrawable() != null;
    }

    @Test
    public void imageViewerShowsAssetAndServedThumbnailsRetriesAndCloses() throws Exception {
        ImageViewerDialog viewer = new ImageViewerDialog(activity, () -> heard.add("dismissed"));
        // An asset picture loads without the server.
        viewer.showItem(ShopItem.fromJson(new JSONObject().put("uuid", "a").put("assetImage", "assets/images/blue_square.jpg")));
        viewer.show();
        assertTrue(AppState.await(() -> imageShown(viewer), 10000));

        ShopItem served = ShopItem.fromJson(new JSONObject().put("uuid", "remote-leaf")
                .put("thumbnail", "http://IMAGE_HOST_BASE_URL/thumbnails/remote-leaf.jpg"));
        // Stopping the server before showItem makes the thumbnail fetch fail, which must bring up
        // the error holder.
        server.stop();
        viewer.showItem(served);
        assertTrue(AppState.await(() -> visible(viewer, R.id.thumbnailErrorHolder), 10000));
        server = GameServer.start();
        // Tapping the thumbnail area is the retry; the server is started again first so that this
        // attempt succeeds.
        viewer.findViewById(R.id.pnlThumbnailHolder).performClick();
        // Both conditions must hold, so the error holder has to go away once the retry shows the
        // image.
        assertTrue(AppState.await(() -> imageShown(viewer) && !visible(viewer, R.id.thumbnailErrorHolder), 10000));

        viewer.findViewById(R.id.btnClose).performClick();
        assertFalse(viewer.isShowing());
        // Closing calls the dismiss callback exactly once.
        assertEquals("[dismissed]", heard.toString());
    }

    @Test
    public void bundleDownloadShowsProgressFailsWhileTheServerIsDownAndRetries() throws Exception {
        ShopItem bundle = PuzzleListDatabase.getInstance().getSection(PACKS).getItems().get(0);
        PuzzleDownloadDialog dialog = new PuzzleDownloadDialog(activity, new PuzzleDownloadDialog.DownloadCallback() {
            public void onDownloaded(ShopItem item) { heard.add("downloaded " + item.getUuid()); }
            public void onCancelled() { heard.add("cancelled"); }
        });
        dialog.showDownload(bundle, true);
        dialog.show();
        // Cancel is pressed right after show. The 1.5 s pause gives any download that had wrongly
        // begun time to write a file, which the check below would then catch.
        dialog.findViewById(R.id.btnCancelDownload).performClick();
        AppState.await(() -> false, 1500);
        assertEquals("a cancel before the download starts stops it", "[cancelled]", heard.toString());
        assertFalse(bundle.getSubItems().get(0).hasLocalImage(activity));

        server.stop();
        dialog.showDownload(bundle, true);
        dialog.show();
        // With the server down, the download fails into the error panel, which must also offer the
        // retry button.
        assertTrue(AppState.await(() -> visible(dialog, R.id.pnlDownloadErrorPanel), 10000));
        assertTrue(visible(dialog, R.id.btnRetryDownload));

        server = GameServer.start();
        dialog.findViewById(R.id.btnRetryDownload).performClick();
        // The retry may take up to 15 s. Success reports the bundle's uuid, pack-shapes.
        assertTrue(AppState.await(() -> heard.contains("downloaded pack-shapes"), 15000));
        // "3 of 3" shows that the bundle holds three sub-items, and the label keeps the last count
        // after the download finishes.
        assertEquals("Downloading 3 of 3", ((TextView) dialog.findViewById(R.id.lblDownloadProgressText)).getText().toString());
        assertTrue(AppState.await(() -> imageShown(dialog), 5000));
        assertTrue(bundle.getSubItems().get(2).hasLocalImage(activity));

        dialog.findViewById(R.id.btnDownloadEnded).performClick();
        // The closing button reports through onCancelled even after a finished download, so the
        // last entry is "cancelled".
        assertEquals("cancelled", heard.get(heard.size() - 1));
    }

    @Test
    public void messageDialogButtonsReachTheListenerByName() throws Exception {
        // A one-element array lets the listener, which is created before the dialog exists,
        // dismiss that same dialog.
        final MessageDialog[] dialog = new MessageDialog[1];
        dialog[0] = new MessageDialog(activity, true, new MessageDialog.MessageDialogListener() {
            public void onButtonClick(String button) { heard.add(button); dialog[0].dismiss(); }
            public void onDismiss() { heard.add("dismissed"); }
        });
        dialog[0].configure(R.string.retry, R.drawable.ic_feedback_white_48dp, R.string.download_in_progress,
                R.string.done, R.drawable.ic_check_gold_48dp, R.string.cancel, R.drawable.ic_clear_white_48dp, -1, -1);
        // The same dialog is shown again for each button. Each click must reach the listener and
        // then close the dialog through the listener's own dismiss.
        for (int id : new int[]{R.id.btnPositive, R.id.btnNegative}) {
            dialog[0].show();
            dialog[0].findViewById(id).performClick();
            // A short fixed pause lets the dismissal finish before isShowing is checked.
            AppState.await(() -> false, 50);
            assertFalse(dialog[0].isShowing());
        }
        assertEquals(View.GONE, dialog[0].findViewById(R.id.btnNeutral).getVisibility());
        // For each button, onButtonClick gets the button's name ("Positive", "Negative") before
        // onDismiss runs.
        assertEquals("[Positive, dismissed, Negative, dismissed]", heard.toString());
    }
}
