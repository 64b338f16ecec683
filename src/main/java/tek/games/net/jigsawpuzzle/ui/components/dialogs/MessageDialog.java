package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;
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
    private final CompositeButton positiveButton;
    private final CompositeButton negativeButton;
    private final CompositeButton neutralButton;

    public MessageDialog(Context context, boolean cancelable, final MessageDialogListener listener) {
        super(context, R.layout.dialog_message, 250, cancelable, true);
        iconView = findViewById(R.id.imgMessageIcon);
        titleLabel = findViewById(R.id.txtMessageTitle);
        messageLabel = findViewById(R.id.txtMessage);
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

    public void setMessage(String message) {
        messageLabel.setText(message);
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
