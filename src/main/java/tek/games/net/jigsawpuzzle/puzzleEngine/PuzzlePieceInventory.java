/*
 * Keeps every piece not yet placed in allItems and shows, through the nested adapter, only those
 * that pass the edge and bounding-box filters. Every change to allItems goes through changed,
 * which marks pieces pending, rebuilds the shown list on the main thread and, when asked, writes
 * allItems as JSON to a per-puzzle file. initInventory must run before any save or load, because
 * it sets the file path. loadItems or countMatches must run before the edge filter means anything,
 * because they compute the outline of the whole puzzle. A drag start removes a piece, and drops
 * and restores add pieces back.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.PuzzleBuilder;
import app.util.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.DragContainer;
import tek.games.net.jigsawpuzzle.ui.components.InventoryListener;
import tek.games.net.jigsawpuzzle.ui.components.InventoryListeners;
import tek.games.net.jigsawpuzzle.ui.components.PieceViewHolder;

/**
 * The strip of pieces not yet on the board. Pieces are dragged out of it onto the board, and a
 * piece dropped nowhere comes back to it. An edge filter shows only border pieces, and the magic
 * zoom filter only pieces that belong in the part of the board in view. Its pieces are saved next
 * to the board's state.
 */
public class PuzzlePieceInventory extends RecyclerView implements DragContainer.Draggable, InventoryListener {

    /**
     * Called from acceptDrop in mode 4, with the piece's remembered inventory position clamped to
     * at least 0.
     */
    public interface ItemDragEndListener {
        void onItemDragEnd(int position, PuzzlePiece piece, boolean doSave, boolean doEnableItemControls);
    }

    /** The shown pieces. */
    public class Adapter extends RecyclerView.Adapter<PieceViewHolder> {
        /**
         * The filtered view of allItems in display order; refresh rebuilds it wholesale, so
         * positions here are not positions in allItems.
         */
        private final List<PuzzlePiece> items = new ArrayList<>();

        public List<PuzzlePiece> getItems() {
            return items;
        }

        /** Takes the shown piece at the position out of the inventory. */
        public void removeItem(int position, boolean save) {
            // The piece removed from the shown list is then removed from allItems by
            // remove(Object), so the right piece goes even though the two lists' positions differ.
            allItems.remove(items.remove(position));
            notifyItemRemoved(position);
            changed(save);
        }

