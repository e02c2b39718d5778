/*
 * Shows a composer's profile: a cover header, a round thumbnail with name and album/song counts, a
 * follow button, and one stream per content group. When online, ComposerInfoFetcher downloads the
 * profile, copies the composer details into mItem and hands the groups to handleOnPostExecute,
 * which builds the streams through StreamLayoutManager. When offline, showOfflineData reads the
 * same kind of data from the local store. A follow tap flips the button at once and writes to the
 * follow table only after a two-second debounce, through FollowComposerTask. A broadcast receiver
 * refreshes the streams while the fragment lives; it is registered in onCreate and removed in
 * onDestroy.
 */
package com.samsung.srjo.redemption.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;
import com.fasterxml.jackson.core.type.TypeReference;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.BaseActivity;
import com.samsung.srjo.redemption.activities.HomeDistributorActivity;
import com.samsung.srjo.redemption.analytics.enums.Scope;
import com.samsung.srjo.redemption.dao.FollowDao;
import com.samsung.srjo.redemption.dao.PlaylistDao;
import com.samsung.srjo.redemption.dao.StoreDao;
import com.samsung.srjo.redemption.dao.SyncDao;
import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.enums.ImageQuality;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.LayoutMode;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.enums.StreamLayoutType;
import com.samsung.srjo.redemption.enums.UpdateStatus;
import com.samsung.srjo.redemption.iap.model.RedeemCodeInfo;
import com.samsung.srjo.redemption.interfaces.ActionCallBack;
import com.samsung.srjo.redemption.interfaces.StreamCallBack;
import com.samsung.srjo.redemption.model.APIResponseStatus;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.ComposerResponseWrapper;
import com.samsung.srjo.redemption.model.FollowItem;
import com.samsung.srjo.redemption.model.GroupsCategory;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.model.JSONResponseWrapper;
import com.samsung.srjo.redemption.model.MusicItem;
import com.samsung.srjo.redemption.model.PlayingOptionsBuilder;
import com.samsung.srjo.redemption.model.ResponseData;
import com.samsung.srjo.redemption.model.UseType;
import com.samsung.srjo.redemption.scroll.utilities.ObservableScrollViewCallbacks;
import com.samsung.srjo.redemption.scroll.utilities.ScrollState;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.themes.Utils;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.ContentPreviewManager;
import com.samsung.srjo.redemption.utilities.CustomThread;
import com.samsung.srjo.redemption.utilities.FragmentHelper;
import com.samsung.srjo.redemption.utilities.JsonMapper;
import com.samsung.srjo.redemption.utilities.MarqueeEnabler;
import com.samsung.srjo.redemption.utilities.RedeemCodeManager;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.redemption.utilities.SamsungAccountManager;
import com.samsung.srjo.redemption.utilities.StreamLayoutManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.AnimationUtils;
import com.samsung.srjo.redemption.utilities.ui.BlurTransformation;
import com.samsung.srjo.redemption.utilities.ui.CircularTransformation;
import com.samsung.srjo.redemption.utilities.ui.DrawableManager;
import com.samsung.srjo.redemption.utilities.ui.ResourcesCache;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.redemption.view.ObservableScrollView;
import com.samsung.srjo.redemption.view.PlaylistImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows a composer's profile with its content streams and a follow button.
 */
public class ComposerFragment extends SearchBaseFragment implements View.OnClickListener, ActionCallBack, StreamCallBack, ObservableScrollViewCallbacks
{
    /**
     * Tag string built from the class's simple name.
     */
    public final static String TAG = ComposerFragment.class.getSimpleName();

    private StreamLayoutManager mStreamLayoutManager;
    private ObservableScrollView mScrollView;
    /**
     * Cached profile groups. Null means the profile must be fetched; a non-null value lets
     * handleOnActivityCreated rebind without a new network call.
     */
    private GroupsCategory mGroupsCategory = null;
    /**
     * Shows and removes the loading and error fragments inside the items container. Created in
     * onActivityCreated, so any loading UI must wait until then.
     */
    private FragmentHelper mFragmentHelper;

    private ImageView mImageViewStretched, mImageViewCropped;
    private View mImagesLayout, mAnchorView;

    private View toolbarSeparator;
    private TextView mTitleTextView;
    private ImageView mComposerThumbImage;
    private TextView mComposerName;

    /**
     * True when the screen was opened from a notification. The fragment then switches the global
     * store type to tempStoreType and restores originStoreType in onDestroy.
     */
    private boolean mIsFromNotification;

    /**
     * Theme colours read in initTheme. They must be loaded before onViewCreated, which uses them
     * for shadows and placeholders.
     */
    private int gradientEndColor;
    private int backgroundColor;
    private int placeHolderColor;
    private int followBgDrakColor;
    private int accentColor;

    protected Button mFollowAction;
    /**
     * Follow state shown on the button. startFollowProcess flips it before the database is
     * updated, so it can run ahead of the stored state until FollowComposerTask finishes.
     */
    private boolean isFollowedComposer;
    /**
     * Pending follow write. Only the latest one survives, because each tap cancels the one before.
     */
    private FollowComposerTask mFollowComposerTask;
    private ComposerInfoFetcher mComposerInfoFetcher;
    /**
     * Posts the delayed follow write on the thread that created the fragment.
     */
    private final Handler mHandlerUI = new Handler();

    /**
     * Composer item taken from the "param_item" argument. checkExtra refuses to continue when it
     * is missing, so later code reads it without null checks. ComposerInfoFetcher overwrites its
     * id, name and images with the server's values.
     */
    private BaseItem mItem;
    /**
     * Store type that was active before a notification switched it. Captured only once, so
     * repeated initTheme calls cannot overwrite it with the temporary type.
     */
    private StoreType originStoreType;
    private StoreType tempStoreType = StoreType.MAIN;

