/*
 * Adapts a list of item groups into home-screen rows, each shown as a banner, a swipeable pager or
 * a nested list, with an optional loading row at the end. getItemViewType gives each row the hash
 * of its group id as its view type and records which of the four row kinds that hash means in
 * viewTypes. onCreateViewHolder and onViewRecycled read that record back, so getItemViewType must
 * have seen a type before a holder of it is created. Clicks from the holders come back through the
 * StreamLayoutActions methods and are passed on to the StreamCallBack.
 */
package com.samsung.srjo.redemption.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.enums.LayoutMode;
import com.samsung.srjo.redemption.enums.StreamLayoutType;
import com.samsung.srjo.redemption.interfaces.StreamCallBack;
import com.samsung.srjo.redemption.interfaces.StreamLayoutActions;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.utilities.StreamLayoutManager;
import com.samsung.srjo.redemption.wrappers.BannerViewHolder;
import com.samsung.srjo.redemption.wrappers.GenericViewHolder;
import com.samsung.srjo.redemption.wrappers.LoadingViewHolder;
import com.samsung.srjo.redemption.wrappers.StoreHomeViewHolder;

import java.util.ArrayList;
import java.util.List;

public class StoreHomeAdapter extends RecyclerView.Adapter<GenericViewHolder> implements StreamLayoutActions {
    private static final int VIEW_TYPE_PROGRESS = -1;
    private static final int VIEW_TYPE_BANNER = 1;
    public static final int VIEW_TYPE_VIEW_PAGER = 2;
    public static final int VIEW_TYPE_RECYCLER = 3;

    /**
     * Maps each view type returned by getItemViewType to its row kind; the loading row maps -1 to
     * itself.
     */
    private final SparseIntArray viewTypes = new SparseIntArray();
    private List<ItemsGroup> groupList;
    private StreamCallBack mStreamCallBack;
    private boolean showLoadingProgress;
    /**
     * Handed to each StoreHomeViewHolder only when it is created, so a later change reaches new
     * holders and the bind check, not existing holders.
     */
    private StreamLayoutType streamLayoutType;

    public StoreHomeAdapter(StreamCallBack streamCallBack, StreamLayoutType streamLayoutType) {
        mStreamCallBack = streamCallBack;
        this.streamLayoutType = streamLayoutType;
    }

    public SparseIntArray getViewTypes() {
        return viewTypes;
    }

    public void setStreamLayoutType(StreamLayoutType streamLayoutType) {
        this.streamLayoutType = streamLayoutType;
    }

