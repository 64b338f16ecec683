/*
 * Keeps the app's local puzzle lists (made by user, paused, downloaded, favourites, purchased,
 * daily) in one lazily created singleton and merges them with the server-defined sections held by
 * PuzzleListManager into one display list of sections. Each add or remove method changes one list,
 * saves it, rebuilds the display list and then tells the registered ListChangeListener which
 * section position was changed, added or removed. Coin, star, progress, history and sync calls are
 * forwarded to RemoteSource, with neutral defaults when it is absent. refreshFromRemote and
 * syncPurchases start several asynchronous requests, count the ones still outstanding in a field,
 * and answer the caller's Callback when that count reaches zero.
 */
package puzzle.list;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.jigsaw.core.common.util.ImageSource;
import app.server.AppConfig;
import app.util.PreferenceStore;
import app.util.Account;
import app.util.NetworkClient;
import app.util.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import tek.games.net.jigsawpuzzle.ui.components.Callback;
import tek.games.net.jigsawpuzzle.ui.components.ProgressListener;

/**
 * The section identifier strings repeated through this class tie each local list to a section of
 * listManager; getListForUuid is where an identifier is turned into its list, and indexOfSection
 * is where it is turned into a display position.
 */
public class PuzzleListDatabase {


    /**
     * Positions passed to these callbacks are indexes into the list returned by getSections. Some
     * callers pass 1 as itemCount and others pass the whole section count, sections.size().
     */
    public interface ListChangeListener {
        void onItemChanged(int index, int itemCount);
        void onItemRemoved(int index, int itemCount);
        void onItemAdded(int index, int itemCount);
        /**
         * Sent by refreshFromRemote when a changed section was deleted or when five or more
         * sections changed at once.
         */
        void onListReset();
    }

    /**
     * Set by the first call to initialize or getInstance(Context). Until then getInstance()
     * returns null.
     */
    private static PuzzleListDatabase instance;
    private RemoteSource remoteSource;
    private Context context;
    private PuzzleList pausedList;
    private PuzzleList favouritesList;
    private PuzzleList madeByUserList;
    private PuzzleList downloadedList;
    private DailyPuzzleList dailyList;
    private Account account;
    private PuzzleRepository purchasedRepository;
    private PuzzleListManager listManager;
    private ListChangeListener listener;
    /**
     * Display list built by rebuildSections. It stays null until first needed, and after that the
     * same ArrayList is cleared and refilled on every rebuild.
     */
    private ArrayList<PuzzleListSection> sections;
    /**
     * Number of refreshFromRemote requests still waiting for a reply. The caller's callback fires
     * when it returns to zero.
     */
    int pendingRefreshCount = 0;
    /**
     * Number of syncPurchases requests still waiting for a reply, handled in the same way as
     * pendingRefreshCount.
     */
    private int pendingSyncCount = 0;
    /**
     * OR of the Boolean results received during the current syncPurchases run. It is reset at the
     * start of each run.
     */
    private boolean anyUpdated = false;


    /**
     * Builds each list in turn and reports steps 1 to 8 to the optional listener: one step after
     * each list other than the daily list, and a final step once the server URLs have been
     * applied.
     */
    private PuzzleListDatabase(Context c, ProgressListener listener) {
        this.context = c;
        this.account = Account.getInstance(context);

        this.listManager = new PuzzleListManager(context);

        if (listener != null)
            listener.onProgress(1);

        this.madeByUserList = new PuzzleList(context,  "82CCB2D9-4828-4D33-AB2A-589EA39C2F4B");

        if (listener != null)
            listener.onProgress(2);

        this.pausedList = new PuzzleList(context, "E777052E-BE76-49E8-B994-5A06544D138B");
        if (listener != null)
            listener.onProgress(3);

        this.downloadedList = new PuzzleList(context, "C539B220-95C1-4251-9737-4FB1B9D314FD");
        if (listener != null)
            listener.onProgress(4);

        this.purchasedRepository = new PuzzleRepository(context, "750BF63D-EE94-4505-AA5F-BB6684AC43D4", this);
        if (listener != null)
            listener.onProgress(5);

        this.favouritesList = new PuzzleList(context, "F415F0A1-1FC6-4BF7-877F-D4D77EBBD810");
        if (listener != null)
            listener.onProgress(6);

        this.remoteSource = new RemoteSource(context,  "3aa1d06a-a2f9-4843-8710-13f9157f6345", this);
        if (listener != null)
            listener.onProgress(7);

        this.dailyList = new DailyPuzzleList(context,  "6B2FBDD1-F331-44BC-8D49-5A797A86E0E1");

        // The server-supplied URLs replace the AppConfig values only when they are non-empty and
        // contain "http" anywhere, ignoring case. Otherwise AppConfig keeps its current values. A
        // new NetworkClient is created only when the API URL is replaced.
        String serverBaseUrl = listManager.getApiBaseUrl();
        String imageBaseUrl = listManager.getImageBaseUrl();

        if (serverBaseUrl != null && serverBaseUrl.length() > 0 && serverBaseUrl.toLowerCase().indexOf("http") > -1) {
            AppConfig.SectionsApi = serverBaseUrl;
            AppConfig.networkClient = new NetworkClient(context);
        }

        if (imageBaseUrl != null && imageBaseUrl.length() > 0 && imageBaseUrl.toLowerCase().indexOf("http") > -1)
            AppConfig.imageBaseUrl = imageBaseUrl;

        if (listener != null)
            listener.onProgress(8);
    }

