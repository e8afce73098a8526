/*
 * Holds one validated appearance choice as small indexes. template and background pick from the
 * four-entry name arrays, color and borderColor pick from the ten-entry COLORS and PALETTE arrays,
 * and counter must be 1 to 255.
 */
package com.lanrevio.app;

public record Appearance(int template, int background, int color, boolean battery, int counter, int borderColor) {
    public static final String[] TEMPLATES = {"Celtic Knot", "Matrix Circuit", "Gothic Cathedral", "Steampunk Engine"};
    public static final String[] BACKGROUNDS = {"Sunset Shore", "Azure Coast", "Cathedral Ruins", "Forge World"};
    public static final String[] COLORS = {"White", "Silver", "Red", "Orange", "Gold", "Green", "Cyan", "Blue", "Purple", "Black"};
    public static final int[] PALETTE = {
            0xFFF5F5EF, 0xFFB8C1CA, 0xFFFF5252, 0xFFFF963E, 0xFFFFD266, 0xFF63E89B, 0xFF8EDDD2,
            0xFF3D84D6, 0xFFCF96FF, 0xFF111419
    };

    /**
     * Leaving out the border makes it match the fill, so color 4 gives a Gold fill and a Gold
     * border.
     */
    public Appearance(int template, int background, int color, boolean battery, int counter) {
        this(template, background, color, battery, counter, color);
    }

    public Appearance {
        // Both constructors end here, so every stored index lies within its matching array.
        if (template < 0 || template > 3 || background < 0 || background > 3 ||
                color < 0 || color > 9 || borderColor < 0 || borderColor > 9 || counter < 1 || counter > 255) {
            throw new IllegalArgumentException("Invalid appearance");
        }
    }
}
