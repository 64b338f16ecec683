/*
 * Pixelates a bitmap by shrinking it to six pixels wide and stretching it back without filtering.
 */
package tek.games.net.jigsawpuzzle.ui.components.puzzleList;

import android.content.Context;
import android.graphics.Bitmap;

/** Hides a mystery puzzle's picture: coarse blocks of colour instead of the picture. */
public class BitmapEffects {

    public static Bitmap applyEffect(Context context, Bitmap bitmap) {
        // The height keeps the proportions and is at least 1. A 600x400 image becomes 6x4, then
        // comes back as blocks of 100x100 pixels.
        Bitmap small = Bitmap.createScaledBitmap(bitmap, 6, Math.max(1, 6 * bitmap.getHeight() / bitmap.getWidth()), false);
        return Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), false);
    }
}
