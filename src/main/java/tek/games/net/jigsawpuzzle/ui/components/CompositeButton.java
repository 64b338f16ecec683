/*
 * Inflates an icon and a label into a vertical, centred, clickable and focusable LinearLayout,
 * filling them from the buttonIcon and buttonText XML attributes. Code can later change the icon,
 * with an optional fade, the text and its colour, or play an animation on the whole button.
 * Disabling the button also halves its opacity.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tek.games.net.jigsawpuzzle.R;

/**
 * A button made of an icon above a word. Its background shows the pressed, selected and disabled
 * states.
 */
public class CompositeButton extends LinearLayout {

    private final ImageView icon;
    private final TextView label;

    public CompositeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        setFocusable(true);
        // The inflated layout must contain the two ids looked up next; otherwise icon and label
        // are null and every setter fails.
        inflate(context, R.layout.composite_button, this);
        icon = findViewById(R.id.compositeButtonIcon);
        label = findViewById(R.id.compositeButtonText);
        // With attrs null, as when GameMenuFragment builds a button in code, no attribute is
        // found. The icon then gets resource id 0 and the label no text, so callers set both
        // afterwards.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CompositeButton);
        icon.setImageResource(a.getResourceId(R.styleable.CompositeButton_buttonIcon, 0));
        label.setText(a.getString(R.styleable.CompositeButton_buttonText));
        // The TypedArray is returned to the system here and must not be read after this call.
        a.recycle();
        // A background given in XML is kept; only a view without one gets the default state
        // drawable.
        if (getBackground() == null)
            setBackgroundResource(R.drawable.composite_button_background);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Re-enabling sets alpha back to exactly 1, which overwrites any other alpha set earlier.
        setAlpha(enabled ? 1f : 0.5f);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void setImageDrawableResource(int drawableRes) {
        icon.setImageResource(drawableRes);
    }

    /** Sets the icon, fading it in when animate is set. */
    public void setIcon(int drawableRes, boolean animate) {
        icon.setImageResource(drawableRes);
        if (animate) {
            AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
            // A 250 ms fade from invisible to opaque, applied to the icon only, not to the label.
            fadeIn.setDuration(250);
            icon.startAnimation(fadeIn);
        }
    }

    public void playAnimation(int animRes) {
        startAnimation(AnimationUtils.loadAnimation(getContext(), animRes));
    }

    public void setText(CharSequence text) {
        label.setText(text);
    }

    public void setText(int textRes) {
        label.setText(textRes);
    }

    public void setTextColor(int color) {
        label.setTextColor(color);
    }
}
