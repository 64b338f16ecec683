/*
 * Shows the player's finished puzzles in a horizontally scrolling grid and lets the user replay,
 * save or share any entry. onCreate hides the content and, 300 ms later, loadHistory reads the
 * list from PuzzleListDatabase. showHistory binds the views, builds the adapter once and wires the
 * paging buttons to changePage, which cuts the stored list into pages with pageItems and pushes
 * each page into the adapter. Save and share first ask for confirmation, then exportPuzzleImage
 * finds a local image or downloads one, and exportBitmap draws and stores the result on a worker
 * thread. The shared exporting flag stops a new save or share dialog from opening while an export
 * runs.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;

import app.util.PermissionHelper;
import app.util.PreferenceStore;
import app.util.Utility;
import puzzle.list.HistoryItem;
import puzzle.list.PuzzleListDatabase;
import puzzle.list.ShopItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.modules.DownloadTask;
import tek.games.net.jigsawpuzzle.ui.activities.base.BaseActivity;
import tek.games.net.jigsawpuzzle.ui.components.Callback;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.MessageDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.PuzzleConfigDialog;
import tek.games.net.jigsawpuzzle.ui.components.adapters.PuzzleHistoryAdapter;
import tek.games.net.jigsawpuzzle.ui.components.adapters.PuzzleHistoryListener;

@SuppressWarnings("FieldCanBeLocal")
public class PuzzleHistoryActivity extends BaseActivity implements PuzzleHistoryListener {

  /**
   * Runs the delayed first load and the delayed game launch; onDestroy drops every pending
   * callback so neither runs after the screen is gone.
   */
  final Handler handler = new Handler();
  /**
   * Set to true on the UI thread by exportBitmap and back to false at the end of its worker
   * thread, whether or not the export succeeded.
   */
  private boolean exporting = false;
  /**
   * Holds at most one live download; loadProgressData cancels the previous task before it starts a
   * new one.
   */
  private DownloadTask exportTask;
  /**
   * Full history list from the database; pageIndex is the zero-based page of it now shown when
   * paging is on.
   */
  private List<HistoryItem> puzzles;
  private int pageIndex = 0;
  private LinearLayout titleLayout;
  private LinearLayout contentLayout;
  private LabelView titleLabel;
  private LabelView noHistoryLabel;
  private LabelView itemsCountLabel;
  private CompositeButton showMoreButton;
  private CompositeButton previousPageButton, nextPageButton;
  private RecyclerView historyList;
  private PuzzleHistoryAdapter adapter;
  private GridLayoutManager layoutManager;
  private MessageDialog shareDialog;
  private MessageDialog saveDialog;
  private PuzzleConfigDialog newGameDialog;

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    finish();
    overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
  }

  private void nextPage() {
    changePage(1);
  }

  private void previousPage() {
    changePage(-1);
  }

  /**
   * Builds the replay dialog only once; it is created from showHistory, so startNewGame does
   * nothing until the history has been shown.
   */
  private void ensureNewGameDialog() {
    if (newGameDialog == null) {
      newGameDialog = new PuzzleConfigDialog(this, new PuzzleConfigDialog.PuzzleActionListener() {
        @Override
        public void onStartPuzzle(ShopItem item,
                            boolean fromHistory,
                            boolean rotationEnabled,
                            String metaDataPath,
                            String puzzleImagePath,
                            String puzzleUuid,
                            int coinAward,
                            int starAward) {
          trackEvent("puzzle_history", "new_game_open");
          // Every setting chosen in the dialog travels to PuzzlePlayActivity as an intent extra,
          // and the item is serialised to JSON.
          final Intent intent = new Intent(PuzzleHistoryActivity.this, PuzzlePlayActivity.class);
          intent.putExtra("puzzleItem", item.toJsonString());
          intent.putExtra("fromHistory", fromHistory);
          intent.putExtra("rotationEnabled", rotationEnabled);
          intent.putExtra("puzzleUUID", puzzleUuid);
          intent.putExtra("metaDataPath", metaDataPath);
          intent.putExtra("puzzleImagePath", puzzleImagePath);
          intent.putExtra("puzzleCoinAward", coinAward);
          intent.putExtra("puzzleStarAward", starAward);
          // After 300 ms this starts the play screen, slides left, finishes this activity and
          // closes the dialog, in that order.
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              startActivity(intent);
              overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
              ActivityCompat.finishAfterTransition(PuzzleHistoryActivity.this);
              newGameDialog.close(false);
            }
          }, 300);
        }

        @Override
        public void onDismissed() {

        }
      }, getDialogTheme());
    }
  }

  /**
   * Runs its body only while no adapter exists, so the grid shape and item size are fixed on the
   * first call. It expects a non-empty list, which loadHistory guarantees. On a tablet with a
   * column resource of 5 and 7 items, rows = ceil(7/5) = 2, so columns drops to 4.
   */
  private void setupAdapter(List<HistoryItem> historyItems, boolean pagingEnabled) {
    if (adapter == null) {
      int screenWidth = Utility.getDisplaySizeSorted(this)[0];
      int padding = (int) getResources().getDimension(R.dimen.puzzle_list_item_padding_dp);
      float aspectRatio = getResources().getDimension(R.dimen.puzzle_mask_aspect_ratio);
      int columns = (int) getResources().getDimension(R.dimen.puzzle_category_column_count);
      int contentHeight = contentLayout.getHeight();
      int minimumRowCount = Utility.isTablet(this) ? 4 : 3;
      // With fewer items than columns, the column count shrinks to the item count but not below 3
      // on phones or 4 on tablets. For example, 2 items give 3 columns.
      if (columns > historyItems.size()) {
        columns = Math.max(historyItems.size(), minimumRowCount);
      }
      int rows = (int) Math.ceil(historyItems.size() * 1.0f / columns * 1.0f);
      if (Utility.isTablet(this)) {
        rows = Math.min(rows, 3);
        if (rows == 2 && columns < historyItems.size()) {
          columns -= 1;
        }
      } else {
        // Phones show at most 2 rows. When a single row still cannot hold every item, one column
        // is removed so the last item sits partly off screen.
        rows = Math.min(rows, 2);
        if (rows == 1 && columns < historyItems.size()) {
          columns -= 1;
        }
      }
      int spacing = padding * 2;
      // Each row's height budget is the content height split by rows, minus one spacing per row.
      int availableHeight = (contentHeight / rows) - (spacing) * rows;
      // The width is shared by the columns after leaving columns + 1 gaps. For example, with
      // screen 1920, spacing 16 and 4 columns: 1920 - 80 = 1840, so each image is 460 wide, and
      // with an aspect ratio of 0.75 it is 345 high.
      float containerWidth = screenWidth - (columns + 1) * spacing;
      int imageWidth = Math.round(containerWidth / columns);
      int imageHeight = Math.round(aspectRatio * imageWidth);
      // If the height from the width is too tall, height is clamped and width derived back. With a
      // 268 limit, 345 becomes 268 and width becomes round(268 / 0.75) = 357. A zero or negative
      // budget, such as an unmeasured layout, skips the clamp.
      if (imageHeight > availableHeight && availableHeight > 0) {
        imageHeight = availableHeight;
        imageWidth = Math.round(imageHeight / aspectRatio);
      }
      // Integer division, so a spacing of 16 gives a bottom offset of 5 pixels per item.
      int verticalSpan = spacing / 3;
      // add vertical item padding offset to achieve space/margin between rows
      historyList.addItemDecoration(new RecyclerView.ItemDecoration() {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
          outRect.bottom = verticalSpan;
        }
      });
      // A horizontal grid whose span count is the row count, so items fill each column top to
      // bottom and the list scrolls sideways.
      layoutManager = new GridLayoutManager(this, rows, RecyclerView.HORIZONTAL, false);
      historyList.setLayoutManager(layoutManager);
      historyList.setHasFixedSize(true);
      if (pagingEnabled) {
        // With paging on, only page 0 is handed to the adapter; changePage replaces its items
        // later.
        List<HistoryItem> limitedItems = pageItems(historyItems, 0, itemsPerPage());
        adapter = new PuzzleHistoryAdapter(
            limitedItems,
            imageWidth, imageHeight,
            this, this
        );
      } else {
        adapter = new PuzzleHistoryAdapter(
            historyItems,
            imageWidth, imageHeight,
            this,
            this
        );
      }
      historyList.setAdapter(adapter);
    }
  }

  /**
   * Views are looked up only once each. Paging turns on only when the list holds at least five
   * full pages. On a phone with 10 per page, that means 50 items, so 49 items are all shown at
   * once. The size > itemsPerPage test is already implied by the second test.
   */
  private void showHistory(final List<HistoryItem> puzzleHistoryItems) {
    if (titleLayout == null) titleLayout = findViewById(R.id.pnlHistoryTitle);
    if (contentLayout == null) contentLayout = findViewById(R.id.pnlContentHolder);
    if (titleLabel == null) titleLabel = findViewById(R.id.txtHistoryTitle);
    if (itemsCountLabel == null) itemsCountLabel = findViewById(R.id.txtHistoryItemsCount);
    if (showMoreButton == null) showMoreButton = findViewById(R.id.btnShowMore);
    if (previousPageButton == null) previousPageButton = findViewById(R.id.btnPreviousPage);
    if (nextPageButton == null) nextPageButton = findViewById(R.id.btnNextPage);
    if (historyList == null) historyList = findViewById(R.id.puzzleHistoryList);
    this.puzzles = puzzleHistoryItems;
    boolean pagingEnabled = puzzles != null
        && puzzles.size() > itemsPerPage()
        && this.puzzles.size() >= itemsPerPage() * 5;
    setupAdapter(puzzleHistoryItems, pagingEnabled);
    // Clearing and then setting the listeners replaces any earlier ones on each call.
    previousPageButton.setOnClickListener(null);
    previousPageButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        playSound(50L, "button_click");
        previousPage();
      }
    });
    nextPageButton.setOnClickListener(null);
    nextPageButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        playSound(50L, "button_click");
        nextPage();
      }
    });
    showMoreButton.setOnClickListener(null);
    // Show more steps to the next page just like the next arrow, and changePage then hides it for
    // good.
    showMoreButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        playSound(50L, "button_click");
        nextPage();
      }
    });
    updatePageLabel(pagingEnabled);
    showMoreButton.setVisibility(pagingEnabled ? View.VISIBLE : View.GONE);
    // Both arrows start hidden; changePage fades them in or out as the page moves.
    previousPageButton.setVisibility(View.GONE);
    nextPageButton.setVisibility(View.GONE);
    ensureNewGameDialog();
    // Reveals the content that onCreate made invisible.
    setContentVisibility(View.VISIBLE);
  }

  /**
   * Fades a view in or out over 250 ms; changePage uses it for the paging arrows.
   */
  private void setFadeVisibility(final View view, final int visibility) {
    // Does nothing when the view is already in the target state, so repeated calls don't restart
    // the animation. A view still fading out is shown again, which replaces the fade-out.
    if (view.getVisibility() != visibility || (visibility == View.VISIBLE && view.getAnimation() != null)) {
      if (visibility == View.VISIBLE) {
        view.setVisibility(visibility);
        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(250);
        view.startAnimation(animation);
      } else {
        // The view keeps its current visibility, so it stays clickable for the whole fade-out and
        // only becomes gone or invisible in onAnimationEnd.
        AlphaAnimation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(250);
        view.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation animation) {

          }

          @Override
          public void onAnimationEnd(Animation animation) {
            view.setVisibility(visibility);
          }

          @Override
          public void onAnimationRepeat(Animation animation) {
          }
        });
      }
    }
  }

  /**
   * Converts to milliseconds and subtracts whole hours and whole minutes to get each field. For
   * example, 3725 s gives 01:02:05. Hours do not wrap at a day, so 90000 s gives 25:00:00.
   */
  private String formatDuration(long seconds) {
    long millis = seconds * 1000;
    return String.format(
        "%02d:%02d:%02d",
        TimeUnit.MILLISECONDS.toHours(millis),
        TimeUnit.MILLISECONDS.toMinutes(millis) -
            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
        TimeUnit.MILLISECONDS.toSeconds(millis) -
            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
    );
  }

  /**
   * Ignored while an export runs. A positive answer dismisses the dialog and exports only when
   * checkPermission(…, 12345) returns true; otherwise the dialog stays open. Any other answer just
   * dismisses it.
   */
  private void requestSave(final HistoryItem item) {
    if (!exporting) {
      saveDialog = new MessageDialog(this, getDialogTheme(), new MessageDialog.MessageDialogListener() {
        @Override
        public void onButtonClick(String result) {
          if (saveDialog != null) {
            if (result.equalsIgnoreCase("Positive")) {
              // The file name is the current time in day_month_year hour_minute_second form with a
              // _Photo.jpg suffix.
              String fileName = new SimpleDateFormat("dd_MM_yy HH_mm_ss")
                  .format(new Date()) + "_Photo.jpg";
              if (PermissionHelper.checkPermission(PuzzleHistoryActivity.this, 12345)) {
                saveDialog.dismiss();
                // The save time is stored before the export starts, so it is recorded even if
                // saving then fails.
                PreferenceStore.getInstance(PuzzleHistoryActivity.this)
                    .putString("last_puzzle_save_time",
                        String.valueOf(new Date().getTime()));
                exportPuzzleImage(false, item, fileName, new Callback() {
                  @Override
                  public void onResult(Object data) {
                    // Success means the export returned a Uri; the same event is tracked for both
                    // outcomes.
                    boolean saved = data != null && data instanceof Uri;
                    showMessage(saved ? R.string.successfully_saved :
                        R.string.unable_to_save, 3500L);
                    trackEvent("common_menu", "save_score");
                  }
                });
              }
            } else {
              saveDialog.dismiss();
            }
          }
        }

        @Override
        public void onDismiss() {

        }
      });
      saveDialog.configure(R.string.save_to_gallery, R.drawable.ic_save_white_48dp,
          R.string.would_you_like_to_save_puzzle, R.string.yes_sure,
          R.drawable.ic_check_gold_48dp, -1, -1,
          R.string.cancel, R.drawable.ic_close_white_48dp);
      saveDialog.show();
    }
  }

  /**
   * Reads the item's data on the calling thread, then a worker thread loads the image sampled for
   * 1070x720 and draws an overlay. Share gets the info bar and save gets the badge. It stores the
   * result in the gallery and posts the Uri, or null, back on the UI thread.
   */
  private void exportBitmap(final boolean isShare,
                            final String imagePath,
                            final HistoryItem item,
                            final String fileName,
                            final Callback callback,
                            final boolean temporaryFile) {
    try {
      exporting = true;
      final int totalPieces = item.getPieceCount();
      final boolean rotationEnabled = item.isRotationEnabled();
      final String duration = formatDuration(item.getDuration());
      Thread exportThread = new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            Bitmap source = null;
            // A missing file or a load error leaves source null, so nothing is saved and the
            // callback receives null.
            if (Utility.assetOrFileExists(PuzzleHistoryActivity.this, imagePath)) {
              try {
                int[] size = Utility.getSampledAssetDimensions(PuzzleHistoryActivity.this, imagePath, 1070, 720);
                source = Utility.loadBitmap(PuzzleHistoryActivity.this, imagePath, size[0], Bitmap.Config.ARGB_8888);
              } catch (Exception error) {
                Utility.getExceptionMessage(error);
                source = null;
              }
            }
            Uri path = null;
            if (source != null) {
              Bitmap target;
              if (isShare) {
                target = createInfoBitmap(source, 1070, 720, totalPieces,
                    rotationEnabled, duration);
              } else {
                target = createBadgeBitmap(source, 1070, 720);
              }
              // If the overlay could not be drawn, the plain source image is saved instead; only
              // the overlay bitmap is recycled.
              if (target != null) {
                path = Utility.saveBitmapToGallery(PuzzleHistoryActivity.this, target, fileName);
                target.recycle();
              } else {
                path = Utility.saveBitmapToGallery(PuzzleHistoryActivity.this, source, fileName);
              }
            }
            // A downloaded copy is deleted once the export is done, whether or not the gallery
            // write produced a Uri.
            if (temporaryFile && Utility.assetOrFileExists(PuzzleHistoryActivity.this, imagePath)) {
              Utility.deleteRecursive(imagePath);
            }
            final Uri saved = path;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(saved);
                }
            });
          } catch (Exception error) {
            Utility.getExceptionMessage(error);
            if (callback != null) runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(null);
                }
            });
          }
          exporting = false;
        }
      });
      exportThread.start();
    } catch (Exception error) {
      Utility.getExceptionMessage(error);
      if (callback != null) callback.onResult(null);
    }
  }

  /**
   * Shows the loading indicator and turns the history entry into a ShopItem. An existing local
   * image is exported in place. Otherwise the image is downloaded and exported as a temporary file
   * that exportBitmap deletes afterwards. A null ShopItem or an exception gives the callback null.
   */
  private void exportPuzzleImage(final boolean isShare,
                                 final HistoryItem item,
                                 final String fileName,
                                 final Callback callback) {
    try {
      showLoading(0);
      ShopItem shopItem = ShopItem.fromImageSource(item, this);
      if (shopItem != null) {
        if (shopItem.hasLocalImage(this)) {
          String imageFileName = shopItem.getLocalImage(this, true);
          exportBitmap(isShare, imageFileName, item, fileName, callback, false);
          // exportBitmap only starts the worker thread, so the loading indicator hides before the
          // image is actually written.
          hideLoading(0);
        } else {
          loadProgressData(shopItem, new Callback() {
            @Override
            public void onResult(Object data) {
              // Only a non-empty String counts as a path. On download failure only the message is
              // shown and the callback is not called.
              String imagePath = data != null && data instanceof String ? String.valueOf(data) : "";
              if (imagePath.length() > 0) {
                exportBitmap(isShare, imagePath, item, fileName, callback, true);
                hideLoading(0);
              } else {
                hideLoading(0);
                showMessage(R.string.unable_to_access_progress_data_1, 3500L);
              }
            }
          });
        }
      } else {
        if (callback != null) callback.onResult(null);
      }
    } catch (Exception error) {
      Utility.getExceptionMessage(error);
      if (callback != null) callback.onResult(null);
    }
  }

  /**
   * Follows requestSave, but draws the info overlay and names the file with the time plus .jpg. On
   * success it hands the gallery Uri to shareScore; on failure it shows a message.
   */
  private void requestShare(final HistoryItem item) {
    if (!exporting) {
      shareDialog = new MessageDialog(this, getDialogTheme(), new MessageDialog.MessageDialogListener() {
        @Override
        public void onButtonClick(String result) {
          if (shareDialog != null) {
            if (result.equalsIgnoreCase("Positive")) {
              if (PermissionHelper.checkPermission(PuzzleHistoryActivity.this, 12345)) {
                shareDialog.dismiss();
                String fileName = new SimpleDateFormat("dd_MM_yy HH_mm_ss")
                    .format(new Date()) + ".jpg";
                exportPuzzleImage(true, item, fileName, new Callback() {
                  @Override
                  public void onResult(Object data) {
                    boolean saved = data != null && data instanceof Uri;
                    if (!saved) {
                      showMessage(R.string.unable_to_save_puzzle_score, 3500L);
                    } else {
                      Uri path = (Uri) data;
                      String message = getResources().getString(R.string.app_score_share_link);
                      shareScore(path, message);
                    }
                  }
                });
              }
            } else {
              shareDialog.dismiss();
            }
          }
        }

        @Override
        public void onDismiss() {
        }
      });
      shareDialog.configure(R.string.share_puzzle_score, R.drawable.ic_share_white_48dp,
          R.string.would_you_like_to_share_puzzle_score, R.string.share,
          R.drawable.ic_share_gold_48dp, R.string.cancel, R.drawable.ic_clear_white_48dp, -1, -1);
      shareDialog.show();
    }
  }

  /**
   * Stretches the source to width x height, scaling each axis on its own, so the aspect ratio is
   * not kept. The badge sits flush with the bottom, one quarter of its width in from the right. A
   * 200x80 badge on 1070x720 lands at (820, 640). If drawing fails after allocation, the partly
   * drawn bitmap is returned; null is returned only if allocation fails.
   */
  private Bitmap createBadgeBitmap(Bitmap puzzleSquareImage, int width, int height) {
    Bitmap target = null;
    try {
      target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      float scaleWidth = ((float) width) / puzzleSquareImage.getWidth();
      float scaleHeight = ((float) height) / puzzleSquareImage.getHeight();
      Matrix matrix = new Matrix();
      matrix.setScale(scaleWidth, scaleHeight, 0, 0);
      Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
      Canvas canvas = new Canvas(target);
      canvas.setMatrix(matrix);
      canvas.drawBitmap(puzzleSquareImage, 0, 0, paint);
      // reset matrix
      canvas.setMatrix(null);
      // draw badge at the bottom right
      Bitmap badge = BitmapFactory.decodeResource(getResources(), R.drawable.water_mark_badge_smaller);
      canvas.drawBitmap(badge,
          (width - (badge.getWidth()) * 5 / 4), (height - (badge.getHeight())), paint);
    } catch (Exception error) {
      Utility.getExceptionMessage(error);
    }
    return target;
  }

  /**
   * Stretches the source like createBadgeBitmap, lays the bar along the bottom and writes labels,
   * then values in a second font and colour. Text positions are fixed pixel offsets from the
   * bottom edge at size 35, sized for the 1070x720 canvas that exportBitmap passes.
   */
  private Bitmap createInfoBitmap(Bitmap puzzleSquareImage,
                                  int width, int height, int totalPieces,
                                  boolean rotationEnabled, String duration) {
    Bitmap target = null;
    try {
      target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      float scaleWidth = ((float) width) / puzzleSquareImage.getWidth();
      float scaleHeight = ((float) height) / puzzleSquareImage.getHeight();
      Matrix matrix = new Matrix();
      matrix.setScale(scaleWidth, scaleHeight, 0, 0);
      Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
      Canvas canvas = new Canvas(target);
      canvas.setMatrix(matrix);
      canvas.drawBitmap(puzzleSquareImage, 0, 0, paint);
      // reset matrix
      canvas.setMatrix(null);
      // draw bar
      Bitmap bar = BitmapFactory.decodeResource(getResources(), R.drawable.water_mark_bar);
      canvas.drawBitmap(bar, 0, height - (bar.getHeight()), paint);
      // draw texts
      paint = new Paint(Paint.FILTER_BITMAP_FLAG);
      Typeface blockTextFace = Typeface.createFromAsset(getAssets(), "fonts/FontTypeFace1.ttf");
      paint.setColor(ContextCompat.getColor(this, R.color.progressbar_color));
      paint.setTextSize(35);
      paint.setTypeface(blockTextFace);
      canvas.drawText("Size: ", 10, height - 60, paint);
      canvas.drawText("Rotating: ", 10, height - 15, paint);
      canvas.drawText("Time: ", 420, height - 35, paint);
      Typeface infoTextFace = Typeface.createFromAsset(getAssets(), "fonts/FontTypeFace3.ttf");
      paint.setColor(ContextCompat.getColor(this, R.color.colorGold));
      paint.setTypeface(infoTextFace);
      paint.setTextSize(35);
      // Values line up to the right of their labels: pieces at x 95, rotation as YES or NO at x
      // 165, and the HH:MM:SS time at x 510.
      canvas.drawText(String.valueOf(totalPieces) + " Pieces", 95, height - 60, paint);
      canvas.drawText(rotationEnabled ? "YES" : "NO", 165, height - 15, paint);
      canvas.drawText(duration, 510, height - 35, paint);
    } catch (Exception error) {
      Utility.getExceptionMessage(error);
    }
    return target;
  }

  /**
   * Downloads the item's image into the images directory as its uuid plus .jpg. It reports success
   * only when the result lists exactly one file, and then passes on the path from getLocalImage(…,
   * true) rather than the result entry. Any other count, or an exception while starting, gives
   * null.
   */
  private void loadProgressData(final ShopItem item, final Callback callback) {
    try {
      if (exportTask != null && !exportTask.isCancelled()) {
        exportTask.cancel(true);
      }
      exportTask = new DownloadTask(Glide.with(this), 30, 0, true, new DownloadTask.ExportListener() {
        @Override
        public void onExportProgress(DownloadTask.ExportProgress progress) {
        }

        @Override
        public void onExportResult(DownloadTask.ExportResult result) {
          if (result.files.size() == 1) {
            if (callback != null) {
              String imageFileName = item.getLocalImage(PuzzleHistoryActivity.this, true);
              callback.onResult(imageFileName);
            }
          } else {
            if (callback != null) callback.onResult(null);
          }
        }
      });
      DownloadTask.DownloadRequest request = new DownloadTask.DownloadRequest(
          item.getImageUrl(), Utility.getImagesDirPath(this),
          item.getUuid() + ".jpg"
      );
      exportTask.execute(request);
    } catch (Exception error) {
      Utility.getExceptionMessage(error);
      if (callback != null) callback.onResult(null);
    }
  }

  /**
   * Copies the items whose index falls in [pageIndex * pageSize, (pageIndex + 1) * pageSize) into
   * a new list. With 23 items and size 10, page 2 yields indices 20–22 and page 3 yields an empty
   * list. A negative page, a null or empty list, or an exception also yields an empty list.
   */
  private List<HistoryItem> pageItems(List<HistoryItem> list, int pageIndex, int pageSize) {
    List<HistoryItem> pageItems = new ArrayList<>();
    try {
      if (list != null
          && list.size() > 0
          && pageIndex >= 0) {
        int startIndex = pageIndex * pageSize;
        int endIndex = (pageIndex + 1) * pageSize;
        for (int index = 0; index < list.size(); index++) {
          if (index >= startIndex && index < endIndex) {
            pageItems.add(list.get(index));
          }
          if (index > endIndex) {
            break;
          }
        }
      }
    } catch (Exception error) {
      pageItems.clear();
      Utility.getExceptionMessage(error);
    }
    return pageItems;
  }

  /**
   * Page size for slicing, the paging threshold and the count label: 15 on tablets, 10 on phones.
   */
  private int itemsPerPage() {
    return Utility.isTablet(this) ? 15 : 10;
  }

  /**
   * Needs an initialised database, otherwise it leaves the screen. A non-empty history goes to
   * showHistory, and any exception there also leaves. An empty list hides the grid, the count and
   * show more, and shows the no-history label instead.
   */
  private void loadHistory() {
    if (PuzzleListDatabase.isInitialized()) {
      List<HistoryItem> items = PuzzleListDatabase.getInstance().getHistoryItems();
      if (items != null && items.size() > 0) {
        try {
          showHistory(items);
          trackEvent("puzzle_history", "open_history");
        } catch (Exception error) {
          error.printStackTrace();
          onBackPressed();
        }
      } else {
        try {
          if (contentLayout == null)
            contentLayout = findViewById(R.id.pnlContentHolder);
          if (noHistoryLabel == null)
            noHistoryLabel = findViewById(R.id.txtNoHistoryFound);
          if (itemsCountLabel == null)
            itemsCountLabel = findViewById(R.id.txtHistoryItemsCount);
          if (showMoreButton == null)
            showMoreButton = findViewById(R.id.btnShowMore);
          showMoreButton.setVisibility(View.GONE);
          itemsCountLabel.setVisibility(View.GONE);
          contentLayout.setVisibility(View.GONE);
          noHistoryLabel.setVisibility(View.VISIBLE);
          setContentVisibility(View.VISIBLE);
        } catch (Exception e) {
          e.printStackTrace();
          onBackPressed();
        }
      }
    } else {
      onBackPressed();
    }
  }

  /**
   * Moves only when the target page has items, so next on the last page and previous on page 0
   * leave pageIndex unchanged. With 23 items and size 10, pageCount is 2.3 and lastPageIndex is 2.
   * Arrow visibility is recomputed on every call, even when the page did not change.
   */
  private void changePage(int offset) {
    try {
      if (this.puzzles != null && this.puzzles.size() > 0) {
        int pageSize = itemsPerPage();
        double pageCount = (double) this.puzzles.size() / pageSize;
        int lastPageIndex = (int) Math.ceil(pageCount) - 1;
        List<HistoryItem> items = pageItems(this.puzzles, pageIndex + offset, pageSize);
        if (items != null && items.size() > 0) {
          pageIndex += offset;
          refreshAdapter(items);
          updatePageLabel(true);
        }
        if (pageIndex == 0) setFadeVisibility(previousPageButton, View.GONE);
        else setFadeVisibility(previousPageButton, View.VISIBLE);
        if (pageIndex >= lastPageIndex) setFadeVisibility(nextPageButton, View.GONE);
        else setFadeVisibility(nextPageButton, View.VISIBLE);
        showMoreButton.setVisibility(View.GONE);
      }
    } catch (Exception error) {
      Utility.getExceptionMessage(error);
    }
  }


  /**
   * Stores the share time under two preference keys, then sends the JPEG Uri with the message. The
   * receiver gets read permission on the Uri and opens as a separate, history-less document task.
   * If starting it throws, for example when no app handles the send, the exception goes to
   * Utility.getExceptionMessage.
   */
  private void shareScore(Uri path, String message) {
    PreferenceStore.getInstance(this).putString("last_score_share_time",
        String.valueOf(new Date().getTime()));
    PreferenceStore.getInstance(this)
        .putString("LastSharedTime", String.valueOf(new Date().getTime()));
    Intent shareIntent = new Intent();
    shareIntent.setAction(Intent.ACTION_SEND);
    shareIntent.putExtra(Intent.EXTRA_TEXT, message);
    shareIntent.putExtra(Intent.EXTRA_STREAM, path);
    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
    shareIntent.setType("image/jpeg");
    try {
      startActivity(shareIntent);
      trackEvent("puzzle_history", "share_score_open");
    } catch (Exception error) {
      Utility.getExceptionMessage(error);
    }
  }

  /**
   * Does nothing unless the dialog already exists and the entry converts to a ShopItem.
   */
  private void startNewGame(HistoryItem item) {
    ShopItem shopItem = ShopItem.fromImageSource(item, this);
    if (newGameDialog != null && shopItem != null) {
      newGameDialog.bindPuzzle(shopItem);
      newGameDialog.show();
      trackEvent("puzzle_history", "new_game_request");
    }
  }

  /**
   * An empty page is ignored, so the grid always keeps its last non-empty contents.
   */
  private void refreshAdapter(List<HistoryItem> items) {
    try {
      if (adapter != null
          && items.size() > 0) {
        adapter.updateItems(items);
      }
    } catch (Exception error) {
      Utility.getExceptionMessage(error);
    }
  }

  /**
   * The paging text swaps XX, YY and ZZ for the 1-based first index, the last index and the total.
   * With 23 items on page 2 of size 10, that gives 21, 23 and 23, since 30 is clamped. Without
   * paging, one item uses the singular string and more use the plural with XX set to the count.
   */
  private void updatePageLabel(boolean pagingEnabled) {
    try {
      if (this.puzzles != null
          && this.puzzles.size() > 0) {
        int totalCount = this.puzzles.size();
        int pageSize = itemsPerPage();
        int startIndex = pageIndex * pageSize + 1;
        int endIndex = (pageIndex + 1) * pageSize;
        if (endIndex >= totalCount) endIndex = totalCount;
        String pagingMessage = getResources().getString(R.string.puzzle_history_count_paging);
        pagingMessage = pagingMessage.replace("XX", String.valueOf(startIndex));
        pagingMessage = pagingMessage.replace("YY", String.valueOf(endIndex));
        pagingMessage = pagingMessage.replace("ZZ", String.valueOf(totalCount));
        String label = !pagingEnabled ? totalCount == 1 ? getResources()
            .getString(R.string.puzzle_history_single) : getResources()
            .getString(R.string.puzzle_history_multiple)
            .replace("XX", String.valueOf(totalCount)) : pagingMessage;
        itemsCountLabel.setText(label);
        itemsCountLabel.startShimmer(1,
            750, 50, ContextCompat.getColor(this, R.color.colorShimmer));
      }
    } catch (Exception error) {
      Utility.getExceptionMessage(error);
    }
  }

  /**
   * The event name is the category, and the action goes in the bundle under "action".
   */
  private void trackEvent(String event, String action) {
    Bundle logBundle = new Bundle();
    logBundle.putString("action", action);
    Utility.logEventWithBundle(PuzzleHistoryActivity.this, event, logBundle);
  }

  /**
   * Stops if the base activity reports it is not ready. It locks landscape and keeps the content
   * invisible until loadHistory runs 300 ms later. The height that setupAdapter reads from the
   * content layout is taken at that point.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (!isReady()) return;
    super.setContentView(R.layout.activity_puzzle_history);
    super.setActionBarColor(Color.WHITE);
    super.setStatusBarColor(Color.WHITE);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    super.setContentVisibility(View.INVISIBLE);
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        loadHistory();
      }
    }, 300);
  }

  @Override
  protected void onDestroy() {
    // Removing every pending message stops a queued loadHistory or game launch from touching a
    // destroyed activity; Glide's memory cache is then cleared.
    super.onDestroy();
    handler.removeCallbacksAndMessages(null);
    Glide.get(this).clearMemory();
  }

  @Override
  public void onPlay(HistoryItem item) {
    if (item != null) {
      try {
        startNewGame(item);
      } catch (Exception error) {
        Utility.getExceptionMessage(error);
      }
    }
  }

  @Override
  public void onImageNotFound(HistoryItem item) {
    showMessage(R.string.image_not_found, 3500L);
    trackEvent("puzzle_history", "image_not_found");
  }

  @Override
  public void onSave(HistoryItem item) {
    if (item != null) {
      try {
        requestSave(item);
        trackEvent("puzzle_history", "save_request");
      } catch (Exception error) {
        Utility.getExceptionMessage(error);
      }
    }
  }

  @Override
  public void onShare(HistoryItem item) {
    if (item != null) {
      try {
        requestShare(item);
        trackEvent("puzzle_history", "share_request");
      } catch (Exception error) {
        Utility.getExceptionMessage(error);
      }
    }
  }

}
