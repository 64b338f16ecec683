/*
 * Shows one row per puzzle list section in a RecyclerView, handing each section, the context and
 * the listener to a PuzzleSectionViewHolder for binding. The constructor can re-sort the items
 * inside every section, and the list of sections keeps its order. The completed-last and
 * in-progress-first modes first set each item's completed and in-progress flags and its last
 * played time from its play history. Only after that do they ask the section to order its items.
 * Row ids come from each section's uuidHash, so RecyclerView can match rows across updates.
 */
package tek.games.net.jigsawpuzzle.ui.components.puzzleList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.util.Utility;

import puzzle.list.PuzzleHistory;
import puzzle.list.PuzzleListSection;
import puzzle.list.ShopItem;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import tek.games.net.jigsawpuzzle.R;

public class PuzzleListAdapter2 extends RecyclerView.Adapter<PuzzleSectionViewHolder> {

    //#region [ Variables ]
    private List<PuzzleListSection> sections;
    /**
     * Passed unchanged to every holder at bind time.
     */
    private PuzzleListListener listener;
    private Context context;
    //#endregion

    //#region [ Constructor ]
    public PuzzleListAdapter2(List<PuzzleListSection> sections, PuzzleSectionItem sortBy, Context context, PuzzleListListener listener) {
        // The list is stored as given, so any sort run by the constructor acts on the caller's
        // sections.
        this.sections = sections;
        this.context = context;  
        this.listener = listener;
        // DEFAULT skips sorting here, so items keep their incoming order. Passing DEFAULT to
        // applySortOrder later would instead run sortDefault.
        if (sortBy != PuzzleSectionItem.DEFAULT){
            applySortOrder(sortBy); 
        }
        // RecyclerView requires this before any observer is registered, which holds inside the
        // constructor. getItemId supplies the ids.
        this.setHasStableIds(true);       
    }
    //#endregion

    //#region [ Public Actions ]
    @Override
    public void onBindViewHolder(@NonNull PuzzleSectionViewHolder viewHolder, int position) {
        PuzzleListSection item = sections.get(position);
        viewHolder.bind(context, item, listener);
    }

    @Override
    public PuzzleSectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // With a null parent the root's layout_ attributes from the XML are not applied.
        View view = layoutInflater.inflate(R.layout.puzzle_list_row_layout, null);
        return new PuzzleSectionViewHolder(view, this);
    }

    @Override
    public void onViewRecycled(@NonNull PuzzleSectionViewHolder holder) {        
        super.onViewRecycled(holder);
    }

    /**
     * Nothing here notifies the RecyclerView, so a re-sort after rows are shown needs a separate
     * notify call to appear. Values other than the three listed cases fall to sortDefault.
     */
    public void applySortOrder(PuzzleSectionItem sortBy){
        try {
            switch(sortBy){
                case ALPHABETICALLY:
                    sortAlphabetically();
                    break;
                case COMPLETED_LAST:
                    sortCompletedLast();
                    break;
                case IN_PROGRESS_FIRST:
                    sortInProgressFirst();
                    break;
                default:
                    sortDefault();
                    break;
            }
            
        } catch (Exception ex){
            // An exception ends the sort part way through. Sections already handled keep their new
            // order, and the returned message is not kept.
            Utility.getExceptionMessage(ex);
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows zero rows rather than failing.
        return sections != null ? sections.size() : 0;
    }

    @Override
    public long getItemId(int position) {        
        // Two sections with the same uuidHash would share an id.
        return sections.get(position).uuidHash();
    }

    //#endregion

    //#region [ Private Actions ]
    private void sortAlphabetically(){
        // Orders by title only and leaves the flags and last played times as they were.
        for (PuzzleListSection section : sections) {
            section.sortItemsByTitle();
        }
    }
    private void sortDefault(){
        for (PuzzleListSection section : sections) {
            section.sortItemsByOrder();
        }
    }
    
    /**
     * For example, an item with 3 sub items and history times 500 and 900 is sorted to [900, 500].
     * It gets last played 900, and since 2 < 3 it is in progress. A third history entry would mark
     * it completed instead.
     */
    private void sortCompletedLast(){
        for(PuzzleListSection section : sections){
            for(ShopItem item : section.getItems()){
                // The returned list is sorted in place.
                List<PuzzleHistory> history = item.getEntitlements(true);
                if(history != null && history.size() > 0){
                    // most recently played first
                    Collections.sort(history, new Comparator<PuzzleHistory>() {
                        public int compare(final PuzzleHistory first, final PuzzleHistory second)
                        {
                            // Entries with equal play times compare equal and keep their order.
                            if (first.getLastPlayedTime(false) > second.getLastPlayedTime(false)) {
                                return -1;
                            }
                            else if (first.getLastPlayedTime(false) == second.getLastPlayedTime(false)) {
                                return 0;
                            }
                            else {
                                return 1;
                            }
                        }
                    });
                    // After the sort the first entry holds the newest play time, and that becomes
                    // the item's last played time.
                    long lastPlayedTime = history.get(0).getLastPlayedTime(false);
                    // Fewer history entries than sub items marks the item in progress. Equal or
                    // more entries marks it completed.
                    if(history.size() < item.getSubItems().size()){
                        item.setCompleted(false);
                        item.setInProgress(true);
                        item.setLastPlayedTime(lastPlayedTime);
                    } else {
                        item.setCompleted(true);
                        item.setInProgress(false);
                        item.setLastPlayedTime(lastPlayedTime);
                    }
                } else {
                    // With no history an item is neither completed nor in progress, and its last
                    // played time is 0.
                    item.setCompleted(false);
                    item.setInProgress(false);
                    item.setLastPlayedTime(0);
                }
            }
            // This runs only after every item in the section has its flags and last played time
            // set.
            section.sortItemsByFlagLast();
        }
    }
    
    /**
     * Sets flags and times exactly as sortCompletedLast does. It differs only in the section sort
     * called at the end.
     */
    private void sortInProgressFirst(){
        for (PuzzleListSection section : sections) {
            for(ShopItem item : section.getItems()){
                List<PuzzleHistory> history = item.getEntitlements(true);
                if(history != null  && history.size() > 0){
                    // most recently played first
                    Collections.sort(history, new Comparator<PuzzleHistory>() {
                        public int compare(final PuzzleHistory first, final PuzzleHistory second)
                        {
                            if (first.getLastPlayedTime(false) > second.getLastPlayedTime(false)) {
                                return -1;
                            }
                            else if (first.getLastPlayedTime(false) == second.getLastPlayedTime(false)) {
                                return 0;
                            }
                            else {
                                return 1;
                            }
                        }
                    });
                    long lastPlayedTime = history.get(0).getLastPlayedTime(false);
                    if(history.size() < item.getSubItems().size()){
                        item.setCompleted(false);
                        item.setInProgress(true);
                        item.setLastPlayedTime(lastPlayedTime);
                    } else {
                        item.setCompleted(true);
                        item.setInProgress(false);
                        item.setLastPlayedTime(lastPlayedTime);
                    }
                } else {
                    item.setCompleted(false);
                    item.setInProgress(false);
                    item.setLastPlayedTime(0);
                }                
            }
            // Runs once per section, after all of that section's items are updated.
            section.sortItemsByFlagFirst();
        }
    }
    //#endregion
}
