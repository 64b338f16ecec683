/*
 * Lists one button per sort order and marks the order saved under "puzzleSectionSortOrder" as
 * selected. A tap saves that order's name under the same key, then tells the listener. Cancelling
 * passes null instead, so callers must read null as "no choice made". loadSortOrder reads the key
 * back for any caller and falls back to DEFAULT.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import app.util.PreferenceStore;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.PuzzleSectionItem;

/** Picks the order of the puzzles in each section; the choice is kept. */
public class PuzzleSectionPickerDialog extends AnimatedDialog {

    public interface PuzzleSectionPickerListener {
        void onItemSelected(PuzzleSectionItem sortBy);
    }

    /**
     * Indexed by ordinal, so it needs one label per PuzzleSectionItem constant, in the enum's
     * order. A new constant without a label here throws on the index.
     */
    private static final int[] NAMES = {R.string.sort_default, R.string.sort_alphabetically, R.string.sort_completed_last,
            R.string.sort_in_progress_first};

    public static PuzzleSectionItem loadSortOrder(Context context) {
        try {
            // valueOf throws IllegalArgumentException for a stored name that no constant has, for
            // example after a rename, and the catch then returns DEFAULT.
            return PuzzleSectionItem.valueOf(PreferenceStore.getInstance(context).getString("puzzleSectionSortOrder", "DEFAULT"));
        } catch (IllegalArgumentException e) {
            return PuzzleSectionItem.DEFAULT;
        }
    }

    public PuzzleSectionPickerDialog(Context context, final PuzzleSectionPickerListener listener) {
        super(context, R.layout.dialog_options, 250, true, true);
        ((TextView) findViewById(R.id.txtDialogTitle)).setText(R.string.sort_puzzles);
        for (final PuzzleSectionItem order : PuzzleSectionItem.values()) {
            addButton(R.id.pnlDialogOptions, context.getString(NAMES[order.ordinal()]), R.drawable.ic_sort_white_48dp, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PreferenceStore.getInstance(getContext()).putString("puzzleSectionSortOrder", order.name());
                    listener.onItemSelected(order);
                }
            }).setSelected(order == loadSortOrder(context));
        }
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onItemSelected(null);
            }
        });
    }
}
