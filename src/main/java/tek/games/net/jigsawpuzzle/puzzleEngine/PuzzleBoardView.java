/*
 * Runs a jigsaw puzzle board as a custom View: it keeps a list of pieces, draws them in list order
 * over an optional fading preview image, and lets the user drag, tap-rotate, long-press and
 * double-tap them. A touch selects the top loose piece and hands it to the DragContainer, which
 * takes it off the board. Drops come back through onDrag or acceptDrop into handleDragEnd, which
 * re-adds the piece and runs mergePiece to join it with neighbours, plays feedback and may trigger
 * the completion or save listeners. Board state is saved as JSON in a file keyed by puzzle,
 * rotation mode and variant, and play time is tracked across pauses. initBoard must run before
 * touch or drawing does anything, and pieces only exists after onSizeChanged, loadSavedState or
 * setItems.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Transformation;

import app.jigsaw.shared.core.media.AnalyticsTracker;
import app.util.PreferenceStore;
import app.util.PuzzleBuilder;
import app.util.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tek.games.net.jigsawpuzzle.ui.components.Callback;
import tek.games.net.jigsawpuzzle.ui.components.DragContainer;

/**
 * Acts as its own drag, click and long-click listener, and as a DragContainer drop target, so
 * every input path ends in the same board methods.
 */
public class PuzzleBoardView extends View implements View.OnDragListener, DragContainer.Draggable, View.OnLongClickListener, View.OnClickListener {
	
	/**
	 * Full board bounds. Random moves, spawn points and slide targets are measured against its
	 * width and height.
	 */
	private Rect boardRect;
	/**
	 * Region the preview image is drawn into. A border is drawn around it only when its size
	 * differs from boardRect.
	 */
	private Rect playArea;
	/**
	 * puzzleName, variantName and rotating together choose the save file path, so changing any of
	 * them points at a different saved state.
	 */
	private String puzzleName = "";
	private String variantName = "";
	/**
	 * Supplies the hit-test scale factor in findPieceAt and starts piece drags. It is null until
	 * initBoard.
	 */
	private DragContainer dragContainer;
	private CompleteListener completeListener;
	private SaveRequestListener saveRequestListener;
	private MediaPlayer backgroundMusic;
	private Transformation transformation;
	private AlphaAnimation fadeAnimation;
	private Paint borderPaint;

	/**
	 * Set by drops, random placements and loading a save. saveCurrentState writes only while it is
	 * true, and only initBoard resets it.
	 */
	private boolean modified = false;
	private boolean rotating = false;
	private String imagePath = "";
	/**
	 * Draw order: index 0 is painted first and the last index is on top. mergePiece keeps locked
	 * pieces at the front and puts loose merges at the end, and findPieceAt scans from the end so
	 * the visually top piece wins.
	 */
	private ArrayList<PuzzlePiece> pieces = null;
	/**
	 * Zero means the timer is paused. Otherwise it holds the wall-clock start of the current
	 * timing span, which is folded into playDurationMs.
	 */
	private long playStartTime = 0;
	private long playDurationMs = 0;
	/**
	 * Replaced in initBoard by 5 dp converted to pixels.
	 */
	private int dragThreshold = 15;
	/**
	 * Guards placeRandomPiece against running again while a placement is in progress.
	 */
	private boolean placingPiece = false;
	/**
	 * Set by pauseGame to end the loop in playRandomMoves.
	 */
	private boolean stopRequested = false;
	/**
	 * Moves recorded by playRandomMoves, saved to shared preferences as one JSON string.
	 */
	private JSONArray randomMoves = new JSONArray();

	// local board drag event latch points
	boolean dragStarted = false;
	/**
	 * Position of the last accepted ACTION_DOWN. Both -1 until the first touch.
	 */
	float touchX = -1;
	float touchY = -1;
	/**
	 * Index into pieces of the piece hit by the last ACTION_DOWN, or -1 when none was hit or a
	 * drag took it.
	 */
	int selectedIndex = -1;

	/**
	 * Time of the last accepted ACTION_DOWN, used to spot a second tap within 300 ms.
	 */
	long lastTouchTime = new Date().getTime();
	// local board drag event latch points

	// background save tasks
	int saveCounter = 0;
	// background save tasks

	// display properties
	Bitmap boardBitmap = null;
	/**
	 * Carries the preview image alpha. drawFadingBitmap overwrites it while a fade runs.
	 */
	Paint piecePaint = null;
	/**
	 * srcRect covers the whole preview bitmap and dstRect is the play area, so the image is
	 * stretched to fill it.
	 */
	Rect srcRect = null;
	Rect dstRect = null;
	// display properties

	// public interfaces
	public interface CompleteListener {
		/**
		 * Called from notifyCompletionIfNeeded after each successful placement that leaves
		 * isCompletionCandidate true.
		 */
		void onBoardComplete();
	}

	public interface SaveRequestListener {
		/**
		 * Called by maybeRequestSave once its shared counter reaches a multiple of the given
		 * frequency.
		 */
		void onSaveRequested();

	}
	// public interfaces

	public PuzzleBoardView(Context context, AttributeSet attrs) {
		// Only stores the context. The board stays inert until initBoard supplies areas, names and
		// the drag container.
		super(context, attrs);
	}

	/**
	 * Picks a random top-left point for a piece of size spawnRadius inside boardRect while keeping
	 * off minPlayableArea. The radius is clamped first: with a 1000x800 board and a 668x534 free
	 * area, the spare space is 332x266, so the limit is 133 and a radius of 200 becomes 133*3/4 =
	 * 99.
	 */
	private Point computeSpawnPoint(Rect boardRect, Rect minPlayableArea, int spawnRadius, int attemptNumber) {

		int availableWidth = boardRect.width() - minPlayableArea.width();
		int availableHeight = boardRect.height() - minPlayableArea.height();
		int availableMin = Math.min(availableWidth, availableHeight);
		int maxReasonableRadius = availableMin / 2;

		if (spawnRadius > maxReasonableRadius) {
			spawnRadius = (maxReasonableRadius * 3) / 4;
		}

		int x = 0;
		int y = 0;

		// importPieces passes an empty Rect when the arc is small, so the else branch places
		// pieces anywhere in the spawn rect.
		if (minPlayableArea.width() > 1) {
			// assign a random location around minPlayableArea, cycling through the sides
			if (attemptNumber == 1 || attemptNumber == 5 || attemptNumber == 9) {
				// prefer LEFT side
				x = randomInRange(boardRect.left, minPlayableArea.left - (spawnRadius / 2));
				y = randomInRange(boardRect.top, boardRect.bottom - spawnRadius);

			} else if (attemptNumber == 2 || attemptNumber == 6 || attemptNumber == 10) {
				// prefer RIGHT side
				x = randomInRange(minPlayableArea.right - (spawnRadius / 2), boardRect.right - spawnRadius);
				y = randomInRange(boardRect.top, boardRect.bottom - spawnRadius);

			} else if (attemptNumber == 3 || attemptNumber == 7) {
				// prefer TOP side
				x = randomInRange(minPlayableArea.left - (spawnRadius / 2), minPlayableArea.right - (spawnRadius / 2));
				y = randomInRange(boardRect.top, minPlayableArea.top - (spawnRadius / 2));

			} else if (attemptNumber == 4 || attemptNumber == 8) {
				// prefer bottom side
				x = randomInRange(minPlayableArea.left - (spawnRadius / 2), minPlayableArea.right - (spawnRadius / 2));
				y = randomInRange(minPlayableArea.bottom - (spawnRadius / 2), boardRect.bottom - spawnRadius);
			}
		} else {
			// no play area to keep free, so spawn anywhere
			x = randomInRange(boardRect.left, boardRect.right - spawnRadius);
			y = randomInRange(boardRect.top, boardRect.bottom - spawnRadius);

		}

		return new Point(x, y);
	}

