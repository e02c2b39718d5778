/*
 * Passes a vertical offset straight through to View.setTranslationY for any view.
 */
package com.samsung.srjo.redemption.scroll.utilities;

import android.view.View;

public final class ViewHelper {

    private ViewHelper() {
    }

    public static void setTranslationY(View view, float translationY) {
        view.setTranslationY(translationY);
    }
}
