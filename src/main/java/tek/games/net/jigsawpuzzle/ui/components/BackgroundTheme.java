/*
 * Holds an immutable, named pair of image references, one for the board's backdrop and one for the
 * inventory's; the strings are stored exactly as given, without checks.
 */
package tek.games.net.jigsawpuzzle.ui.components;

/** A pair of textures: one behind the board, one behind the inventory. */
public class BackgroundTheme {

    private final String name;
    private final String boardImage;
    private final String inventoryImage;

    public BackgroundTheme(String name, String boardImage, String inventoryImage) {
        this.name = name;
        this.boardImage = boardImage;
        this.inventoryImage = inventoryImage;
    }

    public String getName() {
        return name;
    }

    public String getBoardImage() {
        return boardImage;
    }

    public String getInventoryImage() {
        return inventoryImage;
    }
}
