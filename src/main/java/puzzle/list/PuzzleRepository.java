/*
 * Keeps a locally stored list of ShopItem puzzles and reconciles it with a remote account through
 * AppConfig. An item whose server timestamp is 0 counts as not yet synced. buildUnsyncedJson
 * serialises those items, and syncWithServer uploads them and stamps them with the timestamp the
 * server returns. pullNewPuzzles sends the same JSON plus the newest known timestamp and merges
 * whatever the server returns. Every local change goes through the PuzzleList store and is
 * followed by save(). Server calls run only while the database reports a logged-in account, and
 * their outcome reaches callers later as a Boolean through Callback.onResult.
 */
package puzzle.list;

import android.content.Context;

import app.util.Utility;

import app.server.AppConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tek.games.net.jigsawpuzzle.ui.components.Callback;

/**
 * Coordinates local puzzle cache updates with server synchronisation.
 */
public class PuzzleRepository {

    private Context context;
    private String listName;
    /**
     * Owns the in-memory items and their persistence; every read and write in this class goes
     * through it.
     */
    private PuzzleList store;
    /**
     * Supplies the login state and the account id for every server call.
     */
    private PuzzleListDatabase database;

    public PuzzleRepository(Context context, String listName, PuzzleListDatabase database) {
        this.context = context;
        this.listName = listName;
        this.store = new PuzzleList(context, listName);
        this.database = database;
    }

    /**
     * Scans every item and keeps the largest server timestamp. An empty or fully unsynced list
     * yields 0; timestamps 0, 120 and 95 yield 120. pullNewPuzzles sends this value with its fetch
     * request.
     */
    private long getLatestTimestamp() {
        long timestamp = 0;
        for (ShopItem item : getPuzzles()) {
            if (item.getServerTimestamp() > timestamp) {
                timestamp = item.getServerTimestamp();
            }
        }
        return timestamp;
    }

    /**
     * Puts only items whose server timestamp is still 0 into the array, so with none pending the
     * result is "[]". If serialisation throws, the exception goes to Utility.getExceptionMessage
     * and the initial string is returned instead.
     */
    private String buildUnsyncedJson() {
        String jsonString = "";
        try {
            JSONArray array = new JSONArray();
            for (ShopItem item : getPuzzles()) {
                if (item.getServerTimestamp() == 0) {
                    array.put(item.toJson());
                }
            }
            jsonString = array.toString();
        } catch (Exception e) {
            Utility.getExceptionMessage(e);
        }
        return jsonString;
    }

    /**
     * Reports through the callback whether the logged-in account owns uuid. A server error or a
     * thrown exception reports false. When no one is logged in, the callback gets true at once and
     * no server call is made, and unlockPuzzle acts on that answer.
     */
    private void checkPurchased(String uuid, final Callback callback) {
        try {
            if (database.isLoggedIn()) {
                AppConfig.checkPurchase(database.getAccount().getId(),
                        uuid,
                        new AppConfig.PurchaseCallback() {
                            @Override
                            public void onSuccess(boolean isPurchased) {
                                if (callback != null) {
                                    callback.onResult(isPurchased);
                                }
                            }

                            @Override
                            public void onError(Exception e) {
                                // The error is logged only on devices flagged by
                                // Utility.isKnownBuggyDevice; the callback still gets false on
                                // every device.
                                if (Utility.isKnownBuggyDevice()) {
                                    Utility.logInfo("UserPurchasedList", e.getMessage());
                                }
                                if (callback != null) {
                                    callback.onResult(false);
                                }
                            }
                        });
            } else if (callback != null) {
                callback.onResult(true);
            }
        } catch (Exception e) {
            Utility.logInfo("UserPurchasedList", e.getMessage());
            if (callback != null) {
                callback.onResult(false);
            }
        }
    }

