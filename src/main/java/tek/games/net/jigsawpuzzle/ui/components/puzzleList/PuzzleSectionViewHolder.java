/*
 * Binds one section row. The title is shown or hidden per section and localized when it names a
 * string resource. Its click handlers forward to the shared listener, and a horizontal strip gets
 * its own PuzzleListAdapter. The strip's layout manager is set once per holder, while every bind
 * creates a new adapter. refreshVisibleItem and getItemHolder reach into the strip's laid-out
 * tiles.
 */
package tek.games.net.jigsawpuzzle.ui.components.puzzleList;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.Utility;
import puzzle.list.PuzzleListSection;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

/**
 * One section of the start screen: its title, which opens the section, a sort button and a
 * strip of puzzle tiles.
 */
public class PuzzleSectionViewHolder extends RecyclerView.ViewHolder {

    private final LabelView titleLabel;
    private final View sortButton;
    private final RecyclerView strip;

    public PuzzleSectionViewHolder(View rowView, PuzzleListAdapter2 adapter) {
        super(rowView);
        titleLabel = rowView.findViewById(R.id.txtSectionTitle);
        sortButton = rowView.findViewById(R.id.btnSectionSort);
        strip = rowView.findViewById(R.id.rvSectionItems);
        // Set once here because a holder is reused for many sections; only the adapter changes on
        // bind.
        strip.setLayoutManager(new LinearLayoutManager(rowView.getContext(), LinearLayoutManager.HORIZONTAL, false));
    }

    public void bind(Context context, final PuzzleListSection section, final PuzzleListListener listener) {
        titleLabel.setVisibility(section.isTitleVisibility() ? View.VISIBLE : View.GONE);
        int titleId = Utility.getStringId(context, section.getTitle());
        // Utility.getStringId gives a positive id when the title is a resource name; otherwise the
        // title is shown as it is.
        titleLabel.setText(titleId > 0 ? context.getString(titleId) : section.getTitle());
        // Listeners are replaced on every bind, so a reused row never opens the section it showed
        // before.
        titleLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSectionClick(section);
            }
        });
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showSectionPicker();
            }
        });
        strip.setAdapter(new PuzzleListAdapter(section.getItems(), section.getItemWidth(), section.getItemHeight(), context, listener));
    }

    /** Starts the thumbnail flipping of the tiles in view. */
    public void refreshVisibleItem(int position) {
        // Visits only the children currently laid out; tiles off screen get no call.
        for (int i = 0; i < strip.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = strip.getChildViewHolder(strip.getChildAt(i));
            if (holder instanceof PuzzleItemViewHolder)
                ((PuzzleItemViewHolder) holder).startThumbnailFlipping(strip.getWidth(), strip.getHeight());
        }
    }

    /** The tile at index in this row, or null when it is not laid out. */
    public PuzzleItemViewHolder getItemHolder(int index) {
        return (PuzzleItemViewHolder) strip.findViewHolderForAdapterPosition(index);
    }
}
