/*
 * The order of these constants must match the label table in the section picker dialog.
 */
package tek.games.net.jigsawpuzzle.ui.components.puzzleList;

/** The orders the puzzles of a section can be shown in. */
public enum PuzzleSectionItem {
    DEFAULT, ALPHABETICALLY, COMPLETED_LAST, IN_PROGRESS_FIRST
}
