/*
 * Adapts a list of shop items to tiles of one fixed size. It inflates one layout per tile, lets
 * each holder bind its item, and calls the holder's recycle when its view is recycled.
 */
package tek.games.net.jigsawpuzzle.ui.components.puzzleList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import puzzle.list.ShopItem;
import tek.games.net.jigsawpuzzle.R;

/** Puzzle tiles of one size. */
public class PuzzleListAdapter extends RecyclerView.Adapter<PuzzleItemViewHolder> {

    /**
     * Held by reference, not copied. getItems returns this same list, so a caller who changes it
     * must notify the adapter.
     */
    private final List<ShopItem> items;
    private final int width;
    private final int height;
    private final Context context;
    private final PuzzleListListener listener;

    public PuzzleListAdapter(List<ShopItem> items, int width, int height, Context context, PuzzleListListener listener) {
        this.items = items;
        this.width = width;
        this.height = height;
        this.context = context;
        this.listener = listener;
    }

    public List<ShopItem> getItems() {
        return items;
    }

    @Override
    public PuzzleItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.puzzle_list_item_layout, parent, false);
        // Every tile in this strip gets the width and height given once at construction.
        return new PuzzleItemViewHolder(view, context, width, height);
    }

    @Override
    public void onBindViewHolder(PuzzleItemViewHolder holder, int position) {
        holder.bind(items.get(position), listener, false, false);
    }

    @Override
    public void onViewRecycled(PuzzleItemViewHolder holder) {
        // RecyclerView calls this when a tile's view is recycled, so the holder's recycle runs
        // before the view is rebound.
        holder.recycle();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
