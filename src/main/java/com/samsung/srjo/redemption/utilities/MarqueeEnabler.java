/*
 * Restarts a view's marquee on click by switching its selected state off and back on.
 */
package com.samsung.srjo.redemption.utilities;

import android.view.View;

public class MarqueeEnabler implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        v.setSelected(false);
        v.invalidate();
        v.setSelected(true);
    }
}
