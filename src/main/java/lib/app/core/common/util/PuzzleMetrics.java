/*
 * Computes a cut's coin and star rewards from its piece count, with doubled coins and one more
 * star when rotation is on.
 */
package lib.app.core.common.util;

/**
 * The rewards of each cut: more pieces earn more coins and stars, and turning pieces earns more.
 */
public class PuzzleMetrics {

    /** {coins, stars, coins with rotation, stars with rotation} for a cut such as "7x5" or "spiralx258". */
    public static int[] getMetrics(String cut) {
        // For a grid cut both parts are numbers and the pieces are their product; otherwise the
        // part after x is the piece count, and a cut with no x or a non-numeric count throws.
        String[] parts = cut.split("x");
        boolean grid = parts[0].matches("\\d+");
        // "7x5" gives 35 pieces, 7 coins and 1 star, so {7, 1, 14, 2}; "spiralx258" gives 258
        // pieces, 51 coins and 2 + 1 stars, so {51, 3, 102, 4}.
        int pieces = grid ? Integer.parseInt(parts[0]) * Integer.parseInt(parts[1]) : Integer.parseInt(parts[1]);
        // Never fewer than 5 coins.
        int coins = Math.max(5, pieces / 5);
        // Base stars cap at 5 before the non-grid bonus, so a non-grid cut can reach 6, and 7 with
        // rotation.
        int stars = Math.min(5, 1 + pieces / 150) + (grid ? 0 : 1);
        return new int[]{coins, stars, coins * 2, stars + 1};
    }

    /** A mystery puzzle earns half its coins again. */
    public static int getMysteryBonus(int baseCoins) {
        // Integer division: a base of 7 coins gives a bonus of 3.
        return baseCoins / 2;
    }
}
