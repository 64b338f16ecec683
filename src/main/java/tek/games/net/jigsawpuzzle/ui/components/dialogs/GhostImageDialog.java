/*
 * A slider from 0 to 255 sets how strongly the puzzle's picture shows on the board. Each change is
 * stored, reported to the listener and restarts a hide timer, and show() starts that timer too, so
 * the dialog closes autoHideMs after it appears or after the last change. The window is not
 * dimmed, so the board stays visible while the value changes.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;
import android.widget.SeekBar;

import app.util.PreferenceStore;
import tek.games.net.jigsawpuzzle.R;

/**
 * A slider for how strongly the puzzle's picture shows through the board; the value is kept, and
 * the dialog closes once left alone for autoHideMs.
 */
public class GhostImageDialog extends AnimatedDialog {

    public interface GhostListener {
        void onAlphaChanged(int alpha);
    }

    /**
     * A single Runnable so removeCallbacks can find and cancel the pending hide.
     */
    private final Runnable autoHide = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };
    private final long autoHideMs;

    public static int getDefaultAlpha(Context context) {
        // 95 when no value is stored.
        return PreferenceStore.getInstance(context).getInt("ghostImageAlpha", 95);
    }

    public GhostImageDialog(Context context, int autoHideMs, boolean leftHanded, final GhostListener listener) {
        super(context, R.layout.dialog_options, 250, true, false);
        this.autoHideMs = autoHideMs;
        ((android.widget.TextView) findViewById(R.id.txtDialogTitle)).setText(R.string.ghost_image);
        SeekBar slider = findViewById(R.id.sbDialogValue);
        slider.setVisibility(android.view.View.VISIBLE);
        // 255 is the highest 8-bit alpha value.
        slider.setMax(255);
        // Set before the listener is attached, so the starting value is neither stored nor
        // reported and does not start the timer.
        slider.setProgress(getDefaultAlpha(context));
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                PreferenceStore.getInstance(getContext()).putString("ghostImageAlpha", String.valueOf(progress));
                listener.onAlphaChanged(progress);
                // The pending hide is cancelled and posted again: with autoHideMs 3000 and a last
                // change at 5 s, the dialog closes at 8 s.
                seekBar.removeCallbacks(autoHide);
                seekBar.postDelayed(autoHide, GhostImageDialog.this.autoHideMs);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    public void show() {
        super.show();
        // Posted on the slider, the same view whose removeCallbacks cancels it in
        // onProgressChanged.
        findViewById(R.id.sbDialogValue).postDelayed(autoHide, autoHideMs);
    }
}
