/*
 * Holds one puzzle's PuzzleHistory, set once at construction, for callers of the puzzle list.
 */
package puzzle.list;

/**
 * The recorded play state of one puzzle: it exists only for puzzles with a play history.
 */
public class ItemStatus
{
    private final PuzzleHistory history;

    public ItemStatus(PuzzleHistory history)
    {
        this.history = history;
    }
}
