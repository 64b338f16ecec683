/*
 * One instance, made on first use, is shared; the context passed to getInstance is never read.
 */
package app.jigsaw.core.common.util;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the app store's billing service, which can't be had here: nothing is ever paid.
 * The ad-free purchase always reads as not bought, and buying coins with money fails.
 */
public class ImageSource {

    private static ImageSource instance;

    public static synchronized ImageSource getInstance(Context context) {
        if (instance == null)
            instance = new ImageSource();
        return instance;
    }

    public boolean isAdFreePurchased() {
        return false;
    }

    /** Starts a coin purchase; returns false, as the store answers that nothing was paid. */
    public boolean purchaseCoins(Activity activity) {
        return false;
    }

    public void release() {
    }
}