    /**
     * Reacts to app-wide actions. A song change calls notifyDataSetChanged(true). A general
     * refresh calls notifyDataSetChanged() with no argument. A subscription or user-info change
     * updates subscription-dependent views, but only once the view exists. Every branch skips when
     * no stream manager has been built yet.
     */
    private BroadcastReceiver mForceRefreshBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Intents without an action are ignored, which keeps the equalsIgnoreCase calls below
            // from failing on null.
            if(action == null)
            {
                return;
            }
            if(action.equalsIgnoreCase("com.samsung.srjo.redemption.song_changed"))
            {
                if(mStreamLayoutManager != null)
                {
                    mStreamLayoutManager.notifyDataSetChanged(true);
                }
            }
            else if(action.equalsIgnoreCase("refresh_action"))
            {
                if(mStreamLayoutManager != null)
                {
                    mStreamLayoutManager.notifyDataSetChanged();
                }
            }
            else if(("subscription_state_changed".equals(action) || "com.samsung.srjo.redemption.update_user_info".equals(intent.getAction()))
                    && mStreamLayoutManager != null && getView() != null)
            {
                mStreamLayoutManager.onSubscriptionStateChanged(getView());
            }
        }
    };


    /**
     * Creates the fragment with only a store-type id. checkExtra then finds no "param_item", and
     * onCreate closes the screen.
     */
    public static ComposerFragment newInstance(MediaType storeType)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("param_store_type", storeType.getId());
        ComposerFragment fragment = new ComposerFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Copies the caller's bundle, so the arguments later changed in onSaveInstanceState are not
     * the caller's object. A null bundle yields empty arguments.
     */
    public static ComposerFragment newInstance(final Bundle data)
    {
        Bundle bundle = new Bundle();
        if(data != null) {
            bundle.putAll(data);
        }
        ComposerFragment fragment = new ComposerFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without a composer item nothing can be shown. Back is pressed, and the rest of setup,
        // including receiver registration, is skipped.
        if(!checkExtra())
        {
            activity.onBackPressed();
            return;
        }
        // After a language change the cached groups hold old titles. Dropping them forces a new
        // fetch in handleOnActivityCreated.
        if(isLanguageChanged()) {
            mGroupsCategory = null;
        }
        // Must run before the view is built, because onViewCreated reads the colours set here. It
        // also switches the store type for notification launches.
        initTheme();
        registerBroadcastReceiver();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_composer, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        //initView
        mImagesLayout = view.findViewById(R.id.images_layout);
        mImageViewStretched = (ImageView)view.findViewById(R.id.cover_blured);
        mImageViewCropped = (ImageView)view.findViewById(R.id.cover);
        mAnchorView = view.findViewById(R.id.anchor);
        View shadow = view.findViewById(R.id.image_shadow);
        mScrollView = (ObservableScrollView)view.findViewById(R.id.scroll);

        // After a 200 ms delay, scrolls to the current offset, which re-applies the saved scroll
        // position once the layout has settled.
        mScrollView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                mScrollView.scrollTo(0, mScrollView.getCurrentScrollY());
            }
        }, 200);

        mFollowAction = (Button)view.findViewById(R.id.follow_button);
        // The cover shadow gradient fades into gradientEndColor, which initTheme loaded earlier.
        view.findViewById(R.id.shadow).setBackground(UIUtils.createCoverImageShadow(gradientEndColor));
        if(UIUtils.isTablet())
        {
            if(shadow != null) {
                Drawable ddd = UIUtils.createImageShadow(backgroundColor);
                shadow.setBackground(ddd);
            }
        }
        mImageViewCropped.setBackgroundColor(placeHolderColor);
        mImageViewStretched.setBackgroundColor(placeHolderColor);

        toolbarSeparator = view.findViewById(R.id.toolbar_separator);
        if(toolbarSeparator != null)
        {
            toolbarSeparator.setBackgroundColor(UIUtils.getSelectorColor());
            // The separator starts fully transparent. Scroll callbacks fade it in as the header
            // scrolls away.
            toolbarSeparator.setAlpha(0);
        }

        mScrollView.setScrollViewCallbacks(this);
        mComposerThumbImage = (ImageView)view.findViewById(R.id.thumb_image);
        mComposerName = (TextView)view.findViewById(R.id.composer_name);
        mComposerName.setTextColor(Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A87, Redemption.getInstance().getStoreType()));

        mComposerName.setOnClickListener(new MarqueeEnabler());

        // Sets the starting toolbar state from the restored scroll position. The base class's
        // onScrollChanged returns an alpha, which is applied to the separator. The 200 ms delay
        // matches the scroll fix above.
        mScrollView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                float alpha = ComposerFragment.this.onScrollChanged(mScrollView.getCurrentScrollY(), mToolbar, mImagesLayout, mTitleTextView, mItem.getComposerName());

                if(toolbarSeparator != null)
                {
                    toolbarSeparator.setAlpha(alpha);
                }
            }
        }, 200);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The helper must exist before handleOnActivityCreated, which may show the loading
        // fragment through it at once.
        mFragmentHelper = new FragmentHelper(fragmentManager, R.id.items_container, this);
        handleOnActivityCreated();
    }

    /**
     * Shared by first setup and the retry action. A running fetch is cancelled first, so two
     * fetchers never write mGroupsCategory at the same time. Offline, images and local data load
     * right away. Online, the profile is fetched only when nothing is cached; otherwise the cached
     * groups are rebound. Header sizes are then recomputed.
     */
    private void handleOnActivityCreated()
    {
        cancelComposerInfoFetcher();
        setHasOptionsMenu(true);
        setUpActionBar(getView());
        if(!Utilities.isConnected(activity))
        {
            loadImages();
            showOfflineData();
        }
        else
        {
            if(mGroupsCategory == null)
            {
                mComposerInfoFetcher = new ComposerInfoFetcher();
                mComposerInfoFetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else
            {
                handleOnPostExecute();
            }
            setupSharedElements();
            fixScrollingPos(mScrollView);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Header sizes and cover URLs depend on orientation, so they are recomputed, and the
        // toolbar alpha is re-derived from the current scroll offset.
        fixScrollingPos(mScrollView);
        super.onConfigurationChanged(newConfig);
        if(mStreamLayoutManager != null) {
            mStreamLayoutManager.handleConfigurationChanged();
        }

        setupSharedElements();
        float alpha = this.onScrollChanged(mScrollView.getCurrentScrollY(), mToolbar, mImagesLayout, mTitleTextView, mItem.getComposerName());

        if(toolbarSeparator != null)
        {
            toolbarSeparator.setAlpha(alpha);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        try
        {
            // Stores the fetched groups back into the arguments bundle. Any failure, for example
            // missing arguments, is ignored.
            getArguments().putParcelable("extra_item", mGroupsCategory);
        }
        catch(Exception e)
        {

        }
    }

    @Override
    public void onDestroy()
    {
        // Cancels the network fetch so its onPostExecute does not touch a destroyed view.
        cancelComposerInfoFetcher();
        unregisterRefreshBroadcastReceiver();
        // Gives the global store type back, after initTheme replaced it for a notification launch.
        if(mIsFromNotification) {
            Redemption.getInstance().setStoreType(originStoreType);
        }
        super.onDestroy();
    }

    private void registerBroadcastReceiver()
    {
        // The general registration is followed by two extra named actions, so the receiver also
        // gets user-info and song-change intents.
        AppBroadcastManager.getInstance().registerBroadcastReceiver(mForceRefreshBroadcastReceiver);
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "com.samsung.srjo.redemption.update_user_info");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "com.samsung.srjo.redemption.song_changed");
    }

    private void unregisterRefreshBroadcastReceiver()
    {
        AppBroadcastManager.getInstance().unregisterBroadcastReceiver(mForceRefreshBroadcastReceiver);
    }

    /**
     * Loads the composer thumbnail as a circle with a stroke. The cropper URL requests a square
     * the size of the info image, for example 120×120 pixels when the dimension is 120. Low
     * quality is enough at that size. A circular placeholder in the placeholder colour shows while
     * it loads.
     */
    private void setComposerInfo()
    {
        int size = activity.getResources().getDimensionPixelSize(R.dimen.composer_image_info_hight);
        String img = Utilities.appendImageMetaData(String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL, size, size, getComposerImage()), ImageQuality.LOW);
        BitmapDrawable placeholderDrawable = new BitmapDrawable(activity.getResources(), new CircularTransformation(size).transform(Redemption.getInstance().getColorLoader().getColorID(ColorType.PLACEHOLDER)));
        int stroke = getResources().getDimensionPixelSize(R.dimen.stroke_size);
        Redemption.getInstance().getPicassoClient()
                .load(img)
                .transform(new CircularTransformation(size, stroke))
                .placeholder(placeholderDrawable)
                .into(mComposerThumbImage);

        mComposerName.setText(mItem.getComposerName());

    }

    /**
     * Rebuilds the stream list from scratch. It clears the container, refreshes the follow button
     * from the database, hides that button for various-artist audio items, inserts the local
     * library stream, and then adds one faded-in stream per non-empty group. Returns early when
     * the view is already gone.
     */
    private void bindCategoriesListUI(final GroupsCategory groupsCategory)
    {
        if(getView() == null)
        {
            return;
        }
        LinearLayout container = ((LinearLayout)getView().findViewById(R.id.items_container));
        if(container.getChildCount() > 0)
        {
            container.removeAllViews();
        }
        // The follow state is read from the follow table here, so the button matches stored data
        // each time the list is bound.
        isFollowedComposer = FollowDao.getInstance().isItemFollowed(getComposerId(), ItemType.COMPOSER);
        handleFollowButton(isFollowedComposer);
        if(mFollowAction != null && mItem.getMediaType() == MediaType.AUDIO)
        {
            mFollowAction.setVisibility(((MusicItem)mItem).isVariousArtist() ? View.GONE : View.VISIBLE);
        }
        else if(mFollowAction != null && mItem.getMediaType() == MediaType.NULL)
        {
            mFollowAction.setVisibility(View.VISIBLE);
        }

        // Must run before getGroupList is read below, because it may insert the library group at
        // index 0.
        createLibraryStream(groupsCategory);
        List<ItemsGroup> groupsList = groupsCategory.getGroupList();
        mStreamLayoutManager = new StreamLayoutManager();
        // Lets the stream adapters keep their state and hides each stream's composer title, since
        // the page already shows the composer.
        mStreamLayoutManager.setAllowAdaptersKeepState(true);
        mStreamLayoutManager.setComposerTitleHidden(true);
        mStreamLayoutManager.setManageMoreArrowByItemCount(true);
        mStreamLayoutManager.setStreamLayoutType(StreamLayoutType.COMPOSER);

        setUpMediaCount(groupsList);

        if(groupsList != null)
        {
            for(int i = 0; i < groupsList.size(); i++)
            {
                // Works on a clone, so setting the stream size does not change the cached group in
                // mGroupsCategory.
                ItemsGroup clonedItemGroup = groupsList.get(i).clone();
                if(clonedItemGroup.getItems() != null && clonedItemGroup.getItems().size() != 0)
                {
                    if(!UIUtils.isTablet())
                    {
                        // Phones get a separator line before each stream; tablets get none.
                        container.addView(UIUtils.getLineView(activity.getApplicationContext(), i != 0));
                    }
                    // Shows every item of the group in its stream. For example, a group with 7
                    // items gets a stream size of 7.
                    clonedItemGroup.setStreamSize(clonedItemGroup.getItemsCount());
                    View streamItem = mStreamLayoutManager.buildStreamItem(this, clonedItemGroup);

                    container.addView(streamItem);
                    streamItem.setAlpha(0);
                    AnimationUtils.animateFadeIn(streamItem);
                }
            }
        }
    }

    /**
     * Adds a stream of this composer's albums saved in the local library, built from library rows
     * of album type in the music store. The stream is placed first and shows at most 5 cards. It
     * is skipped offline, where showOfflineData already reads local data.
     */
    private void createLibraryStream(GroupsCategory groupsCategory)
    {
        if(groupsCategory == null || groupsCategory.getGroupList() == null)
        {
            return;
        }
        ItemsGroup albumsGroup = new ItemsGroup();
        // Finds the online group whose English title is "Albums". Its items later supply use types
        // missing from library albums.
        for(int i = 0; i < groupsCategory.getGroupList().size(); i++)
        {
            ItemsGroup group = groupsCategory.getGroupList().get(i);
            if("Albums".equals(group.getTitleMap().get(Locale.ENGLISH.getLanguage())))
            {
                albumsGroup = group;
                break;
            }
        }
        List<BaseItem> items = StoreDao.getInstance().getLibraryItems("item_type=? AND store_type=? AND composer_id=?", new String[]
        {String.valueOf(ItemType.GROUP.id), String.valueOf(StoreType.MUSIC.id), getComposerId()}, ItemType.COMPOSER, StoreType.MUSIC);

        if(!Utilities.isConnected(activity))
        {
            return;
        }
        if(items != null && items.size() > 0)
        {
            // The category count is set to the group count plus one, for the library group added
            // below.
            groupsCategory.setItemsCount(groupsCategory.getGroupList().size() + 1);
            ItemsGroup group = new ItemsGroup();
            group.setMediaType(MediaType.AUDIO);
            group.setId(getString(R.string.library_album_id));
            group.setTitle(getString(R.string.composer_library_albums));
            group.setLayoutModeEnum(LayoutMode.HORIZONTAL_CARD);
            group.setItemTypeEnum(ItemType.GROUP);
            group.setComposerName(getComposerName());
            group.setItems(items);
            for(BaseItem item : items)
            {
                // A library album with no use types, or with NONE first, takes the use types of
                // the online album whose id equals its group id.
                if(item.getUseTypes() == null || item.getUseTypes().isEmpty() || item.getUseTypes().get(0) == UseType.NONE)
                {
                    for(BaseItem tempItem : albumsGroup.getItems())
                    {
                        if(tempItem.getId().equals(item.getGroupId()))
                        {
                            item.setUseTypes(tempItem.getUseTypes());
                        }
                    }
                }
            }
            if(items.size() > 0)
            {
                // Caps the visible stream at 5. For example, 8 saved albums give a stream size and
                // item count of 5, while the items list still holds all 8 for the "more" screen.
                int streamSize = group.getItems().size() > 5 ? 5 : group.getItems().size();
                group.setItemsCount(streamSize);
                group.setStreamSize(streamSize);
                // A library group left from an earlier bind is removed first, so repeated binds do
                // not stack two library streams at the top.
                if(getString(R.string.library_album_id).equals(groupsCategory.getGroupList().get(0).getId()))
                {
                    groupsCategory.getGroupList().remove(0);
                }
                groupsCategory.getGroupList().add(0, group);
            }
        }
    }

    /**
     * Builds the album and song count line under the composer name. Groups are found by their
     * English titles "Albums" and "Songs"; without them, indexes 1 and 0 are used. Nothing is
     * written when there are fewer than two groups. For example, 12 albums and 40 songs give the
     * two formatted counts joined by " - ", and albums alone give just the album count.
     */
    private void setUpMediaCount(List<ItemsGroup> groupsList)
    {
        int index_Albums = 1;
        int index_Songs = 0;
        String id = Locale.ENGLISH.getLanguage();
        for(int i = 0; i < groupsList.size(); i++)
        {
            ItemsGroup group = groupsList.get(i);
            if("Albums".equals(group.getTitleMap().get(id)))
            {
                index_Albums = i;
            }
            else if("Songs".equals(group.getTitleMap().get(id)))
            {
                index_Songs = i;
            }
        }

        if(groupsList.size() >= 2 && getView() != null)
        {
            TextView mediaCount = ((TextView)getView().findViewById(R.id.composer_media_count));
            mediaCount.setTextColor(Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A54, Redemption.getInstance().getStoreType()));
            // Cleared first, because the text below is built by appending.
            mediaCount.setText("");
            int itemCount;
            boolean hasSongs = groupsList.get(index_Songs) != null && !groupsList.get(index_Songs).getItems().isEmpty();
            boolean hasAlbums = groupsList.get(index_Albums) != null && !groupsList.get(index_Albums).getItems().isEmpty();
            if(hasAlbums)
            {
                if(groupsList.get(index_Albums) != null)
                {
                    itemCount = groupsList.get(index_Albums).getItemsCount();
                    mediaCount.append(Utilities.StringFormatter.applyNewNumberFormatter(activity, itemCount, StoreType.MUSIC, ItemType.GROUP));
                    if(hasSongs)
                    {
                        mediaCount.append(" - ");
                    }
                }
            }
            if(hasSongs)
            {
                if(groupsList.get(index_Songs) != null)
                {
                    itemCount = groupsList.get(index_Songs).getItemsCount();
                    mediaCount.append(Utilities.StringFormatter.applyNewNumberFormatter(activity, itemCount, StoreType.MUSIC, ItemType.ITEM));
                }
            }
        }
    }

    private void handleOnPostExecute()
    {
        // Called after a fetch or with cached groups. The loading view is always removed. The page
        // is only filled when at least one group exists; otherwise it stays empty.
        mFragmentHelper.removeLoadingFragment();
        if(mGroupsCategory != null && mGroupsCategory.getGroupList() != null && mGroupsCategory.getGroupList().size() > 0)
        {
            bindCategoriesListUI(mGroupsCategory);

            if(needToShowBanner())
            {
                showBanner();
            }
            setComposerInfo();
        }
    }

    /**
     * Decides whether the small subscription banner appears. Java precedence reads the return as
     * ((subscribed && no subscription redeem code) || banner preference set) ? false : true. So a
     * subscribed user without such a code never sees it, and neither does anyone whose
     * "music_small_banner_key" preference is true. loadImages also uses the result to reserve
     * banner height in the header.
     */
    private boolean needToShowBanner()
    {
        boolean hasSubscriptionCode = false;
        List<RedeemCodeInfo> redeemCodeInfoList = RedeemCodeManager.getInstance().getRedeemCodeInfoList();
        if(redeemCodeInfoList != null)
        {
            for(RedeemCodeInfo info : redeemCodeInfoList)
            {
                // Looks for any redeem code of type "SUBSCRIPTION"; the first match ends the
                // search.
                if("SUBSCRIPTION".equals(info.getType()))
                {
                    hasSubscriptionCode = true;
                    break;
                }
            }
        }
        return Redemption.getInstance().isSubscribed() && !hasSubscriptionCode
                || SamPreferencesManager.getInstance().getBooleanValueForKey("music_small_banner_key", false) == true ? false : true;
    }

    /**
     * Offline path. It shows the loading view, reads the composer's data from the local store
     * after a 200 ms pause, then fills the header and streams, or shows the no-data error when
     * nothing is stored.
     */
    private void showOfflineData()
    {
        new CustomThread()
        {
            private GroupsCategory groupsCategory;

            @Override
            protected void onPreExecute()
            {
                mFragmentHelper.showLoadingFragment();
            }

            @Override
            protected void doInBackground()
            {
                SystemClock.sleep(200);
                groupsCategory = getOfflineComposerData();
            }

            @Override
            protected void onPostExecute()
            {
                setComposerInfo();
                if(groupsCategory != null)
                {
                    bindCategoriesListUI(groupsCategory);
                }
                else
                {
                    mFragmentHelper.showErrorFragment(R.string.composer_no_data_found, noDataFoundResource, false);
                }
            }
        }.start();
    }

    private GroupsCategory getOfflineComposerData()
    {
        if(mItem != null)
        {
            // Reads the composer's local data for the music store; the number 5 is passed to the
            // store query as given.
            return StoreDao.getInstance().getOfflineComposerData(mItem.getId(), 5, ItemType.ALL, StoreType.MUSIC);
        }
        return null;
    }

    /**
     * Cancelling with interrupt lets doInBackground stop early, and onPostExecute then returns at
     * its isCancelled check. The field is cleared in every case.
     */
    private void cancelComposerInfoFetcher()
    {
        if(mComposerInfoFetcher != null)
        {
            mComposerInfoFetcher.cancel(true);
        }
        mComposerInfoFetcher = null;
    }

    private void cancelFollowComposer()
    {
        if(mFollowComposerTask != null)
        {
            mFollowComposerTask.cancel(true);
        }
        mFollowComposerTask = null;
    }

    /**
     * The local library stream opens its own "more" screen. Its clone carries the full item count,
     * not the capped 5. Offline, another screen opens with an is_library flag telling whether the
     * composer has local items. Online, the various-artist flag is passed along and the standard
     * "more" screen opens.
     */
    @Override
    public void onHeaderMoreClick(final ItemsGroup itemsGroup)
    {
        // The library group is recognised by the id resource set in createLibraryStream.
        if(getString(R.string.library_album_id).equals(itemsGroup.getId()))
        {
            ItemsGroup clonedGroup = itemsGroup.clone();
            if(itemsGroup.getItems() != null)
            {
                int streamSize = itemsGroup.getItems().size();
                clonedGroup.setItemsCount(streamSize);
                clonedGroup.setStreamSize(streamSize);
            }
            activity.startMoreActivity(clonedGroup, mItem.getComposerId());
        }

        else if(!Utilities.isConnected(activity))
        {
            new CustomThread()
            {
                private boolean loadOfflineData = false;

                @Override
                protected void doInBackground()
                {
                    String itemId = mItem.getComposerId();
                    loadOfflineData = StoreDao.getInstance().hasComposerOfflineItem(itemId);
                }

                @Override
                protected void onPostExecute()
                {
                    itemsGroup.setComposerName(mItem.getComposerName());
                    Bundle data = new Bundle();
                    data.putBoolean("is_library", loadOfflineData);
                    data.putParcelable("param_group", itemsGroup);
                    data.putInt("more_param_click_origin", 3);
                    data.putInt("fragment_id", 4);
                    data.putString("param_id", mItem.getComposerId());
                    HomeDistributorActivity.startProperFragment(activity, data);
                }
            }.start();
        }
        else
        {
            if(mItem.getMediaType() == MediaType.AUDIO)
            {
                itemsGroup.setVariousArtist(((MusicItem)mItem).isVariousArtist());
            }
            activity.startMoreActivity(itemsGroup, mItem.getComposerId());
        }
    }

    /**
     * The "open_group_item" action plays the clicked album's downloaded tracks. It merges
     * downloaded library tracks of that album with downloaded tracks saved under a fixed playlist
     * id, sorts them, and starts playback from the first in the bottom-sheet player. Any other
     * click checks whether the item is stored locally and lets ContentPreviewManager open it.
     */
    @Override
    public void onItemClick(final ItemsGroup itemsGroup, final int position, boolean isClickOnCard, String actionName)
    {
        if((!TextUtils.isEmpty(actionName) && actionName.equals("open_group_item")))
        {
            new CustomThread()
            {
                ItemsGroup groupItemGroup = null;

                @Override
                protected void doInBackground()
                {
                    List<BaseItem> offlineItems = StoreDao.getInstance().getLibraryItems("item_type=? AND store_type=? AND download_status=? AND group_id=?", new String[]
                    {String.valueOf(ItemType.ITEM.id), String.valueOf(StoreType.MUSIC.id), String.valueOf(DownloadStatus.DOWNLOADED.getId()), itemsGroup.getItems().get(position).getId()}, ItemType.GROUP, StoreType.MUSIC);
                    List<BaseItem> playlistItems = PlaylistDao.getInstance().getPlaylistItemAsBaseItems("playlist_id=? AND download_status=? AND group_id=?", new String[]
                    {"00000000-0000-0000-0000-000000000000", String.valueOf(DownloadStatus.DOWNLOADED.id), itemsGroup.getItems().get(position).getId()});
                    // Playlist tracks are appended to the library tracks. When both lists are
                    // empty, no group is built and nothing plays.
                    offlineItems.addAll(playlistItems);
                    playlistItems.clear();
                    if(!offlineItems.isEmpty())
                    {
                        Utilities.sort(offlineItems);
                        groupItemGroup = new ItemsGroup();
                        groupItemGroup.setTitle(itemsGroup.getTitle());
                        groupItemGroup.setMediaType(MediaType.AUDIO);
                        groupItemGroup.setItemTypeEnum(ItemType.ITEM);
                        groupItemGroup.setLayoutModeEnum(LayoutMode.LIST);
                        groupItemGroup.setItems(offlineItems);
                        groupItemGroup.setItemsCount(offlineItems.size());
                    }
                }

                @Override
                protected void onPostExecute()
                {
                    if(groupItemGroup != null)
                    {
                        // Playback always starts at index 0 of the merged, sorted list, not at the
                        // tapped position.
                        PlayingOptionsBuilder optionsBuilder = new PlayingOptionsBuilder().itemsGroup(groupItemGroup).setSelectedItem(0).setStreamLayoutType(StreamLayoutType.LIBRARY);

                        ((HomeDistributorActivity)activity).handleBottomSheetPlayer(optionsBuilder);
                    }
                }
            }.start();
        }
        else
        {
            new CustomThread()
            {
                private boolean loadOfflineData = false;

                @Override
                protected void doInBackground()
                {
                    String itemId = itemsGroup.getItems().get(position).getId();
                    loadOfflineData = StoreDao.getInstance().hasComposerOfflineItem(itemId);
                }

                @Override
                protected void onPostExecute()
                {
                    Bundle data = new Bundle();
                    data.putBoolean("is_library", loadOfflineData);
                    ContentPreviewManager.handleOnItemClick((BaseActivity)getActivity(), itemsGroup, position, data);
                }
            }.start();
        }
    }

    /**
     * Retry action from the error view. It only reruns setup when a connection is now available;
     * otherwise the tap is ignored.
     */
    @Override
    public void onActionClick(View view)
    {
        if(Utilities.isConnected(activity))
        {
            handleOnActivityCreated();
        }
    }

    @Override
    protected void resetAllFields()
    {
        super.resetAllFields();
    }

    /**
     * Recomputes the action bar height before loadImages, which subtracts it from the header
     * height.
     */
    private void setupSharedElements()
    {
        setActionBarSize(UIUtils.getActionBarSize(activity));
        loadImages();
    }

    /**
     * Reads the arguments. Any exception while unpacking is swallowed, and the result depends only
     * on whether a composer item was found. A missing store-type id defaults to MAIN. The visit is
     * logged only for a found item.
     */
    private boolean checkExtra()
    {
        Bundle extra = getArguments();
        if(extra != null)
        {
            try
            {
                mItem = (BaseItem)extra.getParcelable("param_item");

                if(mItem != null)
                    logVisitAction(extra, mItem.getId(), Scope.COMPOSER);
                mIsFromNotification = extra.getBoolean("extra_navigation_from_notification");
                tempStoreType = StoreType.getById(extra.getInt("param_store_type", StoreType.MAIN.id));
            }
            catch(Exception e)
            {
            }
        }
        return mItem != null;
    }

    /**
     * For a notification launch, the current store type is saved once and replaced by the one from
     * the arguments. Colours are then read for the active store type. Also called from
     * handleFollowButton, so the button always uses the current theme.
     */
    private void initTheme()
    {
        if(mIsFromNotification) {
            if(originStoreType == null) {
                originStoreType = Redemption.getInstance().getStoreType();
            }
            Redemption.getInstance().setStoreType(tempStoreType);
        }
        // The dark follow background uses the music store and the theme value 2, regardless of the
        // current store type.
        followBgDrakColor = Redemption.getInstance().getColorLoader().getColorIdByTheme(ColorType.BORDER_LESS, StoreType.MUSIC, 2);
        placeHolderColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.PLACEHOLDER);
        gradientEndColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.COVER_IMAGE_SHADOW);
        backgroundColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.BACKGROUND_COLOR_A0, Redemption.getInstance().getStoreType());
        Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A0);
        accentColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, Redemption.getInstance().getStoreType());
    }

    /**
     * The argument means "already followed". True gives a filled accent button with
     * background-coloured "Following" text. False gives an accent-coloured "Follow" label on
     * either a dark fill (when Utils.sTheme is 2) or a 1-pixel outline. The click listener is
     * attached again on each call.
     */
    private void handleFollowButton(boolean mustDisable)
    {
        if(mFollowAction == null)
        {
            return;
        }
        initTheme();
        if(mustDisable)
        {
            Drawable button = new DrawableManager.Builder(0).fillColor(accentColor).corner(18).withRipple(false).build();
            mFollowAction.setBackground(button);
            mFollowAction.setText(R.string.general_following);
            mFollowAction.setTextColor(backgroundColor);
        }
        else
        {
            Drawable button = Utils.sTheme == 2 ? new DrawableManager.Builder(0).fillColor(followBgDrakColor).strokeWidth(0).accentColor(accentColor).corner(18).withRipple(false).build() : new DrawableManager.Builder(0).fillColor(0).strokeWidth(1).accentColor(accentColor).corner(18).withRipple(false).build();
            mFollowAction.setBackground(button);
            mFollowAction.setText(R.string.overflow_follow_item);
            mFollowAction.setTextColor(accentColor);
        }
        mFollowAction.setOnClickListener(this);
    }

    @Override
    protected boolean useDefaultToolbarTitle()
    {
        return false;
    }

    @Override
    protected void setUpActionBar(View view)
    {
        super.setUpActionBar(view, Scope.COMPOSER);
        if(mToolbar != null)
        {
            mTitleTextView = (TextView)mToolbar.findViewById(R.id.toolbar_title_text);
        }
    }

    /**
     * Sizes and loads the header cover. Portrait: the height is width / 1.667, so 1080 px gives
     * 648. Landscape phone: the height is width × 0.475 and the header takes the action bar size.
     * Landscape tablet: the height is screen height × 0.475. The scroll header height adds banner
     * space and half the info image, minus the action bar, unless a header width was set.
     */
    private void loadImages()
    {
        ResourcesCache resourcesCache = ResourcesCache.getInstance(activity);

        resourcesCache.inlaidScreenSize();

        mImageViewCropped.setVisibility(View.VISIBLE);
        mImageViewStretched.setVisibility(View.VISIBLE);

        boolean isLandscape = UIUtils.isLandscape();

        int width = UIUtils.getScreenWidth(activity);
        int height = 0;
        int headerWidth = -1;

        if(isLandscape)
        {
            if(!UIUtils.isTablet())
            {
                height = (int)(width * 0.475f);
                headerWidth = UIUtils.getActionBarSize(activity);
            }
            else
            {
                height = (int)(UIUtils.getScreenHeight(activity) * 0.475f);
            }
        }
        else
        {
            height = (int)(width / 1.66666666666666666666666666f);
        }

        // Reserves room for the subscription banner in the header when needToShowBanner says it
        // will appear.
        int voiceHeight = needToShowBanner() ? activity.getResources().getDimensionPixelSize(R.dimen.peek_player_height) : 0;
        setImageHeight((headerWidth == -1) ?
                voiceHeight + (height - getActionBarSize() + activity.getResources().getDimensionPixelSize(R.dimen.composer_image_info_half_hight)) :
                headerWidth);

        View imagesLayout = null;
        if(getView() != null)
        {
            imagesLayout = getView().findViewById(R.id.images_layout);
        }

        // Anchor, both images and the images layout share one height. On landscape phones that is
        // the action bar size, not the computed height.
        UIUtils.setViewLayoutSize((headerWidth == -1) ? height : headerWidth, true, mAnchorView, mImageViewCropped, mImageViewStretched, imagesLayout);

        String img = mItem.getCoverURL();

        // Landscape: a cropped cover is loaded at the computed size. Tablets get a width of height
        // × 1.667, for example 500 → 833, plus a blurred copy behind it. Phones get screen width
        // plus the header width, and the blurred layer is hidden.
        if(isLandscape)
        {
            boolean mustStrechBg = false;
            int cropperWidth;
            if(UIUtils.isTablet()) // Tabs
            {
                cropperWidth = (int)(height * 1.66666666666666666666666666f);
            }
            else // Phone
            {
                cropperWidth = width + headerWidth;
                mustStrechBg = true;
            }

            UIUtils.setViewLayoutSize(cropperWidth, false, mImageViewCropped);
            mImageViewCropped.setVisibility(View.VISIBLE);

            img = Utilities.appendImageMetaData(String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL,
                    cropperWidth,
                    headerWidth != -1 ? headerWidth : height
                    , img), ImageQuality.MEDIUM);

            if(!mustStrechBg && getView() != null)
            {
                Redemption.getInstance().getPicassoClient()
                        .load(img)
                        .transform(new BlurTransformation(activity))
                        .into(mImageViewStretched);
                getView().findViewById(R.id.shadow).setVisibility(View.VISIBLE);
                mImageViewStretched.setVisibility(View.VISIBLE);
            }
            else
            {
                mImageViewStretched.setVisibility(View.GONE);
            }

            Redemption.getInstance().getPicassoClient()
                    .load(img)
                    .into(mImageViewCropped);
        }
        else
        {
            // Portrait uses only the stretched view. The cropper URL's "<width>X<height>" token,
            // for example "1080X648", becomes "full" so the whole image is requested.
            mImageViewCropped.setVisibility(View.GONE);

            img = Utilities.appendImageMetaData(String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL, width, height, img), ImageQuality.MEDIUM);
            // request the full image instead of the cropped size
            img = img.replace(width + "X" + height, "full");
            final int imageHeight = height;
            // Picasso keeps only a weak reference to a Target, so storing it as the view's tag
            // below keeps it alive until the load finishes.
            Target target = new Target()
            {
                @Override
                public void onPrepareLoad(final Drawable placeHolderDrawable)
                {

                }

                @Override
                public void onBitmapFailed(final Drawable placeHolderDrawable)
                {

                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
                {
                    Bitmap stretchedBitmap = bitmap;
                    // square covers are scaled to the screen width and cropped to the header height
                    if(bitmap.getWidth() == bitmap.getHeight())
                    {
                        // A square cover is scaled to the screen width, then its top part is cut
                        // to the header height. For example, 1080×1080 becomes 1080×648.
                        // Non-square images are shown as loaded.
                        if(width > 0 && imageHeight > 0)
                        {
                            Bitmap op = Bitmap.createScaledBitmap(bitmap, width, width, false);
                            stretchedBitmap = Bitmap.createBitmap(op, 0, 0, width, imageHeight);
                        }
                    }
                    mImageViewStretched.setImageBitmap(stretchedBitmap);
                }
            };
            mImageViewStretched.setTag(target);
            Redemption.getInstance().getPicassoClient().load(img)
                    .into(target);
        }
    }

    @Override
    public void onScrollChanged(int scrollX, int scrollY, int oldX, int oldY, boolean h, boolean v)
    {
        // Delegates to the base class, which moves the toolbar and header for this offset and
        // returns the separator alpha.
        float alpha = this.onScrollChanged(scrollY, mToolbar, mImagesLayout, mTitleTextView, mItem.getComposerName());

        if(toolbarSeparator != null)
        {
            toolbarSeparator.setAlpha(alpha);
        }
    }

    @Override
    public void onDownMotionEvent()
    {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState)
    {
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onItemLongClick(final ItemsGroup itemsGroup, final int position)
    {
    }

    /**
     * Does nothing until bindCategoriesListUI has created the stream manager.
     */
    public void showBanner()
    {
        if(mStreamLayoutManager != null)
        {
            mStreamLayoutManager.setFragment(this);
            mStreamLayoutManager.initSmallSubscribeBanner(getView(), mItem, new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                }
            });
        }
    }

    /**
     * Builds the follow record with the composer's id, image and title translations. It is marked
     * ADD and unsynced so a later sync can send it. The image is also passed to PlaylistImage with
     * the value 4.
     */
    private void addFollowComposer()
    {
        String composerImage = getComposerImage();
        PlaylistImage.getInstance().createImage(composerImage, 4);
        //Add composer to follow list
        FollowItem followItem = new FollowItem();
        followItem.setFollowType(ItemType.COMPOSER);
        followItem.setFollowId(getComposerId());
        followItem.setFollowImage(getComposerImage());
        followItem.setTranslationMap(mItem.getTitleMap());

        followItem.setUpdateStatus(UpdateStatus.ADD);
        followItem.setSynced(false);

        FollowDao.getInstance().addFollowList(followItem);
    }

    @Override
    public void onClick(final View view)
    {
        switch(view.getId())
        {
            case R.id.follow_button:
            {
                startFollowProcess();
                break;
            }

            default:
            {
                super.onClick(view);
                break;
            }
        }
    }

    /**
     * Falls back to the item's own id when no composer id is set. The same rule applies to the
     * name (falls back to the title) and the image (falls back to the image URL).
     */
    public String getComposerId()
    {
        return TextUtils.isEmpty(mItem.getComposerId()) ? mItem.getId() : mItem.getComposerId();
    }

    public String getComposerName()
    {
        return TextUtils.isEmpty(mItem.getComposerName()) ? mItem.getTitle() : mItem.getComposerName();
    }

    public String getComposerImage()
    {
        String image = mItem.getComposerImgURL();
        return TextUtils.isEmpty(image) ? mItem.getImageURL() : image;
    }

    /**
     * Login first: if the account page must be shown, or the user is not logged in, the listener
     * calls this method again after success. Then the follow state flips at once and the button
     * updates. Any pending write is dropped, and a new FollowComposerTask runs 2 seconds later.
     * Three quick taps within 2 seconds therefore lead to a single write, for the final state.
     */
    private void startFollowProcess()
    {
        SamsungAccountManager.SAListener listener = new SamsungAccountManager.SAListener(activity)
        {
            @Override
            public void onSuccess(final int requestCode)
            {
                startFollowProcess();
            }
        };

        if(Utilities.SecurityUtils.showSamsungAccountPageIfUnavailable(activity, listener))
        {
            if(activity instanceof BaseActivity)
            {
                activity.setLoginWhilePayment(true);
            }
            return;
        }

        if(!SamsungAccountManager.getInstance().isLoggedInUser())
        {
            SamsungAccountManager.getInstance().loginToSAAndGetUserInfo(activity, listener, false, false);
            return;
        }

        isFollowedComposer = !isFollowedComposer;

        // The target state is stored as a drawable id in the button's tag, and the task reads it
        // back: the full star means follow.
        mFollowAction.setTag(R.id.follow_button, isFollowedComposer ? R.drawable.ic_star_full : R.drawable.ic_star_empty);
        handleFollowButton(isFollowedComposer);

        mHandlerUI.removeCallbacks(mFollowComposerHandler);
        mHandlerUI.removeMessages(0);
        cancelFollowComposer();

        mFollowComposerTask = new FollowComposerTask(Integer.parseInt(mFollowAction.getTag(R.id.follow_button).toString()) == (R.drawable.ic_star_full));

        mHandlerUI.postDelayed(mFollowComposerHandler, 2000);
    }

    private Runnable mFollowComposerHandler = new Runnable()
    {
        @Override
        public void run()
        {
            if(mFollowComposerTask != null)
            {
                mFollowComposerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };

    /**
     * Writes the requested follow state, comparing it with the stored state first. When they
     * already match, nothing is written, so a follow then unfollow within one debounce changes no
     * rows.
     */
    private class FollowComposerTask extends AsyncTask<Void, Integer, Void>
    {
        boolean followCurrentStatus = false;

        public FollowComposerTask(boolean status)
        {
            followCurrentStatus = status;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            boolean isFollowedBefore = FollowDao.getInstance().isItemFollowed(getComposerId(), ItemType.COMPOSER);
            if(isFollowedBefore == followCurrentStatus)
            {
                return null;
            }
            if(isFollowedBefore)
            {
                // Unfollow does not delete the row; it marks it DELETE and unsynced. The composer
                // id is escaped because it is put straight into the SQL text.
                SyncDao.getInstance().updateItem("tbl_follow_list", "update_status=" + UpdateStatus.DELETE.id + ",is_synced=0", "follow_id=" + DatabaseUtils.sqlEscapeString(getComposerId()) + " AND follow_type=" + ItemType.COMPOSER.id);
            }
            else
            {
                // Before a new follow, old follow rows and translations for this composer are
                // removed, so re-following after a pending delete leaves a single ADD record.
                FollowDao.getInstance().deleteFollowList("follow_id=? AND follow_type=?", new String[]
                {getComposerId(), String.valueOf(ItemType.COMPOSER.id)});
                FollowDao.getInstance().deleteTranslation("item_type=? AND item_id=?", new String[]
                {String.valueOf(ItemType.COMPOSER.id), getComposerId()});
                addFollowComposer();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result)
        {
            super.onPostExecute(result);
            if(isCancelled())
            {
                return;
            }
            // The button and toast come from the stored state after the write, not from the
            // requested one. Other screens are told to refresh their follow lists.
            boolean isFollowedAfter = FollowDao.getInstance().isItemFollowed(getComposerId(), ItemType.COMPOSER);
            if(isAdded())
            {
                handleFollowButton(isFollowedAfter);
            }
            UIUtils.showToast(activity, isFollowedAfter ? R.string.add_to_follow_list : R.string.remove_from_follow_list);
            AppBroadcastManager.getInstance().sendBroadcast("action_follow_list_refresh");
        }
    }

    /**
     * Fetches the composer profile. A non-SUCCESS status returns null. A success returns the
     * parsed result, which is itself a GroupsCategory, and copies the composer's id, name, images
     * and various-artist flag into mItem. A parse or network error is logged and leaves the empty
     * category.
     */
    private class ComposerInfoFetcher extends AsyncTask<Void, Integer, GroupsCategory>
    {
        private ResponseData<String> response;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            mFragmentHelper.showLoadingFragment();
        }

        @Override
        protected GroupsCategory doInBackground(Void... params)
        {
            GroupsCategory groupsCategory = new GroupsCategory();
            groupsCategory.setGroupList(new ArrayList<ItemsGroup>(1));
            BaseItem baseItem = mItem;

            if(baseItem == null)
            {
                return groupsCategory;
            }
            else
            {
                String url = String.format(SamConstants.ServicesConstants.COMPOSER_PROFILE_URL, baseItem.getComposerId());
                response = Utilities.HTTPUtils.callURL(url, Utilities.HTTPUtils.generateDeviceInfoHeaders(activity, true));

                // A cancelled fetch skips parsing; onPostExecute will also return at its own
                // isCancelled check.
                if(isCancelled())
                {
                    return groupsCategory;
                }

                try
                {
                    JSONResponseWrapper<ComposerResponseWrapper> responseWrapper = JsonMapper.getObjectMapper()
                            .readValue(response.result, new TypeReference<JSONResponseWrapper<ComposerResponseWrapper>>()
                            {
                            });

                    if(responseWrapper.status != APIResponseStatus.SUCCESS)
                    {
                        return null;
                    }
                    else
                    {
                        groupsCategory = responseWrapper.result;

                        // A cover URL the caller already set is kept; only an empty one is filled
                        // from the server.
                        if(TextUtils.isEmpty(mItem.getCoverURL()))
                        {
                            mItem.setCoverURL(((ComposerResponseWrapper)responseWrapper.result).getComposerInfo().getCoverURL());
                        }
                        mItem.setId(((ComposerResponseWrapper)responseWrapper.result).getComposerInfo().getComposerId());
                        mItem.setComposerName(((ComposerResponseWrapper)responseWrapper.result).getComposerInfo().getName());
                        mItem.setTitle(mItem.getComposerName());
                        mItem.setComposerImgURL(((ComposerResponseWrapper)responseWrapper.result).getComposerInfo().getImageURL());
                        mItem.setImageURL(((ComposerResponseWrapper)responseWrapper.result).getComposerInfo().getImageURL());
                        if(mItem.getMediaType() == MediaType.AUDIO)
                        {
                            ((MusicItem)mItem).setVariousArtist(((ComposerResponseWrapper)responseWrapper.result).getComposerInfo().getIsVarious());
                        }
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }

            return groupsCategory;
        }

        @Override
        protected void onPostExecute(final GroupsCategory category)
        {
            super.onPostExecute(category);
            if(isCancelled())
            {
                return;
            }

            // The page is only updated when a response object exists. handleOnPostExecute ignores
            // a null or empty category, and loadImages and setComposerInfo still run to show the
            // composer details.
            if(response != null)
            {
                mGroupsCategory = category;
                handleOnPostExecute();
                loadImages();
                setComposerInfo();


                if(mItem.getMediaType() == MediaType.AUDIO)
                {
                    mFollowAction.setVisibility(((MusicItem)mItem).isVariousArtist() ? View.GONE : View.VISIBLE);
                }
                else if(mFollowAction != null && mItem.getMediaType() == MediaType.NULL)
                {
                    mFollowAction.setVisibility(View.VISIBLE);
                }
            }

        }

    }

}
