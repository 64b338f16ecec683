/*
 * Loads, merges, refreshes and saves the puzzle list that the app shows as ordered sections. The
 * constructor measures the layout first, then initSections picks a starting list: a debug asset on
 * known buggy devices, otherwise the encrypted cache file merged with the bundled default, or the
 * default alone when the cache can't be read. It then builds PuzzleListSection objects and splits
 * them into shown and hidden by usage count. refresh asks AppConfig for section changes since
 * lastUpdateTime, folds the returned ShopItems into the shown sections and rewrites the cache,
 * hidden sections included. version, lastUpdateTime and the two base URLs are read from the list
 * and written back by toJson, so they persist across runs.
 */
package puzzle.list;

import android.content.Context;

import app.util.PreferenceStore;
import app.util.Utility;

import app.server.AppConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tek.games.net.jigsawpuzzle.R;

public class PuzzleListManager
{
    private String cacheFilePath = "";
    private String defaultListPath = "";
    private String debugListPath = "";
    /**
     * The layout values are set once by loadLayoutSizes and passed to every section built.
     * usageCount is read once, at construction.
     */
    private int screenWidth, itemPadding, listHeight, usageCount;
    private float aspectRatio;
    private int version = 0;
    private long lastUpdateTime = 0;
    /**
     * Set at construction and again when refresh is called, before any reply arrives, so it marks
     * when a fetch was requested, not when one finished.
     */
    private long lastFetchTime = 0;
    private String apiBaseUrl = "";
    private String imageBaseUrl = "";
    private Context context;
    /**
     * The shown sections, kept sorted by index.
     */
    private ArrayList<PuzzleListSection> sections = new ArrayList<>();
    /**
     * Sections not visible at the current usage count. They are never shown or refreshed, but
     * saveList still writes them.
     */
    private ArrayList<PuzzleListSection> hiddenSections = new ArrayList<>();
    private boolean isTablet;

    /**
     * loadLayoutSizes must run before initSections, because each section is sized from the layout
     * fields it sets.
     */
    public PuzzleListManager(Context context)
    {
        this.defaultListPath = "assets/lists/DefaultPuzzleList.json";
        this.debugListPath = "assets/lists/DebugPuzzleList.json";
        this.context = context;
        this.lastFetchTime = new Date().getTime();
        this.usageCount = PreferenceStore.getInstance(this.context).getInt("appUsageCounter", 0);
        this.apiBaseUrl = "http://api.list-service.example/";
        this.imageBaseUrl = "https://s3-eu-west-1.amazonaws.com/sample-image-bucket/";
        this.cacheFilePath = Utility.getListDataDirPath(context) + "/PuzzleList.data";
        loadLayoutSizes();
        initSections();
    }

