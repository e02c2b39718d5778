/*
 * Holds the views of one payment-method row for a RecyclerView adapter. The constructor looks up
 * each child by resource id once, so binding code can set the icon, name, expiry text, checkbox
 * and separator without searching the row again.
 */
package com.samsung.srjo.redemption.iap.wrappers;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.srjo.redemption.R;

public class PaymentMethodViewHolder  extends RecyclerView.ViewHolder {
    /**
     * Hides the itemView field inherited from RecyclerView.ViewHolder; the constructor stores the
     * same row view in both.
     */
    public View itemView;
    public TextView name;
    public TextView expired;
    public CheckBox check;
    public ImageView icon;
    public View separator;

    public PaymentMethodViewHolder(View v) {
        super(v);
        itemView = v;

        icon = (ImageView) itemView.findViewById(R.id.row_payment_img);
        name = (TextView) itemView.findViewById(R.id.row_payment_name);
        expired = (TextView) itemView.findViewById(R.id.row_payment_expired);
        check = (CheckBox) itemView.findViewById(R.id.row_payment_checkbox);
        separator = itemView.findViewById(R.id.row_payment_separator);
    }
}
