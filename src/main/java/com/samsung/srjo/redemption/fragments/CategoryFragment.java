/*
 * Shows one list of categories in a vertical RecyclerView and reports which row is selected
 * through its adapter. A header and the items arrive as arguments and are read in onCreate. The
 * adapter created in onCreateView holds the selection, so the selection getters return -1 or null
 * until the view exists.
 */
package com.samsung.srjo.redemption.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.adapters.CategoryAdapter;
import com.samsung.srjo.redemption.model.Category;

import java.util.ArrayList;
import java.util.List;

public class CategoryFragment extends BaseFragment {

    // Header name can be anything; it can be used as a key to debug
    public static final String ARG_HEADER = "ex_header";

    // List of values the must be added below the header
    public static final String ARG_ITEMS = "ex_items";

    private String header;
    private List<Category> items;

    private RecyclerView recycler;
    private CategoryAdapter adapter;

    /**
     * Items go straight into the bundle, so a null list is stored as null.
     */
    public static CategoryFragment newInstance(final String header, final ArrayList<Category> items) {
        final Bundle args = new Bundle();
        args.putString(ARG_HEADER, header);
        args.putParcelableArrayList(ARG_ITEMS, items);

        final CategoryFragment fragment = new CategoryFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        header = getArguments().getString(ARG_HEADER);
        items = getArguments().getParcelableArrayList(ARG_ITEMS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_generic_recycler, container, false);

        recycler = (RecyclerView) rootView.findViewById(R.id.generic_recycler_view);

        // Read before the new adapter replaces the old one. On first creation this is -1, but when
        // the view is rebuilt the old adapter's index carries the selection over to the new one.
        int selectedIndex = getSelectedIndex();
        adapter = new CategoryAdapter(getContext(), items);
        adapter.setSelectedIndex(selectedIndex);
        recycler.setAdapter(adapter);
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));

        return rootView;
    }

    public String getHeader() {
        return header;
    }

    public List<Category> getItems() {
        return items;
    }

    public int getSelectedIndex() {
        if (adapter == null)
            return -1;

        return adapter.getSelectedIndex();
    }

    /**
     * Asked by the hosting fragment for each tab; null means either nothing is selected or no view
     * exists yet.
     */
    public Category getSelectedItem() {
        if (adapter == null)
            return null;

        return adapter.getSelectedItem();
    }
}
