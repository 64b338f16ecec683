/*
 * Drives CropImageActivity through its image sources: a gallery pick answered with a file URI, a
 * camera capture written to the app's external pictures folder, and a cancelled pick. The test
 * photo has a known colour in each quarter, so the colours near the corners of the saved crop show
 * which turns, mirrors and zooms were applied. Buying spends coins from PuzzleListDatabase, saves
 * the crop in the images folder and adds the puzzle to the player's own section. With too few
 * coins, none of these may happen.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.util.Utility;
import puzzle.list.PuzzleListDatabase;
import tek.games.net.jigsawpuzzle.AppState;
import tek.games.net.jigsawpuzzle.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w900dp-h600dp-land-mdpi")
public class CropScreenTest {

    /**
     * The uuid is both the saved file's name and the id looked for in the section
     * ListScreenTest.MY_PUZZLES names.
     */
    private static final String UUID = "my-photo";
    private PuzzleListDatabase db;
    private CropImageActivity activity;

    @Before
    public void setUp() throws Exception {
        // Resetting before getInstance means db is built again in this test's application context.
        AppState.reset();
        db = PuzzleListDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    /** An 800x600 photo: red, green, blue and white quarters inside a black band 60 pixels wide. */
    private static void writePhoto(File file) throws Exception {
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.BLACK);
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};
        Paint paint = new Paint();
        for (int i = 0; i < 4; i++) {
            paint.setColor(colours[i]);
            // Even i goes left and i below 2 goes on top: red at (60,60), green at (400,60), blue
            // at (60,300) and white at (400,300), each 340x240. That leaves a 60-pixel black band
            // all round and no gap between the quarters.
            int left = i % 2 == 0 ? 60 : 400, top = i < 2 ? 60 : 300;
            canvas.drawRect(left, top, left + 340, top + 240, paint);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG is lossy, so colours come back near the drawn ones but not equal to them, which
            // is why corner() compares against thresholds.
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    private Intent open(String source) {
        // imageSource picks the flow, galleryCrop or camera, and actionPrice is 55, so a balance
        // of 100 ends at 45.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImageActivity.class)
                .putExtra("imageSource", source).putExtra("imageUUID", UUID).putExtra("actionPrice", 55);
        activity = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
        // Once set up, the activity has already started its picker for a result; the returned
        // request lets the test answer it.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private void pickFromGallery() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        writePhoto(photo);
        Intent request = open("galleryCrop");
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    private void select() throws Exception {
        activity.findViewById(R.id.btnSelect).performClick();
        // Select opens the purchase dialog, whose Buy control is then clicked through
        // PlayScreenTest.clickWord.
        PlayScreenTest.clickWord(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.string.buy);
    }

    private File built() {
        // The bought crop is expected in the images folder, named after the uuid.
        return new File(Utility.getImagesDirPath(activity), UUID + ".jpg");
    }

    private boolean madeByUser() {
        return db.getSection(ListScreenTest.MY_PUZZLES).getItems().stream().anyMatch(item -> item.getUuid().equals(UUID));
    }

    /** Colour of the saved crop 20 pixels in from a corner, as R, G or B when that channel leads, else K or W. */
    private static char corner(Bitmap crop, boolean right, boolean bottom) {
        // The sample is taken 20 pixels in from both edges of the corner, not on the edge itself.
        int pixel = crop.getPixel(right ? crop.getWidth() - 20 : 20, bottom ? crop.getHeight() - 20 : 20);
        int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
        // White and black are tested first because no channel leads in them. Otherwise the
        // strongest channel names the colour: (200, 40, 30) gives R, and equal green and blue give
        // B.
        if (r > 180 && g > 180 && b > 180) return 'W';
        if (r < 80 && g < 80 && b < 80) return 'K';
        return r > g && r > b ? 'R' : g > b ? 'G' : 'B';
    }

    @Test
    public void aGalleryPhotoTurnedMirroredAndZoomedIsBoughtOnceSavedAndPlayed() throws Exception {
        // 100 coins cover the price of 55.
        db.addCoins(100);
        pickFromGallery();
        activity.findViewById(R.id.btnRotateCW).performClick();
        activity.findViewById(R.id.btnHorizontalFlip).performClick();
        activity.findViewById(R.id.btnZoomIn).performClick();
        activity.findViewById(R.id.btnZoomIn).performClick();
        activity.findViewById(R.id.btnSelect).performClick();
        View purchase = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        PlayScreenTest.clickWord(purchase, R.string.buy);
        PlayScreenTest.clickWord(purchase, R.string.buy);
        // The file may appear only after posted work has run, so the test polls for it for up to
        // five seconds.
        assertTrue(AppState.await(() -> built().exists(), 5000));
        assertEquals("a second tap on Buy charges nothing", 45, db.getTotalCoins());
        assertTrue(madeByUser());
        assertEquals(View.GONE, activity.findViewById(R.id.pnlPrePurchaseButtonHolder).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pnlPostPurchaseButtonHolder).getVisibility());

        // turned clockwise (blue, red over white, green), then mirrored left-right: red top left,
        // blue top right, green bottom left, white bottom right; zoomed in, so no corner reaches
        // the black band
        Bitmap crop = BitmapFactory.decodeFile(built().getPath());
        assertEquals("RBGW", "" + corner(crop, false, false) + corner(crop, true, false)
                + corner(crop, false, true) + corner(crop, true, true));

        // The follow-up dialog is ready once it has a Start Now button and its thumbnail loading
        // holder is no longer visible.
        assertTrue(AppState.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btnStartNow) != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.thumbnailLoadingHolder).getVisibility() != View.VISIBLE, 10000));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnStartNow).performClick();
        // A condition that never holds turns await into half a second of looper time, enough for
        // the start request to go out.
        AppState.await(() -> false, 500);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PuzzlePlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(UUID, play.getStringExtra("puzzleUUID"));
        assertEquals(45, db.getTotalCoins());
    }

    @Test
    public void aCameraShotIsUsedTheSameWay() throws Exception {
        db.addCoins(100);
        // The camera path runs with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent capture = open("camera");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo target goes to the camera as a content URI, not a file path.
        assertEquals("content", output.getScheme());
        // The test plays the camera by writing the photo where that URI is expected to lead:
        // uuid.jpg in the app's external pictures folder.
        writePhoto(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), UUID + ".jpg"));
        // RESULT_OK comes with no data intent, as camera apps return when EXTRA_OUTPUT was given.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        select();
        assertTrue(AppState.await(() -> built().exists(), 5000));
        assertEquals(45, db.getTotalCoins());
        assertTrue(madeByUser());
    }

    @Test
    public void withTooFewCoinsNothingIsChargedOrSavedAndThePlayerIsTold() throws Exception {
        // 20 coins are below the price of 55.
        db.addCoins(20);
        pickFromGallery();
        select();
        // There is no file or state change to wait for, so the looper simply runs for one second.
        AppState.await(() -> false, 1000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.not_enough_coins), ((TextView) dialog.findViewById(R.id.txtDialogMessage)).getText().toString());
        assertEquals(20, db.getTotalCoins());
        assertFalse(built().exists());
        assertFalse(madeByUser());
        PlayScreenTest.clickWord(dialog.getWindow().getDecorView(), R.string.get_coins);
        assertEquals("the coin shop's store answers unpaid", activity.getString(R.string.store_purchase_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCancelledPickClosesTheScreen() throws Exception {
        Intent request = open("galleryCrop");
        // A cancelled pick leaves nothing to crop, and the activity must finish.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }
}
