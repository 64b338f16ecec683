/*
 * Implemented by the screen behind the game menus, which show messages and dialogs through it and
 * report their menu actions to it.
 */
package tek.games.net.jigsawpuzzle.ui.components.menuLayout;

import tek.games.net.jigsawpuzzle.ui.components.Callback;

/** The screen that the game menus report to and show their messages through. */
public interface PuzzleMessageHost {
    void showMessage(String message, int duration);
    void showDialog(String message, Callback callback);
    void onMenuAction(MenuAction action);
}
