/*
 * Lists the puzzles already played in a RecyclerView, one row per HistoryItem, with a thumbnail
 * sized to the width and height given at construction and a line of date, piece count and play
 * time. The adapter keeps its own copy of the items, which updateItems replaces as a whole. Each
 * bind loads the thumbnail through Glide and wires the thumbnail and the row's three buttons to
 * the PuzzleHistoryListener for that row's item. A thumbnail that fails to load is reported to the
 * same listener as onImageNotFound.
 */
package tek.games.net.jigsawpuzzle.ui.components.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import puzzle.list.HistoryItem;
import puzzle.list.ShopItem;
import tek.games.net.jigsawpuzzle.R;

/**
 * The played puzzles: each with its picture, when it was played and with how many pieces, and
 * buttons to play it again, save its picture or share it.
 */
public class PuzzleHistoryAdapter extends RecyclerView.Adapter<PuzzleHistoryAdapter.Holder> {

    /**
     * Finds the thumbnail and the details text once, when the row is inflated, so binds do not
     * look them up again.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView details;

        Holder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.imgHistoryThumbnail);
            details = view.findViewById(R.id.txtHistoryDetails);
        }
    }

    /**
     * The adapter's own list: the constructor and updateItems copy into it, so changes to a
     * caller's list show only after the next updateItems.
     */
    private final List<HistoryItem> items = new ArrayList<>();
    private final int width;
    private final int height;
    private final Context context;
    private final PuzzleHistoryListener listener;

    public PuzzleHistoryAdapter(List<HistoryItem> items, int width, int height, Context context, PuzzleHistoryListener listener) {
        this.items.addAll(items);
        this.width = width;
        this.height = height;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Replaces every item and redraws all rows; notifyDataSetChanged gives no per-item change
     * animation.
     */
    public void updateItems(List<HistoryItem> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the row's layout params are built for it.
        return new Holder(LayoutInflater.from(context).inflate(R.layout.puzzle_history_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        final HistoryItem item = items.get(position);
        // Set on every bind because a recycled row may have been sized elsewhere.
        holder.thumbnail.getLayoutParams().width = width;
        holder.thumbnail.getLayoutParams().height = height;
        // The duration is in seconds: 125 gives 125 / 60 = 2 and 125 % 60 = 5, shown as "2:05". In
        // the string resource, XX becomes the piece count and YY that time.
        holder.details.setText(DateFormat.getDateInstance().format(new Date(item.getTimeMillis())) + " · "
                + context.getString(R.string.completion_time).replace("XX", String.valueOf(item.getPieceCount()))
                .replace("YY", String.format("%d:%02d", item.getDuration() / 60, item.getDuration() % 60)));
        // The history item is turned into a ShopItem so its thumbnail path can be looked up.
        ShopItem shopItem = ShopItem.fromImageSource(item, context);
        // override decodes the bitmap at the row's size rather than at the file's full size.
        Glide.with(context).load(shopItem.getThumbnail(context, true)).asBitmap().override(width, height)
                .listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                        listener.onImageNotFound(item);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        return false;
                    }
                }).into(holder.thumbnail);
        // One listener serves both the thumbnail and the Play button, so tapping either starts the
        // same puzzle.
        View.OnClickListener play = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPlay(item);
            }
        };
        holder.thumbnail.setOnClickListener(play);
        holder.itemView.findViewById(R.id.btnHistoryPlay).setOnClickListener(play);
        // Listeners are set again on every bind so a recycled row reports its current item, not
        // one it showed earlier.
        holder.itemView.findViewById(R.id.btnHistorySave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSave(item);
            }
        });
        holder.itemView.findViewById(R.id.btnHistoryShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onShare(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
