/*
 * Collects the ids of the built pieces, then checks the saved board and inventory JSON arrays
 * against them and rebuilds the arrays. Each saved entry holds one or more ids joined by a
 * vertical bar. needsRepair only reads the arrays. repair fills the two SavedPieces lists, board
 * first, and adds an inventory entry for every missing id.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks a saved game against the puzzle's pieces: every piece must be saved exactly once, on the
 * board or in the inventory. Repair drops unknown and repeated pieces and puts missing ones back
 * into the inventory.
 */
public class PuzzleSanityCheck {

    /** Saved piece entries, as the board and inventory store them. */
    public static class SavedPieces {
        /**
         * The live array is returned, not a copy.
         */
        private final JSONArray entries = new JSONArray();

        public JSONArray toJsonArray() {
            return entries;
        }
    }

    private final Set<String> known = new HashSet<>();
    private final JSONArray inventoryJson;
    private final JSONArray boardJson;
    private final SavedPieces inventoryPieces = new SavedPieces();
    private final SavedPieces boardPieces = new SavedPieces();

    public PuzzleSanityCheck(ArrayList<PuzzlePiece> pieces, JSONArray inventoryJson, JSONArray boardJson) {
        for (PuzzlePiece piece : pieces)
            known.add(piece.getId());
        // Null arrays count as empty, so a puzzle with no saved state has nothing to check.
        this.inventoryJson = inventoryJson == null ? new JSONArray() : inventoryJson;
        this.boardJson = boardJson == null ? new JSONArray() : boardJson;
    }

    public boolean hasSavedData() {
        return inventoryJson.length() + boardJson.length() > 0;
    }

    private static List<String> ids(JSONObject entry) {
        List<String> ids = new ArrayList<>();
        // optString gives an empty string when ids is missing, and empty parts are dropped, so
        // a|||b gives [a, b].
        for (String id : entry.optString("ids").split("\\|"))
            if (id.length() > 0)
                ids.add(id);
        return ids;
    }

    public boolean needsRepair() {
        Set<String> seen = new HashSet<>();
        for (JSONArray array : new JSONArray[]{boardJson, inventoryJson})
            for (int i = 0; i < array.length(); i++)
                for (String id : ids(array.optJSONObject(i)))
                    if (!known.contains(id) || !seen.add(id))
                        return true;
        // True on an unknown or repeated id, or when some known piece is saved nowhere; e.g. known
        // {a, b, c} with board a|b and inventory b fails on the repeated b.
        return !seen.equals(known);
    }

    /** Rebuilds both lists; missing pieces go to the inventory turned a random quarter when rotating. */
    public boolean repair(int width, int height, boolean rotating) {
        // Entries are only appended, never cleared, so each instance should be repaired once.
        try {
            Set<String> seen = new HashSet<>();
            // Board entries are kept before inventory ones, so a piece saved in both places stays
            // on the board.
            keep(boardJson, boardPieces, seen);
            keep(inventoryJson, inventoryPieces, seen);
            for (String id : known) {
                // Missing pieces are centred at width/2, height/2 and unlocked, at 0, 90, 180 or
                // 270 degrees when rotating; their order follows the HashSet.
                if (!seen.contains(id))
                    inventoryPieces.entries.put(new JSONObject().put("ids", id).put("left", width / 2).put("top", height / 2)
                            .put("locked", false).put("angle", rotating ? (int) (Math.random() * 4) * 90 : 0));
            }
            return true;
        } catch (JSONException e) {
            // A non-object entry makes getJSONObject throw, and false comes back with the lists
            // partly filled.
            return false;
        }
    }

    /** Keeps each entry's known pieces not seen before. */
    private void keep(JSONArray from, SavedPieces to, Set<String> seen) throws JSONException {
        for (int i = 0; i < from.length(); i++) {
            JSONObject entry = from.getJSONObject(i);
            StringBuilder kept = new StringBuilder();
            for (String id : ids(entry))
                if (known.contains(id) && seen.add(id))
                    kept.append(kept.length() > 0 ? "|" : "").append(id);
            // The entry is copied through its text, so its other fields survive and the source
            // array stays unchanged.
            if (kept.length() > 0)
                to.entries.put(new JSONObject(entry.toString()).put("ids", kept.toString()));
        }
    }

    public SavedPieces getInventoryPieces() {
        return inventoryPieces;
    }

    public SavedPieces getBoardPieces() {
        return boardPieces;
    }
}
