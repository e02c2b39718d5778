/*
 * Builds the rows of an expandable navigation drawer from a list of DrawerItem groups, each with
 * an optional child list. The item's type chooses how a row is drawn: spacer rows, separator rows
 * and the settings row are drawn specially. Other rows get a tinted icon and text, plus an expand
 * arrow for groups with children. The checked row is the one whose type equals checkedItem, which
 * is changed through setItemChecked, and that call redraws every row. Taps on a group's arrow are
 * handed to the OnItemsSelectedListeners callback along with the group position.
 */
package com.samsung.srjo.redemption.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.model.DrawerItem;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.SamLogger;
import com.samsung.srjo.redemption.utilities.ui.TintDrawable;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

import java.util.List;

public class DrawerListAdapter extends BaseExpandableListAdapter {
    private Context mContext;
    private List<DrawerItem> mDrawerItems;
    /**
     * Holds an item type, not a position; the constructor always replaces this starting value.
     */
    private int checkedItem = 2;

    private OnItemsSelectedListeners onItemSelectedCallback;

    /**
     * Horizontal padding for row text, derived in the constructor from one dimension.
     */
    private int paddingStart;
    private int paddingTop;
    private int paddingEnd;

    /**
     * Receives taps on a group's expand arrow, with the arrow view and the group position.
     */
    public interface OnItemsSelectedListeners {
        void onImageSelected(View v, int pos);
    }

    public DrawerListAdapter(Context context, List<DrawerItem> parentList, int checkedItem, OnItemsSelectedListeners listener) {

        this.mContext = context;
        this.mDrawerItems = parentList;
        this.checkedItem = checkedItem;
        this.paddingTop = this.mContext.getResources().getDimensionPixelSize(R.dimen.general_8_dp);
        // End padding is twice the base dimension and start padding four times it, so a base of 16
        // px gives a start of 64 px and an end of 32 px. The spacer row height also uses the base
        // value.
        this.paddingEnd = paddingTop * 2;
        this.paddingStart = paddingTop * 4;

        onItemSelectedCallback = listener;
    }


    @Override
    public int getGroupCount() {
        return mDrawerItems.size();
    }

    @Override
    public int getChildrenCount(int i) {
        // A group whose child list is null counts as having no children.
        return mDrawerItems.get(i).getChildItem() == null ? 0 : mDrawerItems.get(i).getChildItem().size();
    }

    @Override
    public DrawerItem getGroup(int i) {
        return mDrawerItems.get(i);
    }

    @Override
    public DrawerItem getChild(int i, int i1) {
        // Null when the group has no child list.
        return mDrawerItems.get(i).getChildItem() == null ? null : mDrawerItems.get(i).getChildItem().get(i1);
    }

    @Override
    public long getGroupId(int i) {
        return mDrawerItems.get(i).getId();
    }

    @Override
    public long getChildId(int i, int i1) {
        // Falls back to id 0 when the group has no child list.
        return mDrawerItems.get(i).getChildItem() == null ? 0 : mDrawerItems.get(i).getChildItem().get(i1).getId();
    }

    @Override
    public boolean hasStableIds() {
        // Reports ids as not stable across data changes.
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        SamLogger.debug("getGroupView", "groupPosition :: " + groupPosition + " isExpanded :: " + isExpanded);
        final ViewHolder holder;
        final DrawerItem drawerItem = getGroup(groupPosition);

        // Spacer rows are plain views as tall as the base padding and carry no holder tag.
        if (drawerItem.getType() == 1) {
            // spacer row
            view = new View(mContext);
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, paddingTop);
            view.setLayoutParams(layoutParams);

            return view;
        } else if (drawerItem.getType() == 30) {
            View sepView = LayoutInflater.from(mContext).inflate(R.layout.separator, parent, false);
            sepView.findViewById(R.id.drawer_separator).setBackgroundColor(UIUtils.getSelectorColor());
            return sepView;
        } else if (view == null || view.getTag() == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(R.layout.drawer_list_item, parent, false);
            holder.text = (TextView) view.findViewById(R.id.title);
            // Text gravity follows the layout direction and is set only when the row is first
            // inflated.
            if(UIUtils.isLayoutDirectionRTL()){
                holder.text.setGravity(Gravity.RIGHT);
            }else{
                holder.text.setGravity(Gravity.LEFT);
            }
            holder.icon = (ImageView) view.findViewById(R.id.thumb);
            holder.groupExpandIcon = (ImageView) view.findViewById(R.id.group_expand);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // The settings row returns early with its own text and colour, no padding, hidden icons
        // and a transparent, non-activated look. This way a recycled row keeps nothing from its
        // last use.
        if (drawerItem.getType() == 40) {
            // settings row
            holder.text.setText(R.string.action_settings);
            holder.text.setPadding(0, 0, 0, 0);
            holder.text.setTextColor(Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A0, StoreType.MAIN));
            holder.icon.setVisibility(View.GONE);
            holder.groupExpandIcon.setVisibility(View.GONE);
            view.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
            holder.text.setActivated(false);
            holder.icon.setActivated(false);
            holder.groupExpandIcon.setActivated(false);
            return view;
        }
        holder.text.setPaddingRelative(paddingStart, 0, paddingEnd, 0);

