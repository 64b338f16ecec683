/*
 * Receives the player's taps from puzzle tiles and section rows: play, delete, open a section or
 * pick a sort order.
 */
package tek.games.net.jigsawpuzzle.ui.components.puzzleList;

import puzzle.list.PuzzleListSection;
import puzzle.list.ShopItem;

/** Told what the player taps in a puzzle list. */
public interface PuzzleListListener {
    void onPlay(ShopItem item);
    void onDelete(ShopItem item);
    void onSectionClick(PuzzleListSection section);
    void showSectionPicker();
}
