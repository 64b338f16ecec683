/*
 * Shows a full-screen loading view in an animated dialog and starts its indicator as soon as the
 * dialog is built, before it is shown.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;

import com.wang.avi.AVLoadingIndicatorView;

import tek.games.net.jigsawpuzzle.R;

/** A loader that covers the screen while the game gets ready. */
public class ProgressDialog extends AnimatedDialog {

    public ProgressDialog(Context context, boolean cancelable) {
        super(context, R.layout.loading_view, 250, cancelable, true);
        ((AVLoadingIndicatorView) findViewById(R.id.loadingIndicator)).show();
    }
}
