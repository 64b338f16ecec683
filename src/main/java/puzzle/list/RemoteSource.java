/*
 * Keeps the player's progress in memory and rewrites the whole state, encrypted, to its file after
 * every change; the constructor reads it back once. Plays are grouped per puzzle uuid in
 * PuzzleHistory objects, and the coin and star totals and the sync payload are all built from
 * them. Coins not earned by plays live in a single adjustment. The amount already agreed with the
 * server is kept apart from it, so syncData sends only the difference. syncData merges the
 * server's histories through the same path as loading, then stores the returned time and clears
 * the unsynced-change count.
 */
package puzzle.list;

import android.content.Context;
import android.os.Bundle;

import app.server.AppConfig;
import app.util.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tek.games.net.jigsawpuzzle.ui.components.Callback;

/**
 * The player's progress: per-puzzle play histories (which give the coin and star totals), usage
 * counters and the current game's progress. It is kept in <list data dir>/<storeKey>.data,
 * encrypted with the store key, and synced with the server while signed in.
 */
public class RemoteSource
{
    private final Context context;
    private final String storeKey;
    /**
     * Built from the list data directory and the store key, so each store key has its own file,
     * and the same key encrypts it.
     */
    private final String filePath;
    private final PuzzleListDatabase database;
    /**
     * Holds at most one PuzzleHistory per puzzle uuid, matched case-insensitively by getHistory;
     * readHistories and addHistory keep this by adding to an existing entry.
     */
    private final List<PuzzleHistory> histories = new ArrayList<>();
    private int usageCount;
    private int itemsUsed;
    private int completions;
    /**
     * Counts edits since the last successful sync; syncData sets it back to zero.
     */
    private int changes;
    private long score;
    /**
     * Coins gained or spent outside plays, which may be negative. syncedCoinAdjustment is the
     * server's total of these at the last sync, so the difference between the two is what has not
     * been sent yet.
     */
    private int coinAdjustment;
    private int syncedCoinAdjustment;
    private String progress = "";
    private int progressPoints;
    /**
     * The server's time of the last sync, or the local clock if the server sent none.
     */
    private long lastSyncTime;
    /**
     * Held only in memory, so every new instance starts with sync allowed.
     */
    private boolean syncSuspended;

    public RemoteSource(Context context, String storeKey, PuzzleListDatabase database)
    {
        this.context = context;
        this.storeKey = storeKey;
        this.database = database;
        this.filePath = Utility.getListDataDirPath(context) + "/" + storeKey + ".data";
        load();
    }

    private void load()
    {
        try
        {
            // With no file, every field keeps its initial value.
            if (!Utility.assetOrFileExists(context, filePath))
                return;
            String text = Utility.decryptAes(storeKey, Utility.readAssetText(context, filePath));
            // A file that decrypts to nothing is removed so it isn't read again, and the state
            // stays empty.
            if (text == null || text.length() == 0)
            {
                Utility.deleteRecursive(filePath);
                return;
            }
            JSONObject json = new JSONObject(text);
            // Histories are merged through readHistories rather than assigned, the same path
            // syncData uses for server data.
            readHistories(json.optJSONArray("histories"));
            usageCount = json.optInt("usageCount");
            itemsUsed = json.optInt("itemsUsed");
            completions = json.optInt("completions");
            changes = json.optInt("changes");
            score = json.optLong("score");
            coinAdjustment = json.optInt("coinAdjustment");
            syncedCoinAdjustment = json.optInt("syncedCoinAdjustment");
            progress = json.optString("progress");
            progressPoints = json.optInt("progressPoints");
            lastSyncTime = json.optLong("lastSyncTime");
        } catch (Exception e)
        {
            // Any failure, such as text that isn't JSON, is swallowed, and the instance keeps
            // whatever had been read before it.
            Utility.getExceptionMessage(e);
        }
    }

    /** Adds each history's items to the held histories; returns how many were new. */
    private int readHistories(JSONArray array) throws Exception
    {
        int added = 0;
        // A null array adds nothing and returns 0.
        for (int i = 0; array != null && i < array.length(); i++)
        {
            // Each stored history is split into its items, so items for a puzzle already held join
            // that puzzle's history instead of making a second one.
            PuzzleHistory read = new PuzzleHistory(array.getJSONObject(i));
            for (HistoryItem item : read.getHistoryItems())
            {
                PuzzleHistory history = getHistory(item.getPuzzleUuid());
                // Growth is measured as the item list's size before and after, so an item that
                // addItem does not keep counts as 0; syncData relies on a positive total to report
                // new plays.
                int before = history == null ? 0 : history.getHistoryItems().size();
                if (history == null)
                    histories.add(new PuzzleHistory(item));
                else
                    history.addItem(item);
                PuzzleHistory after = getHistory(item.getPuzzleUuid());
                added += after.getHistoryItems().size() - before;
            }
        }
        return added;
    }

    private JSONArray historiesToJson()
    {
        JSONArray array = new JSONArray();
        for (PuzzleHistory history : histories)
            array.put(history.toJson());
        return array;
    }

