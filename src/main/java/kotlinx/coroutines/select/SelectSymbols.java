/*
 * Unique marker objects for select state; each is a distinct Symbol, so identity comparison tells
 * them apart, and the accessors return those same instances. Loading this class also constructs
 * one SelectCounter.
 */
package kotlinx.coroutines.select;

import kotlinx.coroutines.internal.Symbol;

public final class SelectSymbols {
    public static final Object ALREADY_SELECTED = new Symbol("ALREADY_SELECTED");
    public static final Object UNDECIDED = new Symbol("UNDECIDED");
    public static final Object RESUMED = new Symbol("RESUMED");

    static {
        new SelectCounter();
    }

    public static final Object resumed() {
        return RESUMED;
    }

    public static final Object undecided() {
        return UNDECIDED;
    }
}
