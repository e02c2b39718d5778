/*
 * Holds the title text and separator of a category row, found once in the constructor so adapters
 * can set them directly.
 */
package com.samsung.srjo.redemption.wrappers;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.samsung.srjo.redemption.R;

public class CategoryViewHolder extends RecyclerView.ViewHolder {
    public View separator;
    public TextView textView;

    public CategoryViewHolder(View itemView) {
        super(itemView);
        textView = (TextView) itemView.findViewById(R.id.category_title);
        separator = itemView.findViewById(R.id.category_separator);
    }
}
