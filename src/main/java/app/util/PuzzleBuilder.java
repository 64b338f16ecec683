/*
 * Builds jigsaw pieces by cutting a scaled picture with per-piece mask bitmaps described in JSON
 * metadata, and rebuilds saved boards by joining pieces back together. buildPuzzlePieces gets the
 * masks and target positions from loadPieceMasks, which decodes the mask image in overlapping
 * horizontal strips. It then has cutImageViaMask and blendMaskPixels copy and shade the picture
 * pixels under each mask into a new bitmap. readPuzzlePieces takes saved entries whose "ids" join
 * piece ids with "|", merges the matching input pieces through mergePuzzlePieces, and applies the
 * saved position, angle and lock. A static density, captured by updateDensity and cleared by
 * resetDensity, is applied to every merge canvas.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePiece;

public class PuzzleBuilder {

    /**
     * Cuts one PuzzlePiece per mask entry from the picture scaled to targetBounds. Piece x/y are
     * in target coordinates, and targetBounds.left/top is passed as each piece's offset.
     * windowsBounds only supplies the base width and height. The result follows the metadata strip
     * order unless shuffle is set.
     */
    public static ArrayList<PuzzlePiece> buildPuzzlePieces(
            Context context, String metaDataFilename, String assetImageFilename,
            Rect windowsBounds, Rect targetBounds, boolean shuffle, boolean rotation) {

        ArrayList<PuzzlePiece> result = new ArrayList<>();

        Date ts = new Date();
        // Declared outside the loop, so with rotation off every piece keeps angle 0.
        int angle = 0;

        final int reqWidth = targetBounds.width();
        final int reqHeight = targetBounds.height();
        int offsetX = targetBounds.left;
        int offsetY = targetBounds.top;

        int[] assetDimensions = Utility.getSampledAssetDimensions(context, assetImageFilename, reqWidth, reqHeight);

        ArrayList<PieceData> pieces = loadPieceMasks(context, metaDataFilename, reqWidth, reqHeight);

        Bitmap scaledBitmap = Utility.loadScaledBitmap(
                context, assetImageFilename, reqWidth, reqHeight, assetDimensions[0], Bitmap.Config.ARGB_8888);

        for (int i = 0; i < pieces.size(); i++) {

            PieceData pieceData = pieces.get(i);

            if (rotation) {
                // nextInt(4) yields 0 to 3, so the angle is one of 0, 90, 180 or 270.
                angle = (new Random(System.nanoTime())).nextInt(4) * 90;
            }

            // The mask's target position is also where its pixels are read from scaledBitmap,
            // because both share the reqWidth by reqHeight space.
            Bitmap cBitmap = cutImageViaMask(scaledBitmap, pieceData.bitmap, pieceData.x, pieceData.y, pieceData.width, pieceData.height);

            PuzzlePiece puzzlePiece = new PuzzlePiece(context, String.valueOf(pieceData.id),
                    windowsBounds.width(), windowsBounds.height(), cBitmap, offsetX, offsetY, pieceData.x,
                    pieceData.y, angle, pieceData.neighbors);

            result.add(puzzlePiece);

        }

        // PieceData entries are only needed for cutting, and clearing drops this method's
        // references to them.
        pieces.clear();

        Utility.logInfo("PreBuildAssetHelper", "buildPuzzlePieces - > " + (new Date().getTime() - ts.getTime()));

        // Shuffling happens after every piece is built, so it changes only list order, not piece
        // positions.
        if (shuffle) {
            Collections.shuffle(result, new Random(System.nanoTime()));
        }

        // Recycling here comes after the loop because cutImageViaMask gives each piece its own new
        // bitmap.
        if (scaledBitmap != null) {
            scaledBitmap.recycle();
        }

        return result;

    }

    /**
     * One piece's mask, already scaled to target size, with its target position, size and neighbor
     * ids as read from the metadata.
     */
    private static class PieceData {

        private final int id;
        private final int x;
        private final int y;
        private final int width;
        private final int height;
        private final int[] neighbors;
        private Bitmap bitmap = null;

        /**
         * The shape argument is accepted but not stored.
         */
        public PieceData(int id, int x, int y, int width, int height, int shape, JSONArray neighbors, Bitmap bitmap) {

            this.id = id;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;

            if (neighbors != null) {
                this.neighbors = new int[neighbors.length()];
                for (int i = 0; i < neighbors.length(); i++) {
                    // Entries that are not integers become -1 instead of throwing.
                    this.neighbors[i] = neighbors.optInt(i, -1);
                }
            } else {
                // A missing neighbor list becomes an empty array, so PuzzlePiece never receives
                // null.
                this.neighbors = new int[0];
            }

            this.bitmap = bitmap;

        }
    }

    /**
     * Writes targetBitmap row by row, reading the mask from its column 0 and the source from
     * (xOffset, y + yOffset). The mask therefore must be at least as large as the target. Opaque
     * black or the near-black value keeps the source pixel as is. Zero or fully transparent mask
     * pixels clear it. Any other mask pixel sets the alpha and shades the source colour. Green
     * above blue brightens by green/6, blue above green darkens by blue/6, and equal values leave
     * the colour.
     */
    private static Bitmap blendMaskPixels(Bitmap maskBitmap, Bitmap sourceBitmap, Bitmap targetBitmap, int xOffset, int yOffset) {

        final int w = targetBitmap.getWidth();
        final int h = targetBitmap.getHeight();

        // A zero-size target has no rows to fill and would make zero-length row buffers.
        if (w == 0 || h == 0) {
            return targetBitmap;
        }

        int[] row = new int[w];
        int[] mask = new int[w];

        for (int y = 0; y < h; y++) {

            maskBitmap.getPixels(mask, 0, w, 0, y, w, 1);

            int py = y + yOffset;
            // Rows below the source's bottom edge are skipped and stay as the bitmap was created.
            if (py < sourceBitmap.getHeight()) {
                int pixelWidth = w;

                // Clips at the right edge. With source width 500, xOffset 450 and w 80, only 50
                // columns are copied and written.
                if (xOffset + w >= sourceBitmap.getWidth()) {
                    pixelWidth = sourceBitmap.getWidth() - xOffset;
                }

                // Once xOffset is at or past the right edge, no row can copy anything, so the
                // method stops.
                if (pixelWidth <= 0) {
                    return targetBitmap;
                }

                // get the source row
                sourceBitmap.getPixels(row, 0, pixelWidth, xOffset, py, pixelWidth, 1);

                for (int i = 0; i < pixelWidth; i++) {

                    // opaque black / near-black mask pixels keep the source pixel unchanged
                    if (mask[i] == -16777216 || mask[i] == -16513273) {
                        continue;
                    }

                    // alpha off
                    if (mask[i] == 0) {
                        row[i] = 0;
                        continue;
                    }

                    int maskPixel = mask[i];
                    int alpha = Color.alpha(maskPixel);

                    // alpha off
                    if (alpha == 0) {
                        row[i] = 0;
                        continue;
                    }

                    int maskGreen = Color.green(maskPixel);
                    int maskBlue = Color.blue(maskPixel);
                    int targetPixel = row[i];
                    int targetRed = Color.red(targetPixel);
                    int targetGreen = Color.green(targetPixel);
                    int targetBlue = Color.blue(targetPixel);

                    // Example: mask green 120 and blue 30 give value 20, so source (100,150,250)
                    // becomes (120,170,270), and the clamp below turns 270 into 255.
                    if (maskGreen > maskBlue) {
                        int value = maskGreen / 6;
                        targetRed += value;
                        targetGreen += value;
                        targetBlue += value;
                    } else if (maskBlue > maskGreen) {
                        int value = maskBlue / 6;
                        targetRed -= value;
                        targetGreen -= value;
                        targetBlue -= value;
                    }

                    // clamp, just in case
                    if (targetRed > 255) {
                        targetRed = 255;
                    }
                    if (targetRed < 0) {
                        targetRed = 0;
                    }

                    if (targetGreen > 255) {
                        targetGreen = 255;
                    }
                    if (targetGreen < 0) {
                        targetGreen = 0;
                    }

                    if (targetBlue > 255) {
                        targetBlue = 255;
                    }
                    if (targetBlue < 0) {
                        targetBlue = 0;
                    }

                    // The alpha comes from the mask, so partly transparent mask edges give the
                    // piece soft edges.
                    row[i] = Color.argb(alpha, targetRed, targetGreen, targetBlue);

                }
                // Only the copied columns are written. Columns past a clipped edge keep their
                // initial pixels.
                targetBitmap.setPixels(row, 0, pixelWidth, 0, y, pixelWidth, 1);
            }

        }

        return targetBitmap;

    }

    /**
     * Makes a new w by h ARGB bitmap and fills it from background through the mask at the given
     * offsets. The caller can then recycle background. The time taken is logged only when
     * Utility.isKnownBuggyDevice() returns true.
     */
    private static Bitmap cutImageViaMask(Bitmap background, Bitmap mask, int xOffset, int yOffset, int w, int h) {

        Bitmap resultBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Date ts = new Date();

        // run the blend
        blendMaskPixels(mask, background, resultBitmap, xOffset, yOffset);

        Date ts1 = new Date();

        if (Utility.isKnownBuggyDevice()) {
            Utility.logInfo("PreBuildAssetHelper", "cutImageViaMaskSection -> " + (ts1.getTime() - ts.getTime()));
        }

        return resultBitmap;
    }

    /**
     * Zero means not captured. Once set, mergePuzzlePieces forces this density onto each new
     * canvas that differs.
     */
    private static int density;
    /**
     * The first density mismatch is logged as an error with an exception. Later mismatches are
     * logged at debug level only.
     */
    private static boolean densityWarned;

    /**
     * Clears the captured value so the next updateDensity call captures again.
     */
    public static void resetDensity() {
        density = 0;
    }

    public static void updateDensity(PuzzlePiece sampleBlock) {
        try {
            // Captures only while unset and only on Android Q or later, so later calls do not
            // overwrite the first value.
            if (density <= 0 && sampleBlock != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (sampleBlock.getBitmap() != null) {
                    density = sampleBlock.getBitmap().getDensity();
                }
            }
        } catch (Exception e) {
            // Any exception leaves density unchanged.
            Utility.getExceptionMessage(e);
        }
    }

    /**
     * A piece from the inventory joins the board: it no longer holds an inventory slot.
     */
    public static void prepareForBoard(PuzzlePiece piece) {
        piece.setInventoryPosition(-1);
    }

    /**
     * Serialises the pieces in list order through toJson. A null or empty list gives an empty
     * array.
     */
    public static JSONArray toJsonArray(ArrayList<PuzzlePiece> puzzlePieces) throws JSONException {

        JSONArray result = new JSONArray();

        if (puzzlePieces != null && puzzlePieces.size() > 0) {
            for (PuzzlePiece item : puzzlePieces) {
                JSONObject itemObj = item.toJson();
                result.put(itemObj);
            }
        }

        return result;

    }

    /**
     * Linear search that compares ids case-insensitively and returns the first matching index, or
     * -1 if none matches.
     */
    private static int indexOfPiece(ArrayList<PuzzlePiece> collection, String id)
    {
        for(int i=0;i<collection.size();i++)
        {
            if (collection.get(i).getId().equalsIgnoreCase(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads the metadata: a pieces array with mask position x/y, target position xc/yc, size w/h,
     * optional ep and neighbor list n, plus the mask file name, rowCount and base width/height.
     * Each piece found fully inside a strip is cut from it and, when the target size differs from
     * the base, scaled by target/base. Any failure is rethrown unchanged.
     */
    private static ArrayList<PieceData> loadPieceMasks(Context context, String metaDataFilename, int targetWidth, int targetHeight) {

        try {
            ArrayList<PieceData> result = new ArrayList<>();

            JSONObject resource = Utility.readJsonAsset(context, metaDataFilename, "b7f667b8-9ed6-11e7-abc4-cec278b6b50a");
            JSONArray pieces = resource.getJSONArray("pieces");
            String maskFileName = resource.getString("maskImages");
            int rowCount = resource.getInt("rowCount");
            int baseWidth = resource.getInt("width");
            int baseHeight = resource.getInt("height");

            float ratioW = (float) targetWidth / (float) baseWidth;
            float ratioH = (float) targetHeight / (float) baseHeight;

            int[] assetAdjustedDimensions = Utility.getSampledAssetDimensions(context, maskFileName, targetWidth, targetHeight);

            int nw = assetAdjustedDimensions[0] * assetAdjustedDimensions[1];
            int nh = assetAdjustedDimensions[0] * assetAdjustedDimensions[2];
            // th is the strip height and offset is how many extra rows each strip reaches upward.
            // With rowCount 12 and nh 1200, th is 100 and offset is 18.
            int th = Math.round((float) nh / (float) rowCount);
            int offset = (rowCount * 3) / 2;

            // More than 10 rows halves the strip count and doubles th, while offset keeps its
            // earlier value. In the example, rowCount 6 and th 200 make strip 1 span rows 182 to
            // 400.
            if(rowCount > 10)
            {
                rowCount = Math.round((float)rowCount / 2f);
                th = th * 2;
            }

            Utility.logDebug("PreBuildAssetHelper", "loadMasks rc:" + rowCount + " sx:" + ratioW + " tw:" + targetWidth + " mw:" + baseWidth + " msw:" + nw);

            Bitmap resultBitmap = null;

            // the mask image is decoded in overlapping horizontal strips
            for (int ri = 0; ri < rowCount; ri++) {

                // The first strip starts at row 0. Later strips start offset rows above their
                // boundary, so a piece that crosses the boundary by up to offset rows can still
                // fit whole in the lower strip.
                int top = ri == 0 ? 0 : (th * ri) - offset;
                int expectedPartHeight = th + offset;
                int bottom = top + expectedPartHeight;
                // The last strip is cut at nh so the decode region stays inside the computed mask
                // height.
                if(bottom > nh)
                {
                    bottom = nh;
                }

                Rect rect = new Rect(0, top, nw, bottom);

                // A strip starting below nh would hold no mask rows and is skipped.
                if (top <= nh) {
                    // The previous strip's pieces are copies, so the strip itself is let go.
                    if(resultBitmap!=null)
                    {
                        resultBitmap.recycle();
                    }
                    // The decoded strip's row 0 is mask row top. This is why pieces are cut at py
                    // - top.
                    resultBitmap = Utility.decodeBitmap(context, maskFileName, 1, rect, Bitmap.Config.ARGB_8888);

                    for (int i = 0; i < pieces.length(); i++) {

                        int id = ((JSONObject) pieces.get(i)).getInt("id");
                        int px = ((JSONObject) pieces.get(i)).getInt("x");
                        int py = ((JSONObject) pieces.get(i)).getInt("y");
                        int offsetX = ((JSONObject) pieces.get(i)).getInt("xc");
                        int offsetY = ((JSONObject) pieces.get(i)).getInt("yc");
                        int pw = ((JSONObject) pieces.get(i)).getInt("w");
                        int ph = ((JSONObject) pieces.get(i)).getInt("h");
                        int ep = ((JSONObject) pieces.get(i)).optInt("ep", -1);
                        JSONArray neighbors = ((JSONObject) pieces.get(i)).optJSONArray("n");
                        Rect pieceBounds = new Rect(px, py, px + pw, py + ph);

                        // Only pieces lying fully inside this strip's rectangle are cut from it.
                        if (rect.contains(pieceBounds)) {
                            Bitmap bitmap = Bitmap.createBitmap(resultBitmap, px, py - top, pw, ph);
                            if (ratioW != ratioH || ratioH != 1f) {
                                // Adding 0.5 before rounding rounds sizes up. At ratio 0.5, a
                                // 101-pixel width becomes round(50.5 + 0.5) = 51.
                                pw = Math.round(((float) pw * ratioW) + 0.5f);
                                ph = Math.round(((float) ph * ratioH) + 0.5f);
                                offsetX = Math.round((float) offsetX * ratioW);
                                offsetY = Math.round((float) offsetY * ratioH);
                                // The position is kept inside the target. With targetWidth 400,
                                // offsetX 370 and pw 51, offsetX moves to 349 so the right edge
                                // lands at 400.
                                if (offsetX < 0) {
                                    offsetX = 0;
                                }
                                if (offsetY < 0) {
                                    offsetY = 0;
                                }
                                if (offsetX + pw > targetWidth && targetWidth > 0) {
                                    offsetX = targetWidth - pw;
                                }
                                if (offsetY + ph > targetHeight && targetHeight > 0) {
                                    offsetY = targetHeight - ph;
                                }
                                bitmap = Utility.scaleBitmap(bitmap, pw, ph);
                            }
                            // Logs only the first four pieces of the first two strips to limit
                            // output.
                            if(ri <2 && i < 4) {
                                Utility.logDebug("PreBuildAssetHelper", "loadMasks loop cw:" + pw + " sx:" + ratioW + " tw:" + targetWidth + " mw:" + baseWidth + " ri:" + ri);
                            }
                            PieceData pieceData = new PieceData(id, offsetX, offsetY, pw, ph, ep, neighbors, bitmap);
                            result.add(pieceData);
                        }
                    }
                }
            }

            // The last strip is still held after the loop and is recycled here.
            if(resultBitmap!=null)
            {
                resultBitmap.recycle();
            }

            return result;
        } catch (Throwable e) {
            // rethrow throws e itself, so the declared return value is never reached.
            throw rethrow(e);
        }

    }

    /**
     * Smallest rectangle covering both inputs. For example, (0,0,50,50) and (40,30,100,80) give
     * (0,0,100,80).
     */
    private static Rect unionRect(Rect rectA, Rect rectB) {
        Rect result = new Rect();
        result.left = Math.min(rectA.left, rectB.left);
        result.top = Math.min(rectA.top, rectB.top);
        result.right = Math.max(rectA.right, rectB.right);
        result.bottom = Math.max(rectA.bottom, rectB.bottom);
        return result;
    }

    /**
     * Draws both bitmaps onto one canvas the size of the union of their bounds, each at its offset
     * from the union's corner. For example, src (100,100,150,160) and dst (140,100,200,160) give a
     * 100 by 60 bitmap, with src at x 0 and dst at x 40. The new id is "srcId|dstId". The base
     * size comes from src.
     */
    public static PuzzlePiece mergePuzzlePieces(Context context, PuzzlePiece src, PuzzlePiece dst) {

        int bw = src.getBaseWidth();
        int bh = src.getBaseHeight();

        Rect bounds = unionRect(src.getBounds(), dst.getBounds());

        int w = bounds.width();
        int h = bounds.height();

        int ax = src.getBounds().left - bounds.left;
        int bx = dst.getBounds().left - bounds.left;

        int ay = src.getBounds().top - bounds.top;
        int by = dst.getBounds().top - bounds.top;

        int rl;
        int rt;

        // A locked piece puts the result at the union's corner. Otherwise the result takes the
        // smaller current left and top.
        if (src.isLocked() || dst.isLocked()) {
            rl = bounds.left;
            rt = bounds.top;
        } else {
            rl = Math.min(src.getLeft(), dst.getLeft());
            rt = Math.min(src.getTop(), dst.getTop());
        }

        // The result's offset is the smaller of the two offsets on each axis.
        int roX = Math.min(src.getOffsetX(), dst.getOffsetX());
        int roY = Math.min(src.getOffsetY(), dst.getOffsetY());

        Bitmap aggregated = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(aggregated);
        
        // Applied only after updateDensity has captured a value and only when the canvas differs
        // from it.
        if (density > 0) {
            try {
                if (density != canvas.getDensity()) {
                    String warn = "Invalid canvas density, old: " + canvas.getDensity() + " new: " + density;
                    if (densityWarned) {
                        Utility.logDebug("PreBuildAssetHelper", warn);
                    } else {
                        densityWarned = true;
                        Exception exception = new Exception("PreBuildAssetHelper -> mergePuzzlePieces");
                        Utility.logError("PreBuildAssetHelper", warn, exception);
                    }
                    canvas.setDensity(density);
                }
            } catch (Exception e) {
                Utility.getExceptionMessage(e);

            }
        }

        canvas.drawBitmap(src.getBitmap(), ax, ay, null);
        // dst is drawn second, so its pixels cover src where the two overlap.
        canvas.drawBitmap(dst.getBitmap(), bx, by, null);

        String id = src.getId() + "|" + dst.getId();

        PuzzlePiece result = new PuzzlePiece(context, id, bw, bh, aggregated, rl, rt,
                roX, roY);

        result.mergeNeighbors(src.getNeighbors(), dst.getNeighbors());

        // The result is placed or locked if either part is. The angle below is taken from src
        // only.
        boolean placed = src.isPlaced() | dst.isPlaced();
        boolean locked = src.isLocked() | dst.isLocked();

        result.setPlaced(placed);
        result.setLocked(locked);
        result.setAngle(src.getAngle());

        return result;

    }

    /**
     * Rebuilds the board from saved entries. input is changed in place: every piece merged in
     * after the first is removed from it and disposed, while the first piece found stays in input
     * and is modified. Input pieces named by no entry are not returned.
     */
    public static ArrayList<PuzzlePiece> readPuzzlePieces(Context context, JSONArray pieces,
                                                          ArrayList<PuzzlePiece> input, Rect targetBounds) throws JSONException {

        Date ts = new Date();

        ArrayList<PuzzlePiece> output = new ArrayList<>();

        // A null or empty source on either side gives an empty list.
        if (pieces != null && pieces.length() > 0 && input != null && input.size() > 0) {

            for (int i = 0; i < pieces.length(); i++) {

                JSONObject objItem = pieces.optJSONObject(i);

                // start offsets for this item
                int offsetX = objItem.getInt("left");
                // Saved left/top only matter for unlocked entries. Locked entries keep the
                // position produced by the merge.
                int offsetY = objItem.getInt("top");

                String id = objItem.getString("ids");

                boolean locked = objItem.getBoolean("locked");

                int angle = objItem.getInt("angle");

                // The bar is escaped because split takes a regex. Empty parts, such as the middle
                // of "3||5", are skipped below.
                String[] parts = id.split("\\|");

                PuzzlePiece target = null;

                for (String part : parts) {
                    if (part != null && part.length() > 0) {
                        int idx = indexOfPiece(input, part);
                        if (idx > -1) {
                            if (target == null) {
                                target = input.get(idx);
                                // sync the left and top here .. on first piece .. to the real/restored position
                                target.setLeft(target.getOffsetX());
                                // The first piece's left/top are reset to its offsets before any
                                // merge, and each later candidate is reset the same way, so
                                // merging starts from those positions.
                                target.setTop(target.getOffsetY());
                            } else {
                                PuzzlePiece candidate = input.get(idx);
                                candidate.setLeft(candidate.getOffsetX());
                                candidate.setTop(candidate.getOffsetY());
                                PuzzlePiece previous = target;
                                target = mergePuzzlePieces(context, target, candidate);
                                // An earlier merge result (its id holds "|") is in no list, so
                                // it is recycled here.
                                if (previous.getId().contains("|")) {
                                    // Only merge results are disposed here. A first piece whose id
                                    // has no "|" stays in input.
                                    previous.dispose();
                                }
                                // trash candidate from input list
                                PuzzlePiece candidatePiece = input.remove(idx);
                                candidatePiece.dispose();
                            }
                        }
                    }
                }

                if (target != null) {

                    boolean duplicate = false;

                    // existing item replaced by the new target
                    PuzzlePiece dupA = null;

                    // For unlocked entries, coordinates at or below 0 or at or past the bounds are
                    // moved to the centre. For example, with an 800 by 600 target, left -20 and
                    // top 650 become 400 and 300. Null bounds give 0,0.
                    if (!locked) {

                        if (targetBounds != null) {
                            int tw = targetBounds.width();
                            int th = targetBounds.height();

                            if (th > 0 && tw > 0) {
                                if (offsetX <= 0) {
                                    offsetX = tw / 2;
                                }
                                if (offsetY <= 0) {
                                    offsetY = th / 2;
                                }
                                if (tw != -1 && offsetX >= tw) {
                                    offsetX = tw / 2;
                                }
                                if (th != -1 && offsetY >= th) {
                                    offsetY = th / 2;
                                }
                            }
                        } else {
                            offsetX = 0;
                            offsetY = 0;
                        }
                        target.setAngle(angle);
                        target.setLeft(offsetX);
                        target.setTop(offsetY);
                        target.setLocked(false);
                    } else {
                        target.setLocked(true);
                    }

                    // If an existing item matches via item.isSameAs(target), the new target is
                    // dropped. If it matches only via target.isSameAs(item), the existing item is
                    // replaced by the target.
                    for (PuzzlePiece item : output) {
                        if (item.isSameAs(target)) {
                            Utility.logDebug("PreBuildAssetHelper", "readPuzzlePieceListFromJSONArray -> duplicated item!");
                            duplicate = true;
                            break;
                        } else if (target.isSameAs(item)) {
                            Utility.logDebug("PreBuildAssetHelper", "readPuzzlePieceListFromJSONArray -> duplicated item ALT!");
                            dupA = item;
                            break;
                        }
                    }

                    if (!duplicate) {
                        output.add(target);
                    }
                    if (dupA != null) {
                        output.remove(dupA);
                    }
                }

            }

        }

        Date te = new Date();

        // Logs the elapsed time and the output size.
        Utility.logInfo("PreBuildAssetHelper", "readPuzzlePieceListFromJSONArray - > " + (te.getTime() - ts.getTime()) + " items: " + output.size());

        return output;

    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Type erasure makes the cast unchecked at run time, so the original throwable is thrown
        // as is. The RuntimeException return type lets callers write "throw rethrow(e)".
        throw (T) thrown;
    }

}
