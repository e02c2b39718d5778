/*
 * Shows one album, group, playlist or magazine issue: a header with a cover image, a title, a
 * composer and action buttons, above a list of its items. The items come page by page from a web
 * service, or from the offline cache when there is no connection. checkExtra in onCreate reads the
 * arguments. onActivityCreated then calls handleOnActivityCreated, which either reuses the
 * GroupInfo kept in GroupFragmentViewModel or starts GroupDataFetcher. Fetch results go through
 * handleOnPostExecute into updateGroupViewContainer, setTextView and loadItems, and reaching the
 * bottom of the scroll view asks for the next page. A broadcast receiver refreshes buttons and
 * lists when playback, subscription or download state changes.
 */
package com.samsung.srjo.redemption.fragments;

import android.Manifest;
import android.animation.ValueAnimator;
import android.arch.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.flaviofaria.kenburnsview.KenBurnsView;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.HomeDistributorActivity;
import com.samsung.srjo.redemption.activities.RingtonePickerActivity;
import com.samsung.srjo.redemption.adapters.GenericRecyclerAdapter;
import com.samsung.srjo.redemption.analytics.enums.Scope;
import com.samsung.srjo.redemption.dao.FollowDao;
import com.samsung.srjo.redemption.dao.PlaylistDao;
import com.samsung.srjo.redemption.dao.StoreDao;
import com.samsung.srjo.redemption.dao.SyncDao;
import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.enums.ImageQuality;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.LayoutMode;
import com.samsung.srjo.redemption.enums.ListenOfflineStatus;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.enums.StreamLayoutType;
import com.samsung.srjo.redemption.enums.UpdateStatus;
import com.samsung.srjo.redemption.iap.TransactionsManager;
import com.samsung.srjo.redemption.iap.model.RedeemCodeInfo;
import com.samsung.srjo.redemption.interfaces.ActionCallBack;
import com.samsung.srjo.redemption.interfaces.PlaylistDialogCallBack;
import com.samsung.srjo.redemption.interfaces.StreamCallBack;
import com.samsung.srjo.redemption.interfaces.SubscriptionClickListener;
import com.samsung.srjo.redemption.model.APIResponseStatus;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.ComposerResponseWrapper;
import com.samsung.srjo.redemption.model.ErrorType;
import com.samsung.srjo.redemption.model.FollowItem;
import com.samsung.srjo.redemption.model.GroupInfo;
import com.samsung.srjo.redemption.model.GroupsCategory;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.model.JSONResponseWrapper;
import com.samsung.srjo.redemption.model.LibraryItem;
import com.samsung.srjo.redemption.model.MagazineItem;
import com.samsung.srjo.redemption.model.MusicItem;
import com.samsung.srjo.redemption.model.PlayingOptionsBuilder;
import com.samsung.srjo.redemption.model.Playlist;
import com.samsung.srjo.redemption.model.PlaylistItem;
import com.samsung.srjo.redemption.model.ResponseData;
import com.samsung.srjo.redemption.model.ResponseError;
import com.samsung.srjo.redemption.model.SamAsyncTask;
import com.samsung.srjo.redemption.model.UseType;
import com.samsung.srjo.redemption.scroll.utilities.ObservableScrollViewCallbacks;
import com.samsung.srjo.redemption.scroll.utilities.ScrollState;
import com.samsung.srjo.redemption.services.DownloadManagerService;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.themes.Utils;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.ContentPreviewManager;
import com.samsung.srjo.redemption.utilities.CustomThread;
import com.samsung.srjo.redemption.utilities.DialogHelper;
import com.samsung.srjo.redemption.utilities.FragmentHelper;
import com.samsung.srjo.redemption.utilities.ItemOptionHelper;
import com.samsung.srjo.redemption.utilities.JsonMapper;
import com.samsung.srjo.redemption.utilities.MarqueeEnabler;
import com.samsung.srjo.redemption.utilities.PermissionsManager;
import com.samsung.srjo.redemption.utilities.RedeemCodeManager;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.SamDownloadManager;
import com.samsung.srjo.redemption.utilities.SamLogger;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.redemption.utilities.StreamLayoutManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.AnimationUtils;
import com.samsung.srjo.redemption.utilities.ui.CircularTransformation;
import com.samsung.srjo.redemption.utilities.ui.CropTransform;
import com.samsung.srjo.redemption.utilities.ui.DrawableManager;
import com.samsung.srjo.redemption.utilities.ui.ShuffleFabHelper;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.redemption.view.ObservableScrollView;
import com.samsung.srjo.redemption.view.PlaylistImage;
import com.samsung.srjo.redemption.viewmodel.GroupFragmentViewModel;
import com.samsung.srjo.view.civ.OfflineDownloader;
import com.samsung.srjo.view.civ.RoundedProgressView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * The fragment is its own click, stream, playlist-dialog, subscription and scroll callback, so
 * list adapters, option dialogs and the observable scroll view all report back into this one
 * instance and share its fields.
 */