	/**
	 * Slashes and dots are turned into underscores, so "a/b.png" becomes the single folder name
	 * "a_b_png". Rotating and non-rotating games are kept in separate folders.
	 */
	private static String buildStateFilePath(Context context, String puzzlePath, boolean rotating, String variantPath) {
		return Utility.getHistoryDirPath(context) + "/" + puzzlePath.replace("/", "_").replace(".", "_") + "/" + (rotating ? "rotating" : "noneRotating") + "/" + variantPath.replace("/", "_").replace(".", "_") + "/" + "puzzleBoard.tmp";
	}

	/**
	 * Returns the highest index whose shape contains the point, skipping excludeIndex. With
	 * ignorePlacedItem false only unlocked pieces match, and with true only locked ones, so a hit
	 * on the wrong kind is passed over rather than stopping the scan. Negative coordinates or a
	 * null list give -1. dragContainer must already be set.
	 */
	private int findPieceAt(int x, int y, int excludeIndex, boolean ignorePlacedItem) {
		// ignore invalid touch event positions
		if (!isValidPosition(x, y) || pieces == null) {
			return -1;
		}

		for (int index = pieces.size() - 1; index >= 0; index--) {
			if ((index != excludeIndex) && ((pieces.get(index)).containsPoint(x, y, dragContainer.getScaleFactor()))) {
				if ((pieces.get(index)).isLocked() == false && ignorePlacedItem == false) {

					// loose piece under the touch point
					return index;

				} else if ((pieces.get(index)).isLocked() == true && ignorePlacedItem == true) {

					// processing double click: on locked piece
					return index;

				}
			}
		}
		return -1;
	}

	/**
	 * return a coordinate in the range a->b, chosen randomly
	 */
	private int randomInRange(int a, int b) {
		// The result is a + r*(b - a), truncated to int. For a=10 and b=20 it falls in 10..19, and
		// a == b gives a.
		return (int) (a + (Math.random() * ((b - a))));
	}

	private boolean isFadeRunning() {
		// hasStarted becomes true only after a first getTransformation call, which fadeBoardImage
		// makes right after start.
		return ((transformation != null) && (fadeAnimation != null) && (fadeAnimation.hasStarted()) && (!fadeAnimation.hasEnded()));
	}

	/**
	 * return true if a saved state with at least one item exists
	 */
	public static boolean hasSavedStateFor(Context context, String puzzlePath, boolean rotating, String variantPath) {
		// A save counts only if the file exists, parses as JSON and has itemCount above zero. Any
		// read or parse failure is logged and treated as no save.
		String errorCheckString = "";
		String errorCheckFilePath = buildStateFilePath(context, puzzlePath, rotating, variantPath);

		try {
			File file = new File(errorCheckFilePath);

			if (file.exists()) {
				// json file with current puzzle state exists
				errorCheckString = Utility.readFileText(errorCheckFilePath);

				if (errorCheckString != null && errorCheckString.length() > 0) {
					if ((new JSONObject((errorCheckString))).getInt("itemCount") > 0) {
						return true;
					}
				}
			}

		} catch (Exception e) {
			Utility.logDebug("PuzzleBoardView", "hasSavedState (static) -> " + errorCheckString);
			Utility.getExceptionMessage(e);
		}

		return false;
	}

	/**
	 * Either branch returns the merged piece when at least one neighbour joined. When nothing
	 * joined, it returns candidatePiece if it sits at its final position and null otherwise, so
	 * callers read non-null as a correct placement. Every absorbed neighbour is removed and
	 * disposed.
	 */
	private PuzzlePiece mergePiece(PuzzlePiece candidatePiece) {
		if (pieces == null) {
			return null;
		}
		PuzzlePiece target = null;
		// The scan runs from the top down. Removing index ii shifts only the already-visited
		// entries above it, so decrementing ii stays valid. The remove and add at the front keep
		// the size this start index was read from.
		int ii = pieces.size() - 1;

		if (candidatePiece.isInFinalPosition()) {
			candidatePiece.snapToFinalPosition();

			// locked pieces go to the bottom of the stack
			if (candidatePiece.canLock()) {
				candidatePiece.setLocked(true);
				pieces.remove(candidatePiece);
				pieces.add(0, candidatePiece);
			}

			// scan for pieces which could be merged
			while (ii >= 0) {
				PuzzlePiece sitePiece = pieces.get(ii);
				if (sitePiece == candidatePiece) {
					ii--;
					continue;
				}

				if (target == null) {
					if (candidatePiece.canConnectTo(sitePiece)) {
						sitePiece.snapToFinalPosition();
						// Each further connectable neighbour is merged into the growing target, so
						// one placement can absorb several pieces.
						target = PuzzleBuilder.mergePuzzlePieces(getContext(), candidatePiece, sitePiece);
						pieces.remove(ii).dispose();
					}
				} else {
					if (target.canConnectTo(sitePiece)) {
						sitePiece.snapToFinalPosition();
						target = PuzzleBuilder.mergePuzzlePieces(getContext(), target, sitePiece);
						pieces.remove(ii).dispose();
					}
				}
				ii--;
			}

			if (target == null) {
				return candidatePiece;
			} else {

				// remove merged item from display list
				pieces.remove(candidatePiece);

				// locked merged piece goes to the bottom of the stack, others to the top
				if (target.isLocked()) {
					pieces.add(0, target);
				} else {
					pieces.add(target);
				}
			}

		} else {
			// scan loose pieces which could be merged

			while (ii >= 0) {
				PuzzlePiece sitePiece = pieces.get(ii);

				if (sitePiece.isLocked() || sitePiece == candidatePiece) {
					ii--;
					continue;
				}

				if (target == null) {
					if (candidatePiece.canConnectTo(sitePiece)) {
						candidatePiece.alignTo(sitePiece);
						target = PuzzleBuilder.mergePuzzlePieces(getContext(), candidatePiece, sitePiece);
						pieces.remove(ii).dispose();

					}
				} else {
					if (target.canConnectTo(sitePiece)) {
						target.alignTo(sitePiece);
						target = PuzzleBuilder.mergePuzzlePieces(getContext(), target, sitePiece);
						pieces.remove(ii).dispose();
					}
				}
				ii--;
			}

			// The merged loose piece is appended so it is drawn on top.
			if (target != null) {
				// remove merged item from display list
				pieces.remove(candidatePiece);
				// merged piece goes to the top of the stack
				pieces.add(target);
				return target;
			}

		}

		return target;
	}

