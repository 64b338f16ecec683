/*
 * Reuses the parent's menu building, swapping in its own nine actions and labels by overriding
 * actions() and texts(); taps still go to the host. It also adds a way to close the menu and tell
 * the player that an option is unavailable in a mystery puzzle.
 */
package tek.games.net.jigsawpuzzle.ui.activities.fragments;

import android.widget.Toast;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuAction;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.PuzzleMessageHost;

/** The options menu of the play screen: piece, picture, background, music, zoom and help actions. */
public class OptionsMenuFragment extends GameMenuFragment {

    /**
     * Paired by index with TEXTS; add or remove entries in both arrays together.
     */
    private static final MenuAction[] ACTIONS = {MenuAction.SWEEP, MenuAction.SCATTER, MenuAction.AUTO_PLAY,
            MenuAction.PREVIEW_IMAGE, MenuAction.GHOST_IMAGE, MenuAction.BACKGROUND_IMAGE, MenuAction.MUSIC_SOUND,
            MenuAction.MAGIC_ZOOM, MenuAction.TUTORIAL};
    private static final int[] TEXTS = {R.string.sweep, R.string.scatter, R.string.auto_play, R.string.preview,
            R.string.ghost_image, R.string.background, R.string.music, R.string.magic_zoom, R.string.tutorial};

    /**
     * Sets host itself, since the parent's newInstance would build a plain GameMenuFragment.
     */
    public static OptionsMenuFragment newInstance(PuzzleMessageHost host) {
        OptionsMenuFragment fragment = new OptionsMenuFragment();
        fragment.host = host;
        return fragment;
    }

    @Override
    protected MenuAction[] actions() {
        return ACTIONS;
    }

    @Override
    protected int[] texts() {
        return TEXTS;
    }

    public void showMysteryWarning() {
        hideMenu();
        // A short toast through the host; with no host, the menu only closes.
        if (host != null)
            host.showMessage(getString(R.string.option_unavailable_in_mystery_puzzle), Toast.LENGTH_SHORT);
    }
}
