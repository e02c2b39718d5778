/*
 * Contract for supplying a support Fragment together with a string tag for it.
 */
package com.samsung.srjo.redemption.interfaces;

import android.support.v4.app.Fragment;

public interface GenericActivityInterface {
    Fragment getFragment();

    String getTag();
}
