/*
 * Pairs a store type with ThemeColors built from the theme type and that store type's color
 * string, which becomes the accent color.
 */
package com.samsung.srjo.redemption.themes;

import com.samsung.srjo.redemption.enums.StoreType;

class StoreThemes {
    private ThemeColors themeColors;
    private StoreType storeType;

    StoreThemes(int themeType, StoreType type) {
        this.storeType = type;
        themeColors = new ThemeColors(themeType, type.color);
    }

    public StoreType getStoreType() {
        return storeType;
    }

    ThemeColors getThemeColors() {
        return themeColors;
    }
}
