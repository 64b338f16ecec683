/*
 * A single callback for the start of a piece drag, giving the piece, its position and whether it
 * came from the board.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePiece;

/** Told when a piece is dragged out of the inventory. */
public interface InventoryListener {
    void onItemDragStarted(PuzzlePiece piece, int position, boolean fromBoard);
}
