/*
 * Turns a theme type and an accent hex string into Android color ints. The constructor first picks
 * the base hex strings for the light or dark theme, then derives opaque and translucent variants.
 * It builds each variant by prefixing an alpha byte to a base string and parsing the result with
 * Color.parseColor. The int getters return precomputed values, except getSearchBarColor, which
 * parses on every call.
 */
package com.samsung.srjo.redemption.themes;

import android.graphics.Color;

class ThemeColors {

    /**
     * Base colors are six-digit RRGGBB strings without a leading '#'. searchBarColor already
     * includes the '#', and statusBarAlpha already carries its own alpha byte.
     */
    private String defaultColor;
    private String searchBarColor;
    private String backgroundColor;
    private String statusBarAlpha;
    private String statusBar;
    private String accentColor;
    private String placeholderColor;
    private String toolbarShadow;

    private int defaultColor_a0;
    private int defaultColor_a06;
    private int defaultColor_a12;
    private int defaultColor_a16;
    private int defaultColor_a30;
    private int defaultColor_a38;
    private int defaultColor_a54;
    private int defaultColor_a70;
    private int defaultColor_a87;

    private int accentColor_a0;
    private int accentColor_a16;
    private int accentColor_a30;
    private int accentColor_a38;
    private int accentColor_a54;
    private int accentColor_a70;
    private int accentColor_a87;

    private int backgroundColor_a0;
    private int backgroundColor_a30;
    private int backgroundColor_a87;
    private int shadow;

    private int borderButtonBackgroundColor;
    private int borderLessButtonBackgroundColor;

    private int placeholder_a0;

    private int statusBar_a0;
    private int statusBar_alpha;

    private boolean borderless;

    private int themeType;

    /**
     * Order matters: setStoreColor reads the strings that setDefaultColor fills. Swapping the
     * calls would leave only the accent and border colors set and every other int at 0.
     */
    ThemeColors(int themeType, String accentColor) {
        this.accentColor = accentColor;
        this.themeType = themeType;
        setDefaultColor();
        setStoreColor();
    }

    private void setDefaultColor() {
        // Theme type 1 is the light theme; every other value uses the dark colors
        if (themeType == 1) {
            defaultColor = "000000";
            backgroundColor = "FFFFFF";
            placeholderColor = "D6D6D7";
            statusBarAlpha = "3E000000";
            statusBar = "EFEFEF";
            toolbarShadow = "FFFFFF";
            searchBarColor = "#FFFFFF";
        } else {
            defaultColor = "FFFFFF";
            backgroundColor = "313E4F";
            placeholderColor = "909AA9";
            statusBarAlpha = "66000000";
            statusBar = "221F1F";
            toolbarShadow = "000000";
            searchBarColor = "#636D7A";
        }

        // Only the light type gets bordered buttons; every other value, including unknown ones, is
        // borderless.
        borderless = themeType != 1;

        // The borderless button background is the same translucent black in both themes. The
        // bordered one is the opaque theme background, e.g. FFFFFF parsed as #FFFFFF for the light
        // theme.
        borderLessButtonBackgroundColor = Color.parseColor("#40000000");
        borderButtonBackgroundColor = Color.parseColor("#" + backgroundColor);
    }


