/*
 * Offers a music on/off toggle and one button per track. The toggle flips the stored
 * "isInGameBackgroundMusicOn" flag, which counts as on when nothing is stored. A track button
 * stores the track's name under "board_background_music_path". Either kind of button tells the
 * listener and then dismisses the dialog.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;
import android.view.View;

import app.util.PreferenceStore;
import tek.games.net.jigsawpuzzle.R;

/** Turns the background music on or off, or picks its track; both are kept. */
public class MusicDialog extends AnimatedDialog {

    public interface MusicListener {
        void onToggleMusic();
        void onMusicSelected(String musicFile);
    }

    /**
     * Track names, shown on buttons numbered from 1 in this order.
     */
    private static final String[] TRACKS = {"music_game_background_1", "music_game_background_2", "music_game_background_3"};

    public MusicDialog(Context context, final MusicListener listener) {
        super(context, R.layout.dialog_options, 250, true, true);
        ((android.widget.TextView) findViewById(R.id.txtDialogTitle)).setText(R.string.music);
        addButton(R.id.pnlDialogOptions, context.getString(R.string.music_on_off), R.drawable.ic_music_note_white_48dp, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceStore store = PreferenceStore.getInstance(getContext());
                // Read with a default of true, so the first toggle with nothing stored turns the
                // music off; the new value is stored as the text "true" or "false".
                store.putString("isInGameBackgroundMusicOn", String.valueOf(!store.getBoolean("isInGameBackgroundMusicOn", true)));
                listener.onToggleMusic();
                dismiss();
            }
        });
        for (int i = 0; i < TRACKS.length; i++) {
            // Copied per pass so each button's listener keeps its own track.
            final String track = TRACKS[i];
            // XX becomes the 1-based number: TRACKS[0] is shown as 1.
            addButton(R.id.pnlDialogOptions, context.getString(R.string.music_track).replace("XX", String.valueOf(i + 1)),
                    R.drawable.ic_music_note_white_48dp, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PreferenceStore.getInstance(getContext()).putString("board_background_music_path", track);
                            listener.onMusicSelected(track);
                            dismiss();
                        }
                    });
        }
    }

    /**
     * Dismisses only when the dialog is on screen.
     */
    public void dispose() {
        if (isShowing())
            dismiss();
    }
}
