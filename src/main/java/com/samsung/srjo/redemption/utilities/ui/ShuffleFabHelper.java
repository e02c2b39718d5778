/*
 * Sets up the shuffle button found in a root view. The button is shown in library layouts, and in
 * other layouts only for subscribed users when the item can be streamed. When it is shown, the
 * button gets the given tint and click listener. When it is not, it is hidden with GONE.
 */
package com.samsung.srjo.redemption.utilities.ui;

import android.content.res.ColorStateList;
import android.support.design.widget.FloatingActionButton;
import android.view.View;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.enums.StreamLayoutType;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.UseType;

public class ShuffleFabHelper {
    public static FloatingActionButton initShuffleFAB(View rootView,
                                                      final BaseItem itemData,
                                                      int shuffleButtonColor,
                                                      View.OnClickListener onClickListener,
                                                      StreamLayoutType type) {

        if (rootView == null) return null;
        FloatingActionButton fab = rootView.findViewById(R.id.shuffle_fab);
        // The condition reduces to: a LIBRARY layout, or a subscription plus
        // UseType.isStreamAble(itemData).
        if (((type == StreamLayoutType.LIBRARY) || (type != StreamLayoutType.LIBRARY && Redemption.getInstance().isSubscribed() && UseType.isStreamAble(itemData)))) {
            if (fab != null) {
                fab.setBackgroundTintList(ColorStateList.valueOf(shuffleButtonColor));
                fab.setOnClickListener(onClickListener);
                fab.show();
                return fab;
            }
        } else {
            if (fab != null) {
                fab.setVisibility(View.GONE);
            }
        }

        // Null is returned when the root view or the button is missing, or when the button is
        // hidden. A non-null result means the button is visible.
        return null;
    }

}
