/*
 * Confirms a purchase with coins, using the shared options layout with Cancel, Get coins and Buy
 * buttons. preparePurchase sets the price, clears the purchased flag and fills in the text, so it
 * belongs before each show. Buy checks the balance from PuzzleListDatabase at the moment of the
 * tap. With enough coins it reports onPurchased once; otherwise the text says so and Buy gives way
 * to Get coins. Neither button dismisses the dialog; dismissal is reported through onDismiss.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import puzzle.list.PuzzleListDatabase;
import puzzle.list.ShopItem;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;

/**
 * Confirms a purchase with coins: the price against the player's coins. With enough coins, Buy
 * reports the purchase and the caller takes the coins; with too few the player is told so and may
 * go to the coin shop.
 */
public class BuildProgressDialog extends AnimatedDialog {

    public interface BuildProgressListener {
        void onDismiss();
        void onPurchased(ShopItem item, int amount);
        void onNewPuzzles(ArrayList<ShopItem> list);
        void onCancelled();
        void onGetCoins();
    }

    /**
     * Hidden in the shared layout, so it is made visible below.
     */
    private final TextView messageLabel;
    private final CompositeButton buyButton;
    private final CompositeButton getCoinsButton;
    /**
     * Both set by preparePurchase; price stays 0 until its first call.
     */
    private int price;
    private boolean purchased;

    public BuildProgressDialog(Context context, final BuildProgressListener listener) {
        super(context, R.layout.dialog_options, 250, true, true);
        messageLabel = findViewById(R.id.txtDialogMessage);
        messageLabel.setVisibility(View.VISIBLE);
        // Cancel only tells the listener; it does not dismiss the dialog.
        addButton(R.id.pnlDialogButtons, context.getString(R.string.cancel), R.drawable.ic_clear_white_48dp, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancelled();
            }
        });
        getCoinsButton = addButton(R.id.pnlDialogButtons, context.getString(R.string.get_coins), R.drawable.ic_two_coin_stacks_alt_48dp,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onGetCoins();
                    }
                });
        buyButton = addButton(R.id.pnlDialogButtons, context.getString(R.string.buy), R.drawable.ic_check_gold_48dp, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One purchase for each preparePurchase, however often Buy is tapped.
                if (purchased)
                    return;
                // The balance is read at the tap, not taken from preparePurchase, so coins gained
                // since then count; an equal balance is enough, e.g. 50 coins buy at a price of
                // 50.
                if (PuzzleListDatabase.getInstance(getContext()).getTotalCoins() >= price) {
                    // Set before the listener is told, so any later tap returns early.
                    purchased = true;
                    listener.onPurchased(null, price);
                } else
                    showNotEnoughCoins();
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onDismiss();
            }
        });
    }

    /**
     * Replaces the whole message, the price included, and swaps Buy for Get coins.
     */
    private void showNotEnoughCoins() {
        messageLabel.setText(R.string.not_enough_coins);
        buyButton.setVisibility(View.GONE);
        getCoinsButton.setVisibility(View.VISIBLE);
    }

    /** Shows the price and, with showBalance, the player's coins. */
    public void preparePurchase(int price, int titleRes, boolean showBalance) {
        this.price = price;
        this.purchased = false;
        ((TextView) findViewById(R.id.txtDialogTitle)).setText(titleRes);
        int coins = PuzzleListDatabase.getInstance(getContext()).getTotalCoins();
        // XX becomes the price, e.g. 120 gives that resource's text with 120 in place of XX.
        String message = getContext().getString(R.string.purchase_price).replace("XX", String.valueOf(price));
        if (showBalance)
            message += "\n" + getContext().getString(R.string.your_coins).replace("XX", String.valueOf(coins));
        messageLabel.setText(message);
        // Brings Buy back and hides Get coins, undoing an earlier not-enough-coins state.
        buyButton.setVisibility(View.VISIBLE);
        getCoinsButton.setVisibility(View.GONE);
    }
}
