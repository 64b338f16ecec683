/*
 * Lets the user pick a gallery image or take a camera photo, adjust it in a cropper view, and
 * spend coins to turn the crop into a user-made puzzle. onCreate hands the intent extras to
 * startImageSource, which binds views and dialogs and then launches the picker or camera;
 * onActivityResult loads the returned image into the cropper or finishes. Select opens the build
 * progress dialog, whose purchase callback runs buildPuzzleFromCrop to save the crop, store a
 * local ShopItem, deduct coins, swap the button panels and open the puzzle config dialog. Starting
 * play from that dialog launches PuzzlePlayActivity. onDestroy passes the camera file path to
 * Utility.deleteRecursive and releases the cropper.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.wang.avi.AVLoadingIndicatorView;

import app.util.Utility;
import puzzle.list.PuzzleListDatabase;
import puzzle.list.ShopItem;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.base.BaseActivity;
import tek.games.net.jigsawpuzzle.ui.components.Callback;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.BuildProgressDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.PuzzleConfigDialog;
import tek.games.net.jigsawpuzzle.ui.components.imageCropper.CropperImageView;

public class CropImageActivity extends BaseActivity {
    /**
     * Static, so the value stays set after this activity finishes; it is set only when the gallery
     * chooser throws SecurityException, and nothing here resets it.
     */
    public static boolean permissionDenied = false;
    private CropperImageView cropperView;
    private CompositeButton rotateClockwiseButton;
    private CompositeButton rotateCounterClockwiseButton;
    private CompositeButton horizontalFlipButton;
    private CompositeButton verticalFlipButton;
    private CompositeButton zoomInButton;
    private CompositeButton zoomOutButton;
    private CompositeButton selectButton;
    private CompositeButton cancelButton;
    private CompositeButton cancelAltButton;
    CompositeButton playNowButton;
    private LabelView categoryPriceTag;
    LinearLayout categoryPriceHolder;
    /**
     * The pre-purchase panel is shown until a build succeeds; then it is hidden and this panel,
     * which holds Play Now, is shown instead.
     */
    RelativeLayout postPurchaseButtonHolder;
    RelativeLayout prePurchaseButtonHolder;

    private AVLoadingIndicatorView loadingIndicator;
    private PuzzleConfigDialog puzzleDetailsDialog;
    private BuildProgressDialog buildProgressDialog;

    /**
     * Lets only one asynchronous rotate or flip run at a time. It is set before the cropper call
     * and cleared only in that call's callback. The zoom buttons do not check it.
     */
    private boolean isBusy = false;

    /**
     * Each extra has a fallback: a missing source means the gallery, a missing UUID gets a fresh
     * random one, and a missing price becomes 55. Views are bound before either launcher starts,
     * so cropperView and the dialogs exist when onActivityResult runs.
     */
    private void startImageSource(Bundle bundle) {
        try {
            String imageSource = bundle.getString("imageSource", "galleryCrop");
            String imageUUID = bundle.getString("imageUUID", UUID.randomUUID().toString());
            int actionPrice = bundle.getInt("actionPrice", 55);

            // Bind view
            bindViews(imageUUID, actionPrice);

            // Gallery
            if (imageSource.equalsIgnoreCase("galleryCrop")) {
                try {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);

                    // The picked image comes back to onActivityResult under this request code.
                    startActivityForResult(Intent.createChooser(intent, "Select Picture"), 24186); // IMAGE_INTENT

                    Bundle params = new Bundle();
                    params.putString("source", "gallery");
                    Utility.logEventWithBundle(getApplicationContext(), "build_puzzle", params);
                }
                catch (SecurityException se) {
                    // Finishing here leaves the static flag set as the only record of why the
                    // activity closed.
                    permissionDenied = true;
                    finish();
                }
            }
            // Camera
            else {
                Bundle params = new Bundle();
                params.putString("source", "camera");
                Utility.logEventWithBundle(getApplicationContext(), "build_puzzle", params);

                // The camera output file lives on external storage, so a storage state other than
                // mounted ends the activity with a message before the camera is launched.
                String sdState = android.os.Environment.getExternalStorageState();
                if (sdState.equals(android.os.Environment.MEDIA_MOUNTED)) {
                    // Null when the intent has no extras or no pictures directory can be found;
                    // the activity then just finishes.
                    Uri fileUri = getImageFileUri();

                    if (fileUri != null) {
                        Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // With EXTRA_OUTPUT the camera writes the photo into this file.
                        // onActivityResult rebuilds the same URI from getImageFileUri rather than
                        // reading data from the returned intent.
                        imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

                        startActivityForResult(imageCaptureIntent, 45236); // CAMERA_INTENT
                    } else {
                        finish();
                    }
                } else {
                    String message = "Storage error, SD card is unavailable!";
                    Utility.logDebug("CropImageActivity", message);
                    showMessage(message);
                    finish();
                }
            }
        } catch (Exception err) {
            // Any exception while binding or launching ends the activity.
            Utility.getExceptionMessage(err);
            finish();
        }
    }

    /**
     * Reached both from the Play Now button and from ShowPuzzleTask after a build.
     */
    final void showPuzzleDetails(ShopItem item) {

        puzzleDetailsDialog.bindPuzzle(item);
        puzzleDetailsDialog.show();
    }

    /**
     * imageUUID is captured so the purchase callback can name the saved crop file.
     */
    private void setupDialogs(final String imageUUID) {

        // ======================
        // Puzzle details dialog
        // ======================
        puzzleDetailsDialog = new PuzzleConfigDialog(this, new PuzzleConfigDialog.PuzzleActionListener() {
            @Override
            public void onStartPuzzle(final ShopItem puzzle, final boolean fromHistory, final boolean rotationEnabled, final String metaDataPath, final String puzzleImagePath, final String puzzleUUID, final int puzzleCoinAward, final int puzzleStarAward) {
                // Every choice made in PuzzleConfigDialog is passed to PuzzlePlayActivity as an
                // extra; the ShopItem travels as its JSON string.
                final Intent intent = new Intent(CropImageActivity.this, PuzzlePlayActivity.class);
                intent.putExtra("puzzleItem", puzzle.toJsonString());
                intent.putExtra("fromHistory", fromHistory);
                intent.putExtra("rotationEnabled", rotationEnabled);
                intent.putExtra("puzzleUUID", puzzleUUID);
                intent.putExtra("metaDataPath", metaDataPath);
                intent.putExtra("puzzleImagePath", puzzleImagePath);
                intent.putExtra("puzzleCoinAward", puzzleCoinAward);
                intent.putExtra("puzzleStarAward", puzzleStarAward);

                // Handler() binds to the current thread's looper, so this runs 300 ms later on the
                // UI thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The cropper's image is released before the next activity starts and this
                        // one finishes, because the cropper is no longer shown.
                        releaseCropper();

                        startActivity(intent);
                        overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
                        // Finishing removes this activity from the back stack, so Back from the
                        // play screen does not return to a cropper whose image was released.
                        ActivityCompat.finishAfterTransition(CropImageActivity.this);

                        puzzleDetailsDialog.close(false);
                    }
                }, 300L);
            }

            @Override
            public void onDismissed() { }
        });

        // ========================
        // Build progress dialog
        // ========================
        buildProgressDialog = new BuildProgressDialog(this, new BuildProgressDialog.BuildProgressListener() {
            @Override
            public void onPurchased(ShopItem puzzle, int count) {

                // count is what the dialog reports as purchased; it becomes the price deducted in
                // buildPuzzleFromCrop.
                buildPuzzleFromCrop(imageUUID, count);
            }

            @Override
            public void onNewPuzzles(ArrayList<ShopItem> puzzle) {

                if (buildProgressDialog != null) {
                    buildProgressDialog.dismiss();
                }
            }

            @Override
            public void onCancelled() {

                if (buildProgressDialog != null) {
                    buildProgressDialog.dismiss();
                }
            }

            @Override
            public void onGetCoins() {

                if (buildProgressDialog != null) {
                    // The coin shop is opened before the dialog is dismissed.
                    openCoinShop(false);
                    buildProgressDialog.dismiss();
                }
            }

            @Override
            public void onDismiss() { }
        });


    }


    /**
     * Needs setContentView to have run first, because every view is looked up by id. Any
     * exception, including a missing view, finishes the activity.
     */
    private void bindViews(final String imageUUID, final int actionPrice) {
        try {
            //-------------------------
            // Find views
            //-------------------------
            cropperView = (CropperImageView) findViewById(R.id.cropperView);
            selectButton = (CompositeButton) findViewById(R.id.btnSelect);
            cancelButton = (CompositeButton) findViewById(R.id.btnCancel);
            rotateClockwiseButton = (CompositeButton) findViewById(R.id.btnRotateCW);
            rotateCounterClockwiseButton = (CompositeButton) findViewById(R.id.btnRotateCCW);
            zoomInButton = (CompositeButton) findViewById(R.id.btnZoomIn);
            zoomOutButton = (CompositeButton) findViewById(R.id.btnZoomOut);
            playNowButton = (CompositeButton) findViewById(R.id.btnPlayNow);
            cancelAltButton = (CompositeButton) findViewById(R.id.btnCancelAlt);
            horizontalFlipButton = (CompositeButton) findViewById(R.id.btnHorizontalFlip);
            verticalFlipButton = (CompositeButton) findViewById(R.id.btnVerticalFlip);

            categoryPriceTag = (LabelView) findViewById(R.id.txtCategoryPriceTag);
            categoryPriceHolder = (LinearLayout) findViewById(R.id.pnlCategoryPriceHolder);
            postPurchaseButtonHolder = (RelativeLayout) findViewById(R.id.pnlPostPurchaseButtonHolder);
            prePurchaseButtonHolder = (RelativeLayout) findViewById(R.id.pnlPrePurchaseButtonHolder);

            // Initial state before any purchase: only the pre-purchase controls are visible.
            postPurchaseButtonHolder.setVisibility(View.GONE);
            prePurchaseButtonHolder.setVisibility(View.VISIBLE);

            loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.loadingIndicator);
            loadingIndicator.hide();

            // ==================================================================
            // Create Handlers
            // ==================================================================
            rotateClockwiseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap while another transform is running is dropped. The button is also made
                    // unclickable until the callback fires.
                    if (isBusy) return;
                    playSound(25, "button_click");
                    isBusy = true;
                    rotateClockwiseButton.setClickable(false);
                    loadingIndicator.show();
                    // The callback hides the indicator and re-enables the button, so both stay in
                    // that state until rotateClockwise reports back.
                    cropperView.rotateClockwise(new Callback(){
                        @Override
                        public void onResult(Object result) {
                            loadingIndicator.hide();
                            rotateClockwiseButton.setClickable(true);
                            isBusy = false;
                        }
                    });
                }
            });
            rotateCounterClockwiseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isBusy) return;
                    playSound(25, "button_click");
                    isBusy = true;
                    rotateCounterClockwiseButton.setClickable(false);
                    loadingIndicator.show();
                    cropperView.rotateCounterClockwise(new Callback(){
                        @Override
                        public void onResult(Object result) {
                            loadingIndicator.hide();
                            rotateCounterClockwiseButton.setClickable(true);
                            isBusy = false;
                        }
                    });
                }
            });
            horizontalFlipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isBusy) return;
                    playSound(25, "button_click");
                    isBusy = true;
                    horizontalFlipButton.setClickable(false);
                    loadingIndicator.show();
                    cropperView.flipHorizontal(new Callback(){
                        @Override
                        public void onResult(Object result) {
                            loadingIndicator.hide();
                            horizontalFlipButton.setClickable(true);
                            isBusy = false;
                        }
                    });
                }
            });
            verticalFlipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isBusy) return;
                    playSound(25, "button_click");
                    isBusy = true;
                    verticalFlipButton.setClickable(false);
                    loadingIndicator.show();
                    cropperView.flipVertical(new Callback(){
                        @Override
                        public void onResult(Object result) {
                            loadingIndicator.hide();
                            verticalFlipButton.setClickable(true);
                            isBusy = false;
                        }
                    });
                }
            });
            // Zoom calls are made directly, with no busy guard or loading indicator.
            zoomInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playSound(25, "button_click");
                    cropperView.zoomIn();
                }
            });
            zoomOutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playSound(25, "button_click");
                    cropperView.zoomOut();
                }
            });
            // Select spends nothing itself. It only opens the purchase dialog with the price, and
            // the build runs from onPurchased. The coin_purchase event is logged when the dialog
            // opens, before any purchase is confirmed.
            selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buildProgressDialog.preparePurchase(actionPrice, R.string.build_this_puzzle, false);
                    buildProgressDialog.show();

                    Bundle params = new Bundle();
                    params.putInt("count",actionPrice);
                    params.putString("action", "own_puzzle_build");
                    Utility.logEventWithBundle(getApplicationContext(), "coin_purchase", params);
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playSound(25, "button_click");
                    finish();
                }
            });
            cancelAltButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playSound(25, "button_click");
                    finish();
                }
            });


            // A price of zero or less hides the price tag entirely.
            if (actionPrice > 0) {
                categoryPriceTag.setText(String.valueOf(actionPrice));
                categoryPriceHolder.setVisibility(View.VISIBLE);
            } else {
                categoryPriceHolder.setVisibility(View.GONE);
            }

            // ===============
            // Dialogs
            // ===============
            setupDialogs(imageUUID);

        } catch (Exception err) {
            err.printStackTrace();
            finish();
        }
    }

    /**
     * The null check covers onDestroy running before bindViews has found the cropper, for example
     * when onCreate finished early.
     */
    private void releaseCropper() {
        if (cropperView != null) {
            cropperView.release();
        }
    }

    /**
     * The crop is saved as <images dir>/<imageUUID>.jpg. Its output size depends on the memory
     * class: 64 MB or less gives 720, anything larger gives 1440, so 48 becomes 720 and 256
     * becomes 1440. The callback receives a Boolean saying whether saving succeeded.
     */
    private void buildPuzzleFromCrop(final String imageUUID, final int price) {
        try {
            final String imagePath = Utility.getImagesDirPath(this) + "/" + imageUUID + ".jpg";
            int freeMemoryMb = Utility.getMemoryClassMb(this);
            int imagePreviewQuality = (freeMemoryMb <= 64) ? 720 : 1440;

            loadingIndicator.show();
            cropperView.saveCroppedImage(imagePath, imagePreviewQuality, 550, new Callback(){
                @Override
                public void onResult(Object result) {
                    boolean success = (Boolean)result;
                    if (success) {
                        try {
                            // The puzzle's first field is today's date in the default locale's
                            // date format.
                            ShopItem puzzle = ShopItem.createLocal((DateFormat.getDateInstance().format(new Date())), imageUUID, imagePath, true);
                            if (puzzle != null) {
                                // The puzzle is stored before the coins are deducted, so coins are
                                // only taken once createLocal has returned an item.
                                PuzzleListDatabase.getInstance(CropImageActivity.this).addMadeByUser(puzzle);
                                PuzzleListDatabase.getInstance(CropImageActivity.this).deductCoins(price);

                                refreshCoins(true);
                                if (buildProgressDialog != null) {
                                    buildProgressDialog.close(false);
                                }

                                playSound(50, "own_puzzle_built");

                                // The first timing value for the coin animation rises with the
                                // price: above 1000 gives 60, above 100 gives 45, and anything
                                // else gives 25. For example, 55 gives 25 and 500 gives 45.
                                int milliSeconds = (price > 1000) ? 60 : ((price > 100) ? 45 : 25);

                                playCoinAnimation(cropperView, milliSeconds, 700L, true);
                                prePurchaseButtonHolder.setVisibility(View.GONE);
                                postPurchaseButtonHolder.setVisibility(View.VISIBLE);
                                // Play Now reopens the details dialog for this same puzzle, so the
                                // user can come back to it after dismissing the automatic one.
                                playNowButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showPuzzleDetails(puzzle);
                                    }
                                });
                                // The details dialog also opens by itself one second after the
                                // build.
                                openPuzzleDelayed(puzzle, 1000);

                            } else {
                                // createLocal returned null: the image was saved, but no puzzle is
                                // stored and no coins are deducted.
                                if (buildProgressDialog != null) {
                                    buildProgressDialog.close(false);
                                }
                                String message = "Unexpected error, we were unable to finalise your puzzle! Please try again or alternatively contact support for help.";
                                Utility.logDebug("CropImageActivity", message);
                                showMessage(message);
                            }

                        } catch (Exception ex) {
                            Utility.getExceptionMessage(ex);
                            if (buildProgressDialog != null) {
                                buildProgressDialog.close(false);
                            }
                            String message = "Unexpected error, we were unable to build your puzzle! Please try again or alternatively contact support for help.";
                            Utility.logDebug("CropImageActivity", message);
                            showMessage(message);
                        }

                    } else {
                        // The cropper failed to save the image, so no ShopItem is created and no
                        // coins are taken.
                        if (buildProgressDialog != null) {
                            buildProgressDialog.close(false);
                        }
                        String message = "Unexpected error, we were unable to resize and process your photo! Please try again or alternatively contact support for help.";
                        Utility.logDebug("CropImageActivity", message);
                        showMessage(message);
                    }
                    // Runs after each of the success, null-item, exception and save-failure
                    // branches.
                    loadingIndicator.hide();
                }
            });

        } catch (Exception ex) {
            // Exceptions thrown before or during the saveCroppedImage call are only logged here;
            // no message is shown.
            Utility.logInfo("CropImageActivity", ex.getMessage());
        }

    }

    /**
     * Builds <pictures dir>/<imageUUID>.jpg. It tries the app-specific Pictures directory first,
     * then the public Pictures directory, then the storage root. It returns null when there are no
     * extras, no directory is found, or an exception is thrown.
     */
    private String getImageFilePath() {
        String path = null;
        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                String imageUUID = extras.getString("imageUUID", UUID.randomUUID().toString());
                File file = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                if (file == null) {
                    file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                }
                if (file == null) {
                    file = Environment.getExternalStorageDirectory();
                }
                if (file != null) {
                    path = file.toString() + "/" + imageUUID + ".jpg";
                }
            }
        } catch (Exception err) {
            Utility.getExceptionMessage(err);
        }
        return path;
    }

    /**
     * FileProvider maps the file through the provider registered under this authority. A path
     * outside that provider's configured roots makes getUriForFile throw IllegalArgumentException,
     * which the callers' catch blocks turn into finish().
     */
    private Uri getImageFileUri() {
        String path = getImageFilePath();
        if (path != null) {
            return FileProvider.getUriForFile(this, "tek.games.net.jigsawpuzzle.provider", new File(path));
        }
        return null;
    }

    /**
     * The panel is sized to the full screen before the image is assigned, so the cropper has its
     * bounds when it loads the URI. A null URI returns false, and every caller then finishes the
     * activity.
     */
    private boolean loadImageUri(Uri imageUri) {
        if (imageUri != null) {
            int[] metrics = Utility.getScreenSize(CropImageActivity.this);
            int imagePanelWidth = metrics[0];
            int imagePanelHeight = metrics[1];

            cropperView.setPanelSize(imagePanelWidth, imagePanelHeight);
            cropperView.setImageUri(imageUri);

            return true;
        }
        return false;
    }

    /**
     * Posted on the current thread's looper, so the dialog opens on the UI thread after delay
     * milliseconds.
     */
    private void openPuzzleDelayed(final ShopItem puzzle, final int delay) {

        new Handler().postDelayed(new ShowPuzzleTask(this, puzzle), delay);
    }

    // Opens the details dialog for the freshly built puzzle
    static class ShowPuzzleTask implements Runnable {
        /**
         * The activity reference is kept until the task runs.
         */
        private final CropImageActivity activity;
        private final ShopItem puzzle;

        ShowPuzzleTask(CropImageActivity activity, ShopItem puzzle) {
            this.activity = activity;
            this.puzzle = puzzle;
        }

        @Override
        public void run() {
            activity.showPuzzleDetails(puzzle);
        }
    }

    /**
     * Any result other than RESULT_OK, such as a cancelled picker or camera, ends the activity. An
     * OK result with an unrecognised request code is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageIntent) {
        super.onActivityResult(requestCode, resultCode, imageIntent);

        try {
            if (resultCode != RESULT_OK) {
                finish();

            } else if (requestCode == 24186) { // IMAGE_INTENT

                // A gallery result without an intent or without a data URI ends the activity.
                if (imageIntent != null) {

                    Uri imageUri = imageIntent.getData();

                    if (!loadImageUri(imageUri)) {
                        finish();
                    }

                } else {
                    finish();
                }
            } else if (requestCode == 45236) { // CAMERA_INTENT

                // The camera returns no image URI here, so the photo is read back from the file
                // its output extra pointed to.
                if (!loadImageUri(getImageFileUri())) {
                    finish();
                }
            }
        } catch (Exception err) {
            Utility.getExceptionMessage(err);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // isReady comes from BaseActivity. When it is false, onCreate returns before any layout is
        // set or any image source is started.
        if (!isReady()) return;
        setContentView(R.layout.activity_crop_image);

        super.setTitleRes(R.string.build_your_own);
        super.setTitleImage(R.drawable.ic_bookmark_border_white_48dp);
        super.setHeaderVisibility(View.VISIBLE);

        Bundle bundle = getIntent().getExtras();
        // Without extras there is no image source or UUID to work from, so the activity closes.
        if (bundle != null) {
            startImageSource(bundle);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // This runs on every destroy, whatever the image source, and getImageFilePath may return
        // null here.
        Utility.deleteRecursive(getImageFilePath());

        releaseCropper();

        super.onDestroy();
    }

}
