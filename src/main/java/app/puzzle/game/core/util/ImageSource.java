/*
 * Keeps an in-memory map from puzzle uuid to dominant colour for the life of the process, shared
 * through one instance; nothing is written to disk, so the map starts empty after every restart.
 */
package app.puzzle.game.core.util;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** Remembers each puzzle's dominant colour, so that a tile takes it before its picture loads. */
public class ImageSource {

    private static ImageSource instance;
    private final Map<String, Integer> dominantColors = new HashMap<>();

    /**
     * The context argument is not used.
     */
    public static synchronized ImageSource getInstance(Context context) {
        if (instance == null)
            instance = new ImageSource();
        return instance;
    }

    /** 0 when the colour is not known yet. */
    public int getDominantColor(String uuid) {
        Integer color = dominantColors.get(uuid);
        return color == null ? 0 : color;
    }

    public void setDominantColor(String uuid, int color) {
        // 0 is the "unknown" answer of getDominantColor, so a zero colour is never stored and an
        // earlier known colour stays in place.
        if (color != 0)
            dominantColors.put(uuid, color);
    }
}
