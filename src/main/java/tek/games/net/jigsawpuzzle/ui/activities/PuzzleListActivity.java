/*
 * Drives the puzzle-list screen: a vertical RecyclerView of sections taken from the
 * PuzzleListDatabase singleton, with reward, purchase, rating, sharing and notification dialogs
 * layered over it. Start-up is a chain of delays. onCreate waits 300 ms, then initAndLoadData
 * attaches the AdManager and loads the sections on a worker thread. That thread posts
 * setupRecyclerView to the main-thread handler, which builds the dialogs, registers the database
 * listener and schedules the timed prompts. Taps arrive through the PuzzleListListener callbacks
 * and go to play, purchase, crop, category, section or history, while database change callbacks
 * become adapter notifications posted to the handler.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.bumptech.glide.Glide;

import app.ads.AdManager;
import puzzle.list.PuzzleListDatabase;
import puzzle.list.PuzzleListSection;
import puzzle.list.ShopItem;
import app.jigsaw.core.common.util.ImageSource;
import app.util.PermissionHelper;
import app.util.PreferenceStore;
import app.jigsaw.core.common.util.RewardTiming;
import app.util.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.base.BaseActivity;
import tek.games.net.jigsawpuzzle.ui.components.Callback;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.BuildProgressDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.MessageDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.NotificationDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.PuzzleConfigDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.PuzzleSectionPickerDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.ProgressDialog;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.CustomLinearLayoutManager;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.PuzzleItemViewHolder;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.PuzzleListAdapter2;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.PuzzleListListener;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.PuzzleSectionItem;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.PuzzleSectionViewHolder;

/**
 * Implements both listener interfaces, so the adapter reports taps and the database reports list
 * changes to the same object. The database side is wired up only in setupRecyclerView and unwired
 * in onDestroy.
 */
