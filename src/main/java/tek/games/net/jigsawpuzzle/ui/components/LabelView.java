/*
 * Draws the text through a gradient shader that runs from the text colour to a highlight and back,
 * and moves that shader across the text with a repeating ValueAnimator. stopShimmer cancels the
 * animator and removes the shader, and startShimmer calls it first, so only one shimmer runs at a
 * time.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text label that can shimmer: a band of colour sweeping over the text while something loads.
 */
public class LabelView extends TextView {

    private ValueAnimator shimmer;

    public LabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sweeps a band bandPercent of the text's width wide, in color, across the text in durationMs,
     * again every durationMs + pauseMs.
     */
    public void startShimmer(int bandPercent, int durationMs, int pauseMs, int color) {
        stopShimmer();
        // Width is read now, so this only works well after layout; a view not yet laid out counts
        // as 1 pixel wide so the band and the range stay non-zero.
        final int width = Math.max(1, getWidth());
        final float band = width * bandPercent / 100f;
        int textColor = getCurrentTextColor();
        // The gradient spans -band to 0 and clamps to the text colour outside that span, so at
        // translation 0 the band sits just left of the text.
        final LinearGradient gradient = new LinearGradient(-band, 0, 0, 0,
                new int[]{textColor, color, textColor}, null, Shader.TileMode.CLAMP);
        final Matrix matrix = new Matrix();
        getPaint().setShader(gradient);
        // Example: width 200 and bandPercent 20 give a band of 40, and durationMs 1000 with
        // pauseMs 500 adds 40*500/1000 = 20, so values run 0 to 240 to 260. From 240 onward the
        // band lies wholly past the right edge.
        shimmer = ValueAnimator.ofFloat(0f, width + band, width + band + band * pauseMs / Math.max(1, durationMs));
        shimmer.setDuration(durationMs + pauseMs);
        shimmer.setRepeatCount(ValueAnimator.INFINITE);
        shimmer.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                matrix.setTranslate((float) animation.getAnimatedValue(), 0);
                gradient.setLocalMatrix(matrix);
                // Changing the shader's matrix does not repaint by itself, so each frame requests
                // a redraw.
                invalidate();
            }
        });
        shimmer.start();
    }

    public void stopShimmer() {
        if (shimmer != null)
            shimmer.cancel();
        shimmer = null;
        getPaint().setShader(null);
        invalidate();
    }
}
