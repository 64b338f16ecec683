package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;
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

    private final ImageView iconView;
    private final LabelView titleLabel;
    private final LabelView messageLabel;
    private final LabelView descriptionLabel;
    private final CompositeButton positiveButton;
    private final CompositeButton negativeButton;
    private final CompositeButton neutralButton;

    public MessageDialog(Context context, boolean cancelable, final MessageDialogListener listener) {
        super(context, R.layout.dialog_message, 250, cancelable, true);
        iconView = findViewById(R.id.imgMessageIcon);
        titleLabel = findViewById(R.id.txtMessageTitle);
        messageLabel = findViewById(R.id.txtMessage);
        descriptionLabel = findViewById(R.id.txtMessageDescription);
        positiveButton = findViewById(R.id.btnPositive);
        negativeButton = findViewById(R.id.btnNegative);
        neutralButton = findViewById(R.id.btnNeutral);
        positiveButton.setOnClickListener(v -> listener.onButtonClick("Positive"));
        negativeButton.setOnClickListener(v -> listener.onButtonClick("Negative"));
        neutralButton.setOnClickListener(v -> listener.onButtonClick("Neutral"));
        setOnDismissListener(dialog -> listener.onDismiss());
    }

    private static void setButton(CompositeButton button, int textRes, int iconRes) {
        button.setVisibility(textRes == -1 ? View.GONE : View.VISIBLE);
        if (textRes != -1) {
            button.setText(textRes);
            button.setImageDrawableResource(iconRes == -1 ? 0 : iconRes);
        }
    }

    /** Title, icon, message and the three buttons' words and icons; -1 leaves a part out. */
    public void configure(int titleRes, int iconRes, int messageRes, int positiveTextRes, int positiveIconRes,
                          int negativeTextRes, int negativeIconRes, int neutralTextRes, int neutralIconRes) {
        titleLabel.setText(titleRes == -1 ? "" : getContext().getString(titleRes));
        iconView.setVisibility(iconRes == -1 ? View.GONE : View.VISIBLE);
        if (iconRes != -1)
            iconView.setImageResource(iconRes);
        messageLabel.setText(messageRes == -1 ? "" : getContext().getString(messageRes));
        setButton(positiveButton, positiveTextRes, positiveIconRes);
        setButton(negativeButton, negativeTextRes, negativeIconRes);
        setButton(neutralButton, neutralTextRes, neutralIconRes);
    }

    /** The message, which may carry simple HTML such as colours and line breaks. */
    public void setMessage(String message) {
        messageLabel.setText(Html.fromHtml(message));
    }

    /** A second, smaller text under the message. */
    public void setDescription(String description) {
        descriptionLabel.setText(Html.fromHtml(description));
        descriptionLabel.setVisibility(View.VISIBLE);
    }

    public void hideExtra() {
        descriptionLabel.setVisibility(View.GONE);
    }

    /** The primary button is "Positive", the secondary "Neutral", cancel "Negative". */
    public void setPrimaryButton(int iconRes, String text) {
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
        negativeButton.setText(textRes);
        negativeButton.setImageDrawableResource(iconRes);
    }

    /** All three buttons shown, none selected. */
    public void reset() {
        positiveButton.setVisibility(View.VISIBLE);
        negativeButton.setVisibility(View.VISIBLE);
        neutralButton.setVisibility(View.VISIBLE);
        showDefaultButtons();
    }

    public void hidePrimaryButton() {
        positiveButton.setVisibility(View.GONE);
    }

    public void showPrimaryButton() {
        positiveButton.setVisibility(View.VISIBLE);
    }

    public void hideSecondaryButton() {
        neutralButton.setVisibility(View.GONE);
    }

    public void showSecondaryButton() {
        neutralButton.setVisibility(View.VISIBLE);
    }

    public void hideCancelButton() {
        negativeButton.setVisibility(View.GONE);
    }

    /** The primary button, highlighted as the offer to watch a video. */
    public void showVideoOffer() {
        positiveButton.setVisibility(View.VISIBLE);
        positiveButton.setSelected(true);
    }

    /** The configured buttons, none of them selected. */
    public void showDefaultButtons() {
        positiveButton.setSelected(false);
        negativeButton.setSelected(false);
        neutralButton.setSelected(false);
    }

    public void setLeftOption(int iconRes, int textRes) {
        setButton(neutralButton, textRes, iconRes);
    }

    public void setRightOption(int iconRes, int textRes) {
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
