/*
 * Shows one puzzle package and lets the player play, buy, download, bookmark or remove it. The
 * package arrives as JSON in the launching intent and is loaded 300 ms after creation.
 * bindCategory then caches the views, builds a horizontal grid of the package's puzzles and sets
 * which buttons are visible from the package's state flags. The buttons lead to confirmation or
 * progress dialogs; when they succeed they update PuzzleListDatabase and swap one button for its
 * counterpart with a fade. Tapping a puzzle opens either the play dialog, which launches
 * PuzzlePlayActivity and finishes this screen, or an image viewer, depending on whether the
 * package is bought or free.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;

import puzzle.list.PuzzleListDatabase;
import puzzle.list.PuzzleListSection;
import puzzle.list.ShopItem;
import app.util.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.NextPuzzleToPlayView;
import tek.games.net.jigsawpuzzle.ui.activities.base.BaseActivity;
import tek.games.net.jigsawpuzzle.ui.components.Callback;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.SpeechBubbleView;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.BuildProgressDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.ImageViewerDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.MessageDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.PuzzleConfigDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.PuzzleDownloadDialog;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.PuzzleListAdapter;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.PuzzleListListener;

public class PuzzleCategoryActivity extends BaseActivity implements PuzzleListListener {
    /**
     * Created when the activity is constructed, so it posts to the main thread's looper; the
     * delayed load, launch and hide tasks all go through it, and onDestroy clears them.
     */
    final Handler handler = new Handler();

    /**
     * The package being shown, set by bindCategory; every action method and dialog callback reads
     * it, and the purchase callback changes its price in place.
     */
    private ShopItem currentPackage;
    private LinearLayout titlePanel;
    private LinearLayout contentPanel;
    private LinearLayout pricePanel;
    private LinearLayout purchasedPanel;
    private ImageView priceUnitImage;
    private LabelView titleLabel;
    private LabelView itemsCountLabel;
    private LabelView priceLabel;
    private LabelView tapToPlayNote;
    private NextPuzzleToPlayView nextPuzzleView;
    private RecyclerView categoryRecycler;
    private GridLayoutManager layoutManager;
    private PuzzleListAdapter puzzleAdapter;
    private CompositeButton addFavouriteButton;
    private CompositeButton downloadAllButton;
    private CompositeButton removeFavouriteButton;
    private CompositeButton removeDownloadButton;
    private CompositeButton buyNowButton;
    private CompositeButton removePurchasedButton;

    /**
     * Each of these four dialogs is built at most once, the first three in ensureDialogs and
     * infoDialog in onPlay, and is reused for later packages and taps.
     */
    private PuzzleConfigDialog playDialog;
    private PuzzleDownloadDialog downloadDialog;
    private BuildProgressDialog purchaseDialog;
    private ImageViewerDialog infoDialog;
    /**
     * Counts calls to showTapToPlayBubble; it stops rising at 2, so the hint bubble is offered on
     * at most two info-dialog dismissals per screen.
     */
    private int tapCount = 0;
    private SpeechBubbleView speechBubble;
    /**
     * A new confirmation dialog is assigned here every time its action is chosen; the listener
     * inside reads the field to close the dialog it belongs to.
     */
    MessageDialog downloadConfirmDialog = null;
    MessageDialog removeConfirmDialog = null;
    MessageDialog deleteConfirmDialog = null;

    //*********************************************************
    //    EVENTS
    //*********************************************************
    private void logCategoryEvent(final String eventName, final String viewAction) {
        // Nothing is logged before a package is bound.
        if (currentPackage != null) {
            Bundle eventBundle = new Bundle();
            // The "count" key carries the package price, not the number of puzzles.
            eventBundle.putInt("count", currentPackage.getPrice());
            eventBundle.putString("category_name", currentPackage.getName());
            eventBundle.putString("category_uuid", currentPackage.getUuid());
            eventBundle.putString("action", viewAction);
            Utility.logEventWithBundle(getApplicationContext(), eventName, eventBundle);
        }
    }

    /**
     * Logs a generic item-view event with the package name, uuid and price, tagged with a fixed
     * "puzzle_category" item category; loadCategoryFromIntent calls it once after binding.
     */
    private void logItemView() {
        if (currentPackage != null) {
            Bundle eventBundle = new Bundle();
            eventBundle.putString("item_name", currentPackage.getName());
            eventBundle.putString("item_id", currentPackage.getUuid());
            eventBundle.putString("item_category", "puzzle_category");
            eventBundle.putInt("price", currentPackage.getPrice());
            Utility.logEventWithBundle(getApplicationContext(), "view_item", eventBundle);
        }
    }

    /**
     * Acts only while isTrialActive(true) is false, the same flag bindCategory uses to pick
     * between the add and remove favourite buttons.
     */
    private void addToFavourite() {
        if (currentPackage != null && !currentPackage.isTrialActive(true)) {
            // A JSON round trip gives the database its own ShopItem, so later edits to
            // currentPackage, such as the price reset after a purchase, do not reach the stored
            // entry.
            ShopItem newPackage = ShopItem.fromJson(currentPackage.toJson());
            PuzzleListDatabase.getInstance(this).addFavourite(newPackage);
            swapButtons(addFavouriteButton, removeFavouriteButton, true);
            showMessage(R.string.pack_added_to_your_list, 3500L);
            logCategoryEvent("puzzle_category_view", "add_favourite");
        }
    }

    /**
     * Shared by the price panel and the buy button. Any visible speech bubble is hidden first so
     * it does not sit over the purchase dialog.
     */
    private void purchasePackage() {
        if (speechBubble != null) {
            speechBubble.hide(false, false);
        }
        // Only unpaid packages with a non-zero price open the purchase dialog; for example, a
        // bought package or a free one does nothing here apart from hiding the bubble.
        if (!currentPackage.isFavorited(true) && currentPackage.getPrice() > 0) {
            purchaseDialog.preparePurchase(currentPackage.getPrice(), R.string.purchase_this_package, true);
            purchaseDialog.show();
            logCategoryEvent("coin_purchase", "category_buy_now");
        }
    }

    /**
     * Allowed when the package is bought or free and not yet downloaded; showPlayDialog uses the
     * same bought-or-free test.
     */
    private void confirmDownload() {
        if ((currentPackage.isFavorited(true) || currentPackage.getPrice() == 0) && !currentPackage.isOwned(true)) {
            downloadConfirmDialog = new MessageDialog(this, true, new MessageDialog.MessageDialogListener() {
                @Override
                public void onDismiss() {
                }

                @Override
                public void onButtonClick(String button) {
                    // The dialog reports its buttons by name; anything other than "Positive",
                    // compared case-insensitively, counts as cancel.
                    if (button.equalsIgnoreCase("Positive")) {
                        // The confirmation is closed before the download dialog opens, so only one
                        // dialog shows at a time.
                        downloadConfirmDialog.close(false);
                        downloadDialog.showDownload(currentPackage, true);
                        downloadDialog.show();
                        logCategoryEvent("puzzle_category_view", "add_download");
                    } else {
                        downloadConfirmDialog.dismiss();
                    }
                }
            });

            downloadConfirmDialog.configure(R.string.download_confirm, R.drawable.ic_file_download_white_48dp,
                    R.string.confirm_to_download_puzzle_package,
                    R.string.download, R.drawable.ic_check_gold_48dp,
                    R.string.cancel, R.drawable.ic_clear_white_48dp, -1, -1);
            downloadConfirmDialog.show();
        }
    }

    /**
     * Only a downloaded package can be removed; after confirmation the download record is dropped
     * and its puzzles' images are cleaned up.
     */
    private void confirmRemoveDownload() {
        if (currentPackage != null && currentPackage.isOwned(true)) {
            removeConfirmDialog = new MessageDialog(this, true, new MessageDialog.MessageDialogListener() {
                @Override
                public void onDismiss() {
                }

                @Override
                public void onButtonClick(String button) {
                    if (button.equalsIgnoreCase("Positive")) {
                        // The download record is removed first, so by the time the background loop
                        // runs, deleteImageIfUnused no longer sees this package's puzzles as used
                        // through it.
                        PuzzleListDatabase.getInstance(PuzzleCategoryActivity.this).removeDownloaded(currentPackage.getUuid());
                        swapButtons(removeDownloadButton, downloadAllButton, true);
                        removeConfirmDialog.dismiss();
                        if (currentPackage.getSubItems().size() > 0) {
                            // Image deletion runs on a separate thread so file work does not block
                            // the UI; the buttons are already swapped and the dialog dismissed at
                            // this point.
                            new Thread(new Runnable() {
                                public void run() {
                                    for (ShopItem si : currentPackage.getSubItems()) {
                                        PuzzleListDatabase.getInstance(PuzzleCategoryActivity.this).deleteImageIfUnused(si.getUuid());
                                    }
                                }
                            }).start();
                        }

                        logCategoryEvent("puzzle_category_view", "remove_download");
                    } else {
                        removeConfirmDialog.dismiss();
                    }
                }
            });

            removeConfirmDialog.configure(R.string.remove_confirm, R.drawable.ic_delete_white_48dp,
                    R.string.confirm_to_remove_downloaded_puzzle_package,
                    R.string.remove, R.drawable.ic_check_gold_48dp,
                    R.string.cancel, R.drawable.ic_clear_white_48dp, -1, -1);
            removeConfirmDialog.show();
        }
    }

    /**
     * The inverse of addToFavourite: acts only while isTrialActive(true) is true and swaps the
     * remove button back to the add button.
     */
    private void removeFromFavourite() {
        if (currentPackage != null && currentPackage.isTrialActive(true)) {
            PuzzleListDatabase.getInstance(this).removeFavourite(currentPackage.getUuid());
            swapButtons(removeFavouriteButton, addFavouriteButton, true);
            showMessage(R.string.pack_removed_from_your_list, 3500L);
            logCategoryEvent("puzzle_category_view", "remove_favourite");
        }
    }

    /**
     * Offered only for packages where isFavorited(true) is true, matching the visibility of
     * removePurchasedButton set in bindCategory.
     */
    private void confirmDeletePurchase() {
        if (currentPackage.isFavorited(true)) {
            deleteConfirmDialog = new MessageDialog(this, true, new MessageDialog.MessageDialogListener() {
                @Override
                public void onDismiss() {
                }

                @Override
                public void onButtonClick(String button) {
                    if (button.equalsIgnoreCase("Positive")) {
                        // Closed with true, unlike the download confirmation, before the loading
                        // indicator appears.
                        deleteConfirmDialog.close(true);
                        showLoading(0);
                        logCategoryEvent("coin_purchase", "category_remove_buy");
                        // The removal reports through a Callback; the loading indicator is hidden
                        // first whatever the result.
                        PuzzleListDatabase.getInstance(PuzzleCategoryActivity.this).removePurchase(currentPackage.getUuid(), new Callback() {
                            @Override
                            public void onResult(Object result) {
                                hideLoading(0);
                                // Only a Boolean true counts as success; null, false or any other
                                // type of result shows the failure message for 8 seconds.
                                if (result != null && (result instanceof Boolean)) {
                                    if ((Boolean) result) {
                                        if (handler != null) {
                                            // The remove button is hidden 300 ms later instead of
                                            // at once, while the success message shows.
                                            handler.postDelayed(new Runnable() {
                                                public void run() {
                                                    removePurchasedButton.setVisibility(View.GONE);
                                                }
                                            }, 300L);
                                        }

                                        showMessage(R.string.successful_delete_purchased_item, 5000L);
                                    } else {
                                        showMessage(R.string.unable_to_delete_purchased_item, 8000L);
                                    }
                                } else {
                                    showMessage(R.string.unable_to_delete_purchased_item, 8000L);
                                }
                            }
                        });
                    } else {
                        deleteConfirmDialog.dismiss();
                    }
                }
            });

            deleteConfirmDialog.configure(R.string.delete_confirm, R.drawable.ic_delete_forever_white_48dp,
                    R.string.agree_to_delete_purchased_item,
                    R.string.yes_sure, R.drawable.ic_check_gold_48dp,
                    R.string.cancel, R.drawable.ic_clear_white_48dp, -1, -1);
            deleteConfirmDialog.show();
        }
    }

    //*********************************************************
    //    PRIVATE METHODS
    //*********************************************************
    private void setupPuzzleGrid(final ShopItem pckage) {
        // The grid is built once; later bindCategory calls, such as the one after a purchase, keep
        // the existing adapter, sizes and item decoration.
        if (puzzleAdapter == null) {
            //--init puzzle items, each one starts disabled
            List<ShopItem> listItems = new ArrayList<>();
            for (int i = 0; i < pckage.getSubItems().size(); i++) {
                ShopItem si = pckage.getSubItems().get(i);
                // Every puzzle starts disabled. setEnabled is called on the package's own
                // sub-items, which are put into the list, so the package's items are changed too.
                si.setEnabled(false);
                listItems.add(si);
            }

            //--prepare display template
            int[] screenSize = Utility.getDisplaySizeSorted(this);
            // The first entry of the array from getDisplaySizeSorted is used as the screen width
            // for all size maths below.
            int screenWidth = screenSize[0];
            final int spacing = (int) getResources().getDimension(R.dimen.puzzle_list_item_padding_dp);
            float aspectRatio = getResources().getDimension(R.dimen.puzzle_mask_aspect_ratio);
            final int columnCount;
            int rowCount;
            int defaultColCount = (int) getResources().getDimension(R.dimen.puzzle_category_column_count);

            // With fewer puzzles than the default column count, the columns shrink to the puzzle
            // count but never below 2; for example, a default of 4 with 3 puzzles gives 3, and
            // with 1 puzzle gives 2.
            if (defaultColCount > listItems.size()) {
                defaultColCount = Math.max(listItems.size(), 2);
            }

            final float col = defaultColCount * 1.0f;

            // Rows are the puzzle count divided by the columns, rounded up; for example, 10
            // puzzles in 4 columns gives ceil(2.5) = 3 rows.
            rowCount = (int) (Math.ceil((listItems.size() * 1.0f) / col * 1.0f));
            // Tablets allow at most 3 rows and phones at most 2. When the row count lands on 2 on
            // a tablet or 1 on a phone and there are more puzzles than columns, one column is
            // dropped, which only makes each picture wider.
            if (Utility.isTablet(this)) {
                rowCount = Math.min(rowCount, 3);
                if (rowCount == 2) {
                    if (defaultColCount < listItems.size()) {
                        defaultColCount = defaultColCount - 1;
                    }
                }
            } else {
                rowCount = Math.min(rowCount, 2);
                if (rowCount == 1) {
                    if (defaultColCount < listItems.size()) {
                        defaultColCount = defaultColCount - 1;
                    }
                }
            }
            columnCount = defaultColCount;

            double itemMarginDbl = spacing;
            // The margin is twice the padding dimension; for example, a padding of 8 px gives
            // itemMargin 16.
            int itemMargin = (int) (itemMarginDbl * 2);

            // The screen width minus one margin on each side of every column is split evenly; for
            // example, 1080 px, 4 columns and a margin of 16 give round((1080 - 5*16) / 4) = 250
            // px, and the height is that width times the aspect-ratio dimension.
            int pictureWidth = Math.round((screenWidth - ((columnCount + 1) * itemMargin)) / (columnCount * 1.0f));
            int pictureHeight = Math.round(pictureWidth * aspectRatio);

            //--when two rows overflow the content panel, shrink the items to fit one more column
            if (contentPanel != null) {
                // This check runs only for two rows, and only once the content panel has been laid
                // out, since a zero width or height skips it.
                if (rowCount == 2) {
                    int currentWidth = contentPanel.getWidth();
                    int currentHeight = contentPanel.getHeight();

                    // If two rows plus one margin are taller than the panel and the panel spans
                    // the full screen, the pictures are resized as if there were one more column;
                    // for example, 1080 px and 4 columns become round((1080 - 6*16) / 5) = 197 px
                    // wide. The grid itself keeps the same row count.
                    if (currentWidth > 0 && currentHeight > 0 && ((rowCount * pictureHeight) + itemMargin) > currentHeight) {
                        if (currentWidth == screenWidth) {
                            pictureWidth = Math.round((screenWidth - (((columnCount + 1) + 1) * itemMargin)) / ((columnCount + 1) * 1.0f));
                            pictureHeight = Math.round(pictureWidth * aspectRatio);
                        }
                    }
                }
            }

            // Half of itemMargin equals the padding dimension and is used as each item's bottom
            // gap.
            final int halfMargin = itemMargin / 2;

            //--init recycler view.
            categoryRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.bottom = halfMargin;
                }
            });

            // In a horizontal GridLayoutManager the span count is the number of rows, so rowCount
            // fixes the grid height and the puzzles scroll sideways; columnCount is used only to
            // size the pictures.
            layoutManager = new GridLayoutManager(this, rowCount, GridLayoutManager.HORIZONTAL, false);
            categoryRecycler.setLayoutManager(layoutManager);
            categoryRecycler.setHasFixedSize(true);

            // The adapter gets the final picture size and this activity twice, once as context and
            // once as PuzzleListListener, whose onPlay receives the taps.
            puzzleAdapter = new PuzzleListAdapter(listItems, pictureWidth, pictureHeight, this, this);
            categoryRecycler.setAdapter(puzzleAdapter);
        }
    }

    private void ensureDialogs() {
        // Each dialog is built only if missing, so bindCategory can call this every time it
        // rebinds.
        if (playDialog == null) {
            playDialog = new PuzzleConfigDialog(this, new PuzzleConfigDialog.PuzzleActionListener() {
                @Override
                public void onDismissed() {

                }

                @Override
                public void onStartPuzzle(final ShopItem item, final boolean fromHistory, final boolean rotationEnabled, final String metaDataPath, final String boxImagePath, final String uuid, final int coinAward, final int starAward) {
                    // The chosen puzzle and the dialog's settings are passed as intent extras; the
                    // puzzle itself travels as a JSON string.
                    final Intent intent = new Intent(PuzzleCategoryActivity.this, PuzzlePlayActivity.class);
                    intent.putExtra("puzzleItem", item.toJsonString());
                    intent.putExtra("fromHistory", fromHistory);
                    intent.putExtra("rotationEnabled", rotationEnabled);
                    intent.putExtra("puzzleUUID", uuid);
                    intent.putExtra("metaDataPath", metaDataPath);
                    intent.putExtra("puzzleImagePath", boxImagePath);
                    intent.putExtra("puzzleCoinAward", coinAward);
                    intent.putExtra("puzzleStarAward", starAward);

                    // The launch waits 300 ms on the shared handler, so onDestroy's
                    // removeCallbacksAndMessages drops it if the screen goes away first.
                    PuzzleCategoryActivity.this.handler.postDelayed(new Runnable() {
                        public void run() {
                            PuzzleCategoryActivity.this.startActivity(intent);
                            PuzzleCategoryActivity.this.overridePendingTransition(R.anim.activity_slide_to_left,
                                    R.anim.activity_leave_to_left);
                            // This screen finishes after the play screen starts, so going back
                            // from play does not return here, and the play dialog is closed last.
                            ActivityCompat.finishAfterTransition(PuzzleCategoryActivity.this);
                            playDialog.close(false);
                        }
                    }, 300L);
                }
            });
        }
        if (downloadDialog == null) {
            downloadDialog = new PuzzleDownloadDialog(this, new PuzzleDownloadDialog.DownloadCallback() {
                @Override
                public void onCancelled() {

                }

                @Override
                public void onDownloaded(ShopItem package_item) {
                    try {
                        // The download is recorded only if the package is still not marked as
                        // downloaded; the stored entry is a JSON copy, as in addToFavourite.
                        if (currentPackage != null && !currentPackage.isOwned(true)) {
                            ShopItem result = ShopItem.fromJson(currentPackage.toJson());
                            PuzzleListDatabase.getInstance(PuzzleCategoryActivity.this).addDownloaded(result);
                            playSound(50L, "puzzle_package_downloaded");
                            swapButtons(downloadAllButton, removeDownloadButton, true);
                        } else {
                            // If no package is bound or it is already downloaded, this path shows
                            // an error instead; the same message flow also serves any exception
                            // thrown while recording the download.
                            final String message = "Unexpected error, we were unable to finalise your download! " +
                                    "Please try again or alternatively contact support for help.";
                            if (currentPackage != null) {
                                downloadDialog.dismiss();
                            }
                            Utility.logDebug(PuzzleCategoryActivity.class.getSimpleName(), message);
                            showError(message);
                        }
                    } catch (Exception ex) {
                        Utility.getExceptionMessage(ex);

                        final String message = "Unexpected error, we were unable to complete your download! " +
                                "Please try again or alternatively contact support for help.";
                        if (currentPackage != null) {
                            PuzzleCategoryActivity.this.downloadDialog.dismiss();
                        }
                        Utility.logDebug(PuzzleCategoryActivity.class.getSimpleName(), message);
                        showError(message);
                    }
                }
            });
        }
        if (purchaseDialog == null) {
            purchaseDialog = new BuildProgressDialog(this, new BuildProgressDialog.BuildProgressListener() {
                @Override
                public void onDismiss() {

                }

                @Override
                public void onPurchased(ShopItem package_item, int amount) {
                    try {
                        // Repeats the purchasePackage checks, so a callback for a package that is
                        // already paid or free is reported as an error and no coins are deducted.
                        if (currentPackage != null && !currentPackage.isFavorited(true) && currentPackage.getPrice() > 0) {
                            // The price is zeroed on the in-memory package before copying, so the
                            // stored purchase and the rebound view both treat the package as free
                            // from here on.
                            currentPackage.setPrice(0);
                            ShopItem result = ShopItem.fromJson(currentPackage.toJson());
                            PuzzleListDatabase.getInstance(PuzzleCategoryActivity.this).addPurchased(result);
                            PuzzleListDatabase.getInstance(PuzzleCategoryActivity.this).deductCoins(amount);
                            refreshCoins(true);

                            // The coin-animation offset grows with the amount spent; for example,
                            // 1500 coins gives 60, 500 gives 45, and 100 or fewer gives 25.
                            int offset = 25;
                            if (amount > 1000) {
                                offset = 60;
                            } else if (amount > 100) {
                                offset = 45;
                            }

                            playCoinAnimation(categoryRecycler, offset, 700L, true);
                            playSound(50L, "puzzle_package_purchased");

                            // Rebinding refreshes the labels and buttons for the bought state; the
                            // grid stays as it was, because setupPuzzleGrid skips it when an
                            // adapter already exists.
                            bindCategory(result);
                            // The buttons are then set explicitly: the buy button goes at once,
                            // while the download and add-favourite buttons are hidden without
                            // animation and faded back in.
                            hideButton(buyNowButton, false);
                            hideButton(downloadAllButton, false);
                            showButton(downloadAllButton, true);
                            hideButton(addFavouriteButton, false);
                            showButton(addFavouriteButton, true);
                            purchaseDialog.close(false);
                            showMessage(R.string.thanks_for_purchase_tap_to_play, 3500L);
                        } else {
                            final String message = "Unexpected error, "
                                    + "we were unable to finalise your purchase! Please try again or alternatively contact support for help.";
                            Utility.logDebug(PuzzleCategoryActivity.class.getSimpleName(), message);
                            showError(message);
                        }
                    } catch (Exception ex) {
                        Utility.getExceptionMessage(ex);

                        final String message = "Unexpected error, "
                                + "we were unable to complete your purchase! Please try again or alternatively contact support for help.";
                        Utility.logDebug(PuzzleCategoryActivity.class.getSimpleName(), message);
                        showError(message);
                    }
                }

                @Override
                public void onNewPuzzles(ArrayList<ShopItem> list) {
                    // A non-empty list of new puzzles is shown in nextPuzzleView before the
                    // purchase dialog is dismissed; an empty or null list only dismisses it.
                    if (purchaseDialog != null) {
                        if (list != null && list.size() > 0) {
                            if (nextPuzzleView != null) {
                                nextPuzzleView.setOnTouchListener(null);
                                // The old touch listener is cleared and replaced, so a press on
                                // the view hides it with an animation and consumes only the
                                // press-down event.
                                nextPuzzleView.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        if (event.getAction() == MotionEvent.ACTION_DOWN
                                                && nextPuzzleView != null) {
                                            nextPuzzleView.hideWithAnimation(true);
                                            return true;
                                        }
                                        return false;
                                    }
                                });
                                nextPuzzleView.show(0L, list, true, 300L);
                            }
                        }
                        purchaseDialog.dismiss();
                    }
                }

                @Override
                public void onCancelled() {
                    if (purchaseDialog != null) {
                        purchaseDialog.dismiss();
                    }
                }

                @Override
                public void onGetCoins() {
                    if (purchaseDialog != null) {
                        // The coin shop is opened first, then the purchase dialog is dismissed.
                        openCoinShop(false);
                        purchaseDialog.dismiss();
                    }
                }
            });
        }
    }

    private void bindCategory(ShopItem pckage) {
        // Each view is looked up only on the first call and cached in its field, so rebinding
        // after a purchase reuses the same view objects.
        if (titlePanel == null) {
            titlePanel = findViewById(R.id.pnlCategoryTitle);
        }
        if (titleLabel == null) {
            titleLabel = findViewById(R.id.txtCategoryTitle);
        }
        if (itemsCountLabel == null) {
            itemsCountLabel = findViewById(R.id.txtCategoryItemsCount);
        }
        if (pricePanel == null) {
            pricePanel = findViewById(R.id.pnlCategoryPriceHolder);
        }
        if (priceUnitImage == null) {
            priceUnitImage = findViewById(R.id.imgCategoryPriceUnit);
        }
        if (priceLabel == null) {
            priceLabel = findViewById(R.id.txtCategoryPriceTag);
        }
        if (tapToPlayNote == null) {
            tapToPlayNote = findViewById(R.id.lblTapToPlayNote);
        }
        if (purchasedPanel == null) {
            purchasedPanel = findViewById(R.id.pnlCategoryPurchasedHolder);
        }
        if (removeFavouriteButton == null) {
            removeFavouriteButton = findViewById(R.id.btnRemoveFromFavourite);
        }
        if (addFavouriteButton == null) {
            addFavouriteButton = findViewById(R.id.btnAddToFavourite);
        }
        if (removeDownloadButton == null) {
            removeDownloadButton = findViewById(R.id.btnRemoveFromDownload);
        }
        if (downloadAllButton == null) {
            downloadAllButton = findViewById(R.id.btnDownloadAll);
        }
        if (buyNowButton == null) {
            buyNowButton = findViewById(R.id.btnBuyNow);
        }
        if (removePurchasedButton == null) {
            removePurchasedButton = findViewById(R.id.btnRemovePurchasedItem);
        }
        if (contentPanel == null) {
            contentPanel = findViewById(R.id.pnlContentHolder);
        }
        if (categoryRecycler == null) {
            categoryRecycler = findViewById(R.id.puzzleCategory);
        }
        if (nextPuzzleView == null) {
            nextPuzzleView = findViewById(R.id.nextPuzzleToPlayView);
        }
        if (speechBubble == null) {
            speechBubble = findViewById(R.id.speechBubbleView);
        }

        // currentPackage is set before the grid and listeners are built, since the action methods
        // they trigger read it.
        currentPackage = pckage;

        //--set grid content
        setupPuzzleGrid(pckage);

        //--hide dependent views
        purchasedPanel.setVisibility(View.GONE);
        // Every state-dependent view is hidden first, so the branches below only need to turn on
        // what applies to this package.
        pricePanel.setVisibility(View.GONE);
        removeFavouriteButton.setVisibility(View.GONE);
        removeDownloadButton.setVisibility(View.GONE);
        addFavouriteButton.setVisibility(View.GONE);
        tapToPlayNote.setVisibility(View.GONE);
        downloadAllButton.setVisibility(View.GONE);
        buyNowButton.setVisibility(View.GONE);
        removePurchasedButton.setVisibility(View.GONE);
        nextPuzzleView.setVisibility(View.GONE);

        //--reset listeners
        pricePanel.setOnClickListener(null);
        // Each listener is cleared and set again on every bind. The price panel and the buy button
        // both lead to purchasePackage, and every click plays the same short click sound first.
        pricePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound(50L, "button_click");
                purchasePackage();
            }
        });

        removeFavouriteButton.setOnClickListener(null);
        removeFavouriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound(50L, "button_click");
                removeFromFavourite();
            }
        });

        addFavouriteButton.setOnClickListener(null);
        addFavouriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound(50L, "button_click");
                addToFavourite();
            }
        });

        removeDownloadButton.setOnClickListener(null);
        removeDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound(50L, "button_click");
                confirmRemoveDownload();
            }
        });

        downloadAllButton.setOnClickListener(null);
        downloadAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound(50L, "button_click");
                confirmDownload();
            }
        });

        buyNowButton.setOnClickListener(null);
        buyNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound(50L, "button_click");
                purchasePackage();
            }
        });

        removePurchasedButton.setOnClickListener(null);
        removePurchasedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound(50L, "button_click");
                confirmDeletePurchase();
            }
        });

        //--set price, button states.
        if (pckage.getName().length() > 0 && pckage.isNameVisible()) {
            titlePanel.setVisibility(View.VISIBLE);
            titleLabel.setVisibility(View.VISIBLE);
            // A package name that matches a string resource name is shown as that localized
            // string; otherwise the raw name is shown. The title panel appears only for a
            // non-empty name whose isNameVisible() is true.
            int id = Utility.getStringId(this, pckage.getName());
            if (id > 0) {
                titleLabel.setText(id);
            } else {
                titleLabel.setText(pckage.getName());
            }
        } else {
            titlePanel.setVisibility(View.GONE);
        }
        if (pckage.getSubItems().size() > 0) {
            itemsCountLabel.setVisibility(View.VISIBLE);
            // The "XX" placeholder in the count text is replaced by the number of puzzles; for
            // example, 12 puzzles put "12" where "XX" was.
            String packText = getResources().getString(R.string.package_puzzle_count)
                    .replace("XX", String.valueOf(pckage.getSubItems().size()));
            itemsCountLabel.setText(packText);
        } else {
            itemsCountLabel.setVisibility(View.GONE);
        }

        //--show price holder (display price or buy now button)
        if (pckage.isFavorited(true)) {
            // When isFavorited(true) is true, the price is replaced by the purchased panel, the
            // remove-purchase button and the tap-to-play note, and the download or remove-download
            // button is chosen by isOwned(true).
            if (pckage.isOwned(true)) {
                removeDownloadButton.setVisibility(View.VISIBLE);
            } else {
                downloadAllButton.setVisibility(View.VISIBLE);
            }
            buyNowButton.setVisibility(View.GONE);
            removePurchasedButton.setVisibility(View.VISIBLE);
            tapToPlayNote.setVisibility(View.VISIBLE);
            pricePanel.setVisibility(View.GONE);
            purchasedPanel.setVisibility(View.VISIBLE);
        } else {
            // In the unpaid case, the price panel shows unless isPriceVisible() is false.
            pricePanel.setVisibility(View.VISIBLE);
            purchasedPanel.setVisibility(View.GONE);

            //--hide price and purchase button when the price is not shown
            if (!pckage.isPriceVisible()) {
                buyNowButton.setVisibility(View.GONE);
                pricePanel.setVisibility(View.GONE);
            }

            // Only a visible non-zero price shows the buy button and the coin price; this branch
            // leaves the download buttons hidden.
            if (pckage.getPrice() > 0 && pckage.isPriceVisible()) {
                pricePanel.setClickable(true);
                buyNowButton.setVisibility(View.VISIBLE);
                priceLabel.setText(String.valueOf(pckage.getPrice()));
                priceUnitImage.setImageResource(R.drawable.ic_two_coin_stacks_alt_48dp);
            } else {
                // Reached for a zero price or a hidden one. The package is then shown as free with
                // tap-to-play and a download button; for example, a price of 50 with
                // isPriceVisible() false takes this branch, with the price panel already hidden
                // above.
                pricePanel.setClickable(false);
                buyNowButton.setVisibility(View.GONE);
                tapToPlayNote.setVisibility(View.VISIBLE);
                if (pckage.isOwned(true)) {
                    removeDownloadButton.setVisibility(View.VISIBLE);
                } else {
                    downloadAllButton.setVisibility(View.VISIBLE);
                }
                priceLabel.setText(R.string.free);
                priceUnitImage.setImageResource(R.drawable.ic_one_coin_stacks_alt_48dp);
            }
        }

        //--show add or remove favourite button
        if (pckage.isTrialActive(true)) {
            // isTrialActive(true) picks which of the two favourite buttons appears; exactly one of
            // them is visible after every bind.
            removeFavouriteButton.setVisibility(View.VISIBLE);
        } else {
            addFavouriteButton.setVisibility(View.VISIBLE);
        }

        // The dialogs are created after the first bind, so the click listeners set above run only
        // once the dialogs they use exist.
        ensureDialogs();

        //--hide the loading indicator
        super.hideLoading(0);
    }

    private void hideButton(final CompositeButton button, final boolean animate) {
        // Already hidden buttons are left alone. With animation the button stays VISIBLE during
        // the 400 ms fade and becomes GONE only when the fade ends.
        if (button.getVisibility() == View.VISIBLE) {
            if (animate) {
                AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);
                fade.setDuration(400);
                button.startAnimation(fade);

                fade.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        button.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            } else {
                button.setVisibility(View.GONE);
            }
        }
    }

    private void loadCategoryFromIntent(Bundle bundle) {
        if (bundle != null) {
            // A missing bundle, a missing or empty "PuzzleListSectionItem" string, or JSON that
            // fails to parse all leave the screen through onBackPressed.
            final String jsonStr = bundle.getString("PuzzleListSectionItem", "");
            if (jsonStr.length() > 0) {
                try {
                    bindCategory(ShopItem.fromJson(new JSONObject(jsonStr)));
                    logCategoryEvent("puzzle_category_view", "open_category");
                    logItemView();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    onBackPressed();
                }
            } else {
                onBackPressed();
            }
        } else {
            onBackPressed();
        }
    }

    private void showButton(final CompositeButton button, final boolean animate) {
        // Already visible buttons are left alone. Visibility is set at once, while the alpha
        // animation fades the button in from transparent over 400 ms.
        if (button.getVisibility() != View.VISIBLE) {
            if (animate) {
                AlphaAnimation fade = new AlphaAnimation(0.0f, 1.0f);
                fade.setDuration(400);
                button.startAnimation(fade);
                button.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showPlayDialog(final ShopItem puzzle) {
        // Bought or free packages open the play dialog; for others nothing happens, and onPlay
        // shows the image viewer for them instead.
        if (currentPackage.isFavorited(true) || currentPackage.getPrice() == 0) {
            playDialog.bindPuzzle(puzzle);
            playDialog.show();
        }
    }

    private void showTapToPlayBubble() {
        try {
            // tapCount rises on each of the first two calls whether or not the bubble appears, and
            // the whole check is skipped after that.
            if (tapCount < 2) {
                tapCount++;
                PuzzleListDatabase d = PuzzleListDatabase.getInstance();
                if (d != null) {
                    if (!d.areHintsDisabled()) {
                        // The hint shows only when hints are enabled, no bubble is already showing
                        // and the buy button is visible, and it points at that button.
                        if (speechBubble != null && !speechBubble.isShowing() && buyNowButton.getVisibility() == View.VISIBLE) {
                            speechBubble.show(R.string.tap_to_get_it_now, 130,
                                    90, buyNowButton, 5, 4, 350L, 5000L, true, true, R.drawable.speech_bubble_right);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Utility.getExceptionMessage(ex);
        }
    }

    private void swapButtons(final CompositeButton button, final CompositeButton buttonToShow, final boolean animate) {
        // Acts only when the first button is visible and the second is not, so repeated or
        // out-of-order calls change nothing.
        if (button.getVisibility() == View.VISIBLE && buttonToShow.getVisibility() != View.VISIBLE) {
            if (animate) {
                AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);
                fade.setDuration(400);
                button.startAnimation(fade);

                fade.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        button.setVisibility(View.GONE);
                        // The second button fades in only after the first has finished fading out
                        // and is GONE, so the two are never visible together.
                        showButton(buttonToShow, true);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            } else {
                // Without animation both visibilities change at once.
                button.setVisibility(View.GONE);
                buttonToShow.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide-right transition is applied after finish, the reverse of the slide-left used
        // when launching the play screen.
        finish();
        overridePendingTransition(R.anim.activity_slide_to_right,
                R.anim.activity_leave_to_right);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All setup is skipped when isReady() is false.
        if (isReady()) {
            super.setContentView(R.layout.activity_puzzle_category);

            super.setStatusBarColor(-1);
            super.setNavigationBarColor(-1);
            super.setHeaderVisibility(View.VISIBLE);
            super.showLoading(4);

            // Loading the package is delayed by 300 ms while the loading indicator shows;
            // bindCategory hides it at the end of a successful load.
            handler.postDelayed(new Runnable() {
                public void run() {
                    loadCategoryFromIntent(getIntent().getExtras());
                }
            }, 300L);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Delayed loads and launches are dropped along with the screen.
        handler.removeCallbacksAndMessages(null);

        // The next-puzzle view's pending actions and touch listener are released, and the field is
        // nulled so callbacks that check it for null skip it.
        if (nextPuzzleView != null) {
            nextPuzzleView.cancelPendingActions();
            nextPuzzleView.setOnTouchListener(null);
            nextPuzzleView = null;
        }

        // Glide's memory cache is cleared when the screen is destroyed.
        Glide.get(this).clearMemory();
    }

    @Override
    public void onPlay(final ShopItem puzzle) {
        //--play or info, depending on the package state
        if (currentPackage.isFavorited(true) || currentPackage.getPrice() == 0) {
            // Uses the same bought-or-free test as showPlayDialog, so this branch always opens the
            // play dialog.
            showPlayDialog(puzzle);
        } else {
            // The image viewer is built once; each time it is dismissed it may prompt the hint
            // bubble through showTapToPlayBubble.
            if (infoDialog == null) {
                infoDialog = new ImageViewerDialog(this, new ImageViewerDialog.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        showTapToPlayBubble();
                    }
                });
            }
            infoDialog.showItem(puzzle);
            infoDialog.show();
        }
    }

    //*********************************************************
    //    ABSTRACTS
    //*********************************************************
    @Override
    public void onSectionClick(PuzzleListSection section) {
        //--nothing to do
    }

    @Override
    public void onDelete(ShopItem puzzle) {
        //--nothing to do
    }

    @Override
    public void showSectionPicker() {
        //--nothing to do
    }
}
