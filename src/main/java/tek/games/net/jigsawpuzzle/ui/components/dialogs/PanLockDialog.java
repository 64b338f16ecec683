/*
 * Builds a confirmation dialog on the shared options layout with a title, a hint, a "do not ask
 * again" check box and two buttons. Each button passes the listener its fixed name, "Negative" or
 * "Positive", with the box's state at the moment of the tap. A cancel calls only onCancel and
 * carries no box state.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

import tek.games.net.jigsawpuzzle.R;

/** Asks before the board's panning is locked, with a box to stop asking. */
public class PanLockDialog extends AnimatedDialog {

    /**
     * Receives the player's answer. The constructor uses the listener without a null check, so it
     * must not be null.
     */
    public interface PanLockListener {
        void onCancel();
        void onButtonClick(String buttonName, boolean isChecked);
    }

    public PanLockDialog(Context context, boolean cancelable, final PanLockListener listener) {
        super(context, R.layout.dialog_options, 250, cancelable, true);
        ((android.widget.TextView) findViewById(R.id.txtDialogTitle)).setText(R.string.lock_board_panning);
        ((android.widget.TextView) findViewById(R.id.txtDialogMessage)).setText(R.string.lock_board_panning_hint);
        // The message row and the check box are switched to VISIBLE here rather than left to the
        // layout.
        findViewById(R.id.txtDialogMessage).setVisibility(View.VISIBLE);
        // Declared final so both click handlers can read whether it is checked at tap time, not at
        // build time.
        final CheckBox dontAsk = findViewById(R.id.cbDialogOption);
        dontAsk.setText(R.string.do_not_ask_again);
        dontAsk.setVisibility(View.VISIBLE);
        addButton(R.id.pnlDialogButtons, context.getString(R.string.cancel), R.drawable.ic_clear_white_48dp,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onButtonClick("Negative", dontAsk.isChecked());
                    }
                });
        addButton(R.id.pnlDialogButtons, context.getString(R.string.lock), R.drawable.ic_lock_screen_white_48dp,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onButtonClick("Positive", dontAsk.isChecked());
                    }
                });
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onCancel();
            }
        });
    }
}
