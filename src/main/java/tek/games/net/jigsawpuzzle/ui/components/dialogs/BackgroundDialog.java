/*
 * Offers the fixed list of board and inventory textures as buttons. A tap stores the theme's name
 * under "boardBackgroundTheme", tells the listener and dismisses the dialog. build() turns the
 * stored name back into a theme, using the first theme when no name is stored or the stored one
 * matches none.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;
import android.view.View;

import app.util.PreferenceStore;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.BackgroundTheme;

/** Offers the board and inventory textures; the choice is kept. */
public class BackgroundDialog extends AnimatedDialog {

    public interface BackgroundListener {
        void onBackgroundSelected(BackgroundTheme theme);
    }

    /**
     * THEMES and NAMES are matched by index, so they must keep the same length and order.
     */
    private static final BackgroundTheme[] THEMES = {
            new BackgroundTheme("wood", "assets/backgrounds/board_wood.jpg", "assets/backgrounds/inventory_wood.jpg"),
            new BackgroundTheme("felt", "assets/backgrounds/board_felt.jpg", "assets/backgrounds/inventory_felt.jpg"),
            new BackgroundTheme("stone", "assets/backgrounds/board_stone.jpg", "assets/backgrounds/inventory_stone.jpg")};
    private static final int[] NAMES = {R.string.background_wood, R.string.background_felt, R.string.background_stone};

    public BackgroundDialog(Context context, boolean leftHanded, final BackgroundListener listener) {
        super(context, R.layout.dialog_options, 250, true, true);
        ((android.widget.TextView) findViewById(R.id.txtDialogTitle)).setText(R.string.background);
        for (int i = 0; i < THEMES.length; i++) {
            // Copied per pass so each button's listener keeps its own theme.
            final BackgroundTheme theme = THEMES[i];
            addButton(R.id.pnlDialogOptions, context.getString(NAMES[i]), R.drawable.ic_wallpaper_white_48dp, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stored before the listener is told, so a listener that calls build() already
                    // gets the new choice.
                    PreferenceStore.getInstance(getContext()).putString("boardBackgroundTheme", theme.getName());
                    listener.onBackgroundSelected(theme);
                    dismiss();
                }
            });
        }
    }

    /** The chosen theme, or the first. */
    public BackgroundTheme build() {
        // The first theme's name is the default when nothing is stored; the loop below also falls
        // back to the first theme when the stored name matches none.
        String name = PreferenceStore.getInstance(getContext()).getString("boardBackgroundTheme", THEMES[0].getName());
        for (BackgroundTheme theme : THEMES)
            if (theme.getName().equals(name))
                return theme;
        return THEMES[0];
    }

    /**
     * Dismisses only when the dialog is on screen.
     */
    public void dispose() {
        if (isShowing())
            dismiss();
    }
}