public class GroupFragment extends SearchBaseFragment implements View.OnClickListener,
        ActionCallBack, PlaylistDialogCallBack, StreamCallBack, SubscriptionClickListener, ObservableScrollViewCallbacks {

    public static final String TAG = "GroupFragment";
    public static final String IS_APP_SOURCE_EXTRA = "is_app_source_extra";

    /**
     * Created with the looper of the thread that builds the fragment. It is used only to delay and
     * debounce follow-button taps through mFollowPlaylistHandler.
     */
    private final Handler mHandlerUI = new Handler();

    private ObservableScrollView mScrollView;
    private LinearLayout mContainerLinearLayout;
    private StreamLayoutManager mStreamLayoutManager;
    private GroupDataFetcher mDataFetcher;
    private KenBurnsView mCenterImageView;
    private ImageView mImageIcon, mComposerImage;
    private TextView mGroupName, mGroupItemsCount, mOverFlowItemTitle, mBuyTitle;
    private TextView mTitleTextView;
    private TextView mComposerName;
    private RoundedProgressView mBuyButton, mOverflowItem;
    private TextView mPriceView;
    private FragmentHelper mFragmentHelper;
    /**
     * Group record taken from a fetch or from the offline cache when the screen was opened for a
     * single item rather than a group. Refresh broadcasts and the purchase_group action use it in
     * place of mItem.
     */
    private BaseItem mItemGroup;
    /**
     * Built by preparePlaylist only for subscribers viewing a playlist, and null otherwise. The
     * offline download and offline removal paths read its items.
     */
    private Playlist mPlaylist;

    /**
     * These colours are resolved by initTheme for the current store type. initTheme must run
     * before setupViews and handleFollowButton read them. GroupDataFetcher calls initTheme again
     * before it rebuilds the header views.
     */
    private int backgroundColor;
    private int accentColor;
    private int accentColorA30;
    private int defaultColor54;
    private int defaultColor70;
    private int defaultColor87;
    private int placeHolderColor;
    private int gradientEndColor;
    private int followBgDarkColor;
    private ItemType mItemType;
    private BaseItem mItem;
    private View mAnchorView;
    private View toolbarSeparator;
    private Drawable placeHolder;

    protected Button mFollowAction;
    private FollowPlaylist mFollowPlaylist;
    /**
     * Posted two seconds after each follow tap. Each run cancels any FollowPlaylist task still
     * running and starts a new one on the thread pool, so a burst of taps writes only the state
     * left by the last tap.
     */
    private Runnable mFollowPlaylistHandler = new Runnable() {
        @Override
        public void run() {
            cancelFollowPlaylist();
            mFollowPlaylist = new FollowPlaylist();
            mFollowPlaylist.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    /**
     * Title passed to the toolbar scroll handling. It starts as the item title, is replaced by the
     * group name for non-group items, and setTextView updates it once data arrives.
     */
    private String groupName = "";
    private boolean mIsGroup;
    private int circularImageSize;
    private boolean imagesLoaded = false;
    private boolean isFinish = false;
    /**
     * mLoadingInProgress starts true, so no page request is made before the first fetch finishes.
     * endReached records that the bottom was already hit, so one scroll to the end asks for one
     * page. userLeftScreen makes the next scroll event be ignored after the composer screen is
     * opened.
     */
    private boolean mLoadingInProgress = true, endReached, mIsAppSource, userLeftScreen;
    private RecyclerView recycler;

    private boolean isFollowedPlaylist;
    /**
     * mPageNumber is the offset sent as the p query parameter and grows by morePageSize for each
     * extra page. mTotalItemCount holds how many rows the list adapter has so far, and is compared
     * with the group's item count to decide whether more pages exist.
     */
    private int mPageNumber = 0;
    private int mTotalItemCount = 0;
    /**
     * Set when the screen is opened from the purchase history scope. The fetch then appends the
     * opened item's id to the request URL.
     */
    private boolean shouldSendItemId;

    /**
     * URL of the last moving-cover image requested. onDestroy invalidates it in the Picasso cache.
     */
    private String cachedCropperImage = null;
    private String selectItemIdFromNotification = null;
    private boolean mIsFromNotification;
    private boolean mIsFromDeepLink;
    /**
     * Both image loaders return at once while this is false. updateGroupViewContainer and fetch
     * results switch it on, so an image is only loaded once the cover source is settled.
     */
    private boolean forceLoadMovingImage = false;
    private FloatingActionButton shuffleFAB;
    private View mImagesLayout;
    /**
     * Both stay -1 until setImageSpecs measures the screen, and the image loaders return early
     * while the width is still -1. That is why setupSharedElements calls setImageSpecs before it
     * loads images.
     */
    private int mImageHeight = -1, mImageWidth = -1;
    private boolean variousArtist = false;
    /**
     * Store type that was active before a notification switched to another store. onDestroy
     * restores it.
     */
    private StoreType originStoreType;
    /**
     * morePageSize is the page size used for requests. scrollerY is the scroll offset captured
     * when search opens, and onScrollChanged pins the view there while search stays open.
     */
    private int morePageSize, scrollerY;
    private GroupFragmentViewModel groupFragmentViewModel;

    /**
     * Treats the caller as an app source by default.
     */
    public static GroupFragment newInstance(Bundle bundle) {
        return newInstance(bundle, true);
    }

    /**
     * The app-source flag is written first and the caller's bundle is copied over it. If the
     * bundle already holds IS_APP_SOURCE_EXTRA, its value wins over the isAppSource argument.
     */
    public static GroupFragment newInstance(Bundle bundle, boolean isAppSource) {
        Bundle args = new Bundle();
        args.putBoolean(IS_APP_SOURCE_EXTRA, isAppSource);
        if (bundle != null) {
            args.putAll(bundle);
        }
        GroupFragment fragment = new GroupFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Recreates the shuffle button through the helper with the current item and accent colour.
     * Clicks on it arrive in this fragment's onClick as shuffle_fab.
     */
    private void initShuffleFAB() {
        shuffleFAB = ShuffleFabHelper.initShuffleFAB(getView(), mItem, accentColor, this,
                StreamLayoutType.GROUP);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs removeMoreLoadingProgress against the first list adapter each time the screen
        // resumes.
        removeMoreLoadingProgress();

        // Registers this group for sample notifications while the screen is in front: a group item
        // uses its own id, and any other item uses its parent group id. Magazines are skipped.
        // onPause and onDestroy clear the value with null.
        if (!isMagazineItem()) {
            String groupId = mItemType == ItemType.GROUP ? mItem.getId() : mItem.getGroupId();
            Redemption.getInstance().setIsShowSampleNotification(groupId);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Redemption.getInstance().setIsShowSampleNotification(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the arguments lack an item or a known click origin, the fragment marks itself
        // finished, pops back and returns before the view model exists. isFinish then stops
        // onActivityCreated from loading data or building the action bar.
        if (!checkExtra()) {
            isFinish = true;
            activity.onBackPressed();
            return;
        }
        groupFragmentViewModel = ViewModelProviders.of(this).get(GroupFragmentViewModel.class);
        morePageSize = activity.getResources().getInteger(R.integer.more_page_size);

        // mItemType and mItem are already set by checkExtra here, so the group id can be chosen
        // before the arguments are read again below.
        String groupId = mItemType == ItemType.GROUP ? mItem.getId() : mItem.getGroupId();
        if (!isMagazineItem()) {
            Redemption.getInstance().setIsShowSampleNotification(groupId);
        }

        initTheme();

        // Reads the item again from the same param_item key checkExtra used, along with the group
        // flag that isGroupItem returns.
        mItem = getArguments().getParcelable("param_item");
        mIsGroup = getArguments().getBoolean("param_boolean");

        int trackNumber = mItem instanceof MusicItem ? ((MusicItem) mItem).getTrackNumber() : 0;
        // The page size is the largest of the resource value, the opened track number and 20. For
        // example, a resource value of 30 with track 45 gives 45, so that track falls inside the
        // first page. Track 5 gives 30, and a non-music item counts as track 0.
        morePageSize = Math.max(morePageSize, Math.max(trackNumber, 20));
        groupName = mItem.getTitle();

        // For tracks and other non-group items the title becomes the parent group's name whenever
        // one is known.
        if (mItemType != ItemType.GROUP && !TextUtils.isEmpty(mItem.getGroupName())) {
            groupName = mItem.getGroupName();
        }

        // A GroupInfo cached in the view model is dropped when isLanguageChanged reports true, so
        // handleOnActivityCreated fetches again instead of reusing it.
        if (isLanguageChanged()) {
            groupFragmentViewModel.setGroupInfo(null);
        }
        // The helper places loading and error overlays into items_container, the same container
        // that loadItems fills with lists.
        mFragmentHelper = new FragmentHelper(fragmentManager, R.id.items_container, this);
        // The receiver is registered in onCreate and unregistered in onDestroy, so it stays tied
        // to the fragment's lifetime, not to its view. Its handlers null-check views that may not
        // exist yet.
        registerBroadcastReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view;
        // Magazines use their own layout. Later view lookups null-check the views that only one
        // layout has.
        if (!isMagazineItem()) {
            view = inflater.inflate(R.layout.fragment_group, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_group_magazine, container, false);
        }
        return view;
    }

    /**
     * Restyles the follow button. When followed it is a filled accent pill with text in the
     * background colour. When not followed the text is in the accent colour, on a dark filled pill
     * with no stroke when Utils.sTheme is 2, and otherwise on an unfilled pill with a stroke of
     * width 1. Returns quietly when the layout has no follow button.
     */
    private void handleFollowButton(boolean following) {
        if (mFollowAction == null) {
            return;
        }

        if(following) {
            Drawable followDrawable = new DrawableManager.Builder(0).fillColor(accentColor)
                    .corner(18)
                    .withRipple(false)
                    .build();
            mFollowAction.setBackground(followDrawable);
            mFollowAction.setText(R.string.general_following);
            mFollowAction.setTextColor(backgroundColor);
        } else {
            Drawable followDrawable;
            if (Utils.sTheme == 2) {
                followDrawable = new DrawableManager.Builder(0).fillColor(followBgDarkColor)
                        .strokeWidth(0)
                        .accentColor(accentColor)
                        .corner(18)
                        .withRipple(false)
                        .build();
            } else {
                followDrawable = new DrawableManager.Builder(0).fillColor(0)
                        .strokeWidth(1)
                        .accentColor(accentColor)
                        .corner(18)
                        .withRipple(false)
                        .build();
            }

            mFollowAction.setBackground(followDrawable);
            mFollowAction.setText(R.string.overflow_follow_item);
            mFollowAction.setTextColor(accentColor);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContainerLinearLayout = (LinearLayout) view.findViewById(R.id.items_container);
        mImagesLayout = view.findViewById(R.id.images_layout);
        mAnchorView = view.findViewById(R.id.anchor);
        mScrollView = (ObservableScrollView) view.findViewById(R.id.scroll);

        // After 250 ms, moves the scroll position down by one pixel. The scroll callbacks
        // registered further down are in place by then, so a scroll change reaches onScrollChanged
        // for the starting position.
        mScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mScrollView.scrollTo(0, mScrollView.getCurrentScrollY() + 1);
            }
        }, 250);

        mImageIcon = (ImageView) view.findViewById(R.id.icon);
        mCenterImageView = (KenBurnsView) view.findViewById(R.id.cover);
        // The cover shows the placeholder colour until a bitmap arrives from one of the image
        // loaders.
        mCenterImageView.setBackgroundColor(placeHolderColor);

        mStreamLayoutManager = new StreamLayoutManager();
        // Lets adapters keep their state and asks for computed view heights, so lists built inside
        // the outer scroll view report their own size.
        mStreamLayoutManager.setAllowAdaptersKeepState(true);
        mStreamLayoutManager.setStreamLayoutType(StreamLayoutType.GROUP);
        // The selected id comes from getSelectedItem: a notification item id, or the opened
        // track's id when the screen is not for a whole group.
        mStreamLayoutManager.setSelectedItemId(getSelectedItem());
        mStreamLayoutManager.setCalculateViewHeight(true);
        // Composer titles in rows are hidden for ordinary albums and shown for playlists and
        // various-artist groups. GroupDataFetcher.onPostExecute changes this once a group turns
        // out to be various-artist.
        mStreamLayoutManager.setComposerTitleHidden(mItemType != ItemType.PLAYLIST && !variousArtist);
        mStreamLayoutManager.setGroupPlaylist(mItemType == ItemType.PLAYLIST);
        view.findViewById(R.id.shadow).setBackground(UIUtils.createCoverImageShadow(gradientEndColor));

        // The extra image shadow exists only in the tablet layout, so it is looked up only there.
        if (UIUtils.isTablet()) {
            view.findViewById(R.id.image_shadow).setBackground(UIUtils.createImageShadow(backgroundColor));
        }

        // Only some layouts contain a follow button, so mFollowAction may stay null, and every use
        // checks for that.
        mFollowAction = (Button) view.findViewById(R.id.follow_button);
        if (mFollowAction != null) {
            mFollowAction.setOnClickListener(this);
        }

        mScrollView.setScrollViewCallbacks(this);

        setupViews(view);
    }

    @Override
    public boolean isSameInstance(Parcelable parcelable) {
        return mItem.equals(parcelable);
    }

    /**
     * Binds and colours the header views. It runs from onViewCreated, again from
     * GroupDataFetcher.onPostExecute, and again when a fetched group proves to be various-artist,
     * so each call sets a full state rather than relying on an earlier call. Returns when there is
     * no view yet.
     */
    private void setupViews(View view) {
        if (view == null) return;
        mComposerImage = (ImageView) view.findViewById(R.id.group_composer_image);

        // Playlists and various-artist groups lose the composer avatar. The title block then gets
        // 16 dp start and 12 dp end margins instead.
        if (mItemType == ItemType.PLAYLIST || variousArtist) {
            mComposerImage.setVisibility(View.GONE);

            LinearLayout linearTitle = (LinearLayout) view.findViewById(R.id.linear_title);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) linearTitle.getLayoutParams();
            layoutParams.setMarginStart(getResources().getDimensionPixelOffset(R.dimen.general_16_dp));
            layoutParams.setMarginEnd(getResources().getDimensionPixelOffset(R.dimen.general_12_dp));
            linearTitle.setLayoutParams(layoutParams);

        }

        mGroupName = (TextView) view.findViewById(R.id.group_name);
        mGroupName.setTextColor(defaultColor87);
        mGroupName.setOnClickListener(new MarqueeEnabler());

        // Tablet magazine layouts skip these lookups, so the count, buy button, overflow, composer
        // name and price fields keep whatever value they had before.
        if (!(UIUtils.isTablet() && isMagazineItem())) {
            mGroupItemsCount = (TextView) view.findViewById(R.id.group_items_count);
            mGroupItemsCount.setTextColor(defaultColor54);

            // The buy button starts hidden. setTextView decides later whether to show it.
            mBuyButton = (RoundedProgressView) view.findViewById(R.id.action_button);
            mBuyButton.setOutlineColor(accentColorA30);
            mBuyButton.setVisibility(View.GONE);

            // The overflow button and its text labels exist only in the non-magazine layout. Each
            // is looked up, null-checked and hidden until setTextView shows it.
            if (!isMagazineItem()) {
                mOverflowItem = (RoundedProgressView) view.findViewById(R.id.more_option);
                if (mOverflowItem != null) {
                    mOverflowItem.setOutlineColor(accentColorA30);
                    mOverflowItem.setVisibility(View.GONE);
                }

                mBuyTitle = (TextView) view.findViewById(R.id.action_button_text);
                if (mBuyTitle != null) {
                    mBuyTitle.setText(R.string.overflow_play_all);
                    mBuyTitle.setVisibility(View.GONE);
                    mBuyTitle.setTextColor(defaultColor70);
                }

                mOverFlowItemTitle = (TextView) view.findViewById(R.id.more_option_text);
                if (mOverFlowItemTitle != null) {
                    mOverFlowItemTitle.setText(R.string.more_word);
                    mOverFlowItemTitle.setVisibility(View.GONE);
                    mOverFlowItemTitle.setTextColor(defaultColor70);
                }
            }

            mComposerName = (TextView) view.findViewById(R.id.group_composer_name);

            mPriceView = (TextView) view.findViewById(R.id.group_price);
            // Playlists and various-artist groups never show a composer name or price in the
            // header.
            if (mItemType == ItemType.PLAYLIST || variousArtist) {
                mComposerName.setVisibility(View.GONE);
                mPriceView.setVisibility(View.GONE);
            } else {
                mComposerName.setTextColor(defaultColor70);
                mPriceView.setTextColor(accentColor);
            }
        }

        // On phones a magazine's action button is resized to the download-button dimensions, drawn
        // as the alternate shape with 12-size text and a stroke of 1, and given the accent
        // background for the current store.
        if (isMagazineItem()) {
            if (!UIUtils.isTablet()) {
                ViewGroup.LayoutParams fab_buy_params = mBuyButton.getLayoutParams();
                fab_buy_params.width = activity.getResources().getDimensionPixelSize(R.dimen.item_width_download);
                fab_buy_params.height = activity.getResources().getDimensionPixelSize(R.dimen.item_height_download);
                mBuyButton.setShape(true);
                mBuyButton.setTextSize(12);
                mBuyButton.setStrokeWidth(1);
                UIUtils.setButtonBackground(mBuyButton, ColorType.ACCENT_COLOR_A0,
                        Redemption.getInstance().getStoreType());
            }

            circularImageSize = activity.getResources().getDimensionPixelSize(R.dimen.composer_image_info_hight);

        } else {
            // Non-magazine buttons show download progress: the percentage text is attached and
            // colours invert while progress runs. The overflow button gets the same treatment with
            // its overflow icon.
            mBuyButton.attachPercentView((TextView) view.findViewById(R.id.download_percentage));
            mBuyButton.setInvertColorsOnProgress(true);
            UIUtils.setButtonBackground(mBuyButton, backgroundColor, accentColor, false, 0);

            if (mOverflowItem != null) {
                mOverflowItem.setInvertColorsOnProgress(true);
                UIUtils.setButtonBackground(mOverflowItem, backgroundColor, accentColor, false,
                        R.drawable.ic_overflow);
            }

            // Avatar diameter: 100 dp on tablets and 44 dp on phones for music, and the
            // composer_image_info_hight dimension for magazines.
            if (UIUtils.isTablet()) {
                circularImageSize = activity.getResources().getDimensionPixelSize(R.dimen.general_100_dp);

            } else {
                circularImageSize = activity.getResources().getDimensionPixelSize(R.dimen.general_44_dp);
            }
        }

        // The placeholder is a circle of placeHolderColor at the avatar diameter. It is shown
        // until the composer image loads, and also when the offline cache has no image file.
        CircularTransformation transformation = new CircularTransformation(circularImageSize);
        Resources res = activity.getResources();
        placeHolder = new BitmapDrawable(res, transformation.transform(placeHolderColor));

        // The avatar is resized only while visible. Playlists and various-artist groups hide it
        // above, so it keeps its layout size.
        if (mComposerImage.getVisibility() == View.VISIBLE) {
            ViewGroup.LayoutParams layoutParams = mComposerImage.getLayoutParams();
            layoutParams.width = circularImageSize;
            layoutParams.height = circularImageSize;
        }

        View lineSeparator = view.findViewById(R.id.line_separator);
        toolbarSeparator = view.findViewById(R.id.toolbar_separator);
        // Both separators take the selector colour. The toolbar separator starts fully
        // transparent, and scroll handling raises its alpha as the header scrolls away.
        if (lineSeparator != null && toolbarSeparator != null) {
            lineSeparator.setBackgroundColor(UIUtils.getSelectorColor());
            toolbarSeparator.setBackgroundColor(UIUtils.getSelectorColor());
            toolbarSeparator.setAlpha(0.0f);
        }
    }

    /**
     * Chooses the data source. With no connection it shows the offline cache. When the view model
     * still holds a GroupInfo, for example after a configuration change, it redraws from that.
     * Otherwise it starts a fresh fetch. Any running fetch is cancelled first, so two fetchers
     * never fill the list together. onActionClick also calls this to retry.
     */
    private void handleOnActivityCreated() {
        cancelDataFetcher();

        if (!Utilities.isConnected(activity)) {
            showOfflineData();
            initShuffleFAB();
            return;
        }

        if (groupFragmentViewModel.getGroupInfo() != null) {
            // Redraws the list from the cached GroupInfo without paging. The extra true in the
            // next call skips setTextView, because only the length of that argument is checked.
            handleOnPostExecute(groupFragmentViewModel.getGroupInfo(), false);
            updateGroupViewContainer(mItem, isGroupItem() || mItemType == ItemType.PLAYLIST, true);
            if (mItemType == ItemType.PLAYLIST && mFollowAction != null) {
                handleFollowButton(isFollowedPlaylist);
                mFollowAction.setVisibility(View.VISIBLE);
            }
        } else {
            // With no group id and a type other than playlist there is nothing to fetch, so the
            // screen closes.
            if (isSingleItem()) {
                activity.onBackPressed();
                return;
            }

            boolean isGroup = isGroupItem();
            // A single item that knows its group shows the group name as its title while the first
            // page loads.
            if (!isGroup && !TextUtils.isEmpty(mItem.getGroupName())) {
                mItem.setTitle(mItem.getGroupName());
            }

            updateGroupViewContainer(mItem, isGroup, true);

            // no cached data, fetch the whole group from the service
            buildUpMoreServiceURLAndConnect(false);

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // For playlists whose first group holds items, that group's type is reset to ITEM
            // before state is saved. Any exception along the chain of getters is swallowed, so
            // saving state cannot throw from here.
            if (mItemType == ItemType.PLAYLIST) {
                if (groupFragmentViewModel.getGroupInfo() != null && groupFragmentViewModel.getGroupInfo().getGroupCategoriesList() != null &&
                        groupFragmentViewModel.getGroupInfo().getGroupCategoriesList().getGroupList() != null && groupFragmentViewModel.getGroupInfo().getGroupCategoriesList().getGroupList().size() > 0 &&
                        groupFragmentViewModel.getGroupInfo().getGroupCategoriesList().getGroupList().get(0).getItems().size() > 0) {
                    groupFragmentViewModel.getGroupInfo().getGroupCategoriesList().getGroupList().get(0).setItemTypeEnum(ItemType.ITEM);
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void registerBroadcastReceiver() {
        // Registers the receiver with the manager's default registration, then with each named
        // action. The magazine subscription action is wrapped in its own try, so a failure there
        // does not stop the later registrations.
        AppBroadcastManager.getInstance().registerBroadcastReceiver(mForceRefreshBroadcastReceiver);
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "com.samsung.srjo.redemption.update_user_info");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "com.samsung.srjo.redemption.song_changed");
        try {
            AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "subscribed_to magazine");
        } catch (Exception ignored) {

        }
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "refresh_offline_download");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "cancel_offline_download");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "complete_offline_download");
    }

    private void unregisterRefreshBroadcastReceiver() {
        AppBroadcastManager.getInstance().unregisterBroadcastReceiver(mForceRefreshBroadcastReceiver);
    }

    /**
     * Reacts to playback, refresh and subscription broadcasts. On a song change it drops the
     * current shuffle button and builds a new one only when the param_mode extra equals 3, then
     * refreshes the list. The other branches refresh download state, subscription views or the
     * magazine buy button.
     */
    private BroadcastReceiver mForceRefreshBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if ("com.samsung.srjo.redemption.song_changed".equals(intent.getAction())) {
                if (shuffleFAB != null) {
                    shuffleFAB.hide();
                    shuffleFAB = null;
                }
                int playerMode = intent.getIntExtra("param_mode", 0);
                if (playerMode == 3) {
                    initShuffleFAB();
                }

                if (mStreamLayoutManager != null) {
                    mStreamLayoutManager.notifyDataSetChanged(true);
                }

            } else if ("refresh_action".equals(intent.getAction()) && isVisible()) {

                if (mItemType == ItemType.PLAYLIST) {
                    return;
                }

                if (mStreamLayoutManager != null) {
                    mStreamLayoutManager.notifyDataSetChanged();
                }

                // When the screen was opened for a single item whose group was loaded, the group
                // record gets its download state refreshed. Otherwise mItem does, after taking its
                // group name as title when it is not a group.
                if (!isGroupItem() && mItemGroup != null) {
                    updateItemDownloadStatus(mItemGroup, true);
                } else {
                    boolean isGroup = isGroupItem();
                    if (!isGroup) {
                        mItem.setTitle(mItem.getGroupName());
                    }
                    updateItemDownloadStatus(mItem, isGroup);
                }

            } else if ("subscription_state_changed".equals(intent.getAction())
                    || "com.samsung.srjo.redemption.update_user_info".equals(intent.getAction())) {

                // For a playlist, a subscription or user-info change sends store_selection with
                // extra_navigation_dest 2, closes search and leaves the screen instead of
                // redrawing it.
                if (mItemType == ItemType.PLAYLIST) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("extra_navigation_dest", 2);
                    AppBroadcastManager.getInstance().sendBroadcast("store_selection", bundle);
                    closeSearch();
                    getActivity().onBackPressed();
                    return;
                }

                // For other content, the layout manager redraws its subscription-dependent rows,
                // the header text is rebuilt as a group, and the shuffle button is recreated.
                if (mStreamLayoutManager != null) {
                    mStreamLayoutManager.onSubscriptionStateChanged(activity.findViewById(android.R.id.content), !isMagazineItem());
                }

                setTextView(mItem, true);
                initShuffleFAB();

            } else if ("subscribed_to magazine".equals(intent.getAction()) && isMagazineItem()) {
                // Once the magazine is subscribed its buy button disappears. Tablet magazine
                // layouts may never have set mBuyButton, because setupViews skips it there.
                mBuyButton.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Draws the header for item: cover image, group name, then download state and text. A null
     * item or id hides the price, count and buy button instead. Only the length of dontUpdateText
     * is checked, so passing any value, even false, skips setTextView after the download check.
     */
    private void updateGroupViewContainer(BaseItem item, boolean isGroup,
                                          boolean... dontUpdateText) {
        if (item == null || item.getId() == null) {
            mPriceView.setVisibility(View.GONE);
            mGroupItemsCount.setVisibility(View.GONE);
            mBuyButton.setVisibility(View.GONE);
            return;
        }

        // Cover loading is allowed for every non-magazine item, but for a magazine only when it
        // has a moving cover. Otherwise the loaders below return without doing anything.
        if (isMagazineItem()) {
            if (((MagazineItem) mItem).isMovingCover()) {
                forceLoadMovingImage = true;
            }
        } else {
            forceLoadMovingImage = true;
        }
        if (UIUtils.isTablet()) {
            loadImagesTablet(item.getCoverURL());
        } else {
            loadImagesMobile(item.getCoverURL());
        }

        updateGroupName(item.getTitle());
        updateItemDownloadStatus(item, isGroup, dontUpdateText);
    }

    /**
     * Checks the download state on a worker thread, then refreshes the header text afterwards
     * unless dontUpdateText was given. A non-group item skips the check but still gets its text
     * refreshed.
     */
    private void updateItemDownloadStatus(final BaseItem item, final boolean isGroupItem, final boolean... dontUpdateText) {
        new CustomThread() {
            @Override
            protected void doInBackground() {
                verifyItemDownloadStatus(item, isGroupItem);
            }

            @Override
            protected void onPostExecute() {
                if (dontUpdateText.length == 0) {
                    setTextView(item, isGroupItem);
                }
            }
        }.start();
    }

    /**
     * Fills the title, composer, count line, price and action buttons from item and from the first
     * ItemsGroup in the view model. Group items expect that GroupInfo to be loaded. Any exception,
     * including a missing GroupInfo, is caught and logged, so the header may be left partly
     * updated.
     */
    private void setTextView(final BaseItem item, boolean isGroupItem) {

        try {

            if (!TextUtils.isEmpty(mItem.getTitle())) {
                mGroupName.setVisibility(View.VISIBLE);
                mGroupName.setText(UIUtils.validateExplicitContentSymbol(item, defaultColor87));
                groupName = item.getTitle();
            } else {
                mGroupName.setVisibility(View.GONE);
            }

            // The composer line appears only for music albums that are not playlists or
            // various-artist groups and that have a composer name.
            if (!TextUtils.isEmpty(item.getComposerName()) && !isMagazineItem() &&
                    mItemType != ItemType.PLAYLIST && !variousArtist) {
                mComposerName.setVisibility(View.VISIBLE);
                mComposerName.setText(item.getComposerName());
            } else {
                mComposerName.setVisibility(View.GONE);
            }

            // The count comes from the first loaded group and is capped at 180: 250 items show as
            // 180 and 12 as 12. It is 0 when nothing has been loaded yet.
            int count = 0;
            if (groupFragmentViewModel.getGroupInfo() != null && groupFragmentViewModel.getGroupInfo().getGroupCategoriesList() != null &&
                    groupFragmentViewModel.getGroupInfo().getGroupCategoriesList().getGroupList() != null &&
                    groupFragmentViewModel.getGroupInfo().getGroupCategoriesList().getGroupList().size() > 0) {
                count = Math.min(180, groupFragmentViewModel.getGroupInfo().getGroupCategoriesList().getGroupList().get(0).getItemsCount());
            }

            if (isGroupItem && !isMagazineItem()) {
                mPriceView.setVisibility(View.GONE);
                mGroupItemsCount.setVisibility(View.VISIBLE);
                mGroupItemsCount.setText("");
                if (isMagazineItem()) {
                    if (!UIUtils.isTablet()) {
                        mGroupItemsCount.setText(Utilities.StringFormatter.applyNewNumberFormatter(activity, count, StoreType.MAGAZINE, ItemType.ITEM));
                    }
                } else {
                    // Music groups show the year when it is above zero, then a spaced vertical
                    // bar, then the formatted item count. With no year only the count is shown.
                    StringBuilder itmsCountSb = new StringBuilder();
                    if (groupFragmentViewModel.getGroupInfo() != null && groupFragmentViewModel.getGroupInfo().getGroupCategoriesList() != null &&
                            groupFragmentViewModel.getGroupInfo().getGroupCategoriesList().getGroupList() != null && groupFragmentViewModel.getGroupInfo().getGroupCategoriesList().getGroupList().size() > 0 &&
                            groupFragmentViewModel.getGroupInfo().getGroupCategoriesList().getGroupList().get(0).getYear() > 0) {

                        itmsCountSb.append("" + groupFragmentViewModel.getGroupInfo().getGroupCategoriesList().getGroupList().get(0).getYear());
                        itmsCountSb.append("   |   ");
                    }
                    itmsCountSb.append(Utilities.StringFormatter.applyNewNumberFormatter(activity, count, StoreType.MUSIC, ItemType.ITEM));
                    mGroupItemsCount.setText(itmsCountSb);
                }
                // The price is hidden for subscribers when the item is streamable, or when the
                // first group has no price text.
                if ((Redemption.getInstance().isSubscribed() && UseType.isStreamAble(item))
                        || TextUtils.isEmpty(groupFragmentViewModel.getGroupInfo().getGroupCategoriesList().getGroupList().get(0).getPrice())) {
                    mPriceView.setVisibility(View.GONE);
                } else {
                    mPriceView.setVisibility(View.VISIBLE);
                }
            } else {
                // Non-group items never show a price. Magazines show the count only when it is
                // above zero, and music hides the count line.
                mPriceView.setVisibility(View.GONE);
                if (isMagazineItem()) {
                    mGroupItemsCount.setVisibility(View.VISIBLE);
                    if (count > 0)
                        mGroupItemsCount.setText(getString(R.string.group_item_count_format, count, Utilities.getItemText(activity, item, count)));
                } else {
                    mGroupItemsCount.setVisibility(View.GONE);
                }
            }

            // isShowActionButton returns true for every non-magazine item, so for music this
            // branch is always taken and the checks inside decide what shows.
            if (isShowActionButton(item, isGroupItem)) {
                if (isMagazineItem()) {
                    // A magazine not yet subscribed to shows its Subscribe button, which starts
                    // the subscription through buyButtonOnClick.
                    mBuyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            buyButtonOnClick(item, null);
                        }
                    });
                    mBuyButton.setVisibility(View.VISIBLE);
                    UIUtils.syncButtonStatus(mBuyButton, item, ItemType.GROUP, StreamLayoutType.GROUP);
                } else {
                    // Buttons are wired only when the first group is downloadable or the user is
                    // subscribed. Otherwise the button state is just synced.
                    if (UseType.isDownloadable(groupFragmentViewModel.getGroupInfo().getGroupCategoriesList().getGroupList().get(0).getUseTypes())
                            || Redemption.getInstance().isSubscribed()) {
                        mBuyButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                buyButtonOnClick(item, null);
                            }
                        });
                        // Counts this group's tracks already in the library with DOWNLOADED
                        // status, by matching item type, group id and status.
                        int itemsCount = StoreDao.getInstance().getLibraryItemCount("item_type=? AND group_id=? AND download_status=?",
                                new String[]{String.valueOf(ItemType.ITEM.id), item.getId(), String.valueOf(DownloadStatus.DOWNLOADED.id)});

                        boolean isDownloadAble = UseType.isDownloadable(item.getUseTypes());
                        // More options are shown for a subscriber on a streamable item, or when
                        // every track is downloaded. For example, 12 items with 12 downloaded show
                        // the More button and hide the play label, and the buy button then stays
                        // visible only while the whole group is DOWNLOADING.
                        boolean isShowMoreOptionAvaialble = (Redemption.getInstance().isSubscribed()
                                && UseType.isStreamAble(item)) ||
                                item.getItemsCount() == itemsCount;

                        DownloadStatus groupStatus = SamDownloadManager.getInstance().getGroupDownloadStatus(item.getId());

                        if (isShowMoreOptionAvaialble) {
                            mOverflowItem.setVisibility(View.VISIBLE);
                            mOverFlowItemTitle.setVisibility(View.VISIBLE);
                            mBuyTitle.setVisibility(View.GONE);
                            mBuyButton.setVisibility(groupStatus == DownloadStatus.DOWNLOADING ? View.VISIBLE : View.GONE);
                        } else {
                            // Without the More options, the buy button is shown only for
                            // downloadable items and otherwise keeps its earlier visibility.
                            if (isDownloadAble)
                                mBuyButton.setVisibility(View.VISIBLE);
                        }

                        // Opens the item options sheet on a clone of the first group, so setting
                        // the screen's type does not change the cached GroupInfo. The option ids
                        // passed below select which entries the sheet lists.
                        mOverflowItem.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(groupFragmentViewModel.getGroupInfo() == null){
                                    return;
                                }
                                List<ItemsGroup> list = groupFragmentViewModel.getGroupInfo().getGroupCategoriesList().getGroupList();
                                if (!list.isEmpty()) {
                                    ItemsGroup itemGrp = list.get(0).clone();
                                    itemGrp.setItemTypeEnum(mItemType);

                                    ItemOptionHelper.getInstance(activity)
                                            .setItemGroup(itemGrp)
                                            .setBaseItem(mItem)
                                            .setHeaderType(0)
                                            .setTitle(R.string.overflow_more_option)
                                            .setStreamLayoutType(StreamLayoutType.GROUP)
                                            .setPlayerFetchData(false)
                                            .addItemOption(8)
                                            .addItemOption(9)
                                            .addItemOption(10)
                                            .addItemOption(12)
                                            .addItemOption(38)
                                            .show();
                                }
                            }
                        });

                        UIUtils.syncButtonStatus(mBuyButton, item, ItemType.GROUP, StreamLayoutType.GROUP);

                    } else {
                        UIUtils.syncButtonStatus(mBuyButton, item, ItemType.GROUP, StreamLayoutType.GROUP);
                    }
                }
            } else {
                mBuyButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            SamLogger.debug(TAG, e.getMessage() == null ? "exception with no message" : e.getMessage());
        }
    }

    /**
     * buy button pressed.
     *
     * @param item
     */
    private void buyButtonOnClick(BaseItem item, final String serviceData) {
        if (item == null) {
            return;
        }

        // Magazines always go to the purchase flow with mItem and no button to animate.
        if (isMagazineItem()) {
            Redemption.getInstance().getIAPManager().setButtonAction(mItem, ItemType.GROUP, null,
                    activity, true, null);
        } else {
            // A subscriber on a streamable item that is not downloading, with no serviceData,
            // plays straight away. Every other case looks at the library copy of the group. For
            // example, a non-subscriber with a fully downloaded album plays it, while one with no
            // library entry enters the purchase flow.
            if (item.getDownloadStatus() == DownloadStatus.DOWNLOADING || !Redemption.getInstance().isSubscribed() || !TextUtils.isEmpty(serviceData) ||
                    !UseType.isStreamAble(item)) {
                LibraryItem groupItem = Redemption.getInstance().getDownloadManager().getGroupItem(item.getId());
                // A running group download is cancelled. A subscriber's buy button is hidden
                // first, because it is only shown during a download in setTextView.
                if (Utilities.isRunningStatus(groupItem, item, ItemType.GROUP)) {
                    // Means the group is downloading so we need to cancel it
                    if (Redemption.getInstance().isSubscribed() && mBuyButton != null) {
                        mBuyButton.setVisibility(View.GONE);
                    }
                    Redemption.getInstance().getDownloadManager().cancelGroupDownload(item.getId());
                } else {
                    if (groupItem != null && groupItem.getDownloadStatus() == DownloadStatus.DOWNLOADED) {
                        playDownloadedItem();
                    } else {
                        Redemption.getInstance().getIAPManager().setButtonAction(item, ItemType.GROUP, mBuyButton,
                                activity, true, null);
                    }
                }
            } else {
                playDownloadedItem();
            }
        }
    }

    /**
     * Plays the first loaded group from position 0. Any exception, such as a missing GroupInfo, is
     * swallowed and nothing plays.
     */
    private void playDownloadedItem() {
        try {
            List<ItemsGroup> list = groupFragmentViewModel.getGroupInfo().getGroupCategoriesList().getGroupList();
            ItemType playlistOrigin = list.get(0).getItemTypeEnum();
            // playlist groups are handed to the player as PLAYLIST, the original type is restored afterwards
            if(mItemType == ItemType.PLAYLIST) {
                list.get(0).setTitle(mItem.getTitle());
                list.get(0).setItemTypeEnum(ItemType.PLAYLIST);
            }

            // Resets the stored shuffle mode to 0 for ordered playback. The shuffle button stores
            // 1 instead.
            SamPreferencesManager.getInstance().setIntValueForKey("shuffle_mode_key", 0);

            PlayingOptionsBuilder playingOptionsBuilder = new PlayingOptionsBuilder().itemsGroup(list.get(0))
                    .setSelectedItem(0)
                    .setStreamLayoutType(StreamLayoutType.GROUP);

            ((HomeDistributorActivity) activity).handleBottomSheetPlayer(playingOptionsBuilder);
            list.get(0).setItemTypeEnum(playlistOrigin);
        } catch (Exception e){
        }
    }

    /**
     * This method was added in order to decide if the group view
     * should show action button or no.
     *
     * @param item      the base item that should contains the relevant info.
     * @param isGroup   indicates if we are dealing with group or single item.
     * @return <code>true</code> if the action button should show,
     * <code>false</code> otherwise.
     */
    private boolean isShowActionButton(BaseItem item, boolean isGroup) {
        // Only magazines can be refused the button. For a magazine, isNotDownloaded is false only
        // for a downloaded single issue, and the button then needs a paid magazine that is not yet
        // purchased. For example, a paid, unpurchased group issue gives true and a free one gives
        // false.
        boolean isNotDownloaded = (isGroup && item.getDownloadStatus() == DownloadStatus.DOWNLOADED && isMagazineItem())
                || item.getDownloadStatus() != DownloadStatus.DOWNLOADED;
        boolean isPaidAndPurchased = item.isPaid() && TransactionsManager.INSTANCE.isPurchaseDone(item, ItemType.GROUP);

        boolean isActionAvailable = isNotDownloaded && (!isMagazineItem() || (item.isPaid() && !isPaidAndPurchased));

        if (isMagazineItem()) {
            return isActionAvailable;
        }

        return true;
    }

    /**
     * Cancels the running fetch with interruption allowed and drops the reference, so a later
     * fetch starts clean.
     */
    private void cancelDataFetcher() {
        if (mDataFetcher != null) {
            mDataFetcher.cancel(true);
            mDataFetcher = null;
        }
    }

    /**
     * Same pattern for the follow task, used before each new follow task starts.
     */
    private void cancelFollowPlaylist() {
        if (mFollowPlaylist != null) {
            mFollowPlaylist.cancel(true);
            mFollowPlaylist = null;
        }
    }

    private void showOfflineData() {
        // Offline mode never offers buying, and only audio items look in the offline store for a
        // cached group.
        mBuyButton.setVisibility(View.GONE);
        GroupInfo cachedItemGrp = null;
        if (mItem.getMediaType() == MediaType.AUDIO)
            cachedItemGrp = StoreDao.getInstance().getOfflineGroups(getProperItemId(), Redemption.getInstance().getStoreType());

        if (cachedItemGrp != null) {
            // Load composer from cache
            File imageFile = PlaylistImage.getInstance().getImagePath(cachedItemGrp.getGroupInfo().getComposerImgURL());
            if (imageFile != null) {
                Redemption.getInstance().getPicassoClient()
                        .load(imageFile)
                        .transform(new CircularTransformation(circularImageSize))
                        .placeholder(placeHolder)
                        .into(mComposerImage);
            } else {
                mComposerImage.setImageDrawable(placeHolder);
            }

            // The cached group becomes mItemGroup and fills the header and list. Its item count is
            // copied onto mItem so setTextView shows the right total.
            mItemGroup = cachedItemGrp.getGroupInfo();
            updateGroupViewContainer(mItemGroup, true);
            loadItems(cachedItemGrp, false);
            mItem.setItemsCount(cachedItemGrp.getGroupInfo().getItemsCount());
            setTextView(mItem, true);
        } else {
            // Without a cache the header is drawn from mItem alone, and the no-connection error
            // replaces the loading overlay.
            updateGroupViewContainer(mItem, isGroupItem());
            mFragmentHelper.removeLoadingFragment();
            mFragmentHelper.showErrorFragment(R.string.no_network_connection_toast, noConnectionResource, true);
        }
    }

    /**
     * A method to scroll the scrollViewContainer to the corresponding evaluated position.
     * @param position  the position to scroll to i.e the selected item index.
     */
    private void moveScrollViewToPosition(final int position) {
        // Waits 500 ms so the list is laid out, then animates the scroll over 500 ms to the
        // selected row. The fragment detached or the activity finishing or destroyed stops it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded() || activity == null || activity.isFinishing() || activity.isDestroyed() || activity.getResources() == null)
                    return;

                // The target offset is the album card height plus one item height per row above,
                // minus the action bar. With a 400 px card, 150 px rows and a 168 px bar, position
                // 3 scrolls to 682 px.
                ValueAnimator animator = ValueAnimator.ofInt(0, getResources().getDimensionPixelSize(R.dimen.album_card_height) +
                        (position * getResources().getDimensionPixelSize(R.dimen.item_height)) - getActionBarSize());
                animator.setDuration(500);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        int value = (Integer) valueAnimator.getAnimatedValue();
                        mScrollView.scrollTo(0, value);
                    }
                });
                animator.start();

                List<ItemsGroup> list = groupFragmentViewModel.getGroupInfo().getGroupCategoriesList().getGroupList();
                if (!list.isEmpty()) {
                    BaseItem item = list.get(0).getItems().get(position);
                    // For deep links to audio, playback also starts. Subscribers with a streamable
                    // item, or anyone with it downloaded, hear the full track, and everyone else
                    // gets a sample.
                    if (mIsFromDeepLink && item.getMediaType() == MediaType.AUDIO) {
                        boolean isStreamable = (Redemption.getInstance().isSubscribed() && UseType.isStreamAble(item)) || item.getDownloadStatus() == DownloadStatus.DOWNLOADED;

                        startPlayer(position, !isStreamable);
                    }
                }
            }
        }, 500);
    }

    /**
     * Plays a clone of the first loaded group from position. Does nothing when no groups are
     * loaded.
     */
    public void startPlayer(int position, boolean sample) {
        List<ItemsGroup> list = groupFragmentViewModel.getGroupInfo().getGroupCategoriesList().getGroupList();
        if (!list.isEmpty()) {
            ItemsGroup itemGrp = list.get(0).clone();

            PlayingOptionsBuilder playingOptionsBuilder = new PlayingOptionsBuilder().itemsGroup(itemGrp)
                    .setSelectedItem(position)
                    .setStreamLayoutType(StreamLayoutType.GROUP);

            if (sample) {
                // A sample builds a one-item group holding just the chosen track, with its sample
                // length as the duration. It plays from index 0 in sample-only mode without
                // fetching more data. The cast assumes the item at position is a MusicItem.
                ItemsGroup sampleItemGrp = new ItemsGroup(itemGrp);
                ArrayList<BaseItem> sampleBaseItemList = new ArrayList<>();

                BaseItem baseItem = itemGrp.getItems().get(position);
                sampleBaseItemList.add(baseItem);

                sampleItemGrp.setItems(sampleBaseItemList);
                sampleItemGrp.setItemsCount(1);

                long duration = ((MusicItem) baseItem).getSampleLength();

                sampleItemGrp.setDuration(duration);

                playingOptionsBuilder.itemsGroup(sampleItemGrp)
                        .setSelectedItem(0)
                        .setSampleOnly(true)
                        .setFetchData(false);
            }

            ((HomeDistributorActivity) getActivity()).handleBottomSheetPlayer(playingOptionsBuilder);
        }
    }

    /**
     * Turns GroupInfo into views in the container. A full load clears the container and builds the
     * list. A paging load appends its items to the existing recycler, which an earlier full load
     * must have created.
     */
    private void loadItems(GroupInfo itemGroupInfo, boolean isPaging) {

        GroupsCategory groupCategoryResult = itemGroupInfo.getGroupCategoriesList();

        if (groupCategoryResult.getGroupList() == null) return;

        List<ItemsGroup> itemsGroupList = groupCategoryResult.getGroupList();
        if (itemsGroupList == null) return;

        if (!isPaging && mContainerLinearLayout.getChildCount() > 0) {
            mContainerLinearLayout.removeAllViews();
        }

        // Each section is handled in turn. Subscribers viewing a playlist only see items they can
        // stream, and magazine sections are laid out as a grid.
        for (ItemsGroup itemsGroup : itemsGroupList) {
            if (Redemption.getInstance().isSubscribed() && mItemType == ItemType.PLAYLIST) {
                // we should filter the stream and non stream items  based on the sub case
                filterItemGrp(itemsGroup);
            }

            if (isMagazineItem()) {
                itemsGroup.setLayoutModeEnum(LayoutMode.GRID);
            }

            if (!isPaging) {
                // A full load stores the GroupInfo in the view model, so rotation and later
                // redraws reuse it without fetching again.
                groupFragmentViewModel.setGroupInfo(itemGroupInfo);

                // Downloadable sections copy price and currency from the group record, so
                // setTextView can read them from the first group.
                if (UseType.isDownloadable(itemsGroup.getUseTypes())) {
                    itemsGroup.setPrice(itemGroupInfo.getGroupInfo().getPrice());
                    itemsGroup.setCurrency(itemGroupInfo.getGroupInfo().getCurrency());
                }

                // Scrolls to the first row whose id matches the selected item. Magazines never
                // scroll this way.
                String selectedItemId = getSelectedItem();
                if (selectedItemId != null && !isMagazineItem()) {
                    int index = 0;
                    for (BaseItem item : itemsGroup.getItems()) {
                        if (item.getId() != null && item.getId().equals(selectedItemId)) {
                            moveScrollViewToPosition(index);
                            break;
                        }

                        index++;
                    }
                }

                // A composer section is added after a divider line in composer layout mode. Any
                // other section becomes the main recycler, which fades in and sets mTotalItemCount
                // for paging.
                if (itemsGroup.getItemTypeEnum() == ItemType.COMPOSER) {
                    View screenLine = UIUtils.getLineView(activity.getApplicationContext(), true);
                    mContainerLinearLayout.addView(screenLine);
                    mStreamLayoutManager.setManageMoreArrowByItemCount(true);
                    mStreamLayoutManager.setStreamLayoutType(StreamLayoutType.COMPOSER);
                    mContainerLinearLayout.addView(mStreamLayoutManager.buildStreamItem(this, itemsGroup));
                } else {

                    recycler = (RecyclerView) mStreamLayoutManager.buildStreamItem(this, itemsGroup);
                    recycler.setAlpha(0f);
                    AnimationUtils.animateFadeIn(recycler);

                    mTotalItemCount = recycler.getAdapter().getItemCount();

                    mContainerLinearLayout.addView(recycler);
                }

                if (groupCategoryResult.getCopyright() != null && !TextUtils.isEmpty(groupCategoryResult.getCopyright().getText())) {
                    View countryCodeHolder = mStreamLayoutManager.drawCopyrightView(activity,
                            groupCategoryResult.getCopyright().getText());
                    mContainerLinearLayout.addView(countryCodeHolder);
                }
            } else {
                // Paging appends to the current adapter and redraws from the last visible
                // position. The recycler is then set back to WRAP_CONTENT so it grows to fit
                // inside the outer scroll view.
                GenericRecyclerAdapter adapter = (GenericRecyclerAdapter) recycler.getAdapter();
                int lastElementIndex = ((LinearLayoutManager)adapter.getRecyclerView().getLayoutManager()).findLastVisibleItemPosition();
                adapter.appendData(itemsGroup);

                adapter.verifyDownloadStatusInternal();
                adapter.notifyItemRangeChanged(lastElementIndex, itemsGroup.getItems().size());
                mTotalItemCount = recycler.getAdapter().getItemCount();
                ViewGroup.LayoutParams layoutParams = recycler.getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                recycler.setLayoutParams(layoutParams);
                mContainerLinearLayout.invalidate();
            }
        }
    }

    /**
     * Removes items that cannot be streamed, leaving composer sections untouched. Removal goes
     * through the iterator so the list is not changed behind the loop, which would throw
     * ConcurrentModificationException.
     */
    private void filterItemGrp(ItemsGroup itemsGroup) {

        // check if it's not composer section
        if (itemsGroup.getItemTypeEnum() == ItemType.COMPOSER) return;

        for (Iterator<BaseItem> iterator = itemsGroup.getItems().iterator(); iterator.hasNext(); ) {

            boolean isStreamAble = UseType.isStreamAble(iterator.next());
            if (!isStreamAble)
                iterator.remove();
        }

    }

    /**
     * @return <code>true</code> if the last selected item was a group
     * else in case of single item <code>false</code>
     */
    private boolean isGroupItem() {
        return mIsGroup;
    }

    private boolean isSingleItem() {
        // True when there is no group id to fetch and the item is not a playlist.
        // handleOnActivityCreated then closes the screen.
        return getProperItemId() == null && mItemType != ItemType.PLAYLIST;
    }

    /**
     * Gets the proper service ID that should be used, playlists and groups use the
     * item id while other types use the group id of the item.
     * @return  The proper ID that should be used for fetching the group info.
     */
    private String getProperItemId() {

        // For example, a track with id A in group G returns G, while a playlist or group returns
        // its own id.
        if (mItemType == ItemType.PLAYLIST) {
            return mItem.getId();
        }

        return mItemType == ItemType.GROUP ? mItem.getId() : mItem.getGroupId();
    }

    /**
     * Gets the selected item based on if it comes from notification or not
     * @return item id      the id of the selected song to perform scrolling to
     */
    private String getSelectedItem() {
            // An id from a notification wins. Otherwise a screen opened for a single item selects
            // that item, and a whole group selects nothing.
            if (!TextUtils.isEmpty(selectItemIdFromNotification)) {
                return selectItemIdFromNotification;
            } else if (!isGroupItem()) {
                return mItem.getId();
            }
            return null;
    }

    private void verifyItemDownloadStatus(BaseItem item, boolean isGroup) {

        // Only groups are checked, on the worker thread started by updateItemDownloadStatus.
        if (!isGroup || item == null) {
            return;
        }

        // check if we have the group in our library
        Redemption.getInstance().getDownloadManager().verifyGroupDownloadStatus(item);
    }

    private boolean isMagazineItem() {
        // mItem must be set. Every caller runs after checkExtra succeeded.
        return this.mItem.getMediaType() == MediaType.MAGAZINE;
    }


    @Override
    public void onHeaderMoreClick(ItemsGroup itemGroup) {
        // Works on a clone, so the adapter's group keeps its own id while the "more" screen
        // receives the group id this fragment fetched with.
        ItemsGroup ig = itemGroup.clone();
        ig.setId(getProperItemId());

        Bundle bundle = new Bundle();
        bundle.putParcelable("param_group", ig);
        bundle.putInt("more_param_click_origin", 5);
        bundle.putInt("fragment_id", 4);

        HomeDistributorActivity.startProperFragment(activity, bundle);
    }

    @Override
    public void onItemClick(ItemsGroup itemGroup, int position, boolean isAdapterVisible, String action) {

        // The purchase_group action passes the loaded group record with a non-empty serviceData.
        // That forces buyButtonOnClick into its download or purchase branch even for subscribers.
        if (!TextUtils.isEmpty(action) && action.equals("purchase_group")) {
            buyButtonOnClick(mItemGroup, action);
        } else {
            ContentPreviewManager.handleOnItemClick(activity, itemGroup, position);
        }
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

    }

    @Override
    public void onItemLongClick(ItemsGroup itemGroup, int position) {
    }

    @Override
    public void onActionClick(View view) {
        // Retry from the error overlay. It re-runs the data-source choice only when connected.
        if (Utilities.isConnected(activity)) {
            handleOnActivityCreated();
        }
    }

    @Override
    public void onClick(View v) {
        // A follow tap flips the state at once in the UI and stores it in the tag that
        // FollowPlaylist reads. The database write is delayed two seconds, and each new tap resets
        // that delay. Offline taps do nothing.
        if (v.getId() == R.id.follow_button) {
            if(Utilities.isConnected(activity, true)){
                isFollowedPlaylist = !isFollowedPlaylist;
                mFollowAction.setTag(R.id.follow_button, isFollowedPlaylist ? R.drawable.ic_star_full
                        : R.drawable.ic_star_empty);
                handleFollowButton(isFollowedPlaylist);

                mHandlerUI.removeCallbacks(mFollowPlaylistHandler);
                mHandlerUI.removeMessages(0);
                mHandlerUI.postDelayed(mFollowPlaylistHandler, 2000);
            }
        } else if (v.getId() == R.id.generate_ringtone) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("param_item", mItem);
            bundle.putBoolean("extra_navigation_data", true);
            // Builds the ringtone arguments from the item and the first group. An existing
            // ringtone count opens the ringtone fragment. Otherwise tablets show the picker dialog
            // and phones open the ringtone picker activity.
            GroupsCategory groupCategoryResult = groupFragmentViewModel.getGroupInfo().getGroupCategoriesList();
            if (groupCategoryResult.getGroupList() != null &&
                    groupCategoryResult.getGroupList().size() > 0) {
                bundle.putParcelable("param_group", groupCategoryResult.getGroupList().get(0));
            }
            if (groupCategoryResult.getGroupList().get(0).getRingtoneCount() > 0) {
                bundle.putInt("fragment_id", 7);
                HomeDistributorActivity.startProperFragment(activity, bundle);
            } else {
                //-- on tablet we show the picker dialog, on phone the ringtone picker activity
                if (UIUtils.isTablet()) {
                    ItemPickerFragment.newInstance(0).show(fragmentManager, "ItemPickerFragment");
                } else {
                    Intent intent = new Intent(activity, RingtonePickerActivity.class);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                }
            }
        } else if (v.getId() == R.id.shuffle_fab) {
            // Shuffle needs loaded data. It stores shuffle mode 1 and starts a clone of the first
            // group from a random index between 0 and size minus 1, without fetching more. The
            // button is then hidden and released.
            if(groupFragmentViewModel.getGroupInfo() == null){
                return;
            }
            SamPreferencesManager.getInstance().setIntValueForKey("shuffle_mode_key", 1);

            ItemsGroup group = groupFragmentViewModel.getGroupInfo().getGroupCategoriesList().getGroupList().get(0).clone();

            if (group == null) return;
            group.setItemTypeEnum(mItemType);
            PlayingOptionsBuilder playingOptionsBuilder = new PlayingOptionsBuilder().itemsGroup(group)
                    .setSelectedItem(Utilities.generateRandomNumberInRange(0, group.getItems().size() - 1))
                    .setFetchData(false)
                    .setClickOrigin(mItemType)
                    .setStreamLayoutType(StreamLayoutType.GROUP);

            ((HomeDistributorActivity) activity).handleBottomSheetPlayer(playingOptionsBuilder);

            if (shuffleFAB != null) {
                shuffleFAB.hide();
                shuffleFAB = null;
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onSubscriptionClick() {
        // Only magazines react, by starting the same purchase flow as their buy button.
        if (isMagazineItem()) {
            Redemption.getInstance().getIAPManager().setButtonAction(mItem, ItemType.GROUP, null,
                    activity, true, null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // Loading runs before the action bar and images are set up. setHasOptionsMenu is called
        // even when checkExtra failed, and everything after it is skipped in that case.
        super.onActivityCreated(savedInstanceState);

        if (!isFinish) {
            handleOnActivityCreated();
        }

        setHasOptionsMenu(true);

        // The data load, the action bar and the image setup are skipped when checkExtra failed.
        if (isFinish) return;

        // imagesLoaded is cleared so setupSharedElements measures and loads the cover again for
        // this view.
        imagesLoaded = false;
        setUpActionBar(getView());
        setupSharedElements();
        fixScrollingPos(mScrollView);
    }

    @Override
    protected void resetAllFields() {
        super.resetAllFields();
        // Clears imagesLoaded along with the base fields, so the next setup reloads the cover.
        imagesLoaded = false;
    }

    private void setupSharedElements() {

        // The action bar size must be known first, because setImageSpecs subtracts it from the
        // image height.
        setActionBarSize(UIUtils.getActionBarSize(activity));

        // Falls back to the item's image URL when it has no cover URL.
        String coverUrl = mItem.getCoverURL();
        if (TextUtils.isEmpty(coverUrl)) {
            coverUrl = mItem.getImageURL();
        }

        setImageSpecs();

        if (UIUtils.isTablet()) {
            loadImagesTablet(coverUrl);
            setupTabletMargins();
        } else {
            loadImagesMobile(coverUrl);
        }
    }

    /**
     * Reads every argument this screen depends on and reports whether both the item and its type
     * are present. Any exception while reading still returns that same check on whatever was set
     * before the failure.
     */
    private boolean checkExtra() {

        Bundle bundle = getArguments();

        if (bundle != null) {

            try {
                mItem = bundle.getParcelable("param_item");
                mItemType = ItemType.getById(bundle.getInt("more_param_click_origin"));
                mIsAppSource = bundle.getBoolean(IS_APP_SOURCE_EXTRA);
                selectItemIdFromNotification = bundle.getString("param_id");
                mIsFromNotification = getArguments().getBoolean("extra_navigation_from_notification");
                mIsFromDeepLink = getArguments().getBoolean("extra_navigation_from_deeplink");
                // Notifications can point at another store. The current store is saved and
                // replaced here, and onDestroy restores it.
                if (mIsFromNotification) {
                    StoreType selectedStore = StoreType.getById(bundle.getInt("param_store_type"));
                    originStoreType = Redemption.getInstance().getStoreType();
                    Redemption.getInstance().setStoreType(selectedStore);
                }

                if (mItem instanceof MusicItem) {
                    variousArtist = ((MusicItem) mItem).isVariousArtist();

                    // Music items opened from purchase history make each fetch send the item id.
                    if (Scope.PURCHASE_HISTORY.id == bundle.getInt("param_scope")) {
                        shouldSendItemId = true;
                    }
                }

                if (mItem != null) {
                    // The visit is logged under the magazine, playlist or group scope, the same
                    // choice setUpActionBar makes.
                    logVisitAction(bundle, mItem.getId(), isMagazineItem() ? Scope.MAGAZINE :
                            (mItemType == ItemType.PLAYLIST ? Scope.PLAYLIST : Scope.GROUP));
                }
            } catch (Exception e) {
                return mItem != null && mItemType != null;
            }
        }

        return mItem != null && mItemType != null;
    }

    /**
     * Loads every colour for the current store type. The follow dark colour and the cover shadow,
     * both theme based, are read from their own fixed sources.
     */
    private void initTheme() {
        StoreType value = Redemption.getInstance().getStoreType();
        followBgDarkColor = Redemption.getInstance().getColorLoader().getColorIdByTheme(ColorType.BORDER_LESS, StoreType.MUSIC, 2);
        gradientEndColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.COVER_IMAGE_SHADOW);
        backgroundColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.BACKGROUND_COLOR_A0, value);
        accentColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, value);
        accentColorA30 = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A30, value);
        defaultColor54 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A54, value);
        defaultColor70 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A70, value);
        defaultColor87 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A87, value);
        placeHolderColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.PLACEHOLDER);
    }

    @Override
    protected boolean useDefaultToolbarTitle() {
        // The toolbar title is supplied here instead, through the title view and group name that
        // the scroll handling receives.
        return false;
    }

    @Override
    protected void setUpActionBar(View view) {
        super.setUpActionBar(view, isMagazineItem() ? Scope.MAGAZINE : (mItemType == ItemType.PLAYLIST ? Scope.PLAYLIST : Scope.GROUP));
        if (mToolbar != null) {
            // The title view is kept so scroll handling can fade the title in as the header
            // scrolls away.
            mTitleTextView = (TextView) mToolbar.findViewById(R.id.toolbar_title_text);
        }
    }

    /**
     * Works out the cover size once per load, skipped while imagesLoaded is true. The width is the
     * screen width. For example, at 1080 px portrait a playlist is 432 px tall, a music cover 1080
     * px and a magazine 648 px. A landscape phone uses the action bar height, and a landscape
     * tablet uses 0.475 of the width, or of the height for magazines.
     */
    public void setImageSpecs() {

        if (imagesLoaded) return;
        boolean isLandscape = UIUtils.isLandscape();
        boolean isMagazine = isMagazineItem();
        boolean isTablet = UIUtils.isTablet();
        mImageWidth = UIUtils.getScreenWidth(activity);
        // true when the image height is the action bar height (phone landscape)
        boolean heightSet = false;

        if (isLandscape) {
            if (!isTablet) {
                mImageHeight = UIUtils.getActionBarSize(activity);
                heightSet = true;
            } else {
                if (isMagazine) {
                    mImageHeight = (int) (UIUtils.getScreenHeight(activity) * 0.475f);
                } else {
                    mImageHeight = (int) (mImageWidth * 0.475f);
                }
            }
        } else {
            if (mItemType == ItemType.PLAYLIST) {
                mImageHeight = (int) ((double)mImageWidth * 0.4D);
            } else {
                if (!isMagazine) {
                    mImageHeight = mImageWidth; // width and height are the same
                } else {
                    mImageHeight = (int) (mImageWidth / 1.6666666F);
                }
            }
        }

        // Magazines add half the composer avatar height to the header height, and other items add
        // nothing.
        int constant = !isMagazine ? 0 : activity.getResources().getDimensionPixelSize(R.dimen.composer_image_info_half_hight);

        // Except in phone landscape, the header height given to setImageHeight excludes the action
        // bar. For example, 1080 minus a 168 px bar plus 0 gives 912 for a portrait music cover.
        if (!heightSet) {
            setImageHeight(mImageHeight - getActionBarSize() + constant);
        } else {
            setImageHeight(mImageHeight);
        }

        UIUtils.setViewLayoutSize(mImageHeight, true, mAnchorView, mCenterImageView);
        UIUtils.setViewLayoutSize(mImageWidth, false, mAnchorView, mCenterImageView);

        // The cover's Ken Burns motion pauses and the image fills the view until a bitmap arrives.
        mCenterImageView.pause();
        mCenterImageView.setScaleType(ImageView.ScaleType.FIT_XY);
    }

    /**
     * This method loads both bigger image and smaller square image, one float on top
     * of the larger one
     *
     * @param coverUrl url for the item.
     */
    public void loadImagesMobile(String coverUrl) {

        // Returns when cover loading is not allowed yet, or when a load already ran and the URL is
        // unchanged. With X already loaded, calling again with X does nothing, while Y reloads.
        // Also returns with no view, no URL, or before setImageSpecs has set the width.
        if ((imagesLoaded && (mItem == null || mItem.getCoverURL() == null || mItem.getCoverURL().equals(coverUrl))) || !forceLoadMovingImage) return;

        if (mCenterImageView == null || TextUtils.isEmpty(coverUrl)) return;

        if (mImageWidth == -1 || mImageWidth == -1) return;

        imagesLoaded = true;
        mItem.setCoverURL(coverUrl);
        boolean isLandscape = UIUtils.isLandscape();
        boolean isMagazine = isMagazineItem();

        // A URL with a scheme is loaded as given, resized to a square of the screen width.
        Uri uri = Uri.parse(coverUrl);
        if (!TextUtils.isEmpty(uri.getScheme())) {
            Redemption.getInstance().getPicassoClient()
                    .load(coverUrl)
                    .resize(mImageWidth, mImageWidth)
                    .into(mCenterImageView);
            return;
        }

        // A URL without a scheme is placed into the cropper service URL at the measured width and
        // height, at very low quality. Magazines in portrait use the magazine cropper at medium
        // quality instead.
        String bigImageUrl = Utilities.appendImageMetaData(String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL,
                mImageWidth, mImageHeight, coverUrl), ImageQuality.VERY_LOW);

        if (isMagazine && !isLandscape) {
            bigImageUrl = Utilities.appendImageMetaData(String.format(SamConstants.ServicesConstants.MAGAZINE_CROPPER_URL,
                    coverUrl), ImageQuality.MEDIUM);
        }

        if (mImageIcon != null) {
            mImageIcon.setVisibility(View.GONE);
        }

        // Moving magazine covers in portrait go through loadMovingImage. Everything else resumes
        // the Ken Burns motion and loads straight into the cover view.
        if (isMagazine && ((MagazineItem) mItem).isMovingCover() && !isLandscape) {
            loadMovingImage(bigImageUrl);
        } else {
            mCenterImageView.resume();
            Redemption.getInstance().getPicassoClient()
                    .load(bigImageUrl)
                    .into(mCenterImageView);
        }
    }

    /**
     * Tablet version of the same loader. The cropper quality is low, magazines always use the
     * magazine cropper at very low quality, and moving covers are used in any orientation.
     */
    public void loadImagesTablet(String coverUrl) {
        if (imagesLoaded && (mItem == null || mItem.getCoverURL() == null || mItem.getCoverURL().equals(coverUrl)) || !forceLoadMovingImage)
            return;

        if (mCenterImageView == null || TextUtils.isEmpty(coverUrl))
            return;

        if (mImageWidth == -1 || mImageWidth == -1) return;

        imagesLoaded = true;

        mItem.setCoverURL(coverUrl);
        boolean isMagazine = isMagazineItem();
        Uri uri = Uri.parse(coverUrl);
        if (!TextUtils.isEmpty(uri.getScheme())) {
            Redemption.getInstance().getPicassoClient()
                    .load(coverUrl)
                    .resize(mImageWidth, mImageWidth)
                    .into(mCenterImageView);
            return;
        }

        String bigImageUrl = Utilities.appendImageMetaData(String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL,
                mImageWidth, mImageHeight, coverUrl), ImageQuality.LOW);

        if (isMagazine) {
            bigImageUrl = Utilities.appendImageMetaData(String.format(SamConstants.ServicesConstants.MAGAZINE_CROPPER_URL,
                    coverUrl), ImageQuality.VERY_LOW);
        }

        if (mImageIcon != null) {
            mImageIcon.setVisibility(View.GONE);
        }

        mCenterImageView.pause();
        mCenterImageView.setScaleType(ImageView.ScaleType.FIT_XY);

        if (isMagazine && ((MagazineItem) mItem).isMovingCover()) {
            loadMovingImage(bigImageUrl);
        } else {
            mCenterImageView.resume();
            Redemption.getInstance().getPicassoClient()
                    .load(bigImageUrl)
                    .into(mCenterImageView);
        }
    }

    private void setupTabletMargins() {

        // On tablets the group card is pulled 32 dp upward with a negative top margin, so it
        // overlaps the bottom of the cover. Magazines keep their margins.
        if (!isMagazineItem() && getView() != null) {
            View groupContainer = getView().findViewById(R.id.group_container);

            UIUtils.modifyViewMargin(groupContainer);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) groupContainer.getLayoutParams();
            layoutParams.topMargin = activity.getResources().getDimensionPixelOffset(R.dimen.general_32_dp) * -1;
            groupContainer.setLayoutParams(layoutParams);
        }
    }

    /**
     * Shows a small 80 dp cropped still of the item image in the icon slot, then loads the large
     * image into a Picasso Target. When that bitmap arrives it goes into the cover with MATRIX
     * scaling and the Ken Burns motion resumes.
     */
    private void loadMovingImage(final String url) {

        if (mImageIcon != null) {
            int size_big = UIUtils.convertDpToPixel(getResources(), 80);
            String smallMovingUrl = Utilities.appendImageMetaData(String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL, size_big, size_big, mItem.getImageURL()), ImageQuality.VERY_VERY_LOW);

            mImageIcon.setVisibility(View.VISIBLE);
            Redemption.getInstance().getPicassoClient()
                    .load(smallMovingUrl)
                    .transform(new CropTransform(activity, 6))
                    .into(mImageIcon);
        }

        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                if (mCenterImageView != null) {
                    mCenterImageView.setImageBitmap(bitmap);
                    mCenterImageView.setScaleType(ImageView.ScaleType.MATRIX);
                    mCenterImageView.resume();
                }

            }

            // A failed load leaves the cover showing its placeholder background.
            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        // Picasso keeps only a weak reference to a Target, so storing it as the view's tag keeps
        // it alive until the bitmap arrives.
        mCenterImageView.setTag(target);
        Redemption.getInstance().getPicassoClient()
                .load(url)
                .into(target);

        // Remembered so onDestroy can drop this image from the Picasso cache.
        cachedCropperImage = url;
    }

    public void updateGroupName(String name) {

        // Empty names are ignored. A GROUP screen renames the item itself, and every screen stores
        // the name as the group name.
        if (TextUtils.isEmpty(name)) return;

        if (mItemType == ItemType.GROUP) {
            mItem.setTitle(name);
        }

        mItem.setGroupName(name);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A configuration change measures and loads the cover again, resets scroll-dependent
        // sizes, and redraws the tablet magazine banner and any list layouts.
        imagesLoaded = false;
        setupSharedElements();
        fixScrollingPos(mScrollView);
        super.onConfigurationChanged(newConfig);
        if (isMagazineItem() && UIUtils.isTablet()) {
            showMagazineBanner();
        }

        if (mStreamLayoutManager != null) {
            mStreamLayoutManager.handleConfigurationChanged();
        }

        if (UIUtils.isTablet() && getView() != null) {
            View copyrightSeparatorView = getView().findViewById(R.integer.copyright_separator_id);
            if (copyrightSeparatorView != null) {
                int margin = UIUtils.getLayoutMargin(LayoutMode.HORIZONTAL_CARD);
                int separatorMargin = Redemption.getInstance().getResources().getDimensionPixelOffset(R.dimen.general_8_dp);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) copyrightSeparatorView.getLayoutParams();
                params.setMargins(margin, separatorMargin, margin, separatorMargin);
            }
        }

        // After 500 ms, once the new layout has settled, the toolbar alpha and separator are
        // recomputed from the current scroll position.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                float alpha = onScrollChanged(mScrollView.getCurrentScrollY(), mToolbar, mImagesLayout, mTitleTextView, mItem.getTitle());
                if (toolbarSeparator != null) {
                    toolbarSeparator.setAlpha(alpha);
                }
            }
        }, 500);

    }

    @Override
    public void onDownMotionEvent() {
        SamLogger.debug(TAG, "onDownMotionEvent() called");
    }

    @Override
    public void onSearchViewOpened() {
        super.onSearchViewOpened();
        // Saves the scroll position when search opens, so onScrollChanged can pin the content
        // there.
        scrollerY = mScrollView.getScrollY();
    }

    @Override
    public void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY, boolean firstScroll, boolean dragging) {
        Log.d(TAG, "onScrollChanged() called with: scrollX = [" + scrollX + "], scrollY = [" + scrollY + "], oldScrollX = [" + oldScrollX + "], oldScrollY = [" + oldScrollY + "], firstScroll = [" + firstScroll + "], dragging = [" + dragging + "]");
        // hide shuffle fab when user scrolled
        if (shuffleFAB != null) {
            // The shuffle button shows only at the very top of the content and hides as soon as
            // the user scrolls down.
            if (scrollY > 0) {
                shuffleFAB.hide();
            } else if (scrollY <= 0) {
                shuffleFAB.show();
            }
        }

        // While search is open the content is held at the saved offset. The first scroll event
        // after returning from the composer screen is skipped.
        if (mSearchView.isOpen()) {
            mScrollView.scrollTo(0, scrollerY);
            return;
        } else if (userLeftScreen) {
            userLeftScreen = false;
            return;
        }

        // The toolbar title, background and separator fade according to how far the header has
        // scrolled.
        float alpha = onScrollChanged(scrollY, mToolbar, mImagesLayout, mTitleTextView, groupName);
        if (toolbarSeparator != null) {
            toolbarSeparator.setAlpha(alpha);
        }

        // diff is the distance from the visible bottom to the bottom of the last child, so 0 means
        // the user reached the end. For example, a 3000 px child in a 1200 px view at scrollY 1800
        // gives 0.
        View view = mScrollView.getChildAt(mScrollView.getChildCount() - 1);
        int diff = view.getBottom() - (mScrollView.getHeight() + mScrollView.getScrollY());

        if (diff == 0 && !endReached) {
            endReached = true;
            if (shuffleFAB != null) {
                shuffleFAB.hide();
            }
            if(groupFragmentViewModel.getGroupInfo() != null){
                List<ItemsGroup> groupItem = groupFragmentViewModel.getGroupInfo().getGroupCategoriesList().getGroupList();
                if (groupItem != null && !groupItem.isEmpty()) {
                    ItemsGroup firstGroup = groupItem.get(0);
                    if (firstGroup != null) {
                        int totalItemsCount = firstGroup.getItemsCount();
                        // More pages are requested while fewer rows are loaded than the group's
                        // item count. Magazines also stop once another page would pass 180. For
                        // example, with a page size of 30 a magazine with 160 loaded stops,
                        // because 190 is above 180, while music with 40 of 100 moves the offset on
                        // by the page size.
                        boolean hasMoreItems = mTotalItemCount < totalItemsCount && (!isMagazineItem() || ((mTotalItemCount + morePageSize) <= 180));
                        if (hasMoreItems) {
                            // No new request is made while a fetch is still running or offline.
                            // The loading overlay is then cleared instead.
                            if (mLoadingInProgress) return;
                            if (Utilities.isConnected(activity)) {
                                mPageNumber += morePageSize;
                                buildUpMoreServiceURLAndConnect(true);
                                return;
                            }
                        }
                    }
                }
            }
            mFragmentHelper.removeLoadingFragment();
        } else {
            // Leaving the bottom re-arms the end check for the next time it is reached.
            endReached = false;
        }

    }

    /**
     * Only music items get the small subscribe banner. It is shown to non-subscribers, or whenever
     * any redeem code has the SUBSCRIPTION type, unless the music_small_banner_key preference is
     * set.
     */
    public void showBanner(final BaseItem item, Fragment fragment) {

        if (!(mItem instanceof MusicItem)) return;
        Boolean isSubscription = false;
        List<RedeemCodeInfo> list = RedeemCodeManager.getInstance().getRedeemCodeInfoList();
        if (list != null) {
            for (RedeemCodeInfo info : list) {
                if ("SUBSCRIPTION".equals(info.getType())) {
                    isSubscription = true;
                    break;
                }
            }
        }
        if (!Redemption.getInstance().isSubscribed() || isSubscription) {
            if (!SamPreferencesManager.getInstance().getBooleanValueForKey("music_small_banner_key", false)) {
                mStreamLayoutManager.setFragment(fragment);
                mStreamLayoutManager.initSmallSubscribeBanner(getView(), item, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
        }
    }

    @Override
    public void onDestroy() {

        // Puts back the store type that a notification replaced, and releases the cached cropper
        // image, the fetcher, the receiver and the cover animation before the base class is
        // destroyed.
        if (mIsFromNotification) {
            Redemption.getInstance().setStoreType(originStoreType);
        }

        if (!TextUtils.isEmpty(cachedCropperImage)) {
            Redemption.getInstance().getPicassoClient()
                    .invalidate(cachedCropperImage);
        }

        cancelDataFetcher();
        unregisterRefreshBroadcastReceiver();

        if (mCenterImageView != null) {
            mCenterImageView.pause();
            mCenterImageView = null;
        }

        Redemption.getInstance().setIsShowSampleNotification(null);

        super.onDestroy();
    }

    private void buildUpMoreServiceURLAndConnect(boolean isPaging) {

        // The flag is set before the connection check, so onScrollChanged does not ask for pages
        // while offline.
        mLoadingInProgress = true;

        if (!Utilities.isConnected(activity)) {
            mFragmentHelper.showErrorFragment(R.string.no_network_connection_toast, noConnectionResource, true);
            return;
        }
        // Any earlier fetch is cancelled before the new one starts. mDataFetcher only ever points
        // at the latest request.
        cancelDataFetcher();

        mDataFetcher = new GroupDataFetcher(this, isPaging);
        mDataFetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Writes the follow state chosen by the user into the local follow tables on a worker thread.
     * The result is then read back for the button and a toast, and other screens are told to
     * refresh their follow lists.
     */
    private class FollowPlaylist extends AsyncTask<Void, Integer, Void>{
        boolean followCurrentStatus = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(mFollowAction != null){
                // The wanted state is read from the tag that onClick set, where a full star means
                // follow.
                followCurrentStatus = Integer.parseInt(mFollowAction.getTag(R.id.follow_button).toString()) == R.drawable.ic_star_full;
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // If the stored state already matches the wanted state nothing is written. A quick
            // follow then unfollow within the delay ends here.
            boolean serverUpdateStatus = FollowDao.getInstance().isItemFollowed(mItem.getId(), ItemType.PLAYLIST);

            if (serverUpdateStatus == followCurrentStatus) return null;

            // Unfollowing marks the stored row for deletion and as not synced, rather than
            // removing it, so the sync layer can report the removal.
            if (serverUpdateStatus) {
                String table = "tbl_follow_list";
                String values = "update_status=" + UpdateStatus.DELETE.id + ",is_synced=0";
                String constraint = "follow_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(mItem.getId()))
                        + " AND follow_type=" + ItemType.PLAYLIST.id;

                SyncDao.getInstance().updateItem(table, values, constraint);

            } else {
                // Following first clears any old follow row and title translation for this
                // playlist, then adds a fresh entry.
                FollowDao.getInstance().deleteFollowList("follow_id=? AND follow_type=?", new String[]{mItem.getId(), String.valueOf(ItemType.PLAYLIST.id)});
                FollowDao.getInstance().deleteTranslation("item_type=? AND item_id=?",
                        new String[]{String.valueOf(ItemType.PLAYLIST.id), mItem.getId()});
                addFollowPlaylist();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // A cancelled task, replaced by a newer tap, leaves the button and toast to the newer
            // task.
            if (isCancelled()) return;

            isFollowedPlaylist = FollowDao.getInstance().isItemFollowed(mItem.getId(), ItemType.PLAYLIST);
            if (isAdded()) {
                handleFollowButton(isFollowedPlaylist);
            }

            UIUtils.showToast(activity, isFollowedPlaylist ? R.string.add_to_follow_list : R.string.remove_from_follow_list);

            AppBroadcastManager.getInstance().sendBroadcast("action_follow_list_refresh");

        }
    }

    /**
     * Loads one page of the group or playlist in the background and then rebuilds the header and
     * list on the main thread. The fragment is reached through fragmentReference. The group field
     * carries the first parsed ItemsGroup from doInBackground to onPostExecute.
     */
    private class GroupDataFetcher extends SamAsyncTask<String, Integer, GroupInfo> {
        private WeakReference<GroupFragment> fragmentReference;
        private ResponseData<String> response;
        private boolean pagingRequest;
        ItemsGroup group = null;

        GroupDataFetcher(GroupFragment fragment, boolean isPagingRequest) {
            fragmentReference = new WeakReference<>(fragment);
            pagingRequest = isPagingRequest;
        }

        @Override
        protected void onPreExecute() {

            // The loading overlay is shown before the request starts.
            fragmentReference.get().mFragmentHelper.showLoadingFragment();
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            if ((fragmentReference.get().activity.isDestroyed()) || progress == null || progress.length == 0) {
                return;
            }
            // Progress code 2 means no usable result. The overlay is swapped for either a generic
            // no-data error or the server's parsed error.
            if (progress[0] == 2) {
                fragmentReference.get().mFragmentHelper.removeLoadingFragment();

                if (responseError == null) {
                    fragmentReference.get().mFragmentHelper.showErrorFragment(R.string.no_data_found,
                            fragmentReference.get().noDataFoundResource, false);
                } else {
                    fragmentReference.get().mFragmentHelper.showErrorFragment(responseError, fragmentReference.get().noDataFoundResource);
                }

            }
        }

        @Override
        protected GroupInfo doInBackground(String... params) {
            // Offline returns null, and onPostExecute then shows the no-connection error.
            if (!Utilities.isConnected()) {
                return null;
            }
            String baseURL;
            // Playlists always request offset 0 with size 0, plus the asp/ass and fs/fa
            // parameters, so they are not paged by offset. Other items use the group URL.
            if (fragmentReference.get().mItemType == ItemType.PLAYLIST) {
                baseURL = String.format(SamConstants.ServicesConstants.PLAYLIST_URL, getProperItemId());
                fragmentReference.get().mPageNumber = 0;
                fragmentReference.get().morePageSize = 0;
                baseURL = String.format(baseURL + "&asp=%s&ass=%s", 0, 10);
                baseURL = String.format(baseURL + "&fs=%b&fa=%b", true, true);
            } else {
                baseURL = String.format(SamConstants.ServicesConstants.GROUP_URL, getProperItemId());
            }

            // The offset and size are appended to every URL. For example, a group with mPageNumber
            // 40 and morePageSize 40 ends in &p=40&s=40.
            String url = String.format(baseURL + "&p=%s&s=%s", fragmentReference.get().mPageNumber, fragmentReference.get().morePageSize);

            if(shouldSendItemId) {
                url += "&itemId=" + mItem.getId();
            }
            response = Utilities.HTTPUtils.callURL(url, Utilities.HTTPUtils.generateDeviceInfoHeaders(Redemption.getInstance()));

            // An empty body or a cancelled task gives null, with no error parsed.
            if (TextUtils.isEmpty(response.result) || isCancelled()) {
                return null;
            }

            GroupInfo groupInfo = null;
            GroupsCategory groupCategoryResult = null;
            try {
                ObjectMapper objectMapper = JsonMapper.getObjectMapper();
                JSONResponseWrapper<ComposerResponseWrapper> compResContainer = objectMapper.readValue(response.result,
                        new TypeReference<JSONResponseWrapper<ComposerResponseWrapper>>() {
                        });
                ComposerResponseWrapper compResWrapper = compResContainer.result;
                String composerImgURL;
                String composerCoverURL = null;
                // On success, the wrapped result serves as the group categories and as the
                // composer source. Any other status is parsed as an error object that carries the
                // HTTP code and error type.
                if (compResContainer.status == APIResponseStatus.SUCCESS) {
                    groupInfo = new GroupInfo();
                    groupCategoryResult = compResContainer.result;
                    // For magazines, a moving cover in the response replaces the item's cover and
                    // image URLs. Cover loading is switched on when the item was not moving
                    // before, and the title always comes from the first group.
                    if (fragmentReference.get().isMagazineItem()) {

                        if(groupCategoryResult.getGroupList().get(0).isMovingCover()) {
                            String coverUrl = groupCategoryResult.getGroupList().get(0).getCoverURL();
                            String imageUrl = groupCategoryResult.getGroupList().get(0).getImageURL();

                            fragmentReference.get().mItem.setCoverURL(coverUrl);
                            fragmentReference.get().mItem.setImageURL(imageUrl);

                            if(!((MagazineItem)fragmentReference.get().mItem).isMovingCover()){
                                fragmentReference.get().forceLoadMovingImage = true;
                            }

                            ((MagazineItem)fragmentReference.get().mItem).setMovingCover(true);
                        }

                        fragmentReference.get().mItem.setTitle(groupCategoryResult.getGroupList().get(0).getTitle());

                    } else {
                        // failures here still return the parsed group info
                        try {
                            if (compResWrapper.getComposerInfo() != null) {
                                composerImgURL = compResWrapper.getComposerInfo().getImageURL();
                                composerCoverURL = compResWrapper.getComposerInfo().getCoverURL();
                                fragmentReference.get().mItem.setComposerId(compResWrapper.getComposerInfo().getComposerId());

                            } else {
                                composerImgURL = null;
                            }

                            if (groupCategoryResult != null && groupCategoryResult.getGroupList() != null
                                    && !groupCategoryResult.getGroupList().isEmpty()
                                    && groupCategoryResult.getGroupList().get(0) != null) {

                                group = groupCategoryResult.getGroupList().get(0);
                                fragmentReference.get().mItem.setUseTypes(group.getUseTypes());

                                if (group.getComposerName() != null) {
                                    fragmentReference.get().mItem.setComposerName(group.getComposerName());
                                }

                                if (group.getTitle() != null) {
                                    fragmentReference.get().mItem.setTitle(group.getTitle());
                                    fragmentReference.get().mItem.setGroupName(group.getTitle());
                                }

                                if (TextUtils.isEmpty(fragmentReference.get().mItem.getCoverURL())) {
                                    fragmentReference.get().mItem.setCoverURL(group.getCoverURL());
                                }

                                if (fragmentReference.get().mItemType == ItemType.PLAYLIST) {
                                    fragmentReference.get().mItem.setImageURL(group.getImageURL());
                                }
                            }

                            if (!TextUtils.isEmpty(composerImgURL)) {
                                fragmentReference.get().mItem.setComposerImgURL(composerImgURL);

                                // A composer image also becomes the item image for non-playlists,
                                // so the header shows the composer's cover.
                                if (fragmentReference.get().mItemType != ItemType.PLAYLIST) {
                                    fragmentReference.get().mItem.setImageURL(composerCoverURL);
                                }

                                if (fragmentReference.get().mIsAppSource && fragmentReference.get().isGroupItem()) {
                                    fragmentReference.get().mIsGroup = true;
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                } else {
                    // The error body is parsed into ResponseError and kept in responseError, which
                    // onProgressUpdate shows.
                    JSONResponseWrapper<ResponseError> errorContainer = objectMapper.readValue(response.result,
                            new TypeReference<JSONResponseWrapper<ResponseError>>() {
                            });

                    responseError = errorContainer.result;
                    if (responseError != null) {
                        responseError.httpErrorCode = response.httpErrorCode;
                        responseError.errorType = response.errorType;
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The group record is a clone of mItem updated with the response's count, price,
            // currency and use types, so mItem keeps its own values for those fields.
            if (groupInfo != null) {
                groupInfo.setGroupCategoriesList(groupCategoryResult);
                BaseItem item = null;
                if (fragmentReference.get().mItem != null) {
                    item = fragmentReference.get().mItem.clone();
                }
                if (item != null && group != null) {
                    if (group.getItemsCount() > 0) {
                        item.setItemsCount(group.getItemsCount());
                    }

                    if (group.getPrice() != null) {
                        item.setPrice(group.getPrice());
                    }

                    if (group.getCurrency() != null) {
                        item.setCurrency(group.getCurrency());
                    }

                    if (group.getUseTypes() != null) {
                        item.setUseTypes(group.getUseTypes());
                    }

                }
                groupInfo.setGroupInfo(item);

                // Subscribers viewing a playlist get mPlaylist rebuilt from this response.
                fragmentReference.get().preparePlaylist(groupInfo);

            }

            // The follow state is read here, off the main thread, for onPostExecute to apply to
            // the button.
            if (fragmentReference.get().mItemType == ItemType.PLAYLIST) {
                // check whether this playlist is saved in the follow list
                fragmentReference.get().isFollowedPlaylist =
                        FollowDao.getInstance().isItemFollowed(fragmentReference.get().mItem.getId(), ItemType.PLAYLIST);
            }
            return groupInfo;
        }

        @Override
        protected void onPostExecute(GroupInfo groupInfo) {

            // Colours and header views are rebuilt first. A paging result also refreshes the
            // header text.
            initTheme();
            setupViews(getView());

            if (pagingRequest) {
                setTextView(mItem, true);
            }

            // A detached fragment only clears the loading flag.
            if (!fragmentReference.get().isAdded()) {
                fragmentReference.get().mLoadingInProgress = false;
                return;
            }

            // Any result counts only when a response exists, its error type is not NETWORK and the
            // device is still connected. Otherwise the no-connection error replaces the screen.
            if ((response != null && response.errorType != ErrorType.NETWORK && Utilities.isConnected(fragmentReference.get().activity))) {
                if (groupInfo == null) {
                    onProgressUpdate(2);
                    return;
                }

                if (pagingRequest) {
                    fragmentReference.get().removeMoreLoadingProgress();
                }
                fragmentReference.get().handleOnPostExecute(groupInfo, pagingRequest);

                // A group first reported as various-artist shows composer titles in rows and
                // rebuilds the header without the composer avatar.
                if (group != null && fragmentReference.get().variousArtist != group.isVariousArtist() && group.isVariousArtist()) {
                    fragmentReference.get().variousArtist = group.isVariousArtist();
                    fragmentReference.get().mStreamLayoutManager.setComposerTitleHidden(fragmentReference.get().mItemType == ItemType.PLAYLIST || fragmentReference.get().variousArtist ? false : true);
                    fragmentReference.get().setupViews(fragmentReference.get().getView());
                }

                if (fragmentReference.get().mGenerateRingtone != null) {
                    // isRingtoneEnabled returns false, so an existing ringtone button is hidden
                    // whenever a fetch succeeds.
                    fragmentReference.get().mGenerateRingtone.setVisibility(fragmentReference.get().isRingtoneEnabled(groupInfo) ? View.VISIBLE : View.GONE);
                }

                // Playlists show the follow button once its stored state is known.
                if (fragmentReference.get().mItemType == ItemType.PLAYLIST && fragmentReference.get().mFollowAction != null) {
                    fragmentReference.get().handleFollowButton(fragmentReference.get().isFollowedPlaylist);
                    fragmentReference.get().mFollowAction.setVisibility(View.VISIBLE);
                }

                super.onPostExecute(groupInfo);
            } else {
                fragmentReference.get().showNoConnectionErrorFrag();
            }
        }
    }

    private void showNoConnectionErrorFrag() {

        // Drops the shuffle and overflow buttons, then replaces the loading overlay with the
        // no-connection error.
        if (shuffleFAB != null) {
            shuffleFAB.setVisibility(View.GONE);
            shuffleFAB = null;
        }

        if (mOverflowItem != null) {
            mOverflowItem.setVisibility(View.GONE);
        }

        mFragmentHelper.removeLoadingFragment();
        mFragmentHelper.showErrorFragment(R.string.no_network_connection_toast, noConnectionResource, true);
    }

    /**
     * Applies one fetch result, or the cached GroupInfo, to the screen. A null result, missing
     * categories, no groups or an empty first group each clear the loading flag and overlay and
     * return. Otherwise a full load redraws the header, avatar and banner before loadItems, while
     * paging only appends rows.
     */
    private void handleOnPostExecute(GroupInfo groupInfo, boolean pagingRequest) {
        // When the items container was not found in the view, the container id is tried instead.
        if (mContainerLinearLayout == null && getView() != null) {
            mContainerLinearLayout = (LinearLayout) getView().findViewById(R.id.container);
        }

        // A full load clears the old rows before anything else, even when the result turns out to
        // be empty.
        if (!pagingRequest) {
            if (mContainerLinearLayout != null && mContainerLinearLayout.getChildCount() > 0) {
                mContainerLinearLayout.removeAllViews();
            }
        }

        if (groupInfo == null) {
            mLoadingInProgress = false;
            mFragmentHelper.removeLoadingFragment();
            return;
        }

        if (groupInfo.getGroupCategoriesList() != null) {
            if (groupInfo.getGroupCategoriesList().getGroupList() == null || groupInfo.getGroupCategoriesList().getGroupList().size() <= 0) {
                mLoadingInProgress = false;
                mFragmentHelper.removeLoadingFragment();
                return;
            }
        } else {
            mLoadingInProgress = false;
            mFragmentHelper.removeLoadingFragment();
            return;
        }
        List<ItemsGroup> items = groupInfo.getGroupCategoriesList().getGroupList();
        if (items == null || items.get(0).getItems().size() <= 0) {
            mLoadingInProgress = false;
            mFragmentHelper.removeLoadingFragment();
            return;
        }


        if (!pagingRequest) { // avoid update text while paging
            boolean isGroupItem = isGroupItem();

            // Groups and playlists draw the header from the fetched group record, or from mItem
            // when there is none.
            if (isGroupItem || mItemType == ItemType.PLAYLIST) {
                BaseItem value = groupInfo.getGroupInfo();
                updateGroupViewContainer(value == null ? mItem : value, true);
            } else {
                // A single item inside a group draws its header from the group record, taking the
                // group id. Album-only items take the use types of the cached first group.
                if (!isGroupItem && !isSingleItem()) {
                    mItemGroup = groupInfo.getGroupInfo();

                    if (mItemGroup != null) {

                        mItemGroup.setId(mItemType == ItemType.GROUP ? mItem.getId() : mItem.getGroupId());
                        if (UseType.isAlbumOnly(mItem) && groupFragmentViewModel.getGroupInfo() != null) {
                            mItemGroup.setUseTypes(groupFragmentViewModel.getGroupInfo().getGroupCategoriesList().getGroupList().get(0).getUseTypes());
                        }

                        // When not opened as an app source, the header cover switches to the
                        // group's cover URL.
                        if (!mIsAppSource) {
                            mItemGroup.setCoverURL(groupInfo.getGroupCategoriesList().getGroupList().get(0).getCoverURL());
                            forceLoadMovingImage = true;
                        }

                        updateGroupViewContainer(mItemGroup, true);
                    } else {
                        // Without a group record, the item shows its group name as title.
                        mItem.setTitle(mItem.getGroupName());
                        updateGroupViewContainer(mItem, false);
                    }
                }
            }

            if (mComposerImage.getVisibility() == View.VISIBLE) {

                // The avatar is a circle with a 1 dp border, cropped at its own diameter.
                // Magazines use the item image and music uses the composer image. Tablet magazines
                // also redraw their subscribe banner.
                int composerBorderSize = UIUtils.convertDpToPixel(activity.getResources(), 1);
                String downloadImageUrl;
                if (isMagazineItem()) {
                    downloadImageUrl = String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL, circularImageSize,
                            circularImageSize, mItem.getImageURL());
                    if (UIUtils.isTablet()) {
                        showMagazineBanner();
                    }
                } else {
                    downloadImageUrl = String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL, circularImageSize,
                            circularImageSize, mItem.getComposerImgURL());
                }

                downloadImageUrl = Utilities.appendImageMetaData(downloadImageUrl, ImageQuality.LOW);

                Redemption.getInstance().getPicassoClient()
                        .load(downloadImageUrl)
                        .transform(new CircularTransformation(circularImageSize, composerBorderSize))
                        .placeholder(placeHolder)
                        .into(mComposerImage);

                // Tapping a music avatar opens the composer screen with a clone of the item
                // without its cover. After 800 ms the scroll position is reapplied, and the next
                // scroll event is ignored.
                mComposerImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isMagazineItem()) {
                            BaseItem item = mItem.clone();
                            item.setCoverURL(null);
                            ContentPreviewManager.startComposerActivity(activity, null, item, true);

                            ScrollPositionHandler scrollPositionHandler = new ScrollPositionHandler(mScrollView, true);
                            new Handler().postDelayed(scrollPositionHandler, 800);
                            userLeftScreen = true;
                        }
                    }
                });
            }

            showBanner(mItem, this);

            if (!isMagazineItem()) {
                final View group_info_container = getView().findViewById(R.id.group_info_container);
                if (group_info_container != null) {
                    // After the title's first layout, and 20 ms later, the info card height is set
                    // from the title's line count. For example, with a 120 px base, 2 lines of 48
                    // px and a 132 px avatar, the height is 216 px. The listener removes itself,
                    // so this runs once.
                    mGroupName.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            v.removeOnLayoutChangeListener(this);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    int lineSize = mGroupName.getLineCount();
                                    int titleHeight = activity.getResources().getDimensionPixelOffset(R.dimen.composer_info_card_height);
                                    int height = activity.getResources().getDimensionPixelOffset(R.dimen.general_16_dp);
                                    ViewGroup.LayoutParams params = group_info_container.getLayoutParams();
                                    params.height = Math.max(circularImageSize, titleHeight + lineSize * height);
                                    group_info_container.setLayoutParams(params);
                                }
                            }, 20);
                        }
                    });
                }

                initShuffleFAB();
            }

        }

        // Rows are added last. Clearing the loading flag then lets onScrollChanged ask for the
        // next page.
        loadItems(groupInfo, pagingRequest);
        mLoadingInProgress = false;
        mFragmentHelper.removeLoadingFragment();
    }

    /**
     * Builds the playlist object from the streamable music items
     * of the first group.
     * @param gInfo     the group info object that should contain the playlist
     *                  items.
     */
    private void preparePlaylist(GroupInfo gInfo) {
        // Builds an in-memory playlist for subscribers viewing a playlist, under a new random id.
        // It copies the first group's title, id, composer and type, and adds only the streamable
        // music items, so its count can be lower than the group's.
        if (Redemption.getInstance().isSubscribed() && mItemType == ItemType.PLAYLIST) {
            mPlaylist = new Playlist();
            if (gInfo != null && !(gInfo.getGroupCategoriesList().getGroupList() == null ||
                    gInfo.getGroupCategoriesList().getGroupList().size() <= 0)) {
                List<ItemsGroup> items = gInfo.getGroupCategoriesList().getGroupList();
                if(items.get(0) != null) {
                    ItemsGroup itemGroup = gInfo.getGroupCategoriesList().getGroupList().get(0);
                    mPlaylist.setPlaylistId(UUID.randomUUID().toString());
                    mPlaylist.setName(itemGroup.getTitle());
                    mPlaylist.setGroupId(itemGroup.getId());
                    mPlaylist.setComposerName(itemGroup.getComposerName());
                    mPlaylist.setItemType(itemGroup.getItemTypeEnum());

                    for (int i = 0; i < itemGroup.getItems().size(); i++) {
                        BaseItem item = itemGroup.getItems().get(i);
                        if (item instanceof MusicItem) {
                            // only add streamable
                            if (UseType.isStreamAble(item))
                                mPlaylist.addItem(new PlaylistItem(item, mPlaylist.getPlaylistId()));
                        }
                    }
                    // The count is the number of items added, or 0 when none were added.
                    mPlaylist.setCount(mPlaylist == null || mPlaylist.getItems() == null || mPlaylist.getItems().isEmpty() ? 0 : mPlaylist.getItems().size());
                }
            }
        }
    }

    public void removeMoreLoadingProgress() {
        // Works on the first adapter only. It records the row count, appends null and reports the
        // row at count minus 1 as removed. With no adapters nothing happens.
        List<GenericRecyclerAdapter> allAdapters = mStreamLayoutManager.getAllAdapters();
        if (allAdapters != null && allAdapters.size() > 0) {
            GenericRecyclerAdapter genericRecyclerAdapter = allAdapters.get(0);
            if (genericRecyclerAdapter != null) {
                int index = genericRecyclerAdapter.getItemCount();
                genericRecyclerAdapter.appendData(null);
                genericRecyclerAdapter.notifyItemRemoved(index - 1);
            }
        }
    }

    public void showMagazineBanner() {
        // Shown only when the magazine still needs its action button. The banner text is the
        // banner title, price and currency joined by spaces. Start and end margins are the grid
        // margin plus 3 dp and 7 dp. Its subscribe button starts the purchase flow.
        if (isShowActionButton(mItem, mIsGroup) && getView() != null) {
            View banner = getView().findViewById(R.id.music_all_access_banner);
            StreamLayoutManager layoutManager = new StreamLayoutManager(activity);
            layoutManager.setFragment(this);
            String bannerText = getContext().getString(R.string.banner_magazine_title) + " " +
                    mItem.getPrice() + " " + mItem.getCurrency();
            layoutManager.initBigSubscribeBanner(banner, StoreType.MAGAZINE, bannerText);
            int layoutMargin = UIUtils.getLayoutMargin(LayoutMode.GRID);
            int extraMargin = UIUtils.convertDpToPixel(Redemption.getInstance().getResources(), 3);
            int textSideMargin = UIUtils.convertDpToPixel(Redemption.getInstance().getResources(), 7);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
            params.setMarginStart(extraMargin + layoutMargin);
            params.setMarginEnd(textSideMargin + layoutMargin);
            banner.setLayoutParams(params);
            banner.setVisibility(View.VISIBLE);
            View v = banner.findViewById(R.id.subscribe_button);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Redemption.getInstance().getIAPManager().setButtonAction(mItem, ItemType.GROUP, null, activity, true, null);
                }
            });

        }
    }

    @Override
    public void onRemoveOfflineItem(String playlistId) {
        removeOfflineItem();
    }

    /**
     * Removes the offline items of the current playlist from the library.
     */
    private void removeOfflineItem() {
        // Removing offline files needs storage write permission. On grant the method runs again. A
        // refusal with no rationale left to show opens the dialog of type 7 instead.
        if (!PermissionsManager.isGranted(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PermissionsManager.requestPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    new PermissionsManager.PermissionsCallback() {
                        @Override
                        public void OnRequestPermissionResult(boolean isGranted) {
                            if (isGranted) {
                                removeOfflineItem();
                            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                DialogHelper.getInstance(activity)
                                        .setDialogType(7)
                                        .show();
                            }
                        }
                    });
            return;
        }
        // Removal runs on a worker thread, and only when a playlist with items was built.
        if (mPlaylist != null && mPlaylist.getItems() != null) {
            new CustomThread() {
                @Override
                protected void doInBackground() {
                    PlaylistDao.getInstance().removeOfflineItem(mPlaylist);
                }
            }.start();
        }
    }

    @Override
    public void onStartDownloadProcess(final BaseItem baseItem, final boolean isPlaylist) {
        // Downloads start at once when storage permission is held. Otherwise they start after the
        // user grants it, and a permanent refusal shows the dialog of type 7.
        if (PermissionsManager.isGranted(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            startOfflineDownload(baseItem, isPlaylist);
        } else {
            PermissionsManager.requestPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    new PermissionsManager.PermissionsCallback() {
                        @Override
                        public void OnRequestPermissionResult(boolean isGranted) {
                            if (isGranted) {
                                startOfflineDownload(baseItem, isPlaylist);
                            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                DialogHelper.getInstance(activity)
                                        .setDialogType(7)
                                        .show();
                            }
                        }
                    });
        }
    }

    /**
     * Adds the offline playlist, queues each of mPlaylist's items that is not yet downloaded in
     * either the store or playlist tables, and starts the download service afterwards. It expects
     * mPlaylist to have been built by preparePlaylist.
     */
    private void startOfflineDownload(final BaseItem baseItem, final boolean isPlaylist) {
        new CustomThread() {
            @Override
            protected void doInBackground() {
                PlaylistDao.getInstance().addOfflinePlaylist();
                for (PlaylistItem item : mPlaylist.getItems()) {

                    PlaylistItem playlistItem = item.clone();
                    if ((StoreDao.getInstance().getItemDownloadStatus(playlistItem.getItemId()) != DownloadStatus.DOWNLOADED)
                            && (PlaylistDao.getInstance().getItemDownloadStatus(playlistItem.getItemId()) != DownloadStatus.DOWNLOADED)) {
                        // Make the item ready for download queue otherwise let his status as it is.
                        if (UseType.isOfflineAble(playlistItem.getUseTypes())) {
                            playlistItem.setPlayListId("00000000-0000-0000-0000-000000000000");
                            playlistItem.setItemType(2);
                            playlistItem.setSynced(true);
                            playlistItem.setItemOrder(0);
                            playlistItem.setDownloadStatus(DownloadStatus.QUEUED);
                            // Add the item to the playlist table
                            PlaylistDao.getInstance().addPlaylistItem(playlistItem);
                            // Rows for the same item id still at NORMAL are also moved to QUEUED,
                            // and the offline downloader is told, so its views show the queued
                            // state.
                            PlaylistDao.getInstance()
                                    .updatePlaylistItem(
                                            "download_status=" + DownloadStatus.QUEUED.id
                                            , "item_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(playlistItem.getItemId())) + " AND download_status="
                                                    + DownloadStatus.NORMAL.id);

                            OfflineDownloader.getInstance().updateDownloadStatus(playlistItem.getItemId(), ListenOfflineStatus.QUEUED);
                        }
                    }
                }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                // The download service starts after queueing finishes, so it finds the queued
                // rows.
                Intent intent = new Intent(activity, DownloadManagerService.class);
                activity.startService(intent);
            }
        }.start();
    }

    /**
     * Reapplies the scroll view's current offset with a smooth scroll and can force a redraw. The
     * composer click posts it so the scroll position holds when the screen is shown again.
     */
    static class ScrollPositionHandler implements Runnable {

        private ScrollView scrollView;
        private boolean forceInvalidate;

        ScrollPositionHandler(ScrollView scrollView, boolean forceInvalidate) {
            this.scrollView = scrollView;
            this.forceInvalidate = forceInvalidate;
        }

        @Override
        public void run() {
            int scrollY = scrollView.getScrollY();
            scrollView.smoothScrollTo(0, scrollY);
            if (forceInvalidate) {
                scrollView.invalidate();
            }
        }
    }

    public boolean isRingtoneEnabled(GroupInfo groupInfo) {
        // Returns false for every group, so the ringtone button stays hidden after a fetch.
        return false;
    }

    /**
     * Saves the playlist image locally, then records the playlist as followed with its title,
     * translations, image and item count. The last update time and duration come from the first
     * loaded group when one exists. The entry is stored unsynced with status ADD for the sync
     * layer.
     */
    private void addFollowPlaylist() {
        PlaylistImage.getInstance().createImage(mItem.getImageURL(), 4);

        FollowItem followItem = new FollowItem();

        followItem.setFollowId(mItem.getId());
        followItem.setFollowType(ItemType.PLAYLIST);
        followItem.setFollowImage(mItem.getImageURL());
        followItem.setTranslationMap(mItem.getTitleMap());
        followItem.setItemCount(mItem.getItemsCount());
        followItem.setNewUpdate(false);
        followItem.setTranslation(mItem.getTitle());
        if (groupFragmentViewModel.getGroupInfo() != null &&
                groupFragmentViewModel.getGroupInfo().getGroupCategoriesList().getGroupList() != null &&
                !groupFragmentViewModel.getGroupInfo().getGroupCategoriesList().getGroupList().isEmpty() && groupFragmentViewModel.getGroupInfo().getGroupCategoriesList().getGroupList().get(0) != null) {
            followItem.setLastUpdateTime(groupFragmentViewModel.getGroupInfo().getGroupCategoriesList().getGroupList().get(0).getLastUpdateTime());
            followItem.setDuration(groupFragmentViewModel.getGroupInfo().getGroupCategoriesList().getGroupList().get(0).getDuration());
        }

        followItem.setSynced(false);
        followItem.setUpdateStatus(UpdateStatus.ADD);

        FollowDao.getInstance().addFollowList(followItem);
    }

    /**
     * The playlist dialog callbacks are required by PlaylistDialogCallBack and do nothing on this
     * screen.
     */
    @Override
    public void onAddToExistPlaylist(BaseItem baseItem, String addListId) {
    }

    @Override
    public void onCreateNewPlaylist(BaseItem baseItem, String listName, boolean isShuffled, boolean playNow) {
    }

    @Override
    public void onCancelDialog(int dialogType) {
    }
}