    @Override public GenericViewHolder onCreateViewHolder(ViewGroup viewGroup, final int viewIndex) {
        // SparseIntArray.get returns 0 for an unknown key, which matches no branch below.
        final int viewType = viewTypes.get(viewIndex);
        if (viewType == VIEW_TYPE_PROGRESS) {
            ProgressBar progressBar = StreamLayoutManager.drawLoadingView(viewGroup.getContext());
            return new LoadingViewHolder(progressBar);
        } else if(viewType == VIEW_TYPE_BANNER){
            View banner = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.subscription_big_banner, viewGroup, false);
            return new BannerViewHolder(banner, this);
        } else if (viewType == VIEW_TYPE_VIEW_PAGER) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.store_home_viewpager, viewGroup, false);
            StoreHomeViewHolder gridViewHolder = new StoreHomeViewHolder(view, viewType, this, streamLayoutType);
            return  gridViewHolder;
        } else if(viewType == VIEW_TYPE_RECYCLER ) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.store_home_recycler, viewGroup, false);
            StoreHomeViewHolder gridViewHolder = new StoreHomeViewHolder(view, viewType, this, streamLayoutType);
            return  gridViewHolder;
        }

        return null;
    }

    @Override public int getItemViewType(final int groupIndex) {
        int uniqueViewType = 0;
        // The loading row sits one past the last group: with 5 groups and progress on, index 5 is
        // the loading row.
        if (showLoadingProgress && groupIndex == groupList.size()) {
            uniqueViewType = VIEW_TYPE_PROGRESS;
            viewTypes.put(uniqueViewType, uniqueViewType);
            return uniqueViewType;
        }

        final ItemsGroup group = groupList.get(groupIndex);

        // Groups that share an id share a view type and so share recycled holders. For a FLIP
        // group whose id hashes to h, h maps to 2, and onCreateViewHolder later gets h and
        // inflates the pager layout.
        uniqueViewType = group.getId().hashCode();
        if(group.getLayoutModeEnum() == LayoutMode.BANNER) {
            viewTypes.put(uniqueViewType, VIEW_TYPE_BANNER);
        }
        else if (group.getLayoutModeEnum() == LayoutMode.FLIP) {
            viewTypes.put(uniqueViewType, VIEW_TYPE_VIEW_PAGER);
        }
        else {
            viewTypes.put(uniqueViewType, VIEW_TYPE_RECYCLER);
        }

        return uniqueViewType;
    }

    @Override public void onBindViewHolder(final GenericViewHolder viewHolder, final int position) {
        // Skips the loading row, which has no group. The flag is true only for the last group
        // while the layout type is SEARCH.
        if(position < groupList.size())
            viewHolder.onBind(groupList.get(position), (streamLayoutType == StreamLayoutType.SEARCH && position ==groupList.size() -1));
    }

    @Override public int getItemCount() {
        return groupList.size() + (showLoadingProgress ? 1 : 0);
    }

    @Override public void onItemClick(ItemsGroup group, int position, final String action, final boolean... updateOrDelete) {
        // Only the first flag is read and it defaults to false; the action string is not passed
        // on, and null goes in its place.
        boolean update = updateOrDelete.length > 0 ? updateOrDelete[0] : false;
        if (mStreamCallBack != null) {
            mStreamCallBack.onItemClick(group, position, update, null);
        }
    }

    @Override
    public void onHeaderMoreClick(ItemsGroup group) {
       if (mStreamCallBack != null) {
            mStreamCallBack.onHeaderMoreClick(group);
        }
    }

    @Override
    public void onItemLongClick(ItemsGroup group, int position) {
        if (mStreamCallBack != null) {
            mStreamCallBack.onItemLongClick(group, position);
        }
    }

    public List<ItemsGroup> getGroupList() {
        return groupList;
    }

    public void setGroupList(List<ItemsGroup> groupList) {
        // Keeps its own copy, so later changes to the caller's list do not reach the adapter; no
        // notify call is made here, so the caller triggers the refresh.
        this.groupList = new ArrayList<>(groupList);
    }

    public void appendGroupList(List<ItemsGroup> groupList) {
        // Adds to the copy made by setGroupList, which must have run first or groupList is still
        // null.
        this.groupList.addAll(groupList);
    }

    public boolean isShowLoadingProgress() {
        return showLoadingProgress;
    }

    public void showLoadingProgress(final boolean showLoadingProgress) {
        // Only changes what getItemCount and getItemViewType report; the caller must notify the
        // adapter.
        this.showLoadingProgress = showLoadingProgress;
    }

    @Override public void onViewRecycled(GenericViewHolder viewHolder) {
        super.onViewRecycled(viewHolder);
        // Turns the holder's hashed view type back into its row kind.
        int viewType = viewTypes.get(viewHolder.getItemViewType());
        if(viewHolder instanceof StoreHomeViewHolder) {
            if (viewType == VIEW_TYPE_RECYCLER) {
                StoreHomeViewHolder gridViewHolder = (StoreHomeViewHolder) viewHolder;
                if (gridViewHolder.recyclerView != null) {
                    // Stores the nested list's scroll state and the pager's current page in the
                    // holder before its adapter is detached, so that data survives the holder
                    // being reused.
                    gridViewHolder.recyclerViewState = gridViewHolder.recyclerView.getLayoutManager().onSaveInstanceState();
                    gridViewHolder.recyclerView.setAdapter(null);
                }
            } else if (viewType == VIEW_TYPE_VIEW_PAGER) {
                StoreHomeViewHolder gridViewHolder = (StoreHomeViewHolder) viewHolder;
                if (gridViewHolder.viewPager != null) {
                    gridViewHolder.viewPagerSelectedIndex = gridViewHolder.viewPager.getCurrentItem();
                    gridViewHolder.viewPager.setAdapter(null);
                }
            }
        }
    }

    public void removeShowSubscriptionBanner(){
        // Assumes the banner group is at index 0 and the list is not empty; notifyItemRemoved
        // updates only that row rather than the whole list.
        groupList.remove(0);
        notifyItemRemoved(0);
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        // Whatever the caller passes, stable ids are always turned on.
        super.setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        // Group ids must be decimal integer strings, or parseInt throws NumberFormatException; the
        // same id string also feeds the hashed view type.
        int id = Integer.parseInt(groupList.get(position).getId());
        return id;
    }

    public void syncViewsThatPlayingSample(int start, int end){
        // The range is inclusive at both ends. Each call to getItemViewType also registers the
        // type, and only nested-list rows are redrawn; a loading row maps to -1 and is skipped.
        for (int i=start;i<=end;i++){
            int itemTypeId = getItemViewType(i);
            if(viewTypes.get(itemTypeId) == VIEW_TYPE_RECYCLER) {
                this.notifyItemChanged(i);
            }
        }
    }
}
