/*
 * Shows a reward or message that came with a notification, built from dialog_notification. The
 * listener is set later through setListener and is checked for null, so clicks and dismissals
 * before that are ignored. A caller resets the dialog, fills in the parts it needs, each setter
 * showing its own view, and then shows it. Both buttons report the box's state at the click, and
 * neither dismisses the dialog.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;

/**
 * A reward or message from a notification: icon, title, text, a box to allow further
 * notifications, and "Positive"/"Negative" buttons. The listener hears the button and the box.
 */
public class NotificationDialog extends AnimatedDialog {

    public interface NotificationDialogListener {
        void onButtonClick(String button, boolean checked);
        void onDismiss();
    }

    private ImageView iconView;
    private TextView titleLabel;
    private TextView subtitleLabel;
    private TextView descriptionLabel;
    private CheckBox allowBox;
    private CompositeButton positiveButton;
    private CompositeButton negativeButton;
    /**
     * Not final: null until setListener and replaceable afterwards.
     */
    private NotificationDialogListener listener;

    public NotificationDialog(Context context, boolean cancelable) {
        super(context, R.layout.dialog_notification, 250, cancelable, true);
        // The views must be found before applyBehavior attaches listeners to the buttons.
        initViews();
        applyBehavior();
    }

    /** Finds the dialog's views. */
    public void initViews() {
        iconView = findViewById(R.id.imgNotificationIcon);
        titleLabel = findViewById(R.id.txtNotificationTitle);
        subtitleLabel = findViewById(R.id.txtNotificationSubtitle);
        descriptionLabel = findViewById(R.id.txtNotificationDescription);
        allowBox = findViewById(R.id.cbAllowNotifications);
        positiveButton = findViewById(R.id.btnPositive);
        negativeButton = findViewById(R.id.btnNegative);
    }

    /** The buttons and the dismissal report to the listener, with the box's state. */
    public void applyBehavior() {
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box is read at the click, so it reflects any change the player made.
                if (listener != null)
                    listener.onButtonClick("Positive", allowBox.isChecked());
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onButtonClick("Negative", allowBox.isChecked());
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Reported for every dismissal, by cancel or by code.
                if (listener != null)
                    listener.onDismiss();
            }
        });
    }

    /** Empty texts, both buttons hidden and the box shown and ticked. */
    public void reset() {
        // The icon is not touched here and keeps its last image; subtitle and description are
        // hidden until set again.
        titleLabel.setText("");
        subtitleLabel.setVisibility(View.GONE);
        descriptionLabel.setVisibility(View.GONE);
        positiveButton.setVisibility(View.GONE);
        negativeButton.setVisibility(View.GONE);
        allowBox.setVisibility(View.VISIBLE);
        // Ticked by default, so a click reports true unless the player unticks it.
        allowBox.setChecked(true);
    }

    public void setListener(NotificationDialogListener listener) {
        this.listener = listener;
    }

    public void setIcon(int drawableRes) {
        iconView.setImageResource(drawableRes);
    }

    /**
     * Overrides Dialog.setTitle so the text goes to this layout's label instead of the window
     * title.
     */
    @Override
    public void setTitle(CharSequence title) {
        titleLabel.setText(title);
    }

    public void setSubtitle(String subtitle) {
        subtitleLabel.setText(subtitle);
        // Each setter shows its view; only reset hides it again.
        subtitleLabel.setVisibility(View.VISIBLE);
    }

    public void setDescription(String html) {
        descriptionLabel.setText(Html.fromHtml(html));
        descriptionLabel.setVisibility(View.VISIBLE);
    }

    public void setPositiveButton(int textRes, int iconRes) {
        positiveButton.setText(textRes);
        positiveButton.setImageDrawableResource(iconRes);
        // Shown by setting it; reset is the only call here that hides it.
        positiveButton.setVisibility(View.VISIBLE);
    }

    public void setNegativeButton(int textRes, int iconRes) {
        negativeButton.setText(textRes);
        negativeButton.setImageDrawableResource(iconRes);
        negativeButton.setVisibility(View.VISIBLE);
    }

    /** Hides the box: the dialog only informs. */
    public void hideAction() {
        // Stays hidden until reset; clicks still report its checked state, true after reset.
        allowBox.setVisibility(View.GONE);
    }
}