    /**
     * Uploads the unsynced items. Only a positive serverTimestamp in the response marks them
     * synced and saves the store before reporting true. A missing, zero or unreadable timestamp
     * reports false and leaves the items at 0, so the next upload sends them again. When logged
     * out, nothing is sent and the callback is never invoked.
     */
    private void syncWithServer(final Callback callback) {
        try {
            if (database.isLoggedIn()) {
                String jsonString = buildUnsyncedJson();
                AppConfig.uploadPurchases(database.getAccount().getId(),
                        jsonString,
                        new AppConfig.JsonCallback() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                try {
                                    if (response != null && response.has("serverTimestamp")) {
                                        long timestamp = response.optLong("serverTimestamp", 0L);
                                        if (timestamp > 0L) {
                                            // The list is read again when the response arrives, so
                                            // an item added while the upload was in flight also
                                            // gets the returned timestamp if it is still at 0.
                                            for (ShopItem item : getPuzzles()) {
                                                if (item.getServerTimestamp() == 0) {
                                                    item.setServerTimestamp(timestamp);
                                                }
                                            }
                                            // Saving persists the new timestamps; without it the
                                            // items would count as unsynced after a reload.
                                            store.save();
                                            if (callback != null) {
                                                callback.onResult(true);
                                            }
                                        } else if (callback != null) {
                                            callback.onResult(false);
                                        }
                                    } else if (callback != null) {
                                        callback.onResult(false);
                                    }
                                } catch (Exception e) {
                                    if (callback != null) {
                                        callback.onResult(false);
                                    }
                                    Utility.logInfo("UserPurchasedList", e.getMessage());
                                }
                            }

                            @Override
                            public void onError(Exception e) {
                                if (Utility.isKnownBuggyDevice()) {
                                    Utility.logInfo("UserPurchasedList", e.getMessage());
                                }
                                if (callback != null) {
                                    callback.onResult(false);
                                }
                            }
                        });
            }
        } catch (Exception e) {
            // Failures thrown before the request is made are only logged; the callback is not
            // invoked on this path.
            Utility.logInfo("UserPurchasedList", e.getMessage());
        }
    }

    /**
     * The item is saved locally before the upload, so a failed upload still keeps it. The null
     * callback means the sync result is not reported to anyone.
     */
    public void addPuzzle(ShopItem item) {
        this.store.addPuzzle(item, true);
        this.store.save();
        syncWithServer(null);
    }

    public ArrayList<ShopItem> getPuzzles() {
        return this.store.getPuzzles();
    }

    public List<ShopItem> getPuzzlesByUuid(String uuid, boolean findAll) {
        return this.store.findByName(uuid, findAll);
    }

    public List<ShopItem> getNestedPuzzlesByUuid(String uuid, boolean findAll) {
        return this.store.findNestedByName(uuid, findAll);
    }

    /**
     * Empties the store and persists that; no server call is made.
     */
    public void clear() {
        this.store.clear();
        this.store.save();
    }

    /**
     * Removes entries matching uuid only after checkPurchased reports true; anySibling is passed
     * through to removeByName. The callback gets whether anything was removed. A false or
     * non-Boolean answer reports false and leaves the store untouched.
     */
    public void unlockPuzzle(String uuid, final boolean anySibling, final Callback callback) {
        checkPurchased(uuid, new Callback() {
            @Override
            public void onResult(Object input) {
                Boolean result = false;
                if (input instanceof Boolean) {
                    if ((Boolean) input && store != null) {
                        boolean removed = store.removeByName(uuid, anySibling);
                        if (removed) {
                            // The store is saved only when removeByName reports a removal, so a
                            // miss leaves storage unwritten.
                            store.save();
                        }
                        if (callback != null) {
                            callback.onResult(removed);
                        }
                    } else if (callback != null) {
                        callback.onResult(result);
                    }
                } else if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * Sends the unsynced items and the latest timestamp, then adds each returned item to the
     * store. The callback gets true only if the list size changed. For example, with 10 items
     * before, if the store holds 12 afterwards the result is true, and if addPuzzle leaves it at
     * 10 the result is false. When logged out, the callback gets false and no request is made.
     */
    public void pullNewPuzzles(final Callback callback) {
        Boolean result = false;
        try {
            if (database.isLoggedIn()) {
                long timestamp = getLatestTimestamp();
                String jsonString = buildUnsyncedJson();
                AppConfig.fetchPurchases(database.getAccount().getId(),
                        jsonString,
                        timestamp,
                        new AppConfig.PuzzleListCallback() {
                            @Override
                            public void onSuccess(JSONArray items) {
                                Boolean result = false;
                                try {
                                    if (items != null) {
                                        // The size is captured before merging so the later
                                        // comparison can tell whether the store actually grew.
                                        int oldLength = getPuzzles().size();
                                        for (int index = 0; index < items.length(); index++) {
                                            JSONObject obj = items.getJSONObject(index);
                                            if (obj != null) {
                                                // Null entries and objects that ShopItem.fromJson
                                                // returns null for are skipped without failing the
                                                // rest of the batch.
                                                ShopItem shopItem = ShopItem.fromJson(obj);
                                                if (shopItem != null) {
                                                    store.addPuzzle(shopItem, true);
                                                }
                                            }
                                        }
                                        if (items.length() > 0) {
                                            // The store is saved whenever the server returned any
                                            // entries, even if the size ends up unchanged.
                                            store.save();
                                        }
                                        if (getPuzzles().size() != oldLength) {
                                            if (callback != null) {
                                                callback.onResult(true);
                                            }
                                        } else if (callback != null) {
                                            callback.onResult(result);
                                        }
                                    } else if (callback != null) {
                                        callback.onResult(result);
                                    }
                                } catch (Exception e) {
                                    if (callback != null) {
                                        callback.onResult(result);
                                    }
                                    Utility.logInfo("UserPurchasedList", e.getMessage());
                                }
                            }

                            @Override
                            public void onError(Exception e) {
                                Utility.logInfo("UserPurchasedList", e.getMessage());
                                if (callback != null) {
                                    callback.onResult(false);
                                }
                            }
                        });
            } else if (callback != null) {
                callback.onResult(result);
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onResult(result);
            }
            Utility.logInfo("UserPurchasedList", e.getMessage());
        }
    }
}
