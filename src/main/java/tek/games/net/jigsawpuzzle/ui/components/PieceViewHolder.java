/*
 * Shows one puzzle piece in an inventory row and starts dragging it out of the list. bindPiece
 * stores the piece and records its adapter position on it, and startDrag refreshes that position,
 * passes the piece to the shared DragContainer and tells the InventoryListener once the drag
 * begins.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.Utility;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePiece;

public class PieceViewHolder extends RecyclerView.ViewHolder {

    private PuzzlePiece piece;
    private ImageView imageView;
    private InventoryListener listener;
    private DragContainer dragContainer;

    public PieceViewHolder(View itemView, InventoryListener listener, DragContainer dragContainer) {
        super(itemView);


        imageView = itemView.findViewById(R.id.imageView);

        this.listener = listener;
        this.dragContainer = dragContainer;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public void bindPiece(PuzzlePiece piece) {

        // A null piece changes nothing, so the holder keeps its earlier piece; if setting the
        // bitmap throws, the error is only logged and the piece is not stored.
        if (piece != null) {
            try {
                imageView.setImageBitmap(piece.getBitmap());
                this.piece = piece;
                piece.setInventoryPosition(getAdapterPosition());

            } catch (Exception err) {
                Utility.logDebug("InventoryViewHolder", "populateItem ERR");
            }
        }
    }

    public void startDrag(View view) {

        // Layout position is -1 while the row is not laid out, and it is recorded again here
        // because rows can shift after binding.
        int pos = getLayoutPosition();

        if ((pos > -1) && (view != null)) {
            piece.setInventoryPosition(pos);
            piece.prepareForDrag();

            // The listener hears about the drag only when the container accepts it.
            if (dragContainer.startPieceDrag(view, null, piece, 0, "i")) {
                listener.onItemDragStarted(piece, pos, false);
                Utility.logDebug("InventoryViewHolder", "item drag start");
            }
        }
    }
}