    private synchronized void save()
    {
        try
        {
            JSONObject json = new JSONObject();
            // The whole state is rewritten each time, so the file never lags the fields;
            // synchronized keeps two calls from writing at once.
            json.put("histories", historiesToJson());
            json.put("usageCount", usageCount);
            json.put("itemsUsed", itemsUsed);
            json.put("completions", completions);
            json.put("changes", changes);
            json.put("score", score);
            json.put("coinAdjustment", coinAdjustment);
            json.put("syncedCoinAdjustment", syncedCoinAdjustment);
            json.put("progress", progress);
            json.put("progressPoints", progressPoints);
            json.put("lastSyncTime", lastSyncTime);
            Utility.writeTextFile(filePath, Utility.encryptString(storeKey, json.toString()));
        } catch (Exception e)
        {
            Utility.getExceptionMessage(e);
        }
    }

    public PuzzleHistory getHistory(String uuid)
    {
        for (PuzzleHistory history : histories)
        {
            // The scan is linear and ignores case; it returns null when no history has that uuid.
            if (history.getPuzzleUuid().equalsIgnoreCase(uuid))
                return history;
        }
        return null;
    }

    public ItemStatus getItemStatus(String uuid)
    {
        PuzzleHistory history = getHistory(uuid);
        // A puzzle never played gets null, not an empty status.
        return history == null ? null : new ItemStatus(history);
    }

    public List<ItemStatus> getItemStatuses(List<String> uuids)
    {
        List<ItemStatus> statuses = new ArrayList<>();
        // Uuids without a history are skipped, so the result can be shorter than the input and its
        // positions need not line up with it.
        for (String uuid : uuids)
        {
            ItemStatus status = getItemStatus(uuid);
            if (status != null)
                statuses.add(status);
        }
        return statuses;
    }

    /**
     * Records a finished play: the coins and stars it earned, the cut it was played with, whether
     * rotation was on, and when it ended.
     */
    public void addHistory(String uuid, int coins, int stars, String cut, int duration, boolean rotation, long completed)
    {
        // The piece count is worked out from the cut's file name by pieceCountOf.
        HistoryItem item = new HistoryItem(uuid, coins, stars, cut, pieceCountOf(cut), rotation, duration, completed);
        PuzzleHistory history = getHistory(uuid);
        if (history == null)
            histories.add(new PuzzleHistory(item));
        else
            history.addItem(item);
        // Marks a change still to be synced.
        changes++;
        save();
    }

    /** The piece count a cut's name gives: "7x5" has 35 pieces, "figuralx265" has 265. */
    private static int pieceCountOf(String cut)
    {
        // Keeps only the last path segment without .json, so "cuts/7x5.json" becomes "7x5"; a null
        // cut becomes "", which fails to parse and gives 0.
        String name = cut == null ? "" : cut.substring(cut.lastIndexOf('/') + 1).replace(".json", "");
        String[] parts = name.split("x");
        try
        {
            // A name with no x, such as "48", is a single part and parses as 48; a non-numeric
            // last part throws and falls to 0.
            if (parts.length == 2 && parts[0].matches("\\d+"))
                return Integer.parseInt(parts[0]) * Integer.parseInt(parts[1]);
            return Integer.parseInt(parts[parts.length - 1]);
        } catch (NumberFormatException e)
        {
            return 0;
        }
    }

    /** Every play, newest first. */
    public List<HistoryItem> getHistoryItems()
    {
        return getHistoryItemsSince(0);
    }

    public List<HistoryItem> getHistoryItemsSince(long timeStamp)
    {
        List<HistoryItem> items = new ArrayList<>();
        for (PuzzleHistory history : histories)
        {
            for (HistoryItem item : history.getHistoryItems())
            {
                // Only items strictly later than timeStamp are kept, so passing the last sync time
                // leaves out plays stamped at exactly that moment.
                if (item.getTimeMillis() > timeStamp)
                    items.add(item);
            }
        }
        Collections.sort(items, new Comparator<HistoryItem>() {
            @Override
            public int compare(HistoryItem a, HistoryItem b) {
                // Comparing b before a gives descending order; Long.compare avoids the overflow a
                // subtraction could hit.
                return Long.compare(b.getTimeMillis(), a.getTimeMillis());
            }
        });
        return items;
    }

    /** The coins earned by plays, with those bought or received added and those spent taken off. */
    public int getTotalCoins()
    {
        // The sum starts from the adjustment, which spending can make negative.
        int total = coinAdjustment;
        for (PuzzleHistory history : histories)
            total += history.getTotalCoins();
        return total;
    }

    public void addCoins(int coins)
    {
        // Negative coins record spending; the change reaches the server on the next sync as part
        // of coinChange.
        coinAdjustment += coins;
        save();
    }

    public int getTotalStars()
    {
        int total = 0;
        for (PuzzleHistory history : histories)
            total += history.getTotalStars();
        return total;
    }

    /** Keeps the current game's progress; returns true when it changed. */
    public boolean updateProgress(int points, String progress, long cueTime)
    {
        // String.valueOf turns null into "null", so a null progress is stored and compared as that
        // text, and the field is never null.
        if (points == progressPoints && String.valueOf(progress).equals(this.progress))
            return false;
        this.progressPoints = points;
        this.progress = String.valueOf(progress);
        save();
        return true;
    }

