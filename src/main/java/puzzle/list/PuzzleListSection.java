package puzzle.list;

import android.content.Context;

import app.util.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tek.games.net.jigsawpuzzle.R;

public class PuzzleListSection {
    private int index;
    private String uuid;
    private String title;
    private String titleImage;
    private boolean titleVisibility;
    private boolean visibility;
    private int displayLimit;
    private int visibleAfterNumberOfUsage;
    private List<ShopItem> items;
    private int itemsWidthWeight;
    private int itemWidth;
    private int itemHeight;

    /**
     * Constructor for PuzzleListSection.
     * @param index number of the list, also decides the width weight.
     * @param titleVisibility if we should show the title or not.
     * @param itemsWidthWeight ignored, the width weight is taken from the index.
     * @param limit to limit the number of items to be displayed.
     * @param items pieces to be included in the list of pieces for the puzzle list.
     */
    private PuzzleListSection(int index, String uuid, String title, String titleImage, boolean titleVisibility, boolean visibility, int itemsWidthWeight, int limit, int visibleAfterNumberOfUsage, int width, int items_margin, float puzzle_mask_aspect_ratio, List<ShopItem> items, boolean isTabletDevice, int height_limit) {
        // The caller's itemsWidthWeight is overwritten here, so the JSON "itemsWidthWeight" value
        // never affects the computed size.
        itemsWidthWeight = weightForIndex(index);

        this.index = index;
        this.uuid = uuid;
        this.title = title;
        this.titleImage = titleImage;
        this.titleVisibility = titleVisibility;
        this.visibility = visibility;
        // This stores the weight from weightForIndex before the tablet and phone adjustments
        // below. Those adjustments change only the local value used for the cell size.
        this.itemsWidthWeight = itemsWidthWeight;
        this.displayLimit = limit;
        this.visibleAfterNumberOfUsage = visibleAfterNumberOfUsage;
        this.items = items;
        if (isTabletDevice)
            itemsWidthWeight += 1;
        // Cell width is the screen width minus one margin per gap (weight + 1 gaps), divided by
        // the weight. For width 1080, margin 10 and weight 3: (1080 - 40) / 3 = 346.67, which
        // rounds to 347. With aspect ratio 1.25, the height is then 433.75, which rounds to 434.
        this.itemWidth = Math.round((float)(width - ((itemsWidthWeight + 1) * items_margin)) / itemsWidthWeight);
        this.itemHeight = Math.round((itemWidth * puzzle_mask_aspect_ratio));
        // The phone fallback bumps the weight at most once, so a cell can still exceed
        // height_limit after this. Tablets never take this path because their weight was already
        // raised.
        if (itemHeight > height_limit && !isTabletDevice) {
            //Increase weight to reduce size - only for phone screens
            itemsWidthWeight += 1;
            this.itemWidth = Math.round((float)(width - ((itemsWidthWeight + 1) * items_margin)) / itemsWidthWeight);
            this.itemHeight = Math.round((itemWidth * puzzle_mask_aspect_ratio));
        }
    }

    /**
     * Private constructor for PuzzleListSection instance.
     */
    private PuzzleListSection() {
    }

