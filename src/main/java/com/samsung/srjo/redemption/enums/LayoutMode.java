/*
 * Layout modes keyed by ids 1 to 9; getById scans every constant and returns null for an unknown
 * id, so callers must handle a null result.
 */
package com.samsung.srjo.redemption.enums;

public enum LayoutMode {
    LIST(1),
    FLIP(2),
    HORIZONTAL_CARD(3),
    GRID(4),
    FLIP_GRID(5),
    LIST_CHOICE(6),
    BANNER(7),
    SIMPLE_LIST(8),
    CURATOR(9);

    private int layoutModeId;

    LayoutMode(int layoutMode) {
        this.layoutModeId = layoutMode;
    }

    public static LayoutMode getById(int id) {
        for (LayoutMode layoutMode : LayoutMode.values()) {
            if (layoutMode.getId() == id) {
                return layoutMode;
            }
        }
        return null;
    }

    public int getId() {
        return layoutModeId;
    }

}
