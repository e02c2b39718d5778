/*
 * Binds one stream group (an ItemsGroup) into a reused row that holds either a ViewPager carousel
 * or a RecyclerView, plus a header and a separator line. The constructor picks the container from
 * viewType and caches pixel sizes, the separator margin and the layout direction. onBind then
 * rebuilds the chosen container: it sizes and centers the pager, or picks a layout manager and
 * item decoration per layout mode. After that it sets up the header's title and "more" button.
 * Decorations, backgrounds and header margins from the previous group are undone first, so state
 * from one group does not carry over to the next.
 */
package com.samsung.srjo.redemption.wrappers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.adapters.GenericRecyclerAdapter;
import com.samsung.srjo.redemption.adapters.GenericViewPagerAdapter;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.LayoutMode;
import com.samsung.srjo.redemption.enums.StreamLayoutType;
import com.samsung.srjo.redemption.interfaces.StreamLayoutActions;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.model.NullItem;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.ui.DividerItemDecoration;
import com.samsung.srjo.redemption.utilities.ui.GridItemDecoration;
import com.samsung.srjo.redemption.utilities.ui.NonScrollableGridLayoutManager;
import com.samsung.srjo.redemption.utilities.ui.SpaceGridItemDecoration;
import com.samsung.srjo.redemption.utilities.ui.TintDrawable;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.redemption.view.GridBorderDrawable;

import java.util.Collections;
import java.util.Iterator;

/**
 * Implements OnClickListener so the header container and the more button can both forward taps to
 * StreamLayoutActions with the group they were tagged with.
 */
public class StoreHomeViewHolder extends GenericViewHolder<ItemsGroup> implements View.OnClickListener
{

    /**
     * The itemView cast to LinearLayout; header views are found inside it, and its own margin
     * layout params hold the header top margin changed for FLIP playlists.
     */
    private LinearLayout parentView;
    private StreamLayoutType streamLayoutType;
    private boolean mIsRTL;


    public RecyclerView recyclerView;
    public ViewPager viewPager;
    /**
     * A value of -1 means no page has been chosen yet, so the start page is searched for. Any
     * value above -1 is restored on the next pager bind, without animation.
     */
    public int viewPagerSelectedIndex = -1;
    private View separator;


    private StreamLayoutActions streamLayoutActions;


    /**
     * Together with addedDecoration, this tracks the single decoration this holder added in the
     * last bind, so the next bind can remove exactly that one before adding another.
     */
    private boolean decoratorAdded;
    private RecyclerView.ItemDecoration addedDecoration;
    /**
     * Stays -1 until the first FLIP playlist bind stores the header's original top margin; other
     * groups bound later put that value back.
     */
    private int headerTopMargin = -1;
    /**
     * One instance is shared by every LIST bind. It is removed and re-added around each
     * reconfiguration, so it is attached to the recycler at most once.
     */
    private SpaceGridItemDecoration itemListDecoration = new SpaceGridItemDecoration();


    private int padding4DP;
    private int padding8DP;
    private int padding12DP;


    private final int separatorLayoutMargin;


    /**
     * When non-null, this is applied to the newly created layout manager on every recycler bind,
     * before the adapter is set.
     */
    public Parcelable recyclerViewState;//to store recyclerview scroll position


    public StoreHomeViewHolder(View itemView, int viewType, StreamLayoutActions streamActions, StreamLayoutType streamLayoutType)
    {
        super(itemView);

        this.streamLayoutActions = streamActions;
        this.parentView = (LinearLayout) itemView;
        this.streamLayoutType = streamLayoutType;


        // 2 = view pager stream, 3 = recycler stream
        if (viewType == 2)
        {
            // Only one of viewPager and recyclerView is assigned here. onBind takes the pager path
            // whenever viewPager is non-null and the recycler path otherwise.
            viewPager = (ViewPager) itemView.findViewById(R.id.pager);
        }
        else if (viewType == 3)
        {
            recyclerView = (RecyclerView) itemView.findViewById(R.id.recycler_view);
            recyclerView.setDrawingCacheEnabled(true);
            recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        }


        padding4DP = Redemption.getInstance().getResources().getDimensionPixelOffset(R.dimen.general_4_dp);
        // Both larger spacings are derived from the base pixel offset rather than read as separate
        // dimensions. For example, a base of 12px gives 24px and 36px.
        padding8DP = padding4DP * 2;
        padding12DP = padding4DP * 3;


        separatorLayoutMargin = UIUtils.getLayoutMargin(LayoutMode.HORIZONTAL_CARD);
        separator = itemView.findViewById(R.id.separator);
        separator.setBackgroundColor(Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A06));


