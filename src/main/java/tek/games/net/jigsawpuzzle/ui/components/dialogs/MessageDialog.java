/*
 * A general message dialog on dialog_message with three fixed buttons, each reporting its name
 * string to the listener, which also hears every dismissal. configure() takes resource ids with -1
 * for a missing part, keeps the button ids in buttons and lays them out. The other setters change
 * one button's text, icon, visibility or selection directly and do not change buttons. apply() and
 * applyLayout() therefore undo such changes. No button dismisses the dialog.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

/**
 * A message with a title, an icon and up to three buttons: "Positive" on the right, "Negative" in
 * the middle and "Neutral" on the left. The listener hears which button was clicked and when the
 * dialog is gone; the caller decides when to dismiss it.
 */
public class MessageDialog extends AnimatedDialog {

    public interface MessageDialogListener {
        void onButtonClick(String button);
        void onDismiss();
    }

    private final MessageDialogListener listener;
    private ImageView iconView;
    private LabelView titleLabel;
    private LabelView messageLabel;
    private LabelView descriptionLabel;
    private CompositeButton positiveButton;
    private CompositeButton negativeButton;
    private CompositeButton neutralButton;
    /**
     * Six slots: text then icon for the positive, negative and neutral buttons in that order, -1
     * meaning absent; until configure runs all are -1, so applyLayout would hide all three.
     */
    private int[] buttons = {-1, -1, -1, -1, -1, -1};

