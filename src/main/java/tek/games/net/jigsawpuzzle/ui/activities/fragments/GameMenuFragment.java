/*
 * Builds a hidden vertical column of icon buttons, one for each entry of actions(), each labelled
 * by the text at the same index of texts(). Subclasses swap both arrays to make other menus. A tap
 * closes the column and passes its action to the host, which does the work and may call back into
 * requestExit, goHome, shareGame or rateGame. The host comes from newInstance or, failing that,
 * from the activity the fragment attaches to.
 */
package tek.games.net.jigsawpuzzle.ui.activities.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.util.Utility;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.MessageDialog;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuAction;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.PuzzleMessageHost;

/**
 * The home menu of the play screen: share, rate, home and exit. Its buttons report to the host
 * screen, which calls back for the work.
 */
public class GameMenuFragment extends Fragment {

    /**
     * Paired by index with TEXTS, and both must keep the same length, because onCreateView reads
     * texts()[i] for every action.
     */
    private static final MenuAction[] ACTIONS = {MenuAction.SHARE, MenuAction.RATE, MenuAction.HOME, MenuAction.EXIT};
    private static final int[] TEXTS = {R.string.share, R.string.rate, R.string.home, R.string.exit};
    /**
     * A fragment rebuilt by the system through its no-argument constructor loses this field, so
     * onAttach falls back to the activity.
     */
    protected PuzzleMessageHost host;
    private LinearLayout menu;

    public static GameMenuFragment newInstance(PuzzleMessageHost host) {
        GameMenuFragment fragment = new GameMenuFragment();
        fragment.host = host;
        return fragment;
    }

    protected MenuAction[] actions() {
        return ACTIONS;
    }

    protected int[] texts() {
        return TEXTS;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host given to newInstance is kept. Only a missing one is taken from the activity, and
        // if the activity is no PuzzleMessageHost it stays null and taps only close the menu.
        if (host == null && context instanceof PuzzleMessageHost)
            host = (PuzzleMessageHost) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        menu = new LinearLayout(getContext());
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setBackgroundResource(R.drawable.dialog_background);
        // Starts hidden; showFrom is what opens it.
        menu.setVisibility(View.GONE);
        // 64 dp in pixels, rounded: at a density of 2.0 this is 128, and each button is a square
        // with that side.
        int size = Math.round(64 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < actions().length; i++) {
            // A per-iteration final copy, so each button's listener reports its own action.
            final MenuAction action = actions()[i];
            CompositeButton button = new CompositeButton(getContext(), null);
            button.setText(texts()[i]);
            button.setImageDrawableResource(R.drawable.ic_menu_white_48dp);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing comes first, so the menu closes even when there is no host to
                    // notify.
                    hideMenu();
                    if (host != null)
                        host.onMenuAction(action);
                }
            });
            menu.addView(button, new LinearLayout.LayoutParams(size, size));
        }
        return menu;
    }

    /** Shows the menu, or hides it when it shows. */
    public void showFrom(View anchor) {
        if (menu != null)
            menu.setVisibility(menu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    public void highlightButton(CompositeButton button) {
        showFrom(button);
    }

    public void hideMenu() {
        if (menu != null)
            menu.setVisibility(View.GONE);
    }

    /** Leaves the game, after asking when confirm is set; the play screen saves on its way out. */
    public void requestExit(boolean confirm, boolean goHomeAfter) {
        if (!confirm) {
            leave(goHomeAfter);
            return;
        }
        // A one-element array lets the listener reach the dialog that is created in the same
        // statement.
        final MessageDialog[] dialog = new MessageDialog[1];
        dialog[0] = new MessageDialog(requireContext(), true, new MessageDialog.MessageDialogListener() {
            @Override
            public void onButtonClick(String button) {
                dialog[0].dismiss();
                // Only the button reported as "Positive" leaves; any other button just closes the
                // dialog.
                if (button.equalsIgnoreCase("Positive"))
                    leave(goHomeAfter);
            }

            @Override
            public void onDismiss() {
            }
        });
        dialog[0].configure(R.string.exit, R.drawable.ic_help_outline_white_48dp, R.string.leave_puzzle_progress_is_saved,
                R.string.yes_sure, R.drawable.ic_check_gold_48dp, R.string.cancel, R.drawable.ic_clear_white_48dp, -1, -1);
        dialog[0].show();
    }

    /**
     * With goHomeAfter the launch screen is restarted; otherwise the activity only finishes. If
     * the fragment has no activity, nothing happens.
     */
    private void leave(boolean goHomeAfter) {
        if (goHomeAfter)
            goHome();
        else if (getActivity() != null)
            getActivity().finish();
    }

    /** Back to the start screen, closing the screens above it. */
    public void goHome() {
        if (getActivity() == null)
            return;
        // The launch intent can be null, in which case this activity is still finished below
        // without anything being started.
        Intent home = getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName());
        if (home != null) {
            // CLEAR_TOP with SINGLE_TOP makes an existing launch activity in the task come
            // forward, with the screens above it closed, instead of a new copy being created.
            home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(home);
        }
        getActivity().finish();
    }

    public void shareGame() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_game_text));
        // Wrapping the intent in a chooser makes the system always ask which app to share with,
        // under the share title.
        startActivity(Intent.createChooser(share, getString(R.string.share)));
    }

    /** Opens the game's store page. */
    public void rateGame(boolean fromMenu) {
        try {
            // If no app handles the market: scheme, the ActivityNotFoundException is caught and
            // nothing opens.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + requireContext().getPackageName())));
        } catch (ActivityNotFoundException e) {
            Utility.getExceptionMessage(e);
        }
    }
}
