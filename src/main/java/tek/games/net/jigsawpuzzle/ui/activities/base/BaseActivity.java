/*
 * Wraps each screen's layout in a shared header with title, icon, coin count and booster sign,
 * unless a subclass overrides hasHeader to return false. setContentView finds the coin label and
 * loading cover only on the header path, so without a header, refreshCoins and the loading calls
 * do nothing. Coins come from the catalogue database and booster state from preferences. Hints,
 * snackbars and dialogs report back through Callback. Home is the small helper the start screen
 * uses for rating, sharing and leaving.
 */
package tek.games.net.jigsawpuzzle.ui.activities.base;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.jigsaw.core.common.util.ImageSource;
import app.ads.AdManager;
import app.jigsaw.shared.core.media.AnalyticsTracker;
import app.util.PreferenceStore;
import puzzle.list.PuzzleListDatabase;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.Callback;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.LoadingView;
import tek.games.net.jigsawpuzzle.ui.components.SpeechBubbleView;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.MessageDialog;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.PuzzleMessageHost;

/**
 * The base of the game's screens: a header with title, icon and the player's coins above the
 * screen's own layout, a loading cover, messages and sounds.
 */
public class BaseActivity extends FragmentActivity {

    /** What the start screen hands on: rating and sharing the game, and leaving it. */
    public static class Home {
        private final BaseActivity activity;

        Home(BaseActivity activity) {
            this.activity = activity;
        }

        /** The player goes to rate the game (false: the rating was not dismissed). */
        public void setRateDismissed(boolean dismissed) {
            if (dismissed)
                return;
            // Stores the current time in milliseconds, as text, before leaving for the store.
            PreferenceStore.getInstance(activity).putString("LastRateTime", String.valueOf(System.currentTimeMillis()));
            // startActivity throws when no app handles the intent, and the player then sees a
            // message instead.
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
            } catch (Exception e) {
                activity.showMessage(R.string.store_purchase_not_available, 3000);
            }
        }

