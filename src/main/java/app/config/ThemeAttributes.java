/*
 * Holds a public, fixed-length array of seven integer constants; the reference is final, but
 * callers can still overwrite its elements.
 */
package app.config;

public final class ThemeAttributes {
    public static final int[] styleAttributes = {
            2130968889,
            2130968890,
            2130968891,
            2130968892,
            2130968893,
            2130968894,
            2130968895
    };

}