    /**
     * Color.parseColor reads #RRGGBB as opaque and #AARRGGBB with a leading alpha byte, so '#'
     * plus a prefix plus a base string gives a translucent variant. For example, the dark default
     * FFFFFF with prefix 8A becomes #8AFFFFFF, white at alpha 0x8A, which is 138 of 255. A
     * malformed accent string makes parseColor throw IllegalArgumentException, which aborts
     * construction.
     */
    private void setStoreColor() {
        // Each group is skipped when its base string is null, leaving its ints at 0. This matters
        // for the accent, which comes from the caller rather than from setDefaultColor.
        if (defaultColor != null) {
            defaultColor_a0 = Color.parseColor("#" + defaultColor);
            defaultColor_a06 = Color.parseColor("#10" + defaultColor);
            defaultColor_a12 = Color.parseColor("#1F" + defaultColor);
            defaultColor_a16 = Color.parseColor("#29" + defaultColor);
            defaultColor_a30 = Color.parseColor("#4D" + defaultColor);
            defaultColor_a38 = Color.parseColor("#61" + defaultColor);
            defaultColor_a54 = Color.parseColor("#8A" + defaultColor);
            defaultColor_a70 = Color.parseColor("#B3" + defaultColor);
            defaultColor_a87 = Color.parseColor("#DE" + defaultColor);
        }
        if (accentColor != null) {
            accentColor_a0 = Color.parseColor("#" + accentColor);
            accentColor_a16 = Color.parseColor("#29" + accentColor);
            accentColor_a30 = Color.parseColor("#4C" + accentColor);
            accentColor_a38 = Color.parseColor("#61" + accentColor);
            accentColor_a54 = Color.parseColor("#8A" + accentColor);
            accentColor_a70 = Color.parseColor("#B3" + accentColor);
            accentColor_a87 = Color.parseColor("#DE" + accentColor);
        }
        if (backgroundColor != null) {
            backgroundColor_a0 = Color.parseColor("#" + backgroundColor);
            backgroundColor_a30 = Color.parseColor("#4D" + backgroundColor);
            backgroundColor_a87 = Color.parseColor("#DE" + backgroundColor);
        }
        if (placeholderColor != null) {
            placeholder_a0 = Color.parseColor("#" + placeholderColor);
        }
        if (statusBarAlpha != null) {
            // statusBarAlpha already holds all eight digits, so only '#' is prepended.
            statusBar_alpha = Color.parseColor("#" + statusBarAlpha);
        }
        if (statusBar != null) {
            statusBar_a0 = Color.parseColor("#" + statusBar);
        }
        if (toolbarShadow != null) {
            // The shadow is the toolbar shadow base with alpha prefix 8A, the same prefix the a54
            // variants use.
            shadow = Color.parseColor("#8A" + toolbarShadow);
        }
    }

    /**
     * The String getters return raw hex without '#', so a caller must add it before parsing.
     */
    public String getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Parsed on each call from the stored string, which already starts with '#'.
     */
    int getSearchBarColor() {
        return Color.parseColor(searchBarColor);
    }

    int getDefaultColor_a87() {
        return defaultColor_a87;
    }

    int getDefaultColor_a70() {
        return defaultColor_a70;
    }

    int getDefaultColor_a54() {
        return defaultColor_a54;
    }

    int getDefaultColor_a30() {
        return defaultColor_a30;
    }

    int getDefaultColor_a38() {
        return defaultColor_a38;
    }

    int getAccentColor_a54() {
        return accentColor_a54;
    }

    int getAccentColor_a0() {
        return accentColor_a0;
    }

    int getAccentColor_a30() {
        return accentColor_a30;
    }

    int getAccentColor_a38() {
        return accentColor_a38;
    }

    int getDefaultColor_a0() {
        return defaultColor_a0;
    }

    int getDefaultColor_a06() {
        return defaultColor_a06;
    }

    int getDefaultColor_a12() {return defaultColor_a12;}

    public String getDefaultColor() {
        return defaultColor;
    }

    public String getAccentColor() {
        return accentColor;
    }

    int getBackgroundColor_a0() {
        return backgroundColor_a0;
    }

    boolean isBorderless() {
        return borderless;
    }

    int getBorderButtonBackgroundColor() {
        return borderButtonBackgroundColor;
    }

    int getBorderLessButtonBackgroundColor() {
        return borderLessButtonBackgroundColor;
    }

    int getPlaceholder_a0() {
        return placeholder_a0;
    }

    int getAccentColor_a70() {
        return accentColor_a70;
    }

    int getAccentColor_a87() {
        return accentColor_a87;
    }

    int getStatusBarAlpha() {
        return statusBar_alpha;
    }

    public int getStatusBar() {
        return statusBar_a0;
    }

    int getBackgroundColor_a87() {
        return backgroundColor_a87;
    }

    int getBackgroundColor_a30() {
        return backgroundColor_a30;
    }

    int getAccentColor_a16() {
        return accentColor_a16;
    }

    int getDefaultColor_a16() {
        return defaultColor_a16;
    }

    public int getShadow() {
        return shadow;
    }

    /**
     * Changes the shadow for this instance only; a ColorLoader rebuild creates new ThemeColors
     * that compute the shadow again.
     */
    public void setShadow(int shadow) {
        this.shadow = shadow;
    }
}
