/*
 * Gives a fixed return interval of 24 hours, whatever context is passed.
 */
package app.jigsaw.core.common.util;

import android.content.Context;

/** When a returning player is offered a reward again. */
public class RewardTiming {

    public static int getReturnIntervalHours(Context context) {
        return 24;
    }
}
