/*
 * Callbacks from PuzzleHistoryAdapter's rows, each with that row's HistoryItem; onImageNotFound
 * comes from a failed thumbnail load, not from a tap.
 */
package tek.games.net.jigsawpuzzle.ui.components.adapters;

import puzzle.list.HistoryItem;

/** Told what the player taps on a played puzzle. */
public interface PuzzleHistoryListener {
    void onPlay(HistoryItem item);
    void onImageNotFound(HistoryItem item);
    void onSave(HistoryItem item);
    void onShare(HistoryItem item);
}
