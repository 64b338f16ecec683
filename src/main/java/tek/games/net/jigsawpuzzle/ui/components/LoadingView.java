/*
 * Inflates a loading indicator into a frame; show and hide switch the frame's visibility together
 * with the indicator's animation.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.wang.avi.AVLoadingIndicatorView;

import tek.games.net.jigsawpuzzle.R;

/** A full-size cover with a spinning indicator, shown while a screen loads. */
public class LoadingView extends FrameLayout {

    private final AVLoadingIndicatorView indicator;

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.loading_view, this);
        indicator = findViewById(R.id.loadingIndicator);
        // Clickable, so taps on the cover are consumed and do not reach the views beneath it.
        setClickable(true);
    }

    public void show() {
        setVisibility(VISIBLE);
        indicator.show();
    }

    public void hide() {
        indicator.hide();
        setVisibility(GONE);
    }
}