    /**
     * Returns a new merged list when the bundled default has a higher version, or the cache list
     * repaired in place when sections are missing. It returns null when the cache should be kept
     * as is, when the default can't be read, or on any exception.
     */
    private JSONObject mergeLists(JSONObject list)
    {
        JSONObject mergedObject = list;
        try
        {
            JSONObject newList = readListFromFile(this.defaultListPath, true);
            if (newList != null)
            {
                int currentVersion = list.getInt("version");
                int newVersion = newList.getInt("version");
                if (newVersion > currentVersion)
                {
                    Utility.logInfo("MainPuzzleList", "updateCurrentList -> old:" + currentVersion + " new:" + newVersion);
                    mergedObject = new JSONObject();
                    mergedObject.put("version", newList.getInt("version"));
                    mergedObject.put("httpBaseUrl", newList.getString("httpBaseUrl"));
                    mergedObject.put("imageBaseUrl", newList.getString("imageBaseUrl"));
                    // The later of the two update times is kept, so the fetch cutoff never moves
                    // backwards.
                    mergedObject.put("lastUpdateTime", Math.max(list.getLong("lastUpdateTime"), newList.getLong("lastUpdateTime")));
                    JSONArray currentSections = list.getJSONArray("sections");
                    JSONArray newSections = newList.getJSONArray("sections");
                    JSONArray mergedSections = new JSONArray();
                    // Cache sections with index below 10 keep their items and take only their
                    // display fields from the default section with the same index. Cache sections
                    // at index 10 or above are dropped, and every default section at 10 or above
                    // is added whole. Example: cache indexes 1, 2, 12 and default indexes 1, 2, 11
                    // give 1 and 2 retitled, then 11.
                    for (int i = 0; i < currentSections.length(); i++)
                    {
                        JSONObject currentSection = (JSONObject) currentSections.get(i);
                        int index = currentSection.getInt("index");
                        if (index < 10)
                        {
                            for (int j = 0; j < newSections.length(); j++)
                            {
                                JSONObject newSection = (JSONObject) newSections.get(j);
                                if (newSection.getInt("index") == index)
                                {
                                    String title = newSection.getString("title");
                                    String titleImage = newSection.getString("titleImage");
                                    boolean titleVisibility = newSection.getBoolean("titleVisibility");
                                    int itemsWidthWeight = newSection.getInt("itemsWidthWeight");
                                    int displayLimit = newSection.getInt("displayLimit");
                                    currentSection.put("title", title);
                                    currentSection.put("titleImage", titleImage);
                                    currentSection.put("titleVisibility", titleVisibility);
                                    currentSection.put("itemsWidthWeight", itemsWidthWeight);
                                    currentSection.put("displayLimit", displayLimit);
                                    // Only the first default section with a matching index is
                                    // used.
                                    break;
                                }
                            }
                            mergedSections.put(currentSection);
                        }
                    }
                    for (int i = 0; i < newSections.length(); i++)
                    {
                        JSONObject newSection = (JSONObject) newSections.get(i);
                        if (newSection.getInt("index") >= 10)
                        {
                            mergedSections.put(newSection);
                        }
                    }
                    mergedObject.put("sections", mergedSections);
                }
                else
                {
                    // When the default is not newer, null means keep the cache, unless the repair
                    // below changes it.
                    mergedObject = null;
                    int appUsageCounter = PreferenceStore.getInstance(context).getInt("appUsageCounter", 0);
                    JSONArray currentSections = list.getJSONArray("sections");
                    JSONArray newSections = newList.getJSONArray("sections");
                    // The repair runs only after more than three app uses, and only when the two
                    // lists have different section counts.
                    if (currentSections != null && newSections != null && appUsageCounter > 3 && currentSections.length() != newSections.length())
                    {
                        Utility.logDebug("MainPuzzleList", "updateCurrentList -> potentially missing sections, current: " + currentSections.length() + " vs " + newSections.length());
                        boolean missingRecentlyAdded = true;
                        boolean missingTrending = true;
                        for (int i = 0; i < currentSections.length(); i++)
                        {
                            JSONObject currentSection = (JSONObject) currentSections.get(i);
                            String currentSectionUuid = currentSection.getString("uuid");
                            // These two uuids are the sections the log lines call Recently Added
                            // and Trending; each flag clears once its section is found in the
                            // cache.
                            if (currentSectionUuid.equalsIgnoreCase("38EF3D7D-15EB-469E-AC97-9529BB836538"))
                            {
                                missingRecentlyAdded = false;
                            }
                            else if (currentSectionUuid.equalsIgnoreCase("463A187A-030A-461E-AC81-04654C980685"))
                            {
                                missingTrending = false;
                            }
                        }
                        if (missingRecentlyAdded || missingTrending)
                        {
                            for (int i = 0; i < newSections.length(); i++)
                            {
                                JSONObject newSection = (JSONObject) newSections.get(i);
                                String newSectionUuid = newSection.getString("uuid");
                                if (newSectionUuid.equalsIgnoreCase("38EF3D7D-15EB-469E-AC97-9529BB836538") && missingRecentlyAdded)
                                {
                                    // The section is appended to the cache list's own array, so
                                    // the list object itself is changed and is then returned as
                                    // the merge result.
                                    currentSections.put(newSection);
                                    Utility.logDebug("MainPuzzleList", "updateCurrentList -> missing Recently Added added");
                                }
                                else if (newSectionUuid.equalsIgnoreCase("463A187A-030A-461E-AC81-04654C980685") && missingTrending)
                                {
                                    currentSections.put(newSection);
                                    Utility.logDebug("MainPuzzleList", "updateCurrentList -> missing Trending added");
                                }
                            }
                            mergedObject = list;
                        }
                    }
                }
            }
            else
            {
                mergedObject = null;
            }
        } catch (Exception e)
        {
            mergedObject = null;
            Utility.getExceptionMessage(e);
        }
        return mergedObject;
    }