	private boolean isBoardReady() {
		// Drawing and touch handling both bail out until all three are set.
		return (boardRect != null & playArea != null & pieces != null);
	}

	private void handleDoubleClick() {
		// selectedIndex here still comes from the previous ACTION_DOWN, because onTouchEvent calls
		// this before recording the new touch. The hit test also uses that earlier point.
		if (selectedIndex != -1) {
			return;
		}
		// true asks findPieceAt for locked pieces only, so double-tapping a placed piece
		// highlights it and pulses it for 1000 ms.
		int puzzlePlaceHolderIndex = findPieceAt((int) touchX, (int) touchY, -1, true);
		if (puzzlePlaceHolderIndex > -1) {
			// we have a locked piece under cursor
			if (pieces.get(puzzlePlaceHolderIndex).isLocked()) {
				Utility.logInfo("PuzzleBoardView", "onDoubleClick");

				(pieces.get(puzzlePlaceHolderIndex)).highlight();

				(pieces.get(puzzlePlaceHolderIndex)).pulse(1000);

				playSound(50, "puzzle_game_fade_in_out");

				invalidate();
			}
		}
	}

	private void playSound(long delayMs, String cue) {
		// Cues are names passed to the shared AnalyticsTracker with a delay in milliseconds.
		AnalyticsTracker.getInstance(getContext()).playSound(cue, delayMs);
	}

	private void maybeRequestSave(int saveFrequency) {
		// The counter is shared by every caller, so drops (every 10) and random placements (every
		// 250) advance the same count.
		if ((saveRequestListener == null) || (pieces == null))
			return;

		saveCounter++;

		// With saveFrequency 10 and the counter at 9, the next call makes it 10, fires the
		// listener and resets to 0. On an empty board the count still rises, but nothing fires.
		if ((pieces.size() > 0) && (saveCounter % saveFrequency == 0)) {
			saveCounter = 0;
			saveRequestListener.onSaveRequested();
		}
	}

	private void placePiece(PuzzlePiece candidatePiece, boolean playSound) {
		// Only loose pieces in rotating mode turn. After one rotation step a merge is tried, since
		// the new angle may let the piece connect.
		if (candidatePiece == null || !rotating || (candidatePiece.isLocked())) {
			return;
		}
		candidatePiece.rotate();
		// Random moves pass false and get the "no_sound" cue.
		playSound(0, (playSound) ? "puzzle_piece_rotate" : "no_sound");

		PuzzlePiece merged = mergePiece(candidatePiece);

		if (merged != null) {
			acknowledgeCorrectPlacement(merged, candidatePiece);
			notifyCompletionIfNeeded();
		}

		invalidate();
	}

