/*
 * A horizontal bar that slides up to offer further puzzles from a play or category screen. show()
 * records the rotation and animation settings, builds the list adapter and the config dialog, then
 * reveals the bar now or after a delay. A cell tap reaches onPlay, which may open the dialog.
 * Starting a puzzle from the dialog launches TransientPuzzlePlayActivity and finishes the host
 * activity. All delayed work is posted on one Handler, so cancelPendingActions can drop it
 * together. show() must run before any cell tap, because showDialogFor uses the dialog that show()
 * creates.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;

import app.jigsaw.shared.core.media.AnalyticsTracker;

import puzzle.list.PuzzleListSection;
import puzzle.list.ShopItem;

import java.util.List;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleCategoryActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayActivity;
import tek.games.net.jigsawpuzzle.ui.activities.TransientPuzzlePlayActivity;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.PuzzleConfigDialog;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.PuzzleListAdapter;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.PuzzleListListener;

public class NextPuzzleToPlayView extends LinearLayout implements PuzzleListListener {
    //-----------------------------------------------------------------
    // VIEW
    //-----------------------------------------------------------------

    private CompositeButton closeButton;
    private RecyclerView puzzlesList;
    private LinearLayoutManager layoutManager;
    private PuzzleListAdapter adapter;
    private PuzzleConfigDialog nextPuzzleDialog;
    /**
     * This one Handler carries both the delayed reveal and the delayed launch, so clearing it
     * cancels both.
     */
    private final Handler handler = new Handler();
    /**
     * Captured by show() and handed to the dialog when createDialog runs; changing it afterwards
     * does not affect a dialog that already exists.
     */
    private boolean rotationEnabled = false;
    /**
     * Starts at -1. Only a value above 0 overrides the duration in the slide animations, so 0 or a
     * negative value keeps the resource's own timing.
     */
    private long animationDuration = -1;

    //-----------------------------------------------------------------
    // CONTRUCTOR
    //-----------------------------------------------------------------

    public NextPuzzleToPlayView(Context context, AttributeSet attrs)
    {
        // Passes defStyle 0 so both constructors end in initView and inflate the same layout.
        this(context, attrs, 0);
    }

    public NextPuzzleToPlayView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView(context);
    }

    //-----------------------------------------------------------------
    // EVENT LOGGING
    //-----------------------------------------------------------------

    private void trackEvent(String eventName, String action)
    {
        // Every event is logged under the given name with the detail in the "action" bundle entry,
        // so bar events share "common_menu" and differ only by action.
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        app.util.Utility.logEventWithBundle(this.getContext(), eventName, bundle);
    }

    //-----------------------------------------------------------------
    // INIT METHODS
    //-----------------------------------------------------------------

    private void createDialog()
    {
        // Builds a new dialog on every show() call, bound to the current rotationEnabled value.
        // Its start listener packs the chosen puzzle, paths, UUID and awards into intent extras,
        // then posts the launch on handler.
        nextPuzzleDialog = new PuzzleConfigDialog(
            this.getContext(),
            new PuzzleConfigDialog.PuzzleActionListener()
            {
                @Override
                public void onStartPuzzle(ShopItem selectedPuzzle, boolean fromHistory, boolean rotationEnabled, String metaPath, String imagePath, String puzzleUUID, int coinAward, int starAward)
                {
                    try
                    {
                        // The rotationEnabled extra comes from the listener parameter, which
                        // shadows the field, so the launch uses the value the dialog reports.
                        Intent intent = new Intent(NextPuzzleToPlayView.this.getContext(), TransientPuzzlePlayActivity.class);
                        intent.putExtra("puzzleItem", selectedPuzzle.toJsonString());
                        intent.putExtra("fromHistory", fromHistory);
                        intent.putExtra("rotationEnabled", rotationEnabled);
                        intent.putExtra("puzzleUUID", puzzleUUID);
                        intent.putExtra("metaDataPath", metaPath);
                        intent.putExtra("puzzleImagePath", imagePath);
                        intent.putExtra("puzzleCoinAward", coinAward);
                        intent.putExtra("puzzleStarAward", starAward);

                        // The launch runs 300 ms later; because it is posted on handler, calling
                        // cancelPendingActions before then discards it.
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    // Only these two host activity types launch the puzzle. In any
                                    // other context the runnable does nothing and the dialog stays
                                    // open. The two branches differ only in the tracked action.
                                    if (NextPuzzleToPlayView.this.getContext() instanceof PuzzlePlayActivity) {
                                        trackEvent("common_menu", "used_next_game_bar");
                                        // Clears any other queued runnables and Glide's memory
                                        // cache before the host is left.
                                        cancelPendingActions();
                                        PuzzlePlayActivity activity = (PuzzlePlayActivity) NextPuzzleToPlayView.this.getContext();
                                        activity.startActivity(intent);
                                        activity.overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
                                        // The host activity is finished after the transition, so
                                        // the new puzzle screen replaces it rather than stacking
                                        // on top.
                                        ActivityCompat.finishAfterTransition(activity);
                                        nextPuzzleDialog.close(false);
                                    }
                                    else if (NextPuzzleToPlayView.this.getContext() instanceof PuzzleCategoryActivity) {
                                        trackEvent("common_menu", "used_other_game_bar");
                                        cancelPendingActions();
                                        PuzzleCategoryActivity activity = (PuzzleCategoryActivity) NextPuzzleToPlayView.this.getContext();
                                        activity.startActivity(intent);
                                        activity.overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
                                        ActivityCompat.finishAfterTransition(activity);
                                        nextPuzzleDialog.close(false);
                                    }
                                }
                                catch (Exception exc)
                                {
                                    app.util.Utility.getExceptionMessage(exc);
                                }
                            }
                        }, 300);
                    }
                    catch (Exception exc)
                    {
                        app.util.Utility.getExceptionMessage(exc);
                    }
                }

                @Override
                public void onDismissed()
                {
                    //Do nothing
                }
            },
            rotationEnabled
        );
    }

    /**
     * Sizes each cell from the bar height and the mask ratio as width = round(height / ratio). For
     * example, a height of 120 and a ratio of 1.5 give a width of 80. This view is passed as the
     * PuzzleListListener, so cell taps arrive at onPlay. A thrown exception is only logged, and
     * the list keeps whatever adapter it had.
     */
    private void setupList(List<ShopItem> puzzlesToPlay)
    {
        try
        {
            layoutManager = new LinearLayoutManager(
                this.getContext(),
                LinearLayoutManager.HORIZONTAL,
                false
            );
            // The RecyclerView's own size does not depend on its contents, so item changes need no
            // relayout of the list itself.
            puzzlesList.setHasFixedSize(true);
            puzzlesList.setLayoutManager(layoutManager);
            float maskRatio = this.getResources().getDimension(R.dimen.puzzle_mask_aspect_ratio);
            int cellsListHeight = (int) this.getResources().getDimension(R.dimen.puzzle_next_to_play_height_dp);
            int cellsListWidth = Math.round(cellsListHeight / maskRatio);
            adapter = new PuzzleListAdapter(
                puzzlesToPlay,
                cellsListWidth,
                cellsListHeight,
                this.getContext(),
                NextPuzzleToPlayView.this
            );
            puzzlesList.setAdapter(adapter);
        }
        catch (Exception exc)
        {
            app.util.Utility.getExceptionMessage(exc);
        }
    }

    //-----------------------------------------------------------------
    // VISBILITY METHODS
    //-----------------------------------------------------------------

    private void showWithAnimation()
    {
        try
        {
            // The bar acts only while GONE. Once set VISIBLE, further calls do nothing, which
            // keeps a delayed reveal from replaying the slide-up.
            if (this.getVisibility() == GONE)
            {
                trackEvent("common_menu", "show_next_game_bar");
                this.setVisibility(VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(this.getContext(), R.anim.slide_up);
                animation.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                        //Do nothing
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {
                        //Do nothing
                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        // The "dialog_open" cue is handed to trackDelayedEvent with a 25 ms delay,
                        // only after the slide-up finishes.
                        trackDelayedEvent(25, "dialog_open");
                    }
                });
                if (animationDuration > 0)
                    animation.setDuration(animationDuration);
                this.startAnimation(animation);
            }
        }
        catch (Exception exc)
        {
            app.util.Utility.getExceptionMessage(exc);
        }
    }
    /**
     * Passes the cue and delay straight to AnalyticsTracker's playSound.
     */
    private void trackDelayedEvent(long delayMs, String cue)
    {
        AnalyticsTracker.getInstance(this.getContext()).playSound(cue, delayMs);
    }

    /**
     * Relies on createDialog having run; show() builds the dialog before the bar can become
     * visible and receive taps.
     */
    private void showDialogFor(ShopItem puzzle)
    {
        nextPuzzleDialog.bindPuzzle(puzzle);
        nextPuzzleDialog.show();
    }

    //-----------------------------------------------------------------
    // PUBLIC METHODS
    //-----------------------------------------------------------------

    public void cancelPendingActions()
    {
        // Passing null removes every pending runnable and message on this handler, which covers
        // both the delayed reveal and a pending launch.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        Glide.get(this.getContext()).clearMemory();
    }

    /**
     * Does nothing unless the bar is VISIBLE. A close-button hide plays the slide-down and sets
     * GONE only when that animation ends, so the bar stays VISIBLE while it slides; any other hide
     * sets GONE at once.
     */
    public void hideWithAnimation(boolean closedWithButton)
    {
        try
        {
            if (this.getVisibility() == VISIBLE)
            {
                if (closedWithButton)
                {
                    trackDelayedEvent(25, "dialog_close");
                    Animation animation = AnimationUtils.loadAnimation(this.getContext(), R.anim.slide_down);
                    animation.setAnimationListener(new Animation.AnimationListener()
                    {
                        @Override
                        public void onAnimationStart(Animation animation)
                        {
                            //Do nothing
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation)
                        {
                            //Do nothing
                        }

                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            NextPuzzleToPlayView.this.setVisibility(GONE);
                        }
                    });
                    if (animationDuration > 0)
                        animation.setDuration(animationDuration);
                    this.startAnimation(animation);
                }
                else
                {
                    this.setVisibility(GONE);
                }
            }
        }
        catch (Exception exc)
        {
            app.util.Utility.getExceptionMessage(exc);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Inflates the layout into this view and wires the close button. The list and the dialog stay
     * unset until show() runs.
     */
    protected void initView(Context context)
    {
        LinearLayout.inflate(context, R.layout.next_puzzle_to_play_view, this);

        // Both lookups assume the layout contains these ids with these view types; otherwise the
        // cast or the listener setup fails during construction.
        closeButton = (CompositeButton) findViewById(R.id.btnClose);
        puzzlesList = (RecyclerView) findViewById(R.id.puzzlesToPlayList);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent("common_menu", "close_next_game_bar");
                hideWithAnimation(true);
            }
        });
    }

    /**
     * A null or empty list is ignored and leaves every field unchanged. Otherwise the adapter and
     * the dialog are replaced on every call. A delay of 0 reveals the bar synchronously, and any
     * other value posts the reveal on handler.
     */
    public void show(long delayMs, List<ShopItem> puzzlesToPlay, boolean enableRotation, long animationDuration)
    {
        if (puzzlesToPlay != null && puzzlesToPlay.size() > 0)
        {
            rotationEnabled = enableRotation;
            this.animationDuration = animationDuration;
            setupList(puzzlesToPlay);
            createDialog();

            if (delayMs == 0)
                showWithAnimation();
            else
            {
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run() {
                        showWithAnimation();
                    }
                }, delayMs);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Raises the parent above its siblings whenever a touch passes through this bar. Returning
        // false never claims the touch, so the list and button still receive it.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).bringToFront();
            // Before KitKat the parent is laid out and redrawn explicitly
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                ((ViewGroup) getParent()).requestLayout();
                ((ViewGroup) getParent()).invalidate();
            }
        }
        return false;
    }

    //-----------------------------------------------------------------
    // CALLBACKS
    //-----------------------------------------------------------------

    @Override
    public void onPlay(ShopItem eligiblePuzzle) {
        // Opens the dialog only for puzzles without sub-items that are paused, favourited when
        // asked with true, or priced at 0. Any other tap is ignored.
        if (eligiblePuzzle.getSubItems().size() == 0
                && (
                eligiblePuzzle.isGamePaused()
                        || eligiblePuzzle.isFavorited(true)
                        || eligiblePuzzle.getPrice() == 0
        )) {
            showDialogFor(eligiblePuzzle);
        }
    }

    /**
     * Deletion, section clicks and the section picker get no handling in this bar.
     */
    @Override
    public void onDelete(ShopItem selectedPuzzle) {

    }

    @Override
    public void onSectionClick(PuzzleListSection section) {

    }

    @Override
    public void showSectionPicker() {

    }
}