    /**
     * The first entry of the sorted display size is used as the width. listHeight is 65% of the
     * second entry minus the title bar; for example, 1920 and a 120 bar give (1800 * 0.65) = 1170.
     */
    private void loadLayoutSizes()
    {
        int[] displaySize = Utility.getDisplaySizeSorted(this.context);
        this.screenWidth = displaySize[0];
        this.itemPadding = (int) this.context.getResources().getDimension(R.dimen.puzzle_list_item_padding_dp);
        this.aspectRatio = this.context.getResources().getDimension(R.dimen.puzzle_mask_aspect_ratio);
        this.isTablet = Utility.isTablet(this.context);
        int titleBarHeight = (int) this.context.getResources().getDimension(isTablet ? R.dimen.title_bar_custom_button_height_dp_tablet :  R.dimen.title_bar_custom_button_height_dp_phone);
        this.listHeight = (int)((displaySize[1] - titleBarHeight) * 0.65);
        // Sections receive twice the dimen value as their padding.
        this.itemPadding *= 2;
    }

    /**
     * Sections whose toJson returns null are left out of the saved list. Sections hidden at the
     * current usage count are saved after the shown ones.
     */
    private JSONArray sectionsToJson()
    {
        JSONArray array = new JSONArray();
        for (int i = 0; i < this.sections.size(); i++)
        {
            JSONObject sectionJson = this.sections.get(i).toJson(true);
            if (sectionJson != null)
            {
                array.put(sectionJson);
            }
        }
        for (PuzzleListSection section : this.hiddenSections)
        {
            JSONObject sectionJson = section.toJson(true);
            if (sectionJson != null)
            {
                array.put(sectionJson);
            }
        }
        return array;
    }