        @Override
        public PieceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.puzzle_inventory_item, parent, false);
            return new PieceViewHolder(view, PuzzlePieceInventory.this, dragContainer);
        }

        @Override
        public void onBindViewHolder(PieceViewHolder holder, int position) {
            holder.bindPiece(items.get(position));
            // The rotation is set on every bind because holders are reused across pieces.
            holder.getImageView().setRotation(items.get(position).getAngle());
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private final Adapter adapter = new Adapter();
    /**
     * Every piece in the inventory, filtered or not, in order; counts, saves and the count
     * listener all use this list.
     */
    private final ArrayList<PuzzlePiece> allItems = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private DragContainer dragContainer;
    private String statePath;
    private InventoryListeners.CountChangeListener countListener;
    private ItemDragEndListener dragEndListener;
    /**
     * Union of all piece bounds, set by frame; it is an empty Rect until then, so isEdge compares
     * against zeros.
     */
    private Rect puzzleFrame = new Rect();
    private Rect boundingBoxFilter;
    private boolean edgeFilter;
    /**
     * Set by every change and cleared only after saveState serializes, so a change made with save
     * false stays pending.
     */
    private boolean pendingPieces;
    /**
     * The allItems size at the last refresh, so the listener hears only real changes in count.
     */
    private int lastCount;

    public PuzzlePieceInventory(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
        setAdapter(adapter);
    }

    /**
     * Slashes and dots in both names become underscores, and the rotating mode picks a subfolder;
     * e.g. metaDataPath a/b.json, rotating true and puzzleId p.1 give <history
     * dir>/a_b_json/rotating/p_1/pieceInventory.tmp.
     */
    private static String statePath(Context context, String metaDataPath, boolean rotating, String puzzleId) {
        return Utility.getHistoryDirPath(context) + "/" + metaDataPath.replace("/", "_").replace(".", "_") + "/"
                + (rotating ? "rotating" : "noneRotating") + "/" + puzzleId.replace("/", "_").replace(".", "_") + "/pieceInventory.tmp";
    }

    /**
     * Static so that saved pieces can be removed or checked without a view; builds the same path
     * that initInventory stores.
     */
    public static void deleteSavedPieces(Context context, String metaDataPath, boolean rotating, String puzzleId) {
        Utility.deleteRecursive(statePath(context, metaDataPath, rotating, puzzleId));
    }

    public static boolean hasSavedPieces(Context context, String metaDataPath, boolean rotating, String puzzleId) {
        return Utility.assetOrFileExists(context, statePath(context, metaDataPath, rotating, puzzleId));
    }

    public void initInventory(DragContainer dragContainer, String metaDataPath, String imagePath, String puzzleId,
                              boolean rotating, InventoryListeners.CountChangeListener listener) {
        this.dragContainer = dragContainer;
        // statePath stays null until this runs, so saving and loading depend on it.
        this.statePath = statePath(getContext(), metaDataPath, rotating, puzzleId);
        this.countListener = listener;
    }

    public void setOnItemDragEndWithNoOwnerListener(ItemDragEndListener listener) {
        this.dragEndListener = listener;
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    /** Shows the pieces that pass the filters, and tells the listener when the count changed. */
    private void refresh() {
        // A piece shows when it passes both filters; the box filter takes any overlap, not
        // containment, e.g. box (0,0,100,100) keeps a piece at (90,90,150,150).
        adapter.items.clear();
        for (PuzzlePiece piece : allItems)
            if ((!edgeFilter || isEdge(piece)) && (boundingBoxFilter == null || Rect.intersects(boundingBoxFilter, piece.getBounds())))
                adapter.items.add(piece);
        adapter.notifyDataSetChanged();
        // Fires only when the total changes, not when the filters change what shows; e.g. going
        // from 10 pieces to 9 calls onCountChanged(10, 9).
        if (countListener != null && lastCount != allItems.size())
            countListener.onCountChanged(lastCount, allItems.size());
        lastCount = allItems.size();
    }

    private void changed(boolean save) {
        pendingPieces = true;
        // Adapter notifications must come from the main thread, so other threads post the refresh;
        // the save below still runs at once on the calling thread.
        if (Looper.myLooper() == Looper.getMainLooper())
            refresh();
        else
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        if (save)
            saveState();
    }

    /**
     * A piece is an edge piece when any side lies within one pixel of the frame's matching side,
     * e.g. frame left 0 and piece left 1 counts.
     */
    private boolean isEdge(PuzzlePiece piece) {
        Rect bounds = piece.getBounds();
        return bounds.left <= puzzleFrame.left + 1 || bounds.top <= puzzleFrame.top + 1
                || bounds.right >= puzzleFrame.right - 1 || bounds.bottom >= puzzleFrame.bottom - 1;
    }

    private void frame(List<PuzzlePiece> pieces) {
        // An empty list throws at get(0), so callers must pass at least one piece.
        puzzleFrame = new Rect(pieces.get(0).getBounds());
        for (PuzzlePiece piece : pieces)
            puzzleFrame.union(piece.getBounds());
    }

    /** A fresh game: every piece is in the inventory. */
    public void loadItems(ArrayList<PuzzlePiece> pieces, Context context) {
        // frame runs first so the edge filter sees the full puzzle outline; changed(false) leaves
        // the pieces pending until a later save.
        frame(pieces);
        allItems.clear();
        allItems.addAll(pieces);
        changed(false);
    }

    /** Takes back the saved pieces from the built ones; returns {items, pieces in them}. */
    public int[] countMatches(ArrayList<PuzzlePiece> pieces, Context context) {
        frame(pieces);
        allItems.clear();
        try {
            // PuzzleBuilder matches the saved entries against the built pieces; on any failure the
            // inventory stays empty, because allItems was cleared first.
            allItems.addAll(PuzzleBuilder.readPuzzlePieces(context, getRawPuzzlePiecesFromSavedState(), pieces, null));
        } catch (Exception e) {
            Utility.getExceptionMessage(e);
        }
        changed(false);
        // Sums getInnerCount over the items, e.g. two items with inner counts 3 and 1 return {2,
        // 4}.
        int inner = 0;
        for (PuzzlePiece piece : allItems)
            inner += piece.getInnerCount();
        return new int[]{allItems.size(), inner};
    }

    public void addPiece(int position, PuzzlePiece piece, boolean doSave, boolean doEnableItemControls) {
        // Clamps the position into 0..size, e.g. position 12 with 5 items appends at 5, and -3
        // inserts at 0.
        allItems.add(Math.max(0, Math.min(position, allItems.size())), piece);
        changed(doSave);
    }

    public void restoreItems(ArrayList<PuzzlePiece> pieces) {
        // Restored pieces go to the front and are saved at once.
        allItems.addAll(0, pieces);
        changed(true);
    }

    /** Takes every piece out of the inventory. */
    public ArrayList<PuzzlePiece> collectPieces() {
        // A copy is taken before clearing, and the now empty list is saved.
        ArrayList<PuzzlePiece> pieces = new ArrayList<>(allItems);
        allItems.clear();
        changed(true);
        return pieces;
    }

    public boolean isPieceInInventory(PuzzlePiece piece) {
        // Searches allItems, so filtered-out pieces count too, and matches with isSameAs rather
        // than equals.
        for (PuzzlePiece item : allItems)
            if (item.isSameAs(piece))
                return true;
        return false;
    }

    public PieceViewHolder findHolderAt(float x, float y) {
        // x and y are in this list's own coordinates; the result is null when no item lies there.
        View child = findChildViewUnder(x, y);
        return child == null ? null : (PieceViewHolder) getChildViewHolder(child);
    }

    @Override
    public void onItemDragStarted(PuzzlePiece piece, int position, boolean fromBoard) {
        // No save here: the file keeps the piece until the next saving change, and pendingPieces
        // marks the difference.
        allItems.remove(piece);
        changed(false);
    }

    @Override
    public boolean acceptDrop(DragContainer.DragPayload payload) {
        PuzzlePiece piece = payload.getPiece();
        // Every mode returns true, so a drop here always counts as taken.
        switch (payload.getMode()) {
            case 3:
                // Puts the piece back at its remembered position, clamped to at least 0 here and
                // to the list size by addPiece, and saves.
                addPiece(Math.max(0, piece.getInventoryPosition()), piece, true, true);
                return true;
            case 4:
                if (dragEndListener != null)
                    dragEndListener.onItemDragEnd(Math.max(0, piece.getInventoryPosition()), piece, true, true);
                return true;
            default:
                return true;
        }
    }

    public int getAllItemsCount() {
        return allItems.size();
    }

    public int getAllInnerItemsCount() {
        int count = 0;
        for (PuzzlePiece piece : allItems)
            count += piece.getInnerCount();
        return count;
    }

    public int getVisibleItemsCount() {
        return adapter.items.size();
    }

    public int getHiddenItemsCount() {
        // Pieces hidden by the filters, e.g. 20 in total with 6 shown gives 14.
        return allItems.size() - adapter.items.size();
    }

    public boolean isEdgeFilterActive() {
        return edgeFilter;
    }

    public boolean isFilterActive() {
        return boundingBoxFilter != null;
    }

    /** Shows only edge pieces, or all; with notify the player hears when no edge piece is left. */
    public void setEdgeFilter(boolean on, boolean notify) {
        edgeFilter = on;
        refresh();
        // The count covers all pieces regardless of the box filter, and the notice is only a log
        // line.
        if (notify && on && getEdgeItemsCount() == 0)
            Utility.logInfo("PuzzlePieceInventory", "no edge pieces left");
    }

    public int getEdgeItemsCount() {
        int count = 0;
        for (PuzzlePiece piece : allItems)
            if (isEdge(piece))
                count++;
        return count;
    }

    /** Shows only pieces that belong in the box of the board, or all for null. */
    public void setBoundingBoxInventoryFilter(Rect box) {
        // Kept by reference; later changes to the Rect take effect only at the next refresh.
        boundingBoxFilter = box;
        refresh();
    }

    public void setInventoryBackgroundImage(String path) {
        // Loaded unscaled in RGB_565; when loading gives null, the old background stays.
        Bitmap bitmap = Utility.loadBitmap(getContext(), path, 1, Bitmap.Config.RGB_565);
        if (bitmap != null)
            setBackground(new BitmapDrawable(getResources(), bitmap));
    }

    public boolean hasInventoryState() {
        // False before initInventory, because statePath is still null then.
        return statePath != null && Utility.assetOrFileExists(getContext(), statePath);
    }

    public boolean hasPendingPieces() {
        return pendingPieces;
    }

    public void saveState() {
        try {
            // Writes all pieces, hidden ones included; pendingPieces clears only when serializing
            // does not throw.
            setFixedPuzzlePiecesAndSaveState(PuzzleBuilder.toJsonArray(allItems));
            pendingPieces = false;
        } catch (Exception e) {
            Utility.getExceptionMessage(e);
        }
    }

    public void clearInventoryState() {
        Utility.deleteRecursive(statePath);
    }

    public JSONArray getRawPuzzlePiecesFromSavedState() {
        try {
            // A missing file or a read or parse failure yields an empty array, so callers never
            // get null.
            if (hasInventoryState())
                return new JSONObject(Utility.readFileText(statePath)).getJSONArray("pieceList");
        } catch (Exception e) {
            Utility.getExceptionMessage(e);
        }
        return new JSONArray();
    }

    public void setFixedPuzzlePiecesAndSaveState(JSONArray pieces) {
        try {
            // The file holds an object with itemCount and pieceList, and
            // getRawPuzzlePiecesFromSavedState reads pieceList back.
            Utility.writeTextFile(statePath, new JSONObject().put("itemCount", pieces.length()).put("pieceList", pieces).toString());
        } catch (Exception e) {
            Utility.getExceptionMessage(e);
        }
    }

    public void release() {
        // Empties both lists without saving, so the saved file keeps its pieces.
        allItems.clear();
        adapter.items.clear();
    }
}
