/*
 * A single callback that reports progress as an int; the shown code sets no range for the value.
 */
package tek.games.net.jigsawpuzzle.ui.components;

public interface ProgressListener {
    void onProgress(int progress);
}
