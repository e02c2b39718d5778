package com.samsung.srjo.redemption.utilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.BaseActivity;
import com.samsung.srjo.redemption.adapters.GenericRecyclerAdapter;
import com.samsung.srjo.redemption.adapters.GenericViewPagerAdapter;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.LayoutMode;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.enums.StreamLayoutType;
import com.samsung.srjo.redemption.iap.SamIapManager;
import com.samsung.srjo.redemption.iap.model.RedeemCodeInfo;
import com.samsung.srjo.redemption.interfaces.StreamCallBack;
import com.samsung.srjo.redemption.interfaces.StreamLayoutActions;
import com.samsung.srjo.redemption.interfaces.SubscriptionClickListener;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.model.MagazineItem;
import com.samsung.srjo.redemption.model.MusicItem;
import com.samsung.srjo.redemption.model.RingtoneItem;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.themes.Utils;
import com.samsung.srjo.redemption.utilities.ui.AnimationUtils;
import com.samsung.srjo.redemption.utilities.ui.DividerItemDecoration;
import com.samsung.srjo.redemption.utilities.ui.DrawableManager;
import com.samsung.srjo.redemption.utilities.ui.GridItemDecoration;
import com.samsung.srjo.redemption.utilities.ui.NonScrollableGridLayoutManager;
import com.samsung.srjo.redemption.utilities.ui.SpaceGridItemDecoration;
import com.samsung.srjo.redemption.utilities.ui.StringResourcesLoader;
import com.samsung.srjo.redemption.utilities.ui.TintDrawable;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.redemption.view.GridBorderDrawable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * This class will handle all the streams build available in Redemption.
 */
public class StreamLayoutManager implements View.OnClickListener, StreamLayoutActions {

	private final static String TAG = "StreamLayoutManager";

	/**
	 * Host activity, replaced by every buildStreamItem call. It supplies screen size and column
	 * counts, and it is the StreamCallBack target when no fragment is set.
	 */
	private AppCompatActivity mActivity;
	/**
	 * Set only by buildStreamItem(AppCompatActivity, ItemsGroup). The public getProperHeight reads
	 * it, so at least one stream must be built before that method is called.
	 */
	private Resources mResources;
	/**
	 * When non-null it takes precedence over mActivity, both as the StreamCallBack target and as
	 * the subscription click handler. buildStreamItem(Fragment, ItemsGroup) sets it.
	 */
	private Fragment mFragment;
	/**
	 * Filled only while allowAdaptersKeepState is true. Every refresh and configuration-change
	 * method walks this list, so adapters built with the flag off are never refreshed from here.
	 */
	private List<GenericRecyclerAdapter> recyclerAdapterList;
	/**
	 * ViewPager adapters of FLIP streams. handleConfigurationChanged empties it, and the rebuilt
	 * pagers add themselves back when keeping state is allowed.
	 */
	private List<GenericViewPagerAdapter> viewPagerAdapterList;
	/**
	 * One instance shared by every LIST stream. handleGridBorderDrawable reconfigures it on each
	 * call, so its column count and spacing are those of the latest call for every recycler that
	 * holds it.
	 */
	private SpaceGridItemDecoration itemDecoration;
	/**
	 * Chooses layout files, layout managers, heights and header handling in almost every build
	 * method. It defaults to HOME and applies only to streams built or reconfigured after it is
	 * set.
	 */
	private StreamLayoutType streamLayoutType = StreamLayoutType.HOME;
	private boolean isGroupPlaylist = false;

	private int defaultColorA54; // default text color of the header titles and the copyright
	/**
	 * Read once in initFields. It rotates the more arrow, orients the horizontal card dividers and
	 * mirrors list spacing.
	 */
	private boolean mIsRTL;
	/**
	 * Tinted arrow shared by all header more buttons. It is built for the app's store type and
	 * rebuilt per group when useItemGroupAsStoreType is set.
	 */
	private Drawable mMoreArrowDrawable;

	// when set, the built adapters are kept so they can be notified or rebuilt later
	private boolean allowAdaptersKeepState = false;
	/**
	 * Handed to each recycler adapter once it is attached, so a change affects only streams built
	 * afterwards.
	 */
	private String selectedItemId = "";

	/**
	 * When true, MORE, GROUP and CURATOR recyclers get an explicit pixel height from
	 * getProperHeight, measured over all loaded items.
	 */
	private boolean calculateViewHeight = false;

	/**
	 * In some activities we don't need to see Empty Composers so we can verify
	 * this by hiding the composer title if the stream has no items
	 */
	private boolean mIsComposerTitleHidden = false;

	/**
	 * When true, the more button is also hidden when itemsCount equals the number of loaded items.
	 * LIST heights then also use the loaded item count instead of itemsCount.
	 */
	private boolean manageMoreArrowByItemCount = false;
	/**
	 * Pixel sizes of the general dimension resources, read once in initFields and reused as
	 * spacing and margins throughout.
	 */
	private int padding4DP;
	private int padding8DP;
	private int padding16DP;

	private int padding12DP;

	/**
	 * Root view that holds the small subscribe banner and the R.id.scroll view. It is remembered
	 * so later banner calls can pass a null view.
	 */
	private View mActivityView;

	/**
	 * When false, handleStreamHeaderLayout hides the title container of home-style and pager
	 * streams.
	 */
	private boolean showStreamHeader = true;

	/**
	 * initFields reads the Redemption singleton's resources and color loader, so the application
	 * instance must be ready before either constructor runs.
	 */
	public StreamLayoutManager() {
		initFields();
	}

	public StreamLayoutManager(AppCompatActivity activity) {
		mActivity = activity;
		initFields();
	}

	/**
	 * Makes each group that has a media type use the store type derived from it, for the adapter
	 * and for the more arrow tint.
	 */
	public void setUseItemGroupAsStoreType(boolean useItemGroupAsStoreType) {
		this.useItemGroupAsStoreType = useItemGroupAsStoreType;
	}

	public void setGroupPlaylist(boolean isGroupPlaylist) {
		this.isGroupPlaylist = isGroupPlaylist;
	}

	private boolean useItemGroupAsStoreType = false;

	public Fragment getFragment() {
		return mFragment;
	}

	public void setFragment(Fragment mFragment) {
		this.mFragment = mFragment;
	}

	/**
	 * Creates the adapter lists and the shared list decoration, then reads the header text color,
	 * RTL flag, arrow drawable and four pixel paddings. Both constructors call it.
	 */
	private void initFields() {
		recyclerAdapterList = new ArrayList<>();
		viewPagerAdapterList = new ArrayList<>();
		itemDecoration = new SpaceGridItemDecoration();

		defaultColorA54 = Redemption.getInstance().getColorLoader()
				.getColorID(ColorType.DEFAULT_COLOR_A54, Redemption.getInstance().getStoreType());

		mIsRTL = UIUtils.isLayoutDirectionRTL();
		mMoreArrowDrawable = buildArrowColorDrawable(Redemption.getInstance().getStoreType()).build();

		padding4DP = Redemption.getInstance().getResources().getDimensionPixelOffset(R.dimen.general_4_dp);
		padding8DP = Redemption.getInstance().getResources().getDimensionPixelOffset(R.dimen.general_8_dp);
		padding12DP = Redemption.getInstance().getResources().getDimensionPixelOffset(R.dimen.general_12_dp);
		padding16DP = Redemption.getInstance().getResources().getDimensionPixelOffset(R.dimen.general_16_dp);
	}

	/**
	 * Returns the builder rather than a drawable, so callers call build() once they have chosen
	 * the store type whose accent color tints the arrow.
	 */
	private TintDrawable.Builder buildArrowColorDrawable(StoreType storeType) {
		return new TintDrawable.Builder(R.drawable.ic_arrow_right)
				.color(Redemption.getInstance().getColorLoader().getColorID(
						ColorType.ACCENT_COLOR_A0,
						storeType));
	}

	/**
	 * The fragment's activity must be an AppCompatActivity. The fragment is kept as the callback
	 * target for later clicks.
	 */
	public View buildStreamItem(Fragment fragment, ItemsGroup itemsGroup) {
		mFragment = fragment;
		return buildStreamItem((AppCompatActivity) mFragment.getActivity(), itemsGroup);
	}

	/**
	 * @param activity
	 *            - activity
	 * @param itemsGroup
	 *            the stream getted from API. Verify stream Layout Type in order
	 *            to decide if it's a RecyclerView or VIewPager
	 * @return the view that will be loaded in the caller for the corresponding
	 *         itemsGroup param
	 */
	public View buildStreamItem(AppCompatActivity activity, ItemsGroup itemsGroup) {
		// Each call points the manager at the given activity and its resources. Later height and
		// column calculations therefore use the activity of the most recently built stream.
		mActivity = activity;
		mResources = activity.getResources();
		// Only FLIP groups become a ViewPager. Every other layout mode, FLIP_GRID included, goes
		// to buildRecyclerView.
		if (itemsGroup.getLayoutModeEnum() != LayoutMode.FLIP) {
			return buildRecyclerView(activity, itemsGroup);
		} else {
			return buildViewPager(activity, itemsGroup);
		}
	}

