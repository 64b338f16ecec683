/*
 * Pixelates a picture with BitmapEffects and draws a yellow border on a mutable copy of it.
 */
package tek.games.net.jigsawpuzzle.ui.components.puzzleList;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/** The preview of a mystery puzzle: its hidden picture in a gold frame. */
public class PuzzleBitmapHelper {

    public static Bitmap frameBitmap(Context context, Bitmap bitmap) {
        // Copied as mutable ARGB_8888 because a Canvas can only draw into a mutable bitmap.
        Bitmap framed = BitmapEffects.applyEffect(context, bitmap).copy(Bitmap.Config.ARGB_8888, true);
        Paint frame = new Paint();
        frame.setStyle(Paint.Style.STROKE);
        frame.setColor(Color.rgb(241, 196, 15));
        // The stroke is one twenty-fifth of the width, at least 4; a 500-pixel-wide picture gets
        // 20. The stroke is centred on the edge, so half of it falls outside the bitmap.
        frame.setStrokeWidth(Math.max(4, framed.getWidth() / 25f));
        new Canvas(framed).drawRect(0, 0, framed.getWidth(), framed.getHeight(), frame);
        return framed;
    }
}
