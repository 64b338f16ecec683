/*
 * Tests PuzzleHistoryActivity against history entries written straight into PuzzleListDatabase,
 * with the local GameServer running for images not on disk. It covers the empty message, paging
 * ten entries at a time, replaying an entry through its options dialog to the play screen, and
 * saving a picture to the gallery through MediaStore. It also covers sharing a downloaded image as
 * a content URI and a refused storage permission on an older SDK. Entries are added before open,
 * so the activity reads them when it starts, and open runs the looper for half a second to let
 * loading settle.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gameserver.GameServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.util.Utility;
import puzzle.list.PuzzleListDatabase;
import tek.games.net.jigsawpuzzle.AppState;
import tek.games.net.jigsawpuzzle.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class HistoryScreenTest {

    private GameServer server;
    private PuzzleListDatabase db;
    private PuzzleHistoryActivity activity;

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

    private void open() throws Exception {
        activity = Robolectric.buildActivity(PuzzleHistoryActivity.class).setup().get();
        AppState.await(() -> false, 500);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks a button of the list's first card, then the dialog's positive button. */
    private void confirm(int button) throws Exception {
        RecyclerView list = activity.findViewById(R.id.puzzleHistoryList);
        // The first card only exists after layout, and until then findViewHolderForAdapterPosition
        // returns null.
        assertTrue(AppState.await(() -> list.findViewHolderForAdapterPosition(0) != null, 5000));
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
    }

    /**
     * This is the shared public Pictures folder, which the permission test checks for anything
     * written.
     */
    private static File pictures() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    @Test
    public void listsPlaysNewestFirstInPagesOrSaysThereAreNone() throws Exception {
        open();
        // With no entries yet, the empty-history message must show.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtNoHistoryFound).getVisibility());

        for (int i = 0; i < 51; i++)
            db.addHistory("remote-sun", 5, 1, i == 50 ? "assets/metaData/7x5.json" : "assets/metaData/4x3.json", 60, false, 1000L * (i + 1));
        open();
        RecyclerView list = activity.findViewById(R.id.puzzleHistoryList);
        // Pages hold ten, so 51 entries give 10 cards labelled 1-10 of 51.
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals("1-10 of 51", text(R.id.txtHistoryItemsCount));
        assertTrue(AppState.await(() -> list.findViewHolderForAdapterPosition(0) != null, 5000));
        TextView first = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txtHistoryDetails);
        assertTrue(first.getText().toString().contains("35 pieces"));

        activity.findViewById(R.id.btnShowMore).performClick();
        assertEquals("11-20 of 51", text(R.id.txtHistoryItemsCount));
        assertEquals(View.GONE, activity.findViewById(R.id.btnShowMore).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnPreviousPage).getVisibility());
    }

    @Test
    public void replayOpensTheOptionsDialogAndStartReachesThePlayScreen() throws Exception {
        db.addHistory("remote-sun", 5, 1, "assets/metaData/4x3.json", 60, false, 1000L);
        open();
        RecyclerView list = activity.findViewById(R.id.puzzleHistoryList);
        assertTrue(AppState.await(() -> list.findViewHolderForAdapterPosition(0) != null, 5000));
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnHistoryPlay).performClick();
        // The options dialog is ready once its thumbnail loading holder is hidden.
        assertTrue(AppState.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.thumbnailLoadingHolder).getVisibility() != View.VISIBLE, 10000));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnStartNow).performClick();
        // Half a second of looper time lets the start request go out before it is read.
        AppState.await(() -> false, 500);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PuzzlePlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("remote-sun", play.getStringExtra("puzzleUUID"));
    }

    @Test
    public void saveWritesTheBadgedPictureAtFullSize() throws Exception {
        File image = new File(Utility.getImagesDirPath(RuntimeEnvironment.getApplication()), "remote-leaf.jpg");
        image.getParentFile().mkdirs();
        // The picture is already in the images folder, copied from the stub data, so saving finds
        // it on disk.
        Files.copy(new File("stubs/data/images/remote-leaf.jpg").toPath(), image.toPath());
        db.addHistory("remote-leaf", 5, 1, "assets/metaData/4x3.json", 60, false, 1000L);
        open();
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Robolectric's resolver numbers inserted rows from 1, so the first insert's URI ends in
        // /1; registering a stream there captures the saved bytes.
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), written);
        confirm(R.id.btnHistorySave);
        assertTrue(AppState.await(() -> ShadowToast.getLatestToast() != null, 10000));
        assertEquals(activity.getString(R.string.successfully_saved), ShadowToast.getTextOfLatestToast());
        ShadowContentResolver.InsertStatement insert = shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals("the gallery's pictures", MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals(Environment.DIRECTORY_PICTURES, insert.getContentValues().getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertTrue(insert.getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME).endsWith("_Photo.jpg"));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        // Decoding bounds only reads the size without building a bitmap; the asserted 1070x720 is
        // the full-size output.
        BitmapFactory.decodeByteArray(written.toByteArray(), 0, written.size(), size);
        assertEquals(1070, size.outWidth);
        assertEquals(720, size.outHeight);
        // The source picture stays in the images folder after saving.
        assertTrue(image.exists());
    }

    @Test
    public void shareDownloadsAMissingImageSendsAContentUriAndRemovesTheDownload() throws Exception {
        // This puzzle's image is not on disk, so sharing has to fetch it from the server first.
        db.addHistory("daily-20261215", 5, 1, "assets/metaData/4x3.json", 60, true, 1000L);
        open();
        confirm(R.id.btnHistoryShare);
        // The send intent only starts after the download, so the test polls for it for up to ten
        // seconds.
        assertTrue(AppState.await(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000));
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream carries the media provider's authority, so it is a MediaStore URI
        // rather than a file path.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getAuthority(), stream.getAuthority());
        // The image downloaded for sharing must be gone from the images folder afterwards.
        assertFalse(new File(Utility.getImagesDirPath(activity), "daily-20261215.jpg").exists());
    }

    @Test
    public void withStoragePermissionRefusedNothingIsWritten() throws Exception {
        db.addHistory("remote-sun", 5, 1, "assets/metaData/4x3.json", 60, false, 1000L);
        open();
        // SDK_INT is a static final field, so ReflectionHelpers overrides it; the finally block
        // restores it so later tests see the configured SDK.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P); // storage needs asking before Android 10
        try {
            confirm(R.id.btnHistorySave);
            AppState.await(() -> false, 1000);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The latest dialog is still showing and the public Pictures folder is missing or empty,
        // so no picture was written.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(pictures().exists() && pictures().list().length > 0);
    }
}
