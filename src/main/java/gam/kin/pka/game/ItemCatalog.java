/*
 * Static helpers that split a card value into its suit (remainder by 4) and rank (quotient by 4).
 */
package gam.kin.pka.game;

/**
 * Splits a card value into its parts. A value is rank * 4 + suit: rank 0 is the six and 8 the
 * ace, suit is 0..3. Example: 17 is rank 4 (ten), suit 1.
 */
public final class ItemCatalog {

    public static int suitOf(int value) {
        return value % 4;
    }

    public static int kindOf(int value) {
        return value / 4;
    }
}