    public MessageDialog(Context context, boolean cancelable, final MessageDialogListener listener) {
        super(context, R.layout.dialog_message, 250, cancelable, true);
        this.listener = listener;
        initViews();
        // Fires on every dismissal, including cancelling when the dialog is cancelable.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onDismiss();
            }
        });
    }

    /** Finds the dialog's views and joins its buttons to the listener. */
    public void initViews() {
        iconView = findViewById(R.id.imgMessageIcon);
        titleLabel = findViewById(R.id.txtMessageTitle);
        messageLabel = findViewById(R.id.txtMessage);
        descriptionLabel = findViewById(R.id.txtMessageDescription);
        positiveButton = findViewById(R.id.btnPositive);
        negativeButton = findViewById(R.id.btnNegative);
        neutralButton = findViewById(R.id.btnNeutral);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These names are what listeners receive and compare against, so they must stay as
                // they are.
                listener.onButtonClick("Positive");
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onButtonClick("Negative");
            }
        });
        neutralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onButtonClick("Neutral");
            }
        });
    }

    private static void setButton(CompositeButton button, int textRes, int iconRes) {
        // A text of -1 hides the button; an icon of -1 on a shown button becomes 0, which clears
        // the icon.
        button.setVisibility(textRes == -1 ? View.GONE : View.VISIBLE);
        if (textRes != -1) {
            button.setText(textRes);
            button.setImageDrawableResource(iconRes == -1 ? 0 : iconRes);
        }
    }

    /** Title, icon, message and the three buttons' words and icons; -1 leaves a part out. */
    public void configure(int titleRes, int iconRes, int messageRes, int positiveTextRes, int positiveIconRes,
                          int negativeTextRes, int negativeIconRes, int neutralTextRes, int neutralIconRes) {
        // A title of -1 blanks the text but keeps the label, while an icon of -1 hides the image.
        titleLabel.setText(titleRes == -1 ? "" : getContext().getString(titleRes));
        iconView.setVisibility(iconRes == -1 ? View.GONE : View.VISIBLE);
        if (iconRes != -1)
            iconView.setImageResource(iconRes);
        messageLabel.setText(messageRes == -1 ? "" : getContext().getString(messageRes));
        // Kept so apply and applyLayout can restore these buttons after other setters have changed
        // them.
        buttons = new int[] {positiveTextRes, positiveIconRes, negativeTextRes, negativeIconRes, neutralTextRes, neutralIconRes};
        applyLayout();
    }

    /** The configured buttons, each shown with its word and icon or left out. */
    public void applyLayout() {
        // Pairs read from buttons: slots 0 and 1 for positive, 2 and 3 for negative, 4 and 5 for
        // neutral.
        setButton(positiveButton, buttons[0], buttons[1]);
        setButton(negativeButton, buttons[2], buttons[3]);
        setButton(neutralButton, buttons[4], buttons[5]);
    }

    /** The look and the buttons as configured. */
    public void apply() {
        // Re-applies the window style and the configured buttons, undoing hide, show and set calls
        // made since configure.
        applyStyle();
        applyLayout();
    }

    /** The message, which may carry simple HTML such as colours and line breaks. */
    public void setMessage(String message) {
        // The text is parsed as HTML, so a plain "<" in it must be escaped.
        messageLabel.setText(Html.fromHtml(message));
    }

    /** A second, smaller text under the message. */
    public void setDescription(String description) {
        // Shown as soon as it is set; hideExtra hides it again.
        descriptionLabel.setText(Html.fromHtml(description));
        descriptionLabel.setVisibility(View.VISIBLE);
    }

    public void hideExtra() {
        descriptionLabel.setVisibility(View.GONE);
    }

    /** The primary button is "Positive", the secondary "Neutral", cancel "Negative". */
    public void setPrimaryButton(int iconRes, String text) {
        // Changes the positive button only, not buttons, so a later applyLayout overwrites it.
        positiveButton.setText(text);
        positiveButton.setImageDrawableResource(iconRes);
    }

    public void setPrimaryButton(int iconRes, int textRes) {
        setPrimaryButton(iconRes, getContext().getString(textRes));
    }

    public void setSecondaryButton(int iconRes, String text) {
        neutralButton.setText(text);
        neutralButton.setImageDrawableResource(iconRes);
    }

    public void setSecondaryButton(int iconRes, int textRes) {
        setSecondaryButton(iconRes, getContext().getString(textRes));
    }

    public void setCancelButton(int iconRes, int textRes) {
        // The text is set from the resource id directly, unlike the other two buttons.
        negativeButton.setText(textRes);
        negativeButton.setImageDrawableResource(iconRes);
    }

    /** All three buttons shown, none selected. */
    public void reset() {
        // Only visibility and selection change here; each button keeps the text and icon it last
        // had.
        positiveButton.setVisibility(View.VISIBLE);
        negativeButton.setVisibility(View.VISIBLE);
        neutralButton.setVisibility(View.VISIBLE);
        showDefaultButtons();
    }

    public void hidePrimaryButton() {
        positiveButton.setVisibility(View.GONE);
    }

    public void hideSecondaryButton() {
        neutralButton.setVisibility(View.GONE);
    }

    public void hideCancelButton() {
        negativeButton.setVisibility(View.GONE);
    }

    /** The primary button, highlighted as the offer to watch a video. */
    public void showVideoOffer() {
        // Made visible even when configure left it out.
        positiveButton.setVisibility(View.VISIBLE);
        positiveButton.setSelected(true);
    }

    /** The configured buttons, none of them selected. */
    public void showDefaultButtons() {
        // The selected state drives each button's highlight.
        positiveButton.setSelected(false);
        negativeButton.setSelected(false);
        neutralButton.setSelected(false);
    }

    public void setLeftOption(int iconRes, int textRes) {
        // Left is the neutral button; the icon comes first here but second in setButton.
        setButton(neutralButton, textRes, iconRes);
    }

    public void setRightOption(int iconRes, int textRes) {
        // Right is the positive button.
        setButton(positiveButton, textRes, iconRes);
    }

    public void selectLeft() {
        neutralButton.setSelected(true);
    }

    public void deselectLeft() {
        neutralButton.setSelected(false);
    }

    public void selectRight() {
        positiveButton.setSelected(true);
    }

    public void deselectRight() {
        positiveButton.setSelected(false);
    }
}
