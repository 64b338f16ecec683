/*
 * Groups inventory callbacks as nested interfaces; the class itself has no state and only acts as
 * a namespace for them.
 */
package tek.games.net.jigsawpuzzle.ui.components;

/** Listeners of the piece inventory. */
public class InventoryListeners {

    /** Told when the number of pieces in the inventory changes. */
    public interface CountChangeListener {
        void onCountChanged(int fromCount, int toCount);
    }
}