        holder.icon.setVisibility(View.VISIBLE);
        // The arrow shows only when the group has a non-empty child list.
        holder.groupExpandIcon.setVisibility((drawerItem.getChildItem() != null && !drawerItem.getChildItem().isEmpty()) ? View.VISIBLE : View.GONE);

        final View v = view;
        // A row is drawn as checked when its type equals checkedItem, so every row of that type
        // shares the checked look.
        if (checkedItem == drawerItem.getType()) {
            //**set background when checked
            v.setBackgroundColor(UIUtils.getSelectorColor());
            holder.text.setActivated(true);
            holder.icon.setActivated(true);
            holder.groupExpandIcon.setActivated(true);
        } else {
            v.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
            holder.text.setActivated(false);
            holder.icon.setActivated(false);
            holder.groupExpandIcon.setActivated(false);
        }

        // Default and accent colours come from the item's own store type, so rows can differ in
        // tint.
        int drawableColorID = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A0, drawerItem.getStoreType());
        int selectedDrawableColorId = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, drawerItem.getStoreType());

        holder.text.setText(mDrawerItems.get(groupPosition).getText());
        holder.text.setTextColor(UIUtils.getColorStateList(drawableColorID, selectedDrawableColorId));

        TintDrawable.Builder builder = new TintDrawable.Builder(drawerItem.getIconId()).color(drawableColorID, selectedDrawableColorId);
        holder.icon.setBackground(builder.build());

        // The arrow points up while the group is expanded and down otherwise, tinted with the
        // default colour only.
        builder = new TintDrawable.Builder(isExpanded ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down).color(drawableColorID);
        holder.groupExpandIcon.setImageDrawable(builder.build());

        // The listener is set on every bind so that a reused arrow reports the current group
        // position.
        holder.groupExpandIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemSelectedCallback.onImageSelected(holder.groupExpandIcon, groupPosition);
            }
        });

        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {

        // Child colours are resolved before the type check, from the child's store type.
        DrawerItem drawerItem = getChild(groupPosition, childPosition);
        int drawableColorID = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A0, drawerItem.getStoreType());
        int selectedDrawableColorId = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, drawerItem.getStoreType());

        // Child separators are built the same way as group separators.
        if (drawerItem.getType() == 30) {
            View sepView = LayoutInflater.from(mContext).inflate(R.layout.separator, parent, false);
            sepView.findViewById(R.id.drawer_separator).setBackgroundColor(UIUtils.getSelectorColor());
            return sepView;
        }

        final ViewHolder holder;
        if (view == null || view.getTag() == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(R.layout.drawer_list_item, parent, false);
            holder.text = (TextView) view.findViewById(R.id.title);
            holder.icon = (ImageView) view.findViewById(R.id.thumb);
            holder.groupExpandIcon = (ImageView) view.findViewById(R.id.group_expand);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        if (checkedItem == drawerItem.getType()) {
            //**set background when checked
            view.setBackgroundColor(UIUtils.getSelectorColor());
            holder.text.setActivated(true);
            holder.icon.setActivated(true);
            holder.groupExpandIcon.setActivated(true);
        } else {
            view.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
            holder.text.setActivated(false);
            holder.icon.setActivated(false);
            holder.groupExpandIcon.setActivated(false);
        }

        holder.text.setPaddingRelative(paddingStart, 0, paddingEnd, 0);
        holder.text.setText(drawerItem.getText());
        holder.text.setTextColor(UIUtils.getColorStateList(drawableColorID, selectedDrawableColorId));

        TintDrawable.Builder builder = new TintDrawable.Builder(drawerItem.getIconId()).color(drawableColorID, selectedDrawableColorId);
        holder.icon.setBackground(builder.build());
        // The icon is kept INVISIBLE rather than GONE, so it still takes its space in the row.
        holder.icon.setVisibility(View.INVISIBLE);

        return view;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        return true;
    }

    /**
     * Stores the type to mark as checked and redraws all rows, since the old and new checked rows
     * are not tracked separately.
     */
    public void setItemChecked(int checkedItem) {
        this.checkedItem = checkedItem;
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        public TextView text;
        public ImageView icon;
        public ImageView groupExpandIcon;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }
}
