/*
 * Runs a queue of string resource ids as tutorial steps. showTutorial or showZoomTutorial fill the
 * queue, start pads the view to the puzzle area and shows it, and each Next pops the next step
 * into the label. When the queue runs out, the view hides and the listener hears onComplete. Skip
 * hides the view and calls onSkip without emptying the queue.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

/**
 * Explains the game step by step over the board; Next goes on, Skip ends it at once.
 */
public class PuzzleTutorialView extends FrameLayout {

    public interface TutorialListener {
        void onComplete();
        void onSkip();
    }

    private final LabelView textLabel;
    /**
     * Steps not yet shown; next removes them from the front.
     */
    private final List<Integer> steps = new ArrayList<>();
    private TutorialListener listener;
    private Rect puzzleArea;

    public PuzzleTutorialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.puzzle_tutorial_view, this);
        textLabel = findViewById(R.id.txtTutorialText);
        ((CompositeButton) findViewById(R.id.btnTutorialNext)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
        ((CompositeButton) findViewById(R.id.btnTutorialSkip)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibility(GONE);
                if (listener != null)
                    listener.onSkip();
            }
        });
        setVisibility(GONE);
        // Clickable, so touches on the overlay stop here and do not reach the board below.
        setClickable(true);
    }

    /** The play area the tutorial is shown over. */
    public void setPuzzleAreaFrame(Rect area) {
        puzzleArea = area;
    }

    public void showTutorial(boolean full, boolean rotation, boolean largePuzzle, TutorialListener listener) {
        steps.clear();
        // The order is drag, snap, rotate, zoom; e.g. full false with rotation true gives only the
        // rotate step, and with all flags false start completes at once.
        if (full) {
            steps.add(R.string.tutorial_drag_pieces);
            steps.add(R.string.tutorial_pieces_snap);
        }
        if (rotation)
            steps.add(R.string.tutorial_tap_to_rotate);
        if (full && largePuzzle)
            steps.add(R.string.tutorial_pinch_to_zoom);
        start(listener);
    }

    public void showZoomTutorial(TutorialListener listener) {
        steps.clear();
        steps.add(R.string.tutorial_pinch_to_zoom);
        start(listener);
    }

    private void start(TutorialListener listener) {
        this.listener = listener;
        // Padding keeps the text inside the puzzle area, e.g. a 1080 px wide view with area right
        // 1000 gets a right padding of 80; it is skipped before the view is laid out.
        if (puzzleArea != null && getWidth() > 0)
            setPadding(puzzleArea.left, puzzleArea.top, Math.max(0, getWidth() - puzzleArea.right), Math.max(0, getHeight() - puzzleArea.bottom));
        setVisibility(VISIBLE);
        // Brought to the front so it draws over the board.
        bringToFront();
        next();
    }

    private void next() {
        if (steps.isEmpty()) {
            setVisibility(GONE);
            if (listener != null)
                listener.onComplete();
            return;
        }
        textLabel.setText(steps.remove(0));
    }
}
