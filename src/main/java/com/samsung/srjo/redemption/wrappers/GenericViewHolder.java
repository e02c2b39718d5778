/*
 * Base for typed RecyclerView holders: subclasses bind one item of type T, told whether bulk edit
 * is active.
 */
package com.samsung.srjo.redemption.wrappers;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class GenericViewHolder <T extends Object> extends RecyclerView.ViewHolder{
    public GenericViewHolder(View itemView) {
        super(itemView);
    }
    public abstract void onBind(T t, boolean isBulkEdit);
}