	/**
	 * Builds a recycler stream in order: column count, tablet row trim, layout inflated by stream
	 * type, container height, decorations and layout manager by layout mode, then the adapter is
	 * attached and optionally kept.
	 */
	private View buildRecyclerView(AppCompatActivity activity, ItemsGroup itemsGroup) {
		// Create the adapter to convert the array to views
		GenericRecyclerAdapter genericRecyclerAdapter = new GenericRecyclerAdapter(activity, itemsGroup, this);
		genericRecyclerAdapter.setGroupPlaylist(isGroupPlaylist);
		// A group with no media type keeps the adapter's default store type, even when
		// useItemGroupAsStoreType is set.
		if (useItemGroupAsStoreType && itemsGroup.getMediaType() != null) {
			genericRecyclerAdapter.setPreferredStoreType(Utilities.getStoreTypeFromMediaType(itemsGroup.getMediaType()));
		}

		// GENERIC groups use the server's visible column count, scaled by the screen aspect ratio
		// in landscape. Other item types take their count from UIUtils.
		int numberOfColumns = itemsGroup.getVisibleColumns();
		if (itemsGroup.getItemTypeEnum() != ItemType.GENERIC) {
			numberOfColumns = UIUtils.getNumberOfColumns(mActivity, itemsGroup.getLayoutModeEnum(), streamLayoutType, itemsGroup.getMediaType());
		} else {
			if (UIUtils.isLandscape()) {
				int width = UIUtils.getScreenWidth(activity);
				int height = UIUtils.getScreenHeight(activity);
				// Example: 2 visible columns on a 1920 by 1080 screen give 2 * 1.78 = 3.56,
				// truncated to 3 columns.
				numberOfColumns = (int) (numberOfColumns * ((float) width / height));
			}
		}

		// Must run before the container height is computed below, because it may lower the group's
		// itemsCount.
		updateGroupNumberOfItems(itemsGroup, numberOfColumns, streamLayoutType);
		// Build recyclerView
		View view = null;
		// Home-style streams use the layout that has a header title and a more button. Their
		// container height is set here, and getProperHeight may still return WRAP_CONTENT for some
		// stream types.
		if (streamLayoutType == StreamLayoutType.HOME || streamLayoutType == StreamLayoutType.COMPOSER
				|| streamLayoutType == StreamLayoutType.SEARCH || streamLayoutType == StreamLayoutType.LIBRARY) {
			view = View.inflate(activity, R.layout.store_home_recycler, null);
			// let's manage the view container layout
			LinearLayout containerLayout = (LinearLayout) view.findViewById(R.id.header_id);
			int height;
			// Grid library groups fill their parent. All other groups take their height from
			// getProperHeight, using the adapter's item count.
			if (isGridLibraryItem(activity, itemsGroup)) {
				containerLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			} else {
				height = getProperHeight(activity, itemsGroup, genericRecyclerAdapter.getItemCount());
				containerLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height));
			}
		} else if (streamLayoutType == StreamLayoutType.MORE || streamLayoutType == StreamLayoutType.GROUP || streamLayoutType == StreamLayoutType.CURATOR) {
			view = View.inflate(activity, R.layout.more_recycler, null);
			if (streamLayoutType == StreamLayoutType.GROUP) {
				view.setOverScrollMode(View.OVER_SCROLL_NEVER);
			}
			if (calculateViewHeight) {
				// The height is computed from all loaded items rather than the adapter count, so
				// the whole group is measured.
				int height = getProperHeight(activity, itemsGroup, itemsGroup.getItems().size());
				view.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, height));
			} else {
				if(streamLayoutType == StreamLayoutType.MORE) {
					// Without calculateViewHeight, only MORE is set to WRAP_CONTENT here. GROUP
					// and CURATOR keep the layout's own parameters.
					view.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				}
			}
		}
		RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
		// With no item animator, notifyDataSetChanged rebinds rows without change animations.
		recyclerView.setItemAnimator(null);
		// this is the padding applied to the layout
		recyclerView.setClipToPadding(false);

		// Runs before the layout-mode branches. LIST streams get their padding, spacing decoration
		// and border background here, while LIBRARY streams get only list padding.
		handleGridBorderDrawable(numberOfColumns, itemsGroup.getItemsCount(), itemsGroup.getLayoutModeEnum(), recyclerView);

		RecyclerView.LayoutManager layoutManager = null;
		// GRID streams get a GridItemDecoration that is recorded per recycler in
		// mGridItemDecorations, so handleConfigurationChanged can later remove exactly this one.
		if (itemsGroup.getLayoutModeEnum() == LayoutMode.GRID
				|| (itemsGroup.getLayoutModeEnum() == LayoutMode.GRID && streamLayoutType == StreamLayoutType.LIBRARY)) {
			mGridItemDecoration = new GridItemDecoration(padding4DP, numberOfColumns);
			recyclerView.addItemDecoration(mGridItemDecoration);
			mGridItemDecorations.put(recyclerView, mGridItemDecoration);
			UIUtils.modifyViewPadding(recyclerView, LayoutMode.GRID);
			// GROUP streams, and LIBRARY groups outside the grid library id set, use a
			// non-scrollable grid. All others get a vertical staggered grid.
			if(streamLayoutType == StreamLayoutType.GROUP || (streamLayoutType == StreamLayoutType.LIBRARY && !isGridLibraryItem(activity, itemsGroup))) {
				layoutManager = new NonScrollableGridLayoutManager(activity, numberOfColumns);
			} else {
				layoutManager = new StaggeredGridLayoutManager(numberOfColumns, StaggeredGridLayoutManager.VERTICAL);
			}
		} else if (itemsGroup.getLayoutModeEnum() == LayoutMode.HORIZONTAL_CARD) {
			// Horizontal cards scroll sideways. The divider spaces them 8dp apart using the item
			// count and the RTL flag, and three items are requested for prefetch when the nested
			// list first comes into view.
			layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
			DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, LinearLayoutManager.HORIZONTAL, padding8DP, itemsGroup.getItems().size(), mIsRTL);
			recyclerView.addItemDecoration(dividerItemDecoration);
			((LinearLayoutManager) layoutManager).setInitialPrefetchItemCount(3);

			// Sets left and right padding to the HORIZONTAL_CARD layout margin, with no padding on
			// top or bottom.
			modifyStreamsMargin(recyclerView, LayoutMode.HORIZONTAL_CARD, 0, 0);

		} else if (itemsGroup.getLayoutModeEnum() == LayoutMode.LIST ||
				itemsGroup.getLayoutModeEnum() == LayoutMode.FLIP_GRID ||
				itemsGroup.getLayoutModeEnum() == LayoutMode.LIST_CHOICE ||
				itemsGroup.getLayoutModeEnum() == LayoutMode.SIMPLE_LIST) {
			// List-type modes use a non-scrollable grid in home-style, GROUP and LIBRARY streams,
			// and a normal scrolling grid in MORE.
			if (streamLayoutType == StreamLayoutType.HOME || streamLayoutType == StreamLayoutType.COMPOSER ||
					streamLayoutType == StreamLayoutType.GROUP || streamLayoutType == StreamLayoutType.SEARCH ||
					streamLayoutType == StreamLayoutType.LIBRARY) {
				layoutManager = new NonScrollableGridLayoutManager(activity, numberOfColumns);
			} else if (streamLayoutType == StreamLayoutType.MORE) {
				layoutManager = new GridLayoutManager(activity, numberOfColumns);
			}

			// FLIP_GRID also gets the same grid decoration and padding as GRID.
			if (itemsGroup.getLayoutModeEnum() == LayoutMode.FLIP_GRID) {
				mGridItemDecoration = new GridItemDecoration(padding4DP, numberOfColumns);
				recyclerView.addItemDecoration(mGridItemDecoration);
				mGridItemDecorations.put(recyclerView, mGridItemDecoration);
				UIUtils.modifyViewPadding(recyclerView, LayoutMode.GRID);
			}
		}

		// The adapter keeps its layout manager and recycler view. handleConfigurationChanged later
		// reads both back from the adapter to rebuild the stream.
		genericRecyclerAdapter.setLayoutManager(layoutManager);
		genericRecyclerAdapter.setRecyclerView(recyclerView);
		genericRecyclerAdapter.setHideComposerTitle(mIsComposerTitleHidden);
		genericRecyclerAdapter.setStreamLayoutType(streamLayoutType);

		recyclerView.setLayoutManager(layoutManager);

		// Fixed size lets RecyclerView skip re-measuring itself when the adapter's contents
		// change.
		recyclerView.setHasFixedSize(true);

		// check the header title and the "more button"
		if (streamLayoutType == StreamLayoutType.HOME || streamLayoutType == StreamLayoutType.COMPOSER || streamLayoutType == StreamLayoutType.SEARCH
				|| streamLayoutType == StreamLayoutType.LIBRARY) {
			// Only the home-style layout contains the header title and more button views that this
			// call looks up.
			handleStreamHeaderLayout(view, itemsGroup);
		}

		// Attach the adapter to the recyclerView to populate items
		recyclerView.setAdapter(genericRecyclerAdapter);

		// keep the adapter so the states of its items can be verified again later
		if (allowAdaptersKeepState) {
			recyclerAdapterList.add(genericRecyclerAdapter);
		}

		genericRecyclerAdapter.setSelectedItemId(selectedItemId);

		return view;
	}

	/**
	 * Returns true only when the group's id equals one of fifteen string resources for library or
	 * recently played groups; a null group gives false. These groups fill their parent and use a
	 * scrolling staggered grid rather than a fixed-height grid.
	 */
	private boolean isGridLibraryItem(Context context, ItemsGroup itemsGroup) {
		boolean gridItem = false;

		if(itemsGroup == null) {
			return false;
		}

		String itemsGroupId = itemsGroup.getId();

		if(context.getString(R.string.library_playlist_followed).equals(itemsGroupId)) {
			gridItem = true;
		} else if(context.getString(R.string.library_playlist_created).equals(itemsGroupId)) {
			gridItem = true;
		} else if(context.getString(R.string.library_playlist_all).equals(itemsGroupId)) {
			gridItem = true;
		} else if(context.getString(R.string.library_playlist_offline).equals(itemsGroupId)) {
			gridItem = true;
		} else if(context.getString(R.string.library_album_all).equals(itemsGroupId)) {
			gridItem = true;
		} else if(context.getString(R.string.library_album_offline).equals(itemsGroupId)) {
			gridItem = true;
		} else if(context.getString(R.string.library_album_purchased).equals(itemsGroupId)) {
			gridItem = true;
		} else if(context.getString(R.string.library_artist_all).equals(itemsGroupId)) {
			gridItem = true;
		} else if(context.getString(R.string.library_artist_offline).equals(itemsGroupId)) {
			gridItem = true;
		} else if(context.getString(R.string.library_artist_purchased).equals(itemsGroupId)) {
			gridItem = true;
		} else if(context.getString(R.string.library_artist_followed).equals(itemsGroupId)) {
			gridItem = true;
		} else if(context.getString(R.string.library_ringtone_id).equals(itemsGroupId)) {
			gridItem = true;
		} else if(context.getString(R.string.recently_played_ringtone_id).equals(itemsGroupId)) {
			gridItem = true;
		} else if(context.getString(R.string.recently_played_magazine_id).equals(itemsGroupId)) {
			gridItem = true;
		} else if(context.getString(R.string.library_curator_id).equals(itemsGroupId)) {
			gridItem = true;
		}

		return gridItem;
	}

	/**
	 * On tablet HOME LIST streams, trims the shown count down to whole rows. Example: 10 items in
	 * 3 columns count down to 9, so itemsCount becomes 9. 9 items need no trim, so itemsCount
	 * becomes the larger of its current value and 9. numberOfColumns must be non-zero for the
	 * modulo.
	 */
	private void updateGroupNumberOfItems(ItemsGroup itemsGroup, int numberOfColumns, StreamLayoutType streamLayoutType) {
		// update the view size count if needed
		if (UIUtils.isTablet() && streamLayoutType == StreamLayoutType.HOME
				&& itemsGroup.getLayoutModeEnum() == LayoutMode.LIST) {

			int nrOfItems = itemsGroup.getItems().size();
			int initialNumber = itemsGroup.getItems().size();
			boolean updated = false;

			// At worst the loop stops at 0, which divides evenly by any column count. An empty
			// group leaves the loop at once.
			while (nrOfItems % numberOfColumns != 0) {
				nrOfItems--;
				updated = true;
			}

			if (updated) {
				itemsGroup.setItemsCount(nrOfItems);
			} else {
				itemsGroup.setItemsCount(Math.max(itemsGroup.getItemsCount(), initialNumber));
			}
		}
	}

	/**
	 * This method manage the ItemsGroup header like header title and more button
	 * Also the more button is hidden or not based on the conditions like the stream size
	 * @param view the view where you need to add the header layout
	 * @param group the group that will be used to show the header title
	 */
	private void handleStreamHeaderLayout(View view, ItemsGroup group) {

		handleStreamHeaderMargins(view);

		View moreButtonView = view.findViewById(R.id.more_button_layout);
		// The title container is hidden when headers are turned off, for FLIP playlists and for
		// SIMPLE_LIST groups. The title text is still set below.
		if (!showStreamHeader) {
			view.findViewById(R.id.header_title_container).setVisibility(View.GONE);
		}

		if (group.getItemTypeEnum() == ItemType.PLAYLIST && group.getLayoutModeEnum() == LayoutMode.FLIP) {
			view.findViewById(R.id.header_title_container).setVisibility(View.GONE);
		}

		if(!showStreamHeader || group.getLayoutModeEnum() == LayoutMode.SIMPLE_LIST) {
			view.findViewById(R.id.header_title_container).setVisibility(View.GONE);
		}

		TextView headerTitle = (TextView) view.findViewById(R.id.header_title);
		headerTitle.setText(group.getTitle());
		headerTitle.setTextColor(defaultColorA54);

		// The more button becomes INVISIBLE, keeping its space, in two cases: the server's stream
		// size is positive and fully loaded, or manageMoreArrowByItemCount is set and a positive
		// itemsCount equals the loaded items. Example: streamSize 10 with 10 loaded items hides
		// it, while streamSize 0 skips the first test.
		if (group.getStreamSize() > 0 && group.getStreamSize() == group.getItems().size()) {
			moreButtonView.setVisibility(View.INVISIBLE);
		} else if (manageMoreArrowByItemCount && group.getItemsCount() > 0 && group.getItemsCount() == group.getItems().size()) {
			moreButtonView.setVisibility(View.INVISIBLE);
		} else {
			// Both the whole header container and the more button open the group. Each carries the
			// group as its R.id.header_id tag, which onClick reads back.
			LinearLayout containerLayout = (LinearLayout) view.findViewById(R.id.view_container);
			containerLayout.setOnClickListener(this);
			containerLayout.setTag(R.id.header_id, group);

			TextView moreButton = (TextView) view.findViewById(R.id.more_button);
			moreButton.setTextColor(defaultColorA54);
			moreButtonView.setTag(R.id.header_id, group);
			moreButtonView.setOnClickListener(this);
			ImageView moreArrow = (ImageView) view.findViewById(R.id.more_arrow);
			if (mIsRTL) {
				// Rotating 180 degrees makes the right-pointing arrow point left in RTL layouts.
				moreArrow.setRotation(180);
			}
			if (useItemGroupAsStoreType && group.getMediaType() != null) {
				// The rebuilt arrow replaces the shared field, and later headers that skip this
				// step reuse it.
				mMoreArrowDrawable = buildArrowColorDrawable(
						Utilities.getStoreTypeFromMediaType(group.getMediaType())).build();
			}
			moreArrow.setImageDrawable(mMoreArrowDrawable);
		}
	}

	/**
	 * Returns without doing anything when given a null view. Callers pass a recycler's parent cast
	 * to View.
	 */
	private void handleStreamHeaderMargins(View parentView) {
		if (parentView == null) {
			return;
		}

		UIUtils.modifyViewMargin(parentView.findViewById(R.id.header_title_container));
	}

	/**
	 * Most recently built grid decoration. handleConfigurationChanged removes decorations through
	 * the per-recycler map, not through this field.
	 */
	private GridItemDecoration mGridItemDecoration;
	/**
	 * Weak keys let a recycler view that is no longer referenced elsewhere be collected along with
	 * its map entry.
	 */
	private final Map<RecyclerView, GridItemDecoration> mGridItemDecorations = new WeakHashMap<>();

	@SuppressWarnings("deprecation")
	private void handleGridBorderDrawable(int numberOfColumns, int mItemsCount, LayoutMode mAdapterLayoutMode, RecyclerView recyclerView) {
		if(streamLayoutType == StreamLayoutType.LIBRARY) {
			if (mAdapterLayoutMode == LayoutMode.SIMPLE_LIST ||
					mAdapterLayoutMode == LayoutMode.LIST) {
				int padding = UIUtils.getLayoutMargin(LayoutMode.LIST);
				recyclerView.setPadding(padding, 0, padding, 0);
			}
			return;
		}

		if (mAdapterLayoutMode == LayoutMode.LIST) {
			// Spacing and borders apply only to multi-column lists. A single column gets zero
			// spacing and, further down, no background.
			boolean shouldAddSpacing = (numberOfColumns > 1);

			GridBorderDrawable gridBorder = new GridBorderDrawable(numberOfColumns, mItemsCount);
			gridBorder.setStrokeWidth(Redemption.getInstance().getResources()
					.getDimensionPixelSize(R.dimen.separator_height));
			gridBorder
					.setColor(Redemption.getInstance().getColorLoader().getColorID(
							ColorType.DEFAULT_COLOR_A06));
			// Removing the decoration first keeps the shared instance from being added twice when
			// the same recycler is reconfigured, as on rotation.
			recyclerView.removeItemDecoration(itemDecoration);
			itemDecoration.setColumnCount(numberOfColumns);
			itemDecoration.setHorizontalSpacing(shouldAddSpacing ? padding8DP : 0);
			itemDecoration.setRtl(mIsRTL);

			// padding
			int margin = UIUtils.getLayoutMargin(LayoutMode.GRID);
			int verticalSpacing = shouldAddSpacing ? padding8DP : 0;
			int horizontalSpacingDrawableLeft = shouldAddSpacing ? padding8DP : 0;
			int horizontalSpacingDrawableRight = shouldAddSpacing ? padding8DP : 0;
			recyclerView.setClipToPadding(false);

			// margin around each of the 4 edges
			if (UIUtils.isTablet()) {
				if (UIUtils.isLandscape()) {
					// no extra margin needed on tablets in landscape mode
				} else {
					// no extra margin needed on tablets in portrait mode
				}
			} else if (UIUtils.isLandscape()) {
				verticalSpacing = padding12DP;
				recyclerView.setClipToPadding(true);
			} else {
				margin = UIUtils.getLayoutMargin(LayoutMode.LIST);
			}
			// The border drawable is given the same vertical and horizontal margins as the
			// padding, plus the column spacing.
			recyclerView.setPadding(margin, verticalSpacing, margin, verticalSpacing);
			gridBorder.setVerticalMargin(verticalSpacing);
			gridBorder.setHorizontalMargin(margin);
			gridBorder.setSpacing(horizontalSpacingDrawableLeft);

			itemDecoration.setHorizontalSpacing(horizontalSpacingDrawableRight);
			itemDecoration.setVerticalSpacing(0);
			// Items get no vertical spacing from the decoration, only an 8dp vertical margin.
			itemDecoration.setVerticalMargin(0 + padding8DP);
			recyclerView.addItemDecoration(itemDecoration);

			// phones in portrait mode show no grid border
			if (UIUtils.isTablet()) {
				recyclerView.setBackground(gridBorder);
			} else {
				if (UIUtils.isLandscape()) {
					recyclerView.setBackground(gridBorder);
				} else {
					recyclerView.setBackground(null);
				}
			}
			
			if(!shouldAddSpacing)  {
				recyclerView.setBackground(null);
			}
		}
	}

	/**
	 * Sets equal left and right padding from the layout margin of the given mode. Top and bottom
	 * padding come from the caller.
	 */
	private void modifyStreamsMargin(View view, LayoutMode layoutType, int topPadding, int bottomPadding) {
		view.setPadding(UIUtils.getLayoutMargin(layoutType),
				topPadding,
				UIUtils.getLayoutMargin(layoutType),
				bottomPadding);
	}

	/**
	 * Last height written by getProperHeight or buildViewPager. getProperHeight returns it
	 * directly for FLIP and for modes it does not size.
	 */
	private int viewMeasuredHeight = 0;
	/**
	 * Id of the view a rebuilt pager replaces. handleConfigurationChanged sets it before
	 * rebuilding, so the new adapter carries the same id; it is 0 until then.
	 */
	private int viewInParentId = 0;

	/**
	 * Build the view pager, in order to be bounded to this pager we assume that
	 * the pager has the R.id as bellow
	 * 
	 * @param context
	 *            - context
	 * @param itemsGroup
	 *            - the items shown by the pager
	 * @return the view containing the pager
	 */
	private View buildViewPager(Context context, final ItemsGroup itemsGroup) {
		View view = View.inflate(context, R.layout.store_home_viewpager, null);

		LinearLayout containerLayout = (LinearLayout) view.findViewById(R.id.header_id);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		containerLayout.setLayoutParams(layoutParams);

		final ViewPager viewPager = (ViewPager) view.findViewById(R.id.pager);
		viewPager.setClipToPadding(false);
		// Keeps one page off screen on each side, with 8dp between pages. Turning off
		// clipToPadding lets neighbouring pages show inside the side padding.
		viewPager.setOffscreenPageLimit(1);
		viewPager.setPageMargin(padding8DP);
		int itemWidth = UIUtils.getItemWidthBasedOnLayoutMode(context, itemsGroup, streamLayoutType);
		int viewPagerHeight = 0;

		// Playlist pagers take the navigation list item height plus a fraction of the HOME item
		// width: 0.6 on phones in portrait, 0.25 in landscape or on tablets. Example: a 600px
		// width in portrait adds 360px.
		if (itemsGroup.getItemTypeEnum() == ItemType.PLAYLIST) {
			int height = UIUtils.getItemWidthBasedOnLayoutMode(context, itemsGroup, StreamLayoutType.HOME);
			float videoHeight = 0.6f;
			if (UIUtils.isLandscape() || UIUtils.isTablet()) {
				videoHeight = 0.25F;
			}
			viewPagerHeight = context.getResources().getDimensionPixelSize(R.dimen.navigation_drawer_list_item_height);
			viewPagerHeight += (int) (height * videoHeight);

		} else {
			// Example: a 900px item width gives 900 / (5/3) = 540px of height.
			float ratio = 5.0f / 3.0f; // height is 3/5 of the width
			viewPagerHeight = (int) (itemWidth / ratio);
		}

		viewMeasuredHeight = viewPagerHeight;

		// Equal side padding centres one page. A 1080px screen with a 900px item gives 90px on
		// each side. The width comes from mActivity, which buildStreamItem has just set.
		int viewPagerPadding = (UIUtils.getScreenWidth(mActivity) - itemWidth) / 2;
		viewPager.setPadding(viewPagerPadding, 0, viewPagerPadding, 0);

		layoutParams = (LinearLayout.LayoutParams) viewPager.getLayoutParams();
		layoutParams.height = viewPagerHeight;
		viewPager.setLayoutParams(layoutParams);

		GenericViewPagerAdapter genericViewPagerAdapter = new GenericViewPagerAdapter(itemsGroup,
				context,
				this);
		// The adapter keeps viewInParentId, so a later configuration change can find this pager
		// inside its container.
		genericViewPagerAdapter.setViewInParentId(viewInParentId);
		viewPager.setAdapter(genericViewPagerAdapter);

		if (isAllowAdaptersKeepState()) {
			viewPagerAdapterList.add(genericViewPagerAdapter);
		}

		// Unlike recycler streams, pagers get header handling whatever the stream type.
		handleStreamHeaderLayout(view, itemsGroup);

		/**
		 * trick to start the infinite pager in its middle
		 */
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				int centralValue = 500; // the value 500 grants a nice scrolling
										// to the user until he sees something to
										// select

				int currentValue = centralValue;

				// Moves forward from position 500 to the first position whose item, taken modulo
				// the item count, has the first item's id. Example: 3 items give 500 % 3 = 2, then
				// 501 % 3 = 0, so the pager opens at 501. This runs 200ms after building, and the
				// group must hold at least one item.
				while (!itemsGroup.getItems().get(0).getId().equals(
						itemsGroup.getItems().get(currentValue % itemsGroup.getItems().size()).getId())) {
					currentValue++;
				}

				// Passing false jumps to the page without a scroll animation.
				viewPager.setCurrentItem(currentValue, false);
			}
		}, 200);
		/** End of trick **/
		return view;
	}

	/**
	 * This will use the itemsGroup and number of items that you want to show in
	 * order to determine the height of your layout. This is used usually where
	 * we have player and we need to calculate the height of the item to fit the
	 * player icon
	 * 
	 * @param itemsGroup
	 *            - the items group that you wana show
	 * @return - the height of the itemsGroup if it would be placed in the view
	 */
	private int getProperHeight(ItemsGroup itemsGroup) {

		int properHeight = 0;
		// this is the width of the view
		int width = UIUtils.getItemWidthBasedOnLayoutMode(mActivity, itemsGroup, streamLayoutType);

		if (itemsGroup.getLayoutModeEnum() == LayoutMode.HORIZONTAL_CARD) {
			int cardHeight = width;
			if (itemsGroup.getItems() != null && itemsGroup.getItems().size() > 0 && itemsGroup.getItems().get(0) instanceof MagazineItem) {
				cardHeight = (int) (width * 1.28F);
			}
			int composerHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.group_item_height);
			properHeight = cardHeight + mActivity.getResources().getDimensionPixelSize(R.dimen.header_height) + composerHeight;
			return properHeight;
		} else if (itemsGroup.getLayoutModeEnum() == LayoutMode.LIST) {
			int itemsCount = 0;
			// LIST counts the loaded items when manageMoreArrowByItemCount is set. Otherwise it
			// uses itemsCount, falling back to the loaded items when itemsCount is 0.
			if (manageMoreArrowByItemCount) {
				return getProperHeight(mActivity, itemsGroup, itemsGroup.getItems().size());
			} else {
				if (itemsGroup.getItemsCount() == 0) {
					itemsCount = itemsGroup.getItems().size();
				} else {
					itemsCount = itemsGroup.getItemsCount();
				}
				properHeight = getProperHeight(mActivity, itemsGroup, itemsCount);
				return properHeight;
			}
		}
		return properHeight;
	}

	/**
	 * This will use the itemsGroup and number of items that you want to show in
	 * order to determine the height of your layout. This is used usually where
	 * we have player and we need to calculate the height of the item to fit the
	 * player icon
	 * 
	 * @param itemsGroup
	 *            - the items group that you wana show
	 * @param itemsCount
	 *            - customize the number of items here - in case you wana have
	 *            more view in the player stream
	 * @return - the height of the itemsGroup if it would be placed in the view
	 */
	public int getProperHeight(Context context, ItemsGroup itemsGroup, int itemsCount) {
		// Updates viewMeasuredHeight for LIST, SIMPLE_LIST, GRID, HORIZONTAL_CARD and FLIP. Any
		// other mode returns the field's previous value unchanged. Relies on mResources, which
		// buildStreamItem sets.
		int properHeight = 0;
		int numberOfColumns = 1;

		int groupHeaderHeight = mResources.getDimensionPixelSize(R.dimen.header_height);
		int itemHeight = 0;

		if (itemsGroup.getLayoutModeEnum() == LayoutMode.LIST || itemsGroup.getLayoutModeEnum() == LayoutMode.SIMPLE_LIST) {
			itemHeight = itemsGroup.getLayoutModeEnum() == LayoutMode.LIST ? mResources.getDimensionPixelSize(R.dimen.item_height) : mResources.getDimensionPixelSize(R.dimen.general_56_dp);
			numberOfColumns = UIUtils.getNumberOfColumns(context, itemsGroup.getLayoutModeEnum(), streamLayoutType);
			// Rows are the item count divided by the columns, rounded up. Example: 7 items in 2
			// columns give 3 + 1 = 4 rows, so 4 item heights before the header and tablet
			// additions.
			viewMeasuredHeight = itemHeight * (itemsCount / numberOfColumns + (itemsCount % numberOfColumns != 0 ? 1 : 0));
			/*
			 * Check if we are in the portrait mode in case we need to add a
			 * layout height for button more
			 */
			if (itemsGroup.getLayoutModeEnum() != LayoutMode.SIMPLE_LIST &&
					(streamLayoutType == StreamLayoutType.HOME || streamLayoutType == StreamLayoutType.COMPOSER
							|| streamLayoutType == StreamLayoutType.SEARCH || streamLayoutType == StreamLayoutType.LIBRARY)) {
				// Non-simple lists in home-style streams add the header height to make room for
				// the title and the more button.
				viewMeasuredHeight += groupHeaderHeight; // add more button height
			}

			if (UIUtils.isTablet()) {
				viewMeasuredHeight += padding16DP;
			}

			// Streams inside a scroll view (library, composer) get a pixel height: there a list
			// wrapping its content would be cut to the part of the screen left below it. The other
			// stream types get WRAP_CONTENT, yet viewMeasuredHeight is still updated as a side effect.
			if(streamLayoutType == StreamLayoutType.LIBRARY || streamLayoutType == StreamLayoutType.COMPOSER) {
				properHeight = viewMeasuredHeight;
			} else {
				properHeight = LayoutParams.WRAP_CONTENT;
			}

			return properHeight;
		}

		// the other layouts are sized from the item width
		itemHeight = UIUtils.getItemWidthBasedOnLayoutMode(context, itemsGroup, streamLayoutType);

		// Only groups whose first item is a magazine, ringtone or music item are measured. Any
		// other item keeps the height at 0, which leads to WRAP_CONTENT.
		if (itemsGroup.getLayoutModeEnum() == LayoutMode.GRID) {
			int fullContentTileHeight = itemHeight;
			viewMeasuredHeight = 0;

			if (itemsGroup.getItems() != null && itemsGroup.getItems().size() > 0) {
				if ((itemsGroup.getItems().get(0) instanceof MagazineItem || itemsGroup.getItems().get(0) instanceof RingtoneItem)) {
					// Magazine tiles are 1.28 times as tall as they are wide, while ringtone tiles
					// stay square.
					fullContentTileHeight = itemsGroup.getItems().get(0) instanceof MagazineItem ? (int) (fullContentTileHeight * 1.28F) : fullContentTileHeight;

					numberOfColumns = UIUtils.getNumberOfColumns(context, itemsGroup.getLayoutModeEnum(), streamLayoutType, itemsGroup.getMediaType());
					// itemsCount is reused to hold the row count, rounded up.
					itemsCount = itemsCount / numberOfColumns + (itemsCount % numberOfColumns != 0 ? 1 : 0);

					int galleryItemHeight = mResources.getDimensionPixelSize(R.dimen.group_item_height);
					if (streamLayoutType == StreamLayoutType.LIBRARY) {
						galleryItemHeight = mResources.getDimensionPixelOffset(R.dimen.general_66_dp) + mResources.getDimensionPixelOffset(R.dimen.general_2_dp);
					}

					// Each row adds 8dp, the tile and the caption area, and 16dp is added once.
					// Example: 5 items in 2 columns give 3 rows, so the height is 3 * (8dp + tile
					// + caption) + 16dp.
					viewMeasuredHeight = (padding8DP + fullContentTileHeight + galleryItemHeight) * itemsCount + padding16DP;
				} else if (itemsGroup.getItems().get(0) instanceof MusicItem) {
					numberOfColumns = UIUtils.getNumberOfColumns(context, itemsGroup.getLayoutModeEnum(), streamLayoutType, itemsGroup.getMediaType());
					itemsCount = itemsCount / numberOfColumns + (itemsCount % numberOfColumns != 0 ? 1 : 0);

					// In LIBRARY, music captions are 48dp + 2dp for composer groups in portrait
					// and 66dp + 2dp otherwise. Other stream types use group_item_height.
					int galleryItemHeight = mResources.getDimensionPixelSize(R.dimen.group_item_height);
					if(streamLayoutType == StreamLayoutType.LIBRARY) {
						if(itemsGroup.getItemTypeEnum() == ItemType.COMPOSER) {
							if(!UIUtils.isLandscape()) {
								galleryItemHeight = mResources.getDimensionPixelOffset(R.dimen.general_48_dp) + mResources.getDimensionPixelOffset(R.dimen.general_2_dp);
							} else {
								galleryItemHeight = mResources.getDimensionPixelOffset(R.dimen.general_66_dp) + mResources.getDimensionPixelOffset(R.dimen.general_2_dp);
							}
						} else  {
							galleryItemHeight = mResources.getDimensionPixelOffset(R.dimen.general_66_dp) + mResources.getDimensionPixelOffset(R.dimen.general_2_dp);
						}
					}

					viewMeasuredHeight = (padding8DP + fullContentTileHeight + galleryItemHeight) * itemsCount + padding16DP;
				}
			}

			// The pixel height is used only in LIBRARY and only when non-zero. viewMeasuredHeight
			// is reset to 0 above, so it stays 0 when neither item branch above ran.
			if(streamLayoutType == StreamLayoutType.LIBRARY && viewMeasuredHeight != 0) {
				properHeight = viewMeasuredHeight;
			} else {
				properHeight = LayoutParams.WRAP_CONTENT;
			}
			return properHeight;

		} else if (itemsGroup.getLayoutModeEnum() == LayoutMode.HORIZONTAL_CARD) {

			// Magazine groups of item type GROUP, and composer groups of other media, use square
			// cards with a composer title area. Other magazine groups use cards 1.28 times as
			// tall. The total is kept in viewMeasuredHeight, but WRAP_CONTENT is returned.
			int cardHeight = 0;
			int cardSpace = 0;

			if (itemsGroup.getMediaType() == MediaType.MAGAZINE) {
				if (itemsGroup.getItemTypeEnum() == ItemType.GROUP) {
					cardHeight += itemHeight;
					cardSpace = mResources.getDimensionPixelSize(R.dimen.composer_item_title_height);
				} else {
					cardHeight += (int) (itemHeight * 1.28F);
					cardSpace = mResources.getDimensionPixelSize(R.dimen.group_item_height);
				}
			} else {
				if (itemsGroup.getItemTypeEnum() == ItemType.COMPOSER) {
					cardHeight += itemHeight;
					cardSpace = mResources.getDimensionPixelSize(R.dimen.composer_item_title_height);
				} else {
					cardHeight += itemHeight;
					cardSpace = mResources.getDimensionPixelSize(R.dimen.group_item_height);
				}
			}
			viewMeasuredHeight = cardHeight + cardSpace + groupHeaderHeight;
			properHeight = LayoutParams.WRAP_CONTENT;
			return properHeight;
		} else if (itemsGroup.getLayoutModeEnum() == LayoutMode.FLIP) {
			// FLIP returns a pixel height: 3/5 of the item width plus the header. Example: a 500px
			// width gives 300px plus the header.
			float ratio = 5.0f / 3.0f; // height is 3/5 of the width
			int height = (int) (itemHeight / ratio);
			viewMeasuredHeight = height + groupHeaderHeight;
		}

		return viewMeasuredHeight;
	}

	/**
	 * Draws the copyright part of the decks and pipe so it can be reused: a
	 * divider line followed by the copyright text with the id
	 * {@link R.integer#copyright_id}
	 *
	 * @param context
	 *            - the context used to create the views
	 * @param copyright
	 *            - the copyright text
	 * @return copyright view
	 */
	@SuppressLint("ResourceType")
	public View drawCopyrightView(Context context, String copyright) {
		if (context == null) {
			return null;
		}
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		linearLayout.setMinimumHeight(padding8DP * 4);
		linearLayout.setGravity(Gravity.CENTER);
		linearLayout.setOrientation(LinearLayout.VERTICAL); // this needs to be
															// linear layout in
															// order to show
															// correctly in
															// recyclerview
		linearLayout.setClickable(true); // intercept more arrow touch if user
											// is touching outside the more text
											// block

		View view = UIUtils.getLineView(context, false);
		linearLayout.addView(view);
		view.setId(R.integer.copyright_separator_id);
		// we are setting the margins on line in order to respect the padding of
		// the parent view
		((LinearLayout.LayoutParams) view.getLayoutParams()).setMargins(0, padding8DP, 0, padding8DP);

		// On tablets the separator margins are replaced, so the line is inset by the
		// HORIZONTAL_CARD layout margin on both sides.
		if (UIUtils.isTablet()) {
			int landscapeMargin = UIUtils.getLayoutMargin(LayoutMode.HORIZONTAL_CARD);
			// we are setting the margins on line in order to respect the
			// padding of the parent view on tablet
			((LinearLayout.LayoutParams) view.getLayoutParams()).setMargins(landscapeMargin, padding8DP, landscapeMargin, padding8DP);
		}
		// Let's cover with the copyright the layout
		TextView copyrightText = new TextView(context);
		copyrightText.setText(copyright);
		copyrightText.setTextColor(defaultColorA54);
		copyrightText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

		// Left padding is twice the right: 16dp against 8dp.
		copyrightText.setPadding(padding8DP * 2, 0, padding8DP, 0);
		copyrightText.setId(R.integer.copyright_id);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, 0, padding8DP);
		copyrightText.setLayoutParams(lp);
		copyrightText.setGravity(Gravity.CENTER);
		linearLayout.addView(copyrightText);
		return linearLayout;
	}

	public void notifyDataSetChanged() {
		notifyDataSetChanged(false);
	}

	/**
	 * Walks only the kept adapters. Each one re-checks its download state, and only with the flag
	 * does it also re-check subscription state and rebind all items.
	 */
	public void notifyDataSetChanged(boolean checkSubsctiptionState) {
		// notify views
		for (GenericRecyclerAdapter genericRecyclerAdapter : recyclerAdapterList) {
			genericRecyclerAdapter.verifyDownloadStatusInternal(true);
			if(checkSubsctiptionState) {
				genericRecyclerAdapter.checkSubscriptionState();
				genericRecyclerAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Get a list of items view view type - FLIP (pager type) list is empty if
	 * no item of desired view type is available
	 */
	private List<GenericViewPagerAdapter> getAdaptersOfFlipType(boolean clearExisting) {
		// Returns a copy, so callers can loop over it while the source list is cleared and
		// refilled. With clearExisting the kept list is emptied, and rebuilt pagers add themselves
		// back.
		List<GenericViewPagerAdapter> adapters = new ArrayList<>(viewPagerAdapterList);

		if(clearExisting) {
			viewPagerAdapterList.clear();
		}

		return adapters;
	}

	/**
	 * Get a list with all the items view that have the view type provided list
	 * is empty if no item of desired view type is available
	 */
	public List<GenericRecyclerAdapter> getAdaptersOfViewType(LayoutMode layoutMode) {
		// Compares layout modes by id. It never returns null, but the list is empty when no
		// matching adapter was kept.
		List<GenericRecyclerAdapter> genericRecyclerAdapters = new ArrayList<>();
		for (GenericRecyclerAdapter genericRecyclerAdapter : recyclerAdapterList) {
			if (genericRecyclerAdapter.getAdapterLayoutMode().getId() == layoutMode.getId()) {
				genericRecyclerAdapters.add(genericRecyclerAdapter);
			}
		}
		return genericRecyclerAdapters;
	}

	/**
     * @return the list of all the adapters that have been built so far by
     * {@link #buildStreamItem(AppCompatActivity, ItemsGroup)}
     */
	public List<GenericRecyclerAdapter> getAllAdapters() {
		// Returns the live list, not a copy.
		return recyclerAdapterList;
	}

	@Override
	public void onClick(View v) {
		// Only views registered in handleStreamHeaderLayout reach here, each tagged with its group
		// under R.id.header_id.
		ItemsGroup itemsGroup = ((ItemsGroup) v.getTag(R.id.header_id));
		onHeaderMoreClick(itemsGroup);
	}

	@Override
	public void onHeaderMoreClick(ItemsGroup itemsGroup) {
		// The fragment, when set, wins over the activity. Whichever is used must implement
		// StreamCallBack or the cast throws ClassCastException, and with neither set the click is
		// dropped.
		if (mFragment != null) {
			((StreamCallBack) mFragment).onHeaderMoreClick(itemsGroup);
		} else if (mActivity != null) {
			((StreamCallBack) mActivity).onHeaderMoreClick(itemsGroup);
		} else {
			return;
		}
	}

	@Override
	public void onItemClick(ItemsGroup itemsGroup, int itemPosition, String playlistId,
	                        boolean... shouldShowPlayPopup) {
		// The optional varargs flag defaults to false, and only its first value is read.
		boolean shouldOpenPlayPopup = false;
		if (shouldShowPlayPopup.length > 0) {
			shouldOpenPlayPopup = shouldShowPlayPopup[0];
		}

		if (mFragment != null) {
			((StreamCallBack) mFragment).onItemClick(itemsGroup, itemPosition, shouldOpenPlayPopup, playlistId);
		} else if (mActivity != null) {
			((StreamCallBack) mActivity).onItemClick(itemsGroup, itemPosition, shouldOpenPlayPopup, playlistId);
		} else {
			return;
		}
	}

	@Override
	public void onItemLongClick(ItemsGroup itemsGroup, int itemPosition) {
		if (mFragment != null) {
			((StreamCallBack) mFragment).onItemLongClick(itemsGroup, itemPosition);
		} else if (mActivity != null) {
			((StreamCallBack) mActivity).onItemLongClick(itemsGroup, itemPosition);
		} else {
			return;
		}
	}

	/**
	 * Assume for start that we are Home Stream Layout Type
	 * 
	 * @param streamLayoutType
	 *            enumeration of the layout (like HOME
	 */
	public void setStreamLayoutType(StreamLayoutType streamLayoutType) {
		this.streamLayoutType = streamLayoutType;
	}

	/**
	 * Set calculate view height of the recyclerview for {@link
	 * #getProperHeight(android.content.Context, ItemsGroup, int)}
	 * 
	 * @param calculateViewHeight
	 */
	public void setCalculateViewHeight(boolean calculateViewHeight) {
		this.calculateViewHeight = calculateViewHeight;
	}

	/**
	 * Sets the id of the item that the built adapters mark as selected
	 * 
	 * @param selectedItemId
	 */
	public void setSelectedItemId(String selectedItemId) {
		this.selectedItemId = selectedItemId;
	}

	private boolean isAllowAdaptersKeepState() {
		return allowAdaptersKeepState;
	}

	/**
	 * in case you need to keep track of the elements in list after recreating
	 * adapters, set this to allow Stream Manager to hold all the adapters built by
	 * {@link #buildStreamItem(AppCompatActivity, ItemsGroup)}
	 */
	public void setAllowAdaptersKeepState(boolean allowAdaptersKeepState) {
		this.allowAdaptersKeepState = allowAdaptersKeepState;
	}

	public void setComposerTitleHidden(boolean isComposerTitleHidden) {
		mIsComposerTitleHidden = isComposerTitleHidden;
	}

    public void showStreamHeader(boolean show) {
        showStreamHeader = show;
    }

	/**
	 * @param linearLayout
	 *            the container layout whose flip views are rebuilt on
	 *            configuration changes
	 */
	public void handleConfigurationChanged(final LinearLayout... linearLayout) {
		/** Simple - no column change needed - only padding **/
		List<GenericRecyclerAdapter> simpleAdapter = getAdaptersOfViewType(LayoutMode.SIMPLE_LIST);
		// Kept streams are re-laid out in a fixed order: SIMPLE_LIST, LIST, GRID, HORIZONTAL_CARD,
		// FLIP pagers, FLIP_GRID, and then the small banner. SIMPLE_LIST streams only need tablet
		// padding.
		if(simpleAdapter != null) {
			for (GenericRecyclerAdapter genericRecyclerAdapter : simpleAdapter) {
				final RecyclerView recyclerView = genericRecyclerAdapter.getRecyclerView();
				// we should change padding for layout margins
				if (UIUtils.isTablet()) {
					modifyStreamsMargin(recyclerView, LayoutMode.LIST, 0, 0);
				}
			}
		}

        List<GenericRecyclerAdapter> listAdapter = getAdaptersOfViewType(LayoutMode.LIST);
        if(listAdapter != null) {
            for (GenericRecyclerAdapter genericRecyclerAdapter : listAdapter) {
                final RecyclerView recyclerView = genericRecyclerAdapter.getRecyclerView();
                // Reattaching the adapter and setting a new grid layout manager applies the column
                // count for the new orientation.
                recyclerView.setAdapter(genericRecyclerAdapter);
                int numberOfColumns = UIUtils.getNumberOfColumns(mActivity, genericRecyclerAdapter.getAdapterLayoutMode(), streamLayoutType);
                if (streamLayoutType == StreamLayoutType.LIBRARY || streamLayoutType == StreamLayoutType.HOME || streamLayoutType == StreamLayoutType.COMPOSER || streamLayoutType
                        == StreamLayoutType.GROUP || streamLayoutType == StreamLayoutType.SEARCH) {
                    recyclerView.setLayoutManager(new NonScrollableGridLayoutManager(mActivity, numberOfColumns));
                    // Re-trims tablet home lists to whole rows for the new column count before the
                    // height is computed.
                    updateGroupNumberOfItems(genericRecyclerAdapter.getItemsGroup(), numberOfColumns, streamLayoutType);
                } else {
                    recyclerView.setLayoutManager(new GridLayoutManager(mActivity, numberOfColumns));
                }

                LinearLayout parentGroup = (LinearLayout) recyclerView.getParent();
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();
                if (streamLayoutType == StreamLayoutType.LIBRARY || streamLayoutType == StreamLayoutType.HOME
                        || streamLayoutType == StreamLayoutType.COMPOSER || streamLayoutType == StreamLayoutType.SEARCH) {
                    // The recycler wraps its content while its parent container receives the
                    // computed height, so the container fixes the stream height as it did at build
                    // time.
                    int properHeight = getProperHeight(mActivity, genericRecyclerAdapter.getItemsGroup(),
                            genericRecyclerAdapter.getItemsGroup().getItemsCount());
                    layoutParams.height = LayoutParams.WRAP_CONTENT;
                    recyclerView.setLayoutParams(layoutParams);
                    ViewGroup.LayoutParams parentParams = parentGroup.getLayoutParams();
                    parentParams.height = properHeight;
                    parentGroup.setLayoutParams(parentParams);
                    handleStreamHeaderMargins((View) recyclerView.getParent());
                    if (UIUtils.isTablet()) {
                        modifyStreamsMargin(recyclerView, LayoutMode.LIST, 0, 0);
                    }
                } else if (streamLayoutType == StreamLayoutType.GROUP) {
                    layoutParams.height = LayoutParams.WRAP_CONTENT;
                    recyclerView.setLayoutParams(layoutParams);
                    ViewGroup.LayoutParams parentParams = parentGroup.getLayoutParams();
                    parentParams.height = LayoutParams.WRAP_CONTENT;
                    if (UIUtils.isTablet()) {
                        layoutParams.setMargins(0, padding8DP, 0, padding8DP);
                    }
                    parentGroup.setLayoutParams(parentParams);
                }

                // Border and spacing are recalculated for the new column count, then subscription
                // state is checked and all items are rebound.
                handleGridBorderDrawable(numberOfColumns, genericRecyclerAdapter.getItemCount(), LayoutMode.LIST, recyclerView);
                genericRecyclerAdapter.checkSubscriptionState();
                genericRecyclerAdapter.notifyDataSetChanged();
            }
        }


		List<GenericRecyclerAdapter> genericGridRecyclerAdapters = getAdaptersOfViewType(LayoutMode.GRID);
		if(genericGridRecyclerAdapters != null) {
			for(final GenericRecyclerAdapter genericRecyclerAdapter : genericGridRecyclerAdapters) {
				RecyclerView recyclerView = genericRecyclerAdapter.getRecyclerView();

				int numberOfColumns, properHeight;

				// The column count follows the same rules as buildRecyclerView, including
				// aspect-ratio scaling for GENERIC groups in landscape.
				if (genericRecyclerAdapter.getItemsGroup().getItemTypeEnum() != ItemType.GENERIC) {
					numberOfColumns = UIUtils.getNumberOfColumns(mActivity, genericRecyclerAdapter.getAdapterLayoutMode(),
							streamLayoutType, genericRecyclerAdapter.getItemsGroup().getMediaType());
				} else {
					numberOfColumns = genericRecyclerAdapter.getItemsGroup().getVisibleColumns();
					if (UIUtils.isLandscape()) {
						int width = UIUtils.getScreenWidth(mActivity);
						int height = UIUtils.getScreenHeight(mActivity);
						numberOfColumns = (int) (numberOfColumns * ((float) width / height));
					}
				}

				// Same split as at build time. Non-scrollable grids get an explicit container
				// height from getProperHeight, while grid library items get a parent that matches
				// its own parent and a staggered grid.
				if(streamLayoutType == StreamLayoutType.GROUP || (streamLayoutType == StreamLayoutType.LIBRARY && !isGridLibraryItem(mActivity, genericRecyclerAdapter.getItemsGroup()))) {
					recyclerView.setLayoutManager(new NonScrollableGridLayoutManager(mActivity, numberOfColumns));

					properHeight = getProperHeight(mActivity, genericRecyclerAdapter.getItemsGroup(), genericRecyclerAdapter.getItemCount());

					if(recyclerView.getParent() != null && ((View) recyclerView.getParent()).getLayoutParams() != null) {
						((View) recyclerView.getParent()).getLayoutParams().height = properHeight;
					}
				} else {
					if(isGridLibraryItem(mActivity, genericRecyclerAdapter.getItemsGroup()) && recyclerView.getParent() != null && ((View) recyclerView.getParent()).getLayoutParams() != null) {
						((View) recyclerView.getParent()).getLayoutParams().height = LayoutParams.MATCH_PARENT;
					}
					recyclerView.setLayoutManager(new StaggeredGridLayoutManager(numberOfColumns, StaggeredGridLayoutManager.VERTICAL));
				}

				recyclerView.setAdapter(genericRecyclerAdapter);

				handleStreamHeaderMargins((View) recyclerView.getParent());

				// Each grid stream's own decoration is looked up, removed and replaced with one
				// sized for the new column count.
				recyclerView.removeItemDecoration(mGridItemDecorations.get(recyclerView));
				mGridItemDecoration = new GridItemDecoration(padding4DP, numberOfColumns);
				recyclerView.addItemDecoration(mGridItemDecoration);
				mGridItemDecorations.put(recyclerView, mGridItemDecoration);
				UIUtils.modifyViewPadding(recyclerView, LayoutMode.GRID);

				// Card sizes are recomputed and all child views removed, so every item is bound
				// again at the new size. The posted task repeats the rebind 200ms later.
				genericRecyclerAdapter.calculateCardSpecs(streamLayoutType); // calculate
																				// card
																				// spec
																				// for
																				// items
				genericRecyclerAdapter.getLayoutManager().removeAllViews(); // the
																			// views
																			// will
																			// be
																			// bound
																			// again
				genericRecyclerAdapter.notifyDataSetChanged();

				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						genericRecyclerAdapter.notifyDataSetChanged();
					}
				}, 200);

			}

		}

		List<GenericRecyclerAdapter> genericHorizontalCardRecyclerAdapters = getAdaptersOfViewType(LayoutMode.HORIZONTAL_CARD);
		if(genericHorizontalCardRecyclerAdapters != null) {
			for (final GenericRecyclerAdapter genericRecyclerAdapter : genericHorizontalCardRecyclerAdapters) {
				RecyclerView recyclerView = genericRecyclerAdapter.getRecyclerView();
				// Horizontal cards keep their layout manager. Only download state, card specs,
				// margins and the container height change, the height coming from the one-argument
				// getProperHeight.
				genericRecyclerAdapter.verifyDownloadStatusInternal();
				recyclerView.setAdapter(genericRecyclerAdapter);
				genericRecyclerAdapter.calculateCardSpecs(streamLayoutType); // calculate
																				// card
																				// spec
																				// for
																				// items
				genericRecyclerAdapter.getLayoutManager().removeAllViews(); // the
																			// views
																			// will
																			// be
																			// bound
																			// again
				genericRecyclerAdapter.notifyDataSetChanged();

				handleStreamHeaderMargins((View) recyclerView.getParent());

				modifyStreamsMargin(recyclerView, LayoutMode.HORIZONTAL_CARD, 0, 0);
				((LinearLayout) recyclerView.getParent()).setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, getProperHeight(genericRecyclerAdapter.getItemsGroup())));

				// In RTL, the scroll to the last position is posted to the current thread's
				// looper, so it runs after this method returns. It jumps first, then
				// smooth-scrolls to the same position.
				if (UIUtils.isLayoutDirectionRTL()) {
					new Handler().post(new Runnable() {

						@Override
						public void run() {
							genericRecyclerAdapter.getRecyclerView().scrollToPosition(genericRecyclerAdapter.getRecyclerView().getLayoutManager().getItemCount() - 1);
							genericRecyclerAdapter.getLayoutManager().smoothScrollToPosition(genericRecyclerAdapter.getRecyclerView(), null, genericRecyclerAdapter.getRecyclerView().getLayoutManager().getItemCount() - 1);
						}
					});
				}
			}
		}

		// Flip pagers are rebuilt from scratch. The kept list is cleared, and each old pager view,
		// found by its stored id and tagged with the FLIP id under R.id.flipView, is replaced at
		// the same index. Views that are missing or untagged are skipped, and their adapters are
		// no longer kept.
		List<GenericViewPagerAdapter> genericViewPagerAdapters = getAdaptersOfFlipType(true);
		if(genericViewPagerAdapters != null) {
			for (GenericViewPagerAdapter genericViewPagerAdapter : genericViewPagerAdapters) {
				// Throws only when there is at least one flip adapter to rebuild and no container
				// was passed.
				if (linearLayout == null || linearLayout.length == 0) {
					throw new IllegalArgumentException("in order to redraw the flip views we need the main contain view to re-draw the new shape");
				}

				LinearLayout container = linearLayout[0];

				synchronized(container) {
					int viewId = genericViewPagerAdapter.getViewInParentId();
					View viewInParent = container.findViewById(viewId);

					if (viewInParent != null && viewInParent.getTag(R.id.flipView) != null) {
						int oldTagId = (Integer) viewInParent.getTag(R.id.flipView);
						if (!(oldTagId == LayoutMode.FLIP.getId())) { continue; }

						int viewIndexInParent = container.indexOfChild(viewInParent);
						ItemsGroup itemsGroup = genericViewPagerAdapter.getItemsGroup();
						// Set before building, so buildViewPager hands the old id to the new
						// adapter and a later rotation can find this view again.
						viewInParentId = viewId;

						// Rebuilding goes through the fragment, so mFragment must be set whenever
						// flip streams are kept.
						View viewPagerContainer = buildStreamItem(mFragment, itemsGroup);
						viewPagerContainer.setTag(R.id.flipView, LayoutMode.FLIP.getId());
						viewPagerContainer.setId(viewId);
						container.removeViewAt(viewIndexInParent);
						container.addView(viewPagerContainer, viewIndexInParent);
					}
				}
			}
		}

        // FLIP_GRID streams get a scrolling grid with the new column count and recalculated card
        // specs.
        List<GenericRecyclerAdapter> genericFlipGridRecyclerAdapters = getAdaptersOfViewType(LayoutMode.FLIP_GRID);
        if(genericFlipGridRecyclerAdapters != null) {
            for (GenericRecyclerAdapter genericRecyclerAdapter : genericFlipGridRecyclerAdapters) {
                RecyclerView recyclerView = genericRecyclerAdapter.getRecyclerView();
                recyclerView.setAdapter(genericRecyclerAdapter);
                int numberOfColumns = UIUtils.getNumberOfColumns(mActivity, genericRecyclerAdapter.getAdapterLayoutMode(), streamLayoutType);
                recyclerView.setLayoutManager(new GridLayoutManager(mActivity, numberOfColumns));
                genericRecyclerAdapter.calculateCardSpecs(streamLayoutType); // recalculate
                                                                                // number
                                                                                // of
                                                                                // cards
                                                                                // to
                                                                                // show
                genericRecyclerAdapter.notifyDataSetChanged();

            }
        }


        // Re-sizes the small banner for the new orientation once a screen view has been
        // remembered.
        if (mActivityView != null) {
			initSmallSubscribeBanner(null, null, null);
		}
	}
	
	public void setManageMoreArrowByItemCount(boolean manageMoreArrowByItemCount) {
		this.manageMoreArrowByItemCount = manageMoreArrowByItemCount;
	}

	private static final String PREFS_SMALL_BANNER_KEY = "music_small_banner_key";

	public View initBigSubscribeBanner(View view, StoreType storeType, String subscribe) {
		// Styles an inflated big banner in place and returns the same view. It sets a rounded
		// layer, a message, an accent title, a theme-dependent cloud image and an accent subscribe
		// button, and hides the close button and the subscribe-later button.
		int whiteColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.BACKGROUND_COLOR_A0);
		int accentColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, storeType);
		int secondaryColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A87);
		int selectorColor = UIUtils.getSelectorColor();
		Drawable drawableManager = new DrawableManager.Builder(0).fillColor(selectorColor).corner(2).withRipple(false).build();

		view.findViewById(R.id.layer).setBackground(drawableManager);
		TextView textView = (TextView) view.findViewById(R.id.message);
		textView.setTextColor(secondaryColor);
		textView.setText(subscribe);
		textView.setVisibility(View.VISIBLE);

		textView = (TextView) view.findViewById(R.id.title);
		textView.setTextColor(accentColor);
		textView.setVisibility(View.VISIBLE);
		view.findViewById(R.id.close).setVisibility(View.GONE);
		// Theme 1 selects the dark cloud image; any other value uses the light one.
		if(Utils.sTheme == 1) {
			view.findViewById(R.id.cloud).setBackground(ContextCompat.getDrawable(view.getContext(), R.drawable.cloud_home_store_dark_theme));
		} else {
			view.findViewById(R.id.cloud).setBackground(ContextCompat.getDrawable(view.getContext(), R.drawable.cloud_home_store_light_theme));
		}

		Button button = (Button) view.findViewById(R.id.subscribe_button);
		drawableManager = new DrawableManager.Builder(0).fillColor(accentColor).corner(18).withRipple(false).build();
		button.setBackground(drawableManager);
		button.setTextColor(whiteColor);
		button.setVisibility(View.VISIBLE);

		button = (Button) view.findViewById(R.id.subscribe_later);
		button.setBackground(new DrawableManager.Builder(0).fillColor(whiteColor).corner(18).withRipple(false).build());
		button.setVisibility(View.GONE);
		return view;
	}

	public void initSmallSubscribeBanner(View view, BaseItem item, final View.OnClickListener backClickListener) {
		// A non-null view replaces the remembered screen view. With neither available, or once the
		// dismissal flag saved by hideSmallSubscribeBanner is set, the banner is left untouched.
		if(view == null && mActivityView == null) {
			return;
		} else {
			if(view != null) {
				mActivityView = view;
			}
		}
		if (SamPreferencesManager.getInstance().getBooleanValueForKey(PREFS_SMALL_BANNER_KEY, false)) {
			return;
		}
		view = mActivityView.findViewById(R.id.music_all_access_banner);

		if(view != null) {
			// The banner is 60 percent of the screen width in landscape and full width in
			// portrait.
			if (UIUtils.isLandscape()) {
				ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
				layoutParams.width = (int) (UIUtils.getScreenWidth(view.getContext()) * 0.6);
			} else {
				ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
				layoutParams.width = UIUtils.getScreenWidth(view.getContext());
			}
		}

		if(view == null) {
			return;
		}
		view.setVisibility(View.VISIBLE);

		// Raises the scroll view's bottom margin to the peek player height; its layout params must
		// be FrameLayout ones. hideSmallSubscribeBanner animates this margin back to 0.
		int oldValue = mActivityView.getContext().getResources().getDimensionPixelSize(R.dimen.peek_player_height);
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mActivityView.findViewById(R.id.scroll).getLayoutParams();
		layoutParams.bottomMargin = oldValue;

		int selectorColor = UIUtils.getSelectorColor();
		int accentColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, Redemption.getInstance().getStoreType());
		int secondaryColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A87);

		view.findViewById(R.id.layer).setBackgroundColor(selectorColor);

		// Collects the string resources for the title and the button and applies them together in
		// execute().
		StringResourcesLoader stringResourcesLoader = new StringResourcesLoader();

		TextView textView = (TextView) view.findViewById(R.id.title);
		textView.setTextColor(secondaryColor);
		textView.setVisibility(View.VISIBLE);
		stringResourcesLoader.add(R.string.banner_small_title, textView);

		ImageView imageView = (ImageView) view.findViewById(R.id.close);
		Drawable tintDrawable = new TintDrawable.Builder(R.drawable.ic_close).color(secondaryColor).build();
		imageView.setBackground(tintDrawable);
		view.findViewById(R.id.closeLayout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The caller's listener runs first, then the banner is hidden and its dismissal
				// saved.
				if (backClickListener != null) {
					backClickListener.onClick(v);
				}
				hideSmallSubscribeBanner();
			}
		});
		
		if(Utils.sTheme == 1) {
			view.findViewById(R.id.cloud).setBackground(ContextCompat.getDrawable(view.getContext(), R.drawable.cloud_banner_dark_theme));
		} else {
			view.findViewById(R.id.cloud).setBackground(ContextCompat.getDrawable(view.getContext(), R.drawable.cloud_banner_light_theme));
		}

		Button button = (Button) view.findViewById(R.id.subscribe_button);
		stringResourcesLoader.add(R.string.download_state_caption_subscribe_small, button);
		stringResourcesLoader.execute();

		button.setBackground(new DrawableManager.Builder(0).fillColor(accentColor).corner(15).withRipple(false).build());
		button.setTextColor(secondaryColor);
		button.setVisibility(View.VISIBLE);
		// When a SUBSCRIPTION redeem code exists, the title shows the first such code's
		// description for the current language.
		final List<RedeemCodeInfo> redeemCodeInfoList = RedeemCodeManager.getInstance().getRedeemCodeInfoList();
		if (redeemCodeInfoList != null) {
			for (RedeemCodeInfo info : redeemCodeInfoList) {
				if ("SUBSCRIPTION".equals(info.getType())) {
					if (info.getDescription1() != null) {
						textView.setText((String) info.getDescription1().get(Utilities.getLanguage()));
					}
					break;
				}
			}
		}
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Magazine items whose fragment implements SubscriptionClickListener hand the
				// click to that fragment. Otherwise the fragment's activity, which must be a
				// BaseActivity, starts a purchase with the first SUBSCRIPTION redeem code, or the
				// plain flow when there is none. Without a fragment the click does nothing.
				if(item instanceof MagazineItem && mFragment instanceof SubscriptionClickListener) {
					((SubscriptionClickListener)mFragment).onSubscriptionClick();
				} else if (mFragment != null) {
					BaseActivity activity = (BaseActivity) mFragment.getActivity();
					if (redeemCodeInfoList != null) {
						for (RedeemCodeInfo info : redeemCodeInfoList) {
							if ("SUBSCRIPTION".equals(info.getType())) {
								SamIapManager.getInstance().automaticSubscribeToMusicAllAccess(activity, info);
								return;

							}
						}
					}

					SamIapManager.getInstance().subscribeToMusicAllAccess(activity);
				}
			}
		});
	}

	public void onSubscriptionStateChanged(View view) {
		onSubscriptionStateChanged(view, /*Should check if we need to manage subscribe banner*/ true);
	}

	/**
	 * First refreshes all kept adapters with a subscription check. Then, if a view is known and
	 * manageSubscribeBanner is true, it hides the small banner for subscribed users and shows it
	 * otherwise.
	 */
	public void onSubscriptionStateChanged(View view, /*Should check if we need to manage subscribe banner*/ boolean manageSubscribeBanner) {
		// we need to notify all adapters
		notifyDataSetChanged(true);

		if(view == null && mActivityView == null) {
			return;
		} else {
			if(view != null) {
				mActivityView = view;
			}
		}
		if(manageSubscribeBanner) {
			boolean isSubscribeFull = Redemption.getInstance().isSubscribed();
			if (isSubscribeFull) {
				hideSmallSubscribeBanner();
			} else {
				initSmallSubscribeBanner(view, null, null);
			}
		}
	}

	private void hideSmallSubscribeBanner() {
		// Saves the dismissal so initSmallSubscribeBanner stops showing the banner, then animates
		// the scroll view's bottom margin to 0 and fades the banner out. mActivityView must
		// already be set.
		SamPreferencesManager.getInstance().setBooleanValueForKey(PREFS_SMALL_BANNER_KEY, true, true);

		final View banner = mActivityView.findViewById(R.id.music_all_access_banner);
		if (banner != null) {
			AnimationUtils.animateViewMarginBottom(mActivityView.findViewById(R.id.scroll), 0);
			AnimationUtils.animateFadeOut(banner);
		}

	}

    /**
     * Keeps the recycler view on its last item unless scrolling is allowed
     * through the R.id.scroll tag of the recycler view
     */
    private class RecyclerViewScrollListener extends RecyclerView.OnScrollListener {

        /**
         * Starts false, so every scroll jumps back to the last item until the recycler carries a
         * true R.id.scroll tag. The last value read is kept if the tag is later removed.
         */
        private boolean allowScroll ;

        @Override
        public void onScrolled(RecyclerView recyclerView, int i, int i1) {
            if (recyclerView.getTag(R.id.scroll) != null) {
                allowScroll = (boolean) recyclerView.getTag(R.id.scroll);
            }
            if((!allowScroll) ){ recyclerView.scrollToPosition(recyclerView.getLayoutManager().getItemCount() - 1);}
            super.onScrolled(recyclerView, i, i1);
        }
    }

	/**
	 * Use this method if you need to add a LoadingView to your container in order to be able to edit the view at anytime later
	 * @param context - the parent context
	 * @return null if the context is null or a progressBar view.
	 */
	@SuppressLint("ResourceType")
	public static ProgressBar drawLoadingView(Context context){
		// Static, so it needs only the Redemption resources. Returns a centred, full-width
		// progress bar with 8dp (twice 4dp) above and below, whose id comes from an integer
		// resource so callers can find it later.
		if (context == null) {
			return null;
		}

		ProgressBar progressBar = new ProgressBar(context);
		progressBar.setId(R.integer.progress_bar_id);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		int padding = Redemption.getInstance().getResources().getDimensionPixelOffset(R.dimen.general_4_dp) * 2;
		progressBar.setPadding(0,padding,0,padding);

		progressBar.setLayoutParams(params);
		return progressBar;
	}
}