    public void recordUsage(int countDelta)
    {
        usageCount += countDelta;
        save();
    }

    public int getUsageCount()
    {
        return usageCount;
    }

    public void markItemUsed(int usageIncrement)
    {
        itemsUsed += usageIncrement;
        save();
    }

    public void recordCompletion(int points, boolean completed)
    {
        // Only finished games add to completions, but the state is saved either way.
        if (completed)
            completions++;
        save();
    }

    /** Counts changes not yet synced. */
    public void updateTotals(int delta)
    {
        changes += delta;
        save();
    }

    public void addScore(int points, int moves, int duration, long completed)
    {
        score += points;
        save();
    }

    public void onFavouritesChanged()
    {
        updateTotals(1);
    }

    public void onMadeByUserChanged()
    {
        updateTotals(1);
    }

    public void onPurchasedChanged()
    {
        updateTotals(1);
    }

    public void onDownloadedChanged()
    {
        updateTotals(1);
    }

    public void resetData()
    {
        histories.clear();
        // The synced coin total is zeroed too, so the next sync sends a change of 0 and the
        // adjustment becomes the server's total; sync suspension is left as it was.
        usageCount = itemsUsed = completions = changes = progressPoints = coinAdjustment = syncedCoinAdjustment = 0;
        score = lastSyncTime = 0;
        progress = "";
        save();
    }

    public void suspendSync()
    {
        syncSuspended = true;
    }

    public void resumeSync()
    {
        syncSuspended = false;
    }

    public boolean isSyncEnabled()
    {
        // Both conditions are needed: a signed-in user whose sync is suspended is not synced.
        return database.isLoggedIn() && !syncSuspended;
    }

    public long getLastSyncTime()
    {
        return lastSyncTime;
    }

    public String getPlayerName()
    {
        return database.getUserId();
    }

    public Bundle getSyncBundle()
    {
        Bundle bundle = new Bundle();
        // The totals are computed at call time from the histories and the adjustment.
        bundle.putInt("coins", getTotalCoins());
        bundle.putInt("stars", getTotalStars());
        bundle.putInt("usageCount", usageCount);
        bundle.putInt("changes", changes);
        bundle.putLong("lastSyncTime", lastSyncTime);
        return bundle;
    }

    public void refresh()
    {
        // With no callback, the outcome is not reported.
        syncData(null);
    }

    /**
     * Sends the histories and the coins bought, received and spent since the last sync to the
     * server, and adds the plays it holds from other installs; the server's total of those coins
     * becomes the adjustment here, with any changed meanwhile. The callback gets true when plays
     * were added here.
     */
    public void syncData(final Callback callback)
    {
        // When sync is off, the callback still hears back, with false.
        if (!isSyncEnabled())
        {
            if (callback != null)
                callback.onResult(false);
            return;
        }
        try
        {
            // Coins gained or spent here since the last sync, captured so the response can be
            // reconciled against what was sent.
            final int coinChange = coinAdjustment - syncedCoinAdjustment;
            JSONObject data = new JSONObject().put("histories", historiesToJson()).put("coinChange", coinChange);
            AppConfig.syncHistory(database.getUserId(), data, new AppConfig.JsonCallback()
            {
                @Override
                public void onSuccess(JSONObject response)
                {
                    boolean updated = false;
                    try
                    {
                        // updated is true only when the merge grew some history.
                        updated = readHistories(response.optJSONArray("histories")) > 0;
                        // When the response has no total, the default equals what was sent, and
                        // the next line then leaves the adjustment unchanged.
                        int coinTotal = response.optInt("coinAdjustment", syncedCoinAdjustment + coinChange);
                        // Adds the other installs' change while keeping coins gained during the
                        // request. With synced 100 and adjustment 130, the change sent is 30; a
                        // server total of 150 makes the adjustment 130 + 150 - 100 - 30 = 150, or
                        // 155 if 5 coins were added meanwhile.
                        coinAdjustment += coinTotal - syncedCoinAdjustment - coinChange;
                        syncedCoinAdjustment = coinTotal;
                        lastSyncTime = response.optLong("serverTimestamp", System.currentTimeMillis());
                        // The unsynced count is cleared before the save, so the file records the
                        // synced state.
                        changes = 0;
                        save();
                    } catch (Exception e)
                    {
                        Utility.getExceptionMessage(e);
                    }
                    // Reached even when the merge threw, in which case updated may still be false.
                    if (callback != null)
                        callback.onResult(updated);
                }

                @Override
                public void onError(Exception e)
                {
                    // A failed request changes nothing here, so the same coinChange is sent again
                    // next time because syncedCoinAdjustment hasn't moved.
                    Utility.logInfo("RemoteSource", e.getMessage());
                    if (callback != null)
                        callback.onResult(false);
                }
            });
        } catch (Exception e)
        {
            // Reached when building the payload fails, in which case nothing was sent.
            Utility.getExceptionMessage(e);
            if (callback != null)
                callback.onResult(false);
        }
    }
}