	private synchronized void saveRandomMoves() {
		// auto save the random move list
		SharedPreferences sharedPreferences = getContext().getSharedPreferences("tek.games.net.jigsawpuzzle", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("RandomPuzzleMoves", randomMoves.toString());
		editor.commit();
	}

	private void setBoardAreas(Rect boardRect, Rect playArea) {

		this.boardRect = boardRect;
		this.playArea = playArea;

		// When the play area matches the board size, no border paint is created and onDraw draws
		// no frame. The frame is 4 dp, white at alpha 100.
		if (this.boardRect.width() != this.playArea.width() || this.boardRect.height() != this.playArea.height()) {
			int width = Utility.dpToPx(getContext(), 4);
			borderPaint = new Paint();
			borderPaint.setStrokeWidth(width);
			borderPaint.setColor(Color.argb(100, 255, 255, 255));
			borderPaint.setAntiAlias(false);
			borderPaint.setStyle(Paint.Style.STROKE);
		}
	}

	private void fadeBoardImage(long fadeDuration, boolean fadeOut) {

		if (transformation == null) {
			transformation = new Transformation();
		}

		fadeAnimation = (fadeOut) ? (new AlphaAnimation(1f, 0F)) : (new AlphaAnimation(0F, 1f));
		fadeAnimation.setDuration(fadeDuration);
		fadeAnimation.start();
		fadeAnimation.getTransformation(System.currentTimeMillis(), transformation);
	}

	private void updatePlayDuration() {

		if ((playStartTime <= 0) || (playStartTime >= (new Date()).getTime()))
			return;

		playDurationMs += (new Date()).getTime() - playStartTime;
		playStartTime = (new Date()).getTime();
	}

	private void acknowledgeCorrectPlacement(PuzzlePiece merged, PuzzlePiece reference) {
		// The connect animation runs for 400 ms on the merged piece, with the placed piece as its
		// reference, and the sound is delayed by 50 ms.
		Utility.logDebug("PuzzleBoardView", "acknowledgeCorrectlyPlacedPiece " + describePiece(merged));
		// celebrate correctly placed puzzle piece
		merged.playConnectAnimation(400, reference);
		playSound(50, "puzzle_piece_connect_1");
	}

	private JSONObject getSavedStateJSONObject() {

		JSONObject persistenceObject = new JSONObject();
		try {
			if (hasSavedState()) {
				String errorCheckString = Utility.readFileText(getStateHistoryFilePath());
				persistenceObject = new JSONObject(errorCheckString);
			} else {
				persistenceObject.put("itemCount", 0);
				persistenceObject.put("pieceList", new JSONArray());
				persistenceObject.put("rotating", rotating);
				persistenceObject.put("playDuration", 1);
			}
		} catch (Exception e) {
			Utility.logDebug("PuzzleBoardView", "Error in getSavedStateJSONObject");
			persistenceObject = new JSONObject();
		}

		return persistenceObject;
	}

	private String getStateHistoryFilePath() {
		return buildStateFilePath(getContext(), puzzleName, rotating, variantName);
	}

	private void acknowledgeIncorrectPlacement(PuzzlePiece candidatePiece) {
		Utility.logDebug("PuzzleBoardView", "acknowledgeIncorrectlyPlacedPiece");
		playSound(0, "puzzle_piece_put");
	}

	/**
	 * Process drop events from other ui items
	 * 
	 * @param candidatePiece
	 */
	private boolean handleDragEnd(PuzzlePiece candidatePiece) {
		// Uses the piece's own coordinates as the drop point. Negative ones, or a board without a
		// list, reject the drop and return false.
		int x = candidatePiece.getX();
		int y = candidatePiece.getY();

		if ((pieces == null) || (!isValidPosition(x, y))) {
			Utility.logDebug("PuzzleBoardView", "activePuzzlePieceDragEnd OUT");
			invalidate();
			return false;
		}
		PuzzleBuilder.prepareForBoard(candidatePiece);
		Utility.logDebug("PuzzleBoardView", "activePuzzlePieceDragEnd IN " + describePiece(candidatePiece));
		// The board is marked modified before the duplicate check, so a repeated drop still counts
		// as a change.
		modified = true;

		// reject duplicated item add attempt
		if (containsPiece(candidatePiece)) {
			Utility.logDebug("PuzzleBoardView", "activePuzzlePieceDragEnd ignored duplicated item");
			// piece was already added successfully
			return true;
		}
		pieces.add(candidatePiece);
		// Puts back the coordinates read before prepareForBoard.
		candidatePiece.setPosition(x, y);

		PuzzlePiece merged = mergePiece(candidatePiece);

		// let the user know whether the piece connected
		if (merged != null) {

			acknowledgeCorrectPlacement(merged, candidatePiece);

			notifyCompletionIfNeeded();
		} else {
			acknowledgeIncorrectPlacement(candidatePiece);
		}

		// A save is requested on every tenth counted event.
		maybeRequestSave(10);

		// update display
		invalidate();
		return true;
	}

	private void notifyCompletionIfNeeded() {
		// Checked only after a successful placement, so a board that only got shorter through
		// drags is not reported.
		if (completeListener != null && isCompletionCandidate()) {
			completeListener.onBoardComplete();
		}
	}

	// static
	public static void deleteSavedStateFor(Context context, String puzzlePath, boolean fromHistoryProvider, String variantPath) {
		// The boolean fills the rotating slot of the path, choosing the rotating or noneRotating
		// folder.
		Utility.deleteRecursive(buildStateFilePath(context, puzzlePath, fromHistoryProvider, variantPath));
	}

	private void placeRandomPiece(int idx, int x, int y) {
		// Out-of-range indexes, locked pieces and calls made while another placement runs are
		// ignored.
		if (idx < 0 || idx >= pieces.size()) {
			return;
		}
		PuzzlePiece currentPiece = pieces.get(idx);
		if ((currentPiece.isLocked() == true) || (placingPiece == true)) {
			return;
		}

		// lock the piece placement method
		placingPiece = true;

		modified = true;

		// Home and current position are both moved to the random spot.
		currentPiece.setHomeX(x);
		currentPiece.setHomeY(y);

		currentPiece.setPosition(x, y);

		// merge the piece with its neighbors
		PuzzlePiece merged = mergePiece(currentPiece);

		if (merged != null) {

			acknowledgeCorrectPlacement(merged, currentPiece);

			notifyCompletionIfNeeded();
		} else if (rotating) {
			// rotate the piece automatically
			placePiece(pieces.get(idx), false);
		}

		// A save is requested on every 250th counted event.
		maybeRequestSave(250);

		invalidate();

		// release lock to allow further placement operations
		placingPiece = false;
	}

	private void drawFadingBitmap(Canvas canvas) {
		// While fading, alpha is 255 times the animation value, with below 50 snapped to 0 and
		// above 225 capped. At 0.15, 38 becomes 0 and the fade is cancelled; at 0.95, 242 becomes
		// 225. Without a fade, the paint keeps the alpha from setPreviewImage.
		if ((boardBitmap != null) && (!boardBitmap.isRecycled())) {
			if (isFadeRunning()) {
				fadeAnimation.getTransformation(System.currentTimeMillis(), transformation);
				int alpha = (int) (255 * transformation.getAlpha());
				alpha = (alpha < 50) ? 0 : alpha;
				alpha = (alpha > 225) ? 225 : alpha;

				if (alpha == 0) {
					fadeAnimation.cancel();
				}
				piecePaint.setAlpha(alpha);
			}

			canvas.drawBitmap(boardBitmap, srcRect, dstRect, piecePaint);

			// A fully transparent image is drawn once more and then recycled through
			// releaseBoardImage(0).
			if (piecePaint.getAlpha() == 0) {
				releaseBoardImage(0);
			}
		}
	}

	private ArrayList<PuzzlePiece> extractPieces(boolean includeAll) {
		// Removes unlocked pieces and returns them in their board order, since the backward scan
		// inserts each at the front. For [L, A, B] with L locked, the result is [A, B]. With
		// includeAll false, pieces with status 1 stay on the board.
		ArrayList<PuzzlePiece> removedPieces = new ArrayList<PuzzlePiece>();
		if ((pieces == null) || (pieces.size() <= 0)) {
			return removedPieces;
		}

		// get items in list order
		for (int ii = pieces.size() - 1; ii >= 0; ii--) {
			PuzzlePiece currentPiece = pieces.get(ii);

			if (!currentPiece.isLocked()) {
				if (includeAll) {
					removedPieces.add(0, pieces.remove(ii));
				} else if (!currentPiece.hasStatus(1)) {
					removedPieces.add(0, pieces.remove(ii));
				}
			}

		}

		if (removedPieces.size() > 0) {
			invalidate();
		}

		return removedPieces;
	}

	private boolean isOnMainThread() {
		// loadSavedState uses this to pick invalidate or postInvalidate.
		return Looper.myLooper() == Looper.getMainLooper();
	}

	private String describePiece(PuzzlePiece p) {
		// Builds a log string from the piece bitmap size and density, or "NA" when the piece or
		// bitmap is missing or reading them throws.
		String s = "NA";
		if (p != null) {
			try {
				if (p.getBitmap() != null) {
					s = "w: " + p.getBitmap().getWidth() + " h: " + p.getBitmap().getHeight() + " d: " + p.getBitmap().getDensity();
				}
			} catch (Exception e) {
				Utility.getExceptionMessage(e);
			}
		}
		return s;
	}
	public boolean containsPiece(PuzzlePiece candidatePiece) {
		// Matches with isSameAs, so a different object describing the same piece counts as
		// present.
		if ((pieces == null) || (pieces.size() <= 0)) {
			return false;
		}

		for (PuzzlePiece existingPiece : pieces) {
			if (existingPiece.isSameAs(candidatePiece)) {
				return true;
			}
		}

		return false;
	}

	public boolean hasSavedState() {
		return hasSavedStateFor(getContext(), puzzleName, rotating, variantName);
	}

	public boolean isModified() {
		return modified;
	}

	public boolean hasUnlockedPiece() {
		// Locked pieces are settled at their final place. Any other piece makes this true.
		if (pieces == null) {
			return false;
		}

		for (PuzzlePiece currentPiece : pieces) {
			if (!currentPiece.isLocked()) {
				// we have an unlocked puzzle piece
				return true;
			}
		}

		return false;
	}

	public void releaseBoardImage(long fadeTime) {

		if (!hasBoardImage()) {
			return;
		}

		if (fadeTime > 0) {
			fadeBoardImage(fadeTime, true);
		} else {
			// free the image memory
			boardBitmap.recycle();
			boardBitmap = null;
		}

		invalidate();
	}

	public void initBoard(DragContainer containerLayout, String puzzlePath, String puzzleImagePath, String variantPath, Rect boardRect, Rect playArea, boolean rotating) {
		// Stores names and the container, sets the drag threshold to 5 dp, registers this view for
		// drag, click and long-click, then sets the areas. startGame starts the music and timer.
		// It does not create or load pieces.
		Utility.logInfo("PuzzleBoardView", "init");

		this.dragContainer = containerLayout;
		this.puzzleName = puzzlePath;
		this.imagePath = puzzleImagePath;
		this.variantName = variantPath;
		modified = false;
		this.rotating = rotating;

		// make threshold proportional to device pixel density
		dragThreshold = Utility.dpToPx(getContext(), 5);

		// listen for local drag candidates
		setOnDragListener(this);
		setOnClickListener(this);
		setLongClickable(true);
		setOnLongClickListener(this);
		setBoardAreas(boardRect, playArea);
		startGame();
	}

	/**
	 * puzzle is completed when the board has one item and it is locked, or fewer than ten items are left and all of them are locked
	 *
	 * @return isPuzzleCompletion
	 */
	public boolean isCompletionCandidate() {
		// One locked piece completes the puzzle, as do 2-9 pieces that are all locked. Twelve
		// locked pieces, any unlocked piece or an empty list do not.
		if (pieces == null) {
			return false;
		}
		boolean canCompletePuzzle = false;
		boolean noItemsLeftOnBoard = (pieces.size() == 1) && (pieces.get(0).isLocked());
		final int MIN_POST_CONDITION_ITEM_COUNT = 10;
		boolean hasMultipleLockedItems = (pieces.size() > 1) && (pieces.size() < MIN_POST_CONDITION_ITEM_COUNT) && !hasUnlockedPiece();

		if (noItemsLeftOnBoard) {
			canCompletePuzzle = true;
		} else if (hasMultipleLockedItems) {
			Utility.logDebug("PuzzleBoardView", "isPuzzleCompletionCandidate -> hasMultipleLockedItems -> "
					+ String.valueOf(pieces.size()));
			canCompletePuzzle = true;
		}
		Utility.logDebug("PuzzleBoardView",
				"isPuzzleCompletionCandidate -> " + "itemsLeftOnBoard -> " + String.valueOf(pieces.size()));
		return canCompletePuzzle;
	}

	public boolean hasBoardImage() {
		return (boardBitmap != null);
	}

	/**
	 * load a saved puzzle
	 * 
	 * @param puzzlePieceList
	 */
	public int[] loadSavedState(ArrayList<PuzzlePiece> puzzlePieceList) {
		// The list is replaced first, so a missing or unreadable save leaves an empty board. A
		// loaded save overrides the rotating flag and play time given to initBoard. The result is
		// {top-level piece count, sum of inner counts}, for example {0, 0} after a failure.
		pieces = new ArrayList<PuzzlePiece>();

		if (hasSavedState()) {
			try {
				// load backup save file
				modified = true;
				String errorCheckString = Utility.readFileText(getStateHistoryFilePath());
				JSONObject persistenceObject = new JSONObject(errorCheckString);
				this.rotating = persistenceObject.getBoolean("rotating");
				playDurationMs = persistenceObject.optLong("playDuration");

				JSONArray arrayJSON = persistenceObject.getJSONArray("pieceList");
				pieces = PuzzleBuilder.readPuzzlePieces(getContext(), arrayJSON, puzzlePieceList, boardRect);
				if (isOnMainThread()) {
					invalidate();
				} else {
					postInvalidate();
				}

			} catch (Exception e) {
				Utility.getExceptionMessage(e);
				pieces = new ArrayList<PuzzlePiece>();
			}
		}
		int result[] = new int[] { pieces.size(), 0 };
		for (PuzzlePiece p : pieces) {
			result[1] += p.getInnerCount();
		}

		return result;
	}

	public boolean saveCurrentState() {
		// Writes only when the board has pieces and was modified. getGamePlayDuration also folds
		// the current span into the total. An empty board deletes its save, and that path returns
		// false.
		if (getItemCount() > 0 && isModified()) {
			// force save to allow recovery
			try {

				// create storage
				JSONObject persistenceObject = new JSONObject();
				persistenceObject.put("itemCount", pieces.size());
				persistenceObject.put("rotating", this.rotating);
				persistenceObject.put("pieceList", PuzzleBuilder.toJsonArray(pieces));
				persistenceObject.put("playDuration", getGamePlayDuration());
				String json = persistenceObject.toString();

				if ((json != null) && (json.length() > 0)) {
					Utility.writeTextFile(getStateHistoryFilePath(), json);
				}
				return true;

			} catch (Exception e) {
				Utility.getExceptionMessage(e);
			}
		} else if (pieces != null && getItemCount() == 0) {
			// clear saved games for puzzle
			Utility.logDebug("PuzzleBoardView", "saveCurrentState -> deleteSavedState");
			deleteSavedState();
		}
		return false;
	}

	/**
	 * load the puzzle image scaled down and show it over the play area
	 * 
	 * @param imageAlpha
	 */
	public void setPreviewImage(int imageAlpha, int scaleFactor) {
		// -1 selects the default alpha of 95. playArea must be set, so initBoard has to run first.
		// The bitmap is scaled down by scaleFactor and stretched back over the play area.
		imageAlpha = (imageAlpha == -1) ? 95 : imageAlpha;
		piecePaint = new Paint();
		piecePaint.setAlpha(imageAlpha);
		boardBitmap = loadScaledBitmap(scaleFactor);
		dstRect = new Rect((int) playArea.left, (int) playArea.top, (int) playArea.right, (int) playArea.bottom);
		srcRect = new Rect(0, 0, boardBitmap.getWidth(), boardBitmap.getHeight());
		invalidate();
	}

	/**
	 * A drop with no piece is refused. Mode 3 places the piece through handleDragEnd, modes 1, 2,
	 * 4, 5 and 6 are simply accepted, and any other mode or an exception returns false.
	 */
	@Override
	public boolean acceptDrop(DragContainer.DragPayload payload) {
		try {

			int dragType = payload.getMode();
			PuzzlePiece dropSiteShape = payload.getPiece();

			if (dropSiteShape == null)
				return false;

			switch (dragType) {
			case 1:
			case 2:
			case 4:
			case 5:
			case 6:
				return true;
			case 3:
				return handleDragEnd(dropSiteShape);
			}
		} catch (Exception e) {
			Utility.getExceptionMessage(e);
		}
		return false;
	}

	public void playRandomMoves(Handler handler, final boolean recordMoves) throws InterruptedException {
		// Blocks its caller: each pass posts one random placement to the handler and sleeps 20 ms.
		// The loop ends when pauseGame sets stopRequested or one piece remains. The moves list is
		// saved before the loop as well as after it.
		if (pieces == null || pieces.size() <= 0) {
			return;
		}

		stopRequested = false;
		placingPiece = false;
		saveRandomMoves();

		// drop random pieces on random spots until one item is left or the game is paused
		while (pieces.size() > 1 && !stopRequested) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (pieces == null) {
						return;
					}
					// Rounding spreads indexes over 0..size-1 with the two ends half as likely.
					// With 5 pieces, random*4 rounds to 0..4. The coordinates run from 0 to the
					// board width and height.
					int randomPieceIndex = (int) Math.round(Math.random() * (pieces.size() - 1));
					int randomX = (int) Math.round(Math.random() * boardRect.width());
					int randomY = (int) Math.round(Math.random() * boardRect.height());
					try {
						if (recordMoves) {
							JSONObject move = new JSONObject();
							move.put("randomPieceIndex", randomPieceIndex);
							move.put("randomX", randomX);
							move.put("randomY", randomY);
							randomMoves.put(move);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					placeRandomPiece(randomPieceIndex, randomX, randomY);
				}
			});
			Thread.sleep(20);
		}

