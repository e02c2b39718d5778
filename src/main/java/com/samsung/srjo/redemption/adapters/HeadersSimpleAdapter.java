/*
 * ListAdapter that maps each item position to a header id and supplies that header's view.
 */
package com.samsung.srjo.redemption.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface HeadersSimpleAdapter extends ListAdapter {
    long getHeaderId(int position);

    View getHeaderView(int position, View convertView, ViewGroup parent);
}
