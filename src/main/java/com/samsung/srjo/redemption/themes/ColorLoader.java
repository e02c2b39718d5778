/*
 * Resolves Android color ints for a store type under the saved theme type. A single shared
 * instance reads the theme type from preferences and builds one StoreThemes per store type. A
 * lookup finds the entry whose store type matches, then maps the ColorType to one ThemeColors
 * getter. Saving a new type updates only the preference and Utils.sTheme; the cached themes change
 * only when getSavedThemeType runs again and sees a different type.
 */
package com.samsung.srjo.redemption.themes;

import android.content.Context;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;

import java.util.ArrayList;
import java.util.List;

public class ColorLoader {

    /**
     * Created on the first getInstance call; later calls ignore their context argument.
     */
    private static ColorLoader instance;
    /**
     * Holds one entry per store type, in setDefaultThemes order; lookups return the first match.
     */
    private List<StoreThemes> appThemes;
    /**
     * The theme type the cached list was built with, compared against the saved value to decide
     * whether to rebuild.
     */
    private int themeType;

    private ColorLoader(Context context) {
        getSavedThemeType(context);
    }

    public static ColorLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ColorLoader(context);
        }
        return instance;
    }

    /**
     * Each rebuild creates new StoreThemes for all four store types from the current themeType, so
     * themeType must be set first.
     */
    private void setDefaultThemes() {
        appThemes = new ArrayList<>();
        appThemes.add(new StoreThemes(themeType, StoreType.MAIN));
        appThemes.add(new StoreThemes(themeType, StoreType.MUSIC));
        appThemes.add(new StoreThemes(themeType, StoreType.MAGAZINE));
        appThemes.add(new StoreThemes(themeType, StoreType.RINGTONE));
    }

    public int loadThemeTypePref(Context context) {
        // Reads the string stored under the theme-list key, defaulting to the current
        // Utils.sTheme, and parses it. A stored value that is not an integer string makes
        // Integer.valueOf throw NumberFormatException. The parsed value also overwrites
        // Utils.sTheme.
        Utils.sTheme = Integer.valueOf(SamPreferencesManager.getInstance().getStringValue(context.getString(R.string.preferences_theme_list_key), String.valueOf(Utils.sTheme)));
        return Utils.sTheme;
    }

    public void saveThemeTypePref(Context context, int themeType) {
        // The type is stored as a string so loadThemeTypePref can parse it back; the cached
        // appThemes are not rebuilt here.
        SamPreferencesManager.getInstance().setStringValueForKey(context.getString(R.string.preferences_theme_list_key), String.valueOf(themeType), true);
        Utils.sTheme = themeType;
    }

    public int getColorID(ColorType color) {
        // Uses the store type currently reported by the Redemption instance.
        return getColorID(color, Redemption.getInstance().getStoreType());
    }

    public int getColorID(ColorType color, StoreType storeType) {
        // A store type with no cached entry gives 0, which as a color int is fully transparent
        // black.
        for (StoreThemes theme : appThemes) {
            if (theme.getStoreType() == storeType) {
                return getColorID(color, theme.getThemeColors());
            }
        }
        return 0;
    }

    public int getColorIdByTheme(ColorType color, StoreType storeType, int themeType) {
        // Builds a fresh StoreThemes without touching the cache, so it can resolve colors for a
        // theme type other than the saved one.
        return getColorID(color, new StoreThemes(themeType, storeType).getThemeColors());
    }

    /**
     * A store type missing from the list counts as bordered and returns false.
     */
    public boolean isBorderless(StoreType storeType) {
        for (StoreThemes theme: appThemes){
            if (theme.getStoreType() == storeType){
                return theme.getThemeColors().isBorderless();
            }
        }
        return false;
    }

    /**
     * Each ColorType currently has a branch, so the trailing 0 is reached only for a null color.
     * BORDER and BORDER_LESS map to the button backgrounds, COVER_IMAGE_SHADOW to the shadow, and
     * STATUS_BAR_A0 to the opaque status bar color.
     */
    private int getColorID(ColorType color, ThemeColors themes) {

        if(ColorType.DEFAULT_COLOR_A0 == color) {
            return themes.getDefaultColor_a0();
        }else if(ColorType.SEARCH_BAR_COLOR == color) {
            return themes.getSearchBarColor();
        }else if(ColorType.DEFAULT_COLOR_A87 == color) {
            return themes.getDefaultColor_a87();
        }else if(ColorType.DEFAULT_COLOR_A70 == color) {
            return themes.getDefaultColor_a70();
        }else if(ColorType.DEFAULT_COLOR_A54 == color) {
            return themes.getDefaultColor_a54();
        }else if(ColorType.DEFAULT_COLOR_A30 == color) {
            return themes.getDefaultColor_a30();
        }else if(ColorType.DEFAULT_COLOR_A38 == color) {
            return themes.getDefaultColor_a38();
        }else if(ColorType.DEFAULT_COLOR_A12 == color) {
            return themes.getDefaultColor_a12();
        }else if(ColorType.DEFAULT_COLOR_A16 == color) {
            return themes.getDefaultColor_a16();
        }else if(ColorType.DEFAULT_COLOR_A06 == color) {
            return themes.getDefaultColor_a06();
        }else if(ColorType.ACCENT_COLOR_A0 == color) {
            return themes.getAccentColor_a0();
        }else if(ColorType.ACCENT_COLOR_A16 == color) {
            return themes.getAccentColor_a16();
        }else if(ColorType.ACCENT_COLOR_A30 == color) {
            return themes.getAccentColor_a30();
        }else if(ColorType.ACCENT_COLOR_A38 == color) {
            return themes.getAccentColor_a38();
        }else if(ColorType.ACCENT_COLOR_A54 == color) {
            return themes.getAccentColor_a54();
        }else if(ColorType.ACCENT_COLOR_A70 == color) {
            return themes.getAccentColor_a70();
        }else if(ColorType.ACCENT_COLOR_A87 == color) {
            return themes.getAccentColor_a87();
        }else if(ColorType.BACKGROUND_COLOR_A0 == color) {
            return themes.getBackgroundColor_a0();
        }else if(ColorType.BACKGROUND_COLOR_A30 == color) {
            return themes.getBackgroundColor_a30();
        }else if(ColorType.BACKGROUND_COLOR_A87 == color) {
            return themes.getBackgroundColor_a87();
        }else if(ColorType.BORDER == color) {
            return themes.getBorderButtonBackgroundColor();
        }else if(ColorType.BORDER_LESS == color) {
            return themes.getBorderLessButtonBackgroundColor();
        }else if(ColorType.PLACEHOLDER == color) {
            return themes.getPlaceholder_a0();
        }else if(ColorType.STATUS_BAR_A0 == color) {
            return themes.getStatusBar();
        }else if(ColorType.STATUS_BAR_ALPHA == color) {
            return themes.getStatusBarAlpha();
        }else if(ColorType.COVER_IMAGE_SHADOW == color) {
            return themes.getShadow();
        }
        return 0;
    }

    /**
     * Called by the constructor, and again by anyone who needs a type saved through
     * saveThemeTypePref to take effect. For example, a cached type 2 with a saved type 1 rebuilds
     * the list with 1, while a cached 1 with a saved 1 keeps the list.
     */
    public void getSavedThemeType(Context context) {
        int savedTheme = loadThemeTypePref(context);
        // The themes list must also be built on first load, even when the saved type equals the default field value
        if (appThemes == null || savedTheme != themeType) {
            themeType = savedTheme;
            setDefaultThemes();
        }
    }
}
