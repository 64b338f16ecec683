/*
 * Records the finished play as soon as showCompletion is called. After the given delay, on a
 * main-thread handler, it fills in the picture and the coin, star and time labels and fades the
 * view in. A tap or close hides the view and drops a show that is still pending, and dispose
 * clears the pending work and the picture reference.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.util.Utility;
import puzzle.list.PuzzleListDatabase;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

/**
 * The end of a game: records the play with its coins and stars, then shows the finished picture
 * and what was earned.
 */
public class PuzzleCompletionView extends FrameLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ImageView pictureView;
    private final LabelView coinsLabel;
    private final LabelView starsLabel;
    private final LabelView timeLabel;

    public PuzzleCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout is inflated into this view, so the children exist before the lookups below;
        // the view stays hidden until a completion is shown.
        inflate(context, R.layout.puzzle_completion_view, this);
        pictureView = findViewById(R.id.imgCompletedPuzzle);
        coinsLabel = findViewById(R.id.txtCompletionCoins);
        starsLabel = findViewById(R.id.txtCompletionStars);
        timeLabel = findViewById(R.id.txtCompletionTime);
        setVisibility(GONE);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close("tap");
            }
        });
    }

    public void showCompletion(long delayMs, final boolean showStars, String puzzleId, String metaDataPath, String imagePath,
                               final Bitmap finished, final int coins, final int stars, final long durationSec,
                               final int pieceCount, boolean rotation) {
        // Saved before the delay, so the play is kept even if close cancels the display;
        // durationSec is narrowed to int.
        PuzzleListDatabase.getInstance(getContext()).addHistory(puzzleId, coins, stars, metaDataPath, (int) durationSec,
                rotation, System.currentTimeMillis());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Uses the passed bitmap while it is still usable, and otherwise reloads the image
                // from imagePath.
                if (finished != null && !finished.isRecycled())
                    pictureView.setImageBitmap(finished);
                else
                    pictureView.setImageBitmap(Utility.loadBitmap(getContext(), imagePath, 2, Bitmap.Config.RGB_565));
                coinsLabel.setText(getResources().getString(R.string.completion_coins).replace("XX", String.valueOf(coins)));
                starsLabel.setText(getResources().getString(R.string.completion_stars).replace("XX", String.valueOf(stars)));
                starsLabel.setVisibility(showStars ? VISIBLE : GONE);
                // The duration shows as minutes and zero-padded seconds, so 125 seconds becomes
                // 2:05.
                timeLabel.setText(getResources().getString(R.string.completion_time)
                        .replace("XX", String.valueOf(pieceCount))
                        .replace("YY", String.format("%d:%02d", durationSec / 60, durationSec % 60)));
                setVisibility(VISIBLE);
                AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
                fadeIn.setDuration(500);
                startAnimation(fadeIn);
            }
        }, delayMs);
    }

    public void close(String reason) {
        Utility.logDebug("PuzzleCompletionView", "close " + reason);
        // Removes every pending post, so a close during the delay keeps the view from showing.
        handler.removeCallbacksAndMessages(null);
        setVisibility(GONE);
    }

    public void dispose() {
        handler.removeCallbacksAndMessages(null);
        // Only drops the view's reference; the bitmap is not recycled here.
        pictureView.setImageBitmap(null);
    }
}