        public void promptShare() {
            // The share time is kept as milliseconds in text, like the rate time.
            PreferenceStore.getInstance(activity).putString("LastSharedTime", String.valueOf(System.currentTimeMillis()));
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_game_text));
            // The chooser lets the player pick any app that accepts plain text.
            activity.startActivity(Intent.createChooser(share, activity.getString(R.string.share)));
        }

        public void navigateBack(boolean animate, boolean leaveApp) {
            activity.finish();
        }
    }

    /**
     * One helper per activity, handed to the start screen.
     */
    protected final Home homeActivity = new Home(this);
    private LabelView coinLabel;
    private LoadingView loadingView;

    /**
     * Loads the catalogue when this process has not yet, which counts one use of the game, and
     * then asks the server for its news.
     */
    protected boolean isReady() {
        if (!PuzzleListDatabase.isInitialized()) {
            PreferenceStore prefs = PreferenceStore.getInstance(this);
            // The counter grows only on a call that finds the database not yet initialized,
            // normally the first call in a process.
            prefs.putString("appUsageCounter", String.valueOf(prefs.getInt("appUsageCounter", 0) + 1));
            PuzzleListDatabase.getInstance(this);
            reloadData();
        }
        return PuzzleListDatabase.isInitialized();
    }

    /** Fetches the catalogue's news and today's puzzles from the server. */
    public void reloadData() {
        PuzzleListDatabase.getInstance(this).refreshFromRemote(null, null);
    }

    protected boolean hasHeader() {
        return true;
    }

    @Override
    public void setContentView(int layoutRes) {
        if (!hasHeader()) {
            super.setContentView(layoutRes);
            return;
        }
        // The shared frame is set first, then the screen's layout is inflated into its content
        // panel.
        super.setContentView(R.layout.activity_base);
        getLayoutInflater().inflate(layoutRes, (ViewGroup) findViewById(R.id.pnlBaseContent), true);
        // These two are looked up only here, so they stay null on screens without a header.
        coinLabel = findViewById(R.id.txtCoinCount);
        loadingView = findViewById(R.id.baseLoadingView);
        // Copies the activity's title into the header label.
        setTitle(getTitle());
        updateSectionsUi();
    }

    /** The header's counters: coins and the reward booster. */
    public void updateSectionsUi() {
        refreshCoins(false);
        updateBoosterLabel(false);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        LabelView titleLabel = findViewById(R.id.txtHeaderTitle);
        // The label is absent on screens without a header.
        if (titleLabel != null)
            titleLabel.setText(title);
    }

    /** The title, or none for -1. */
    public void setTitleRes(int titleRes) {
        setTitle(titleRes == -1 ? "" : getString(titleRes));
    }

    /** The header's icon, or none for -1. */
    public void setTitleImage(int drawableRes) {
        ImageView icon = findViewById(R.id.imgHeaderIcon);
        icon.setVisibility(drawableRes == -1 ? View.GONE : View.VISIBLE);
        if (drawableRes != -1)
            icon.setImageResource(drawableRes);
    }

    /** The header's colour; its title turns dark on a light colour. */
    public void setActionBarColor(int color) {
        findViewById(R.id.pnlHeader).setBackgroundColor(color);
        // The colour counts as light when its channels sum above 480, e.g. (200, 200, 100) sums to
        // 500 and gets black text, and (100, 150, 200) sums to 450 and gets white.
        boolean light = Color.red(color) + Color.green(color) + Color.blue(color) > 3 * 160;
        ((LabelView) findViewById(R.id.txtHeaderTitle)).setTextColor(light ? Color.BLACK : Color.WHITE);
    }

    public void setHeaderVisibility(int visibility) {
        findViewById(R.id.pnlHeader).setVisibility(visibility);
    }

    /** The screen's own content is kept hidden while it loads. */
    public void setContentVisibility(int visibility) {
        findViewById(R.id.pnlBaseContent).setVisibility(visibility);
    }

    /**
     * Reaching the top shows the header again, and scrolling away hides it.
     */
    public void onScrolledToTop() {
        setHeaderVisibility(View.VISIBLE);
    }

    public void onScrolledAway() {
        setHeaderVisibility(View.GONE);
    }

    /** -1 keeps the theme's colour. */
    public void setStatusBarColor(int color) {
        if (color != -1)
            getWindow().setStatusBarColor(color);
    }

    public void setNavigationBarColor(int color) {
        if (color != -1)
            getWindow().setNavigationBarColor(color);
    }

    /** Covers the screen while it loads; the level names who asks, so any of them may hide it. */
    public void showLoading(int level) {
        if (loadingView != null)
            loadingView.show();
    }

    public void hideLoading(int level) {
        if (loadingView != null)
            loadingView.hide();
    }

    public void refreshCoins(boolean animate) {
        if (coinLabel == null)
            return;
        // The count is read afresh from the database each time.
        coinLabel.setText(String.valueOf(PuzzleListDatabase.getInstance(this).getTotalCoins()));
        if (animate) {
            // Grows to 1.4 times its size about its centre over 300 ms, then reverses once, about
            // 600 ms in all.
            ScaleAnimation pulse = new ScaleAnimation(1f, 1.4f, 1f, 1.4f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            pulse.setDuration(300);
            pulse.setRepeatMode(ScaleAnimation.REVERSE);
            pulse.setRepeatCount(1);
            coinLabel.startAnimation(pulse);
        }
    }

    /** Coins fly from the view to the coin counter: the counter takes them after durationMs. */
    public void playCoinAnimation(View from, int coins, long durationMs, boolean sound) {
        // The sound plays at once; only the counter update waits.
        if (sound)
            playSound(0, "button_click");
        // Posted on the source view, so the update runs on the main thread after durationMs.
        from.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshCoins(true);
            }
        }, durationMs);
    }

    /** The booster sign in the header shows while the reward booster is active. */
    public void updateBoosterLabel(boolean animate) {
        View booster = findViewById(R.id.imgBoosterIcon);
        if (booster == null)
            return;
        // Shown while the hasActiveRewardBooster preference is true, which defaults to false.
        booster.setVisibility(PreferenceStore.getInstance(this).getBoolean("hasActiveRewardBooster", false) ? View.VISIBLE : View.GONE);
        if (animate)
            booster.startAnimation(android.view.animation.AnimationUtils.loadAnimation(this, R.anim.game_video_bonus_anim));
    }

    /** The booster flies from the view to the header, which shows it after durationMs. */
    public void animateBoosterFly(View from, int count, long durationMs) {
        from.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateBoosterLabel(true);
            }
        }, durationMs);
    }

    /**
     * Shows or hides the reward banner; a tap on it runs the listener. justActivated shakes it to
     * draw the eye to a new reward.
     */
    public void setRewardBanner(int visibility, View.OnClickListener listener, boolean animate, boolean justActivated) {
        View banner = findViewById(R.id.pnlRewardBanner);
        if (banner == null)
            return;
        banner.setVisibility(visibility);
        // The listener is replaced on each call, and showRewardedVideoDialog reuses it.
        banner.setOnClickListener(listener);
        if (visibility == View.VISIBLE && justActivated)
            banner.startAnimation(android.view.animation.AnimationUtils.loadAnimation(this, R.anim.single_shake_anim));
    }

    /** Offers the reward that the banner holds, when it shows. */
    public void showRewardedVideoDialog() {
        View banner = findViewById(R.id.pnlRewardBanner);
        // Runs the banner's own click listener, so the offer is whatever setRewardBanner last set;
        // nothing happens while the banner is hidden.
        if (banner != null && banner.getVisibility() == View.VISIBLE)
            banner.performClick();
    }

    public void showInterstitialAd() {
        // Skipped for players who are ad-free.
        if (!PuzzleListDatabase.getInstance(this).isAdFree())
            AdManager.getInstance(this).showInterstitial(this, null);
    }

    /** A line of text at the bottom for a moment; the callback hears true when it is gone. */
    public void showSnackbar(String message, final Callback callback) {
        final LabelView bar = findViewById(R.id.txtSnackbar);
        bar.setText(message);
        bar.setVisibility(View.VISIBLE);
        // Hides after 2500 ms, then reports true.
        bar.postDelayed(new Runnable() {
            @Override
            public void run() {
                bar.setVisibility(View.GONE);
                if (callback != null)
                    callback.onResult(true);
            }
        }, 2500);
    }

    /** A hint next to the first puzzle; returns whether it is shown. */
    public boolean showWelcomeHint(View anchor, long delayMs, long durationMs) {
        return showHint(R.string.tap_a_puzzle_to_play, anchor, false, delayMs, durationMs);
    }

    /** A hint at the coin counter to sign in, so that the player's progress is kept; returns whether shown. */
    public boolean showPleaseLoginHint(long delayMs, long durationMs) {
        return showHint(R.string.please_login_hint, findViewById(R.id.txtCoinCount), true, delayMs, durationMs);
    }

    /** A hint at the coin counter that the player is ready for a challenge; returns whether shown. */
    public boolean showChallengeHint(long delayMs, long durationMs) {
        return showHint(R.string.ready_for_challenge_hint, findViewById(R.id.txtCoinCount), true, delayMs, durationMs);
    }

    /** With endAtAnchor the bubble ends at the anchor's right edge and opens leftwards under it. */
    private boolean showHint(int textRes, View anchor, boolean endAtAnchor, long delayMs, long durationMs) {
        SpeechBubbleView bubble = findViewById(R.id.speechBubbleBaseView);
        if (bubble == null || anchor == null)
            return false;
        // 140 dp converted to pixels, e.g. 280 at density 2; it is passed to the bubble together
        // with half its value.
        int size = Math.round(140 * getResources().getDisplayMetrics().density);
        // With endAtAnchor, the x offset is the anchor's width minus the size, e.g. a 100 px
        // anchor and a 280 px size give -180.
        bubble.show(textRes, size, size / 2, anchor, endAtAnchor ? anchor.getWidth() - size : 0, 0, delayMs, durationMs, true, false, R.drawable.speech_bubble_up_right);
        return true;
    }

    public void playSound(long delayMs, String cue) {
        AnalyticsTracker.getInstance(this).playSound(cue, delayMs);
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void showMessage(int messageRes, long durationMs) {
        // Durations above 3000 ms give a long toast and others a short one, e.g. 3000 short and
        // 4000 long.
        Toast.makeText(this, messageRes, durationMs > 3000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /** A message with an OK button; the callback hears true once it is closed. */
    public void showMessage(String message, final Callback callback) {
        // A one-slot array lets the listener reach the dialog it is created with, because the
        // anonymous class can capture only effectively final locals.
        final MessageDialog[] dialog = new MessageDialog[1];
        dialog[0] = new MessageDialog(this, true, new MessageDialog.MessageDialogListener() {
            @Override
            public void onButtonClick(String button) {
                // Any button closes the dialog.
                dialog[0].dismiss();
            }

            @Override
            public void onDismiss() {
                if (callback != null)
                    callback.onResult(true);
            }
        });
        dialog[0].configure(-1, -1, -1, R.string.ok_with_space, R.drawable.ic_check_gold_48dp, -1, -1, -1, -1);
        dialog[0].setMessage(message);
        dialog[0].show();
    }

    public void showError(String message) {
        showMessage(message, null);
    }

    /** Coins can only be bought from the store, which answers here that nothing was paid. */
    public void openCoinShop(boolean fromGame) {
        // A false result from purchaseCoins shows a notice for 4000 ms, which is a long toast.
        if (!ImageSource.getInstance(this).purchaseCoins(this))
            showMessage(R.string.store_purchase_not_available, 4000);
    }

    /** Whether the screen's dialogs may be cancelled: they may. */
    public boolean getDialogTheme() {
        return true;
    }

    /** The screen that game menus report to, when it takes them. */
    public PuzzleMessageHost getDialogHost() {
        // Null unless the subclass implements PuzzleMessageHost.
        return this instanceof PuzzleMessageHost ? (PuzzleMessageHost) this : null;
    }
}