    /**
     * Searches listManager's sections for the list that holds childUuid. A plain item with no
     * sub-items is matched directly, and the whole item list of its section is returned. A bundle
     * is searched only when it is open, and then its sub-item list is returned. Returns null when
     * nothing matches or there is no manager.
     */
    private List<ShopItem> findParentList(String childUuid)
    {
        if (listManager != null)
        {
            for (PuzzleListSection s : listManager.getSections()) {
                for (ShopItem si : s.getItems()) {
                    if (si.getSubItems().size() == 0) {
                        if (si.getUuid().equalsIgnoreCase(childUuid))
                            return s.getItems();
                    }
                    else {
                        // A bundle counts as locked when it is neither paused nor favourited and
                        // its price is non-zero. Locked bundles are skipped, so their contents are
                        // never returned as a parent list.
                        if(!si.isGamePaused() && !si.isFavorited(false) && si.getPrice() != 0)
                            continue;

                        for (ShopItem ci : si.getSubItems()) {
                            if (ci.getUuid().equalsIgnoreCase(childUuid))
                                return si.getSubItems();
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the sub-item list of the first top-level item in listManager's sections whose uuid
     * matches, ignoring case. For a plain item this is that item's own (possibly empty) list.
     * Returns null when no item matches. Local lists are not searched here.
     */
    private List<ShopItem> findItemChildren(String uuid)
    {
        if (listManager != null)
        {
            for (PuzzleListSection s : listManager.getSections()) {
                for (ShopItem si : s.getItems()) {
                    if (si.getUuid().equalsIgnoreCase(uuid))
                        return si.getSubItems();
                }
            }
        }

        return null;
    }

    /**
     * Looks in listManager's own sections, not in the rebuilt display list, so this finds a
     * section even when rebuildSections left it out.
     */
    private PuzzleListSection findManagerSection(String targetUuid)
    {
        if (listManager != null)
        {
            for (PuzzleListSection ps : listManager.getSections()) {
                if (ps.getUuid().equalsIgnoreCase(targetUuid))
                    return ps;
            }
        }


        return null;
    }

    /**
     * Maps a section identifier to one of the five list-backed stores. The daily list and every
     * server-only section are not mapped and give null, which is how rebuildSections tells the two
     * kinds apart.
     */
    @Nullable
    private ArrayList<ShopItem> getListForUuid(@NonNull String uuid) {
        if (uuid.equalsIgnoreCase("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B"))
            return madeByUserList.getPuzzles();
        else if (uuid.equalsIgnoreCase("E777052E-BE76-49E8-B994-5A06544D138B"))
            return pausedList.getPuzzles();
        else if (uuid.equalsIgnoreCase("C539B220-95C1-4251-9737-4FB1B9D314FD"))
            return downloadedList.getPuzzles();
        else if (uuid.equalsIgnoreCase("750BF63D-EE94-4505-AA5F-BB6684AC43D4"))
            return purchasedRepository.getPuzzles();
        else if (uuid.equalsIgnoreCase("F415F0A1-1FC6-4BF7-877F-D4D77EBBD810"))
            return favouritesList.getPuzzles();

        return null;
    }

    /**
     * Returns the zero-based position of the section in the display list, building that list first
     * if it does not exist yet. Returns -1 when the section is absent. For example, with sections
     * [daily, paused, favourites], the paused identifier gives 1.
     */
    private int indexOfSection(@NonNull String uuid) {
        if (sections == null) {
            rebuildSections();
        }

        int offSet = -1;
        int findLoc = -1;

        for (PuzzleListSection psi : sections) {
            offSet++;

            if (psi.getUuid().equalsIgnoreCase(uuid)) {
                findLoc = offSet;

                break;
            }
        }

        return findLoc;
    }

    /**
     * Only the sub-items of each entry are passed to deleteImageIfUnused. An entry without
     * sub-items does not get its own uuid checked here.
     */
    private void deleteUnusedImages(List<ShopItem> itemsToCheck) {
        if (itemsToCheck != null && itemsToCheck.size() > 0) {
            for (ShopItem item : itemsToCheck) {
                List<ShopItem> subItemsToCheck = item.getSubItems();

                if (subItemsToCheck != null && subItemsToCheck.size() > 0) {
                    for (ShopItem subItem : subItemsToCheck) {
                        deleteImageIfUnused(subItem.getUuid());
                    }
                }
            }
        }
    }

    /**
     * Does not create the instance, so it returns null before initialize or getInstance(Context)
     * has run.
     */
    public static PuzzleListDatabase getInstance() {
        return instance;
    }

    /**
     * Creates the instance without progress reporting when it does not exist yet.
     */
    public static PuzzleListDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new PuzzleListDatabase(context, null);
        }

        return instance;
    }

    /**
     * The progress listener is used only when this call creates the instance. If the instance
     * already exists, the listener receives nothing.
     */
    public static PuzzleListDatabase initialize(Context context, ProgressListener listener) {
        if (instance == null) {
            instance = new PuzzleListDatabase(context, listener);
        }

        return instance;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Walks listManager's sections in their order, so display positions follow the server order. A
     * list-backed section is included when either its local list or the manager's items are
     * non-empty, and it is added as a copy that holds the local items. Any other section is
     * included only when it has items, and it is added as the manager's own object.
     */
    private void rebuildSections() {

        if (sections == null)
            sections = new ArrayList<>();
        else
            sections.clear();

        for (PuzzleListSection psi : listManager.getSections()) {
            ArrayList<ShopItem> items = getListForUuid(psi.getUuid());
            if (items != null) {
                if (items.size() > 0 || psi.getItems().size() > 0) {
                    // Copying keeps the manager's section object unchanged for list-backed
                    // sections, while the display list shows the current local puzzles.
                    PuzzleListSection ps = PuzzleListSection.copyWithItems(psi, getListForUuid(psi.getUuid()));
                    ps.resetItems();

                    sections.add(ps);
                }
            }
            else {
                if (psi.getItems().size() > 0) {
                    psi.resetItems();

                    sections.add(psi);
                }
            }
        }

    }

    /**
     * Appends every entry of items to all, replacing each bundle with its sub-items. Locked
     * bundles (neither paused nor favourited, with a non-zero price) add nothing. Null arguments
     * leave all unchanged. Duplicates are kept here.
     */
    private void flattenInto(List<ShopItem> items, ArrayList<ShopItem> all)
    {
        if (items != null && all != null) {
            for (ShopItem s : items) {
                if (s.getSubItems() != null && s.getSubItems().size() > 0) {
                    if(!s.isGamePaused() && !s.isFavorited(false) && s.getPrice() != 0)
                        continue;

                    all.addAll(s.getSubItems());
                } else
                    all.add(s);
            }
        }
    }

    /**
     * Flattens a section's items into all. A null or empty section adds nothing.
     */
    private void addSectionItems(PuzzleListSection ps, ArrayList<ShopItem> all) {
        if (ps != null && all != null)
        {
            if (ps.getItems() != null && ps.getItems().size() > 0) {
                flattenInto(ps.getItems(), all);
            }
        }
    }

    /**
     * Builds a candidate pool in priority order: the siblings of uuid, daily puzzles, favourites,
     * downloads, purchases, the suggested section, then paused puzzles. It then takes pool entries
     * in order that are not uuid itself, are plain items, are not locked and have no status in
     * remoteSource, and stops once maxReturn have been taken. For example, with maxReturn 2 and
     * the pool [self, B, C with a status, D, E], the result is clones of B and D.
     */
    public ArrayList<ShopItem> getSuggestedItems(String uuid, int maxReturn)
    {
        ArrayList<ShopItem> ret = new ArrayList<>();
        ArrayList<ShopItem> all = new ArrayList<>();
        try {
            List<ShopItem> parentList = findParentList(uuid);
            PuzzleListSection dailyList = findManagerSection("6B2FBDD1-F331-44BC-8D49-5A797A86E0E1");
            PuzzleListSection suggestedList = findManagerSection("E4F0444F-313E-4648-8C85-D2334ED9DA62");

            flattenInto(parentList, all);
            addSectionItems(dailyList, all); //Add daily puzzles
            flattenInto(favouritesList.getPuzzles(), all);
            flattenInto(downloadedList.getPuzzles(), all);
            flattenInto(purchasedRepository.getPuzzles(), all);
            addSectionItems(suggestedList, all);
            flattenInto(pausedList.getPuzzles(), all);

            for (ShopItem si : all) {
                if (!si.getUuid().equalsIgnoreCase(uuid) && si.getSubItems().size() == 0) {
                    if(!si.isGamePaused() && !si.isFavorited(false) && si.getPrice() != 0)
                        continue;

                    // A null status means remoteSource holds no record for this puzzle, so it is
                    // still offered as a suggestion.
                    ItemStatus status = remoteSource.getItemStatus(si.getUuid());
                    if (status == null) {
                        if (!ret.contains(si)) {
                            // The entry is cloned so that clearing the badge and hiding the price
                            // do not change the item held in the source list.
                            ShopItem isi = si.clone();

                            isi.setBadge("");
                            if (!isi.isPlayVideo())
                                isi.setPriceVisible(false);

                            ret.add(isi);

                            if (ret.size() >= maxReturn)
                                break;
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            // Any exception stops the scan, and the items collected so far are still returned.
            Utility.getExceptionMessage(ex);
        }

        return ret;
    }

    /**
     * Returns the internal list itself. A later rebuild clears and refills that same object, so a
     * caller holding it sees the new contents.
     */
    public ArrayList<PuzzleListSection> getSections(boolean rebuild) {
        if (rebuild || sections == null)
            rebuildSections();

        return sections;
    }

    /**
     * Null when there is no remote source or it has no status for uuid.
     */
    public ItemStatus getItemStatus(@NonNull String uuid)
    {
        ItemStatus ret = null;

        if (remoteSource != null) {
            ret = remoteSource.getItemStatus(uuid);
        }

        return ret;
    }

    /**
     * Gathers the sub-item uuids of the top-level item uuid and asks remoteSource for their
     * statuses in one call. Returns null when there is no remote source, the item is not found, or
     * it has no sub-items.
     */
    public List<ItemStatus> getItemStatuses(@NonNull String uuid)
    {
        List<ItemStatus> ret = null;

        if (remoteSource != null) {
            List<ShopItem> items = findItemChildren(uuid);

            if (items != null) {
                if (items.size() > 0) {
                    List<String> uuids = new ArrayList<>();

                    for (ShopItem si : items) {
                        uuids.add(si.getUuid());
                    }

                    ret = remoteSource.getItemStatuses(uuids);
                }
            }
        }

        return ret;
    }

    /**
     * When signed in, three requests are counted: the purchase pull, the remote data sync and the
     * section refresh. Otherwise only the section refresh is counted. Each reply goes through
     * refreshListener, which reports progress 1, decrements the count and, at zero, reports
     * progress 2 and calls callback with true whatever the individual results were. The count is
     * reset to zero at the start of each call.
     */
    public void refreshFromRemote(@Nullable Callback callback, @Nullable ProgressListener progressListener) {
        try {
            pendingRefreshCount = 0;
            Callback refreshListener = new Callback() {
                @Override
                public void onResult(Object o) {
                    if (progressListener != null)
                        progressListener.onProgress(1);

                    pendingRefreshCount--;

                    if (callback != null && pendingRefreshCount == 0) {
                        if (progressListener != null)
                            progressListener.onProgress(2);

                        callback.onResult(true);
                    }
                }
            };

            if (isLoggedIn()) {
                // The purchase count before the pull decides the notification afterwards:
                // purchases that existed before count as a change, and a first purchase counts as
                // an added section.
                final int purchaseCount = purchasedRepository.getPuzzles().size();

                pendingRefreshCount++;
                //Do not synchronize if not logged in..

                purchasedRepository.pullNewPuzzles(new Callback() {
                    @Override
                    public void onResult(Object o) {
                        if (o instanceof Boolean) {
                            if ((boolean) o) {
                                if (listener != null) {
                                    Utility.logDebug("PuzzleListDatabase", "refreshAllDataFromRemoteSource-syncDataWithRemoteSource");

                                    // The display list must be rebuilt before indexOfSection so
                                    // that the position reflects the newly pulled purchases.
                                    rebuildSections();

                                    int purchaseItemsLocation = indexOfSection("750BF63D-EE94-4505-AA5F-BB6684AC43D4");
                                    if (purchaseItemsLocation != -1 && getListForUuid("750BF63D-EE94-4505-AA5F-BB6684AC43D4").size() > 0) {
                                        if (purchaseCount > 0)
                                            PuzzleListDatabase.this.listener.onItemChanged(purchaseItemsLocation, sections.size());
                                        else
                                            PuzzleListDatabase.this.listener.onItemAdded(purchaseItemsLocation, sections.size());
                                    }
                                }
                            }
                        }

                        if (refreshListener != null)
                            refreshListener.onResult(o);
                    }
                });

                pendingRefreshCount++;
                remoteSource.syncData(refreshListener);
            }

            pendingRefreshCount++;

            // changedSections maps section identifiers to "ADDED", "UPDATED" or "DELETED". With
            // fewer than five entries, each one is reported at its rebuilt position with a count
            // of 1, and the first deletion switches to a full reset and stops. With five or more
            // entries, a single reset is sent. For example, {X: ADDED, Y: UPDATED} gives
            // onItemAdded(position of X, 1) and onItemChanged(position of Y, 1).
            listManager.refresh(new PuzzleListManager.RefreshListener() {
                @Override
                public void onRefreshed(boolean success, long lastFetch, HashMap<String, String> changedSections) {
                    if (success) {
                        if (changedSections.size() > 0 && listener != null) {
                            Utility.logDebug("PuzzleListDatabase", "refreshAllDataFromRemoteSource-updateSectionDataFromRemote");

                            rebuildSections();

                            if (changedSections.size() < 5) {
                                Set<String> sectionKeys = changedSections.keySet();

                                for (String sk : sectionKeys) {
                                    String nChangeType = changedSections.get(sk);
                                    int location = indexOfSection(sk);

                                    if (nChangeType.equalsIgnoreCase("ADDED"))
                                        listener.onItemAdded(location, 1);
                                    else if (nChangeType.equalsIgnoreCase("UPDATED"))
                                        listener.onItemChanged(location, 1);
                                    else if (nChangeType.equalsIgnoreCase("DELETED")) {
                                        listener.onListReset();
                                        break;
                                    }
                                }
                            } else {
                                listener.onListReset();
                            }
                        }
                    }

                    //Check for a new set of daily puzzles
                    ArrayList<ShopItem> dailyPuzzles = dailyList.getDailyPuzzles(lastFetch);
                    // Daily puzzles are fetched on every refresh, successful or not, using the
                    // manager's lastFetch time. They are stored into the manager's daily section
                    // only when that section is in the display list.
                    if (dailyPuzzles != null && dailyPuzzles.size() > 0) {
                        int targetLocation = indexOfSection("6B2FBDD1-F331-44BC-8D49-5A797A86E0E1");
                        if (targetLocation != -1) {
                            listManager.setSectionItems("6B2FBDD1-F331-44BC-8D49-5A797A86E0E1", dailyPuzzles, true);

                            if (listener != null) {
                                Utility.logDebug("PuzzleListDatabase", "refreshAllDataFromRemoteSource-getCurrentDailyPuzzles");

                                listener.onItemChanged(targetLocation, 1);
                            }
                        }
                    }

                    // Counts the section refresh as answered. The success flag is passed on, but
                    // refreshListener does not use the value.
                    if (refreshListener != null)
                        refreshListener.onResult(success);
                }
            });
        } catch (Exception ex)
        {
            // An exception while the requests are being started reports false to the caller and is
            // only logged.
            if (callback != null)
                callback.onResult(false);

            Utility.logInfo("PuzzleListDatabase", ex.getMessage());
        }
    }

    /**
     * Coins and the completion time must be positive and uuid non-empty; otherwise nothing is
     * recorded.
     */
    public void addHistory(String uuid, int coins, int stars, String cut, int duration, boolean rotation, long completed)
    {
        // Stars, cut, duration and rotation are passed on unchecked.
        if (remoteSource != null && coins > 0 && completed > 0 && uuid != null && uuid.length() > 0) {
            remoteSource.addHistory(uuid, coins, stars, cut, duration, rotation, completed);
        }
    }

    /**
     * Null when there is no remote source. Compare getHistoryItemsSince, which defaults to an
     * empty list.
     */
    public List<HistoryItem> getHistoryItems()
    {
        List<HistoryItem> ret = null;

        if (remoteSource != null) {
            ret = remoteSource.getHistoryItems();
        }

        return ret;
    }

    /**
     * Paired with resumeSync. Both do nothing when there is no remote source.
     */
    public void suspendSync()
    {
        if (remoteSource != null) {
            remoteSource.suspendSync();
        }
    }

    /**
     * The purchased section's position is taken before the reset because, once purchases are
     * cleared, the rebuilt list may no longer contain that section. The old position is then
     * reported as removed. Exceptions are logged and not rethrown.
     */
    public void resetPurchases()
    {
        try {
            int indexToNotify = indexOfSection("750BF63D-EE94-4505-AA5F-BB6684AC43D4");

            remoteSource.resetData();

            purchasedRepository.clear();

            Utility.logDebug("PuzzleListDatabase", "resetPurchaseAndProgressDataToNone");

            rebuildSections();

            if (indexToNotify != -1) {
                if (listener != null)
                    listener.onItemRemoved(indexToNotify, sections.size());
            }
        }
        catch (Exception ex) {
            Utility.logInfo("PuzzleListDatabase", ex.getMessage());
        }
    }

    public void resumeSync()
    {
        if (remoteSource != null) {
            remoteSource.resumeSync();
        }
    }

    /**
     * Starts from an empty list so that callers get a non-null result when there is no remote
     * source. The remote result replaces it.
     */
    public List<HistoryItem> getHistoryItemsSince(long timeStamp)
    {
        List<HistoryItem> ret = new ArrayList<>();

        if (remoteSource != null) {
            ret = remoteSource.getHistoryItemsSince(timeStamp);
        }

        return ret;
    }

    /**
     * Null when there is no remote source.
     */
    public Bundle getSyncBundle()
    {
        Bundle ret = null;

        if (remoteSource != null) {
            ret = remoteSource.getSyncBundle();
        }

        return ret;
    }

    /**
     * 0 when there is no remote source.
     */
    public long getLastSyncTime()
    {
        long ret = 0;

        if (remoteSource != null) {
            ret = remoteSource.getLastSyncTime();
        }

        return ret;
    }

    /**
     * 0 when there is no remote source.
     */
    public int getTotalCoins()
    {
        int ret = 0;

        if (remoteSource != null) {
            ret = remoteSource.getTotalCoins();
        }

        return ret;
    }

    /**
     * Only positive amounts are forwarded. Zero or negative values are ignored.
     */
    public void addCoins(int coins)
    {
        if (remoteSource != null && coins > 0) {
            remoteSource.addCoins(coins);
        }
    }

    /**
     * Deduction reuses addCoins with the amount negated. For example, deductCoins(5) sends -5,
     * while deductCoins(-5) is ignored by the positive check.
     */
    public void deductCoins(int coins)
    {
        if (remoteSource != null && coins > 0) {
            remoteSource.addCoins(-coins);
        }
    }

    /**
     * The ad-free purchase, as the store reports it.
     */
    public boolean isAdFree()
    {
        return ImageSource.getInstance(context).isAdFreePurchased();
    }

    /**
     * Hints are shown until the preference disableHints is set.
     */
    public boolean areHintsDisabled()
    {
        return PreferenceStore.getInstance(context).getBoolean("disableHints", false);
    }

    /**
     * 0 when there is no remote source.
     */
    public int getTotalStars()
    {
        int ret = 0;

        if (remoteSource != null) {
            ret = remoteSource.getTotalStars();
        }

        return ret;
    }

    /**
     * False when there is no remote source. Otherwise remoteSource's answer is returned.
     */
    public boolean updateProgress(int points, String progress, long cueTime)
    {
        boolean ret = false;

        if (remoteSource != null) {
            ret = remoteSource.updateProgress(points, progress, cueTime);
        }

        return ret;
    }

    /**
     * Does nothing when there is no remote source.
     */
    public void refreshRemote()
    {
        if (remoteSource != null) {
            remoteSource.refresh();
        }
    }

    /**
     * Records the usage and also adds the same delta to the totals. recordUsage below only
     * records. Both ignore non-positive deltas.
     */
    public void incrementUsage(int countDelta)
    {
        if (remoteSource != null && countDelta > 0) {
            remoteSource.recordUsage(countDelta);

            remoteSource.updateTotals(countDelta);
        }
    }

    /**
     * Only a signed-in account replaces the current one and is saved. Null or signed-out accounts
     * are ignored, and the current account is kept.
     */
    public void setAccount(Account acc)
    {
        if (acc != null && acc.isSignedIn()) {
            account = acc;

            account.save(context);
        }
    }

    public void recordUsage(int countDelta)
    {
        if (remoteSource != null && countDelta > 0) {
            remoteSource.recordUsage(countDelta);
        }
    }

    /**
     * The image file is "<images dir>/<name>.jpg". When it exists, the lists are checked in order
     * (paused, made by user, downloaded, favourites, purchased), with the last three searching
     * inside bundles, and checking stops at the first list that still references the name. Only
     * when no list references it is the file deleted and the puzzle reset in listManager.
     */
    public void deleteImageIfUnused(@NonNull String name)
    {
        String path = Utility.getImagesDirPath(context) + "/" + name + ".jpg";

        if (Utility.assetOrFileExists(context, path))
        {
            int foundCount;

            foundCount = pausedList.findByName(name, false).size();
            if (foundCount == 0)
                foundCount = madeByUserList.findByName(name, false).size();
            if (foundCount == 0)
                foundCount = downloadedList.findNestedByName(name, false).size();
            if (foundCount == 0)
                foundCount = favouritesList.findNestedByName(name, false).size();
            if (foundCount == 0)
                foundCount = purchasedRepository.getNestedPuzzlesByUuid(name, false).size();

            if (foundCount == 0) {
                Utility.deleteRecursive(path);

                listManager.resetPuzzle(name);
            }
        }
    }

    /**
     * True only when a paused entry has the same uuid, the same cut (ignoring case) and the same
     * rotation flag. The same image paused with a different cut gives false.
     */
    public boolean isPaused(@NonNull String uuid, @NonNull String gameCutUuid, boolean gameRotation) {
        boolean found = false;
        List<ShopItem> existingMatches = pausedList.findByName(uuid, false);

        for (ShopItem si : existingMatches) {
            if (si.getGameCut().equalsIgnoreCase(gameCutUuid) && si.isGameRotation() == gameRotation) {
                found = true;

                break;
            }
        }

        return found;
    }

    /**
     * The play history of one puzzle, or null when it was never played.
     */
    public PuzzleHistory findHistory(String uuid) {
        return remoteSource != null ? remoteSource.getHistory(uuid) : null;
    }

    /**
     * The histories of a bundle's played sub-items.
     */
    public List<PuzzleHistory> findHistories(String bundleUuid) {
        // Sub-items are looked up in listManager's sections first. If the bundle is not there,
        // purchased bundles with that uuid are used instead, and when several match, the last
        // one's sub-items win. Never-played sub-items are left out, so the result may be empty but
        // is never null.
        List<PuzzleHistory> ret = new ArrayList<>();
        List<ShopItem> children = findItemChildren(bundleUuid);
        if (children == null) {
            for (ShopItem si : purchasedRepository.getPuzzlesByUuid(bundleUuid, false))
                children = si.getSubItems();
        }
        if (children != null) {
            for (ShopItem si : children) {
                PuzzleHistory history = findHistory(si.getUuid());
                if (history != null)
                    ret.add(history);
            }
        }
        return ret;
    }

    public boolean isFavourite(@NonNull String imageUuid) {
        return (favouritesList.findByName(imageUuid, false).size() > 0);
    }

    /**
     * True when the repository holds at least one entry with this uuid, matched at the top level.
     */
    public boolean isPurchased(@NonNull String uuid) {
        return (purchasedRepository.getPuzzlesByUuid(uuid, false).size() > 0);
    }

    public boolean isDownloaded(@NonNull String imageUuid) {
        return (downloadedList.findByName(imageUuid, false).size() > 0);
    }

    /**
     * The current time is used only when there is no listManager. Otherwise the manager's last
     * fetch time is returned.
     */
    public long getDailyTimestamp()
    {
        long ret = new Date().getTime();

        if (listManager != null) {
            ret = listManager.getLastFetchTime();
        }

        return ret;
    }

    /**
     * Existing entries with the same uuid, cut and rotation are removed first, so each combination
     * keeps a single paused state. The list is saved whatever the value of save. The flag only
     * controls the rebuild and the listener notification.
     */
    public void addPaused(@NonNull ShopItem item, boolean save) {
        pausedList.removeMatching(item.getUuid(), item.getGameCut(), item.isGameRotation(), true);

        pausedList.addPuzzle(item, false);
        pausedList.save();
        if (save) {
            Utility.logDebug("PuzzleListDatabase", "addToPausedPuzzlesList");

            rebuildSections();

            int itemLoc = indexOfSection("E777052E-BE76-49E8-B994-5A06544D138B");
            if (itemLoc != -1) {
                // A size above 1 means the paused section existed before this add, so it is
                // reported as changed. A size of exactly 1 means the section has just appeared.
                if (getListForUuid("E777052E-BE76-49E8-B994-5A06544D138B").size() > 1) {
                    if (listener != null)
                        listener.onItemChanged(itemLoc, sections.size());
                } else {
                    if (listener != null)
                        listener.onItemAdded(itemLoc, sections.size());
                }
            }
        }
    }

    /**
     * True when the purchased repository holds at least one puzzle.
     */
    public boolean hasPurchases() {
        boolean ret;

        ret = (purchasedRepository.getPuzzles().size() > 0);

        return ret;
    }

    /**
     * 0 when there is no remote source.
     */
    public int getUsageCount() {
        int count = 0;

        if (remoteSource != null)
            count = remoteSource.getUsageCount();

        return count;
    }

    public int getPurchasedCount() {
        int count;

        count = purchasedRepository.getPuzzles().size();

        return count;
    }

    /**
     * Records the completion and adds the points to the totals. Zero or negative points are
     * ignored.
     */
    public void markCompleted(int points) {
        if (remoteSource != null && points > 0) {
            remoteSource.recordCompletion(points, true);

            remoteSource.updateTotals(points);
        }
    }

    /**
     * Forwarded only when there is a remote source and the increment is positive.
     */
    public void markItemUsed(int usageIncrement) {
        if (remoteSource != null && usageIncrement > 0)
            remoteSource.markItemUsed(usageIncrement);
    }

    /**
     * Forwarded only when points and the completion time are both positive.
     */
    public void addScore(int points, int moves, int duration, long completed) {
        if (remoteSource != null && points > 0 && completed > 0) {
            remoteSource.addScore(points, moves, duration, completed);
        }
    }

    /**
     * Favourites are marked not deletable. After saving and rebuilding, the section is reported as
     * changed when it already had entries and as added when this is its first. remoteSource is
     * told last so that it can sync the new state.
     */
    public void addFavourite(@NonNull ShopItem item) {
        item.setDeletable(false);

        favouritesList.addPuzzle(item, true);
        favouritesList.save();

        Utility.logDebug("PuzzleListDatabase", "addToFavouritePuzzlesList");

        rebuildSections();

        int itemLoc = indexOfSection("F415F0A1-1FC6-4BF7-877F-D4D77EBBD810");
        if (itemLoc != -1) {
            if (getListForUuid("F415F0A1-1FC6-4BF7-877F-D4D77EBBD810").size() > 1) {
                if (listener != null)
                    listener.onItemChanged(itemLoc, sections.size());
            } else {
                if (listener != null)
                    listener.onItemAdded(itemLoc, sections.size());
            }
        }

        if (remoteSource != null) {
            remoteSource.onFavouritesChanged();
        }

    }

    /**
     * User-made puzzles are marked deletable. Whenever the made-by-user section is present after
     * the rebuild, onItemChanged is sent for it, and then remoteSource is told about the change.
     */
    public void addMadeByUser(@NonNull ShopItem item) {
        item.setDeletable(true);

        madeByUserList.addPuzzle(item, true);
        madeByUserList.save();

        Utility.logDebug("PuzzleListDatabase", "addToMadeByUserPuzzlesList");

        rebuildSections();

        int itemLoc = indexOfSection("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B");
        if (itemLoc != -1) {
            if (getListForUuid("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B").size() > 1) {
                if (listener != null)
                    listener.onItemChanged(itemLoc, sections.size());
            } else {
                if (listener != null)
                    listener.onItemChanged(itemLoc, sections.size());
            }
        }

        if (remoteSource != null) {
            remoteSource.onMadeByUserChanged();
        }
    }

    /**
     * No separate save call is made here; the item is handed to purchasedRepository.addPuzzle. The
     * notification follows the same changed-or-added rule as addFavourite.
     */
    public void addPurchased(@NonNull ShopItem item) {
        item.setDeletable(false);

        purchasedRepository.addPuzzle(item);

        Utility.logDebug("PuzzleListDatabase", "addToPurchasedPuzzlesList");

        rebuildSections();

        int itemLoc = indexOfSection("750BF63D-EE94-4505-AA5F-BB6684AC43D4");
        if (itemLoc != -1) {
            if (getListForUuid("750BF63D-EE94-4505-AA5F-BB6684AC43D4").size() > 1) {
                if (listener != null)
                    listener.onItemChanged(itemLoc, sections.size());
            } else {
                if (listener != null)
                    listener.onItemAdded(itemLoc, sections.size());
            }
        }

        if (remoteSource != null) {
            remoteSource.onPurchasedChanged();
        }
    }

    /**
     * Works like addFavourite but for downloads, and ends by telling remoteSource that downloads
     * changed.
     */
    public void addDownloaded(@NonNull ShopItem item) {
        item.setDeletable(false);

        downloadedList.addPuzzle(item, true);
        downloadedList.save();

        Utility.logDebug("PuzzleListDatabase", "addToDownloadedPuzzlesList");

        rebuildSections();

        int itemLoc = indexOfSection("C539B220-95C1-4251-9737-4FB1B9D314FD");
        if (itemLoc != -1) {
            if (getListForUuid("C539B220-95C1-4251-9737-4FB1B9D314FD").size() > 1) {
                if (listener != null)
                    listener.onItemChanged(itemLoc, sections.size());
            } else {
                if (listener != null)
                    listener.onItemAdded(itemLoc, sections.size());
            }
        }


        if (remoteSource != null) {
            remoteSource.onDownloadedChanged();
        }
    }

    /**
     * Tries made by user, then downloaded, then favourites, and stops at the first successful
     * removal. An item that is both downloaded and favourited is removed only from downloads.
     * Paused and purchased entries are not touched.
     */
    public boolean removeFromAllLists(String uuid) {
        boolean ret = removeMadeByUser(uuid);

        if (!ret) {
            ret = removeDownloaded(uuid);

            if (!ret)
                ret = removeFavourite(uuid);
        }

        return ret;
    }

    /**
     * requireMatch is passed to removeMatching unchanged. The position is looked up before the
     * rebuild, so a paused section that becomes empty is reported as removed at its former place.
     * Images are deleted only when deleteImages is set.
     */
    public boolean removePaused(String uuid, String cutUuid, boolean gameRotation, boolean requireMatch, boolean deleteImages) {
        boolean ret = pausedList.removeMatching(uuid, cutUuid, gameRotation, requireMatch);

        if (ret) {
            pausedList.save();

            int itemLoc = indexOfSection("E777052E-BE76-49E8-B994-5A06544D138B");
            if (itemLoc != -1) {
                Utility.logDebug("PuzzleListDatabase", "removeFromPausedPuzzlesList");

                rebuildSections();

                if (getListForUuid("E777052E-BE76-49E8-B994-5A06544D138B").size() > 0) {
                    if (listener != null)
                        listener.onItemChanged(itemLoc, sections.size());
                } else {
                    if (listener != null)
                        listener.onItemRemoved(itemLoc, sections.size());
                }

            }

            if (deleteImages)
                deleteImageIfUnused(uuid);
        }

        return ret;
    }

    /**
     * After a successful removal, the image is offered for deletion, and deleteImageIfUnused keeps
     * it if another list still uses it.
     */
    public boolean removeMadeByUser(String uuid) {
        boolean ret = madeByUserList.removeByName(uuid, true);

        if (ret) {
            madeByUserList.save();

            int itemLoc = indexOfSection("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B");
            if (itemLoc != -1) {
                Utility.logDebug("PuzzleListDatabase", "removeFromMadeByUserPuzzlesList");

                rebuildSections();

                if (getListForUuid("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B").size() > 0) {
                    if (listener != null)
                        listener.onItemChanged(itemLoc, sections.size());
                } else {
                    if (listener != null)
                        listener.onItemChanged(itemLoc, sections.size());
                }

            }

            deleteImageIfUnused(uuid);
        }

        return ret;
    }

    /**
     * The matching entries are captured before removal so that their sub-items' images can be
     * checked afterwards. Because the entries are gone by then, the downloaded list no longer
     * holds those images.
     */
    public boolean removeDownloaded(String uuid) {
        List<ShopItem> existingList = downloadedList.findByName(uuid, false);

        boolean ret = downloadedList.removeByName(uuid, true);

        if (ret) {
            downloadedList.save();

            int itemLoc = indexOfSection("C539B220-95C1-4251-9737-4FB1B9D314FD");
            if (itemLoc != -1) {
                Utility.logDebug("PuzzleListDatabase", "removeFromDownloadedPuzzlesList");

                rebuildSections();

                if (getListForUuid("C539B220-95C1-4251-9737-4FB1B9D314FD").size() > 0) {
                    if (listener != null)
                        listener.onItemChanged(itemLoc, sections.size());
                } else {
                    if (listener != null)
                        listener.onItemRemoved(itemLoc, sections.size());
                }

            }

            deleteUnusedImages(existingList);
        }

        return ret;
    }

    /**
     * Follows the same order as removeDownloaded: capture the matches, remove, save, notify, then
     * check the captured sub-items' images.
     */
    public boolean removeFavourite(String uuid) {
        List<ShopItem> existingList = favouritesList.findByName(uuid, false);

        boolean ret = favouritesList.removeByName(uuid, true);

        if (ret) {
            favouritesList.save();

            int itemLoc = indexOfSection("F415F0A1-1FC6-4BF7-877F-D4D77EBBD810");
            if (itemLoc != -1) {
                Utility.logDebug("PuzzleListDatabase", "removeFromFavouritePuzzlesList");

                rebuildSections();

                if (getListForUuid("F415F0A1-1FC6-4BF7-877F-D4D77EBBD810").size() > 0) {
                    if (listener != null)
                        listener.onItemChanged(itemLoc, sections.size());
                } else {
                    if (listener != null)
                        listener.onItemRemoved(itemLoc, sections.size());
                }

            }

            deleteUnusedImages(existingList);
        }

        return ret;
    }

    /**
     * The unlock is asynchronous, and all of this work runs in its callback. The caller receives
     * true only when the result is Boolean true. Any other result, including a non-Boolean one,
     * gives false.
     */
    public void removePurchase(String uuid, final @Nullable Callback callback) {
        final List<ShopItem> existingList = purchasedRepository.getPuzzlesByUuid(uuid, false);

        purchasedRepository.unlockPuzzle(uuid, true, new Callback() {
            @Override
            public void onResult(Object result) {
                if (result instanceof Boolean) {
                    boolean ret = (boolean) result;

                    if (ret) {
                        int itemLoc = indexOfSection("750BF63D-EE94-4505-AA5F-BB6684AC43D4");
                        if (itemLoc != -1) {
                            Utility.logDebug("PuzzleListDatabase", "removeFromPurchasedPuzzlesList");

                            rebuildSections();

                            if (getListForUuid("750BF63D-EE94-4505-AA5F-BB6684AC43D4").size() > 0) {
                                if (listener != null)
                                    listener.onItemChanged(itemLoc, sections.size());
                            } else {
                                if (listener != null)
                                    listener.onItemRemoved(itemLoc, sections.size());
                            }
                        }

                        deleteUnusedImages(existingList);

                        if (callback != null)
                            callback.onResult(true);
                    } else {
                        if (callback != null)
                            callback.onResult(false);
                    }
                } else {
                    if (callback != null)
                        callback.onResult(false);
                }
            }
        });
    }

    /**
     * Like refreshFromRemote but without the section refresh. It counts the purchase pull and the
     * data sync, and calls callback with the OR of their Boolean results when both have answered.
     * For example, a pull result of false and a sync result of true give true. When not signed in,
     * the callback gets false at once.
     */
    public void syncPurchases(final @Nullable Callback callback) {
        try {
            pendingSyncCount = 0;
            anyUpdated = false;

            if (isLoggedIn()) {
                final Callback syncListener = new Callback() {
                    @Override
                    public void onResult(Object o) {
                        boolean updated = (o instanceof Boolean && (boolean) o);
                        anyUpdated = anyUpdated || updated;
                        pendingSyncCount--;

                        if (callback != null && pendingSyncCount == 0)
                            callback.onResult(anyUpdated);
                    }
                };

                // The purchase count before the pull is compared with the count afterwards to
                // decide which notification, if any, to send.
                final int purchaseCount = getListForUuid("750BF63D-EE94-4505-AA5F-BB6684AC43D4").size();

                pendingSyncCount++;
                //Do not synchronize if not logged in..

                purchasedRepository.pullNewPuzzles(new Callback() {
                    @Override
                    public void onResult(Object o) {
                        if (o instanceof Boolean) {
                            if ((boolean) o) {
                                if (listener != null) {
                                    Utility.logDebug("PuzzleListDatabase", "syncPurchaseAndProgressDataWithRemoteSource-syncDataWithRemoteSource");

                                    rebuildSections();

                                    int purchaseItemsLocation = indexOfSection("750BF63D-EE94-4505-AA5F-BB6684AC43D4");
                                    if (purchaseItemsLocation != -1) {
                                        // Existing purchases whose count changed are reported as
                                        // changed, or as removed if none remain. A first purchase
                                        // is reported as added. An unchanged count sends no
                                        // notification.
                                        if (purchaseCount > 0) {
                                            if (purchaseCount != getListForUuid("750BF63D-EE94-4505-AA5F-BB6684AC43D4").size()) {
                                                if (getListForUuid("750BF63D-EE94-4505-AA5F-BB6684AC43D4").size() > 0) {
                                                    if (listener != null)
                                                        listener.onItemChanged(purchaseItemsLocation, sections.size());
                                                } else {
                                                    if (listener != null)
                                                        listener.onItemRemoved(purchaseItemsLocation, sections.size());
                                                }
                                            }
                                        } else if (getListForUuid("750BF63D-EE94-4505-AA5F-BB6684AC43D4").size() > 0) {
                                            if (listener != null)
                                                listener.onItemAdded(purchaseItemsLocation, sections.size());
                                        }
                                    }
                                }
                            }
                        }

                        if (syncListener != null)
                            syncListener.onResult(o);
                    }
                });

                pendingSyncCount++;
                remoteSource.syncData(syncListener);
            } else {
                if (callback != null)
                    callback.onResult(false);
            }
        } catch (Exception ex)
        {
            if (callback != null)
                callback.onResult(false);

            Utility.logInfo("PuzzleListDatabase", ex.getMessage());
        }
    }

    /**
     * Only one listener is held. Passing null stops all notifications.
     */
    public void setListener(@Nullable ListChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Searches the display list, building it first if needed, so sections that rebuildSections
     * left out give null.
     */
    public PuzzleListSection getSection(String uuid)
    {
        PuzzleListSection sk = null;

        if (sections == null) {
            rebuildSections();
        }

        for (PuzzleListSection psi : sections) {
            if (psi.getUuid().equalsIgnoreCase(uuid)) {
               sk = psi;
               break;
            }
        }

        return sk;
    }

    /**
     * Signed in means an account is held and it reports being signed in.
     */
    public boolean isLoggedIn()
    {
        return (account != null && account.isSignedIn());
    }

    /**
     * Null when not signed in, even if an account object is still held.
     */
    public Account getAccount()
    {
        Account ret = null;

        if (isLoggedIn())
            ret = account;

        return ret;
    }

    /**
     * Empty string when there is no remote source.
     */
    public String getPlayerName()
    {
        String ret = "";

        if (remoteSource != null)
            ret = remoteSource.getPlayerName();

        return ret;
    }

    /**
     * False when there is no remote source.
     */
    public boolean isSyncEnabled()
    {
        boolean ret = false;

        if (remoteSource != null)
            ret = remoteSource.isSyncEnabled();

        return ret;
    }

    /**
     * The account is cleared and saved before the reference is dropped, so the stored account is
     * cleared as well. isLoggedIn is false afterwards.
     */
    public void releaseAccount()
    {
        if (isLoggedIn()) {
            account.clear();

            account.save(context);

            account = null;
        }
    }

    /**
     * Falls back to the account id when the user id is null or empty. Returns an empty string when
     * not signed in.
     */
    public String getUserId() {
        String ret = "";

        if (isLoggedIn()) {
            ret = this.account.getUserId();

            if (ret == null || ret.length() == 0)
                ret = this.account.getId();
        }

        return ret;
    }
}