    /**
     * Throws on a JSON error, which saveList catches.
     */
    private JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("version", this.version);
        json.put("lastUpdateTime", this.lastUpdateTime);
        json.put("httpBaseUrl", this.apiBaseUrl);
        json.put("imageBaseUrl", this.imageBaseUrl);
        json.put("sections", sectionsToJson());
        return json;
    }

    /**
     * The path may name an asset or a file. A list whose sections array has five entries or fewer
     * is rejected and null is returned. A missing sections key, a failed decrypt or unparsable
     * text also end in null, through the catch.
     */
    private JSONObject readListFromFile(String path, boolean decrypt)
    {
        JSONObject list = null;
        try
        {
            if (Utility.assetOrFileExists(this.context, path))
            {
                String jsonString = Utility.readAssetText(this.context, path);
                if (jsonString != null && jsonString.length() > 0)
                {
                    if (decrypt)
                    {
                        jsonString = Utility.decryptAes("LIST_ENCRYPTION_KEY_PLACEHOLDER", jsonString);
                    }
                    if (jsonString != null && jsonString.length() > 0)
                    {
                        JSONObject newList = new JSONObject(jsonString);
                        if (newList.getJSONArray("sections") == null || newList.getJSONArray("sections").length() <= 5)
                        {
                            Utility.logError("MainPuzzleList", "we have an invalid list!!", new Exception("MainPuzzleList -> getJSONObjectFromFile"));
                        }
                        else
                        {
                            Utility.logInfo("MainPuzzleList", "we have a valid list");
                            list = newList;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            Utility.getExceptionMessage(e);
        }
        return list;
    }

    /**
     * The merged list is not saved here, so the cache file changes only on the debug and default
     * paths or on a later saveList.
     */
    private JSONObject loadInitialList()
    {
        JSONObject list = null;
        // On known buggy devices the debug asset wins, and it also overwrites the cache.
        if (Utility.isKnownBuggyDevice() && Utility.assetOrFileExists(this.context, this.debugListPath))
        {
            list = loadDebugList();
            if (list != null)
            {
                return list;
            }
        }
        // A missing or invalid cache falls back to the default list, which also rewrites the
        // cache.
        if ((list = readListFromFile(this.cacheFilePath, true)) == null)
        {
            list = loadDefaultList();
        }
        else
        {
            JSONObject mergedList = mergeLists(list);
            if (mergedList != null)
            {
                list = mergedList;
            }
        }
        return list;
    }

    /**
     * Turns the AppConfig reply into a listener call: onSectionsLoaded when at least one ShopItem
     * parsed, onSectionsEmpty when none did, and onError for a null reply or any exception.
     */
    private void fetchSectionUpdates(long lastUpdateTime, final SectionFetchListener listener)
    {
        try
        {
            AppConfig.fetchSections(lastUpdateTime, new AppConfig.JsonCallback()
            {
                @Override
                public void onSuccess(JSONObject responseObj)
                {
                    try
                    {
                        if (responseObj != null)
                        {
                            String httpBaseUrl = "";
                            String imageBaseUrl = "";
                            long serverDateTime = 0;
                            httpBaseUrl = responseObj.optString("httpBaseUrl", PuzzleListManager.this.apiBaseUrl);
                            imageBaseUrl = responseObj.optString("imageBaseUrl", PuzzleListManager.this.imageBaseUrl);
                            // A reply without serverDateTime uses the device's current time.
                            serverDateTime = responseObj.optLong("serverDateTime", new Date().getTime());
                            JSONArray sectionDetails = responseObj.optJSONArray("sectionDetails");
                            if (sectionDetails.length() > 0)
                            {
                                // The update time starts at the current value and only grows,
                                // through max, over entries with a non-empty sectionId. An entry
                                // without an updated field counts as the current value.
                                long newLastUpdateTime = PuzzleListManager.this.lastUpdateTime;
                                HashMap<String, ArrayList<ShopItem>> itemsBySection = new HashMap<>();
                                for (int i = 0; i < sectionDetails.length(); i++)
                                {
                                    JSONObject sectionObject = sectionDetails.getJSONObject(i);
                                    if (sectionObject != null)
                                    {
                                        String uuid = sectionObject.optString("sectionId", "");
                                        long sectionUpdateTime = sectionObject.optLong("updated", PuzzleListManager.this.lastUpdateTime);
                                        if (uuid.length() > 0)
                                        {
                                            newLastUpdateTime = Math.max(sectionUpdateTime, newLastUpdateTime);
                                            // Each entry gives at most one ShopItem, grouped by
                                            // its section id. An entry whose item fails to parse
                                            // still counts toward the update time.
                                            ShopItem item = ShopItem.fromJson(sectionObject);
                                            if (item != null)
                                            {
                                                if (!itemsBySection.containsKey(uuid))
                                                {
                                                    itemsBySection.put(uuid, new ArrayList<ShopItem>());
                                                }
                                                itemsBySection.get(uuid).add(item);
                                            }
                                        }
                                    }
                                }
                                // When no entry parsed, the reply is reported as empty, and its
                                // update time is not passed on.
                                if (itemsBySection.size() > 0)
                                {
                                    if (listener != null)
                                    {
                                        listener.onSectionsLoaded(itemsBySection, newLastUpdateTime, httpBaseUrl, imageBaseUrl, serverDateTime);
                                    }
                                }
                                else if (listener != null)
                                {
                                    listener.onSectionsEmpty(httpBaseUrl, imageBaseUrl, serverDateTime);
                                }
                            }
                            else if (listener != null)
                            {
                                listener.onSectionsEmpty(httpBaseUrl, imageBaseUrl, serverDateTime);
                            }
                        }
                        else if (listener != null)
                        {
                            listener.onError(new Exception("null responseObject"));
                        }
                    } catch (Exception e)
                    {
                        if (listener != null)
                        {
                            listener.onError(e);
                        }
                        Utility.logInfo("MainPuzzleList", e.getMessage());
                    }
                }

                @Override
                public void onError(Exception e)
                {
                    if (listener != null)
                    {
                        listener.onError(e);
                    }
                }
            });
        }
        catch (Exception e)
        {
            if (listener != null)
            {
                listener.onError(e);
            }
            Utility.logInfo("MainPuzzleList", e.getMessage());
        }
    }

    /**
     * Any exception stops the build, keeping the sections added before it.
     */
    private void initSections()
    {
        JSONObject list = null;
        try
        {
            list = loadInitialList();
            if (list != null)
            {
                this.version = list.optInt("version", this.version);
                this.lastUpdateTime = list.optLong("lastUpdateTime", this.lastUpdateTime);
                this.apiBaseUrl = list.optString("httpBaseUrl", this.apiBaseUrl);
                this.imageBaseUrl = list.optString("imageBaseUrl", this.imageBaseUrl);
                JSONArray sectionsJsonArray = list.getJSONArray("sections");
                if (sectionsJsonArray != null)
                {
                    for (int i = 0; i < sectionsJsonArray.length(); i++)
                    {
                        JSONObject sectionJsonObject = sectionsJsonArray.getJSONObject(i);
                        PuzzleListSection listSection = PuzzleListSection.fromJson(sectionJsonObject, this.screenWidth, this.itemPadding, this.aspectRatio,  this.isTablet, this.listHeight);
                        // Sections hidden at the current usage count are left out of
                        // this.sections and kept aside, so saveList still writes them.
                        if (listSection.isVisibleAfterUsage(this.usageCount))
                        {
                            // Only shown sections have their items ordered and numbered.
                            listSection.sortItemsByOrder();
                            listSection.numberItems();
                            this.sections.add(listSection);
                        }
                        else
                        {
                            this.hiddenSections.add(listSection);
                        }
                    }
                    // The sections are sorted once, after all have been added.
                    sortSections();
                }
            }
        }
        catch (Exception e)
        {
            Utility.getExceptionMessage(e);
        }
    }

    /**
     * The debug asset is read without decryption, and an encrypted copy replaces the cache.
     */
    private JSONObject loadDebugList()
    {
        JSONObject list = null;
        try
        {
            list = readListFromFile(this.debugListPath, false);
            if (list != null)
            {
                Utility.deleteRecursive(this.cacheFilePath);
                Utility.writeTextFile(this.cacheFilePath, Utility.encryptString("LIST_ENCRYPTION_KEY_PLACEHOLDER", list.toString()));
            }
        }
        catch (Exception e)
        {
            Utility.getExceptionMessage(e);
        }
        return list;
    }

    /**
     * The cache is deleted first, so if the default can't be read there is no cache left and null
     * is returned.
     */
    private JSONObject loadDefaultList()
    {
        JSONObject list = null;
        try
        {
            Utility.deleteRecursive(this.cacheFilePath);
            list = readListFromFile(this.defaultListPath, true);
            if (list != null)
            {
                Utility.writeTextFile(this.cacheFilePath, Utility.encryptString("LIST_ENCRYPTION_KEY_PLACEHOLDER", list.toString()));
            }
        }
        catch (Exception e)
        {
            Utility.getExceptionMessage(e);
        }
        return list;
    }

    /**
     * Overwrites the cache with the current list, encrypted, and returns true only when the write
     * ran without an exception.
     */
    private boolean saveList()
    {
        boolean result = false;
        try
        {
            JSONObject listJsonObject = toJson();
            if (listJsonObject != null)
            {
                String listJsonString = listJsonObject.toString();
                Utility.writeTextFile(this.cacheFilePath, Utility.encryptString("LIST_ENCRYPTION_KEY_PLACEHOLDER", listJsonString));
                result = true;
            }
        }
        catch (Exception e)
        {
            Utility.getExceptionMessage(e);
        }
        return result;
    }

    /**
     * Ascending order of section index.
     */
    private void sortSections()
    {
        if (this.sections.size() > 0)
        {
            Collections.sort(this.sections, new Comparator<PuzzleListSection>()
            {
                @Override
                public int compare(PuzzleListSection firstSection, PuzzleListSection secondSection)
                {
                    return (firstSection.getIndex() - secondSection.getIndex());
                }
            });
        }
    }

    /**
     * The result comes back only through the listener; the fields change inside the callbacks, not
     * before this method returns.
     */
    public void refresh(final RefreshListener listener)
    {
        this.lastFetchTime = new Date().getTime();
        fetchSectionUpdates(getLastUpdateTime(), new SectionFetchListener()
        {
            @Override
            public void onSectionsLoaded(HashMap<String, ArrayList<ShopItem>> itemsBySection, long newLastUpdateTime, String httpBaseUrl, String imageBaseUrl, long serverDate)
            {
                PuzzleListManager.this.lastUpdateTime = newLastUpdateTime;
                // A base URL from the server is taken only if it is longer than 10 characters;
                // otherwise the current one stays.
                PuzzleListManager.this.apiBaseUrl = httpBaseUrl != null && httpBaseUrl.length() > 10 ? httpBaseUrl : PuzzleListManager.this.apiBaseUrl;
                PuzzleListManager.this.imageBaseUrl = imageBaseUrl != null && imageBaseUrl.length() > 10 ? imageBaseUrl : PuzzleListManager.this.imageBaseUrl;
                HashMap<String, String> updatedSections = new HashMap<>();
                for (PuzzleListSection section : PuzzleListManager.this.sections)
                {
                    if (itemsBySection.containsKey(section.getUuid()))
                    {
                        for (ShopItem item : itemsBySection.get(section.getUuid()))
                        {
                            // Items go in at position 0. Any item that changes the section marks
                            // it UPDATED in the map. Hidden sections are not updated, and the list
                            // is saved even when no section matched.
                            if (section.addOrReplaceItem(0, item))
                            {
                                updatedSections.put(section.getUuid(), "UPDATED");
                            }
                        }
                    }
                }
                PuzzleListManager.this.saveList();
                if (listener != null)
                {
                    listener.onRefreshed(true, serverDate, updatedSections);
                }
            }

            @Override
            public void onSectionsEmpty(String httpBaseUrl, String imageBaseUrl, long serverDate)
            {
                // The list is saved only when a base URL actually changed.
                if (httpBaseUrl != null && imageBaseUrl != null && (!PuzzleListManager.this.apiBaseUrl.equalsIgnoreCase(httpBaseUrl) || !PuzzleListManager.this.imageBaseUrl.equalsIgnoreCase(imageBaseUrl)))
                {
                    PuzzleListManager.this.apiBaseUrl = httpBaseUrl != null && httpBaseUrl.length() > 10 ? httpBaseUrl : PuzzleListManager.this.apiBaseUrl;
                    PuzzleListManager.this.imageBaseUrl = imageBaseUrl != null && imageBaseUrl.length() > 10 ? imageBaseUrl : PuzzleListManager.this.imageBaseUrl;
                    PuzzleListManager.this.saveList();
                }
                if (listener != null)
                {
                    listener.onRefreshed(false, serverDate, null);
                }
            }

            @Override
            public void onError(Exception exception)
            {
                if (listener != null)
                {
                    // A server date of -1 marks a failed fetch.
                    listener.onRefreshed(false, -1, null);
                }
                if (exception != null)
                {
                    Utility.logInfo("MainPuzzleList", exception.getMessage());
                }
            }
        });
    }

    /**
     * Clears the cache of every item with this uuid in the shown sections, so a puzzle listed in
     * several sections is cleared in each of them.
     */
    public void resetPuzzle(String uuid)
    {
        for (int i = 0; i < this.sections.size(); i++)
        {
            for (int j = 0; j < this.sections.get(i).getItems().size(); j++)
            {
                if (this.sections.get(i).getItems().get(j).getUuid().equalsIgnoreCase(uuid))
                {
                    this.sections.get(i).getItems().get(j).clearCache();
                }
            }
        }
    }

    public String getApiBaseUrl()
    {
        return this.apiBaseUrl;
    }

    public String getImageBaseUrl()
    {
        return this.imageBaseUrl;
    }

    public long getLastFetchTime()
    {
        return this.lastFetchTime;
    }

    public long getLastUpdateTime()
    {
        return this.lastUpdateTime;
    }

    public ArrayList<PuzzleListSection> getSections()
    {
        // Returns the live list of shown sections.
        return this.sections;
    }

    /**
     * Replaces the items of the first shown section whose uuid matches, ignoring case. Null or
     * empty input is ignored, and the list is saved only when save is true and a section was
     * found.
     */
    public void setSectionItems(String sectionUuid, List<ShopItem> items, boolean save)
    {
        if (sectionUuid != null && items != null && items.size() > 0 && sectionUuid.length() > 0)
        {
            boolean updated = false;
            for (int i = 0; i < this.sections.size(); i++)
            {
                PuzzleListSection section = this.sections.get(i);
                if (section != null && section.getUuid().equalsIgnoreCase(sectionUuid))
                {
                    section.setItems(items);
                    updated = true;
                    break;
                }
            }
            if (save && updated)
            {
                saveList();
            }
        }
    }

    /**
     * Internal result of fetchSectionUpdates, which refresh turns into a RefreshListener call.
     */
    private interface SectionFetchListener
    {
        void onSectionsLoaded(HashMap<String, ArrayList<ShopItem>> itemsBySection, long newLastUpdateTime, String apiBaseUrl, String imageBaseUrl, long serverDate);

        void onSectionsEmpty(String apiBaseUrl, String imageBaseUrl, long serverDate);

        void onError(Exception e);
    }

    /**
     * success is true only when sections were loaded. updatedSections is null otherwise, and
     * serverDate is -1 on error.
     */
    public interface RefreshListener
    {
        void onRefreshed(boolean success, long serverDate, HashMap<String, String> updatedSections);
    }
}
