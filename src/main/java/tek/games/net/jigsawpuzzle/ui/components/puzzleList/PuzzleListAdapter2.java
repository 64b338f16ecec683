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
    private List<PuzzleListSection> puzzles;
    private PuzzleListListener listener;
    private Context context;
    //#endregion

    //#region [ Constructor ]
    public PuzzleListAdapter2(List<PuzzleListSection> puzzles, PuzzleSectionItem sorted, Context context, PuzzleListListener listener) {
        this.puzzles = puzzles;
        this.context = context;  
        this.listener = listener;
        // With DEFAULT the items keep the order they arrived in.
        if (sorted != PuzzleSectionItem.DEFAULT){
            applySortOrder(sorted); 
        }
        // Every section's uuidHash must differ from the others, because it serves as the stable
        // id.
        this.setHasStableIds(true);       
    }
    //#endregion

    //#region [ Public Actions ]
    @Override
    public void onBindViewHolder(@NonNull PuzzleSectionViewHolder viewHolder, int position) {
        PuzzleListSection item = puzzles.get(position);
        viewHolder.bind(context, item, listener);
    }

    @Override
    public PuzzleSectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflating with a null parent means the row root's XML layout params are not applied.
        View view = layoutInflater.inflate(R.layout.puzzle_list_row_layout, null);
        PuzzleSectionViewHolder ph = new PuzzleSectionViewHolder(view, this);
        return ph;
    }

    @Override
    public void onViewRecycled(@NonNull PuzzleSectionViewHolder holder) {        
        super.onViewRecycled(holder);
    }

    /**
     * Sorts only the items inside each section; the sections keep their list order. The list is
     * changed in place without notifying observers, so a bound adapter must be refreshed by the
     * caller. Any exception is handed to Utility and swallowed, which can leave some sections
     * re-sorted and others not.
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
            Utility.getExceptionMessage(ex);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so bind and id lookups are never called for it.
        return puzzles != null ? puzzles.size() : 0;
    }

    @Override
    public long getItemId(int position) {        
        return puzzles.get(position).uuidHash();
    }

    //#endregion

    //#region [ Private Actions ]
    private void sortAlphabetically(){
        for (PuzzleListSection section : puzzles) {
            section.sortItemsByTitle();
        }
    }
    private void sortDefault(){
        for (PuzzleListSection section : puzzles) {
            section.sortItemsByOrder();
        }
    }
    
    private void sortCompletedLast(){
        for(PuzzleListSection section : puzzles){
            for(ShopItem item : section.getItems()){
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
                    // the item's last sync.
                    long lastSync = history.get(0).getLastPlayedTime(false);
                    // Fewer history entries than sub items marks the item tracked. Equal or more
                    // entries marks it selected.
                    if(history.size() < item.getSubItems().size()){
                        item.setSelected(false);
                        item.setTracked(true);
                        item.setLastSync(lastSync);
                    } else {
                        item.setSelected(true);
                        item.setTracked(false);
                        item.setLastSync(lastSync);
                    }
                } else {
                    item.setSelected(false);
                    item.setTracked(false);
                    item.setLastSync(0);
                }
            }
            // This runs only after every item in the section has its flags and last sync set.
            section.sortItemsByFlagLast();
        }
    }
    
    private void sortInProgressFirst(){
        for (PuzzleListSection section : puzzles) {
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
                    long lastSync = history.get(0).getLastPlayedTime(false);
                    if(history.size() < item.getSubItems().size()){
                        item.setSelected(false);
                        item.setTracked(true);
                        item.setLastSync(lastSync);
                    } else {
                        item.setSelected(true);
                        item.setTracked(false);
                        item.setLastSync(lastSync);
                    }
                } else {
                    item.setSelected(false);
                    item.setTracked(false);
                    item.setLastSync(0);
                }                
            }
            section.sortItemsByFlagFirst();
        }
    }
    //#endregion
}
