/*
 * Keeps the play record for one puzzle: a list of HistoryItem entries plus running totals of
 * coins, stars and duration that grow as entries are added. It can be built from a single new
 * play, from an existing item, or from a JSON object in the shape toJson writes. addHistory and
 * addItem accept only entries whose puzzle uuid matches this one, ignoring case, and addItem also
 * rejects an item whose time stamp and key match an existing entry. getLastPlayedTime caches the
 * newest item time stamp, and hasPlayedSince compares item time stamps with a cutoff counted back
 * from now.
 */
package puzzle.list;

import app.util.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PuzzleHistory
{
    private String puzzleUuid = "";
    private int totalCoins = 0;
    private int totalStars = 0;
    private long totalDuration = 0;
    private List<HistoryItem> historyItems = new ArrayList<>();
    /**
     * Cache for getLastPlayedTime, where zero means not yet computed. It is not written by toJson
     * and not updated by addHistory or addItem, so a later play shows only after a forceRefresh
     * call.
     */
    private long lastPlayedTime = 0;

    /**
     * The totals start from this one play, and the item is stamped with the current time in
     * milliseconds.
     */
    public PuzzleHistory(String puzzleUuid, int coins, int stars, String key, int pieceCount, boolean rotationEnabled, long duration)
    {
        this.puzzleUuid = puzzleUuid;
        this.totalCoins = coins;
        this.totalStars = stars;
        this.totalDuration = duration;
        this.historyItems.add(new HistoryItem(puzzleUuid, coins, stars, key, pieceCount, rotationEnabled, duration, (new Date()).getTime()));
    }

    /**
     * The list starts empty, so the item is taken without a duplicate check and its values become
     * the totals.
     */
    public PuzzleHistory(HistoryItem item)
    {
        this.puzzleUuid = item.getPuzzleUuid();
        this.totalCoins = item.getCoins();
        this.totalStars = item.getStars();
        this.totalDuration = item.getDuration();
        this.historyItems.add(item);
    }

    /**
     * Only keys present in the JSON replace the field defaults. The totals are taken as stored and
     * are not recomputed from the items. An exception stops reading and keeps whatever was read
     * before it.
     */
    public PuzzleHistory(JSONObject jsonObject)
    {
        if (jsonObject != null)
        {
            try
            {
                this.puzzleUuid = jsonObject.optString("puzzleUuid", this.puzzleUuid);
                this.totalCoins = jsonObject.optInt("totalCoins", this.totalCoins);
                this.totalStars = jsonObject.optInt("totalStars", this.totalStars);
                this.totalDuration = jsonObject.optLong("totalDuration", this.totalDuration);
                if (jsonObject.has("historyItems"))
                {
                    JSONArray itemsArray = jsonObject.optJSONArray("historyItems");
                    if (itemsArray != null && itemsArray.length() > 0)
                    {
                        for (int i = 0; i < itemsArray.length(); i++)
                        {
                            // Array entries that are not JSON objects are skipped.
                            if (itemsArray.get(i) instanceof JSONObject)
                            {
                                this.historyItems.add(new HistoryItem(itemsArray.getJSONObject(i)));
                            }
                        }
                    }
                }
            } catch (Exception e)
            {
                Utility.getExceptionMessage(e);
            }
        }
    }

    /**
     * True only when the uuid matches and some stored item has the same millisecond time stamp
     * and, ignoring case, the same key. An item with the same time but a different key is not a
     * duplicate.
     */
    private boolean isDuplicate(HistoryItem newItem)
    {
        if (this.puzzleUuid.equalsIgnoreCase(newItem.getPuzzleUuid()))
        {
            for (HistoryItem item : getHistoryItems())
            {
                // Same time stamp and same key
                if (item.getTimeMillis() == newItem.getTimeMillis() && item.getKey().equalsIgnoreCase(newItem.getKey()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * No duplicate check is needed because the new item is stamped with the current time. A uuid
     * that does not match is ignored without an error.
     */
    public void addHistory(String puzzleUuid, int coins, int stars, String key, int pieceCount, boolean rotationEnabled, long duration)
    {
        if (this.puzzleUuid.equalsIgnoreCase(puzzleUuid))
        {
            this.totalCoins += coins;
            this.totalStars += stars;
            this.totalDuration += duration;
            this.historyItems.add(new HistoryItem(puzzleUuid, coins, stars, key, pieceCount, rotationEnabled, duration, (new Date()).getTime()));
        }
    }

    /**
     * A rejected item, whether a duplicate or for another puzzle, leaves the totals unchanged, so
     * merging the same items twice does not count them twice.
     */
    public void addItem(HistoryItem item)
    {
        if (this.puzzleUuid.equalsIgnoreCase(item.getPuzzleUuid()) && !isDuplicate(item))
        {
            this.totalCoins += item.getCoins();
            this.totalStars += item.getStars();
            this.totalDuration += item.getDuration();
            this.historyItems.add(item);

        }
    }

    public List<HistoryItem> getHistoryItems()
    {
        // Returns the live list, so items added through it bypass the totals.
        return this.historyItems;
    }

    /**
     * Items whose toJson returns null are left out, and an exception returns the object as filled
     * so far.
     */
    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("puzzleUuid",this.puzzleUuid);
            json.put("totalCoins",this.totalCoins);
            json.put("totalStars",this.totalStars);
            json.put("totalDuration",this.totalDuration);
            JSONArray array = new JSONArray();
            for (HistoryItem item : getHistoryItems())
            {
                JSONObject jsonObject = item.toJson();
                if (jsonObject != null)
                {
                    array.put(jsonObject);
                }
            }
            json.put("historyItems",array);
        }
        catch (Exception e)
        {
            Utility.getExceptionMessage(e);
        }
        return json;
    }

    /**
     * The latest play time. Once nonzero, it is reused until forceRefresh is passed.
     */
    public long getLastPlayedTime(boolean forceRefresh)
    {
        if (forceRefresh || this.lastPlayedTime == 0)
        {
            // The loop only raises the value, so even with forceRefresh the result never drops
            // below the cached time.
            for (HistoryItem item : getHistoryItems())
            {
                if (item.getTimeMillis() > this.lastPlayedTime)
                {
                    this.lastPlayedTime = item.getTimeMillis();
                }
            }
        }
        return this.lastPlayedTime;
    }

    public int getTotalCoins()
    {
        return this.totalCoins;
    }

    public int getTotalStars()
    {
        return this.totalStars;
    }

    public String getPuzzleUuid()
    {
        return this.puzzleUuid;
    }

    /**
     * Returns true if there are plays and none is newer than the cutoff, and false for an empty
     * history.
     */
    public boolean isNotPlayedSince(int days)
    {
        // An empty history returns false here and also false from hasPlayedSince.
        return getHistoryItems() != null && !getHistoryItems().isEmpty() && !hasPlayedSince(days);
    }

    public boolean hasPlayedSince(int days)
    {
        if (getHistoryItems() != null)
        {
            long currentUnixTime = new Date().getTime();
            // With days = 7 the cutoff is 604,800,000 ms before now, and only a play strictly
            // later than the cutoff counts.
            long playedTime = currentUnixTime - days * 24 * 60 * 60 * 1000L;
            for (HistoryItem item : getHistoryItems())
            {
                if (item.getTimeMillis() > playedTime)
                {
                    return true;
                }
            }
        }
        return false;
    }
}
