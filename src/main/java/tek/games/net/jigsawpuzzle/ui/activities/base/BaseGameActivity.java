/*
 * Sets up the play screen's window: the display stays on while this activity's window shows, and
 * the base class is told to draw no header.
 */
package tek.games.net.jigsawpuzzle.ui.activities.base;

import android.os.Bundle;
import android.view.WindowManager;

/** The base of the play screen: the whole screen for the game, kept on while playing. */
public class BaseGameActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected boolean hasHeader() {
        return false;
    }
}
