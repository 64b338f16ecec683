/*
 * Offers fixed preview sizes in percent. A tap saves the level under "previewZoomLevel", tells the
 * listener and closes the dialog. getScreenScale reads that key with 100 as its default. Whether
 * or not anything is tapped, the dialog closes itself autoHideMs after it is built.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;
import android.view.View;

import app.util.PreferenceStore;
import tek.games.net.jigsawpuzzle.R;

/** Picks the size of the preview picture in percent; the choice is kept. */
public class ZoomLevelDialog extends AnimatedDialog {

    public interface ZoomLevelListener {
        void onLevelSelected(int percent);
    }

    private static final int[] LEVELS = {100, 150, 200, 300};

    public static int getScreenScale(Context context) {
        return PreferenceStore.getInstance(context).getInt("previewZoomLevel", 100);
    }

    public ZoomLevelDialog(Context context, int autoHideMs, boolean leftHanded, final ZoomLevelListener listener) {
        super(context, R.layout.dialog_options, 250, true, false);
        ((android.widget.TextView) findViewById(R.id.txtDialogTitle)).setText(R.string.preview_size);
        // Each button is labelled with its level and a percent sign, for example "150%".
        for (final int level : LEVELS) {
            addButton(R.id.pnlDialogOptions, level + "%", R.drawable.ic_zoom_in_white_48dp, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PreferenceStore.getInstance(getContext()).putString("previewZoomLevel", String.valueOf(level));
                    listener.onLevelSelected(level);
                    dismiss();
                }
            });
        }
        // Posted on the options panel, so it runs on the UI thread after autoHideMs whether or not
        // a level was picked.
        findViewById(R.id.pnlDialogOptions).postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, autoHideMs);
    }
}
