/*
 * Shows the setup dialog for one puzzle: a thumbnail preview, choices of piece style, piece count
 * and rotation, the coin and star reward for the current choice, and buttons to start, continue or
 * delete a saved game. bindPuzzle must run before show, because show returns without showing
 * anything while no ShopItem is bound. Each option group is a list of PieceOption entries that
 * selectOption and bindOptionClick wire to a group listener. That listener updates the shared
 * selection state (puzzleStyle, rotationEnabled and the per-style option fields), recomputes
 * rewards and the cut icon, and switches between the start button and the continue/remove pair
 * depending on whether a saved game exists. Starting or continuing hands the chosen settings to
 * PuzzleActionListener, after a rewarded video when one is ready for a fresh start.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import app.ads.AdManager;
import puzzle.list.PuzzleListDatabase;
import puzzle.list.ShopItem;
import app.util.PreferenceStore;
import lib.app.core.common.util.PuzzleMetrics;
import app.util.Utility;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.modules.DownloadTask;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayActivity;
import tek.games.net.jigsawpuzzle.ui.activities.base.BaseActivity;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.SpeechBubbleView;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.PuzzleBitmapHelper;

/// <summary>
/// PuzzleConfigDialog defines the puzzle config dialog.
/// </summary>
public class PuzzleConfigDialog extends AnimatedDialog
{
    /**
     * Callback to the host that owns this dialog; every start, continue and close goes through it.
     */
    public interface PuzzleActionListener
    {
        /**
         * onlyPause is true when a saved game is continued and false for a fresh start.
         * metadataJsonFilePath is the selected PieceOption key, and the rewards are the values
         * getCoinReward and getStarReward computed when the button was pressed.
         */
        void onStartPuzzle(ShopItem item, boolean onlyPause, boolean useRotation, String metadataJsonFilePath, String puzzleImageFilePath, String puzzleHash, int rewardCoins, int rewardStars);
        /**
         * Raised from both dismiss and cancel, so it can fire more than once for a single close,
         * for example when onStartClick dismisses on bad input.
         */
        void onDismissed();
    }

    /**
     * Receives the chosen entry of one option group after its views have been highlighted.
     */
    public interface OptionSelectionListener
    {
        /**
         * actionBySelf is true only for a user click from bindOptionClick and false for the
         * programmatic selection in selectOption; listeners use it to decide whether to persist
         * the choice, show hints and animate.
         */
        void onSelected(PieceOption selected, boolean actionBySelf);
    }

    /**
     * One selectable entry: the view that shows it, a key, and the rewards it earns with and
     * without rotation. The key is a style name ("classic", "figural", "spiral"), a rotation flag
     * ("true"/"false") or an asset metadata path such as "assets/metaData/7x5.json", depending on
     * the group.
     */
    public class PieceOption
    {
        /**
         * The style and rotation groups pass zeros and -1, so only piece-count entries carry
         * rewards and a preview icon.
         */
        PieceOption(View view, String key, int coins, int stars, int rotatedCoins, int rotatedStars, int iconRes)
        {
            this.view = view;
            this.key = key;
            this.coins = coins;
            this.stars = stars;
            this.rotatedCoins = rotatedCoins;
            this.rotatedStars = rotatedStars;
            this.iconRes = iconRes;
        }

        int getCoins() { return coins; }
        int getRotatedCoins() { return rotatedCoins; }
        int getStars() { return stars; }
        int getRotatedStars() { return rotatedStars; }
        int getIconRes() { return iconRes; }
        String getKey() { return key; }
        View getView() { return view; }

        private View view = null;
        /**
         * Matched case-insensitively by selectOption and getStyleForKey, and used as the metadata
         * path and save-game key for piece-count entries.
         */
        private String key = "";
        private int coins = 0;
        private int stars = 0;
        private int rotatedCoins = 0;
        private int rotatedStars = 0;
        /**
         * -1 means no preview icon; updatePreviewIcon leaves the cut preview unchanged in that
         * case.
         */
        private int iconRes = -1;
    }

    /**
     * Uses true for the third argument, which the other constructor forwards to AnimatedDialog.
     */
    public PuzzleConfigDialog(Context context, PuzzleActionListener listener){
        this(context, listener, true);
    }

    /**
     * The view lookups and option lists are built here, so bindPuzzle can only be called after
     * construction and each dialog instance can be rebound to different puzzles.
     */
    public PuzzleConfigDialog(Context context, PuzzleActionListener listener, boolean canceled){
        super(context, R.layout.dialog_puzzle_config, 250L, canceled, true);
        this.listener = listener;

        // Must run after super so the layout is already inflated and findViewById resolves.
        initViews();
    }

  // <editor-fold defaultstate="collapsed" desc=" Variables ">
    private final Handler handler = new Handler();

    private PuzzleActionListener listener = null;

    /**
     * Set only by the rotation group listener. It picks the rotated reward columns and is part of
     * the saved-game key used by canResumeGame and removeSavedGame.
     */
    private boolean rotationEnabled = false;                    // use rotation
    /**
     * Name of the active style group; getSelectedOption uses it to choose among classicOption,
     * figuralOption and spiralOption.
     */
    private String puzzleStyle = "classic";                     // PuzzleStyle

    /**
     * Each of these holds the last entry chosen in its own group and stays null until that group's
     * setup method has run once.
     */
    private PieceOption classicOption = null;                   // board size for classic puzzle
    private PieceOption figuralOption = null;                   // board size for figural puzzle
    private PieceOption spiralOption = null;                    // board size for spiral puzzle

    /**
     * Read from preferences on each bindPuzzle; when true getCoinReward doubles coins and both
     * booster badges are shown.
     */
    private boolean rewardBoosterActive = false;

    /**
     * The bound item. Nearly every handler returns early or dismisses when this is null.
     */
    private ShopItem puzzle = null;

    /**
     * Only one thumbnail download is kept; fetchThumbnail cancels a running one before starting
     * the next.
     */
    private DownloadTask downloadTask = null;

    /**
     * Set by the ad's onRewarded callback and read in onClosed to decide between starting the
     * puzzle and dismissing.
     */
    private boolean rewardedVideoWatched = false;
    private MessageDialog alignmentDialog = null;
    private MessageDialog removeConfirmDialog = null;
    /**
     * Cached by updateStartButtons, which also picks the ad icon for the start button;
     * startPuzzleWithAd reads this cached value instead of asking again.
     */
    private boolean adReady = false;
    /**
     * Starts at 1 so that showDownloadError's modulo check first passes on the third call.
     */
    private int downloadErrorCount = 1;
    private MessageDialog downloadErrorDialog = null;

    /**
     * Created lazily on the first zoom and reused for later puzzles.
     */
    private ImageViewerDialog zoomDialog = null;
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc=" UI ">
    private ImageView previewImage;
    private ImageView cutPreviewImage;

    private LabelView coinRewardText;
    private LabelView starRewardText;

    private CompositeButton startButton;
    private CompositeButton removeGameButton;
    private CompositeButton continueButton;
    private CompositeButton infoButton;
    private CompositeButton zoomButton;
    private CompositeButton alignmentButton;

    private LinearLayout thumbnailErrorHolder;
    private LinearLayout thumbnailLoadingHolder;
    private RelativeLayout footerHolder;
    private RelativeLayout thumbnailHolder;

    private LabelView pleaseWaitText;
    private LabelView downloadProgressText;

    private LinearLayout pieceCountHolder;
    private LinearLayout classicPieceCountHolder;
    private LinearLayout figuralPieceCountHolder;
    private LinearLayout spiralPieceCountHolder;

    private LinearLayout coinRewardHolder;
    private LinearLayout starRewardHolder;

    private CompositeButton figural265Button;
    private CompositeButton figural445Button;
    private CompositeButton spiral258Button;
    private CompositeButton spiral522Button;
    private CompositeButton rotatingButton;
    private CompositeButton nonRotatingButton;
    private CompositeButton boosterLeftButton;
    private CompositeButton boosterRightButton;

    private SpeechBubbleView speechBubble;

    private LabelView classicStyleLabel;
    private LabelView figuralStyleLabel;
    private LabelView spiralStyleLabel;

    private LabelView pieceCount35Label;
    private LabelView pieceCount70Label;
    private LabelView pieceCount90Label;
    private LabelView pieceCount140Label;
    private LabelView pieceCount266Label;
    private LabelView pieceCount450Label;
    private LabelView pieceCount660Label;

    /**
     * Built once in initViews. The style and rotation lists only drive selection state, while the
     * three piece-count lists carry rewards, icons and metadata paths.
     */
    private List<PieceOption> styleOptions;
    private List<PieceOption> rotationOptions;
    private List<PieceOption> classicOptions;
    private List<PieceOption> figuralOptions;
    private List<PieceOption> spiralOptions;
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc=" Helpers ">
    public void bindPuzzle(ShopItem puzzle) {
        // Runs while the previous puzzle is still in the field, so ad callbacks and banner are
        // cleared for the item being replaced.
        releaseRewardedAd();
        hideOptionalButtons();
        this.puzzle = puzzle;
        // Tapping the thumbnail only does something after a failed load, when the error holder is
        // visible; it resets the preview, counts a failure for showDownloadError and downloads
        // again with error reporting on.
        thumbnailHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (thumbnailErrorHolder.getVisibility() == View.VISIBLE) {
                    resetPreview();
                    showDownloadError();
                    fetchThumbnail(puzzle, true);
                }
            }
        });

        // Empty strings mean "no preference from the puzzle"; each setup method then falls back to
        // its saved preference key, and selectOption falls back to the first entry.
        String activePieceCount = "";
        String activeRotationKey = "";
        String activeClassicPieceCount = "";
        String activeFiguralPieceCount = "";
        String activeSpiralPieceCount = "";

        // A paused game with progress restores its own cut and rotation, so the board the player
        // saved is selected and canResumeGame can find it.
        if (puzzle.isGamePaused() && puzzle.getGameProgress() > 0) {
            activeRotationKey = String.valueOf(puzzle.isGameRotation());
            // gameCut is a metadata path; getStyleForKey maps it back to its group, and an unknown
            // path leaves all keys empty.
            String gameCutGroup = getStyleForKey(puzzle.getGameCut());
            if (gameCutGroup.length() > 0) {
                if (gameCutGroup.equalsIgnoreCase("classic")) {
                    activeClassicPieceCount = puzzle.getGameCut();
                    activePieceCount = "classic";
                } else if (gameCutGroup.equalsIgnoreCase("figural")) {
                    activeFiguralPieceCount = puzzle.getGameCut();
                    activePieceCount = "figural";
                } else {
                    activeSpiralPieceCount = puzzle.getGameCut();
                    activePieceCount = "spiral";
                }
            }
        } else {
            // For a fresh game only the recommended cut is applied and rotation is left empty, so
            // the rotation group falls back to the last saved choice.
            if (puzzle.getRecommendedCut() != null && puzzle.getRecommendedCut().length() > 0) {
                String cutGroup = getStyleForKey(puzzle.getRecommendedCut());
                if (cutGroup.length() > 0) {
                    if (cutGroup.equalsIgnoreCase("classic")) {
                        activeClassicPieceCount = puzzle.getRecommendedCut();
                        activePieceCount = "classic";
                    } else if (cutGroup.equalsIgnoreCase("figural")) {
                        activeFiguralPieceCount = puzzle.getRecommendedCut();
                        activePieceCount = "figural";
                    } else {
                        activeSpiralPieceCount = puzzle.getRecommendedCut();
                        activePieceCount = "spiral";
                    }
                }
            }
        }

        // Both booster badges are toggled through setVisibility as well as show or hide so their
        // state matches on every bind.
        rewardBoosterActive = PreferenceStore.getInstance(getContext()).getBoolean("hasActiveRewardBooster", false);
        if (rewardBoosterActive) {
            boosterLeftButton.setVisibility(View.VISIBLE);
            boosterLeftButton.show();
            boosterRightButton.setVisibility(View.VISIBLE);
            boosterRightButton.show();
        } else {
            boosterLeftButton.setVisibility(View.GONE);
            boosterLeftButton.hide();
            boosterRightButton.setVisibility(View.GONE);
            boosterRightButton.hide();
        }

        // Order matters: style first sets puzzleStyle, rotation then sets rotationEnabled, and
        // each piece-count setup stores its option. Every listener recomputes rewards and buttons,
        // so the last call, made with all state in place, leaves the final values on screen.
        setupStyleOptions(activePieceCount);
        setupRotationOptions(activeRotationKey);
        setupClassicOptions(activeClassicPieceCount);
        setupFiguralOptions(activeFiguralPieceCount);
        setupSpiralOptions(activeSpiralPieceCount);

        // Clears the previous image and shows the loading state before the new thumbnail is
        // requested.
        resetPreview();
        fetchThumbnail(puzzle, false);
    }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc=" Handlers ">
    private void onStartClick()
    {
        // Each click hands trackClick the same 25L and "button_click" arguments used by every
        // button in this dialog.
        trackClick(25L, "button_click");

        // Null when the active style's group has not produced a selection yet; the dialog then
        // closes instead of starting with an incomplete configuration.
        PieceOption option = getSelectedOption();
        if (option == null || puzzle == null)
        {
            dismiss();
            Utility.logDebug("PuzzleConfigDialog", "btnStartNowOnClick unexpected result");
            return;
        }

        // Values are captured now so the ad callbacks in startPuzzleWithAd start the game with
        // exactly what was on screen when the button was pressed.
        boolean useRotation = rotationEnabled;
        String metadataFilePath = option.getKey();
        String puzzleHash = puzzle.getUuid();
        // An empty local image path, like an empty metadata key, makes the click only dismiss and
        // log.
        String puzzleImageFilePath = puzzle.getLocalImage(getContext(), true);
        int getRewardCoins = getCoinReward();
        int getRewardStars = getStarReward();

        // Both values are checked with length(), so they are expected to be non-null at this
        // point.
        if (metadataFilePath.length() <= 0 || puzzleImageFilePath.length() <= 0)
        {
            dismiss();
            Utility.logDebug("PuzzleConfigDialog", "btnStartNowOnClick "+metadataFilePath+", "+ puzzleImageFilePath);
            return;
        }

        if (listener != null)
        {
            // Mystery and regular puzzles keep separate start counters in preferences.
            if (puzzle.checkMystery()) {
                int usageCounter = PreferenceStore.getInstance(getContext()).getInt("mysteryPuzzleUsageCounter", 0);
                PreferenceStore.getInstance(getContext()).putString("mysteryPuzzleUsageCounter", String.valueOf(usageCounter+1));
            } else {
                int usageCounter = PreferenceStore.getInstance(getContext()).getInt("nonMysteryPuzzleUsageCounter", 0);
                PreferenceStore.getInstance(getContext()).putString("nonMysteryPuzzleUsageCounter", String.valueOf(usageCounter+1));
            }
            // The analytics action is "start_" followed by the puzzle's data tag, which separates
            // fresh starts from the "continue_" events in onContinueClick.
            logEvent("puzzle_start_tag", "start_"+puzzle.getDataTag());
            // onlyPause is false here, so startPuzzleWithAd may first show a rewarded video.
            startPuzzleWithAd(puzzle, false, useRotation, metadataFilePath, puzzleImageFilePath, puzzleHash, getRewardCoins, getRewardStars);
        }
        else
        {
            dismiss();
        }
    }

    /**
     * Shows the description and artist through whichever owner activity type is present; with
     * either field missing or an unknown owner it only hides the info button.
     */
    private void showImageInfo() {
        if (puzzle == null) return;
        if (puzzle.getArtist() == null || puzzle.getArtist().length() <= 0 || puzzle.getDesc() == null || puzzle.getDesc().length() <= 0)
        {
            infoButton.setVisibility(View.GONE);
            return;
        }
        infoButton.setVisibility(View.VISIBLE);
        // Text layout: a heading, a blank line, the description, a blank line, then "By: " and the
        // artist, with \r\n line breaks.
        String info = "Image information: \r\n\r\n" + puzzle.getDesc() + "\r\n\r\nBy: " + puzzle.getArtist();
        if (getOwnerActivity() instanceof BaseActivity) {
            // Writing 100 reaches the upper bound checked in showStyleHint (usageCount < 3), so
            // the image-info hint is not offered again once the user has opened the info.
            PreferenceStore.getInstance(getContext()).putString("seePuzzleImageInfoHintCount", "100");
            if (speechBubble != null) {
                speechBubble.hide(false, false);
            }
            trackClick(25L, "button_click");
            ((BaseActivity)getOwnerActivity()).showMessage(info, null);
        } else if (getOwnerActivity() instanceof PuzzlePlayActivity) {
            PreferenceStore.getInstance(getContext()).putString("seePuzzleImageInfoHintCount", "100");
            if (speechBubble != null) {
                speechBubble.hide(false, false);
            }
            trackClick(25L, "button_click");
            ((PuzzlePlayActivity)getOwnerActivity()).showMessageSafely(info, null);
        } else {
            infoButton.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the zoom viewer for the bound puzzle, reusing the same viewer for later puzzles.
     */
    private void showZoomDialog() {
        if (puzzle == null) return;

        // The viewer is created lazily with no listener.
        if (zoomDialog == null) {
            zoomDialog = new ImageViewerDialog(getContext(), null);
        }
        zoomDialog.showItem(puzzle);
        zoomDialog.show();
    }

    private void confirmRemoveGame()
    {
        // Created once and reused; the listener closes over the field, so it acts only while the
        // dialog object still exists.
        if (removeConfirmDialog == null) {
            removeConfirmDialog =  new MessageDialog(getContext(), true, new MessageDialog.MessageDialogListener() {
                @Override
                public void onButtonClick(String selectedOption) {
                    if (removeConfirmDialog != null)
                    {
                        // Only the "Positive" button deletes the save; every button closes the
                        // confirmation.
                        if (selectedOption.equalsIgnoreCase("Positive"))
                        {
                            removeSavedGame();
                            // After deletion canResumeGame is false, and with animate true
                            // updateStartButtons fades out the continue and remove buttons and
                            // brings back the start button.
                            updateStartButtons(true);
                        }
                        removeConfirmDialog.dismiss();
                    }
                }

                @Override
                public void onDismiss() {
                }
            });
        }
        // The last four arguments are -1, which is the same pattern showDownloadError passes for
        // button slots it does not use.
        removeConfirmDialog.configure(R.string.delete_confirm,
                R.drawable.ic_delete_forever_white_48dp,
                R.string.agree_to_delete_game_history,
                R.string.yes_sure, R.drawable.ic_check_gold_48dp,
                R.string.cancel, R.drawable.ic_clear_white_48dp,
                -1, -1);
        removeConfirmDialog.show();
    }

    /**
     * Deletes the save for the same triple canResumeGame checks: selected metadata path, rotation
     * flag and puzzle UUID.
     */
    private void removeSavedGame()
    {
        // Skipped when no save exists for the current combination.
        if (canResumeGame()) {
            PieceOption option = getSelectedOption();
            if (option != null && puzzle != null) {
                String metadataFilePath = option.getKey();
                String puzzleHash = puzzle.getUuid();
                if (puzzleHash != null && puzzleHash.length() > 0 && metadataFilePath != null && metadataFilePath.length() > 0) {
                    PuzzlePlayActivity.deleteSavedPuzzle(getContext(), metadataFilePath, rotationEnabled, puzzleHash);
                }
            }
        }
    }

    /**
     * Mirrors onStartClick for resuming a saved game, with onlyPause true and no usage counters.
     */
    private void onContinueClick()
    {
        trackClick(25L, "button_click");

        // Null when the active style has no selection; the dialog then closes with a log entry.
        PieceOption option = getSelectedOption();
        if (option == null || puzzle == null)
        {
            dismiss();
            Utility.logDebug("PuzzleConfigDialog", "btnStartNowOnClick unexpected result");
            return;
        }

        boolean useRotation = rotationEnabled;
        String metadataFilePath = option.getKey();
        String puzzleHash = puzzle.getUuid();
        String puzzleImageFilePath = puzzle.getLocalImage(getContext(), true);
        int getRewardCoins = getCoinReward();
        int getRewardStars = getStarReward();

        if (metadataFilePath.length() <= 0 || puzzleImageFilePath.length() <= 0)
        {
            dismiss();
            Utility.logDebug("PuzzleConfigDialog", "btnStartNowOnClick "+metadataFilePath+", "+ puzzleImageFilePath);
            return;
        }

        if (listener != null)
        {
            // "continue_" plus the data tag keeps resumed games apart from fresh starts in
            // analytics.
            logEvent("puzzle_start_tag", "continue_"+puzzle.getDataTag());
            startPuzzleWithAd(puzzle, true, useRotation, metadataFilePath, puzzleImageFilePath, puzzleHash, getRewardCoins, getRewardStars);
        }
        else
        {
            dismiss();
        }
    }

  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc=" Dialog Events ">
    @Override
    public void show() {
        // Without a bound puzzle the dialog never appears, so bindPuzzle must be called first.
        if (puzzle == null) return;
        // Regular puzzles always open. Bundle puzzles open only when a game is already paused;
        // otherwise the owner activity shows a message for 5500 ms instead.
        if (!puzzle.isBundleAvailable()) {
            super.show();
        } else {
            // A paused bundle puzzle can always be reopened to continue it.
            if (puzzle.isGamePaused()) {
                super.show();
            } else {
                // An owner that is neither activity type still gets the dialog, since there is no
                // other way to show the message.
                if (getOwnerActivity() instanceof BaseActivity) {
                    ((BaseActivity)getOwnerActivity()).showMessage(R.string.to_play_bonus_puzzle_complete_others_first, 5500L);
                } else if (getOwnerActivity() instanceof PuzzlePlayActivity) {
                    ((PuzzlePlayActivity)getOwnerActivity()).showToastResIdFor(R.string.to_play_bonus_puzzle_complete_others_first, 5500L);
                } else {
                    super.show();
                }
            }
        }
    }

    /**
     * Cancel takes the same path as dismiss: the host is notified and any hint bubble is hidden.
     */
    @Override
    public void cancel() {
        // Calls the parent's dismiss directly, so the overridden dismiss below is not run a second
        // time.
        super.dismiss();
        if (listener != null)
        {
            listener.onDismissed();
        }
        if (speechBubble != null) {
            speechBubble.hide(false, false);
        }
    }

    /**
     * Every close path (cancel, ad cancelled, invalid input) ends here, so onDismissed and hiding
     * the speech bubble happen on each close.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (listener != null)
        {
            listener.onDismissed();
        }
        if (speechBubble != null) {
            speechBubble.hide(false, false);
        }
    }

  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc=" Common Helpers ">
    void resetPreview()
    {
        // Glide.clear cancels any pending request bound to the preview view, so a late result from
        // the previous puzzle cannot overwrite the new one.
        Glide.clear(previewImage);
        previewImage.setImageBitmap(null);
        footerHolder.setVisibility(View.INVISIBLE);
        thumbnailErrorHolder.setVisibility(View.INVISIBLE);
        // Loading state: spinner holder visible, error holder and footer hidden, and both texts
        // shimmering until a load result stops them.
        thumbnailLoadingHolder.setVisibility(View.VISIBLE);
        pleaseWaitText.startShimmer(20, 1000, 1500, ContextCompat.getColor(getContext(), R.color.colorShimmer));
        downloadProgressText.startShimmer(20, 1000, 1500, ContextCompat.getColor(getContext(), R.color.colorShimmer));
    }

    /**
     * Loads the local thumbnail into the preview and, on success, reveals the footer and the extra
     * buttons that suit the puzzle type.
     */
    void loadPreview(final ShopItem puzzle)
    {
        try
        {
            // The cut icon stays hidden until a non-mystery image has loaded.
            cutPreviewImage.setVisibility(View.GONE);
            BitmapTypeRequest<String> builder = Glide.with(getContext()).load(puzzle.getThumbnail(getContext(), true)).asBitmap();
            builder.priority(Priority.HIGH);
            // Both callbacks return true, which in this Glide API means the listener has handled
            // the outcome, so Glide does not set the bitmap itself; the code sets it below.
            builder.listener(new RequestListener<String, Bitmap>() {
                @Override
                public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                    thumbnailLoadingHolder.setVisibility(View.INVISIBLE);
                    thumbnailErrorHolder.setVisibility(View.VISIBLE);
                    pleaseWaitText.stopShimmer();
                    downloadProgressText.stopShimmer();
                    // On failure the error holder stays visible, which also arms the thumbnail tap
                    // handler set up in bindPuzzle for a retry.
                    return true;
                }
                @Override
                public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    thumbnailLoadingHolder.setVisibility(View.INVISIBLE);
                    thumbnailErrorHolder.setVisibility(View.INVISIBLE);
                    pleaseWaitText.stopShimmer();
                    downloadProgressText.stopShimmer();
                    // Mystery puzzles get a framed bitmap and no cut icon, hints, info or zoom
                    // buttons; regular puzzles get all of these.
                    if (puzzle.checkMystery()) {
                        showFooter();
                        Bitmap frameBitmap = PuzzleBitmapHelper.frameBitmap(getContext(), resource);
                        previewImage.setImageBitmap(frameBitmap);
                    } else {
                        // Hints are scheduled only once the image is in place, so the bubble
                        // points at views that are already laid out.
                        scheduleHints();
                        updateInfoButtons();
                        showFooter();
                        previewImage.setImageBitmap(resource);
                        cutPreviewImage.setVisibility(View.VISIBLE);
                    }
                    // Returning true means Glide leaves the view alone; the bitmap set above is
                    // what the user sees.
                    return true;
                }
            });
            // No disk caching for this request.
            builder.diskCacheStrategy(DiskCacheStrategy.NONE);
            builder.dontAnimate();
            builder.into(previewImage);
        } catch (Exception ex) {
            Utility.getExceptionMessage(ex);
        }
    }

    /**
     * Loads from disk when the image is already stored, otherwise downloads it first and loads it
     * once the download reports exactly one file.
     */
    private void fetchThumbnail(final ShopItem item, final boolean reportError) {
        // A stored image skips the network entirely.
        if (item.hasLocalImage(getContext())) {
            loadPreview(item);
            return;
        }

        // Cancelling the previous task means a slow download for an earlier puzzle does not report
        // into this one.
        if (downloadTask != null && !downloadTask.isCancelled()) {
            downloadTask.cancel(true);
        }
        // The 30, 0 and true arguments are passed to DownloadTask unchanged; only the result
        // callback is used here, and progress is ignored.
        downloadTask = new DownloadTask(Glide.with(getContext()), 30, 0, true, new DownloadTask.ExportListener() {
            @Override
            public void onExportProgress(DownloadTask.ExportProgress progress) {}
            @Override
            public void onExportResult(DownloadTask.ExportResult result) {
                // Exactly one file counts as success, matching the single request built below; any
                // other count shows the error state.
                if (result.files.size() == 1) {
                    loadPreview(item);
                } else {
                    thumbnailLoadingHolder.setVisibility(View.INVISIBLE);
                    thumbnailErrorHolder.setVisibility(View.VISIBLE);
                    pleaseWaitText.stopShimmer();
                    downloadProgressText.stopShimmer();
                    try {
                        // With reportError set and at least one error, the first error is passed
                        // to Utility.getExceptionMessage; reportError is true only for retries
                        // started from the thumbnail tap.
                        if (reportError && result.errors.size() > 0) {
                            List<Exception> exceptions = new ArrayList<Exception>(result.errors.values());
                            Utility.getExceptionMessage(exceptions.get(0));
                        }
                    } catch (Exception ex) {
                        Utility.getExceptionMessage(ex);
                    }
                }
            }
        });

        // The image is saved under the images directory as the puzzle UUID plus ".jpg", for
        // example "abc.jpg" for UUID "abc", which is the file hasLocalImage checks next time.
        DownloadTask.DownloadRequest request = new DownloadTask.DownloadRequest(
                item.getImageUrl(),
                Utility.getImagesDirPath(getContext()),
                item.getUuid() + ".jpg");

        // Runs asynchronously; the preview keeps its loading state until onExportResult fires.
        downloadTask.execute(request);
    }

    /**
     * Shows the start button, with the ad icon when a rewarded video is ready, and hides the
     * continue/remove pair. It also refreshes the cached adReady flag.
     */
    private void updateStartButtons(boolean animate) {
        // Refreshed on every selection change, so startPuzzleWithAd sees readiness as of the last
        // change.
        adReady = isRewardedAdReady();
        if (adReady) {
            startButton.setIcon(R.drawable.ic_ad_play_white_48dp, false);
        } else {
            startButton.setIcon(R.drawable.ic_play_arrow_white_48dp, false);
        }
        // Unless both continue and remove are currently visible there is nothing to fade out, so
        // the swap happens at once.
        if (continueButton.getVisibility() != View.VISIBLE || removeGameButton.getVisibility() != View.VISIBLE) {
            continueButton.setVisibility(View.GONE);
            removeGameButton.setVisibility(View.GONE);
            startButton.setVisibility(View.VISIBLE);
            return;
        }

        // The fade lasts 400 ms and the views are hidden only when it ends; without animate the
        // swap is immediate.
        if (animate) {
            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(400);
            continueButton.startAnimation(animation);
            removeGameButton.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation anim) { }
                @Override
                public void onAnimationRepeat(Animation anim) { }
                @Override
                public void onAnimationEnd(Animation anim) {
                    continueButton.setVisibility(View.GONE);
                    removeGameButton.setVisibility(View.GONE);
                    startButton.setVisibility(View.VISIBLE);
                }
            });
        } else {
            continueButton.setVisibility(View.GONE);
            removeGameButton.setVisibility(View.GONE);
            startButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows continue and remove and hides start, for a selection that has a saved game.
     */
    private void showStartButton(boolean animate) {
        // Returns early unless both buttons are currently GONE, so repeated calls do not replay
        // the fade-in.
        if (continueButton.getVisibility() != View.GONE || removeGameButton.getVisibility() != View.GONE) return;

        if (animate) {
            AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(400);
            continueButton.startAnimation(animation);
            removeGameButton.startAnimation(animation);
        }

        // Visibility changes right away; the optional animation only fades the two buttons in over
        // 400 ms.
        continueButton.setVisibility(View.VISIBLE);
        removeGameButton.setVisibility(View.VISIBLE);
        startButton.setVisibility(View.GONE);
    }

    /**
     * Called after a non-mystery thumbnail loads: the info button appears only when both artist
     * and description are present, while zoom is always shown.
     */
    private void updateInfoButtons() {
        if (puzzle == null) return;

        // Null or empty artist or description hides info; the same test gates showImageInfo.
        if (puzzle.getArtist() == null || puzzle.getArtist().length() <= 0 || puzzle.getDesc() == null || puzzle.getDesc().length() <= 0) {
            infoButton.setVisibility(View.GONE);
        } else {
            AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(400);
            infoButton.startAnimation(animation);
            infoButton.setVisibility(View.VISIBLE);
        }

        // Zoom needs only the puzzle image, so it fades in regardless of the info fields.
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(400);
        zoomButton.startAnimation(animation);
        zoomButton.setVisibility(View.VISIBLE);
    }

    /**
     * Hidden at each bind so they reappear only after the new thumbnail loads successfully.
     */
    private void hideOptionalButtons() {
        infoButton.setVisibility(View.GONE);
        zoomButton.setVisibility(View.GONE);
    }

    // For a puzzle that has not been started, shows a hint and shakes the info button shortly after the preview is ready.
    private void scheduleHints() {
        // Only for a puzzle that is neither paused nor in progress.
        if (puzzle != null && !puzzle.isGamePaused() && puzzle.getGameProgress() == 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs 500 ms later and rechecks isShowing, so nothing appears if the dialog
                    // was closed meanwhile.
                    if (isShowing()) {
                        showStyleHint();
                        if (infoButton != null && infoButton.getVisibility() == View.VISIBLE) {
                            infoButton.playAnimation(R.anim.single_shake_anim);
                        }
                    }
                }
            }, 500L);
        }
    }

    /**
     * Fades the footer in over 400 ms; resetPreview hides it again for the next puzzle.
     */
    private void showFooter() {
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(400);
        footerHolder.startAnimation(animation);
        footerHolder.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the coin badge when the reward is 0 or less; otherwise shows and fades it in with the
     * current value.
     */
    private void updateCoinReward()
    {
        int rewardCoinCount = getCoinReward();
        // A style or rotation entry has no rewards, and a null selection gives 0, so the badge
        // disappears in those cases.
        if (rewardCoinCount <= 0) {
            if (coinRewardHolder.getVisibility() == View.VISIBLE) {
                coinRewardHolder.setVisibility(View.GONE);
            }
            return;
        }

        // The badge fades in again on every selection change, even when the count is unchanged.
        coinRewardHolder.setVisibility(View.VISIBLE);
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(400);
        coinRewardHolder.startAnimation(animation);
        coinRewardText.setText(String.valueOf(rewardCoinCount));
    }

    /**
     * Same as updateCoinReward for stars, which never include the mystery bonus or the booster.
     */
    private void updateStarReward()
    {
        int rewardStarCount = getStarReward();
        if (rewardStarCount <= 0) {
            if (starRewardHolder.getVisibility() == View.VISIBLE) {
                starRewardHolder.setVisibility(View.GONE);
            }
            return;
        }

        starRewardHolder.setVisibility(View.VISIBLE);
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(400);
        starRewardHolder.startAnimation(animation);
        starRewardText.setText(String.valueOf(rewardStarCount));
    }

    /**
     * Sets the cut icon of the selected piece-count entry for non-mystery puzzles; failures are
     * only reported.
     */
    private void updatePreviewIcon()
    {
        try {
            if (puzzle != null && !puzzle.checkMystery()) {
                PieceOption option = getSelectedOption();
                if (option != null) {
                    int iconRes = option.getIconRes();
                    // Entries without an icon (-1) keep whatever icon is already shown.
                    if (iconRes != -1) {
                        cutPreviewImage.setImageResource(iconRes);
                    }
                }
            }
        } catch (Exception ex) {
            Utility.getExceptionMessage(ex);
        }
    }

    /**
     * Coins = (column reward + mystery bonus) × booster factor. The column is rotated or plain
     * depending on rotationEnabled.
     */
    private int getCoinReward()
    {
        int stdReward = 0;
        PieceOption option = getSelectedOption();
        if (option != null) {
            if (rotationEnabled) {
                stdReward = option.getRotatedCoins();
            } else {
                stdReward = option.getCoins();
            }
        }
        // The bonus is computed by PuzzleMetrics from the base reward and applies to mystery
        // puzzles only.
        int bonusReward = 0;
        if (puzzle != null && puzzle.checkMystery()) {
            bonusReward = PuzzleMetrics.getMysteryBonus(stdReward);
        }
        // reward coins...
        int rewardCoinCount = stdReward + bonusReward;
        // reward booster...
        int rewardCoinMultiplicand = rewardBoosterActive ? 2 : 1;
        // Example: a plain reward of 10 on a regular puzzle gives 10, or 20 with the booster
        // active. A null selection gives 0 whatever the booster.
        rewardCoinCount *= rewardCoinMultiplicand;
        return rewardCoinCount;
    }

    /**
     * Stars take only the rotated or plain column and are not changed by the booster or the
     * mystery bonus; a null selection gives 0.
     */
    private int getStarReward()
    {
        PieceOption option = getSelectedOption();
        if (option != null) {
            if (rotationEnabled) {
                return option.getRotatedStars();
            } else {
                return option.getStars();
            }
        }
        return 0;
    }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc=" Puzzle Config Dialog ">
    private void initViews()
    {
        // Centres the window and fixes its width from a dimension resource before any child sizes
        // are derived from it.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        // params.width is reused below to size the preview, so it must be set first.
        params.width = (int) getContext().getResources().getDimension(R.dimen.puzzle_config_dialog_width_dp);
        getWindow().setAttributes(params);

        previewImage = (ImageView) findViewById(R.id.imgPuzzlePreview);
        cutPreviewImage = (ImageView) findViewById(R.id.imgPuzzleCutPreview);

        coinRewardText = (LabelView) findViewById(R.id.txtPuzzleRewardCoinCount);
        starRewardText = (LabelView) findViewById(R.id.txtPuzzleRewardStarCount);

        startButton = (CompositeButton) findViewById(R.id.btnStartNow);
        removeGameButton = (CompositeButton) findViewById(R.id.btnRemoveGame);
        continueButton = (CompositeButton) findViewById(R.id.btnContinueGame);
        infoButton = (CompositeButton) findViewById(R.id.btnPuzzleInfo);
        zoomButton = (CompositeButton) findViewById(R.id.btnPuzzleZoom);
        alignmentButton = (CompositeButton) findViewById(R.id.btnInventoryAlignment);

        thumbnailErrorHolder = (LinearLayout) findViewById(R.id.thumbnailErrorHolder);
        thumbnailLoadingHolder = (LinearLayout) findViewById(R.id.thumbnailLoadingHolder);
        thumbnailHolder = (RelativeLayout) findViewById(R.id.pnlThumbnailHolder);
        footerHolder = (RelativeLayout) findViewById(R.id.footerHolder);

        pleaseWaitText = (LabelView) findViewById(R.id.txtPleaseWait);
        downloadProgressText = (LabelView) findViewById(R.id.txtDownloadInProgress);

        pieceCountHolder = (LinearLayout) findViewById(R.id.pnlPieceCountHolder);
        classicPieceCountHolder = (LinearLayout) findViewById(R.id.pnlClassicPieceCountHolder);
        figuralPieceCountHolder = (LinearLayout) findViewById(R.id.pnlFiguralPieceCountHolder);
        spiralPieceCountHolder = (LinearLayout) findViewById(R.id.pnlSpiralPieceCountHolder);

        coinRewardHolder = (LinearLayout) findViewById(R.id.pnlPuzzleRewardCoinHolder);
        starRewardHolder = (LinearLayout) findViewById(R.id.pnlPuzzleRewardStarHolder);

        rotatingButton = (CompositeButton) findViewById(R.id.btnRotatingPieces);
        nonRotatingButton = (CompositeButton) findViewById(R.id.btnNoneRotatingPieces);
        boosterLeftButton = (CompositeButton) findViewById(R.id.btnScoreBoosterLeft);
        boosterRightButton = (CompositeButton) findViewById(R.id.btnScoreBoosterRight);

        speechBubble = (SpeechBubbleView) findViewById(R.id.speechBubbleBoardView);

        classicStyleLabel = (LabelView) findViewById(R.id.btnClassicPieces);
        figuralStyleLabel = (LabelView) findViewById(R.id.btnFiguralPieces);
        spiralStyleLabel = (LabelView) findViewById(R.id.btnSpiralPieces);

        pieceCount35Label = (LabelView) findViewById(R.id.btnPieceCount35);
        pieceCount70Label = (LabelView) findViewById(R.id.btnPieceCount70);
        pieceCount90Label = (LabelView) findViewById(R.id.btnPieceCount90);
        pieceCount140Label = (LabelView) findViewById(R.id.btnPieceCount140);
        pieceCount266Label = (LabelView) findViewById(R.id.btnPieceCount266);
        pieceCount450Label = (LabelView) findViewById(R.id.btnPieceCount450);
        pieceCount660Label = (LabelView) findViewById(R.id.btnPieceCount660);

        figural265Button = (CompositeButton) findViewById(R.id.btnFiguralPieceCount265);
        figural445Button = (CompositeButton) findViewById(R.id.btnFiguralPieceCount445);
        spiral258Button = (CompositeButton) findViewById(R.id.btnSpiralPieceCount258);
        spiral522Button = (CompositeButton) findViewById(R.id.btnSpiralPieceCount522);

        styleOptions = new ArrayList<>();
        rotationOptions = new ArrayList<>();
        classicOptions = new ArrayList<>();
        figuralOptions = new ArrayList<>();
        spiralOptions = new ArrayList<>();

        // Style keys are compared with puzzleStyle and with the saved
        // "PuzzleStyleGroupSelectedItem" preference.
        styleOptions.add(new PieceOption(classicStyleLabel, "classic", 0, 0, 0, 0, -1));
        styleOptions.add(new PieceOption(figuralStyleLabel, "figural", 0, 0, 0, 0, -1));
        styleOptions.add(new PieceOption(spiralStyleLabel, "spiral", 0, 0, 0, 0, -1));

        // The rotation keys match String.valueOf of a boolean, so bindPuzzle can select them
        // directly from isGameRotation.
        rotationOptions.add(new PieceOption(nonRotatingButton, "false", 0, 0, 0, 0, -1));
        rotationOptions.add(new PieceOption(rotatingButton, "true", 0, 0, 0, 0, -1));

        // Reused for every entry: the assignment inside each call fills it, and the following
        // arguments read its four values in order.
        int[] metrics = null;
        // The metrics array is read as plain coins, plain stars, rotated coins and rotated stars,
        // matching the PieceOption constructor's order.
        classicOptions.add(new PieceOption(pieceCount35Label, "assets/metaData/7x5.json", (metrics = PuzzleMetrics.getMetrics("7x5"))[0], metrics[1], metrics[2], metrics[3], R.drawable.puzzle_5_7));
        classicOptions.add(new PieceOption(pieceCount70Label, "assets/metaData/10x7.json", (metrics = PuzzleMetrics.getMetrics("10x7"))[0], metrics[1], metrics[2], metrics[3], R.drawable.puzzle_7_10));
        classicOptions.add(new PieceOption(pieceCount90Label, "assets/metaData/10x9.json", (metrics = PuzzleMetrics.getMetrics("10x9"))[0], metrics[1], metrics[2], metrics[3], R.drawable.puzzle_9_10));
        classicOptions.add(new PieceOption(pieceCount140Label, "assets/metaData/14x10.json", (metrics = PuzzleMetrics.getMetrics("14x10"))[0], metrics[1], metrics[2], metrics[3], R.drawable.puzzle_10_14));
        classicOptions.add(new PieceOption(pieceCount266Label, "assets/metaData/19x14.json", (metrics = PuzzleMetrics.getMetrics("19x14"))[0], metrics[1], metrics[2], metrics[3], R.drawable.puzzle_14_19));
        classicOptions.add(new PieceOption(pieceCount450Label, "assets/metaData/25x18.json", (metrics = PuzzleMetrics.getMetrics("25x18"))[0], metrics[1], metrics[2], metrics[3], R.drawable.puzzle_18_25));
        classicOptions.add(new PieceOption(pieceCount660Label, "assets/metaData/30x22.json", (metrics = PuzzleMetrics.getMetrics("30x22"))[0], metrics[1], metrics[2], metrics[3], R.drawable.puzzle_22_30));

        figuralOptions.add(new PieceOption(figural265Button, "assets/metaData/figuralx265.json", (metrics = PuzzleMetrics.getMetrics("figuralx265"))[0], metrics[1], metrics[2], metrics[3], R.drawable.puzzle_figural_265));
        figuralOptions.add(new PieceOption(figural445Button, "assets/metaData/figuralx445.json", (metrics = PuzzleMetrics.getMetrics("figuralx445"))[0], metrics[1], metrics[2], metrics[3], R.drawable.puzzle_figural_445));

        spiralOptions.add(new PieceOption(spiral258Button, "assets/metaData/spiralx258.json", (metrics = PuzzleMetrics.getMetrics("spiralx258"))[0], metrics[1], metrics[2], metrics[3], R.drawable.puzzle_spiral_258));
        spiralOptions.add(new PieceOption(spiral522Button, "assets/metaData/spiralx522.json", (metrics = PuzzleMetrics.getMetrics("spiralx522"))[0], metrics[1], metrics[2], metrics[3], R.drawable.puzzle_spiral_522));

        // Initial state: optional buttons and all count panels hidden until the style listener
        // opens one panel.
        removeGameButton.setVisibility(View.GONE);
        infoButton.setVisibility(View.GONE);
        zoomButton.setVisibility(View.GONE);
        continueButton.setVisibility(View.GONE);
        classicPieceCountHolder.setVisibility(View.GONE);
        figuralPieceCountHolder.setVisibility(View.GONE);
        spiralPieceCountHolder.setVisibility(View.GONE);
        boosterLeftButton.setVisibility(View.GONE);
        boosterRightButton.setVisibility(View.GONE);

        // Screen density, used to convert the screen height to dp and the 20 dp reduction to
        // pixels.
        float dp = getContext().getResources().getDisplayMetrics().density;

        int[] dimension = Utility.getScreenSize(getContext());
        int width = -1, height = -1;
        ViewGroup.LayoutParams previewParams = previewImage.getLayoutParams();
        // The preview is 1/2.5 of the dialog width; a 500 px dialog gives a 200 px preview, and
        // height is that width times the aspect-ratio dimension.
        previewParams.width = width = (int)(params.width * 1.0 / 2.5);
        previewParams.height = height = (int)(width * 1.0 * getContext().getResources().getDimension(R.dimen.puzzle_mask_aspect_ratio));

        // On short screens the preview loses 20 dp of height. With density 2 and a second screen
        // value of 600 px, 600 / 2 = 300 dp is below 340, so 40 px is removed.
        if (dp > 0 && dimension[1] > 0 && dimension[1]/dp < 340) {
            previewParams.height -= (int)(dp * 20);
        }

        // The same params object goes to both image views so the cut icon lies exactly over the
        // preview.
        previewImage.setLayoutParams(previewParams);
        cutPreviewImage.setLayoutParams(previewParams);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStartClick();
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContinueClick();
            }
        });

        removeGameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmRemoveGame();
            }
        });

        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showImageInfo();
            }
        });

        zoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showZoomDialog();
            }
        });

        // The alignment icon reflects the saved handedness choice; showAlignmentDialog updates
        // both the icon and the preference.
        if (PreferenceStore.getInstance(getContext()).getBoolean("showLeftHandedView", false)) {
            alignmentButton.setImageDrawableResource(R.drawable.ic_flip_white_48dp);
        } else {
            alignmentButton.setImageDrawableResource(R.drawable.ic_flip_right_white_48dp);
        }
        // Alignment is available for every puzzle, unlike info and zoom, which wait for the
        // thumbnail.
        alignmentButton.setVisibility(View.VISIBLE);

        alignmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlignmentDialog();
            }
        });
    }

    /**
     * Builds the style listener and applies a selection. An empty key falls back to the last style
     * the user picked.
     */
    private void setupStyleOptions(String selectedKey)
    {
        OptionSelectionListener defaultListener = new OptionSelectionListener() {
            @Override
            public void onSelected(final PieceOption selected, boolean actionBySelf) {

                // Only user clicks are saved, so a style restored from a paused game does not
                // replace the user's preference.
                if (actionBySelf) {
                    PreferenceStore.getInstance(getContext()).putString("PuzzleStyleGroupSelectedItem", selected.getKey());
                }

                // Exactly one count panel is visible, matching the chosen style, and it fades in
                // over 400 ms.
                if (selected.getKey().equalsIgnoreCase("classic")) {
                    puzzleStyle = "classic";
                    classicPieceCountHolder.setVisibility(View.VISIBLE);
                    figuralPieceCountHolder.setVisibility(View.GONE);
                    spiralPieceCountHolder.setVisibility(View.GONE);
                    AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                    animation.setDuration(400);
                    classicPieceCountHolder.startAnimation(animation);
                } else if (selected.getKey().equalsIgnoreCase("figural")) {
                    puzzleStyle = "figural";
                    classicPieceCountHolder.setVisibility(View.GONE);
                    figuralPieceCountHolder.setVisibility(View.VISIBLE);
                    spiralPieceCountHolder.setVisibility(View.GONE);

                    // 100 marks the style hint as finished; below that the hint has been shown
                    // fewer times.
                    int trialCount = PreferenceStore.getInstance(getContext()).getInt("tryOtherPuzzleStylesHintCount", 0);

                    AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                    animation.setDuration(400);
                    figuralPieceCountHolder.startAnimation(animation);
                    // Only a user-chosen switch to figural or spiral, before the hint is finished,
                    // shows the piece-count hint, 100 ms after the fade ends.
                    if (trialCount != 100 && actionBySelf) {
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation anim) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation anim) {
                            }

                            @Override
                            public void onAnimationEnd(Animation anim) {
                                showPieceCountHint(100L);
                            }
                        });
                    }

                    // Trying another style counts as having seen the style hint, so
                    // showStyleHint's trialCount < 3 check fails from then on.
                    PreferenceStore.getInstance(getContext()).putString("tryOtherPuzzleStylesHintCount", "100");
                    if (speechBubble != null) {
                        speechBubble.hide(false, false);
                    }
                } else {
                    puzzleStyle = "spiral";
                    classicPieceCountHolder.setVisibility(View.GONE);
                    figuralPieceCountHolder.setVisibility(View.GONE);
                    spiralPieceCountHolder.setVisibility(View.VISIBLE);

                    int trialCount = PreferenceStore.getInstance(getContext()).getInt("tryOtherPuzzleStylesHintCount", 0);

                    AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                    animation.setDuration(400);
                    spiralPieceCountHolder.startAnimation(animation);
                    if (trialCount != 100 && actionBySelf) {
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation anim) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation anim) {
                            }

                            @Override
                            public void onAnimationEnd(Animation anim) {
                                showPieceCountHint(100L);
                            }
                        });
                    }

                    PreferenceStore.getInstance(getContext()).putString("tryOtherPuzzleStylesHintCount", "100");
                    if (speechBubble != null) {
                        speechBubble.hide(false, false);
                    }
                }

                // Rewards and icon follow the new style, using whichever option that style's group
                // last stored.
                updateCoinReward();
                updateStarReward();
                updatePreviewIcon();

                // With a save for the current combination the continue/remove pair appears;
                // otherwise the start button shows. Animation only on user clicks.
                if (canResumeGame()) {
                    showStartButton(actionBySelf);
                } else {
                    updateStartButtons(actionBySelf);
                }
            }
        };

        // An empty key reads the saved choice; if that is also empty or unknown, selectOption
        // picks the first entry.
        if (selectedKey.length() == 0) {
            selectedKey = PreferenceStore.getInstance(getContext()).getString("PuzzleStyleGroupSelectedItem", "");
        }

        // selectOption fires the listener at once with actionBySelf false, so style state is set
        // before the next setup call.
        selectOption(styleOptions, defaultListener, selectedKey);
    }

    /**
     * Builds the rotation listener and applies a selection, falling back to the saved
     * "PieceRotationGroupSelectedItem".
     */
    private void setupRotationOptions(String selectedKey)
    {
        OptionSelectionListener defaultListener = new OptionSelectionListener() {
            @Override
            public void onSelected(PieceOption selected, boolean actionBySelf) {
                if (actionBySelf) {
                    PreferenceStore.getInstance(getContext()).putString("PieceRotationGroupSelectedItem", selected.getKey());
                }

                // Both rotation entries are CompositeButtons, so the block always runs for them.
                if (selected.getView() instanceof CompositeButton) {
                    // The selected button gets its gold icon and the other its white one;
                    // rotationEnabled follows the button.
                    if (selected.getView() == rotatingButton) {
                        rotationEnabled = true;
                        rotatingButton.setImageDrawableResource(R.drawable.ic_rotating_piece_alt_gold_48dp);
                        nonRotatingButton.setIcon(R.drawable.ic_none_rotating_piece_white_48dp, false);
                    } else {
                        rotationEnabled = false;
                        nonRotatingButton.setImageDrawableResource(R.drawable.ic_none_rotating_piece_gold_48dp);
                        rotatingButton.setIcon(R.drawable.ic_rotating_piece_alt_white_48dp, false);
                    }

                    updateCoinReward();
                    updateStarReward();
                    updatePreviewIcon();

                    if (canResumeGame()) {
                        showStartButton(actionBySelf);
                    } else {
                        updateStartButtons(actionBySelf);
                    }
                }
            }
        };

        // A fresh puzzle passes an empty key, so the last user-chosen rotation is restored.
        if (selectedKey.length() == 0) {
            selectedKey = PreferenceStore.getInstance(getContext()).getString("PieceRotationGroupSelectedItem", "");
        }

        selectOption(rotationOptions, defaultListener, selectedKey);
    }

    /**
     * Builds the classic count listener and applies a selection, falling back to the saved classic
     * count.
     */
    private void setupClassicOptions(String selectedKey)
    {
        OptionSelectionListener defaultListener = new OptionSelectionListener() {
            @Override
            public void onSelected(PieceOption selected, boolean actionBySelf) {

                // A user choice is saved and marks the piece-count hint as done through the 100
                // sentinel.
                if (actionBySelf) {
                    PreferenceStore.getInstance(getContext()).putString("ClassicPieceCountGroupSelectedItem", selected.getKey());
                    PreferenceStore.getInstance(getContext()).putString("selectNumberOfPiecesHintCount", "100");
                }

                // Stored even when classic is not the active style, so switching styles later
                // finds a ready option.
                classicOption = selected;
                updateCoinReward();
                updateStarReward();
                updatePreviewIcon();

                if (canResumeGame()) {
                    showStartButton(actionBySelf);
                } else {
                    updateStartButtons(actionBySelf);
                }
            }
        };

        // Restored from the paused game or recommended cut, else the saved preference, else the
        // first entry.
        if (selectedKey.length() == 0) {
            selectedKey = PreferenceStore.getInstance(getContext()).getString("ClassicPieceCountGroupSelectedItem", "");
        }

        selectOption(classicOptions, defaultListener, selectedKey);
    }

    /**
     * Builds the figural count listener; its two entries are buttons whose icons and parent rows
     * are highlighted by hand.
     */
    private void setupFiguralOptions(String selectedKey)
    {
        OptionSelectionListener defaultListener = new OptionSelectionListener() {
            @Override
            public void onSelected(PieceOption selected, boolean actionBySelf) {

                if (actionBySelf) {
                    PreferenceStore.getInstance(getContext()).putString("FiguralPieceCountGroupSelectedItem", selected.getKey());
                    PreferenceStore.getInstance(getContext()).putString("selectNumberOfPiecesHintCount", "100");
                }

                // Resets both icons to white and both parent rows to unselected, then marks the
                // chosen one, so exactly one is highlighted.
                if (selected.getView() instanceof CompositeButton) {
                    // The two figural entries use separate icon drawables, a white one when idle
                    // and a gold one when chosen.
                    figural265Button.setIcon(R.drawable.ic_cow_white_48dp, false);
                    figural445Button.setIcon(R.drawable.ic_elephant_white_48dp, false);

                    ((LinearLayout)figural265Button.getParent()).setSelected(false);
                    ((LinearLayout)figural445Button.getParent()).setSelected(false);

                    // Both checks compare view identity; only the matching button turns gold.
                    if (selected.getView() == figural265Button) {
                        figural265Button.setIcon(R.drawable.ic_cow_gold_48dp, true);
                        ((LinearLayout)figural265Button.getParent()).setSelected(true);
                    }
                    if (selected.getView() == figural445Button) {
                        figural445Button.setIcon(R.drawable.ic_elephant_gold_48dp, true);
                        ((LinearLayout)figural445Button.getParent()).setSelected(true);
                    }
                }

                // Kept for getSelectedOption and the reward methods.
                figuralOption = selected;
                updateCoinReward();
                updateStarReward();
                updatePreviewIcon();

                if (canResumeGame()) {
                    showStartButton(actionBySelf);
                } else {
                    updateStartButtons(actionBySelf);
                }
            }
        };

        if (selectedKey.length() == 0) {
            selectedKey = PreferenceStore.getInstance(getContext()).getString("FiguralPieceCountGroupSelectedItem", "");
        }

        selectOption(figuralOptions, defaultListener, selectedKey);
    }

    /**
     * Same pattern as the figural group for the two spiral sizes, with their own preference key.
     */
    private void setupSpiralOptions(String selectedKey)
    {
        OptionSelectionListener defaultListener = new OptionSelectionListener() {
            @Override
            public void onSelected(PieceOption selected, boolean actionBySelf) {

                if (actionBySelf) {
                    PreferenceStore.getInstance(getContext()).putString("SpiralPieceCountGroupSelectedItem", selected.getKey());
                    PreferenceStore.getInstance(getContext()).putString("selectNumberOfPiecesHintCount", "100");
                }

                // Resets both spiral icons and parent rows before highlighting the chosen one, so
                // only one stays gold.
                if (selected.getView() instanceof CompositeButton) {
                    spiral258Button.setIcon(R.drawable.ic_medium_spiral_alt_white_48dp, false);
                    spiral522Button.setIcon(R.drawable.ic_large_spiral_white_48dp, false);

                    ((LinearLayout)spiral258Button.getParent()).setSelected(false);
                    ((LinearLayout)spiral522Button.getParent()).setSelected(false);

                    if (selected.getView() == spiral258Button) {
                        spiral258Button.setIcon(R.drawable.ic_medium_spiral_alt_gold_48dp, true);
                        ((LinearLayout)spiral258Button.getParent()).setSelected(true);
                    }
                    if (selected.getView() == spiral522Button) {
                        spiral522Button.setIcon(R.drawable.ic_large_spiral_gold_48dp, true);
                        ((LinearLayout)spiral522Button.getParent()).setSelected(true);
                    }
                }

                // Stored for use while the style is spiral.
                spiralOption = selected;
                updateCoinReward();
                updateStarReward();
                updatePreviewIcon();

                if (canResumeGame()) {
                    showStartButton(actionBySelf);
                } else {
                    updateStartButtons(actionBySelf);
                }
            }
        };

        if (selectedKey.length() == 0) {
            selectedKey = PreferenceStore.getInstance(getContext()).getString("SpiralPieceCountGroupSelectedItem", "");
        }

        selectOption(spiralOptions, defaultListener, selectedKey);
    }

    /**
     * Shows at most one hint, checking in priority order: piece count, image info, then other
     * styles. Each hint has its own preference counter.
     */
    private void showStyleHint() {
        try {
            // Without a stored first-install build the current version code is used, so the style
            // hint's build check depends on that value.
            int firstInstallBuildNo = PreferenceStore.getInstance(getContext()).getInt("firstInstallBuildNo", Utility.getVersionCode(getContext()));
            int appUsageCounter = PreferenceStore.getInstance(getContext()).getInt("appUsageCounter", 0);
            int trialCount = PreferenceStore.getInstance(getContext()).getInt("tryOtherPuzzleStylesHintCount", 0);
            int usageCount = PreferenceStore.getInstance(getContext()).getInt("seePuzzleImageInfoHintCount", 0);

            // The piece-count hint appears once, in the first three app uses and only after the
            // tutorial has been seen; the counter goes from 0 to 1 and never triggers again.
            if (speechBubble != null && appUsageCounter <= 3 && PreferenceStore.getInstance(getContext()).getBoolean("isGameTutorialSeen", false)) {
                int selectPiecesCountCounter = PreferenceStore.getInstance(getContext()).getInt("selectNumberOfPiecesHintCount", 0);
                // Return after showing so two bubbles are never queued together.
                if (selectPiecesCountCounter == 0) {
                    PreferenceStore.getInstance(getContext()).putString("selectNumberOfPiecesHintCount", String.valueOf(selectPiecesCountCounter+1));
                    showPieceCountHint(0L);
                    return;
                }
            }

            // The info hint needs a visible info button, more than one app use and fewer than
            // three earlier showings; each showing adds one.
            if (speechBubble != null && infoButton != null && infoButton.getVisibility() == View.VISIBLE && appUsageCounter > 1 && usageCount < 3) {
                PreferenceStore.getInstance(getContext()).putString("seePuzzleImageInfoHintCount", String.valueOf(usageCount+1));
                speechBubble.show(R.string.see_image_info, 110, 67, infoButton, 8, -2, 100L, 4100L, true, true, R.drawable.speech_bubble_up_right);
                return;
            }

            // The style hint needs more than five app uses, a first install build of at least 40
            // and fewer than three earlier showings.
            if (speechBubble != null && appUsageCounter > 5 && firstInstallBuildNo >= 40 && trialCount < 3) {
                PreferenceStore.getInstance(getContext()).putString("tryOtherPuzzleStylesHintCount", String.valueOf(trialCount+1));
                // nextInt(2) is 0 or 1: 0 points the bubble at spiral, 1 at figural, with equal
                // odds.
                SecureRandom chance = new SecureRandom();
                int nextInt = chance.nextInt(2);
                if (nextInt == 0) {
                    speechBubble.show(R.string.try_spiral_puzzles, 110, 67, spiralStyleLabel, 8, 1, 100L, 4100L, true, true, R.drawable.speech_bubble_right);
                } else {
                    speechBubble.show(R.string.try_figural_puzzles, 110, 67, figuralStyleLabel, 8, 1, 100L, 4100L, true, true, R.drawable.speech_bubble_right);
                }
            }
        } catch (Exception ex) {
            Utility.getExceptionMessage(ex);
        }
    }

    /**
     * Shows the piece-count bubble next to the count panel, immediately for 0 or after the given
     * delay otherwise.
     */
    private void showPieceCountHint(long afterMills) {
        try {
            if (speechBubble != null && pieceCountHolder != null && isShowing()) {
                speechBubble.hide(false, false);
                // Hides any current bubble first so the two do not overlap.
                if (afterMills == 0) {
                    speechBubble.show(R.string.select_puzzle_piece_count, 135, 75, pieceCountHolder, 6, -3, 100L, 4000L, true, true, R.drawable.speech_bubble_up_right);
                } else {
                    // Posted through the dialog's handler; the check inside is repeated because
                    // the dialog may close during the wait.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Same guard as above, evaluated when the delay has passed.
                                if (speechBubble != null && pieceCountHolder != null && isShowing()) {
                                    speechBubble.show(R.string.select_puzzle_piece_count, 135, 75, pieceCountHolder, 6, -3, 100L, 4000L, true, true, R.drawable.speech_bubble_up_right);
                                }
                            } catch(Exception ex) {
                                Utility.getExceptionMessage(ex);
                            }
                        }
                    }, afterMills);
                }
            }
        } catch (Exception ex) {
            Utility.getExceptionMessage(ex);
        }
    }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc=" Common Helpers ">
    private void logEvent(String param, String action) {
        // Writes a local log line and sends the same action in a bundle under "action" to the
        // event logger.
        Utility.logInfo("PuzzleConfigDialog", param+" -> "+action);
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        Utility.logEventWithBundle(getContext(), param, bundle);
    }

    private void showDownloadError() {
        try {
            // do not show error too often...
            if (downloadErrorCount % 3 == 0) {
                // The error dialog is created when needed and set back to null when dismissed, so
                // the next error builds a new one.
                if (downloadErrorDialog == null) {
                    downloadErrorDialog = new MessageDialog(getContext(), true, new MessageDialog.MessageDialogListener() {
                        @Override
                        public void onDismiss() {
                            downloadErrorDialog = null;
                        }
                        @Override
                        public void onButtonClick(String option) {
                            if (downloadErrorDialog != null) {
                                downloadErrorDialog.dismiss();
                                downloadErrorDialog = null;
                            }
                        }
                    });
                }
                downloadErrorDialog.configure(R.string.download_error,
                             R.drawable.ic_feedback_white_48dp,
                             R.string.image_download_error_hint,
                             R.string.ok_with_space,
                             R.drawable.ic_check_gold_48dp,
                                             -1, -1, -1, -1);
                downloadErrorDialog.showDefaultButtons();
                downloadErrorDialog.show();
            }
            // Counting after the check, starting from 1, shows the dialog on the third, sixth,
            // ninth call and so on: counts 1 and 2 skip, 3 shows.
            downloadErrorCount += 1;

        } catch (Exception ex) {
            Utility.getExceptionMessage(ex);
        }
    }

    /**
     * Lets the user choose which side the inventory appears on; the choice is saved and reflected
     * on the alignment button.
     */
    private void showAlignmentDialog() {
        if (puzzle == null) return;
        // Created once; later calls only reconfigure and reshow it.
        if (alignmentDialog == null) {
            alignmentDialog = new MessageDialog(getContext(), true, new MessageDialog.MessageDialogListener() {
                @Override
                public void onButtonClick(String selectedOption) {
                    if (alignmentDialog != null) {
                        // The left choice is passed in the last (neutral) button slot, so
                        // "Neutral" means left-handed and any other button means right-handed.
                        boolean isNeutral = selectedOption.equalsIgnoreCase("Neutral");
                        if (isNeutral) {
                            alignmentButton.setIcon(R.drawable.ic_flip_white_48dp, true);
                            Utility.logInfo("PuzzleConfigDialog", "inventory_alignment -> left_handed");
                        } else {
                            alignmentButton.setIcon(R.drawable.ic_flip_right_white_48dp, true);
                            Utility.logInfo("PuzzleConfigDialog", "inventory_alignment -> right_handed");
                        }
                        logEvent("inventory_alignment_config", isNeutral ? "left_handed" : "right_handed");
                        // The preference stores "true" for left and "false" for right, the same
                        // key initViews and the block below read.
                        PreferenceStore.getInstance(getContext()).putString("showLeftHandedView", String.valueOf(isNeutral));
                        alignmentDialog.dismiss();
                    }
                }
                @Override
                public void onDismiss() {
                }
            });
        }
        // Right is the positive button, the negative slot is unused (-1, -1), and left is the
        // neutral button.
        alignmentDialog.configure(
            R.string.inventory_alignment,
            R.drawable.ic_help_outline_white_48dp,
            R.string.where_would_you_like_to_have_the_inventory,
            R.string.right, R.drawable.ic_flip_right_white_48dp,
            -1, -1,
            R.string.left, R.drawable.ic_flip_white_48dp
        );

        // Marks the saved side gold and selected so the dialog opens showing the current choice.
        if (PreferenceStore.getInstance(getContext()).getBoolean("showLeftHandedView", false)) {
            alignmentDialog.setLeftOption(R.drawable.ic_flip_gold_48dp, R.string.left);
            alignmentDialog.setRightOption(R.drawable.ic_flip_right_white_48dp, R.string.right);
            alignmentDialog.selectLeft();
            alignmentDialog.deselectRight();
        } else {
            alignmentDialog.setLeftOption(R.drawable.ic_flip_white_48dp, R.string.left);
            alignmentDialog.setRightOption(R.drawable.ic_flip_right_gold_48dp, R.string.right);
            alignmentDialog.selectRight();
            alignmentDialog.deselectLeft();
        }
        alignmentDialog.show();
    }

    /**
     * Maps a piece-count key back to its style group by searching the three lists in order; null,
     * empty or unknown keys give "".
     */
    private String getStyleForKey(String key) {
        if (key == null || key.length() <= 0) return "";

        if (classicOptions != null && classicOptions.size() > 0) {
            for (int i = 0; i < classicOptions.size(); i++) {
                // Case-insensitive match, the same rule selectOption uses.
                if (classicOptions.get(i).getKey().equalsIgnoreCase(key)) {
                    return "classic";
                }
            }
        }

        if (figuralOptions != null && figuralOptions.size() > 0) {
            for (int i = 0; i < figuralOptions.size(); i++) {
                if (figuralOptions.get(i).getKey().equalsIgnoreCase(key)) {
                    return "figural";
                }
            }
        }

        if (spiralOptions != null && spiralOptions.size() > 0) {
            for (int i = 0; i < spiralOptions.size(); i++) {
                if (spiralOptions.get(i).getKey().equalsIgnoreCase(key)) {
                    return "spiral";
                }
            }
        }

        return "";
    }

    /**
     * Returns the option stored for the active style; it can be null before that group's setup has
     * run, which makes the start handlers dismiss and the reward methods return 0.
     */
    private PieceOption getSelectedOption()
    {
        PieceOption result = null;

        // Compared case-insensitively against the three style names.
        if (puzzleStyle.equalsIgnoreCase("classic")) {
            result = classicOption;
        } else if (puzzleStyle.equalsIgnoreCase("figural")) {
            result = figuralOption;
        } else if (figuralOption != null) {
            result = spiralOption;
        }

        return result;
    }

    /**
     * True only when a puzzle is bound, a count is selected, both key and UUID are non-empty, and
     * a save exists for that cut, rotation flag and UUID.
     */
    private boolean canResumeGame()
    {
        PieceOption option = getSelectedOption();
        if (option == null || puzzle == null) return false;

        String metadataFilePath = option.getKey();
        String puzzleHash = puzzle.getUuid();

        if (puzzleHash == null || puzzleHash.length() <= 0 || metadataFilePath == null || metadataFilePath.length() <= 0) return false;

        // The rotation flag is part of the lookup, so the same cut saved with and without rotation
        // are two separate games.
        return PuzzlePlayActivity.hasSavedPuzzle(getContext(), metadataFilePath, rotationEnabled, puzzleHash);
    }

    /**
     * Resets every entry to white and unselected, highlights the entry whose key matches, binds
     * clicks, then fires the listener with actionBySelf false.
     */
    private void selectOption(List<PieceOption> group, OptionSelectionListener groupListener, String selectedKey) {
        if (group != null && group.size() > 0) {
            // Index 0 is used when nothing matches, so an empty or unknown key selects the first
            // entry.
            int selectedIndex = 0;
            for (int i = 0; i < group.size(); i++) {
                PieceOption item = group.get(i);
                item.getView().setSelected(false);
                // If several keys matched, the last one would win, since the loop does not stop.
                if (item.getKey().equalsIgnoreCase(selectedKey)) {
                    selectedIndex = i;
                }
                if (item.getView() instanceof LabelView) {
                    ((LabelView) item.getView()).setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
                }
                if (item.getView() instanceof CompositeButton) {
                    ((CompositeButton) item.getView()).setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
                }
                bindOptionClick(item, group, groupListener);
            }
            // Highlighting uses setSelected plus gold text for either view type.
            PieceOption item = group.get(selectedIndex);
            item.getView().setSelected(true);
            if (item.getView() instanceof LabelView) {
                ((LabelView) item.getView()).setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));
            }
            if (item.getView() instanceof CompositeButton) {
                ((CompositeButton) item.getView()).setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));
            }

            // Firing here makes the group's state (style, rotation or option field) valid right
            // after setup, without a click.
            if (groupListener != null) {
                groupListener.onSelected(group.get(selectedIndex), false);
            }
        }
    }

    /**
     * Click on one entry: highlight it, reset the rest of the group, record the click and notify
     * the group listener as a user action.
     */
    private void bindOptionClick(final PieceOption item, final List<PieceOption> group, final OptionSelectionListener groupListener) {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // only one selection...
                for (int i = 0; i < group.size(); i++) {
                    if (group.get(i) == item) {
                        group.get(i).getView().setSelected(true);
                        if (group.get(i).getView() instanceof LabelView) {
                            ((LabelView) group.get(i).getView()).setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));
                        }
                        if (group.get(i).getView() instanceof CompositeButton) {
                            ((CompositeButton) group.get(i).getView()).setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));
                        }
                    } else {
                        group.get(i).getView().setSelected(false);
                        if (group.get(i).getView() instanceof LabelView) {
                            ((LabelView) group.get(i).getView()).setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
                        }
                        if (group.get(i).getView() instanceof CompositeButton) {
                            ((CompositeButton) group.get(i).getView()).setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
                        }
                    }
                }

                trackClick(25L, "button_click");

                // actionBySelf true lets the listener save the choice and animate.
                if (groupListener != null) {
                    groupListener.onSelected(item, true);
                }
            }
        };

        // For a wrap-content CompositeButton inside a LinearLayout, the parent row gets the same
        // listener, so tapping anywhere on the row selects it.
        if (item.getView() instanceof CompositeButton && item.getView().getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT && item.getView().getParent() != null && item.getView().getParent() instanceof LinearLayout) {
            ((LinearLayout)item.getView().getParent()).setOnClickListener(clickListener);
        }
        item.getView().setOnClickListener(clickListener);
    }

    /**
     * Ready only when the puzzle plays a video, the user is not ad-free and AdManager has a
     * rewarded video loaded; any exception gives false.
     */
    private boolean isRewardedAdReady() {
        try {
            // The ad-free check comes before the AdManager query, so ad-free users never query the
            // ad state.
            return (puzzle != null && puzzle.isPlayVideo() && !PuzzleListDatabase.getInstance(getContext()).isAdFree() && AdManager.getInstance(getOwnerActivity()).isRewardedVideoReady());
        } catch (Exception ex) {
            Utility.getExceptionMessage(ex);
        }
        return false;
    }

    /**
     * Starts the game, showing a rewarded video first when this is a fresh start and an ad was
     * ready at the last button update.
     */
    private void startPuzzleWithAd(final ShopItem puzzle, final boolean onlyPause, final boolean useRotation, final String metadataJsonFilePath, final String puzzleImageFilePath, final String puzzleHash, final int rewardCoins, final int rewardStars) {
        if (listener != null) {
            // Continuing a saved game never shows the video.
            if (!onlyPause && adReady) {
                // Readiness is checked again because adReady may be stale; if the ad is gone the
                // game starts without it.
                if (AdManager.getInstance(getOwnerActivity()).isRewardedVideoReady()) {
                    // Reset before showing so a reward from an earlier ad cannot count for this
                    // one, and old callbacks are cleared first.
                    rewardedVideoWatched = false;
                    AdManager.getInstance(getOwnerActivity()).clearRewardCallbacks();
                    AdManager.getInstance(getOwnerActivity()).showRewardedVideo(getOwnerActivity(), 0, new AdManager.RewardCallback() {
                        @Override
                        public void onRewarded() {
                            rewardedVideoWatched = true;
                            logEvent("rewarded_video_stats", "gameStartRVideo_watched");
                        }
                        @Override
                        public void onClosed() {
                            // The game starts only if onRewarded fired before the close; closing
                            // early releases the ad and closes the dialog without starting.
                            if (rewardedVideoWatched) {
                                Utility.logInfo("PuzzleConfigDialog", "showRewardedVideoAd-onClosed");
                                listener.onStartPuzzle(puzzle, onlyPause, useRotation, metadataJsonFilePath, puzzleImageFilePath, puzzleHash, rewardCoins, rewardStars);
                            } else {
                                logEvent("rewarded_video_stats", "gameStartRVideo_cancelled");
                                releaseRewardedAd();
                                dismiss();
                            }
                        }
                        @Override
                        public void onError(Exception ex) {
                            // An ad error does not block the player; the game starts as if no ad
                            // were shown.
                            logEvent("rewarded_video_stats", "gameStartRVideo_error");
                            listener.onStartPuzzle(puzzle, onlyPause, useRotation, metadataJsonFilePath, puzzleImageFilePath, puzzleHash, rewardCoins, rewardStars);
                        }
                    });
                } else {
                    // NotReady2 marks an ad that was ready at button update but gone at click.
                    logEvent("rewarded_video_stats", "gameStartRVideo_NotReady2");
                    listener.onStartPuzzle(puzzle, onlyPause, useRotation, metadataJsonFilePath, puzzleImageFilePath, puzzleHash, rewardCoins, rewardStars);
                }
            } else {
                // NotReady1 logs fresh starts that would have used a video but had none ready at
                // the last update; the game starts either way.
                if (!onlyPause && puzzle.isPlayVideo() && !PuzzleListDatabase.getInstance(getContext()).isAdFree()) {
                    logEvent("rewarded_video_stats", "gameStartRVideo_NotReady1");
                }
                listener.onStartPuzzle(puzzle, onlyPause, useRotation, metadataJsonFilePath, puzzleImageFilePath, puzzleHash, rewardCoins, rewardStars);
            }
        }
    }

    /**
     * Clears reward callbacks and the banner for video puzzles, so a later ad result does not act
     * on a replaced puzzle; errors are only reported.
     */
    private void releaseRewardedAd() {
        try {
            // Non-video puzzles have nothing registered, so nothing is cleared for them.
            if (puzzle != null && puzzle.isPlayVideo()) {
                AdManager.getInstance(getOwnerActivity()).clearRewardCallbacks();
                AdManager.getInstance(getOwnerActivity()).clearBanner(getOwnerActivity(), null);
            }
        } catch (Exception ex) {
            Utility.getExceptionMessage(ex);
        }
    }
  // </editor-fold>
}