		// Saved on the handler's thread, after the moves still queued there are recorded.
		handler.post(new Runnable() {
			@Override
			public void run() {
				saveRandomMoves();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Acts on the piece hit by the last ACTION_DOWN, and only in rotating mode. A drag start
		// clears selectedIndex, so a drag is never also a tap rotation.
		int index = selectedIndex;
		if (index > -1 && rotating && pieces != null && index < pieces.size()) {
			PuzzlePiece candidatePiece = pieces.get(selectedIndex);
			if (!candidatePiece.isLocked()) {
				Utility.logDebug("PuzzleBoardView", "onClick");
				// a tap on a loose piece rotates it
				placePiece(candidatePiece, true);
			}
		}
	}

	@Override
	public boolean onDrag(View droppedOnView, DragEvent event) {
		try {

			int eventType = event.getAction();
			Object droppedObject = event.getLocalState();

			if (!(droppedObject instanceof PuzzlePiece)) {
				return false;
			}

			PuzzlePiece candidatePiece = (PuzzlePiece) droppedObject;

			switch (eventType) {

			case DragEvent.ACTION_DRAG_STARTED:
			case DragEvent.ACTION_DRAG_LOCATION:
			case DragEvent.ACTION_DRAG_ENDED:
			case DragEvent.ACTION_DRAG_ENTERED:
			case DragEvent.ACTION_DRAG_EXITED:
				return true;
			case DragEvent.ACTION_DROP:
				// the user has positioned the active piece at an acceptable location
				return handleDragEnd(candidatePiece);
			}
		} catch (Exception e) {
			Utility.getExceptionMessage(e);
		}
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		try {
			super.onDraw(canvas);
			boolean invalidateView = false;

			if (!isBoardReady()) {
				return;
			}

			// draw board player area
			if (borderPaint != null)
				canvas.drawRect(playArea, borderPaint);

			// 1. draw background image
			if (hasBoardImage()) {
				invalidateView = isFadeRunning();
				drawFadingBitmap(canvas);
			}

			// draw the pieces, keep redrawing while any of them is animating
			for (int ii = 0; ii < pieces.size(); ii++) {
				PuzzlePiece currentPiece = pieces.get(ii);
				invalidateView = invalidateView | currentPiece.isMoving() | currentPiece.isRotating() | currentPiece.isPulsing();
				if (currentPiece.isLocked() && !invalidateView) {
					currentPiece.clearEffects();
				}
				(currentPiece).draw(canvas, currentPiece.getX(), currentPiece.getY());
			}

			if (invalidateView) {
				invalidate();
			}

		} catch (Exception e) {
			Utility.getExceptionMessage(e);
		}
	}

	/**
	 * Long press action: bring the piece under the touch point to the top of the stack
	 */
	@Override
	public boolean onLongClick(View v) {

		// Needs a piece selected by ACTION_DOWN. The search skips that piece, so it finds a loose
		// piece under it at the touch point and lifts it to the top. For [A, B, C] with C selected
		// and B beneath it, the list becomes [A, C, B] and selectedIndex 2 now refers to B.
		if (selectedIndex <= -1 || pieces == null) {
			return false;
		}

		int idx = findPieceAt((int) touchX, (int) touchY, selectedIndex, false);

		if (idx <= -1) {
			return false;
		}

		Utility.logDebug("PuzzleBoardView", "onLongClick");

		// move the puzzle piece to the top of the stack
		pieces.add(pieces.remove(idx));

		// keep the moved piece selected
		selectedIndex = pieces.size() - 1;

		playSound(0, "puzzle_piece_put");

		invalidate();

		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Makes sure a list exists once the view has a size, so isBoardReady can pass even before
		// a save is loaded.
		if (pieces == null) {
			pieces = new ArrayList<PuzzlePiece>();
		}
	}

	/**
	 * handle double taps and start dragging a piece once the touch has moved far enough
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			// super.onTouchEvent keeps the View's own click and long-click detection running for
			// onClick and onLongClick. The move values are measured from the last accepted
			// ACTION_DOWN.
			super.onTouchEvent(event);
			if (!isBoardReady()) {
				return false;
			}

			float xMove = event.getX() - touchX;
			float yMove = event.getY() - touchY;

			final int action = event.getAction();

			switch (action) {
			case MotionEvent.ACTION_DOWN:

				// look for double click...
				if (Math.max(Math.abs(xMove), Math.abs(yMove)) < dragThreshold * 3 && new Date().getTime() - lastTouchTime < 300) {
					handleDoubleClick();
					return false;
				}

				touchX = event.getX();
				touchY = event.getY();
				dragStarted = false;
				lastTouchTime = new Date().getTime();
				// Returning true only when a loose piece was hit means later move events arrive
				// only for touches that started on a piece.
				if ((selectedIndex = findPieceAt((int) touchX, (int) touchY, -1, false)) > -1) {
					return true;
				}

				return false;

			case MotionEvent.ACTION_MOVE:

				if (!dragStarted && selectedIndex > -1 && selectedIndex < pieces.size()) {

					// start the drag once the touch has moved beyond the threshold
					dragStarted |= Math.abs(xMove) > dragThreshold;
					dragStarted |= Math.abs(yMove) > dragThreshold;

					if (dragStarted) {

						PuzzlePiece candidatePiece = pieces.get(selectedIndex);

						// execute start drag event for the selected image
						int tmpX = candidatePiece.getGrabX();
						int tmpY = candidatePiece.getGrabY();
						// The grab point becomes the original touch point. If the container
						// refuses the drag, the old grab point is put back.
						candidatePiece.setGrabPoint((int) touchX, (int) touchY);

						if (dragContainer.startPieceDrag(this, null, candidatePiece, 0, "b")) {
							// On success the piece leaves the board list and now travels with the
							// drag container until it is dropped back.
							pieces.remove(selectedIndex);

							// clear index for clean drag start
							selectedIndex = -1;
							Utility.logInfo("PuzzleBoardView", "item drag start");
							invalidate();
							return true;
						}

						// restore the previous grab point
						candidatePiece.setGrabPoint(tmpX, tmpY);
					}
				}
				return false;

			case MotionEvent.ACTION_UP:

				return false;
			}
		} catch (Exception e) {
			Utility.getExceptionMessage(e);
		}

		return false;
	}

	/**
	 * start background music and the game timer
	 */
	public void startGame() {

		// Music depends on the preferences, and the play timer restarts from now.
		startBackgroundMusic();

		playStartTime = (new Date()).getTime();

	}

	public void stopBackgroundMusic() {
		// Only a player that is currently playing is released. Any error just drops the reference.
		try {

			if ((backgroundMusic != null) && (backgroundMusic.isPlaying())) {
				backgroundMusic.release();
				backgroundMusic.setOnCompletionListener(null);
				backgroundMusic = null;
			}
		} catch (Exception e) {
			Utility.logInfo("PuzzleBoardView", "turnBackgroundMusicOff Error");
			backgroundMusic = null;
		}
	}

	public void startBackgroundMusic() {
		// Creates a player only when none exists and the in-game music preference is on, which it
		// is by default. A missing track preference falls back to the default track name.
		try {
			if ((backgroundMusic == null) && (PreferenceStore.getInstance(getContext()).getBoolean("isInGameBackgroundMusicOn", true))) {
				String musicFilePath = PreferenceStore.getInstance(getContext()).getString("board_background_music_path", "music_game_background_1");
				backgroundMusic = AnalyticsTracker.getInstance(getContext()).playMusic(musicFilePath, true);
			}

			if (backgroundMusic == null) {
				backgroundMusic = null;
			}

		} catch (Exception e) {
			Utility.logInfo("PuzzleBoardView", "turnBackgroundMusicOn Error");
			backgroundMusic = null;
		}
	}

	/**
	 * stop music, the game timer and random moves
	 */
	public void pauseGame() {

		// Elapsed time is folded in before the start time is zeroed, so time spent paused is not
		// counted. stopRequested also ends a running playRandomMoves loop.
		stopBackgroundMusic();

		updatePlayDuration();

		playStartTime = 0;

		stopRequested = true;
	}

	public long getGamePlayDuration() {

		// Folds the running span into the total first. Started at 1000 and read at 4000 with 5000
		// already stored, this returns 8000.
		updatePlayDuration();

		return playDurationMs;
	}

	/**
	 * set the alpha of the preview image
	 * 
	 * @param imageAlpha
	 */
	public void setBackgroundPreviewAlpha(int imageAlpha) {
		// Accepts alpha values 1-255 and ignores anything else. A fresh Paint replaces the old
		// one.
		if (imageAlpha <= 0 || imageAlpha >= 256) {
			return;
		}
		try {
			piecePaint = new Paint();
			piecePaint.setAlpha(imageAlpha);

			invalidate();

		} catch (Exception e) {

			Utility.getExceptionMessage(e);
		}
	}

	public int getItemCount() {
		return (pieces == null) ? 0 : pieces.size();
	}

	public int getItemInnerCount() {
		// Sums inner counts of the top-level pieces, the same figure loadSavedState returns as its
		// second value.
		if (pieces == null) {
			return 0;
		}

		int count = 0;
		for (PuzzlePiece piece : pieces) {
			count += piece.getInnerCount();
		}

		return count;
	}

	public PuzzlePiece getItem(int position) {
		// Returns null for a position at or past the end of the list.
		return (getItemCount() > position) ? (pieces.get(position)) : null;
	}

	public void setBoardBackgroundImage(String puzzleImagePath) {

		try {

			// get the sample size for the play area
			int[] sampleSize = Utility.getSampledAssetDimensions(getContext(), puzzleImagePath, playArea.width(), playArea.height());

			BitmapDrawable backgroundImage = new BitmapDrawable(getResources(), Utility.loadBitmap(getContext(), puzzleImagePath, sampleSize[0], Bitmap.Config.ARGB_8888));

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				setBackground(backgroundImage);
			} else {
				setBackgroundDrawable(backgroundImage);
			}
		} catch (Exception e) {
			Utility.logDebug("PuzzleBoardView", "setBoardBackgroundImage -> " + e.getMessage());
		}
	}

	public Rect getPuzzlePlayArea() {
		return playArea;
	}

	public JSONArray getRawPuzzlePiecesFromSavedState() {
		// Returns the saved pieceList as raw JSON, or an empty array when there is no save or it
		// cannot be read.
		JSONArray array = new JSONArray();

		if (hasSavedState()) {
			try {

				// load backup save file
				String errorCheckString = Utility.readFileText(getStateHistoryFilePath());
				JSONObject persistenceObject = new JSONObject(errorCheckString);
				array = persistenceObject.getJSONArray("pieceList");

			} catch (Exception e) {
				Utility.getExceptionMessage(e);
				array = new JSONArray();
			}
		}
		return array;
	}

	public void importPieces(ArrayList<PuzzlePiece> puzzlePieces, Rect arcRect, boolean animateFromLeft) {
		// The local playArea shadows the field. An arc covering at least 95% of the board in both
		// directions spawns over the whole board and keeps its central two-thirds free; a smaller
		// arc spawns anywhere inside it.
		if (pieces == null || puzzlePieces == null || puzzlePieces.size() <= 0) {
			return;
		}

		playSound(50, "puzzle_inventory_import");

		Rect spawnRect;
		Rect playArea;

		if ((arcRect.width() >= boardRect.width() * .95) && (arcRect.height() >= boardRect.height() * .95)) {
			spawnRect = new Rect(0, 0, boardRect.width(), boardRect.height());
			playArea = new Rect(0, 0, boardRect.width(), boardRect.height());
			playArea.inset(boardRect.width() / 6, boardRect.height() / 6);
		} else {
			spawnRect = new Rect(arcRect.left, arcRect.top, arcRect.right, arcRect.bottom);
			playArea = new Rect();
		}

		int spawnCount = 0;

		for (PuzzlePiece piece : puzzlePieces) {

			int spawnRadius = Math.max(piece.getWidth(), piece.getHeight());

			// Runs 1, 2 up to 10, then wraps to 1, so computeSpawnPoint rotates through all four
			// sides.
			spawnCount = (spawnCount >= 10) ? 1 : (spawnCount + 1);
			Point spawnPoint = computeSpawnPoint(spawnRect, playArea, spawnRadius, spawnCount);

			piece.setHomeX(spawnPoint.x);
			piece.setHomeY(spawnPoint.y);

			piece.setPosition(spawnPoint.x, spawnPoint.y);

			// slide the piece in from the left or right edge at a random height
			int absTargetX = (animateFromLeft) ? 0 : (int) (boardRect.width());
			int absTargetY = (int) Math.round(Math.random() * boardRect.height());
			// Delays range from 100 to 450 ms, so imported pieces arrive staggered rather than all
			// at once.
			int flipAnimationDelay = (int) (Math.round(Math.random() * 350.0) + 100L);

			piece.animateSlide(flipAnimationDelay, absTargetX, absTargetY, true);

			// Imported pieces are appended, so they are drawn above everything already on the
			// board.
			pieces.add(piece);

		}
		invalidate();
	}

	public void deleteSavedState() {
		Utility.deleteRecursive(getStateHistoryFilePath());
	}

	public void dispose() {
		// Disposes each piece and sets the list to null, after which isBoardReady fails and
		// drawing and touch stop. The preview bitmap is recycled, the background cleared and the
		// builder density reset.
		Utility.logInfo("PuzzleBoardView", "dispose");
		if (pieces != null) {
			for (int ii = 0; ii < pieces.size(); ii++) {
				pieces.get(ii).dispose();
			}
			pieces.clear();
			pieces = null;
		}

		if (boardBitmap != null) {
			boardBitmap.recycle();
			boardBitmap = null;
		}
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			this.setBackground(null);
		} else {
			this.setBackgroundDrawable(null);
		}

		PuzzleBuilder.resetDensity();

	}

