/*
 * A single-method callback that hands back a result of any type, which the receiver must cast.
 */
package tek.games.net.jigsawpuzzle.ui.components;

public interface Callback {
    void onResult(Object result);
}
