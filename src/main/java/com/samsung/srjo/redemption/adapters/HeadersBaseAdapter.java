/*
 * ListAdapter whose items are grouped under headers, reporting header count, per-header item
 * counts and header views.
 */
package com.samsung.srjo.redemption.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface HeadersBaseAdapter extends ListAdapter {

    int getCountForHeader(int header);

    int getNumHeaders();

    View getHeaderView(int position, View convertView, ViewGroup parent);

}
