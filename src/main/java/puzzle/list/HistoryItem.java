/*
 * Holds one play's record, rebuilt from and written to JSON under the same key names, and finds
 * the puzzle's downloaded image in the images folder.
 */
package puzzle.list;

import android.content.Context;

import app.util.Utility;

import java.io.File;

import org.json.JSONObject;

/**
 * One finished play: the coins and stars it earned, the cut it was played with (key), its piece
 * count, whether rotation was on, its duration in seconds and when it ended.
 */
public class HistoryItem
{
    private String puzzleUuid;
    private int coins;
    private int stars;
    private String key;
    private int pieceCount;
    private boolean rotationEnabled;
    private long duration;
    private long timeMillis;

    public HistoryItem(String puzzleUuid, int coins, int stars, String key, int pieceCount, boolean rotationEnabled, long duration, long timeMillis)
    {
        // Null text becomes "" so the JSON and path code never see null.
        this.puzzleUuid = puzzleUuid == null ? "" : puzzleUuid;
        this.coins = coins;
        this.stars = stars;
        this.key = key == null ? "" : key;
        this.pieceCount = pieceCount;
        this.rotationEnabled = rotationEnabled;
        this.duration = duration;
        this.timeMillis = timeMillis;
    }

    public HistoryItem(JSONObject json)
    {
        // Missing keys read as 0, "" or false, so a partial record still loads; the piece count
        // comes from "value" and the rotation flag from "won".
        this(json.optString("puzzleUuid", ""), json.optInt("coins", 0), json.optInt("stars", 0),
                json.optString("key", ""), json.optInt("value", 0), json.optBoolean("won", false),
                json.optLong("duration", 0), json.optLong("timeMillis", 0));
    }

    public JSONObject toJson()
    {
        try
        {
            // Written under the same keys the JSON constructor reads, "value" for the piece count
            // and "won" for rotation, so a record survives a round trip unchanged.
            return new JSONObject().put("puzzleUuid", puzzleUuid).put("coins", coins).put("stars", stars)
                    .put("key", key).put("value", pieceCount).put("won", rotationEnabled).put("duration", duration)
                    .put("timeMillis", timeMillis);
        } catch (Exception e)
        {
            Utility.getExceptionMessage(e);
            // Returns null only if put rejects a value; none of these fields is a double.
            return null;
        }
    }

    public String getPuzzleUuid()
    {
        return puzzleUuid;
    }

    public int getCoins()
    {
        return coins;
    }

    public int getStars()
    {
        return stars;
    }

    public String getKey()
    {
        return key;
    }

    public long getDuration()
    {
        return duration;
    }

    public int getPieceCount()
    {
        return pieceCount;
    }

    public boolean isRotationEnabled()
    {
        return rotationEnabled;
    }

    public long getTimeMillis()
    {
        return timeMillis;
    }

    /** The downloaded image of this puzzle, or "" when it is not on the device. */
    public String getImagePath(Context context)
    {
        // For uuid "abc" this is the images folder path plus "/abc.jpg".
        String path = Utility.getImagesDirPath(context) + "/" + puzzleUuid + ".jpg";
        // "" rather than null lets callers test the length.
        return new File(path).exists() ? path : "";
    }
}