public class PuzzleListActivity extends BaseActivity implements PuzzleListListener,
        PuzzleListDatabase.ListChangeListener {
    private static final String TAG = "PuzzleListActivity";

    /**
     * Created with the activity on the main thread, so every runnable posted here runs on the main
     * thread, including those posted from the loading thread in loadPuzzleData. onDestroy empties
     * it, which cancels any delay still pending.
     */
    private final Handler handler = new Handler();

    private PuzzleListAdapter2 adapter;
    private RecyclerView puzzleListView;
    private CustomLinearLayoutManager layoutManager;
    private PuzzleListDatabase database;
    private AdManager adManager;
    private ImageSource billingHelper;
    private PuzzleConfigDialog puzzleOptionsDialog;
    private MessageDialog deleteConfirmDialog;
    private BuildProgressDialog purchaseDialog;
    private MessageDialog rateUsDialog;
    private MessageDialog shareUsDialog;
    private MessageDialog iosAnnouncementDialog;
    private MessageDialog dailyRewardDialog;
    private PuzzleSectionPickerDialog sectionPickerDialog;
    private NotificationDialog notificationDialog;
    /**
     * Set by showPurchaseDialog just before the purchase dialog opens. onPurchased stores a clone
     * of this item, not the item the dialog passes back, so it must be set before purchaseDialog
     * is shown.
     */
    private ShopItem purchaseItem;
    /**
     * Wall-clock milliseconds of the last scroll-state change. The scroll listener writes it, and
     * the delayed runnable in refreshVisibleSections reads it to tell whether scrolling has been
     * quiet for a full second.
     */
    long lastScrollTime = 0;
    /**
     * Guards playRewardVideo against a second request while one is running. It is cleared by
     * onRewardVideoFinished, by the onClosed callback, and when showReturningRewardDialog opens
     * the dialog afresh.
     */
    private boolean rewardVideoInProgress = false;

    /**
     * Wraps one string under the key "action" in a Bundle and logs it as an event named by key.
     * For example, key "rewarded_video_stats" with data "dailyRVideo_ready".
     */
    private void logRewardedVideoStat(String key, String data){
        Bundle bundle = new Bundle();
        bundle.putString("action", data);
        Utility.logEventWithBundle(getApplicationContext(), key, bundle);
    }

    //refresh the ui of the visible sections after scroll has stopped...
    private void refreshVisibleSections() {
        if (handler != null) {
            // Each stop schedules its own check one second later, and the 1000 ms timeDiff test
            // lets only the last of several quick stops act. Example: the list stops at t=0, so a
            // check is due at 1000; it scrolls again and stops at t=900. The first check then sees
            // a gap of 100 ms and skips. The second check runs at 1900, sees a gap of 1000 ms and
            // refreshes.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    try {
                        long timeDiff = new Date().getTime() - lastScrollTime;
                        if (layoutManager != null && puzzleListView != null && timeDiff >= 1000) {
                            if (puzzleListView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                                // Positions are inclusive, so first 3 and last 5 give a count of 3
                                // and visit positions 3, 4 and 5. A count of zero or less skips
                                // the loop.
                                int visibleItemCount = (lastVisibleItemPosition - firstVisibleItemPosition) + 1;
                                if (visibleItemCount > 0) {
                                    int position = firstVisibleItemPosition;
                                    do {
                                        // Checked on every pass, so the refresh stops as soon as
                                        // the user starts scrolling again and leaves the remaining
                                        // visible rows for the next idle check.
                                        if (puzzleListView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                                            break;
                                        }
                                        RecyclerView.ViewHolder holder = puzzleListView.findViewHolderForAdapterPosition(position);
                                        // Only section rows are refreshed. Any other holder type,
                                        // or null for a position that is not laid out, is passed
                                        // over.
                                        if (holder instanceof PuzzleSectionViewHolder) {
                                            ((PuzzleSectionViewHolder) holder).refreshVisibleItem(position);
                                        }
                                        position++;
                                    } while (position <= lastVisibleItemPosition);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // Failures are handed to Utility.getExceptionMessage and not rethrown, so
                        // no exception leaves the posted runnable.
                        Utility.getExceptionMessage(ex);
                    }
                }

            }, 1000);
        }
    }

    /**
     * Returns true if any of seven dialogs is showing: puzzle options, delete confirm, rate,
     * share, daily reward, purchase and notification. The iOS announcement and the section picker
     * are not checked. Used to hold back the fallback interstitial and the automatic
     * returning-reward dialog.
     */
    private boolean isAnyDialogShowing() {
        boolean dialogShowing = false;
        if (puzzleOptionsDialog != null) {
            if (puzzleOptionsDialog.isShowing()) {
                dialogShowing = true;
            }
        }

        if (deleteConfirmDialog != null) {
            if (deleteConfirmDialog.isShowing()) {
                dialogShowing = true;
            }
        }

        if (rateUsDialog != null) {
            if (rateUsDialog.isShowing()) {
                dialogShowing = true;
            }
        }

        if (shareUsDialog != null) {
            if (shareUsDialog.isShowing()) {
                dialogShowing = true;
            }
        }

        if (dailyRewardDialog != null) {
            if (dailyRewardDialog.isShowing()) {
                dialogShowing = true;
            }
        }

        if (purchaseDialog != null) {
            if (purchaseDialog.isShowing()) {
                dialogShowing = true;
            }
        }

        if (notificationDialog != null) {
            if (notificationDialog.isShowing()) {
                dialogShowing = true;
            }
        }

        return dialogShowing;
    }

    /**
     * Single exit for every reward-video outcome; success, error and not-ready all end here. Coins
     * are credited either way, because isSuccess only reaches showCoinReward as fromVideo and so
     * only chooses the message text. The analytics events are what record the difference.
     */
    private void onRewardVideoFinished(int videoReward, boolean isSuccess) {
        try {
            Utility.logDebug(TAG, "awardCoinsForWatchingRewardVideo");

            if (adManager != null) {
                adManager.clearRewardCallbacks();
            }

            if (dailyRewardDialog != null) {
                dailyRewardDialog.dismiss();
            }

            // The 150 ms delay with purchase=true sends the message through showSnackbar, and the
            // sound, animation and coin refresh run in its callback.
            showCoinReward(videoReward, isSuccess, 150, true);

            Bundle bundle = new Bundle();
            bundle.putString("purchase_item_price", String.valueOf(videoReward));
            bundle.putString("purchase_item_id", "dailyRewardVideo");
            bundle.putString("action", "on_reward_Video_watched");
            bundle.putBoolean("hasError", !isSuccess);
            Utility.logEventWithBundle(getApplicationContext(), "in_app_billing", bundle);

            if (!isSuccess) {
                logRewardedVideoStat("rewarded_video_stats", "dailyRVideo_watched_has_error");
            } else {
                logRewardedVideoStat("rewarded_video_stats", "dailyRVideo_watched");
            }

            // Reset last, after the dialog is dismissed and the reward is queued, so that a new
            // video can be requested.
            rewardVideoInProgress = false;

        } catch (Exception ex) {
            Utility.getExceptionMessage(ex);
        }
    }

    /**
     * Runs on the worker thread started by initAndLoadData. It fetches the singletons, reads the
     * sections with getSections(true) and the saved sort order, and builds the adapter, but it
     * touches no views. View work goes back to the main thread by posting setupRecyclerView on the
     * handler 50 ms later.
     */
    private void loadPuzzleData(final Bundle extras) {
        // Held in a field so that onDestroy can release it.
        billingHelper = ImageSource.getInstance(this);

        database = PuzzleListDatabase.getInstance(this);
        ArrayList<PuzzleListSection> sections = database.getSections(true);
        PuzzleSectionItem sortby = PuzzleSectionPickerDialog.loadSortOrder(this);
        adapter = new PuzzleListAdapter2(sections, sortby, this, this);

        // The adapter field is assigned before this post, so setupRecyclerView always finds it
        // set.
        handler.postDelayed(new Runnable() {
            public void run() {
                setupRecyclerView(extras);
            }
        }, 50);
    }

    /**
     * Builds the long-lived dialogs once and is called from setupRecyclerView; the delete confirm
     * and the section picker are built on demand elsewhere. Each MessageDialog listener compares
     * the button name case-insensitively against Positive, Negative and Neutral.
     */
    private void setupDialogs() {
        puzzleOptionsDialog = new PuzzleConfigDialog(this, new PuzzleConfigDialog.PuzzleActionListener() {

            @Override
            public void onDismissed() {
            }

            @Override
            public void onStartPuzzle(final ShopItem selected, final boolean fromHistory, final boolean rotationEnabled, final String metaFilePath, final String imageFilePath, final String puzzleUUID, final int coins, final int stars) {
                // Packs everything the play screen receives into extras: the item as JSON, the
                // history and rotation flags, the UUID, both file paths, and the coin and star
                // awards.
                final Intent intent = new Intent(PuzzleListActivity.this, PuzzlePlayActivity.class);
                intent.putExtra("puzzleItem", selected.toJsonString());
                intent.putExtra("fromHistory", fromHistory);
                intent.putExtra("rotationEnabled", rotationEnabled);
                intent.putExtra("puzzleUUID", puzzleUUID);
                intent.putExtra("metaDataPath", metaFilePath);
                intent.putExtra("puzzleImagePath", imageFilePath);
                intent.putExtra("puzzleCoinAward", coins);
                intent.putExtra("puzzleStarAward", stars);

                // The launch waits 300 ms. After its transition the list activity finishes, unlike
                // the category, section, history and crop launches, which do not finish it. The
                // options dialog is closed last with close(false).
                handler.postDelayed(new Runnable() {
                    public void run() {
                        clearImageCache();
                        startActivity(intent);
                        overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
                        ActivityCompat.finishAfterTransition(PuzzleListActivity.this);
                        puzzleOptionsDialog.close(false);
                    }
                }, 300);
            }
        });
        purchaseDialog = new BuildProgressDialog(this, new BuildProgressDialog.BuildProgressListener() {
            @Override
            public void onPurchased(ShopItem selected, int amount) {
                // Works from the purchaseItem field, not from selected. The clone is stored with
                // price 0, the dialog's amount is deducted from the coins, the coin display is
                // refreshed, and the whole list is redrawn through onListReset. If purchaseItem or
                // database is null nothing is stored, but the dialog still closes.
                if (purchaseItem != null && database != null) {
                    ShopItem bought = purchaseItem.clone();
                    bought.setPrice(0);
                    database.addPurchased(bought);
                    database.deductCoins(amount);
                    refreshCoins(true);
                    onListReset();
                }
                purchaseDialog.dismiss();
            }

            @Override
            public void onNewPuzzles(ArrayList<ShopItem> purchases) {
                // New puzzles only close the dialog; the list passed in is not used here.
                if (purchaseDialog != null) {
                    purchaseDialog.dismiss();
                }
            }

            @Override
            public void onDismiss() {
            }

            @Override
            public void onCancelled() {
                if (purchaseDialog != null) {
                    purchaseDialog.dismiss();
                }
            }

            @Override
            public void onGetCoins() {
                // Opens the coin shop and then dismisses, but only when the dialog reference is
                // set.
                if (purchaseDialog != null) {
                    openCoinShop(false);
                    purchaseDialog.dismiss();
                }
            }

        });
        // Positive only closes. Negative stores askUserToRate as false, which
        // maybeShowPromptDialogs reads before offering the rate prompt again. Neutral calls
        // setRateDismissed(false) on homeActivity. Every press then dismisses.
        rateUsDialog = new MessageDialog(this, true, new MessageDialog.MessageDialogListener() {
            @Override
            public void onButtonClick(String button) {
                if (rateUsDialog != null) {
                    if (button.equalsIgnoreCase("Positive")) {
                    } else if (button.equalsIgnoreCase("Negative")) {
                        PreferenceStore.getInstance(PuzzleListActivity.this).putString("askUserToRate", String.valueOf(false));
                    } else if (button.equalsIgnoreCase("Neutral")) {
                        if (homeActivity != null) {
                            homeActivity.setRateDismissed(false);
                        }
                    }
                    rateUsDialog.dismiss();
                }
            }

            @Override
            public void onDismiss() {
            }

        });
        rateUsDialog.configure(R.string.rate_us, R.drawable.ic_grade_white_48dp, R.string.please_rate_us_message, R.string.close, R.drawable.ic_clear_white_48dp, R.string.never, R.drawable.ic_do_not_disturb_white_48dp, R.string.rate, R.drawable.ic_grade_gold_48dp);
        rateUsDialog.initViews();
        rateUsDialog.applyStyle();
        rateUsDialog.setCanceledOnTouchOutside(false);

        // Follows the rate dialog's pattern. Negative stores askUserToShare as false, which stops
        // the periodic share prompt, and Neutral calls homeActivity.promptShare().
        shareUsDialog = new MessageDialog(this, true, new MessageDialog.MessageDialogListener() {
            @Override
            public void onButtonClick(String button) {
                if (shareUsDialog != null) {
                    if (button.equalsIgnoreCase("Positive")) {
                    } else if (button.equalsIgnoreCase("Negative")) {
                        PreferenceStore.getInstance(PuzzleListActivity.this).putString("askUserToShare", String.valueOf(false));
                    } else if (button.equalsIgnoreCase("Neutral")) {
                        if (homeActivity != null) {
                            homeActivity.promptShare();
                        }
                    }
                    shareUsDialog.dismiss();
                }
            }

            @Override
            public void onDismiss() {
            }

        });
        shareUsDialog.configure(R.string.share_us, R.drawable.ic_share_white_48dp, R.string.please_share_us_message, R.string.close, R.drawable.ic_clear_white_48dp, R.string.never, R.drawable.ic_do_not_disturb_white_48dp, R.string.share, R.drawable.ic_share_gold_48dp);
        shareUsDialog.initViews();
        shareUsDialog.applyStyle();
        shareUsDialog.setCanceledOnTouchOutside(false);

        // Neutral credits 50 coins after 100 ms and Negative just closes. Positive starts a
        // 100-coin video without dismissing, and onRewardVideoFinished dismisses later. Each press
        // logs one returning_reward event whose single flag names the choice.
        dailyRewardDialog = new MessageDialog(this, true, new MessageDialog.MessageDialogListener() {
            @Override
            public void onButtonClick(String button) {
                if (dailyRewardDialog != null) {
                    Bundle bundle = new Bundle();
                    if (button.equalsIgnoreCase("Neutral")) {
                        bundle.putBoolean("collect_returning_reward", true);
                        dailyRewardDialog.dismiss();
                        showCoinReward(50, true, 100, false);
                    } else if (button.equalsIgnoreCase("Negative")) {
                        bundle.putBoolean("cancel_returning_reward", true);
                        dailyRewardDialog.dismiss();
                    } else if (button.equalsIgnoreCase("Positive")) {
                        bundle.putBoolean("collect_returning_reward_video", true);
                        playRewardVideo(100);
                    }
                    Utility.logEventWithBundle(PuzzleListActivity.this, "returning_reward", bundle);
                }
            }

            @Override
            public void onDismiss() {
                // Dismissing the reward dialog, whatever the cause, hides the reward banner.
                setRewardBanner(View.GONE, null, false, false);
            }

        });
        dailyRewardDialog.configure(R.string.daily_reward, R.drawable.ic_reward_with_star_white_48dp, R.string.daily_reward_message, R.string.collect_more_reward, R.drawable.ic_ad_play_white_48dp, R.string.cancel, R.drawable.ic_clear_white_48dp, R.string.collect_reward, R.drawable.ic_puzzle_gold_coin_48dp);

        // One NotificationDialog is reused for every notification type. Each show method calls
        // reset and sets its own listener, texts and buttons before showing it.
        notificationDialog = new NotificationDialog(this, true);
        notificationDialog.setCanceledOnTouchOutside(false);

        // Only Neutral does more than close. When homeActivity is present it stores
        // seenIosAnnouncementCount as 100, well past the limit of 2 checked in
        // maybeShowPromptDialogs, so the announcement is not offered again; it then asks to share.
        iosAnnouncementDialog = new MessageDialog(this, true, new MessageDialog.MessageDialogListener() {
            @Override
            public void onButtonClick(String button) {
                if (iosAnnouncementDialog != null) {
                    if (button.equalsIgnoreCase("Positive")) {
                    } else if (button.equalsIgnoreCase("Negative")) {

                    } else if (button.equalsIgnoreCase("Neutral")) {
                        if (homeActivity != null) {
                            PreferenceStore.getInstance(PuzzleListActivity.this).putString("seenIosAnnouncementCount", String.valueOf(100));
                            homeActivity.promptShare();
                        }
                    }
                    iosAnnouncementDialog.dismiss();
                }
            }

            @Override
            public void onDismiss() {
            }

        });
        iosAnnouncementDialog.configure(R.string.ios_version, R.drawable.ic_apple_logo_48dp, R.string.please_share_ios_version_message, R.string.close, R.drawable.ic_clear_white_48dp, -1, -1, R.string.share, R.drawable.ic_share_gold_48dp);
        iosAnnouncementDialog.initViews();
        iosAnnouncementDialog.applyStyle();
        iosAnnouncementDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Runs on the main thread through the handler post in loadPuzzleData. Everything sits in one
     * try, so a failure part way through, for example in setupDialogs, leaves the later steps
     * undone, including the listener registration and the timed tasks.
     */
    private void setupRecyclerView(final Bundle extras) {
        try {
            layoutManager = new CustomLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

            puzzleListView = (RecyclerView) findViewById(R.id.puzzleLists);
            puzzleListView.setLayoutManager(layoutManager);
            // Tells RecyclerView that adapter changes do not alter its own size, so item changes
            // do not force a layout of the RecyclerView itself.
            puzzleListView.setHasFixedSize(true);
            puzzleListView.setAdapter(adapter);
            puzzleListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Every state change stamps the time, including the start of a drag, and
                    // refreshVisibleSections compares against this stamp.
                    lastScrollTime = new Date().getTime();
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // Position 0 fully visible counts as being at the top. Anything else,
                        // including NO_POSITION when no row is fully visible, counts as scrolled
                        // away.
                        int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                        if (firstCompletelyVisibleItemPosition == 0) {
                            onScrolledToTop();
                        } else {
                            onScrolledAway();
                        }
                        refreshVisibleSections();
                    }
                }
            });

            // Dialogs are built only after the list is attached. Change callbacks are registered
            // last, so onItemChanged and the others always find an adapter.
            setupDialogs();

            if (database != null) {
                database.setListener(this);
            }

            // For a returning user only a loading dialog is shown, and none of the timed tasks
            // below are scheduled. That means no extras-driven interstitial, no notification
            // handling, prompts or reward check, and no updateSectionsUi.
            if (adManager.isReturningUser(this)) {
                final ProgressDialog loader = new ProgressDialog(PuzzleListActivity.this, true);
                loader.show();
            } else {
                // The three tasks run 250, 1750 and 2000 ms after setup. The first is the
                // interstitial the launching Intent asked for. The second handles notifications,
                // prompts and the returning reward. The third is the fallback interstitial and the
                // section UI refresh.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        maybeShowInterstitial(extras);
                    }
                }, 250);

                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (database != null && puzzleOptionsDialog != null && purchaseDialog != null) {
                            boolean hasNotification = handleNotification(extras);
                            // A dialog opened for a notification holds back the rate, share and
                            // hint prompts, and so does an options or purchase dialog that is
                            // already showing. The returning-reward check runs regardless.
                            if (!hasNotification && !puzzleOptionsDialog.isShowing() && !purchaseDialog.isShowing()) {
                                maybeShowPromptDialogs();
                            }
                            checkReturningReward();
                        }
                    }
                }, 1750);

                handler.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            // The interstitial is tried only when no tracked dialog is up and
                            // wasInterstitialShown() is false, so it does not follow one already
                            // shown. updateSectionsUi runs whether or not an ad is attempted.
                            if (!isAnyDialogShowing() && adManager != null) {
                                if (!adManager.wasInterstitialShown()) {
                                    showInterstitialAd();
                                }
                            }
                            updateSectionsUi();
                        } catch (Exception ex) {
                            Utility.getExceptionMessage(ex);
                        }
                    }
                }, 2000);
            }
        } catch (Exception ex) {
            Utility.getExceptionMessage(ex);
        }
    }

    /**
     * Drops Glide's in-memory cache before each screen change and on destroy. Glide requires
     * clearMemory to be called on the main thread.
     */
    private void clearImageCache() {
        Glide.get(PuzzleListActivity.this).clearMemory();
    }

    /**
     * Credits coins and announces them. fromVideo chooses between the two message templates.
     * purchase chooses how the message is shown: through a snackbar whose callback plays the
     * sound, animation and coin refresh, or as a plain message followed by those effects at once.
     */
    private void showCoinReward(final int coins, final boolean fromVideo, int delayMs, final boolean purchase) {
        try {
            if (adManager != null && database != null) {
                // A zero or negative amount does nothing at all. A positive amount is added to the
                // database at once. Only the message and animation wait for delayMs.
                if (coins > 0) {
                    database.addCoins(coins);
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            String whatCoinMessage = String.valueOf(coins);
                            String coinMessage = getResources().getString(R.string.reward_video_coin_earned);
                            coinMessage = coinMessage.replace("XX", whatCoinMessage);

                            // When the reward is not from a video, the first message is discarded
                            // and rebuilt from the no-video template, with the same XX
                            // substitution.
                            if (!fromVideo) {
                                coinMessage = getResources().getString(R.string.reward_video_coin_earned_no_video);
                                coinMessage = coinMessage.replace("XX", whatCoinMessage);
                            }
                            if (purchase) {
                                showSnackbar(coinMessage, new Callback() {
                                    @Override
                                    public void onResult(Object output) {
                                        playSound(50L, "coin_purchase");
                                        playCoinAnimation(puzzleListView, coins, 700L, false);
                                        refreshCoins(true);
                                    }
                                });
                            } else {
                                showMessage(coinMessage);
                                playSound(50L, "coin_purchase");
                                // The animation is capped at 100 coins and runs longer for large
                                // rewards. For example, 50 coins animate 50 over 700 ms, while 150
                                // coins animate 100 over 1000 ms. The snackbar path above always
                                // animates the full count over 700 ms.
                                playCoinAnimation(puzzleListView, coins < 100 ? coins : 100, coins < 100 ? 700L : 1000L, false);
                                refreshCoins(true);
                            }
                        }
                    }, delayMs);
                }
            }
        } catch (Exception ex) {
            Utility.getExceptionMessage(ex);
        }
    }


    /**
     * After delayMs this plays the sound, a six-item booster animation and the booster label
     * refresh. The callers record the booster itself through the hasActiveRewardBooster
     * preference.
     */
    private void showBoosterReward(int delayMs) {
        try {
            if (adManager != null && database != null && puzzleListView != null) {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        playSound(50L, "booster_received");
                        animateBoosterFly(puzzleListView, 6, 700L);
                        updateBoosterLabel(true);
                    }
                }, delayMs);
            }
        } catch (Exception ex) {
            Utility.getExceptionMessage(ex);
        }
    }

    /**
     * Only the cameraCrop and galleryCrop calls to action open the crop screen, matched
     * case-insensitively; any other non-empty value does nothing. The item's price is passed on as
     * the action price.
     */
    private void handleCropItem(final ShopItem selected) {
        String actionCallback = selected.getCallToAction();
        int imagePrice = selected.getPrice();
        if (actionCallback.equalsIgnoreCase("cameraCrop") || actionCallback.equalsIgnoreCase("galleryCrop")) {
            openCropActivity(actionCallback, imagePrice);
        }
    }

    /**
     * Runs on the main thread 300 ms after onCreate. setupRecyclerView calls
     * adManager.isReturningUser without a null check, so adManager must be set first; attaching it
     * here, before the worker thread starts, ensures that.
     */
    private void initAndLoadData(final Bundle extras) {
        try {
            setHeaderVisibility(View.VISIBLE);

            adManager = AdManager.getInstance(PuzzleListActivity.this);
            adManager.attach(this, null);

            // Section loading runs off the main thread, and loadPuzzleData hands its result back
            // through the handler.
            Thread postLoadTask = new Thread(new Runnable() {

                public void run() {
                    try {
                        loadPuzzleData(extras);
                    } catch (Exception ex) {
                        Utility.getExceptionMessage(ex);
                    }
                }
            });
            postLoadTask.start();
        } catch (Exception ex) {
            Utility.getExceptionMessage(ex);
        }
    }

    /**
     * Decides whether a returning reward is on offer and shows it as a banner. A reward stays
     * active across launches through hasActiveReturningReward until showReturningRewardDialog
     * clears it. A new reward becomes active only when offers are allowed, the usage counter is
     * above 2, and either no offer was ever made or more than the return interval has passed since
     * the last one.
     */
    private void checkReturningReward() {
        try {
            int counter = PreferenceStore.getInstance(PuzzleListActivity.this).getInt("appUsageCounter", 0);

            long lastReturningRewardOfferTime = PreferenceStore.getInstance(PuzzleListActivity.this).getLong("LastReturningRewardOfferTime", 0L);
            long lastReturningRewardOfferTimeAlt = PreferenceStore.getInstance(PuzzleListActivity.this).getLong("LastReturningRewardOfferTimeAlt", 0L);
            boolean canShowReturningReward = PreferenceStore.getInstance(PuzzleListActivity.this).getBoolean("offerDailyReward", true);
            boolean hasActiveReturningReward = PreferenceStore.getInstance(PuzzleListActivity.this).getBoolean("hasActiveReturningReward", false);

            // handle case where first time in creating...
            if (lastReturningRewardOfferTimeAlt == 0) {
                // Seeds the wall-clock fallback on the first run, so the clock-reset branches
                // below have a reference time.
                PreferenceStore.getInstance(PuzzleListActivity.this).putString("LastReturningRewardOfferTimeAlt", String.valueOf(new Date().getTime()));
            }

            boolean showReturningReward = hasActiveReturningReward;
            if (canShowReturningReward && !hasActiveReturningReward && counter > 2) {
                if (lastReturningRewardOfferTime == 0) {
                    showReturningReward = true;
                } else {
                    // elapsedRealtime restarts from zero at boot. After a reboot the stored value
                    // can exceed it, making the difference zero or negative, and the wall-clock
                    // time saved under the Alt key is used instead.
                    long timeDiffLong = SystemClock.elapsedRealtime() - lastReturningRewardOfferTime;
                    // handle case of device clock reset...
                    if (timeDiffLong <= 0) {
                        if (lastReturningRewardOfferTimeAlt > 0) {
                            timeDiffLong = new Date().getTime() - lastReturningRewardOfferTimeAlt;
                        } else {
                            timeDiffLong = SystemClock.elapsedRealtime();
                        }
                    }
                    // The interval is given in hours. With 24 hours the threshold is 24 ×
                    // 3,600,000 = 86,400,000 ms.
                    if (timeDiffLong > RewardTiming.getReturnIntervalHours(PuzzleListActivity.this) * 60 * 60 * 1000L) {
                        showReturningReward = true;
                    }
                }
            }

            if (showReturningReward) {
                // Saved at once, so the banner returns on the next launch even if the reward is
                // not collected now.
                PreferenceStore.getInstance(PuzzleListActivity.this).putString("hasActiveReturningReward", String.valueOf(true));
                // true when the reward has just become active
                boolean readyForLongInterval = !hasActiveReturningReward;
                // Tapping the banner hides it and opens the reward dialog. Opening the dialog is
                // what consumes the offer and records its time.
                setRewardBanner(View.VISIBLE, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setRewardBanner(View.GONE, null, true, false);
                        showReturningRewardDialog(false);
                    }
                }, true, readyForLongInterval);

                // When the reward was already active from an earlier launch, the dialog opens by
                // itself after 1250 ms once three intervals have passed since the last offer. For
                // a 24-hour interval that is 259,200,000 ms. It also needs no tracked dialog
                // showing and a rewarded video ready.
                if (!readyForLongInterval) {
                    long timeDiffShortLong = SystemClock.elapsedRealtime() - lastReturningRewardOfferTime;
                    // handle case of device clock reset...
                    if (timeDiffShortLong <= 0) {
                        if (lastReturningRewardOfferTimeAlt > 0) {
                            timeDiffShortLong = new Date().getTime() - lastReturningRewardOfferTimeAlt;
                        } else {
                            timeDiffShortLong = SystemClock.elapsedRealtime();
                        }
                    }
                    if (timeDiffShortLong > RewardTiming.getReturnIntervalHours(PuzzleListActivity.this) * 3 * 60 * 60 * 1000L && !isAnyDialogShowing() && adManager.isRewardedVideoReady()) {
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                try {
                                    setRewardBanner(View.GONE, null, false, false);
                                    showReturningRewardDialog(false);
                                } catch (Exception ex) {
                                    Utility.getExceptionMessage(ex);
                                }
                            }
                        }, 1250);
                    }
                }

                // Separately from the above, showRewardedVideoDialog is called after 3000 ms if a
                // rewarded video is ready at that moment.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            if (adManager != null && adManager.isRewardedVideoReady()) {
                                showRewardedVideoDialog();
                            }
                        } catch (Exception ex) {
                            Utility.getExceptionMessage(ex);
                        }

                    }
                }, 3000);

                // Logged on every check that finds the reward active, including launches where it
                // was already active.
                Bundle bundle = new Bundle();
                bundle.putBoolean("offer_returning_reward", true);
                Utility.logEventWithBundle(PuzzleListActivity.this, "returning_reward", bundle);
            }else{
                // No reward is on offer, so the banner is hidden.
                setRewardBanner(View.GONE, null, true, false);
            }
        } catch (Exception ex) {
            Utility.getExceptionMessage(ex);
        }
    }

    /**
     * Reads the notification fields from the launching Intent's extras and opens the matching
     * dialog, returning true only if one was actually shown. Nothing happens unless
     * notificationSource is present. Missing numeric fields default to 0 and missing strings to
     * empty.
     */
    private boolean handleNotification(Bundle extras) {
        boolean hasDisplayedDialog = false;
        String notificationType = "";

        if (extras != null) {
            try {
                if (extras.get("notificationSource") != null) {
                    String notificationSrc = extras.getString("notificationSource", "");
                    int notificationId = extras.getInt("notificationId", 0);
                    String msgTitle = extras.getString("userMsgTitle", "");
                    String msgBody = extras.getString("userMsgBody", "");

                    int rewardBooster = extras.getInt("rewardBooster", 0);
                    int rewardCoins = extras.getInt("rewardCoins", 0);
                    int rewardStars = extras.getInt("rewardStars", 0);

                    // Each known notificationId selects a type name and a show method, which
                    // receives the reward amounts it uses from the extras.
                    switch (notificationId) {
                        case 238420:
                            notificationType = "REMOTE_REWARD";
                            hasDisplayedDialog = showRemoteRewardDialog(notificationSrc, rewardCoins, rewardStars);
                            break;
                        case 345173:
                            notificationType = "BOOSTER_REWARD";
                            hasDisplayedDialog = showBoosterRewardDialog(notificationSrc, rewardBooster);
                            break;
                        case 436284:
                            notificationType = "STAGE_1_REWARD";
                            hasDisplayedDialog = showStage1RewardDialog(notificationSrc, rewardCoins, rewardStars);
                            break;
                        case 627495:
                            notificationType = "STAGE_2_REWARD";
                            hasDisplayedDialog = showStage2RewardDialog(notificationSrc, rewardBooster, rewardCoins, rewardStars);
                            break;
                        case 424417:
                            notificationType = "MESSAGE_TO_USER";
                            hasDisplayedDialog = showMessageDialog(msgTitle, msgBody);
                            break;
                        // An unknown id is logged as unexpected_id and leaves notificationType
                        // empty. The summary event below is then skipped and false is returned.
                        default:
                            Bundle bundle = new Bundle();
                            bundle.putInt("unexpected_id", notificationId);
                            bundle.putString("notificationSource", notificationSrc);
                            Utility.logEventWithBundle(PuzzleListActivity.this, "own_notification_open", bundle);
                    }

                    // The summary event records the amounts and whether a dialog was shown. That
                    // can be false when the amounts fail a show method's checks.
                    if (notificationType.length() > 0) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("rewardCoins", rewardCoins);
                        bundle.putInt("rewardStars", rewardStars);
                        bundle.putInt("rewardBooster", rewardBooster);
                        bundle.putBoolean("dialogShown", hasDisplayedDialog);
                        bundle.putString("notificationSource", notificationSrc);
                        bundle.putString("notificationType", notificationType);

                        Utility.logEventWithBundle(PuzzleListActivity.this, "own_notification_open", bundle);
                    }
                }
            } catch (Exception ex) {
                Utility.getExceptionMessage(ex);
            }
        }

        return hasDisplayedDialog;
    }

    /**
     * True when the database is already initialized and its daily timestamp is more than 12 hours
     * (43,200,000 ms) from now in either direction; Math.abs makes a future timestamp count like
     * an old one. An uninitialized database is never reported stale.
     */
    private boolean isPuzzleListStale() {
        boolean result = false;
        try {
            if (PuzzleListDatabase.isInitialized()) {
                PuzzleListDatabase dataSource = PuzzleListDatabase.getInstance();
                long lastUpdated = dataSource.getDailyTimestamp();
                long timeDiff = new Date().getTime() - lastUpdated;
                if (Math.abs(timeDiff) > (12 * 60 * 60 * 1000L)) {
                    Utility.logInfo(TAG, "puzzleListNeedsRefreshing");
                    result = true;
                }
            }
        } catch (Exception ex) {
            Utility.getExceptionMessage(ex);
        }
        return result;
    }

    /**
     * Shows a rewarded video worth coinsToAward coins. The in-progress flag is set before the
     * checks. A zero or negative amount, a missing view, manager or database, or a video that is
     * not ready are all reported through onRewardVideoFinished as an unsuccessful finish, which
     * clears the flag.
     */
    private void playRewardVideo(final int coinsToAward) {
        try {
            if (rewardVideoInProgress){
                Utility.logDebug(TAG, "ignoring rewardVideoRequested, already doing it!");
                return;
            }
            rewardVideoInProgress = true;
            Utility.logDebug(TAG, "rewardVideoRequested");
            if (puzzleListView != null && adManager != null && database != null && coinsToAward > 0) {
                if (adManager.isRewardedVideoReady()) {
                    // Earlier callbacks are cleared before new ones are registered for this video.
                    adManager.clearRewardCallbacks();
                    adManager.showRewardedVideo(PuzzleListActivity.this, coinsToAward, new AdManager.RewardCallback() {
                        @Override
                        public void onRewarded() {
                            Utility.logDebug(TAG, "playRewardVideo -> onWatched");
                            onRewardVideoFinished(coinsToAward, true);
                        }

                        @Override
                        public void onClosed() {
                            Utility.logDebug(TAG, "playRewardVideo -> onClosed");
                            // Closing the video rewrites the daily dialog into its no-video form
                            // offering 50 coins. The dialog is not dismissed here.
                            adManager.clearRewardCallbacks();
                            if (dailyRewardDialog != null) {
                                dailyRewardDialog.reset();
                                dailyRewardDialog.hidePrimaryButton();
                                dailyRewardDialog.hideCancelButton();

                                String message = getResources().getString(R.string.daily_reward_message_no_video);
                                // The placeholder is wrapped in a colour tag before it is
                                // replaced, so the number shows coloured: XX becomes <font
                                // color=#fad100>50</font>. Newlines become <br /> for HTML
                                // display.
                                message = message.replace("XX", "<font color=#fad100>XX</font>").replace("\n", "<br />");
                                message = message.replace("XX", String.valueOf(50));
                                dailyRewardDialog.setMessage(message);
                            }
                            rewardVideoInProgress = false;
                        }

                        @Override
                        public void onError(Exception e) {
                            Utility.logDebug(TAG, "playRewardVideo -> onError");
                            onRewardVideoFinished(coinsToAward, false);
                        }
                    });
                } else {
                    Utility.logDebug(TAG, "playRewardVideo -> not ready");
                    onRewardVideoFinished(coinsToAward, false);
                }
            } else {
                Utility.logDebug(TAG, "playRewardVideo -> not ready");
                onRewardVideoFinished(coinsToAward, false);
            }
        } catch (Exception ex) {
            Utility.getExceptionMessage(ex);
        }
    }

    /**
     * Shows an interstitial only when the launching Intent carries showInterstitialAd = true, the
     * user is not ad-free, and the ad manager reports an ad that is both ready and due.
     */
    private void maybeShowInterstitial(Bundle extras) {
        try {
            if (extras != null) {
                if (extras.get("showInterstitialAd") != null) {
                    boolean showInterstitialAd = extras.getBoolean("showInterstitialAd", false);
                    if (showInterstitialAd) {
                        if (!PuzzleListDatabase.getInstance(PuzzleListActivity.this).isAdFree()) {
                            if (adManager != null && adManager.isInterstitialReady() && adManager.shouldShowInterstitial()) {
                                adManager.showInterstitial(this, null);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Utility.getExceptionMessage(ex);
        }
    }

    /**
     * Shown when coins plus stars is positive, but only the coins appear in the message and are
     * credited. For example, with 0 coins and 5 stars the dialog opens, yet Positive credits
     * nothing, because showCoinReward ignores amounts of 0.
     */
    private boolean showRemoteRewardDialog(String notificationSrc, final int rewardCoins, final int rewardStars) {
        boolean hasDisplayedDialog = false;
        if (notificationSrc != null && (rewardCoins + rewardStars) > 0) {
            hasDisplayedDialog = true;
            String title = getResources().getString(R.string.remote_reward_notification_title);
            String message = getResources().getString(R.string.remote_reward_notification_desc);
            message = message.replace("XX", "<font color=#fad100>XX</font>").replace("\n", "<br />");
            message = message.replace("XX", String.valueOf(rewardCoins));

            // reset comes first because this one dialog is shared by every notification type.
            notificationDialog.reset();
            notificationDialog.setListener(new NotificationDialog.NotificationDialogListener() {
                @Override
                public void onButtonClick(String button, boolean checked) {
                    if (notificationDialog != null) {
                        if (button.equalsIgnoreCase("Positive")) {
                            showCoinReward(rewardCoins, true, 100, false);
                            // Positive also stores the checked flag as allowLocalNotifications,
                            // and an unchecked flag is logged as a refusal. Any other button only
                            // closes the dialog.
                            PreferenceStore.getInstance(PuzzleListActivity.this).putString("allowLocalNotifications", String.valueOf(checked));
                            if (!checked){
                                Utility.logEvent(PuzzleListActivity.this, "allow_rewardNotification", String.valueOf(checked));

                                Bundle bundle = new Bundle();
                                bundle.putBoolean("allowNotifications", checked);
                                Utility.logEventWithBundle(PuzzleListActivity.this, "own_notification_refused", bundle);
                            }
                        }
                        notificationDialog.dismiss();
                    }
                }

                @Override
                public void onDismiss() {

                }
            });
            notificationDialog.setIcon(R.drawable.ic_reward_with_star_white_48dp);
            notificationDialog.setTitle(title);
            notificationDialog.setDescription(message);
            notificationDialog.setPositiveButton(R.string.collect_reward, R.drawable.ic_reward_with_star_gold_48dp);
            notificationDialog.setNegativeButton(R.string.cancel, R.drawable.ic_clear_white_48dp);

            notificationDialog.initViews();
            notificationDialog.applyStyle();
            notificationDialog.applyBehavior();
            notificationDialog.show();

            // The sound plays as the dialog opens, before anything is collected.
            playSound(25L, "reward_granted");
        }
        return hasDisplayedDialog;
    }

    /**
     * hasActiveReturningReward here holds the hasActiveRewardBooster preference. The dialog needs
     * exactly one booster and that preference false. Positive sets the preference to true, so a
     * later booster notification opens no dialog and returns false.
     */
    private boolean showBoosterRewardDialog(String notificationSrc, int rewardBooster) {
        boolean hasDisplayedDialog = false;
        boolean hasActiveReturningReward = PreferenceStore.getInstance(PuzzleListActivity.this).getBoolean("hasActiveRewardBooster", false);
        if (notificationSrc != null && rewardBooster == 1 && !hasActiveReturningReward) {
            hasDisplayedDialog = true;
            String title = getResources().getString(R.string.booster_notification_title);
            String message = getResources().getString(R.string.booster_notification_desc);

            notificationDialog.reset();
            notificationDialog.setListener(new NotificationDialog.NotificationDialogListener() {
                @Override
                public void onButtonClick(String button, boolean checked) {
                    if (notificationDialog != null) {
                        if (button.equalsIgnoreCase("Positive")) {
                            PreferenceStore.getInstance(PuzzleListActivity.this).putString("hasActiveRewardBooster", String.valueOf(true));
                            PreferenceStore.getInstance(PuzzleListActivity.this).putString("allowLocalNotifications", String.valueOf(checked));
                            if (!checked){
                                Utility.logEvent(PuzzleListActivity.this, "allow_rewardNotification", String.valueOf(checked));

                                Bundle bundle = new Bundle();
                                bundle.putBoolean("allowNotifications", checked);
                                Utility.logEventWithBundle(PuzzleListActivity.this, "own_notification_refused", bundle);
                            }
                            // The booster effects start 100 ms after Positive; this path credits
                            // no coins.
                            showBoosterReward(100);
                        }
                        notificationDialog.dismiss();
                    }
                }

                @Override
                public void onDismiss() {

                }
            });
            notificationDialog.setIcon(R.drawable.ic_reward_with_star_white_48dp);
            notificationDialog.setTitle(title);
            notificationDialog.setSubtitle(message);
            notificationDialog.setPositiveButton(R.string.collect_reward, R.drawable.ic_reward_with_star_gold_48dp);
            notificationDialog.setNegativeButton(R.string.cancel, R.drawable.ic_clear_white_48dp);

            notificationDialog.initViews();
            notificationDialog.applyStyle();
            notificationDialog.applyBehavior();
            notificationDialog.show();

            playSound(25L, "reward_granted");
        }
        return hasDisplayedDialog;
    }

    /**
     * Same flow as the remote reward dialog but with the stage-1 title and text. It is shown when
     * coins plus stars is positive, and Positive credits only the coins.
     */
    private boolean showStage1RewardDialog(String notificationSrc, final int rewardCoins, final int rewardStars) {
        boolean hasDisplayedDialog = false;
        if (notificationSrc != null && (rewardCoins + rewardStars) > 0) {
            hasDisplayedDialog = true;
            String title = getResources().getString(R.string.stage1_notification_title);
            String message = getResources().getString(R.string.stage1_notification_desc);
            message = message.replace("XX", "<font color=#fad100>XX</font>").replace("\n", "<br />");
            message = message.replace("XX", String.valueOf(rewardCoins));

            notificationDialog.reset();
            notificationDialog.setListener(new NotificationDialog.NotificationDialogListener() {
                @Override
                public void onButtonClick(String button, boolean checked) {
                    if (notificationDialog != null) {
                        if (button.equalsIgnoreCase("Positive")) {
                            showCoinReward(rewardCoins, true, 100, false);
                            PreferenceStore.getInstance(PuzzleListActivity.this).putString("allowLocalNotifications", String.valueOf(checked));
                            if (!checked){
                                Utility.logEvent(PuzzleListActivity.this, "allow_rewardNotification", String.valueOf(checked));

                                Bundle bundle = new Bundle();
                                bundle.putBoolean("allowNotifications", checked);
                                Utility.logEventWithBundle(PuzzleListActivity.this, "own_notification_refused", bundle);
                            }
                        }
                        notificationDialog.dismiss();
                    }
                }

                @Override
                public void onDismiss() {

                }
            });
            notificationDialog.setIcon(R.drawable.ic_reward_with_star_white_48dp);
            notificationDialog.setTitle(title);
            notificationDialog.setDescription(message);
            notificationDialog.setPositiveButton(R.string.collect_reward, R.drawable.ic_reward_with_star_gold_48dp);
            notificationDialog.setNegativeButton(R.string.cancel, R.drawable.ic_clear_white_48dp);

            notificationDialog.initViews();
            notificationDialog.applyStyle();
            notificationDialog.applyBehavior();
            notificationDialog.show();

            playSound(25L, "reward_granted");
        }
        return hasDisplayedDialog;
    }

    /**
     * Shown when booster, coins and stars together are positive. Positive credits the coins after
     * 100 ms, sets hasActiveRewardBooster, and plays the booster effects at 450 ms, after the coin
     * message.
     */
    private boolean showStage2RewardDialog(String notificationSrc, int rewardBooster, final int rewardCoins, final int rewardStars) {
        boolean hasDisplayedDialog = false;
        if (notificationSrc != null && (rewardBooster + rewardCoins + rewardStars) > 0) {
            hasDisplayedDialog = true;
            String title = getResources().getString(R.string.stage2_notification_title);
            String message = getResources().getString(R.string.stage2_notification_desc);
            message = message.replace("XX", "<font color=#fad100>XX</font>").replace("\n", "<br />");
            message = message.replace("XX", String.valueOf(rewardCoins));
            // Every occurrence of the word Booster in the text gets the same colour as the amount.
            message = message.replace("Booster", "<font color=#fad100>Booster</font>");

            notificationDialog.reset();
            notificationDialog.setListener(new NotificationDialog.NotificationDialogListener() {
                @Override
                public void onButtonClick(String button, boolean checked) {
                    if (notificationDialog != null) {
                        if (button.equalsIgnoreCase("Positive")) {
                            showCoinReward(rewardCoins, true, 100, false);
                            PreferenceStore.getInstance(PuzzleListActivity.this).putString("hasActiveRewardBooster", String.valueOf(true));
                            PreferenceStore.getInstance(PuzzleListActivity.this).putString("allowLocalNotifications", String.valueOf(checked));
                            if (!checked){
                                Utility.logEvent(PuzzleListActivity.this, "allow_rewardNotification", String.valueOf(checked));

                                Bundle bundle = new Bundle();
                                bundle.putBoolean("allowNotifications", checked);
                                Utility.logEventWithBundle(PuzzleListActivity.this, "own_notification_refused", bundle);
                            }
                            showBoosterReward(450);
                        }
                        notificationDialog.dismiss();
                    }
                }

                @Override
                public void onDismiss() {

                }
            });
            notificationDialog.setIcon(R.drawable.ic_reward_with_star_white_48dp);
            notificationDialog.setTitle(title);
            notificationDialog.setDescription(message);
            notificationDialog.setPositiveButton(R.string.collect_reward, R.drawable.ic_reward_with_star_gold_48dp);
            notificationDialog.setNegativeButton(R.string.cancel, R.drawable.ic_clear_white_48dp);

            notificationDialog.initViews();
            notificationDialog.applyStyle();
            notificationDialog.applyBehavior();
            notificationDialog.show();

            playSound(25L, "reward_granted");
        }
        return hasDisplayedDialog;
    }

    /**
     * Shows a plain text message with only a cancel button. It needs a non-null title and body and
     * a non-empty body, and an empty title falls back to the info string.
     */
    private boolean showMessageDialog(String msgTitle, String msgBody) {
        boolean hasDisplayedDialog = false;
        if (msgTitle != null && msgBody != null) {
            if (msgBody.length() > 0 && notificationDialog != null) {
                hasDisplayedDialog = true;
                String title = msgTitle;
                if (title.length() == 0) {
                    title = getResources().getString(R.string.info);
                }

                notificationDialog.reset();
                notificationDialog.setListener(new NotificationDialog.NotificationDialogListener() {
                    @Override
                    public void onButtonClick(String button, boolean checked) {
                        if (notificationDialog != null) {
                            notificationDialog.dismiss();
                        }
                    }

                    @Override
                    public void onDismiss() {

                    }
                });

                notificationDialog.setIcon(R.drawable.ic_info_white_48dp);
                notificationDialog.setTitle(title);
                notificationDialog.setSubtitle(msgBody);
                notificationDialog.setNegativeButton(R.string.cancel, R.drawable.ic_clear_white_48dp);
                notificationDialog.applyStyle();
                notificationDialog.hideAction();

                notificationDialog.show();
            }
        }
        return hasDisplayedDialog;
    }

    /**
     * Offers at most one prompt per call. In order it tries the first-run welcome hint, the rate
     * prompt or in-app review, the share prompt, the login hint, the challenge hint and the iOS
     * announcement. Each of the earlier branches returns once it has shown something.
     */
    private void maybeShowPromptDialogs() {
        try {
            boolean canRate = PreferenceStore.getInstance(PuzzleListActivity.this).getBoolean("askUserToRate", true);
            boolean canShare = PreferenceStore.getInstance(PuzzleListActivity.this).getBoolean("askUserToShare", true);
            int counter = PreferenceStore.getInstance(PuzzleListActivity.this).getInt("appUsageCounter", 0);

            long lastSharedTime = PreferenceStore.getInstance(PuzzleListActivity.this).getLong("LastSharedTime", 0);
            long lastRateTime = PreferenceStore.getInstance(PuzzleListActivity.this).getLong("LastRateTime", 0);
            long lastPeriodicDialogTime = PreferenceStore.getInstance(PuzzleListActivity.this).getLong("lastPeriodicDialogTime", 0);
            // Milliseconds since the last rate, share or announcement prompt. With no record yet
            // it equals the current time, which passes any threshold below.
            long timePassedSinceLastPeriodicDialog = new Date().getTime() - lastPeriodicDialogTime;

            // The welcome hint is tied to the first row. It needs position 0 visible, a section
            // holder at that position, and an item holder for that section's first item.
            if (counter <= 1 && layoutManager != null && puzzleListView != null) {
                boolean seenStartPlayingWelcomeHint = PreferenceStore.getInstance(PuzzleListActivity.this).getBoolean("startPlayingWelcomeHintSeen", false);
                if(!seenStartPlayingWelcomeHint) {
                    int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                    if (firstVisibleItemPosition == 0) {
                        RecyclerView.ViewHolder holder = puzzleListView.findViewHolderForAdapterPosition(firstVisibleItemPosition);
                        if (holder instanceof PuzzleSectionViewHolder) {
                            PuzzleItemViewHolder itemHolder = ((PuzzleSectionViewHolder) holder).getItemHolder(0);
                            if (itemHolder != null) {
                                if (itemHolder.itemView != null) {           // Puzzle List view populated with first item
                                    // busyDelay is 50 ms when the item's loading placeholder is
                                    // visible and 550 ms otherwise.
                                    long busyDelay = itemHolder.isLoadingPlaceholderVisible() ? 50L : 550L;
                                    boolean showStartPlayingWelcomeHint = showWelcomeHint(itemHolder.itemView, busyDelay, 4500L);
                                    if (showStartPlayingWelcomeHint) {
                                        // The hint is marked as seen only when showWelcomeHint
                                        // reports that it was shown, so an attempt that did not
                                        // show is tried again on a later call.
                                        PreferenceStore.getInstance(PuzzleListActivity.this).putString("startPlayingWelcomeHintSeen", String.valueOf(true));
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Five hours is 18,000,000 ms. Example: with counter 10 and rating allowed, 10 % 5 ==
            // 0 selects the rate branch. Counter 14 with a past share, or 7 with none, selects the
            // share branch when rating is off or not due.
            if (timePassedSinceLastPeriodicDialog > (5 * 60 * 60 * 1000L) && counter > 4) {
                if (canRate) {
                    if (counter % 5 == 0) {
                        // With no LastRateTime recorded, the app's own rate dialog opens; this
                        // method reads LastRateTime but does not write it. Otherwise a Play in-app
                        // review is tried, and only a started request counts as shown.
                        if (lastRateTime == 0) {
                            if (rateUsDialog != null && homeActivity != null) {
                                PreferenceStore.getInstance(PuzzleListActivity.this).putString("lastPeriodicDialogTime", String.valueOf(new Date().getTime()));
                                rateUsDialog.show();
                            }
                            // Returns even when the rate dialog or homeActivity is missing, so no
                            // later prompt is tried on that call.
                            return;
                        } else {
                            // When no review is requested, the share check below still gets its
                            // turn.
                            boolean appReviewRequested = requestInAppReview();
                            if (appReviewRequested) {
                                return;
                            }
                        }
                    }
                }

                if (canShare) {
                    // Sharing is asked on every 7th count until LastSharedTime is set, then on
                    // every 14th.
                    if ((lastSharedTime == 0 && counter % 7 == 0) || (lastSharedTime > 0 && counter % 14 == 0)) {
                        if (shareUsDialog != null && homeActivity != null) {
                            PreferenceStore.getInstance(PuzzleListActivity.this).putString("lastPeriodicDialogTime", String.valueOf(new Date().getTime()));
                            shareUsDialog.show();
                        }
                        return;
                    }
                }
            }

            if (database != null) {
                // Offered only to users who are not logged in and either hold more than 4500 coins
                // or are ad-free. It is shown at most three times and only on even counters, and
                // only hints that showPleaseLoginHint reports as shown are counted.
                if (!database.isLoggedIn() && (database.getTotalCoins() > 4500.00 || database.isAdFree())) {
                    int loginHintCount = PreferenceStore.getInstance(PuzzleListActivity.this).getInt("please_login_hint_count", 0);
                    if (loginHintCount < 3 && counter % 2 == 0 && showPleaseLoginHint(150L, 5000L)) {
                        PreferenceStore.getInstance(PuzzleListActivity.this).putString("please_login_hint_count", String.valueOf(loginHintCount + 1));
                        return;
                    }
                }
            }

            if (database != null) {
                if (counter > 5) {
                    int playerLevel = database.getHistoryItems().size();
                    int readyForChallengeHintCount = PreferenceStore.getInstance(PuzzleListActivity.this).getInt("readyForChallengeHintCount", 0);
                    // playerLevel is the number of history items. The challenge hint needs more
                    // than 25 of them, a counter above 5, and fewer than three earlier showings.
                    if (readyForChallengeHintCount < 3 && playerLevel > 25 && showChallengeHint(450L, 5000L)) {
                        PreferenceStore.getInstance(PuzzleListActivity.this).putString("readyForChallengeHintCount", String.valueOf(readyForChallengeHintCount + 1));
                        return;
                    }
                }
            }

            if(database != null){
                if (counter > 10) {
                    // The announcement needs an even counter above 10, five hours since the last
                    // periodic prompt, the showIosAnnouncement flag, fewer than two showings, and
                    // more than three days (259,200,000 ms) since the last one. All three records
                    // are written before the dialog is shown.
                    if (timePassedSinceLastPeriodicDialog > (5 * 60 * 60 * 1000L) && iosAnnouncementDialog != null && homeActivity != null) {
                        if (counter % 2 == 0) {
                            boolean canShowIosAnnouncement = PreferenceStore.getInstance(PuzzleListActivity.this).getBoolean("showIosAnnouncement", false);
                            int seenIosAnnouncementCount = PreferenceStore.getInstance(PuzzleListActivity.this).getInt("seenIosAnnouncementCount", 0);
                            long lastIosAnnouncementTime = PreferenceStore.getInstance(PuzzleListActivity.this).getLong("lastIosAnnouncementTime", 0);
                            long timeDiffIos = new Date().getTime() - lastIosAnnouncementTime;
                            if (canShowIosAnnouncement && seenIosAnnouncementCount < 2 && timeDiffIos > (3 * 24 * 60 * 60 * 1000L)) {
                                PreferenceStore.getInstance(PuzzleListActivity.this).putString("seenIosAnnouncementCount", String.valueOf(seenIosAnnouncementCount + 1));
                                PreferenceStore.getInstance(PuzzleListActivity.this).putString("lastPeriodicDialogTime", String.valueOf(new Date().getTime()));
                                PreferenceStore.getInstance(PuzzleListActivity.this).putString("lastIosAnnouncementTime", String.valueOf(new Date().getTime()));

                                iosAnnouncementDialog.show();
                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {
            Utility.getExceptionMessage(ex);
        }
    }

    /**
     * Opens the category screen for an item that has sub-items and passes the item as JSON; this
     * activity is not finished.
     */
    private void openCategory(ShopItem selected) {
        final Intent intent = new Intent(this, PuzzleCategoryActivity.class);
        intent.putExtra("PuzzleListSectionItem", selected.toJsonString());

        clearImageCache();
        startActivity(intent);
        overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
    }

    /**
     * onPlay reaches this only when the item is favorited or free, so the check passes there. For
     * a priced item that is not favorited it does nothing.
     */
    private void showPuzzleOptions(ShopItem selected) {
        if (selected.isFavorited(true) || selected.getPrice() == 0) {
            puzzleOptionsDialog.bindPuzzle(selected);
            puzzleOptionsDialog.show();
        }
    }

    /**
     * Re-checks isGamePaused, then binds that item to the options dialog and shows it.
     */
    private void showPuzzleOptionsIfAvailable(ShopItem selected) {
        if (selected.isGamePaused()) {
            puzzleOptionsDialog.bindPuzzle(selected);
            puzzleOptionsDialog.show();
        }
    }

    private void openHistory() {
        final Intent intent = new Intent(this, PuzzleHistoryActivity.class);
        clearImageCache();
        startActivity(intent);
        overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
    }

    /**
     * Uses the opposite of the showPuzzleOptions condition, so only priced items that are not
     * favorited reach the purchase dialog. A short toast with the item name appears before the
     * dialog opens.
     */
    private void showPurchaseDialog(ShopItem selected) {
        if (!selected.isFavorited(true) && selected.getPrice() > 0) {
            Toast.makeText(PuzzleListActivity.this, "showPuzzlePurchaseDialog -> " + selected.getName(), Toast.LENGTH_SHORT).show();

            // Remembered for onPurchased, which stores a zero-priced clone of this item.
            purchaseItem = selected;
            purchaseDialog.preparePurchase(selected.getPrice(), R.string.purchase_this_puzzle, false);
            purchaseDialog.show();
        }
    }

    /**
     * Passes only the section's UUID to the section screen; this activity is not finished.
     */
    private void openSection(PuzzleListSection selected) {

        final Intent intent = new Intent(this, PuzzleSectionActivity.class);
        intent.putExtra("SectionUUID", selected.getUuid());
        clearImageCache();
        startActivity(intent);
        overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
    }

    /**
     * Consumes the active returning reward and shows the daily reward dialog. Clearing
     * hasActiveReturningReward and storing both the elapsed-realtime and wall-clock offer times
     * restarts the interval that checkReturningReward measures. The layout depends on whether a
     * rewarded video is ready: with one, both the 50-coin and the 100-coin offers are set up;
     * without one, only the 50-coin collect remains.
     */
    private void showReturningRewardDialog(boolean canCancelDialog) {
        try {
            if (dailyRewardDialog != null) {
                // Both callers pass false, so outside touches do not cancel the dialog. Passing
                // true would leave whatever setting the dialog already had.
                if (!canCancelDialog) {
                    dailyRewardDialog.setCanceledOnTouchOutside(false);
                }

                PreferenceStore.getInstance(PuzzleListActivity.this).putString("hasActiveReturningReward", String.valueOf(false));
                PreferenceStore.getInstance(PuzzleListActivity.this).putString("LastReturningRewardOfferTime", String.valueOf(SystemClock.elapsedRealtime()));
                PreferenceStore.getInstance(PuzzleListActivity.this).putString("LastReturningRewardOfferTimeAlt", String.valueOf(new Date().getTime()));

                if (adManager.isRewardedVideoReady()) {
                    String message = getResources().getString(R.string.daily_reward_message_with_video);
                    message = message.replace("XX", "<font color=#fad100>XX</font>").replace("YY", "<font color=#fad100>YY</font>").replace("\n", "<br />");
                    // Both placeholders are coloured before substitution, so XX shows 50 and YY
                    // shows 100, each inside a font tag.
                    message = message.replace("XX", String.valueOf(50)).replace("YY", String.valueOf(100));

                    String description = "<font color=#fae85d>" + getResources().getString(R.string.daily_reward_return_interval);
                    // The return interval in hours fills the description; with 24 hours, XX
                    // becomes 24.
                    description = description.replace("XX", String.valueOf(RewardTiming.getReturnIntervalHours(PuzzleListActivity.this))) + "</font>";
                    String collectXXCoinsMessageBtnNegative = getResources().getString(R.string.collect_xx_coins);
                    collectXXCoinsMessageBtnNegative = collectXXCoinsMessageBtnNegative.replace("XX", String.valueOf(50));
                    String collectXXCoinsMessageBtnPositive = getResources().getString(R.string.collect_xx_coins);
                    collectXXCoinsMessageBtnPositive = collectXXCoinsMessageBtnPositive.replace("XX", String.valueOf(100));

                    dailyRewardDialog.setPrimaryButton(R.drawable.ic_ad_play_white_48dp, collectXXCoinsMessageBtnPositive);
                    dailyRewardDialog.setSecondaryButton(R.drawable.ic_one_coin_stacks_alt_48dp, collectXXCoinsMessageBtnNegative);

                    dailyRewardDialog.setCancelButton(R.drawable.ic_clear_white_48dp, R.string.cancel);
                    dailyRewardDialog.setMessage(message);
                    dailyRewardDialog.setDescription(description);
                    dailyRewardDialog.hideExtra();

                    // After the labels are set, the primary, secondary and cancel buttons are
                    // hidden and showVideoOffer is called, so showVideoOffer decides what stays
                    // visible.
                    dailyRewardDialog.hidePrimaryButton();
                    dailyRewardDialog.showVideoOffer();

                    dailyRewardDialog.hideSecondaryButton();
                    dailyRewardDialog.hideCancelButton();

                    logRewardedVideoStat("rewarded_video_stats", "dailyRVideo_ready");
                } else {
                    String message = getResources().getString(R.string.daily_reward_message_no_video);
                    message = message.replace("XX", "<font color=#fad100>XX</font>").replace("\n", "<br />");
                    message = message.replace("XX", String.valueOf(50));
                    String description = "<font color=#fae85d>" + getResources().getString(R.string.daily_reward_return_interval);
                    description = description.replace("XX", String.valueOf(RewardTiming.getReturnIntervalHours(PuzzleListActivity.this))) + "</font>";

                    dailyRewardDialog.setPrimaryButton(R.drawable.ic_ad_play_white_48dp, R.string.collect_more_reward);
                    dailyRewardDialog.setSecondaryButton(R.drawable.ic_puzzle_gold_coin_48dp, R.string.collect_reward);
                    dailyRewardDialog.setCancelButton(R.drawable.ic_clear_white_48dp, R.string.cancel);
                    dailyRewardDialog.setMessage(message);
                    dailyRewardDialog.setDescription(description);

                    // In the no-video layout, reset is called after the texts are set, and only
                    // the secondary button, the 50-coin collect, is left visible.
                    dailyRewardDialog.reset();
                    dailyRewardDialog.hidePrimaryButton();
                    dailyRewardDialog.hideCancelButton();
                }

                // Cleared before the dialog is shown, so its Positive button can start a video
                // even if an earlier attempt never reported back.
                rewardVideoInProgress = false;
                dailyRewardDialog.show();
                playSound(25L, "reward_granted");
            }
        } catch (Exception ex) {
            Utility.getExceptionMessage(ex);
        }
    }

    /**
     * If the crop screen has recorded a permission denial and the permission is still not granted,
     * only a log line is written and nothing opens. Otherwise the crop screen starts 300 ms later
     * with the image source, a fresh random UUID for the image, and the price.
     */
    private void openCropActivity(String actionCallback, final int actionPrice) {
        if (CropImageActivity.permissionDenied && !PermissionHelper.hasPermission(PuzzleListActivity.this, 13446)) {
            Utility.logInfo(TAG, "StorageReadPermission Missing!");
        } else {
            final Intent intent = new Intent(this, CropImageActivity.class);
            intent.putExtra("imageSource", actionCallback);
            intent.putExtra("imageUUID", UUID.randomUUID().toString());
            intent.putExtra("actionPrice", actionPrice);
            handler.postDelayed(new Runnable() {
                public void run() {
                    clearImageCache();
                    startActivity(intent);
                    overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
                }
            }, 300);
        }
    }

    //tells us if actually requested for in app review!
    private boolean requestInAppReview() {
        // Returns true as soon as the review request has started, before its result is known, and
        // inAppReviewCounter is raised only when the launched flow completes. It needs API 21 or
        // later, allowInAppReview true (the default is false) and a counter of 0, so after one
        // completed flow no review is requested again.
        boolean requestedInAppReview = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                final int inAppReviewCounter = PreferenceStore.getInstance(PuzzleListActivity.this).getInt("inAppReviewCounter", 0);
                boolean allowInAppReview = PreferenceStore.getInstance(PuzzleListActivity.this).getBoolean("allowInAppReview", false);
                if (allowInAppReview && inAppReviewCounter == 0) {
                    final ReviewManager manager = ReviewManagerFactory.create(PuzzleListActivity.this);
                    if (manager != null) {
                        Task<ReviewInfo> request = manager.requestReviewFlow();
                        if (request != null) {
                            request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                                @Override
                                public void onComplete(Task<ReviewInfo> request) {
                                    try {
                                        if (request != null) {
                                            if (request.isSuccessful()) {
                                                Utility.logInfo(TAG, "ReviewManager request isSuccessful: true");
                                                ReviewInfo reviewInfo = request.getResult();
                                                if (reviewInfo != null) {
                                                    // The review flow is launched only from a successful
                                                    // request that carries a ReviewInfo. A failed
                                                    // request is only logged, and the counter stays at
                                                    // 0.
                                                    final Task<Void> flow = manager.launchReviewFlow(PuzzleListActivity.this, reviewInfo);
                                                    if (flow != null) {
                                                        flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                                                            @Override
                                                            public void onComplete(Task<Void> reviewFlowResult) {
                                                                Utility.logInfo(TAG, "ReviewManager ReviewFlow onComplete");
                                                                PreferenceStore.getInstance(PuzzleListActivity.this).putString("inAppReviewCounter", String.valueOf(inAppReviewCounter + 1));
                                                            }
                                                        });
                                                    }
                                                }
                                            } else {
                                                Utility.logInfo(TAG, "ReviewManager request isSuccessful: false");
                                            }
                                        }
                                    } catch (Exception ex) {
                                        Utility.getExceptionMessage(ex);
                                    }
                                }
                            });
                        }
                        requestedInAppReview = true;
                    }
                }
            } catch (Exception ex) {
                Utility.getExceptionMessage(ex);
            }
        }
        return requestedInAppReview;
    }

    @Override
    public void onSectionClick(PuzzleListSection selected) {
        playSound(50L, "button_click");

        // This fixed section UUID opens the history screen; any other section opens the section
        // screen. The click sound plays first in both cases.
        if (selected.getUuid().equalsIgnoreCase("E777052E-BE76-49E8-B994-5A06544D138B")) {
            openHistory();
        } else {
            openSection(selected);
        }
    }

    @Override
    public void onDelete(ShopItem selected) {
        final ShopItem item = selected;
        // Only deletable items get a confirmation. The dialog is built lazily and set to null
        // after a button press or dismissal, so each delete normally builds a new one whose
        // listener captures that call's item. A dialog reused while still set keeps the item it
        // was built with.
        if (item.isDeletable() && database != null) {

            if (deleteConfirmDialog == null) {
                deleteConfirmDialog = new MessageDialog(PuzzleListActivity.this, true, new MessageDialog.MessageDialogListener() {
                    @Override
                    public void onButtonClick(String button) {
                        if (deleteConfirmDialog != null) {
                            if (button.equalsIgnoreCase("Positive")) {
                                // Positive removes the item by UUID from every list in the
                                // database.
                                database.removeFromAllLists(item.getUuid());
                            }
                            deleteConfirmDialog.dismiss();
                            deleteConfirmDialog = null;
                        }
                    }

                    @Override
                    public void onDismiss() {
                        deleteConfirmDialog = null;
                    }

                });
            }
            deleteConfirmDialog.configure(R.string.please_confirm, R.drawable.ic_highlight_off_white_48dp, R.string.agree_to_delete_list_item, R.string.yes_sure, R.drawable.ic_check_gold_48dp, R.string.cancel, R.drawable.ic_clear_white_48dp, -1, -1);
            deleteConfirmDialog.show();
        }
    }

    @Override
    public void onItemChanged(final int index, final int count) {
        // Only index is forwarded and count is unused, so a change covering several items
        // refreshes only the row at index. On a device Utility flags as known-buggy, a message
        // naming the call is shown first.
        try {
            if (database != null && adapter != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (Utility.isKnownBuggyDevice()) {
                                showMessage("notifyItemChanged");
                            }
                            Utility.logDebug(TAG, "onSectionChanged " + String.valueOf(index));
                            adapter.notifyItemChanged(index);
                        } catch (Exception ex) {
                            Utility.getExceptionMessage(ex);
                        }
                    }
                });
            }
        } catch (Exception ex) {
            Utility.getExceptionMessage(ex);
        }
    }

    @Override
    public void onItemRemoved(final int index, final int count) {
        // Like onItemChanged, this reports only the single row at index as removed, whatever count
        // says.
        try {
            if (database != null && adapter != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (Utility.isKnownBuggyDevice()) {
                                showMessage("notifyItemRemoved");
                            }
                            Utility.logDebug(TAG, "notifyItemRemoved " + String.valueOf(index));
                            adapter.notifyItemRemoved(index);
                        } catch (Exception ex) {
                            Utility.getExceptionMessage(ex);
                        }
                    }
                });
            }
        } catch (Exception ex) {
            Utility.getExceptionMessage(ex);
        }
    }

    @Override
    public void onBackPressed() {

        // When Utility.adjustForScopedStorage(true) is false and homeActivity exists, back
        // navigation goes to homeActivity and the default handling is skipped. Otherwise the
        // normal back behaviour runs.
        if(!Utility.adjustForScopedStorage(true)) {
            if (homeActivity != null) {
                homeActivity.navigateBack(false, true);
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the base activity is not ready, the method returns before the layout is set, so no
        // data is loaded at all.
        if (!isReady()) {
            return;
        }

        super.setContentView(R.layout.activity_puzzle_list);
        super.setTitleRes(R.string.app_name);
        super.setTitleImage(R.drawable.ic_puzzle_piece_crown_cut_out_alt);

        // Loading starts 300 ms after the layout and title are set.
        handler.postDelayed(new Runnable() {
            public void run() {
                // handleNotification and maybeShowInterstitial read notification and
                // interstitial flags from the extras of the launching Intent.
                initAndLoadData(getIntent().getExtras());
            }
        }, 300);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removing all callbacks cancels every task still queued, such as setupRecyclerView, the
        // prompt timers and the reward dialogs, so none of them runs after destruction.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (billingHelper != null) {
            billingHelper.release();
            billingHelper = null;
        }
        if (adManager != null) {
            adManager.clearRewardCallbacks();
            adManager = null;
        }
        if (database != null) {
            // Detaching the listener stops the database singleton from calling back into this
            // activity.
            database.setListener(null);
            database = null;
        }

        clearImageCache();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The list is reloaded on each resume while its daily timestamp is more than 12 hours off.
        if (isPuzzleListStale()) {
            reloadData();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void showSectionPicker() {
        // A new picker is built on every call. A null selection only clears the field and does not
        // dismiss the picker.
        sectionPickerDialog = new PuzzleSectionPickerDialog(PuzzleListActivity.this, new PuzzleSectionPickerDialog.PuzzleSectionPickerListener() {
            @Override
            public void onItemSelected(final PuzzleSectionItem sortby) {
                if (sortby != null && adapter != null) {
                    // Sorting is posted to the handler, on the main thread that binds the
                    // adapter's rows. onListReset then posts the adapter refresh. The picker is
                    // dismissed 250 ms later whatever the sort outcome.
                    handler.post(new Runnable() {
                        public void run() {
                            try {
                                adapter.applySortOrder(sortby);
                                onListReset();
                            } catch (Exception ex) {
                                Utility.getExceptionMessage(ex);
                            }
                        }
                    });
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (sectionPickerDialog != null) {
                                sectionPickerDialog.dismiss();
                            }
                        }
                    }, 250);
                } else {
                    sectionPickerDialog = null;
                }
            }
        });
        sectionPickerDialog.show();
    }

    @Override
    public void onItemAdded(final int index, final int count) {
        // Like onItemChanged, this reports only the single row at index as inserted, whatever
        // count says.
        try {
            if (database != null && adapter != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (Utility.isKnownBuggyDevice()) {
                                showMessage("notifyItemInserted");
                            }
                            Utility.logDebug(TAG, "onSectionAdded " + String.valueOf(index));
                            adapter.notifyItemInserted(index);
                        } catch (Exception ex) {
                            Utility.getExceptionMessage(ex);
                        }
                    }
                });
            }
        } catch (Exception ex) {
            Utility.getExceptionMessage(ex);
        }
    }

    /**
     * Handles a tap on an item. An item with sub-items opens its category. Otherwise the checks
     * run in order: a paused game reopens its options, a call to action goes to the crop screen, a
     * priced item that is not favorited opens the purchase dialog, and everything else opens the
     * options dialog to start play.
     */
    @Override
    public void onPlay(ShopItem selected) {
        if (selected.getSubItems().size() == 0) {
            if (selected.isGamePaused()) {
                showPuzzleOptionsIfAvailable(selected);
            } else if (selected.getCallToAction().length() > 0) {
                handleCropItem(selected);
            } else if (!selected.isFavorited(true) && selected.getPrice() != 0) {
                showPurchaseDialog(selected);
            } else {
                showPuzzleOptions(selected);
            }
        } else {
            openCategory(selected);
        }
    }

    /**
     * Handles whole-list changes: after a purchase, after a sort, and whenever the database
     * reports one. The adapter then rebinds every row.
     */
    @Override
    public void onListReset() {
        try {
            // Adapter notifications are posted to the handler rather than run here, since this
            // callback can also come from other threads.
            if (database != null && adapter != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (Utility.isKnownBuggyDevice()) {
                                showMessage("notifyDataSetChanged");
                            }
                            Utility.logDebug(TAG, "onMajorChange");
                            adapter.notifyDataSetChanged();
                        } catch (Exception ex) {
                            Utility.getExceptionMessage(ex);
                        }
                    }
                });
            }
        } catch (Exception ex) {
            Utility.getExceptionMessage(ex);
        }
    }



}
