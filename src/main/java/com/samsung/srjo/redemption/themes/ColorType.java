/*
 * Lists the themed colors ColorLoader can resolve. Each member maps to one ThemeColors getter, so
 * a new member also needs a branch in ColorLoader's private getColorID, or lookups for it return
 * 0.
 */
package com.samsung.srjo.redemption.themes;

public enum  ColorType {
    DEFAULT_COLOR_A0,
    DEFAULT_COLOR_A06,
    DEFAULT_COLOR_A12,
    DEFAULT_COLOR_A16,
    DEFAULT_COLOR_A38,
    DEFAULT_COLOR_A30,
    DEFAULT_COLOR_A54,
    DEFAULT_COLOR_A70,
    DEFAULT_COLOR_A87,
    SEARCH_BAR_COLOR,

    ACCENT_COLOR_A0,
    ACCENT_COLOR_A16,
    ACCENT_COLOR_A30,
    ACCENT_COLOR_A38,
    ACCENT_COLOR_A54,
    ACCENT_COLOR_A70,
    ACCENT_COLOR_A87,

    BACKGROUND_COLOR_A0,
    BACKGROUND_COLOR_A30,
    BACKGROUND_COLOR_A87,
    COVER_IMAGE_SHADOW,

    BORDER,
    BORDER_LESS,

    PLACEHOLDER,
    STATUS_BAR_A0,
    STATUS_BAR_ALPHA
};
