package tek.games.net.jigsawpuzzle.ui.activities.base;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.jigsaw.core.common.util.ImageSource;
import app.jigsaw.shared.core.media.AnalyticsTracker;
import puzzle.list.PuzzleListDatabase;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.Callback;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.LoadingView;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.MessageDialog;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.PuzzleMessageHost;

/**
 * The base of the game's screens: a header with title, icon and the player's coins above the
 * screen's own layout, a loading cover, messages and sounds.
 */
public class BaseActivity extends FragmentActivity {

    private LabelView coinLabel;
    private LoadingView loadingView;

    /**
     * The screens need the catalogue that the program's start loads; without it (a screen opened
     * on its own) the start is opened instead and this screen closes.
     */
    protected boolean isReady() {
        if (PuzzleListDatabase.isInitialized())
            return true;
        Intent start = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (start != null)
            startActivity(start);
        finish();
        return false;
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
        super.setContentView(R.layout.activity_base);
        getLayoutInflater().inflate(layoutRes, (ViewGroup) findViewById(R.id.pnlBaseContent), true);
        coinLabel = findViewById(R.id.txtCoinCount);
        loadingView = findViewById(R.id.baseLoadingView);
        setTitle(getTitle());
        refreshCoins(false);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        LabelView titleLabel = findViewById(R.id.txtHeaderTitle);
        if (titleLabel != null)
            titleLabel.setText(title);
    }

    public void setHeaderIcon(int drawableRes) {
        ((ImageView) findViewById(R.id.imgHeaderIcon)).setImageResource(drawableRes);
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

    /** Style 0 is the header in the game's colour; 1 hides it. */
    public void setToolbarStyle(int style) {
        View header = findViewById(R.id.pnlHeader);
        if (header != null)
            header.setVisibility(style == 1 ? View.GONE : View.VISIBLE);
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
        coinLabel.setText(String.valueOf(PuzzleListDatabase.getInstance(this).getTotalCoins()));
        if (animate) {
            ScaleAnimation pulse = new ScaleAnimation(1f, 1.4f, 1f, 1.4f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            pulse.setDuration(300);
            pulse.setRepeatMode(ScaleAnimation.REVERSE);
            pulse.setRepeatCount(1);
            coinLabel.startAnimation(pulse);
        }
    }

    /** Coins fly from the view to the coin counter: the counter takes them after durationMs. */
    public void playCoinAnimation(View from, int coins, long durationMs, boolean sound) {
        if (sound)
            playSound(0, "button_click");
        from.postDelayed(() -> refreshCoins(true), durationMs);
    }

    public void playSound(long delayMs, String cue) {
        AnalyticsTracker.getInstance(this).playSound(cue, delayMs);
    }

    public void showMessage(int messageRes, long durationMs) {
        Toast.makeText(this, messageRes, durationMs > 3000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /** A message with an OK button; the callback hears true once it is closed. */
    public void showMessage(String message, final Callback callback) {
        final MessageDialog[] dialog = new MessageDialog[1];
        dialog[0] = new MessageDialog(this, true, new MessageDialog.MessageDialogListener() {
            @Override
            public void onButtonClick(String button) {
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
        if (!ImageSource.getInstance(this).purchaseCoins(this))
            showMessage(R.string.store_purchase_not_available, 4000);
    }

    /** The screen that game menus report to, when it takes them. */
    public PuzzleMessageHost getDialogHost() {
        return this instanceof PuzzleMessageHost ? (PuzzleMessageHost) this : null;
    }
}