    /**
     * Static factory method that can create a new Instance of PuzzleListSection.
     * @param json JSON description of the section and its pieces.
     * @return new PuzzleListSection instance, or null if it could not be read.
     */
    public static PuzzleListSection fromJson(JSONObject json, int width, int items_margin, float puzzle_mask_aspect_ratio, boolean isTabletDevice, int height_limit) {
        PuzzleListSection listObj = null;
        try {
            if (json != null) {
                // With no index, the default of 0 gives width weight 5.
                int index = json.optInt("index", 0);
                // A missing uuid or title throws here, and the whole section comes back as null.
                String uuid = json.getString("uuid");
                String title = json.getString("title");
                String titleImage = json.optString("titleImage");
                boolean titleVisibility = json.optBoolean("titleVisibility");
                boolean visibility = json.optBoolean("visibility", true);
                int itemsWidthWeight = json.optInt("itemsWidthWeight", 2);
                int limit = json.optInt("displayLimit", 0);
                int visibleAfterNumberOfUsage = json.optInt("visibleAfterNumberOfUsage", 0);
                List<ShopItem> items = new ArrayList<ShopItem>();
                JSONArray jsonArray = json.optJSONArray("items");
                if (jsonArray != null)
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // An array entry that is not an object throws and discards the whole
                        // section. Items that are unreadable or invalid are only skipped.
                        ShopItem itemObj = ShopItem.fromJson(jsonArray.getJSONObject(i));
                        if (itemObj != null && itemObj.isValid())
                            items.add(itemObj);
                    }
                listObj = new PuzzleListSection(index, uuid, title, titleImage, titleVisibility, visibility, itemsWidthWeight, limit, visibleAfterNumberOfUsage, width, items_margin, puzzle_mask_aspect_ratio, items, isTabletDevice, height_limit);
            }
        } catch (Exception e) {
            Utility.logException(e);
        }
        return listObj;
    }

    /**
     * This makes a new list holding the same ShopItem objects as the source, followed by
     * additionalItems. Duplicates are not checked.
     */
    public static PuzzleListSection copyWithItems(PuzzleListSection section, List<ShopItem> additionalItems) {
        PuzzleListSection listObject = new PuzzleListSection();
        listObject.index = section.index;
        listObject.uuid = section.getUuid();
        listObject.title = section.title;
        listObject.titleImage = section.titleImage;
        listObject.titleVisibility = section.titleVisibility;
        listObject.visibility = section.visibility;
        listObject.itemsWidthWeight = section.itemsWidthWeight;
        listObject.displayLimit = section.displayLimit;
        listObject.itemWidth = section.itemWidth;
        listObject.itemHeight = section.itemHeight;
        listObject.visibleAfterNumberOfUsage = section.visibleAfterNumberOfUsage;
        listObject.items = new ArrayList<ShopItem>();
        for (ShopItem item : section.getItems())
            listObject.items.add(item);
        for (ShopItem additionalItem : additionalItems)
            listObject.items.add(additionalItem);
        return listObject;
    }

    /**
     * Method to check if piece exists in list of pieces, will update case insensitive UUID match.
     * @param position position to add piece place holder if not found.
     * @param item piece that we want to add to the list of pieces.
     * @return if item was added or not.
     */
    public boolean addOrReplaceItem(int position, ShopItem item) {
        boolean updated = true;
        //Check if we can replace the current item
        boolean replaced = false;
        for (int i = 0; i < this.items.size(); i++){
            ShopItem shopItem = this.items.get(i);
            if (shopItem.getUuid().equalsIgnoreCase(item.getUuid())) {
                replaced = true;
                // Only the first UUID match is replaced. The new object is stored even when it is
                // the same as the old one, but the result is then false. An item that had to be
                // added always reports true.
                updated = !shopItem.isEquivalentTo(item);
                this.items.set(i, item);
                break;
            }
        }
        //Else just add new one if not replaced
        if (!replaced)
            this.items.add(position, item);

        return updated;
    }

    /**
     * Method to reset all the items.
     */
    public void resetItems(){
        if (this.items != null && this.items.size() > 0)
            for (int i = 0; i < this.items.size(); i++)
                this.items.get(i).resetState();
    }

    /**
     * Method to set number for the items in the list.
     */
    public void numberItems(){
        if (this.items != null && this.items.size() > 0) {
            // Only items with a positive count get numbers, starting at 1 with no gaps. Items with
            // count 0 keep whatever number they had.
            int number = 1;
            for (ShopItem item : this.items) {
                if (item.getSubItemCount() > 0)
                    item.setIndex(number++);
            }
        }
    }

    /**
     * Getter for puzzle list section index.
     * @return puzzle list section index.
     */
    public int getIndex() {
        return index;
    }

    /**
     * Getter for the List of pieces in this section.
     * @return list of pieces.
     */
    public List<ShopItem> getItems() {
        // This returns the live list, so changes made by callers change the section.
        return items;
    }

    /**
     * Getter for the piece size height of cell size for the height.
     * @return item height.
     */
    public int getItemHeight() {
        return itemHeight;
    }

    /**
     * Getter for the piece size width of cell size for the width.
     * @return item width.
     */
    public int getItemWidth() {
        return itemWidth;
    }

    /**
     * Getter for list's width weight
     * @return widt weight.
     */
    public int getItemsWidthWeight() {
        return this.itemsWidthWeight;
    }

    /**
     * Method to write section to JSON.
     * @return JSON representation of the section list, or null on failure.
     * if "limitItems" is true then add item JSONObjects until count is reached.
     */
    public JSONObject toJson(boolean limitItems) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("index", this.index);
            jsonObject.put("uuid", this.uuid);
            jsonObject.put("title", this.title);
            jsonObject.put("titleImage", this.titleImage);
            jsonObject.put("titleVisibility", this.titleVisibility);
            jsonObject.put("visibility", this.visibility);
            jsonObject.put("itemsWidthWeight", this.itemsWidthWeight);
            jsonObject.put("displayLimit", this.displayLimit);
            jsonObject.put("visibleAfterNumberOfUsage", this.visibleAfterNumberOfUsage);
            JSONArray jsonItemsArray = new JSONArray();
            for (int i = 0; i < this.items.size(); i++) {
                JSONObject jsonItemObj = this.items.get(i).toJson();
                if (jsonItemObj != null)
                    jsonItemsArray.put(jsonItemObj);
                // The limit is checked after each add, so it counts only items that serialized. A
                // displayLimit of 0 or less writes every item.
                if (limitItems && this.displayLimit > 0 && jsonItemsArray.length() >= this.displayLimit)
                    break;
            }
            jsonObject.put("items", jsonItemsArray);
        } catch (Exception e) {
            jsonObject = null;
            Utility.logException(e);
        }
        return jsonObject;
    }

    /**
     * Getter for the UUID hash code.
     * @return UUID hash code.
     */
    public long uuidHash() {
        // All sections without a UUID share the hash of this fixed placeholder. The int hash is
        // widened to long.
        String udid = "NOT CORRECT";
        if (getUuid() != null)
            udid = getUuid();
        return udid.hashCode();
    }

    /**
     * Getter for the section title.
     * @return section title.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Getter for the section title image.
     * @return section title image.
     */
    public String getTitleImage() {
        return titleImage;
    }

    /**
     * Getter for flag to see if title is visible or not.
     * @return flag to see if title is visible or not.
     */
    public boolean isTitleVisibility() {
        return titleVisibility;
    }

    /**
     * Getter for UUID of the list.
     * @return UUID of the list.
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * Method to check if this section should be visible.
     * @param usageNumber usage count to compare against.
     * @return boolean to tell if the section is visible.
     */
    public boolean isVisibleAfterUsage(int usageNumber) {
        // 0 means there is no usage threshold. Otherwise usage must strictly exceed the threshold:
        // with a threshold of 3, usage 3 stays hidden and usage 4 shows.
        if (visibleAfterNumberOfUsage == 0)
            return this.visibility;
        else
            return this.visibility && usageNumber > visibleAfterNumberOfUsage;
    }

    /**
     * Method to calculate item dimensions.
     * @param ctx Application Context.
     * @param min_width minimum item width that is allowed.
     */
    public void calculateItemDimensions (Context ctx, int min_width) {
        // Any failure is logged and swallowed. itemsWidthWeight may already be updated while the
        // size fields still hold their old values.
        try {
            Utility.logDebug("PuzzleListSection", "calcItemDimen (PRE) weight:" + itemsWidthWeight + " width:" + itemWidth + " height:" + itemHeight + " index:" + this.index);
            // An out-of-range weight is replaced by the weight for this section's index, which is
            // always between 2 and 5.
            if (itemsWidthWeight <= 1 || itemsWidthWeight > 5)
                // reverse force width weight based on index
                itemsWidthWeight = weightForIndex(index);
            if (itemsWidthWeight <= 1 || itemsWidthWeight > 5)
                // force width weight as 5
                itemsWidthWeight = 5;
            // The tablet bump stays local, so itemsWidthWeight keeps the same tablet-free meaning
            // it has after construction.
            int tempWidth = itemsWidthWeight;
            if (Utility.isTablet(ctx))
                // increase weight on tablet devices
                tempWidth += 1;
            int width = Utility.getScreenSize(ctx)[0];
            int margins = (int) ctx.getResources().getDimension(R.dimen.puzzle_list_item_padding_dp);
            float puzzle_mask_aspect_ratio = ctx.getResources().getDimension(R.dimen.puzzle_mask_aspect_ratio);
            // Unlike the constructor, each gap here is two margins wide. For width 1080, margins 8
            // and tempWidth 4: (1080 - 5 * 16) / 4 = 250.
            this.itemWidth = Math.round((float) (width - ((tempWidth + 1) * (margins * 2))) / tempWidth);
            this.itemHeight = Math.round(itemWidth * puzzle_mask_aspect_ratio);
            if (itemWidth <= min_width) {
                Utility.logDebug("PuzzleListSection", "calcItemDimen (MID) weight:" + itemsWidthWeight + " width:" + itemWidth + " height:" + itemHeight + " index:" + this.index);
                // force width and height to find match
                this.itemWidth = Math.max(Utility.dpToPx(ctx, 80), min_width);
                this.itemHeight = Math.round(itemWidth * puzzle_mask_aspect_ratio);
            }
            // The exception is created only to attach a stack trace to the log entry. It is never
            // thrown.
            Utility.logWithStack("PuzzleListSection", "calcItemDimen (POST) weight:" + itemsWidthWeight + " width:" + itemWidth + " height:" + itemHeight + " index:" + this.index, new Exception("PuzzleListSection -> calcItemDimen"));
        }
        catch (Exception e) {
            Utility.logException(e);
        }
    }

    //Internal methods
    private int weightForIndex(int index) {
        // Index 0, 3, 5, anything above 9 and negative indexes all get weight 5.
        int weight = 5;
        switch (index) {
            case 1:
                weight = 2;
                break;
            case 2:
                weight = 3;
                break;
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
                weight = 4;
                break;
        }

        return weight;
    }

    /**
     * Method to replace list of pieces.
     * @param items list of pieces.
     */
    public void setItems(List<ShopItem> items) {
        // A null list is tolerated by resetItems, numberItems and the sort methods, which then do
        // nothing.
        this.items = items;
    }

    /**
     * Method that sorts the piece list by title.
     */
    public void sortItemsByTitle() {
        if (this.items != null && this.items.size() > 0) {
            // Collections.sort is stable, so pre-sorting by order leaves equal-comparing items in
            // order sequence.
            sortItemsByOrder();
            Collections.sort(this.items, new Comparator<ShopItem>() {
                public int compare(ShopItem obj1, ShopItem obj2) {
                    // Only items with a positive count are sorted by title; items with count 0
                    // count as untitled. Untitled items come first, in order, then the titled
                    // ones by title.
                    boolean titled1 = obj1.getSubItemCount() > 0 && obj1.getName().length() > 0;
                    boolean titled2 = obj2.getSubItemCount() > 0 && obj2.getName().length() > 0;
                    if (titled1 && titled2)
                        return obj1.getName().compareToIgnoreCase(obj2.getName());
                    else if (titled1)
                        return 1;
                    else if (titled2)
                        return -1;
                    return obj1.getIndex() - obj2.getIndex();
                }
            });
        }
    }

    /**
     * Method that sorts the piece list by order defined for the piece.
     */
    public void sortItemsByOrder() {
        if (this.items != null && this.items.size() > 0) {
            Collections.sort(this.items, new Comparator<ShopItem>() {
                public int compare(ShopItem obj1, ShopItem obj2) {
                    return obj1.getIndex() - obj2.getIndex();
                }
            });
        }
    }

    /**
     * Method that sorts list of pieces by order, with flagged items placed after the others and
     * ordered among themselves by flag value, highest first.
     */
    public void sortItemsByFlagLast() {
        if (this.items != null && this.items.size() > 0) {
            sortItemsByOrder();
            Collections.sort(this.items, new Comparator<ShopItem>() {
                public int compare(ShopItem obj1, ShopItem obj2) {
                    // Flags are set only on items with a positive count, so any pair holding
                    // one compares by flag first; two items with count 0 compare by order.
                    if (obj1.getSubItemCount() > 0 || obj2.getSubItemCount() > 0) {
                        if (obj1.isCompleted() && obj2.isCompleted()) {
                            // Within the flagged group, a higher flag value comes first. Equal
                            // values return 0 and keep their order from the pre-sort.
                            if (obj1.getLastPlayedTime() > obj2.getLastPlayedTime())
                                return -1;
                            else if (obj1.getLastPlayedTime() < obj2.getLastPlayedTime())
                                return 1;
                            else
                                return 0;
                        }
                        else if (obj1.isCompleted())
                            return 1;
                        else if (obj2.isCompleted())
                            return -1;
                    }
                    return obj1.getIndex() - obj2.getIndex();
                }
            });
        }
    }

    /**
     * Method that sorts list of pieces by order, with flagged items placed before the others and
     * ordered among themselves by flag value, highest first.
     */
    public void sortItemsByFlagFirst() {
        if (this.items != null && this.items.size() > 0) {
            sortItemsByOrder();
            Collections.sort(this.items, new Comparator<ShopItem>() {
                public int compare(ShopItem obj1, ShopItem obj2) {
                    // Flags are set only on items with a positive count, so any pair holding
                    // one compares by flag first; two items with count 0 compare by order.
                    if (obj1.getSubItemCount() > 0 || obj2.getSubItemCount() > 0) {
                        if (obj1.isInProgress() && obj2.isInProgress()) {
                            // Within the flagged group, a higher flag value comes first. Equal
                            // values return 0 and keep their order from the pre-sort.
                            if (obj1.getLastPlayedTime() > obj2.getLastPlayedTime())
                                return -1;
                            else if (obj1.getLastPlayedTime() < obj2.getLastPlayedTime())
                                return 1;
                            else
                                return 0;
                        }
                        else if (obj1.isInProgress())
                            return -1;
                        else if (obj2.isInProgress())
                            return 1;
                    }
                    return obj1.getIndex() - obj2.getIndex();
                }
            });
        }
    }
}
