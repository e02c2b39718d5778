/*
 * Shows a list of categories as tappable rows in a RecyclerView, where at most one row is selected
 * at a time and drawn in accent text on the selector background. A tap updates selectedIndex, asks
 * only the affected rows to rebind, and sends ACTION_CATEGORY_SELECTED through
 * AppBroadcastManager. Receivers then read the choice through getSelectedItem or getSelectedIndex.
 * Colours are resolved once in the constructor for the current store type.
 */
package com.samsung.srjo.redemption.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.model.Category;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.ui.DrawableManager;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.redemption.wrappers.CategoryViewHolder;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryViewHolder> {

    /**
     * Action name of the broadcast sent after every tap, whether the tap selected or cleared a
     * row. Only the action string is sent, with no index.
     */
    public static final String ACTION_CATEGORY_SELECTED = "com.samsung.srjo.redemption.action_category_selected";

    /**
     * Adapter position of the selected row, or -1 when none is selected.
     */
    private int selectedIndex = -1;

    private LayoutInflater inflater;
    private List<Category> items;

    private int selectedTextColor;
    private int unselectedTextColor;
    private int selectedBgColor;
    private int unselectedBgColor;

    public CategoryAdapter(Context context, List<Category> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;

        // Colours are looked up once here, so rows bound later keep these values for the adapter's
        // whole life.
        StoreType storeType = Redemption.getInstance().getStoreType();
        this.selectedTextColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, storeType);
        this.unselectedTextColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A87, storeType);
        this.selectedBgColor = UIUtils.getSelectorColor();
        this.unselectedBgColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.BACKGROUND_COLOR_A0, storeType);
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_category, parent, false);
        CategoryViewHolder holder = new CategoryViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, final int position) {
        holder.textView.setText(items.get(position).getName());
        // The separator uses the selector colour, the same colour as a selected row's background.
        holder.separator.setBackgroundColor(selectedBgColor);
        if (position == selectedIndex) {
            holder.textView.setTextColor(selectedTextColor);
            holder.textView.setBackgroundColor(selectedBgColor);
        } else {
            holder.textView.setTextColor(unselectedTextColor);
            // Unselected rows get a transparent drawable built with the card selector colour as
            // accent, instead of a flat background.
            holder.textView.setBackground(new DrawableManager.Builder(0).accentColor(UIUtils.getCardSelectorColor()).fillColor(Color.TRANSPARENT, UIUtils.getCardSelectorColor()).build());
        }

        // The last row has no separator below it. Both branches set visibility because holders are
        // reused.
        if (position == items.size()-1) {
            holder.separator.setVisibility(View.GONE);
        } else {
            holder.separator.setVisibility(View.VISIBLE);
        }

        holder.textView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the selected row clears the selection. Tapping another row redraws the
                // old and new rows and moves the selection, so going from 2 to 5 rebinds rows 2
                // and 5. The rebinds run on a later layout pass, so they read the updated
                // selectedIndex.
                if (position == selectedIndex) {
                    notifyItemChanged(position);
                    selectedIndex = -1;
                } else {
                    notifyItemChanged(selectedIndex);
                    notifyItemChanged(position);
                    selectedIndex = position;
                }

                AppBroadcastManager.getInstance().sendBroadcast(ACTION_CATEGORY_SELECTED);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Only stores the index; no row is rebound here.
     */
    public void setSelectedIndex(int index){
        selectedIndex = index;
    }

    public Category getSelectedItem() {
        // Returns null for -1 or any index outside the list.
        if (selectedIndex >= 0 && selectedIndex <= items.size() - 1) {
            return items.get(selectedIndex);
        } else {
            return null;
        }
    }
}