        // The layout direction is read once per holder. It later drives the more-arrow rotation,
        // the horizontal divider and the list decoration.
        mIsRTL = UIUtils.isLayoutDirectionRTL();
    }


    private class RecyclerViewScrollListener extends RecyclerView.OnScrollListener
    {
        private boolean allowScroll;


        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy)
        {

            if (rv.getTag(R.id.scroll) != null)
            {
                allowScroll = (Boolean) rv.getTag(R.id.scroll);
            }

            if (!allowScroll)
                rv.scrollToPosition(rv.getLayoutManager().getItemCount() - 1);

            super.onScrolled(rv, dx, dy);
        }
    }


    @Override
    public void onClick(View v)
    {
        // The tag is set during header setup, so a tap reports the group that was bound when the
        // header was last configured.
        ItemsGroup itemsGroup = (ItemsGroup) v.getTag(R.id.header_id);
        streamLayoutActions.onHeaderMoreClick(itemsGroup);
    }


    @Override
    public void onBind(ItemsGroup itemsGroup, boolean hideStreamSeparator)
    {

        // viewPager is non-null only for viewType 2, so each holder always takes the same branch
        // across binds.
        if (viewPager != null)
        {
            setViewPager(itemsGroup);
        }
        else
        {
            setRecyclerView(itemsGroup);
        }


        if (hideStreamSeparator)
            separator.setVisibility(View.GONE);
        else
        {
            separator.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) separator.getLayoutParams();
            // The separator gets four times the base offset above it and the horizontal-card
            // margin on both sides. The margins are changed on the existing params object, without
            // calling setLayoutParams again.
            lp.setMargins(separatorLayoutMargin, padding4DP * 4, separatorLayoutMargin, 0);
        }
    }


    private void updateGroupNumberOfItems(ItemsGroup itemsGroup, int columnsCount, StreamLayoutType streamLayoutType)
    {
        //For now we dont do anything here.
    }


    private void setViewPager(ItemsGroup itemsGroup)
    {
        int itemWidth;
        int height;

        Context context = viewPager.getContext();


        // With clipToPadding off, neighbouring pages draw inside the side padding and peek beside
        // the centered page. Keeping one offscreen page on each side keeps those neighbours laid
        // out.
        viewPager.setClipToPadding(false);
        viewPager.setOffscreenPageLimit(1);
        viewPager.setPageMargin(padding4DP * 2);

        itemWidth = UIUtils.getItemWidthBasedOnLayoutMode(context, itemsGroup, StreamLayoutType.HOME);


        if (itemsGroup.getItemTypeEnum() == ItemType.PLAYLIST
                || itemsGroup.getItemTypeEnum() == ItemType.SINGLE_PAGE)
        {

            itemWidth = UIUtils.getItemWidthBasedOnLayoutMode(context, itemsGroup, StreamLayoutType.HOME);

            //set the height of the viewpager based on the device.
            if (UIUtils.isTablet() || UIUtils.isLandscape())
            {
                // For tablets or landscape, an itemWidth of 1000 gives 250. In portrait on a phone
                // it gives 400. The drawer list-item height is then added in both cases, which
                // leaves room below the image.
                height = (int) (itemWidth * 0.25);
            }
            else
            {
                height = (int) (itemWidth * 0.4);
            }

            height += context.getResources().getDimensionPixelSize(R.dimen.navigation_drawer_list_item_height);
        }
        else
        {
            // Other item types use a fixed ratio of about 0.6. For example, an itemWidth of 1000
            // gives (int) 600.00002 = 600.
            height = (int) (itemWidth / 1.6666666F);
        }


        // Equal padding on both sides centers one page. For example, a screen 1080 wide with an
        // item 900 wide gives 90 on each side.
        int left = (UIUtils.getScreenWidth(context) - itemWidth) / 2;


        viewPager.setPadding(left, 0, left, 0);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) viewPager.getLayoutParams();
        lp.height = height;
        viewPager.setLayoutParams(lp);


        // A new adapter is created on every bind, and it gets a freshly generated view id, so
        // pages from the previous group are replaced.
        GenericViewPagerAdapter viewPagerAdapter = new GenericViewPagerAdapter(itemsGroup, context,streamLayoutActions);
        viewPagerAdapter.setViewInParentId(View.generateViewId());
        viewPager.setAdapter(viewPagerAdapter);
        handleStreamHeaderLayout(parentView, itemsGroup);

        // The selection is set without animation so that rebinding does not visibly scroll.
        if (viewPagerSelectedIndex > -1)
        {
            viewPager.setCurrentItem(viewPagerSelectedIndex,false);
        }
        else
        {
            // The items list must be non-empty, because get(0) throws otherwise. Page i maps to
            // item i % size, and the loop stops at the first index from 500 up whose item has the
            // same id as item 0. For example, with 3 items, 500 % 3 = 2, so it moves on to 501,
            // and 501 % 3 = 0 matches.
            int i = 500;
            while (!itemsGroup.getItems().get(0).getId().equals(itemsGroup.getItems().get(i % itemsGroup.getItems().size()).getId())) i++;

            viewPager.setCurrentItem(i,false);
        }


    }


    private void setRecyclerView(ItemsGroup itemsGroup)
    {
        Context context = recyclerView.getContext();
        // A new adapter is built each bind, and it is attached only after the layout manager and
        // saved state are in place.
        GenericRecyclerAdapter genericRecyclerAdapter = new GenericRecyclerAdapter(context, itemsGroup, streamLayoutActions);

        int numberOfColumns;
        // GENERIC groups bring their own column count. All other types ask UIUtils based on the
        // layout mode, the home stream type and the media type.
        if (itemsGroup.getItemTypeEnum() == ItemType.GENERIC)
        {
            numberOfColumns = itemsGroup.getVisibleColumns();
        }
        else
        {
            numberOfColumns = UIUtils.getNumberOfColumns(context, (itemsGroup.getLayoutModeEnum()), StreamLayoutType.HOME, itemsGroup.getMediaType());
        }
        updateGroupNumberOfItems(itemsGroup, numberOfColumns, StreamLayoutType.HOME);

        recyclerView.setItemAnimator(null);
        recyclerView.setClipToPadding(false);


        GridItemDecoration gridItemDecoration = new GridItemDecoration(padding4DP, numberOfColumns);

        // Because the holder is reused, leftovers from the previous group are removed first: its
        // decoration, the shared list decoration and any grid-border background. Without this,
        // decorations would pile up and spacing would grow on each rebind. A background that is
        // not a GridBorderDrawable is left in place.
        if (addedDecoration != null)
            recyclerView.removeItemDecoration(addedDecoration);
        recyclerView.removeItemDecoration(itemListDecoration);
        if (recyclerView.getBackground() instanceof GridBorderDrawable)
            recyclerView.setBackground(null);
        addedDecoration = null;
        decoratorAdded = false;


        RecyclerView.LayoutManager layoutManager = null;
        if (itemsGroup.getLayoutModeEnum() == LayoutMode.GRID)
        {
            // decoratorAdded is cleared at the start of every bind, so these branches add at
            // most one decoration per bind.
            if (!decoratorAdded)
            {
                // GRID uses a GridItemDecoration with base-offset spacing over numberOfColumns.
                recyclerView.addItemDecoration(gridItemDecoration);
                addedDecoration = gridItemDecoration;
                decoratorAdded = true;
            }

            UIUtils.modifyViewPadding(recyclerView, LayoutMode.GRID);
            layoutManager = new GridLayoutManager(context, numberOfColumns);
        }
        else if (itemsGroup.getLayoutModeEnum() == LayoutMode.HORIZONTAL_CARD)
        {
            // Horizontal cards scroll sideways in a single row, so the column count is not used
            // for this mode.
            layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);

            //add padding to start and end of horizontal card
            if (!decoratorAdded && itemsGroup.getItems().size() > 0)
            {
                // The divider is added only when there is at least one item. It receives the item
                // count and the RTL flag, and it spaces items by twice the base offset.
                DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, 0,
                        (padding4DP * 2), itemsGroup.getItems().size(), mIsRTL);
                recyclerView.addItemDecoration(dividerItemDecoration);
                addedDecoration = dividerItemDecoration;
                decoratorAdded = true;
            }
            // This sets horizontal padding from the card layout margin, with zero top and bottom
            // padding.
            modifyStreamsMargin(recyclerView, LayoutMode.HORIZONTAL_CARD, 0, 0);

            layoutManager.setItemPrefetchEnabled(true);

        }
        else if (itemsGroup.getLayoutModeEnum() == LayoutMode.LIST
                || itemsGroup.getLayoutModeEnum() == LayoutMode.FLIP_GRID || itemsGroup.getLayoutModeEnum() == LayoutMode.LIST_CHOICE)
        {

            UIUtils.modifyViewPadding(recyclerView, LayoutMode.GRID);

            // LIST, FLIP_GRID and LIST_CHOICE all use the non-scrolling grid manager with
            // grid-mode padding.
            layoutManager = new NonScrollableGridLayoutManager(context, numberOfColumns);
            // The background is cleared here so that a border from an earlier group does not
            // linger on FLIP_GRID or LIST_CHOICE. For LIST, handleGridBorderDrawable may set a new
            // one right after.
            recyclerView.setBackground(null);

            if (itemsGroup.getLayoutModeEnum() == LayoutMode.LIST)
            {
                // The group's item count is passed as the second GridBorderDrawable argument.
                handleGridBorderDrawable(numberOfColumns, itemsGroup.getItemsCount(), recyclerView);
                // Marking it as added keeps the rest of this bind from adding another
                // decoration. The list decoration is handled inside handleGridBorderDrawable on
                // every bind.
                decoratorAdded = true;
            }

            // FLIP_GRID gets the same grid decoration as GRID. LIST_CHOICE gets no decoration at
            // all.
            if (itemsGroup.getLayoutModeEnum() == LayoutMode.FLIP_GRID
                    && !decoratorAdded)
            {
                recyclerView.addItemDecoration(gridItemDecoration);
                addedDecoration = gridItemDecoration;
                decoratorAdded = true;
            }
        }

        genericRecyclerAdapter.setStreamLayoutType(this.streamLayoutType);

        // layoutManager stays null for any layout mode not matched above, so prefetch is enabled
        // only when a manager was created.
        if (layoutManager != null)
        {
            layoutManager.setItemPrefetchEnabled(true);
        }
        recyclerView.setLayoutManager(layoutManager);
        handleStreamHeaderLayout(parentView, itemsGroup);


        if (recyclerViewState != null)
        {
            // The saved state is restored on the new manager before the adapter is attached, so
            // the first layout uses the restored scroll position.
            recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
        }

        recyclerView.setAdapter(genericRecyclerAdapter);


    }

    private void handleStreamHeaderLayout(View v, ItemsGroup itemsGroup)
    {
        // The header's outer margins are applied on every bind, before the header is shown or
        // hidden.
        handleStreamHeaderMargins(v);

        View moreBtnLayout = v.findViewById(R.id.more_button_layout);
        // For FLIP playlists the whole header container is hidden and the row's top margin is cut
        // to twice the base offset.
        if (itemsGroup.getItemTypeEnum() == ItemType.PLAYLIST
                && itemsGroup.getLayoutModeEnum() == LayoutMode.FLIP)
        {
            v.findViewById(R.id.view_container).setVisibility(View.GONE);
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            // The original margin is stored only once; the -1 sentinel prevents overwriting it
            // with the already-reduced value.
            if (headerTopMargin < 0)
                headerTopMargin = marginLayoutParams.topMargin;
            marginLayoutParams.setMargins(marginLayoutParams.leftMargin, padding4DP * 2, marginLayoutParams.rightMargin, marginLayoutParams.bottomMargin);
            v.setLayoutParams(marginLayoutParams);
        }
        else
        {
            View headerContainer = v.findViewById(R.id.view_container);
            headerContainer.setVisibility(View.VISIBLE);
            // The click listener and clickability are cleared first. Only the branch that shows
            // the more button makes the container clickable again.
            headerContainer.setOnClickListener(null);
            headerContainer.setClickable(false);
            // The stored original top margin is restored only if a FLIP playlist has reduced it on
            // this holder before.
            if (headerTopMargin >= 0)
            {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                marginLayoutParams.topMargin = headerTopMargin;
                v.setLayoutParams(marginLayoutParams);
            }
            TextView headerTitle = (TextView) v.findViewById(R.id.header_title);
            headerTitle.setText(itemsGroup.getTitle());
            int color = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A54, Redemption.getInstance().getStoreType());
            headerTitle.setTextColor(color);


            // The dynamic playlist group always shows the more button, whatever its counts are.
            boolean isDynamicSubCategory = itemsGroup.getId().equals(v.getContext().getString(R.string.dynamic_playlist_id));


            // The more button is hidden (INVISIBLE, so it keeps its space) when stream size or
            // item count is above zero and equals the loaded items. For example, streamSize 0,
            // itemsCount 10 and 10 items hides it, while itemsCount 20 with 10 items shows it.
            if (!isDynamicSubCategory && itemsGroup.getStreamSize() >0  && itemsGroup.getStreamSize() == itemsGroup.getItems().size())
            { // Hide more button when all items are visible
                moreBtnLayout.setVisibility(View.INVISIBLE);
            }
            else if (!isDynamicSubCategory && itemsGroup.getItemsCount()>0  && itemsGroup.getItemsCount() == itemsGroup.getItems().size())
            { // Hide more button when all items are visible
                moreBtnLayout.setVisibility(View.INVISIBLE);
            }

            else
            {
                LinearLayout viewContainer = (LinearLayout) v.findViewById(R.id.view_container);
                // Both the container and the more button route to onClick, each carrying the group
                // under header_id.
                viewContainer.setOnClickListener(this);
                viewContainer.setTag(R.id.header_id, itemsGroup);


                TextView moreBtn = ((TextView) v.findViewById(R.id.more_button));
                moreBtn.setTextColor(color);
                moreBtnLayout.setVisibility(View.VISIBLE);
                moreBtnLayout.setTag(R.id.header_id, itemsGroup);
                moreBtnLayout.setOnClickListener(this);

                ImageView moreArrow = (ImageView) v.findViewById(R.id.more_arrow);
                // In RTL the right-pointing arrow is rotated 180 degrees so it points toward the
                // reading end.
                if (mIsRTL)
                    moreArrow.setRotation(180);

                // The arrow is tinted with the accent color for the current store type, while the
                // title and more text use the A54 default color.
                Drawable moreArrowDrawable = new TintDrawable.Builder(R.drawable.ic_arrow_right).color(Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, Redemption.getInstance().getStoreType())).build();
                moreArrow.setImageDrawable(moreArrowDrawable);
            }
        }
    }


    private void handleStreamHeaderMargins(View headerView)
    {
        // A null header view leaves the margins unchanged.
        if (headerView == null)
            return;


        View viewContainer = headerView.findViewById(R.id.view_container);
        UIUtils.modifyViewMargin(viewContainer);
    }



    /**
     * Add Mock items based on the layout
     - In case of horizontal layout add the mock items to the start of the list
     - In case of grid layout add the mock item to the end of the list and ignore other items (`type_null`)
     */
    private void addMockItemsIfNeeded(Context context, RecyclerView recyclerView, ItemsGroup itemsGroup, int extraMockItems)
    {
        if (itemsGroup.getLayoutModeEnum() == LayoutMode.GRID || itemsGroup.getLayoutModeEnum() == LayoutMode.HORIZONTAL_CARD)
        {

            int numberOfVisibleItems = itemsGroup.getStreamSize();
            if (numberOfVisibleItems == 0)
            {
                numberOfVisibleItems = itemsGroup.getItemsCount();
                itemsGroup.setStreamSize(numberOfVisibleItems);
            }
            int screenWidth = UIUtils.getScreenWidth(context);
            int calculatedItemWidth = UIUtils.getItemWidthBasedOnLayoutMode(context, itemsGroup, StreamLayoutType.HOME);


            int spacePerItem = 0; // Horizontal spacing for each item
            if (itemsGroup.getLayoutModeEnum() == LayoutMode.GRID)
            {
                spacePerItem = padding4DP * 2;
            }
            else if (itemsGroup.getLayoutModeEnum() == LayoutMode.HORIZONTAL_CARD)
            {
                spacePerItem = padding4DP * 4;
            }


            boolean enableScrolling = ((calculatedItemWidth * numberOfVisibleItems) + (numberOfVisibleItems * spacePerItem)) >= screenWidth;

            recyclerView.setTag(R.id.scroll, true);


            if (itemsGroup.getItemsCount() > itemsGroup.getStreamSize())
            {
                Iterator<BaseItem> iterator = itemsGroup.getItems().iterator();
                while (iterator.hasNext())
                    if (iterator.next().isMockItem())
                        iterator.remove();
            }


            if (enableScrolling)
            {
                Collections.reverse(itemsGroup.getItems());
                return;
            }
            for (short i = 0; i < extraMockItems; i++)
            {
                NullItem nullItem = new NullItem();
                nullItem.setIsMockItem(true);
                if (itemsGroup.getLayoutModeEnum() == LayoutMode.GRID)
                {
                    itemsGroup.getItems().add(nullItem);
                    return;
                }
                else
                    itemsGroup.getItems().add(nullItem);
            }
            Collections.reverse(itemsGroup.getItems());


            if (itemsGroup.getLayoutModeEnum() == LayoutMode.HORIZONTAL_CARD)
            {
                recyclerView.scrollToPosition(itemsGroup.getItems().size() - 1);
                recyclerView.clearOnScrollListeners();
                itemsGroup.setItemsCount(itemsGroup.getItems().size());
                recyclerView.setTag(R.id.scroll, false);
                recyclerView.addOnScrollListener(new RecyclerViewScrollListener());
            }
        }
    }


    private void handleGridBorderDrawable(int visibleColumns, int rowCount, RecyclerView recyclerView)
    {

        // Tablets keep the GRID side margin and twice the base offset vertically. A phone in
        // landscape keeps the GRID margin but uses three times the base offset vertically. A phone
        // in portrait switches to the LIST side margin.
        int sideMargin = UIUtils.getLayoutMargin(LayoutMode.GRID);
        int verticalMargin = padding8DP;


        if (!UIUtils.isTablet())
        {
            if (UIUtils.isLandscape())
            {
                verticalMargin = padding12DP;
            }
            else
            {
                sideMargin = UIUtils.getLayoutMargin(LayoutMode.LIST);
            }
        }


        // The shared decoration is detached before it is reconfigured and re-added at the end.
        // This keeps exactly one copy attached.
        recyclerView.removeItemDecoration(itemListDecoration);
        recyclerView.setPadding(sideMargin, 0, sideMargin, 0);


        itemListDecoration.setColumnCount(visibleColumns);
        itemListDecoration.setHorizontalSpacing(padding8DP);
        itemListDecoration.setVerticalSpacing(0);
        itemListDecoration.setRtl(mIsRTL);


        // The grid border is drawn only on tablets or in landscape. The decoration's vertical
        // margin then adds the border's margin to twice the base offset: four times the base on
        // tablets, five times in phone landscape.
        if (UIUtils.isTablet() || UIUtils.isLandscape())
        {
            itemListDecoration.setVerticalMargin(padding8DP + verticalMargin);

            GridBorderDrawable grid = new GridBorderDrawable(visibleColumns, rowCount);
            grid.setStrokeWidth(Redemption.getInstance().getResources().getDimensionPixelSize(R.dimen.separator_height));
            grid.setColor(Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A06));


            grid.setVerticalMargin(verticalMargin);
            grid.setHorizontalMargin(sideMargin);
            grid.setSpacing(padding8DP);


            recyclerView.setBackground(grid);
        }
        else
        {

            // In phone portrait there is no border. The vertical margin is twice the base offset,
            // and any earlier border background is cleared.
            recyclerView.setBackground(null);
            itemListDecoration.setVerticalMargin(padding8DP);

        }
        recyclerView.addItemDecoration(itemListDecoration);
    }


    private void modifyStreamsMargin(View view, LayoutMode layoutMode, int top, int bottom)
    {

        // This sets padding, not margins: the layout mode's horizontal margin is used for left and
        // right padding, with the given top and bottom.
        int horizontalmargin = UIUtils.getLayoutMargin(layoutMode);
        view.setPadding(horizontalmargin, top, horizontalmargin, bottom);
    }


}