	public void setFixedPuzzlePiecesAndSaveState(JSONArray puzzles) {
		// Keeps the other fields of the existing save, or the defaults, and replaces pieceList and
		// itemCount with the given array and its length. The pieces in memory are not changed.
		if (puzzles == null) {
			return;
		}
		try {

			// create storage
			JSONObject persistenceObject = getSavedStateJSONObject();

			persistenceObject.put("itemCount", puzzles.length());
			persistenceObject.put("pieceList", puzzles);
			String json = persistenceObject.toString();

			if ((json != null) && (json.length() > 0)) {
				Utility.writeTextFile(getStateHistoryFilePath(), json);
			}

		} catch (Exception e) {
			Utility.getExceptionMessage(e);
		}
	}

	public void setItems(ArrayList<PuzzlePiece> puzzles) {
		// The board takes the given list as its own pieces, so later board changes act on that
		// same list.
		pieces = puzzles;
	}

	public void setOnPuzzleBoardCompleteListener(CompleteListener puzzleCompleteListener) {
		this.completeListener = puzzleCompleteListener;
	}

	public void setOnPuzzleBoardSaveRequestListener(SaveRequestListener saveRequestListener) {
		this.saveRequestListener = saveRequestListener;
	}

	public void scatterPieces(final Callback callback, final boolean includeAll, boolean animateToLeft) {
		// Slides unlocked pieces without status 1 toward the chosen edge after a 450 ms delay.
		// After 300 ms they are removed through extractPieces and passed to the callback. If no
		// piece was animated, the callback is never called.
		if (this.pieces == null || this.pieces.size() <= 0) {
			return;
		}

		boolean needForceRefresh = false;
		for (int ii = pieces.size() - 1; ii >= 0; ii--) {
			PuzzlePiece currentPiece = pieces.get(ii);
			if (!currentPiece.isLocked() && !currentPiece.hasStatus(1)) {

				// slide the piece out to the left or right edge at a random height
				int absTargetX = (animateToLeft) ? 0 : (int) (this.boardRect.width());
				int absTargetY = (int) Math.round(Math.random() * this.boardRect.height());
				int flipAnimationDelay = 450;

				this.pieces.get(ii).animateSlide(flipAnimationDelay, absTargetX, absTargetY, false);
				needForceRefresh = true;
			}
		}

		if (needForceRefresh) {
			invalidate();
			postDelayed(new Runnable() {
				@Override
				public void run() {
					callback.onResult(extractPieces(includeAll));
				}
			}, 300);
		}
	}

	public Bitmap loadScaledBitmap(int scaleFactor) {
		// A 800x600 play area with scaleFactor 2 asks for 400x300. The sample size from Utility is
		// capped at 4.
		int reqWidth = playArea.width() / scaleFactor;
		int reqHeight = playArea.height() / scaleFactor;

		int[] dimensions = Utility.getSampledAssetDimensions(getContext(), imagePath, reqWidth, reqHeight);

		if (dimensions[0] > 4) {
			dimensions[0] = 4;
		}
		Bitmap scaledImage = Utility.loadScaledBitmap(getContext(), imagePath, reqWidth, reqHeight, dimensions[0],
				Bitmap.Config.ARGB_8888);
		return scaledImage;
	}

	public int[] getScaledSize(int scaleFactor) {
		// Uses the same integer division as loadScaledBitmap, so it reports the size that method
		// requests.
		int[] size = { 0, 0 };
		size[0] = playArea.width() / scaleFactor;
		size[1] = playArea.height() / scaleFactor;
		return size;
	}

	private boolean isValidPosition(int x, int y) {
		// Only negative coordinates are rejected. Points past the board edge still pass.
		return x >= 0 && y >= 0;
	}
}
