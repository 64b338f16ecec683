/*
 * Runs one jigsaw game screen: it picks a right- or left-handed layout, shows a loading view, and
 * 300 ms later wires up the board, piece inventory, preview window, menus, dialogs and ads from
 * the launching intent's extras. Piece building runs on a background thread. It either restores a
 * saved game, matching saved counts against the freshly built pieces, or loads every piece into
 * the inventory, then reports back on the UI thread. During play, zoom changes filter the
 * inventory to the visible board area when magic zoom is on, and save requests and onPause store
 * progress as a paused entry with a percentage. A board completion callback with an empty
 * inventory opens the completion view. The loading and completed flags gate saving, back presses
 * and the background build, and onDestroy clears loading so an unfinished build stops at its next
 * check.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.AdManager;
import puzzle.list.PuzzleListDatabase;
import puzzle.list.ShopItem;
import app.jigsaw.shared.core.media.AnalyticsTracker;
import app.util.PreferenceStore;
import app.util.PuzzleBuilder;
import app.util.Utility;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.NextPuzzleToPlayView;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleBoardView;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleCompletionView;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePieceInventory;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePiece;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePreviewWindow;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleSanityCheck;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleTutorialView;
import tek.games.net.jigsawpuzzle.ui.activities.base.BaseGameActivity;
import tek.games.net.jigsawpuzzle.ui.activities.fragments.GameMenuFragment;
import tek.games.net.jigsawpuzzle.ui.activities.fragments.OptionsMenuFragment;
import tek.games.net.jigsawpuzzle.ui.components.BackgroundTheme;
import tek.games.net.jigsawpuzzle.ui.components.Callback;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.DragContainer;
import tek.games.net.jigsawpuzzle.ui.components.DragTouchListener;
import tek.games.net.jigsawpuzzle.ui.components.InventoryListeners;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.LoadingView;
import tek.games.net.jigsawpuzzle.ui.components.PieceViewHolder;
import tek.games.net.jigsawpuzzle.ui.components.SpeechBubbleView;
import tek.games.net.jigsawpuzzle.ui.components.ZoomableLayout;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.BackgroundDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.GhostImageDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.MessageDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.MusicDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.PanLockDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.ZoomLevelDialog;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuAction;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.PuzzleMessageHost;

public class PuzzlePlayActivity extends BaseGameActivity implements PuzzleMessageHost
{
	/**
	 * Handler bound to the thread that constructs the activity, the main thread. Every delayed
	 * step goes through it: the 300 ms build, tutorial, background fade, inventory filter check,
	 * piece-size logging and music restart. onDestroy removes all of its pending callbacks at
	 * once.
	 */
	private final Handler handler = new Handler();
	/**
	 * zoomScale, zoomX and zoomY hold the viewport last used for the magic-zoom inventory filter.
	 * They change only when onZoomChanged actually applies the filter, so small moves are measured
	 * against that last applied viewport rather than against the previous event.
	 */
	private float zoomScale = 1.0f;
	private int zoomX = 0;
	private int zoomY = 0;
	/**
	 * Read from the "isInGameMagicZoomOn" preference in buildUI (default true); toggleMagicZoom
	 * flips it for this session only.
	 */
	private boolean magicZoomOn = false;
	/**
	 * True from showLoadingState until hideLoadingState or onDestroy. While true, back presses are
	 * ignored and onSaveRequested and checkProgressSaved do nothing; the background build returns
	 * early whenever it finds this false.
	 */
	private boolean loading = false;
	private String puzzleItemJson = "";
	/**
	 * Starts from the intent extra, then doBuildPuzzlePieces overwrites it according to whether
	 * saved board or inventory state actually exists.
	 */
	private boolean fromHistory = false;
	private boolean rotationEnabled = false;
	private String puzzleId = "";
	private String metaDataPath = "";
	private String puzzleImagePath = "";
	/**
	 * Number of pieces the builder produced. It stays 0 until the background build sets it, so
	 * tutorial thresholds, completion mismatch checks and the saved progress percentage all depend
	 * on the build having run.
	 */
	private int pieceCount = 0;
	private int coinAward = 0;
	private int starAward = 0;
	private boolean isMystery = false;
	private String artistName = "";
	private String puzzleDescription = "";
	private boolean leftHanded = false;
	/**
	 * Time of the last pan-lock icon refresh; refreshPanLockIcon updates the icon at most once per
	 * 1000 ms.
	 */
	private long lastLockTime = 0;

	private DragContainer dragContainer;
	private ZoomableLayout zoomableLayout;
	private PuzzleBoardView puzzleBoard;
	private PuzzlePreviewWindow previewWindow;
	private PuzzlePieceInventory pieceInventory;
	private PuzzleCompletionView completionView;
	private RelativeLayout completionHolder;
	private NextPuzzleToPlayView nextPuzzleView;
	private RelativeLayout adBannerHolder;
	private RelativeLayout adNativeHolder;
	private FrameLayout toastHolder;
	private LabelView toastLabel;
	private PuzzleTutorialView tutorialView;
	private SpeechBubbleView speechBubble;
	private RelativeLayout imageInfoHolder;
	private LabelView imageDescLabel;
	private LabelView imageArtistLabel;
	private RelativeLayout imageInfoAltHolder;
	private LabelView imageDescAltLabel;
	private LabelView imageArtistAltLabel;
	private LoadingView loadingView;
	private GameMenuFragment gameMenuFragment;
	private OptionsMenuFragment optionsMenuFragment;
	private BackgroundDialog backgroundDialog;
	private MusicDialog musicDialog;
	private PanLockDialog panLockDialog;
	private AdManager adManager;
	/**
	 * Most recent message dialog; its own listener reads this field to dismiss it.
	 */
	MessageDialog messageDialog;
	private CompositeButton btnOptionsMenu;
	private CompositeButton btnEdgeFilter;
	private CompositeButton btnHomeMenu;
	private CompositeButton btnPanLock;

	/**
	 * Resolves the string resource and shows it with the default 4500 ms fade-out through
	 * showToastText.
	 */
	public void showToastResId(int resId)
	{
		String message = PuzzlePlayActivity.this.getResources().getString(resId);
		showToastText(message);
	}

	public void showToastResIdFor(int resId, long durationMs)
	{
		String message = PuzzlePlayActivity.this.getResources().getString(resId);
		showToastForDuration(message, durationMs);
	}

	public void showToastText(String message)
	{
		showToastForDuration(message, 4500);
	}

	/**
	 * The toast views may only be touched on the main thread, so calls from other threads are
	 * re-posted with runOnUiThread; both paths end in showToast with the same message and
	 * duration.
	 */
	public void showToastForDuration(final String message, final long durationMs)
	{
		if(isOnMainThread())
		{
			showToast(message, durationMs);
		}
		else
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					showToast(message, durationMs);
				}
			});
		}
	}

	@Override
	public void showMessage(String message, int duration) {
		// Converts the platform toast constant into this activity's own fade-out timing:
		// Toast.LENGTH_LONG gives 5000 ms, any other value gives 4000 ms.
		long durationMs = duration == Toast.LENGTH_LONG ? 5000 : 4000;
		try {
			showToastForDuration(message, durationMs);
		} catch (Exception e) {Utility.getExceptionMessage(e);}
	}

	@Override
	public void showDialog(final String message, final Callback callback) {
		try {
			showMessageSafely(message, callback);
		} catch (Exception e) {Utility.getExceptionMessage(e);}
	}

	@Override
	public void onBackPressed() {
		// Back is ignored entirely while loading. Once buildUI has created the game menu, back
		// asks the menu to confirm exit instead of finishing, except during a drag, when it does
		// nothing. Before the menu exists, the default back behaviour finishes the activity.
		if(!loading) {
			if(gameMenuFragment != null) {
				if(dragContainer != null && (dragContainer.isDragging())) {
					Utility.logInfo("PuzzlePlayActivity", "no back button while dragging.");
					return;
				}
				gameMenuFragment.requestExit(true,true);
				Utility.logInfo("PuzzlePlayActivity", "onBackPressed 1");
			} else {
				super.onBackPressed();
				Utility.logInfo("PuzzlePlayActivity", "onBackPressed 2");
			}
		}
	}

	@Override
	protected void onCreate(Bundle b)
	{
		super.onCreate(b);
		// When the base activity reports it is not ready, no layout is set and nothing is built.
		if (!isReady()) {
			return;
		}
		// The handedness preference chooses the layout here and is later passed to the drag
		// container, dialogs, native ads, sweeping and piece import so they mirror their
		// placement.
		leftHanded = PreferenceStore.getInstance(this).getBoolean("showLeftHandedView", leftHanded);

		String logMessage = "right_handed";
		if(leftHanded) {
			setContentView(R.layout.activity_puzzle_play_left_handed);
			logMessage = "left_handed";
		} else {
			setContentView(R.layout.activity_puzzle_play);
		}
		Utility.logInfo("PuzzlePlayActivity", "inventory_alignment -> " + logMessage);
		Utility.logDebug("PuzzlePlayActivity", "onCreate");
		// Showing the loading state also looks up dragContainer, which buildUI uses without
		// looking it up again, so this call must come first.
		showLoadingState();
		// buildUI reads the content view's size through getContentSize; view sizes are only set
		// after a layout pass, which has not happened while onCreate runs, so the build is posted
		// 300 ms later.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				buildUI(getIntent().getExtras());
			}
		}, 300);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Utility.logDebug("PuzzlePlayActivity", "onDestroy");
		// checkProgressSaved reads the board, the inventory and the loading and completed flags as
		// they were during play, so it runs before those views are released and the flags reset.
		checkProgressSaved();
		// A completion view that is showing is closed before it is disposed further down.
		if(completed && completionView != null) {
			completionView.close("onDestroy");
		}
		// Clearing loading makes a still-running background build return at its next loading check
		// instead of filling released views.
		loading = false;
		completed = false;
		if(dragContainer != null) {
			dragContainer.endDrag();
		}
		if(previewWindow != null) {
			previewWindow.release();
		}
		if(puzzleBoard != null) {
			puzzleBoard.dispose();
		}
		if(pieceInventory != null) {
			pieceInventory.release();
		}
		if(musicDialog != null) {
			musicDialog.dispose();
		}
		if(backgroundDialog != null) {
			backgroundDialog.dispose();
		}
		if(completionView != null) {
			completionView.dispose();
		}
		if(nextPuzzleView != null) {
			nextPuzzleView.cancelPendingActions();
		}
		if(adManager != null)
		{
			adManager.destroyBanner();
			adManager.release();
			adManager = null;
		}
		if(handler != null)
		{
			// Passing null removes every pending post, including buildUI itself if the activity is
			// destroyed within its 300 ms delay.
			handler.removeCallbacksAndMessages(null);
		}
		previewWindow = null;
		puzzleBoard = null;
		pieceInventory = null;
		musicDialog = null;
		backgroundDialog = null;
		completionView = null;
		nextPuzzleView = null;
	}

	@Override
	public void onPause()
	{
		try {
			super.onPause();
			Utility.logDebug("PuzzlePlayActivity", "onPause");
			// The board exists only after buildUI, so before that a pause neither pauses nor
			// saves.
			if(puzzleBoard != null) {
				puzzleBoard.pauseGame();
				// Saves with logRequest true, which saveActiveHistory receives as updateSignals;
				// board-driven save requests pass false.
				onSaveRequested(true);
			}
			if(adManager != null) {
				adManager.pause();
			}
		} catch (Exception e) {Utility.getExceptionMessage(e);}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		Utility.logDebug("PuzzlePlayActivity", "onRestart");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Utility.logDebug("PuzzlePlayActivity", "onResume");
		// The board and ad manager are null until buildUI runs, so the first resume after onCreate
		// does nothing here.
		if(puzzleBoard != null) {
			puzzleBoard.startGame();
		}
		if(adManager != null) {
			adManager.resume();
			// maybeShowInterstitialAd shows at most one interstitial per activity, and only near
			// the end of a puzzle.
			maybeShowInterstitialAd();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		Utility.logDebug("PuzzlePlayActivity", "onStop");
	}

	@Override
	public void onMenuAction(MenuAction action) {
		try {
			if(action == MenuAction.SWEEP) {
				sweepPieces();
			}
			if(action == MenuAction.SCATTER) {
				scatterPieces();
			}
			if(action == MenuAction.AUTO_PLAY) {
				autoPlay();
			}
			if(action == MenuAction.PREVIEW_IMAGE) {
				showPreviewImage();
			}
			if(action == MenuAction.GHOST_IMAGE) {
				showGhostImage();
			}
			if(action == MenuAction.BACKGROUND_IMAGE) {
				showBackgroundDialog();
			}
			if(action == MenuAction.MUSIC_SOUND) {
				showMusicDialog();
			}
			if(action == MenuAction.MAGIC_ZOOM) {
				toggleMagicZoom();
			}
			if(action == MenuAction.TUTORIAL) {
				showTutorial(true);
			}
			if(action == MenuAction.SHARE) {
				if(gameMenuFragment != null) {
					gameMenuFragment.shareGame();
				}
			}
			if(action == MenuAction.RATE) {
				if(gameMenuFragment != null) {
					gameMenuFragment.rateGame(true);
				}
			}
			if(action == MenuAction.HOME) {
				if(gameMenuFragment != null) {
					gameMenuFragment.goHome();
				}
			}
			if(action == MenuAction.EXIT) {
				if(gameMenuFragment != null) {
					gameMenuFragment.requestExit(false, true);
				}
			}
		} catch (Exception e) {Utility.getExceptionMessage(e);}
	}

	private void showGhostImage() {
		try
		{
			// Mystery puzzles refuse both image-revealing options, the ghost image and the preview
			// window, and show the same toast.
			if(isMystery) {
				if(optionsMenuFragment != null) {
					optionsMenuFragment.showMysteryWarning();
				}
				showToastResId(R.string.option_unavailable_in_mystery_puzzle);
				return;
			}
			if (puzzleBoard != null) {
				// Acts as a toggle: with no board image, it sets one and opens the transparency
				// dialog; otherwise it releases the current image with argument 0.
				if (!puzzleBoard.hasBoardImage()) {
					int alpha = GhostImageDialog.getDefaultAlpha(this);
					// The quality argument is 2 when Utility.isMemoryAvailable(256) is true and 3
					// otherwise; showPreviewImage uses the same check to choose between 3 and 4.
					int quality = Utility.isMemoryAvailable(256) ? 2 : 3;
					puzzleBoard.setPreviewImage(alpha, quality);
					new GhostImageDialog(this, 2500, leftHanded, new GhostImageDialog.GhostListener() {
						@Override
						public void onAlphaChanged(int alpha) {
							// Only alpha values from 1 to 255 reach the board; 0 and anything
							// above 255 are ignored.
							if (alpha > 0 && alpha < 256) {
								if (puzzleBoard != null) {
									puzzleBoard.setBackgroundPreviewAlpha(alpha);
								}
							}
						}
					}).show();
				} else {
					puzzleBoard.releaseBoardImage(0);
				}
			}
		}
		catch (Exception e) {e.printStackTrace();}
	}

	private void showPreviewImage()
	{
		try
		{
			if(isMystery) {
				if(optionsMenuFragment != null) {
					optionsMenuFragment.hideMenu();
				}
				showToastResId(R.string.option_unavailable_in_mystery_puzzle);
				return;
			}
			if (puzzleBoard != null && previewWindow != null) {

				// The window's GONE visibility decides whether this call opens the preview or
				// hides it.
				if(previewWindow.getVisibility() == View.GONE) {
					int totalScale = 5;
					int[] contentSize = puzzleBoard.getScaledSize(totalScale);
					// Converts the screen-scale setting into a bitmap scale, e.g. a screen scale
					// of 50 gives 100 / 50 = 2.0.
					float bitmapScale = 100.0f / ZoomLevelDialog.getScreenScale(this);
					// The scaled board bitmap is built and handed to the window only when
					// isShowing() reports false.
					if (!previewWindow.isShowing()) {
						float viewScale = 5.0f;
						int quality = Utility.isMemoryAvailable(256) ? 3 : 4;
						Bitmap previewBitmap = puzzleBoard.loadScaledBitmap(quality);
						previewWindow.setPreviewBitmap(previewBitmap, viewScale, bitmapScale, contentSize[0], contentSize[1]);
					}
					previewWindow.show();
					// The highlighted box uses the viewport stored by the last applied zoom
					// filter, the same values onZoomChanged keeps.
					Rect boundingBox = buildZoomBoundingBox(zoomX, zoomY, zoomScale);
					previewWindow.setZoomBoundingBox(boundingBox);

					new ZoomLevelDialog(this, 2500, leftHanded, new ZoomLevelDialog.ZoomLevelListener() {
						@Override
						public void onLevelSelected(int selectedZoomLevel) {
							// A selected level L becomes a zoom scale of 100 / L, e.g. 200 gives
							// 0.5 and 50 gives 2.0; zero or negative levels are ignored.
							if (selectedZoomLevel > 0) {
								if (previewWindow != null) {
									previewWindow.setZoomScale(5.0f, 100f / selectedZoomLevel);
								}
							}
						}
					}).show();
				} else {
					previewWindow.hide();
				}
			}
		} catch (Exception e) {e.printStackTrace();}
	}

	private void sweepPieces() {
		if(puzzleBoard != null && pieceInventory != null) {
			// The board's scatterPieces hands back, through the callback, a list of pieces to
			// restore into the inventory. Non-list results are ignored. The bounding-box filter is
			// then reapplied to the current zoom area so the restored pieces follow the magic-zoom
			// filter.
			puzzleBoard.scatterPieces(new Callback() {
				@Override
				public void onResult(Object result) {
					if (result != null && result instanceof ArrayList) {
						pieceInventory.restoreItems((ArrayList<PuzzlePiece>) result);
						pieceInventory.setBoundingBoxInventoryFilter(zoomableLayout.getArea());
					}
				}
			}, false, leftHanded);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	private void buildUI(Bundle b)
	{
		Utility.logDebug("PuzzlePlayActivity", "buildUI");
		// buildUI needs the intent extras for every puzzle path, so without them the activity
		// finishes.
		if (b == null) {
			finish();
			return;
		}

		try
		{
			adManager = AdManager.getInstance(this);

			btnEdgeFilter = (CompositeButton) findViewById(R.id.btnEdgeFilter);
			zoomableLayout = (ZoomableLayout) findViewById(R.id.zoomableLayout);
			puzzleBoard = (PuzzleBoardView) findViewById(R.id.puzzleBoardView);
			btnOptionsMenu = (CompositeButton) findViewById(R.id.btnOptionsMenu);
			btnHomeMenu = (CompositeButton) findViewById(R.id.btnHomeMenu);
			btnPanLock = (CompositeButton) findViewById(R.id.btnPanLock);
			pieceInventory = (PuzzlePieceInventory) findViewById(R.id.pieceInventory);
			previewWindow = (PuzzlePreviewWindow) findViewById(R.id.pnlPreviewHolder);
			completionView = (PuzzleCompletionView) findViewById(R.id.completionView);
			completionHolder = (RelativeLayout) findViewById(R.id.pnlCompletionViewHolder);
			nextPuzzleView = (NextPuzzleToPlayView) findViewById(R.id.nextPuzzleToPlayView);
			adBannerHolder = (RelativeLayout) findViewById(R.id.adViewBannerHolder);
			adNativeHolder = (RelativeLayout) findViewById(R.id.adViewNativeHolder);
			toastHolder = (FrameLayout) findViewById(R.id.pnlCustomToastHolder);
			toastLabel = (LabelView) findViewById(R.id.lblToastMessage);
			tutorialView = (PuzzleTutorialView) findViewById(R.id.puzzleTutorialView);
			speechBubble = (SpeechBubbleView) findViewById(R.id.speechBubbleBoardView);
			imageInfoHolder = (RelativeLayout) findViewById(R.id.pnlImageInformation);
			imageDescLabel = (LabelView) findViewById(R.id.txtImageDesc);
			imageArtistLabel = (LabelView) findViewById(R.id.txtImageArtist);
			imageInfoAltHolder = (RelativeLayout) findViewById(R.id.pnlImageInformationAlt);
			imageDescAltLabel = (LabelView) findViewById(R.id.txtImageDescAlt);
			imageArtistAltLabel = (LabelView) findViewById(R.id.txtImageArtistAlt);

			// Both menu fragments are added to the same holder view, each in its own transaction.
			gameMenuFragment = GameMenuFragment.newInstance(getDialogHost());
			optionsMenuFragment = OptionsMenuFragment.newInstance(getDialogHost());
			FragmentTransaction gameMenuTransaction = getSupportFragmentManager().beginTransaction();
			gameMenuTransaction.add(R.id.optionsMenuFragmentHolder, gameMenuFragment);
			gameMenuTransaction.commit();
			FragmentTransaction optionsMenuTransaction = getSupportFragmentManager().beginTransaction();
			optionsMenuTransaction.add(R.id.optionsMenuFragmentHolder, optionsMenuFragment);
			optionsMenuTransaction.commit();

			// Missing extras fall back to empty strings, false and 0; empty metadata or image
			// paths make doBuildPuzzlePieces throw, which finishes the activity.
			puzzleItemJson = b.getString("puzzleItem", "");
			fromHistory = b.getBoolean("fromHistory", false);
			rotationEnabled = b.getBoolean("rotationEnabled", false);
			puzzleId = b.getString("puzzleUUID", "");
			metaDataPath = b.getString("metaDataPath", "");
			puzzleImagePath = b.getString("puzzleImagePath", "");
			coinAward = b.getInt("puzzleCoinAward", 0);
			starAward = b.getInt("puzzleStarAward", 0);
			// Metadata must be parsed before showImageInfo and before any mystery check below
			// reads isMystery.
			parsePuzzleMetadata(puzzleItemJson);

			// With no puzzle image file, nothing else is initialised: after 1 s an error event is
			// logged and the menu goes home, or the activity finishes if the menu is missing.
			if (!Utility.assetOrFileExists(this, puzzleImagePath)) {
				Utility.logDebug("PuzzlePlayActivity", "puzzle image does NOT exist!");
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						logEvent("game_error", "NoPuzzleImage", "NoPuzzleImage");
						if (gameMenuFragment != null) {
							gameMenuFragment.goHome();
						} else {
							finish();
						}
					}
				}, 1000);
				return;
			}

			// One metrics array feeds both rectangles: the outer rect spans the whole board area
			// from the origin, and the inner rect is inset by the offsets and corner margin.
			int[] layoutMetrics = Utility.computeLayoutMetrics(this, getContentSize());
			Rect innerRect = buildInnerRect(layoutMetrics);
			Rect outerRect = buildOuterRect(layoutMetrics);

			showImageInfo();

			previewWindow.init(innerRect, new PuzzlePreviewWindow.PreviewClosedListener()
			{
				@Override
				public void onClosed()
				{
					onPreviewClosed();
				}
			});

			// The board and the inventory are initialised with the same drag container, which
			// carries pieces between them.
			dragContainer.setLeftHandedUI(leftHanded);
			puzzleBoard.initBoard(dragContainer, metaDataPath, puzzleImagePath, puzzleId, outerRect, innerRect, rotationEnabled);
			pieceInventory.initInventory(dragContainer, metaDataPath, puzzleImagePath, puzzleId, rotationEnabled, new InventoryListeners.CountChangeListener() {
				@Override
				public void onCountChanged(int fromCount, int toCount) {
					onInventoryItemCountChanged(fromCount, toCount);
				}
			});

			magicZoomOn = PreferenceStore.getInstance(this).getBoolean("isInGameMagicZoomOn", true);


			zoomableLayout.setOnScaleChangedListener(new ZoomableLayout.ZoomListener() {
				@Override
				public void onScaleChanged(float scale, int pivotX, int pivotY, boolean force) {
					try {
						onZoomChanged(scale, pivotX, pivotY, force);
					} catch (Exception e) {
						Utility.getExceptionMessage(e);
					}
				}

				@Override
				public void onScaleEnd() {
					try {
						refreshPanLockIcon();
					} catch (Exception e) {
						Utility.getExceptionMessage(e);
					}
				}
			});

			puzzleBoard.setOnPuzzleBoardCompleteListener(new PuzzleBoardView.CompleteListener()
			{
				@Override
				public void onBoardComplete()
				{
					// A completion reached during play opens the completion view with no delay and
					// with stars.
					onPuzzleCompleted(0, true);
				}
			});

			puzzleBoard.setOnPuzzleBoardSaveRequestListener(new PuzzleBoardView.SaveRequestListener()
			{
				@Override
				public void onSaveRequested() {
					// Board save requests pass false, so saveActiveHistory runs without
					// updateSignals.
					PuzzlePlayActivity.this.onSaveRequested(false);
				}
			});

			pieceInventory.setOnItemDragEndWithNoOwnerListener(new PuzzlePieceInventory.ItemDragEndListener()
			{
				@Override
				public void onItemDragEnd(int position, PuzzlePiece piece, boolean doSave, boolean doEnableItemControls)
				{
					// A piece dropped with no owner goes back into the inventory only if the board
					// does not already hold it, so it never ends up in both places.
					if (puzzleBoard != null) {
						if (!puzzleBoard.containsPiece(piece)) {
							if (pieceInventory != null) {
								pieceInventory.addPiece(position, piece, doSave, doEnableItemControls);
								Utility.logDebug("PuzzlePlayActivity", "setOnItemDragEndWithNoOwnerListener addItem 1");
							}
						} else {
							Utility.logDebug("PuzzlePlayActivity", "This item is already available on the board ..");
						}
					} else {
						if (pieceInventory != null) {
							pieceInventory.addPiece(position, piece, doSave, doEnableItemControls);
							Utility.logDebug("PuzzlePlayActivity", "setOnItemDragEndWithNoOwnerListener addItem 2");
						}
					}
				}
			});

			// A left-handed layout maps to Handedness.RIGHT and a right-handed one to
			// Handedness.LEFT.
			DragTouchListener.Handedness handedness = leftHanded ? DragTouchListener.Handedness.RIGHT : DragTouchListener.Handedness.LEFT;
			DragTouchListener dragTouchListener = new DragTouchListener(this, handedness, new DragTouchListener.Callbacks()
			{
				@Override
				public RectF getBoardBounds()
				{
					// The board's bounds are its on-screen rectangle; once the board is gone an
					// empty RectF is returned.
					if (puzzleBoard != null)
					{
						int[] location = new int[2];
						puzzleBoard.getLocationOnScreen(location);
						return new RectF(location[0], location[1], location[0] + puzzleBoard.getWidth(), location[1] + puzzleBoard.getHeight());
					}
					return new RectF();
				}

				@Override
				public PieceViewHolder findHolderAt(MotionEvent ev)
				{
					if (pieceInventory != null) {
						return pieceInventory.findHolderAt(ev.getX(), ev.getY());
					}
					return null;
				}

				@Override
				public void onDragStart(PieceViewHolder holder)
				{
					if (holder != null && pieceInventory != null) {
						holder.startDrag(holder.itemView);
					}
				}
			});
			pieceInventory.setOnTouchListener(dragTouchListener);

			backgroundDialog = new BackgroundDialog(this, leftHanded, new BackgroundDialog.BackgroundListener() {
				@Override
				public void onBackgroundSelected(BackgroundTheme theme) {
					if(theme != null) {
						applyBackgroundTheme(theme);
					}
				}
			});
			// build() returns the current theme, which is applied once here; later choices arrive
			// through the listener and applyBackgroundTheme.
			BackgroundTheme theme = backgroundDialog.build();
			if(puzzleBoard != null && pieceInventory != null) {
				puzzleBoard.setBoardBackgroundImage(theme.getBoardImage());
				pieceInventory.setInventoryBackgroundImage(theme.getInventoryImage());
			}

			musicDialog = new MusicDialog(this, new MusicDialog.MusicListener() {
				@Override
				public void onToggleMusic() {
					toggleBackgroundMusic();
				}

				@Override
				public void onMusicSelected(String musicFile) {
					if(musicFile != null) {
						applyMusicTheme(musicFile);
					}
				}
			});


			btnOptionsMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onOptionsMenuClicked();
				}
			});

			btnHomeMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try
					{
						onHomeMenuClicked();
					}
					catch (Exception e) {Utility.getExceptionMessage(e);}
				}
			});

			btnPanLock.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try
					{
						togglePanLock();
					}
					catch (Exception e) {Utility.getExceptionMessage(e);}
				}
			});

			btnEdgeFilter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleEdgeFilter();
				}
			});

			// The callback gets either an Exception, which is logged and finishes the activity, or
			// Boolean true. On true the loading view is hidden. Unless the restored game turns out
			// to be already complete, the image fade, the tutorial at 1950 ms, start analytics,
			// ads and the piece-size check follow.
			buildPuzzlePiecesAsync(outerRect, innerRect, new Callback() {
				@Override
				public void onResult(Object result) {
					if (result instanceof Exception) {
						Utility.getExceptionMessage((Exception) result);
						finish();
					} else if ((boolean) result) {
						Utility.logInfo("PuzzlePlayActivity", "buildPuzzlePieces callback");
						hideLoadingState();

						if(!isLoadedAlreadyCompleted()) {
							fadeOutBackground(1200);
							scheduleTutorial(1950, false);
							logGamePlayStart();
							loadAds();
							showAdsIfAllowed();
							showAd();
							logInventoryPieceSizes();
						}
					}
				}
			});

		} catch (Exception e) {
			Utility.getExceptionMessage(e);
			finish();
		}
	}

	/**
	 * Runs the build on a plain worker thread. Exceptions thrown by doBuildPuzzlePieces are
	 * delivered on the UI thread as the callback result; success results are posted by
	 * doBuildPuzzlePieces itself.
	 */
	private void buildPuzzlePiecesAsync(final Rect outerRect, final Rect innerRect, final Callback callback) {
		Utility.logDebug("PuzzlePlayActivity", "buildPuzzlePieces");
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try {
					doBuildPuzzlePieces(outerRect,innerRect,callback);
				} catch (final Exception e) {
					if(callback != null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								callback.onResult(e);
							}
						});
					}
				}
			}
		}).start();
	}

	/**
	 * Set when the completion view is shown. After that, onSaveRequested stops saving and
	 * checkProgressSaved deletes any leftover paused entry instead.
	 */
	private boolean completed = false;

	private void loadAds() {
		try {
			// Ad-free users get no ads. Otherwise a banner takes precedence over a native ad, and
			// the banner comes either from the stored ad unit id or from the own-waterfall loader,
			// depending on the "useOwnBannerWaterfall" preference.
			if(PuzzleListDatabase.getInstance(this).isAdFree()) {
				return;
			}
			if(adManager != null && adManager.isBannerEnabled()) {
				adBannerHolder.setVisibility(View.VISIBLE);
				adNativeHolder.setVisibility(View.GONE);
				String adUnitId = PreferenceStore.getInstance(this).getString("adMobBannerAdUnitId", "YOUR_ADMOB_BANNER_AD_UNIT_ID");
				boolean useOwnBanner = PreferenceStore.getInstance(this).getBoolean("useOwnBannerWaterfall", false);
				if(!useOwnBanner) {
					adManager.loadBanner(this, adBannerHolder, adUnitId);
				} else {
					adManager.loadOwnBannerWaterfall(this, adBannerHolder);
				}
			} else if(adManager != null && adManager.isNativeEnabled()) {
				adBannerHolder.setVisibility(View.GONE);
				adNativeHolder.setVisibility(View.VISIBLE);
				String adUnitId = PreferenceStore.getInstance(this).getString("adMobNativeAdUnitId", "YOUR_ADMOB_NATIVE_AD_UNIT_ID");
				adManager.loadNative(this, adNativeHolder, leftHanded, adUnitId);
			}
		} catch (Exception e) {Utility.getExceptionMessage(e);}
	}

	private void showAd() {
		if(adManager != null) {
			adManager.showInterstitial(this, null);
		}
	}

	/**
	 * Shows an ad only if the manager reports one pending and the user is not ad-free.
	 */
	private void showAdsIfAllowed() {
		try {
			if (!PuzzleListDatabase.getInstance(this).isAdFree()) {
				if (adManager != null) {
					if(adManager.hasPendingAd()) {
						adManager.showPendingAd();
					}
				}
			}
		} catch (Exception e) {
			Utility.getExceptionMessage(e);
		}
	}

	private void logEvent(String eventId, String actionName, String actionValue) {
		// Events are skipped entirely on devices Utility flags as known buggy; otherwise the
		// action name and value go into one bundle under the given event id.
		if(Utility.isKnownBuggyDevice()) {
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString("action", actionName);
		bundle.putString("actionValue", actionValue);
		Utility.logEventWithBundle(getApplicationContext(), eventId, bundle);
	}
	/**
	 * Hides the whole game layout behind the loading view; hideLoadingState reverses this.
	 */
	private void showLoadingState() {
		loading = true;
		if(loadingView == null) {
			loadingView = (LoadingView) findViewById(R.id.loadingView);
		}
		if(dragContainer == null) {
			dragContainer = (DragContainer) findViewById(R.id.mainLayout);
		}
		dragContainer.setVisibility(View.GONE);
		loadingView.show();
	}
	private void hideLoadingState() {
		loading = false;
		if(loadingView != null) {
			loadingView.hide();
			// The image description panel shown during loading is hidden together with the loading
			// view.
			imageInfoHolder.setVisibility(View.GONE);
			dragContainer.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Schedules showTutorial on the handler, so onDestroy's removeCallbacksAndMessages cancels it
	 * if it has not run yet.
	 */
	private void scheduleTutorial(long delayMs, final boolean skipTutorial) {
		try
		{
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try
					{
						showTutorial(skipTutorial);
					}
					catch (Exception e) {e.printStackTrace();}
				}
			}, delayMs);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void showTutorial(final boolean skipTutorial) {
		boolean isGameTutorialSeen = PreferenceStore.getInstance(this).getBoolean("isGameTutorialSeen", false);
		boolean isGameZoomOnlyTutorialSeen = PreferenceStore.getInstance(this).getBoolean("isGameZoomOnlyTutorialSeen", false);
		boolean isInGameMagicZoomOn = PreferenceStore.getInstance(this).getBoolean("isInGameMagicZoomOn", true);
		boolean isGameRotatingTutorialSeen = PreferenceStore.getInstance(this).getBoolean("isGameRotatingTutorialSeen", false);

		// The full tutorial runs when it was never seen, when rotation is on and the rotation
		// tutorial was never seen, or when skipTutorial is true (as the menu's TUTORIAL action
		// passes).
		if(!isGameTutorialSeen || (!isGameRotatingTutorialSeen && rotationEnabled) || skipTutorial) {
			tutorialView.setPuzzleAreaFrame(puzzleBoard.getPuzzlePlayArea());
			// The first argument is true for a first-time or menu-requested run; the third is true
			// for puzzles with more than 130 pieces.
			tutorialView.showTutorial(!isGameTutorialSeen || skipTutorial, rotationEnabled, pieceCount > 130, new PuzzleTutorialView.TutorialListener()
			{
				@Override
				public void onComplete()
				{
					PreferenceStore.getInstance(PuzzlePlayActivity.this).putString("isGameTutorialSeen", "true");
					if(rotationEnabled) {
                        PreferenceStore.getInstance(PuzzlePlayActivity.this).putString("isGameRotatingTutorialSeen", "true");
                    }
                    showPreviewHint(skipTutorial);
				}

				@Override
				public void onSkip() {
					PreferenceStore.getInstance(PuzzlePlayActivity.this).putString("isGameTutorialSeen", "true");
					if(rotationEnabled) {
                        PreferenceStore.getInstance(PuzzlePlayActivity.this).putString("isGameRotatingTutorialSeen", "true");
                    }
                    showPreviewHint(skipTutorial);
				}
			});
		} else {
			// Otherwise, the zoom-only tutorial runs once for puzzles above 200 pieces, only when
			// magic zoom is on and the game is not restored from history.
			if(isInGameMagicZoomOn && !isGameZoomOnlyTutorialSeen && pieceCount > 200 && !fromHistory) {
				tutorialView.showZoomTutorial(new PuzzleTutorialView.TutorialListener() {
					@Override
					public void onComplete() {
						PreferenceStore.getInstance(PuzzlePlayActivity.this).putString("isGameZoomOnlyTutorialSeen", "true");
						showPreviewHint(skipTutorial);
					}

					@Override
					public void onSkip() {
						PreferenceStore.getInstance(PuzzlePlayActivity.this).putString("isGameZoomOnlyTutorialSeen", "true");
						showPreviewHint(skipTutorial);
					}
				});
			}
		}
	}

	private void showPreviewHint(boolean skipTutorial) {
		try
		{
			boolean isPuzzlePreviewHintSeen = PreferenceStore.getInstance(this).getBoolean("isPuzzlePreviewHintSeen", false);
			// The preview hint appears at most once, and never after a tutorial started with
			// skipTutorial true.
			if(!skipTutorial && !isPuzzlePreviewHintSeen)
			{
				PreferenceStore.getInstance(this).putString("isPuzzlePreviewHintSeen", "true");
				int SPEECH_BUBBLE_LAYOUT = R.drawable.speech_bubble_right;
				if(leftHanded) {
					SPEECH_BUBBLE_LAYOUT = R.drawable.speech_bubble_left;
				}
				// The bubble is anchored to the options menu button, with a mirrored drawable for
				// the left-handed layout.
				speechBubble.show(R.string.show_puzzle_preview, 112, 78,
						btnOptionsMenu, 8, 1,
						1000, 5500, true, true, SPEECH_BUBBLE_LAYOUT);
			}
		}
		catch (Exception e)
		{
			Utility.getExceptionMessage(e);
		}
	}

	private void trackUserAction(long delayMs, String cue) {
		// Forwards the cue name and delay to AnalyticsTracker.playSound.
		AnalyticsTracker.getInstance(this).playSound(cue, delayMs);
	}

	private boolean isLoadedAlreadyCompleted()
	{
		boolean result = false;

		if (puzzleBoard == null || pieceInventory == null)
		{
			return result;
		}

		// Only a restored game the board flags as a completion candidate is checked. Completion is
		// then shown after 1000 ms without stars, and a true result stops the start-of-game steps
		// in the build callback.
		if (fromHistory && puzzleBoard.isCompletionCandidate())
		{
			result = onPuzzleCompleted(1000, false);
			if (result) {
				logEvent("game_error", "puzzle_loaded", "loaded_already_completed");
			}
		}

		return result;
	}

	private void maybeShowInterstitialAd() {
		try {
			// interstitialChecked makes this fire at most once per activity, the first time board
			// items plus inventory items total 15 or fewer, e.g. 12 board items and 3 inventory
			// items.
			if (!interstitialChecked && puzzleBoard != null && pieceInventory != null) {
				if ((puzzleBoard.getItemCount() + pieceInventory.getAllItemsCount()) <= 15) {
					interstitialChecked = true;
					showAd();
				}
			}
		} catch (Exception ex) {
			Utility.getExceptionMessage(ex);
		}
	}

	private boolean interstitialChecked = false;
	private boolean inventoryCountPending = false;

	private void onInventoryItemCountChanged(int previousCount, int newCount) {
		// Reacts only when the inventory goes from empty to non-empty, and inventoryCountPending
		// keeps repeated events from stacking further checks during the 1 s wait.
		if (previousCount == 0 && newCount > 0 && !inventoryCountPending) {
			Utility.logInfo("PuzzlePlayActivity", "onInventoryItemCountChanged " + previousCount + " - " + newCount);
			inventoryCountPending = true;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// After 1 s, if every inventory piece is hidden by filters, the filters are
					// relaxed: first the edge filter, then, if pieces are still all hidden, the
					// bounding-box filter.
					if (pieceInventory != null && pieceInventory.getVisibleItemsCount() == 0 && pieceInventory.getHiddenItemsCount() > 0) {
						if (pieceInventory.isEdgeFilterActive()) {
							// The second argument is true only when there are no edge pieces left,
							// and the button icon follows the same case.
							pieceInventory.setEdgeFilter(false, pieceInventory.getEdgeItemsCount() == 0);
							if (pieceInventory.getEdgeItemsCount() == 0) {
								btnEdgeFilter.setImageDrawableResource(R.drawable.ic_extension_white_48dp);
							} else {
								btnEdgeFilter.setImageDrawableResource(R.drawable.ic_extension_half_edge_white_48dp);
							}
						}
						// Visibility is checked again because turning off the edge filter may
						// already have revealed pieces.
						if (pieceInventory.isFilterActive() && (pieceInventory.getVisibleItemsCount() == 0) && pieceInventory.getHiddenItemsCount() > 0) {
							pieceInventory.setBoundingBoxInventoryFilter(null);
						}
					}
					inventoryCountPending = false;
				}
			}, 1000);
		}
	}

	private boolean onPuzzleCompleted(long durationMs, boolean showStars) {
		boolean puzzleCompleteEventConsumed = false;

		// Completion is accepted only when the inventory is empty; otherwise the board's
		// completion signal counts as progress and only the interstitial check runs.
		if (pieceInventory.getAllItemsCount() == 0)
		{
			Utility.logDebug("PuzzlePlayActivity", "onPuzzleBoardViewCompleted");
			puzzleCompleteEventConsumed = true;
			if (zoomableLayout != null) {
				zoomableLayout.resetZoom();
			}

			if (previewWindow != null) {
				previewWindow.hide();
			}

			// Without these views the method still returns true, having already reset the zoom and
			// hidden the preview.
			if (completionView == null || puzzleBoard == null || completionHolder == null || nextPuzzleView == null) {
				return puzzleCompleteEventConsumed;
			}

			try {
				if (pieceInventory != null) {
					int outerCount = puzzleBoard.getItemCount();
					int innerCount = puzzleBoard.getItemInnerCount();
					int inventoryOuterCount = pieceInventory.getAllItemsCount();
					int inventoryInnerCount = pieceInventory.getAllInnerItemsCount();
					String docMessage = " b:" + innerCount + "->" + outerCount + " i:" + inventoryInnerCount + "->" + inventoryOuterCount + " t:" + pieceCount;
					Utility.logDebug("PuzzlePlayActivity", docMessage);
					// Compares inner counts from the board and the inventory against the built
					// piece count, e.g. 98 + 0 against 100 is logged as a mismatch.
					if ((innerCount + inventoryInnerCount) != pieceCount) {
						// report the mismatch only once per drag container
						if (!dragContainer.allowDrag) {
							dragContainer.allowDrag = true;
							logEvent("game_error", "completed_mismatch", "mismatch" + docMessage);
							Utility.logError("PuzzlePlayActivity", docMessage, new Exception("PuzzlePlayActivity -> onPuzzleBoardViewCompleted"));
						}
					}
				}
			} catch (Exception e) {Utility.getExceptionMessage(e);}

			// A completed board normally holds one item; any higher count is reported with the
			// device model and piece count.
			if (puzzleBoard.getItemCount() > 1) {
				Utility.logDebug("PuzzlePlayActivity", "onPuzzleBoardViewCompleted - > hasMoreThanOnePiece -> " + puzzleBoard.getItemCount());
				logEvent("game_error", "completed_more_pieces", "cnt: " + puzzleBoard.getItemCount() + " " + Utility.getDeviceModel() + " t:" + pieceCount);
			}

			puzzleBoard.pauseGame();
			Bitmap b = null;
			// The bitmap of the single remaining board item is passed to the completion view when
			// it exists and is not recycled; otherwise null is passed.
			if (puzzleBoard.getItemCount() == 1) {
				PuzzlePiece pp = puzzleBoard.getItem(0);
				if (pp != null && pp.getBitmap() != null && !pp.getBitmap().isRecycled()) {
					b = pp.getBitmap();
				}
			}

			completionHolder.setVisibility(View.VISIBLE);
			// The board's play duration is divided by 1000 before being passed on, as is done in
			// logGamePlayFinish.
			completionView.showCompletion(durationMs, showStars, puzzleId, metaDataPath, puzzleImagePath, b, coinAward, starAward, puzzleBoard.getGamePlayDuration() / 1000, pieceCount, rotationEnabled);
			logGamePlayFinish();
			showCompletedImageInfo();
			completed = true;
			if (!Utility.isLowMemoryDevice()) {
				// Up to 25 suggested puzzles appear 2300 ms after the completion delay; low-memory
				// devices skip this view.
				nextPuzzleView.show(durationMs + 2300, PuzzleListDatabase.getInstance(this).getSuggestedItems(puzzleId, 25), false, -1);
			}
			// The finished puzzle's saved game is removed without updateSignals.
			deleteActiveHistory(false);
		}
		else
		{
			Utility.logDebug("PuzzlePlayActivity", "onPuzzleBoardViewCompleted -> itemsLeftInInventory -> " + pieceInventory.getAllItemsCount());
			maybeShowInterstitialAd();
		}

		return puzzleCompleteEventConsumed;
	}

	private void onSaveRequested(boolean logRequest) {
		// Saving needs both views, a finished load and an unfinished puzzle.
		if (puzzleBoard != null && pieceInventory != null && !loading && !completed) {
			int outerCount = puzzleBoard.getItemCount();
			int innerCount = pieceInventory.getAllItemsCount();
			// Saves only when more than one item remains across board and inventory; e.g. 1 board
			// item and 0 inventory items is not saved.
			if ((outerCount + innerCount) > 1) {
				Utility.logDebug("PuzzlePlayActivity", "onPuzzleBoardViewSaveRequest -> " + logRequest);
				// When the inventory is empty and the board holds pieces including an unlocked
				// one, this save is skipped and only logged.
				boolean hasUnlockedPieces = outerCount > 0 && innerCount == 0 && puzzleBoard.hasUnlockedPiece();
				if(hasUnlockedPieces) {
					Utility.logDebug("PuzzlePlayActivity", "saving_state -> hasUnlockedItem -> " + puzzleBoard.getItemCount());
				} else {
					saveActiveHistory(logRequest);
				}
				maybeShowInterstitialAd();
			} else {
				if (logRequest) {
					Utility.logDebug("PuzzlePlayActivity", "onPuzzleBoardViewSaveRequest -> used to deleteActiveHistory!");
				}
			}
		}
	}

	private void onHomeMenuClicked() {
		if(speechBubble != null) {
			speechBubble.hide(false, false);
		}
		// Swaps the home button icon before the game menu highlights it; any speech bubble is
		// hidden first.
		btnHomeMenu.setImageDrawableResource(R.drawable.ic_puzzle_piece_crown_cut_out_alt);
		gameMenuFragment.highlightButton(btnHomeMenu);
	}

	private void onOptionsMenuClicked() {
		if(speechBubble != null) {
			speechBubble.hide(false, false);
		}
		// Hides the speech bubble, resets the options button icon and opens the options menu from
		// that button.
		btnOptionsMenu.setImageDrawableResource(R.drawable.ic_menu_white_48dp);
		optionsMenuFragment.showFrom(btnOptionsMenu);
	}

	private void onPreviewClosed() {
		if(optionsMenuFragment != null) {
			// Closing the preview also hides the options menu, then routes through
			// showPreviewImage, whose visibility check decides what happens next.
			optionsMenuFragment.hideMenu();
		}
		showPreviewImage();
	}

	private void parsePuzzleMetadata(String puzzleItemJson) {
		if(puzzleItemJson != null) {
			try {
				// Parse failures are logged and leave the defaults in place: not a mystery, with
				// empty artist and description.
				JSONObject meta = new JSONObject(puzzleItemJson);
				ShopItem thisItem = ShopItem.fromJson(meta);
				if (thisItem != null) {
					isMystery = thisItem.checkMystery();
					artistName = thisItem.getArtist();
					puzzleDescription = thisItem.getDesc();
				}
			} catch (Exception e) {Utility.getExceptionMessage(e);}
		}
	}

	private void showImageInfo() {
		try
		{
			imageInfoHolder.setVisibility(View.GONE);
			String desc = puzzleDescription;
			String ur = artistName;

			// Shows the description panel only when the description is longer than 10 characters
			// and the puzzle is not a mystery; the artist line needs more than 5 characters.
			if (desc == null || desc.length() <= 10 || isMystery) {
				return;
			}
			imageDescLabel.setText(desc);
			if (ur != null && ur.length() > 5) {
				imageArtistLabel.setText("By: " + ur);
			}
			imageInfoHolder.setVisibility(View.VISIBLE);
		} catch (Exception e) {Utility.getExceptionMessage(e);}
	}

	private void showCompletedImageInfo() {
		try
		{
			imageInfoAltHolder.setVisibility(View.GONE);
			String desc = puzzleDescription;
			String ur = artistName;

			// Unlike showImageInfo, the completion variant also shows the description for mystery
			// puzzles, fading it in over 500 ms; tapping the panel hides it.
			if (desc == null || desc.length() <= 10) {
				return;
			}
			imageDescAltLabel.setText(desc);
			if (ur != null && ur.length() > 5) {
				imageArtistAltLabel.setText("By: " + ur);
			}
			AlphaAnimation fadeInAnimation = new AlphaAnimation(0, 1);
			fadeInAnimation.setDuration(500);
			imageInfoAltHolder.setVisibility(View.VISIBLE);
			imageInfoAltHolder.startAnimation(fadeInAnimation);
			imageInfoAltHolder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					trackUserAction(0, "button_click");
					imageInfoAltHolder.setVisibility(View.GONE);
				}
			});
		} catch (Exception e) {Utility.getExceptionMessage(e);}
	}

	private void toggleMagicZoom() {
		// Turning magic zoom on shows a longer 7500 ms toast and filters nothing until the next
		// zoom change; turning it off clears the filter so every inventory piece shows.
		if(!magicZoomOn) {
			magicZoomOn = true;
			showToastResIdFor(R.string.magic_zoom_enabled, 7500);
		} else {
			magicZoomOn = false;
			if(pieceInventory != null) {
				pieceInventory.setBoundingBoxInventoryFilter(null);
			}
			showToastResId(R.string.magic_zoom_disabled);
		}
		logEvent("game_options", "magic_zoom", String.valueOf(magicZoomOn));
	}
	private void toggleEdgeFilter() {
		if(pieceInventory != null) {
			Utility.logInfo("PuzzlePlayActivity", "doMenuEdgeFilterToggle -> current state: " + pieceInventory.isEdgeFilterActive());
			// Switching the edge filter on happens only when edge pieces remain; otherwise the
			// click changes nothing. The button icon tracks the new state.
			if(pieceInventory.isEdgeFilterActive()) {
				pieceInventory.setEdgeFilter(false, true);
				btnEdgeFilter.setImageDrawableResource(R.drawable.ic_extension_white_48dp);
			} else {
				if(pieceInventory.getEdgeItemsCount() > 0) {
					pieceInventory.setEdgeFilter(true, true);
					btnEdgeFilter.setImageDrawableResource(R.drawable.ic_extension_edge_white_48dp);
				}
			}
		}
	}
	private void autoPlay() {
		if(puzzleBoard != null && pieceInventory != null) {
			// Moves every inventory piece onto the board within the current zoom area, then runs
			// the board's random moves on a worker thread, giving it the main handler.
			puzzleBoard.importPieces(pieceInventory.collectPieces(), zoomableLayout.getArea(), leftHanded);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						puzzleBoard.playRandomMoves(handler, false);
					} catch (Exception e) {e.printStackTrace();}
				}
			}).start();
		}
	}

	private void scatterPieces() {
		if(puzzleBoard != null && pieceInventory != null) {
			// Moves every inventory piece onto the board within the current zoom area.
			puzzleBoard.importPieces(pieceInventory.collectPieces(), zoomableLayout.getArea(), leftHanded);
		}
	}



	private void showBackgroundDialog() {
		if(backgroundDialog != null) {
			backgroundDialog.show();
		}
	}

	private void showMusicDialog() {
		if(musicDialog != null) {
			musicDialog.show();
		}
	}

	private void showMessageDialog(String message, final Callback callback) {
		// The callback receives true when the dialog is dismissed; configure sets only the OK
		// button text and icon, with -1 for the other slots.
		messageDialog = new MessageDialog(this, true, new MessageDialog.MessageDialogListener()
		{
			@Override
			public void onDismiss()
			{
				if (callback != null) {
					callback.onResult(true);
				}
			}

			@Override
			public void onButtonClick(String buttonName)
			{
				// Once the dialog exists, a button click only dismisses it; the callback fires
				// from onDismiss.
				if(messageDialog != null) {
					messageDialog.dismiss();
				} else if (callback != null) {
					callback.onResult(true);
				}
			}
		});
		messageDialog.configure(-1, -1, -1, R.string.ok_with_space, R.drawable.ic_check_gold_48dp, -1,-1,-1,-1);
		messageDialog.setMessage(message);
		messageDialog.applyStyle();
		messageDialog.applyLayout();
		messageDialog.show();
	}

	private boolean isOnMainThread() {
		// Compares the calling thread's looper with the main looper; a thread without a looper
		// gets null and counts as off the main thread.
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public void showMessageSafely(final String message, final Callback callback)
	{
		// Dialogs must be created on the main thread, so calls from other threads are posted with
		// runOnUiThread.
		if (isOnMainThread())
		{
			showMessageDialog(message, callback);
		}
		else
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					showMessageDialog(message, callback);
				}
			});
		}
	}

	private void showToast(String message, final long durationMs) {
		// Fades the holder in over 500 ms, then fades it out over durationMs and sets it to GONE
		// when that ends. Each call starts new animations on the same holder.
		toastLabel.setText(message);
		AlphaAnimation fadeInAnimation = new AlphaAnimation(0, 1);
		fadeInAnimation.setDuration(500);
		toastHolder.startAnimation(fadeInAnimation);
		toastHolder.setVisibility(View.VISIBLE);
		Animation.AnimationListener animListener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				AlphaAnimation fadeOutAnimation = new AlphaAnimation(2.5f, 0);
				fadeOutAnimation.setDuration(durationMs);
				toastHolder.startAnimation(fadeOutAnimation);
				fadeOutAnimation.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationStart(Animation animation)
					{
					}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						toastHolder.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}
				});
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		};
		fadeInAnimation.setAnimationListener(animListener);
	}

	private int[] getContentSize() {
		int[] values = new int[]{0,0};
		try {
			// Reads the content view size only on Android P and later or on known buggy devices.
			// Otherwise, or if the content view is missing, it returns {0, 0}.
			if (Utility.isKnownBuggyDevice() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				//Android P
				View CV = this.findViewById(android.R.id.content);
				if(CV != null) {
					values[0] = CV.getWidth();
					values[1] = CV.getHeight();
				}
			}
		} catch (Exception e) {e.printStackTrace(); }
		return values;
	}

	private boolean isPanLocked() {
		if(zoomableLayout != null) {
			// Pan lock state lives in the zoomable layout; without it the board counts as
			// unlocked.
			return zoomableLayout.getPanLockState();
		}
		return false;
	}

	private void togglePanLock() {
		boolean isPanLocked = isPanLocked();
		if (!isPanLocked) {
			boolean isTutorialVisible = tutorialView != null && tutorialView.getVisibility() == View.VISIBLE;
			// The confirmation dialog is skipped while the tutorial is visible or when the user
			// opted out, and the lock is then applied directly.
			boolean showPanLockOptions = !isTutorialVisible && PreferenceStore.getInstance(this).getBoolean("showPanLockConfirmation", true);
			if(!showPanLockOptions) {
				trackUserAction(50, "button_click");
				setPanLock(true);
				btnPanLock.setImageDrawableResource(R.drawable.ic_lock_screen_white_48dp);
				showToastResIdFor(R.string.board_panning_lock_enabled, 2500);
			} else {
				// The dialog is created once and reused for later lock requests.
				if(panLockDialog == null) {
					panLockDialog = new PanLockDialog(this, true, new PanLockDialog.PanLockListener() {
						@Override
						public void onCancel() {
						}

						@Override
						public void onButtonClick(final String buttonName, final boolean isChecked) {
							if (panLockDialog != null) {
								if(buttonName.equalsIgnoreCase("Positive")) {
									setPanLock(true);
									btnPanLock.setImageDrawableResource(R.drawable.ic_lock_screen_white_48dp);
									showToastResIdFor(R.string.board_panning_lock_enabled, 2500);
									// Checking the box stores "false" for showPanLockConfirmation,
									// so later locks skip the dialog.
									PreferenceStore.getInstance(PuzzlePlayActivity.this).putString("showPanLockConfirmation", String.valueOf(!isChecked));
								}
								panLockDialog.dismiss();
							}
						}
					});
				}
				panLockDialog.show();
			}
		} else {
			// Unlocking never asks for confirmation.
			setPanLock(false);
			trackUserAction(50, "button_click");
			btnPanLock.setImageDrawableResource(R.drawable.ic_unlock_screen_white_48dp);
			showToastResIdFor(R.string.board_panning_lock_disabled, 2500);
		}
	}

	private void setPanLock(boolean lockState) {
		if (zoomableLayout != null) {
			zoomableLayout.setPanLockState(lockState);
		}
	}

	private Rect buildOuterRect(int[] layoutMetrics) {
		int boardWidth = layoutMetrics[0];
		int boardHeight = layoutMetrics[1];
		int extraRight = layoutMetrics[3];
		int offsetLeft = layoutMetrics[4];
		int offsetTop = layoutMetrics[5];
		int extraBottom = layoutMetrics[6];

		// The outer rect starts at the origin, e.g. board width 1000 plus extra right 20 plus left
		// offset 10 gives a right edge of 1030.
		Rect rect = new Rect();
		rect.left = 0;
		rect.top = 0;
		rect.right = boardWidth + extraRight + offsetLeft;
		rect.bottom = boardHeight + offsetTop + extraBottom;
		return rect;
	}

	private Rect buildInnerRect(int[] layoutMetrics) {
		int boardWidth = layoutMetrics[0];
		int boardHeight = layoutMetrics[1];
		int extraRight = layoutMetrics[3];
		int offsetLeft = layoutMetrics[4];
		int offsetTop = layoutMetrics[5];
		int extraBottom = layoutMetrics[6];

		int inCornerW = 0;
		int inCornerH = 0;
		// A corner margin is added only when the board has a left or top offset. Its height is 2
		// dp and its width follows the board's aspect ratio: if 2 dp is 6 px and the board is 1000
		// by 500, the margin is 12 by 6 px.
		if (offsetLeft > 0 || offsetTop > 0) {
			int cornerHTall = Utility.dpToPx(this, 2);
			float widthRatio = (boardWidth * 1.0f) / boardHeight;
			int cornerWTall = Math.round(widthRatio * cornerHTall);
			inCornerW = cornerWTall;
			inCornerH = cornerHTall;
		}

		Rect rect = new Rect();
		// With that margin, offsets 10 and 20 give left 22 and top 26, and right and bottom shrink
		// by 12 and 6.
		rect.left = offsetLeft + inCornerW;
		rect.top = offsetTop + inCornerH;
		rect.right = boardWidth + extraRight - inCornerW;
		rect.bottom = boardHeight + extraBottom - inCornerH;
		return rect;
	}

	/**
	 * panThreshold and zoomFilterInterval are computed on first use in onZoomChanged. Android 7.0
	 * and 7.1 get larger values, 10 dp and 1500 ms, instead of 5 dp and 500 ms.
	 */
	int panThreshold = 0;
	long zoomFilterInterval = 0;

	/**
	 * Time the inventory filter was last applied, used to throttle re-filtering.
	 */
	long lastFilterTime = 0;
	private void onZoomChanged(float zoom, int x, int y, boolean forceFilter) {
		final int SDK_VERSION = Build.VERSION.SDK_INT;

		// The drag container always receives the current scale and offset, even with magic zoom
		// off, so dragged pieces follow the zoomed board.
		dragContainer.setScaleAndOffset(zoom, x, y);
		if(magicZoomOn) {
			if(zoomScale != zoom || zoomX != x || zoomY != y) {
				float dZ = Math.abs(zoomScale - zoom);
				float dX = Math.abs(zoomX - x);
				float dY = Math.abs(zoomY - y);

				if(panThreshold == 0) {
					int pt = 5;
					if(SDK_VERSION == Build.VERSION_CODES.N || SDK_VERSION == Build.VERSION_CODES.N_MR1) {
						pt = 10;
					}
					panThreshold = Utility.dpToPx(this, pt);
				}
				if(zoomFilterInterval == 0) {
					zoomFilterInterval = 500;
					if(SDK_VERSION == Build.VERSION_CODES.N || SDK_VERSION == Build.VERSION_CODES.N_MR1) {
						zoomFilterInterval = 1500;
					}
				}
				// Re-filtering needs a pan of more than panThreshold pixels on either axis or a
				// zoom change above 0.15. E.g. with a 10 px threshold, moving 12 px qualifies,
				// while moving 8 px with zoom going from 1.0 to 1.1 does not.
				if(dX > panThreshold || dY > panThreshold || dZ > 0.15) {

					Utility.logInfo("PuzzlePlayActivity", "onZoomableLayoutScaleChanged -> " + zoom + " " + x + " " + y + " " + forceFilter);

					long currentTime = new Date().getTime();
					// A qualifying change within zoomFilterInterval of the last filter is skipped
					// unless the layout forces it, e.g. 300 ms after the last filter with a 500 ms
					// interval.
					boolean skip = (currentTime - lastFilterTime) <= zoomFilterInterval;
					if(skip && !forceFilter) {
						Utility.logInfo("PuzzlePlayActivity", "Skipped BoundingBoxFilter!!");
					} else {
						lastFilterTime = currentTime;

						zoomScale = zoom;
						zoomX = x;
						zoomY = y;

						// A zoom of 0 is excluded because the visible area is computed by dividing
						// by it.
						if (pieceInventory != null && zoom != 0) {
							if(pieceInventory.isEdgeFilterActive()) {
								btnEdgeFilter.setImageDrawableResource(R.drawable.ic_extension_edge_white_48dp);
							} else {
								btnEdgeFilter.setImageDrawableResource(R.drawable.ic_extension_white_48dp);
							}
							Rect r = new Rect();
							// The visible area is the layout size divided by zoom from the pan
							// origin, e.g. width 1080 at zoom 2.0 from x = 100 spans 100 to 640.
							r.set(x, y, (int) (x + (zoomableLayout.getWidth() / zoom)), (int) (y + (zoomableLayout.getHeight() / zoom)));
							pieceInventory.setBoundingBoxInventoryFilter(r);
						}
						lastFilterTime = currentTime;
					}
				}
				// The preview's box tracks every change, including those below the thresholds or
				// skipped by the interval.
				if(previewWindow != null) {
					Rect r = buildZoomBoundingBox(x,y,zoom);
					previewWindow.setZoomBoundingBox(r);
				}
			}
		}
	}

	private Rect buildZoomBoundingBox(int zoomX, int zoomY, float zoomScale) {
		Rect boundingBox = new Rect();
		try {
			int left = zoomX;
			int top = zoomY;
			// Same area as the inventory filter but rounded, e.g. width 1080 at zoom 3.0 from x =
			// 0 gives right edge 360.
			int right = Math.round(left + (zoomableLayout.getWidth() / zoomScale));
			int bottom = Math.round(top + (zoomableLayout.getHeight() / zoomScale));
			boundingBox.set(left, top, right, bottom);
		} catch (Exception e) {Utility.getExceptionMessage(e);}
		return boundingBox;
	}

	private void refreshPanLockIcon() {
		if(btnPanLock != null) {
			long currentTime = new Date().getTime();
			// Called at the end of each zoom gesture; the icon is redrawn at most once per second.
			if(currentTime - lastLockTime > 1000) {
				lastLockTime = new Date().getTime();
				btnPanLock.setImageDrawableResource(isPanLocked() ? R.drawable.ic_lock_screen_white_48dp : R.drawable.ic_unlock_screen_white_48dp);
			}
		}
	}

	private void applyBackgroundTheme(BackgroundTheme theme) {
		// Applies the board and inventory images together and logs the board image name as the
		// chosen theme.
		if(puzzleBoard != null && pieceInventory != null && theme != null) {
			puzzleBoard.setBoardBackgroundImage(theme.getBoardImage());
			pieceInventory.setInventoryBackgroundImage(theme.getInventoryImage());
			logEvent("game_options", "background_theme", theme.getBoardImage());
		}
	}
	private void applyMusicTheme(String musicFile) {
		if(puzzleBoard != null) {
			// Choosing a track turns the music preference on, stops the current music and restarts
			// it 500 ms later.
			PreferenceStore.getInstance(this).putString("isInGameBackgroundMusicOn", "true");
			puzzleBoard.stopBackgroundMusic();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					puzzleBoard.startBackgroundMusic();
				}
			}, 500);
			logEvent("game_options", "background_music", musicFile);
		}
	}

	private void toggleBackgroundMusic() {
		// Starts or stops the board's music according to the stored preference, which defaults to
		// on.
		boolean isBackgroundMusicOn = PreferenceStore.getInstance(this).getBoolean("isInGameBackgroundMusicOn", true);
		if(isBackgroundMusicOn) {
			puzzleBoard.startBackgroundMusic();
		} else {
			puzzleBoard.stopBackgroundMusic();
		}
	}

	private void fadeOutBackground(long delayMs) {
		// Mystery puzzles skip the fade. Otherwise the full image is shown with alpha 225 and
		// quality argument 2, and after delayMs a cue is sent and the board image is released with
		// argument 900.
		if(puzzleBoard != null && !isMystery) {
			try
			{
				puzzleBoard.setPreviewImage(225, 2);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						try
						{
							if(puzzleBoard != null) {
								trackUserAction(0, "puzzle_background_fade_out");
								puzzleBoard.releaseBoardImage(900);
							}
						}
						catch (Exception e) {e.printStackTrace();}
					}
				}, delayMs);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void buildSanityCheckCandidate(ArrayList<PuzzlePiece> allTargetPieces, Rect displayRect, boolean rotatingPiecesOn) {
		try
		{
			JSONArray inventoryJson = pieceInventory.getRawPuzzlePiecesFromSavedState();
			JSONArray boardJson = puzzleBoard.getRawPuzzlePiecesFromSavedState();

			PuzzleSanityCheck check = new PuzzleSanityCheck(allTargetPieces, inventoryJson, boardJson);

			// Repair is attempted only when saved data exists and the check asks for repair, or on
			// every load from a known buggy device.
			if(check.hasSavedData() && (check.needsRepair() || Utility.isKnownBuggyDevice())) {

				// The repair uses the outer rect's width and height and the rotation setting.
				if(check.repair(displayRect.width(), displayRect.height(), rotatingPiecesOn)) {

					Utility.logDebug("PuzzlePlayActivity", "GOOD SanityCheck");

					JSONArray JSON_inventory = check.getInventoryPieces().toJsonArray();
					JSONArray JSON_board = check.getBoardPieces().toJsonArray();
					// If either repaired list fails to convert to JSON, nothing is written back
					// and the failure is logged.
					if(JSON_inventory == null || JSON_board == null) {
						Utility.logDebug("PuzzlePlayActivity", "BAD SanityCheck JSON");
						logEvent("game_error", "SanityCheck", "BAD JSON");
					} else {
						pieceInventory.setFixedPuzzlePiecesAndSaveState(JSON_inventory);
						puzzleBoard.setFixedPuzzlePiecesAndSaveState(JSON_board);
						logEvent("game_error", "SanityCheck", "GOOD");
					}
				} else {
					Utility.logDebug("PuzzlePlayActivity", "BAD SanityCheck");
					logEvent("game_error", "SanityCheck", "BAD");
				}

			}
		}
		catch (Exception e) {Utility.getExceptionMessage(e);}
	}

	private void logInventoryPieceSizes() {
		try
		{
			// Runs 500 ms after the build finishes, once the inventory has bound its first views.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
				try {
					if(pieceInventory != null) {

						int maxValidSize = 20;
						int maxToCheck = 10;
						int totalCounted = 0;
						int totalAnomaly = 0;
						String anomalyLog = "";

						int lastVisible = pieceInventory.getVisibleItemsCount() - 1;
						if(lastVisible >= 0) {
							for (int i = 0; i <= lastVisible; i++) {
								// Checks at most 10 visible pieces, starting from the first.
								if(totalCounted >= maxToCheck) {
									break;
								}
								PuzzlePiece pp = pieceInventory.getAdapter().getItems().get(i);
								int piece_w = pp.getWidth();
								int bitmap_w = -1;
								if(pp.getBitmap() != null) {
									bitmap_w = pp.getBitmap().getWidth();
								}
								// Only positions with a bound PieceViewHolder are measured and
								// counted toward the 10.
								RecyclerView.ViewHolder VH = pieceInventory.findViewHolderForAdapterPosition(i);
								if (VH != null && VH instanceof PieceViewHolder) {
									int baseWidth = ((PieceViewHolder)VH).getImageView().getWidth();
									// A piece is an anomaly if its width, its bitmap width (-1
									// when there is no bitmap) or its holder's image width is
									// under 20 px.
									if (piece_w < maxValidSize || bitmap_w < maxValidSize || baseWidth < maxValidSize) {
										totalAnomaly += 1;
										// The first anomaly is sent as an event right away; later
										// ones are only appended, and the whole string is logged
										// once as an error after the loop.
										if(totalAnomaly == 1) {
											anomalyLog =
													"i" + piece_w + " b" + bitmap_w + " vh" + baseWidth
													+ " l" + lastVisible + " " +
														Utility.getDeviceModel() + " " + Utility.getAndroidVersion();

											Utility.logDebug("PuzzlePlayActivity", anomalyLog + " id:" + pp.getId());
											logEvent("game_error", "PIECE_SIZE_ERROR", anomalyLog);

										} else {
											anomalyLog +=
													" i" + piece_w + " b" + bitmap_w + " vh" + baseWidth
													+ " l" + lastVisible + " " +
											Utility.getDeviceModel() + " " + Utility.getAndroidVersion();
										}
									}
									Utility.logInfo("PuzzlePlayActivity", "w:" + piece_w + " bw:" + bitmap_w + " vhw:" + baseWidth + " l:" + lastVisible + " id:" + pp.getId());

									totalCounted += 1;
								}
							}
						}
						if(anomalyLog.length() > 0) {
							Utility.logError("PuzzlePlayActivity", anomalyLog, new Exception("PuzzlePlayActivity -> logInventoryPieceSizes"));
						}
					}
				} catch (Exception e) {Utility.getExceptionMessage(e);}
				}
			}, 500);
		} catch (Exception e) {Utility.getExceptionMessage(e);}
	}

	private void doBuildPuzzlePieces(Rect outerRect, Rect innerRect, final Callback callback) {

		// Runs on the worker thread from buildPuzzlePiecesAsync; empty metadata or image paths
		// fall to the IllegalArgumentException at the end.
		if (metaDataPath.length() > 0 && puzzleImagePath.length() > 0)
		{
			// fromHistory is recomputed from whether the inventory or the board has saved state,
			// whatever the intent said.
			if(pieceInventory.hasInventoryState() || puzzleBoard.hasSavedState()) {
				fromHistory = true;
			} else {
				fromHistory = false;
			}
			if (!fromHistory) {
				// A fresh game first removes any leftover saved game and paused entry for this
				// puzzle.
				deleteActiveHistory(false);
			}

			// Rotation is passed to the builder only for a fresh game; restored games build with
			// false.
			ArrayList<PuzzlePiece> allTargetPieces = PuzzleBuilder.buildPuzzlePieces(this, metaDataPath, puzzleImagePath, outerRect, innerRect, true,
					fromHistory ? false : rotationEnabled);
			pieceCount = allTargetPieces.size();

			// Each loading check lets onDestroy stop the build between steps.
			if(!loading) {
				return;
			}

			if (fromHistory) {
				// The saved state is checked and possibly repaired before the inventory and the
				// board read it.
				buildSanityCheckCandidate(allTargetPieces, outerRect, rotationEnabled);

				int[] inventoryCounts = pieceInventory.countMatches(allTargetPieces, this);

				if(!loading) {
					return;
				}

				int[] boardCounts = puzzleBoard.loadSavedState(allTargetPieces);

				// Index 0 of each count array is summed as inner pieces and index 1 as total
				// pieces.
				int innerCount = inventoryCounts[0] + boardCounts[0];
				int totalCount = inventoryCounts[1] + boardCounts[1];

				if(!loading) {
					return;
				}

				// With no inner piece matched, the history is treated as absent: it is deleted and
				// the code falls through to a fresh load.
				if(innerCount < 1) {
					Utility.logDebug("PuzzlePlayActivity", "doBuildPuzzlePieces load from history request but no history found!");
					deleteActiveHistory(false);
				} else {
					String docMessage = String.valueOf(pieceCount) + "-" + String.valueOf(totalCount) +
							"(" + "i:" + inventoryCounts[1] + ",b:" + boardCounts[1] + ")";

					// If fewer pieces were restored than built, every built piece found on neither
					// the board nor the inventory is added at inventory position 0, e.g. 97
					// restored of 100 adds 3.
					if(totalCount < pieceCount) {
						int extraCount = 0;

						for(PuzzlePiece pp : allTargetPieces) {
							if(!puzzleBoard.containsPiece(pp)) {
								if(!pieceInventory.isPieceInInventory(pp)) {
									extraCount += 1;
									pieceInventory.addPiece(0, pp, true, false);
								}
							}
						}
						docMessage = docMessage + "+" + String.valueOf(extraCount);
						Utility.logDebug("PuzzlePlayActivity", "Inner pieces less than total " + docMessage);
						logEvent("game_error", "loaded_less_pieces", docMessage);
					} else if (totalCount > pieceCount) {
						int extraCount = 0;
						int lastVisible = pieceInventory.getVisibleItemsCount() - 1;
						if(lastVisible >= 0) {
							// If more were restored than built, visible inventory pieces the board
							// also holds are removed, walking backwards so removals do not shift
							// positions still to visit.
							for (int i = lastVisible; i >= 0; i--) {
								PuzzlePiece pp = pieceInventory.getAdapter().getItems().get(i);
								if (puzzleBoard.containsPiece(pp)) {
									extraCount += 1;
									pieceInventory.getAdapter().removeItem(i,true);
								}
							}
						}
						docMessage = docMessage + "-" + String.valueOf(extraCount);
						Utility.logDebug("PuzzlePlayActivity", "Inner pieces more than total " + docMessage);
						logEvent("game_error", "loaded_more_pieces", docMessage);
					}

					if(!loading) {
						return;
					}

					if(callback != null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								callback.onResult(true);
							}
						});
					}
					// A successful restore returns here, skipping the fresh load below.
					return;
				}
			}

			if(!loading) {
				return;
			}

			// Fresh game: every built piece goes into the inventory and the board starts empty.
			pieceInventory.loadItems(allTargetPieces, this);
			puzzleBoard.setItems(new ArrayList<PuzzlePiece>());

			if(callback != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onResult(true);
					}
				});
			}
		}
		else {
			throw new IllegalArgumentException();
		}
	}

	public static void deleteAllPuzzleData(Context theContext,
							  String metaDataPath, boolean fromHistory,
							  String puzzleId) {
		// Deletes the board state, the inventory pieces and the paused entry, passing true as the
		// last removePaused argument.
		PuzzleBoardView.deleteSavedStateFor(theContext, metaDataPath, fromHistory, puzzleId);
		PuzzlePieceInventory.deleteSavedPieces(theContext, metaDataPath, fromHistory, puzzleId);
		PuzzleListDatabase.getInstance(theContext).removePaused(puzzleId, metaDataPath, fromHistory, false, true);
	}

	/**
	 * Removes the saved game of a puzzle, as deleteAllPuzzleData does, but keeps its picture for
	 * the next game.
	 */
	public static void deleteSavedPuzzle(Context theContext,
							  String metaDataPath, boolean fromHistory,
							  String puzzleId) {
		PuzzleBoardView.deleteSavedStateFor(theContext, metaDataPath, fromHistory, puzzleId);
		PuzzlePieceInventory.deleteSavedPieces(theContext, metaDataPath, fromHistory, puzzleId);
		PuzzleListDatabase.getInstance(theContext).removePaused(puzzleId, metaDataPath, fromHistory, false, false);
	}

	public static boolean hasSavedPuzzle(Context theContext,
									   String metaDataPath, boolean fromHistory,
									   String puzzleId) {
		// True when either the board or the inventory has saved data for the puzzle.
		return  PuzzleBoardView.hasSavedStateFor(theContext, metaDataPath, fromHistory, puzzleId) ||
				PuzzlePieceInventory.hasSavedPieces(theContext, metaDataPath, fromHistory, puzzleId);
	}

	private void checkProgressSaved() {
		try
		{
			if(puzzleBoard != null && pieceInventory != null && !loading && !completed) {
				// Only checked when the board holds pieces and more than one item remains in
				// total; the puzzle's paused entry is the proof that progress was saved.
				if(puzzleBoard.getItemCount() > 0 && (puzzleBoard.getItemCount() + pieceInventory.getAllItemsCount()) > 1) {
					if (PuzzleListDatabase.getInstance(this).isPaused(puzzleId,metaDataPath,rotationEnabled)) {
						Utility.logInfo("PuzzlePlayActivity", "We are good! game progress is saved!");
					} else {
						Utility.logDebug("PuzzlePlayActivity", "Progress is NOT saved! b: " + puzzleBoard.getItemCount() + ", " + puzzleBoard.isModified() + " i: " + pieceInventory.getAllItemsCount() + ", " + pieceInventory.hasPendingPieces());
						// Without a paused entry, a save is forced only if the board is modified
						// or the inventory has pending pieces; then the entry is looked up again
						// and its absence is reported.
						if(puzzleBoard.isModified() || pieceInventory.hasPendingPieces()) {
							onSaveRequested(true);
						}
						if (PuzzleListDatabase.getInstance(this).isPaused(puzzleId,metaDataPath,rotationEnabled)) {
							Utility.logDebug("PuzzlePlayActivity", "Progress data is NOW available");
						} else {
							Utility.logDebug("PuzzlePlayActivity", "Progress data is NOT available");
							String docMessage = "Progress is NOT saved! b: " + puzzleBoard.getItemCount() + ", " + puzzleBoard.isModified() + " i: " + pieceInventory.getAllItemsCount() + ", " + pieceInventory.hasPendingPieces();
							logEvent("game_error", "doEndGameSanityChecks", docMessage);
							Utility.logError("PuzzlePlayActivity",docMessage, new Exception("PuzzlePlayActivity -> doEndGameSanityChecks"));
						}
						Utility.logDebug("PuzzlePlayActivity", "Progress is NOT saved! b: " + puzzleBoard.getItemCount() + ", " + puzzleBoard.isModified() + " i: " + pieceInventory.getAllItemsCount() + ", " + pieceInventory.hasPendingPieces());
					}
				}
			} else if(puzzleBoard != null && pieceInventory != null && !loading && completed) {
				// A completed puzzle should have no paused entry, so any leftover one is deleted
				// with updateSignals.
				if (PuzzleListDatabase.getInstance(this).isPaused(puzzleId,metaDataPath,rotationEnabled)) {
					Utility.logDebug("PuzzlePlayActivity", "Progress data is still available for a completed puzzle!");
					deleteActiveHistory(true);
				}
			}
		}
		catch (Exception e) {e.printStackTrace();
		}
	}

	private void deleteActiveHistory(boolean updateSignals) {
		// Both views are needed, since the inventory and the board each clear their own saved
		// state before the paused entry is removed.
		if(puzzleBoard == null || pieceInventory == null) {
			return;
		}
		Utility.logDebug("PuzzlePlayActivity", "deleteActiveHistory -> " + updateSignals);
		pieceInventory.clearInventoryState();
		puzzleBoard.deleteSavedState();
		PuzzleListDatabase.getInstance(this).removePaused(puzzleId,metaDataPath,rotationEnabled, false, updateSignals);
	}

	private void saveActiveHistory(boolean updateSignals) {
		long dStart = new Date().getTime();
		if((puzzleBoard != null && pieceInventory != null)) {
			// Both views save first; the paused entry is written only if at least one of them then
			// reports saved state.
			pieceInventory.saveState();
			puzzleBoard.saveCurrentState();
			if(puzzleBoard.hasSavedState() || pieceInventory.hasInventoryState()) {
				try {
					int allCount = puzzleBoard.getItemCount() + pieceInventory.getAllItemsCount();
					int progress = 0;
					if(pieceCount > 0 && allCount <= pieceCount) {
						// Progress counts remaining items minus one as unfinished: e.g. 100 pieces
						// with 40 items left gives 100 × 59 / 100 = 59. The result is clamped to
						// 1–99, and stays 0 if more items remain than pieces were built.
						progress = (int) (100.0f * 1.0f * (Math.max(pieceCount - allCount - 1, 0)) / pieceCount * 1.0f);
						if (progress > 99) {
							progress = 99;
						}
						if (progress < 1) {
							progress = 1;
						}
					}

					// If no ShopItem can be built from the game state, the saved game is deleted,
					// but only when updateSignals is true.
					ShopItem si = ShopItem.fromGameState(puzzleItemJson, true, rotationEnabled, metaDataPath, progress);
					if(si != null) {
						PuzzleListDatabase.getInstance(this).addPaused(si, updateSignals);
					} else {
						Utility.logDebug("PuzzlePlayActivity", "saveActiveHistory -> deleteActiveHistory -> NoPuzzleListSectionItem");
						if (updateSignals) {
							deleteActiveHistory(true);
						}
					}
				} catch (Exception e) {Utility.getExceptionMessage(e);}
			} else {
				Utility.logDebug("PuzzlePlayActivity", "saveActiveHistory -> deleteActiveHistory -> NoSavedState");
				if(updateSignals) {
					deleteActiveHistory(true);
				}
			}
		}
		long dEnd = new Date().getTime();
		// Logs how many milliseconds the save took.
		Utility.logInfo("PuzzlePlayActivity", "saveActiveHistory -> " + (dEnd - dStart));
	}

	private void logGamePlayFinish() {
		try {
			Bundle bundle = new Bundle();
			bundle.putBoolean("history", fromHistory);
			bundle.putBoolean("rotating", rotationEnabled);
			bundle.putString("puzzle_id", puzzleId);
			bundle.putString("puzzle_cut", metaDataPath);
			bundle.putInt("piece_count", pieceCount);
			bundle.putInt("award_coins", coinAward);
			bundle.putInt("award_stars", starAward);
			bundle.putBoolean("isMystery", isMystery);
			// Play duration is divided by 1000, as for the completion view.
			bundle.putLong("game_duration",puzzleBoard.getGamePlayDuration() / 1000);
			bundle.putBoolean("leftHandedUI", leftHanded);
			bundle.putBoolean("reward_booster", PreferenceStore.getInstance(this).getBoolean("hasActiveRewardBooster", false));
			Utility.logEventWithBundle(getApplicationContext(), "game_play_finish", bundle);
		} catch (Exception e) {Utility.getExceptionMessage(e);}
	}

	/**
	 * Sends the same puzzle fields as logGamePlayFinish, without the play duration, when a new or
	 * restored game starts.
	 */
	private void logGamePlayStart() {
		try {
			Bundle bundle = new Bundle();
			bundle.putBoolean("history", fromHistory);
			bundle.putBoolean("rotating", rotationEnabled);
			bundle.putString("puzzle_id", puzzleId);
			bundle.putString("puzzle_cut", metaDataPath);
			bundle.putInt("piece_count", pieceCount);
			bundle.putInt("award_coins", coinAward);
			bundle.putInt("award_stars", starAward);
			bundle.putBoolean("isMystery", isMystery);
			bundle.putBoolean("leftHandedUI", leftHanded);
			bundle.putBoolean("reward_booster", PreferenceStore.getInstance(this).getBoolean("hasActiveRewardBooster", false));
			Utility.logEventWithBundle(getApplicationContext(), "game_play_start", bundle);
		} catch (Exception e) {Utility.getExceptionMessage(e);}
	}

}
