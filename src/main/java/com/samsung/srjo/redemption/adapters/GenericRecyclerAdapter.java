/*
 * Binds the items of one ItemsGroup into RecyclerView rows and cards. For each position it picks a
 * view type from the group's item type, the layout mode, the item's class and the stream layout
 * type, and one construct method per kind fills the holder. Thumb sizes and a rounded placeholder
 * are computed from the group and reused by every image load, which goes through the Picasso
 * client directly, from a local file, or through the image cropper URL. Taps and long taps lead to
 * bottom-sheet playback in HomeDistributorActivity, to ItemOptionHelper menus, to purchase or
 * download handling, or back to the StreamLayoutActions callback. Download state is refreshed by
 * swapping in the download manager's verified group, and appendData grows the list page by page
 * after dropping a trailing loading item.
 */
package com.samsung.srjo.redemption.adapters;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.RequestCreator;
import com.google.android.b.l.w;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.HomeDistributorActivity;
import com.samsung.srjo.redemption.dao.FollowDao;
import com.samsung.srjo.redemption.dao.PlaylistDao;
import com.samsung.srjo.redemption.dao.StoreDao;
import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.enums.HorizontalAlignment;
import com.samsung.srjo.redemption.enums.ImageQuality;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.LayoutMode;
import com.samsung.srjo.redemption.enums.ListenOfflineStatus;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.enums.MusicItemType;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.enums.StreamLayoutType;
import com.samsung.srjo.redemption.enums.TextPosition;
import com.samsung.srjo.redemption.enums.VerticalAlignment;
import com.samsung.srjo.redemption.iap.TransactionsManager;
import com.samsung.srjo.redemption.interfaces.PlaylistImageViewCallBack;
import com.samsung.srjo.redemption.interfaces.StreamLayoutActions;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.model.LibraryAttribute;
import com.samsung.srjo.redemption.model.LibraryItem;
import com.samsung.srjo.redemption.model.MagazineItem;
import com.samsung.srjo.redemption.model.MusicItem;
import com.samsung.srjo.redemption.model.NullItem;
import com.samsung.srjo.redemption.model.PlayingOptionsBuilder;
import com.samsung.srjo.redemption.model.RingtoneItem;
import com.samsung.srjo.redemption.model.UseType;
import com.samsung.srjo.redemption.services.MusicPlaybackService;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.ContentPreviewManager;
import com.samsung.srjo.redemption.utilities.DialogHelper;
import com.samsung.srjo.redemption.utilities.FollowHandler;
import com.samsung.srjo.redemption.utilities.ItemOptionHelper;
import com.samsung.srjo.redemption.utilities.PermissionsManager;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.SamDownloadManager;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.redemption.utilities.StreamLayoutManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.AnimationUtils;
import com.samsung.srjo.redemption.utilities.ui.CircularTransformation;
import com.samsung.srjo.redemption.utilities.ui.DrawableManager;
import com.samsung.srjo.redemption.utilities.ui.ResourcesCache;
import com.samsung.srjo.redemption.utilities.ui.TopRoundedCornerTransform;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.redemption.view.PlaylistImage;
import com.samsung.srjo.redemption.wrappers.GenericRecyclerViewHolder;
import com.samsung.srjo.redemption.wrappers.LoadingViewHolder;
import com.samsung.srjo.view.civ.CircularImageView;
import com.samsung.srjo.view.civ.MediaPlayerUtils;
import com.samsung.srjo.view.civ.OfflineDownloader;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends AbstractGenericRecyclerAdapter and uses inherited members such as lastCheckedPosition,
 * isActionButton, onContainerViewClick, groupItemActionOnClick, showGroupOptionMenu and
 * playlistItemActionOnClick. It supplies getContext, getItemGroup, isDynamicPlaylist and
 * playStopSample as overrides for them.
 */
public class GenericRecyclerAdapter extends AbstractGenericRecyclerAdapter {

    /**
     * View type codes are returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder. Of the two negative codes, -1 marks a slot with no layout to choose and -2
     * marks the paging spinner; only the choice type is public.
     */
    public static final int VIEW_TYPE_ITEM_CHOICE = 3;
    private static final int VIEW_TYPE_CURATOR_CARD = 6;
    private static final int VIEW_TYPE_CURATOR_LIST = 7;
    private static final int VIEW_TYPE_GENERIC = 8;
    private static final int VIEW_TYPE_GROUP = 1;
    private static final int VIEW_TYPE_ITEM = 2;
    private static final int VIEW_TYPE_LIBRARY = 4;
    private static final int VIEW_TYPE_NONE = -1;
    private static final int VIEW_TYPE_PROGRESS = -2;
    private static final int VIEW_TYPE_SIMPLE_ITEM = 5;
    /**
     * Holds one FollowHandler per curator id, filled in the constructor and in appendData for
     * CURATOR groups. The follow button looks up its handler here at tap time, so an id without a
     * handler makes the tap do nothing, and a duplicate id keeps only the last handler put.
     */
    private final Map<String, FollowHandler> followHandlerMap = new HashMap<>();
    private final int circularImageSize;
    /**
     * Pixel size of 2dp, used as the unit for derived sizes. For example, 27 units give the 54dp
     * compact row, 8 units the 16dp insets and 4 units the 8dp generic title padding.
     */
    private final int padding2DP;
    /**
     * Not final: verifyDownloadStatusForItemsGroup replaces it with the group the download manager
     * returns. Code must therefore read it through this field and not keep an older reference.
     */
    private ItemsGroup itemsGroup;
    /**
     * Starts as UNSET, so the constructor's calculateCardSpecs sizes thumbs for UNSET. After
     * setStreamLayoutType, calculateCardSpecs has to run again before thumb sizes follow the new
     * type.
     */
    private StreamLayoutType streamLayoutType = StreamLayoutType.UNSET;
    private Context mContext;
    private Resources mResources;
    /**
     * One-shot highlight target. constructItem flashes the row with this id and then resets it to
     * empty, so only the first bind after setSelectedItemId animates.
     */
    private String selectedItemId = "";
    private RecyclerView recyclerView;
    /**
     * Thumb width and height in pixels, set by calculateCardSpecs. They feed thumb layout params,
     * cropper URL sizes and placeholder bounds.
     */
    private int thumbWidth = 0;
    private int thumbHeight = 0;
    /**
     * Shared placeholder and error drawable for rectangular thumbs. createPlaceHolderRect rebuilds
     * it each time card specs are recalculated.
     */
    private Drawable mPlaceHolderRect = null;
    private StreamLayoutActions mCallBack;
    /**
     * True only for a subscribed user viewing an audio group or a playlist. In constructItem it
     * decides whether tapping the round image plays the full item or a sample; in
     * constructGroupItem it keeps purchase-attribute items off the menu tag.
     */
    private boolean isMusicAllAccessEnabled;
    private boolean hideComposerTitle; // hides the composer name under the title
    /**
     * Set by setGroupPlaylist. Combined with the GROUP stream layout, it makes menus and playback
     * use a clone of the group retyped as PLAYLIST.
     */
    private boolean isGroupPlaylist = false;
    /**
     * Computed in verifyDownloadStatusInternal, and only for AUDIO groups. While it is false, the
     * action button of an album-only item sends the purchase_group event instead of running
     * handleActionButton.
     */
    private boolean isAlbumPurchased;
    private boolean showingMagazineComposerInGroupStyle = false; // Used to determine if we have to show MAG in composer style
    /**
     * Read from Redemption when the adapter is created and passed to colour lookups, FollowHandler
     * instances and new holders. setPreferredStoreType affects only later binds and holders, not
     * follow handlers that already exist.
     */
    private StoreType preferredStoreType = Redemption.getInstance().getStoreType();
    private RecyclerView.LayoutManager layoutManager;

    public GenericRecyclerAdapter(Context context, ItemsGroup itemsGroup, StreamLayoutActions callback) {
        this.itemsGroup = itemsGroup;
        mContext = context;
        mCallBack = callback;

        mResources = mContext.getResources();
        padding2DP = mResources.getDimensionPixelSize(R.dimen.general_2_dp);
        // mResources is assigned just above because calculateCardSpecs ends in
        // createPlaceHolderRect, which builds its BitmapDrawable from it.
        checkSubscriptionState();
        calculateCardSpecs(streamLayoutType);
        circularImageSize = mContext.getResources().getDimensionPixelSize(R.dimen.circular_image_size);
        // Writes a static field of Utilities, so the value is shared by every adapter instance and
        // any other reader.
        Utilities.serverMediaPath = Redemption.getInstance().getMediaPath() + "sample/";

        // Runs the non-task verification: purchase state for AUDIO groups and a replacement
        // itemsGroup. No notifyItemChanged calls are made, because nothing is bound yet.
        verifyDownloadStatusInternal();
        determineShowingViewInComposerStyle();
        // Curator groups get a FollowHandler for every item up front, so a follow tap never has to
        // create one. Later pages get theirs in appendData.
        if (itemsGroup.getItemTypeEnum() == ItemType.CURATOR) {
            List<BaseItem> items = itemsGroup.getItems();
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    followHandlerMap.put(items.get(i).getId(), new FollowHandler(context, items.get(i), ItemType.CURATOR, preferredStoreType));
                }
            }

        }
    }

    /**
     * Can be called again after the subscription changes. It only updates the flag, so rows show
     * the new state on their next bind.
     */
    public void checkSubscriptionState() {
        isMusicAllAccessEnabled = Redemption.getInstance().isSubscribed() &&
                (itemsGroup.getMediaType() == MediaType.AUDIO || itemsGroup.getItemTypeEnum() == ItemType.PLAYLIST);

    }

    /**
     * Caps the count at the group's declared items count when that is positive and smaller than
     * the loaded list. A limit of 10 with 25 loaded items gives 10; a limit of 0 or of 30 gives
     * all 25.
     */
    @Override
    public int getItemCount() {
        int limitItemsCount = itemsGroup.getItemsCount();
        int itemsSize = itemsGroup.getItems().size();
        if (limitItemsCount > 0 && limitItemsCount < itemsSize) {
            return limitItemsCount;
        } else {
            return itemsSize;
        }
    }

    /**
     * Has no bounds check. Positions come from RecyclerView, which keeps them below getItemCount.
     */
    private BaseItem getItem(int position) {
        return itemsGroup.getItems().get(position);
    }

    /**
     * Uses holderGeneric.getAdapterPosition() instead of the position argument, and the click
     * listener reads it again at tap time. A row that moved after binding therefore reports its
     * current index.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holderGeneric, int position) {
        // Progress rows are LoadingViewHolder instances with nothing to fill. The cast to
        // GenericRecyclerViewHolder below is only valid after this return.
        if (getItemViewType(holderGeneric.getAdapterPosition()) == VIEW_TYPE_PROGRESS) {
            return;
        }
        final BaseItem item = getItem(holderGeneric.getAdapterPosition());
        final GenericRecyclerViewHolder holder = (GenericRecyclerViewHolder) holderGeneric;

        if (holder.getTitle() != null) {
            // The store-type colour is passed to validateExplicitContentSymbol, which returns the
            // title text. RTL layouts force right gravity; other binds leave the title's gravity
            // as it was.
            int colorType = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A87, preferredStoreType);
            holder.getTitle().setText(UIUtils.validateExplicitContentSymbol(item, colorType));

            if (UIUtils.isLayoutDirectionRTL()) {
                holder.getTitle().setGravity(Gravity.RIGHT);
            }
        }
        // Picks the subtitle: playlist groups show a formatted items count, ringtones their length
        // as mm:ss or hh:mm:ss, and every other item its composer name.
        if (!isHideComposerTitle() && holder.getSubTitle() != null) {

            if (itemsGroup.getItemTypeEnum() == ItemType.PLAYLIST) {
                String value = Utilities.StringFormatter.applyNewNumberFormatter(mContext, item.getItemsCount(), StoreType.MUSIC, ItemType.ITEM);
                holder.getSubTitle().setText(value);
            } else if (item.getMediaType() == MediaType.RINGTONE) {
                holder.getSubTitle().setText(Utilities.getFormattedLength(((RingtoneItem) item).getLength(), "%02d:%02d", "%02d:%02d:%02d"));
            } else {
                holder.getSubTitle().setText(item.getComposerName());
            }

        }
        // Applies whenever hideComposerTitle is set, regardless of which text was chosen above.
        if (isHideComposerTitle()) {
            holder.getSubTitle().setVisibility(View.GONE);
        }
        // In list mode, a subscriber sees non-streamable items at half alpha. The else branch
        // resets alpha to 1, so a recycled holder loses the dimming from an earlier item.
        if (itemsGroup.getItemTypeEnum() != ItemType.CURATOR) {
            if (holder.getTitle() != null && Redemption.getInstance().isSubscribed()
                    && !UseType.isStreamAble(item) && itemsGroup.getLayoutModeEnum() == LayoutMode.LIST) {
                holder.getTitle().setAlpha(0.5f);

            } else {
                holder.getTitle().setAlpha(1.0f);
            }

        }
        holder.getContainerView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // VIEW_TYPE_NONE is -1, the same value as RecyclerView.NO_POSITION. The tap is
                // ignored once the holder no longer has an adapter position.
                if(holderGeneric.getAdapterPosition() == VIEW_TYPE_NONE){
                    return;
                }
                onContainerViewClick(item, holder, streamLayoutType, holderGeneric.getAdapterPosition(), mCallBack, isGroupPlaylist);
            }
        });

        // Dispatch order matters. Generic groups and dynamic playlists are handled before the view
        // type is checked, and a mock item in any other group is filled by constructGroupItem
        // whatever its view type.
        if (itemsGroup.getItemTypeEnum() == ItemType.GENERIC) {
            constructGenericItem(item, holder, holderGeneric.getAdapterPosition());
        } else if (isDynamicPlaylist()) {
            constructPlaylistItem(item, holder, holderGeneric.getAdapterPosition());
        } else if (getItemViewType(holderGeneric.getAdapterPosition()) == VIEW_TYPE_GROUP ||
                item.isMockItem()) {
            // The flag tells constructGroupItem whether this group is the library album list, by
            // comparing the group id with a string resource.
            constructGroupItem(item, holder, holderGeneric.getAdapterPosition(), mContext.getString(R.string.library_album_id).equals(itemsGroup.getId()));
            // Composer groups, and magazine or ringtone GROUP groups shown in composer style, get
            // the title-only composer layout applied on top of the group card.
            if (itemsGroup.getItemTypeEnum() == ItemType.COMPOSER || showingMagazineComposerInGroupStyle) {
                constructComposerItem(holder);
            }
        } else if (getItemViewType(holderGeneric.getAdapterPosition()) == VIEW_TYPE_ITEM) {
            constructItem(item, holder, holderGeneric.getAdapterPosition());
        } else if (getItemViewType(holderGeneric.getAdapterPosition()) == VIEW_TYPE_LIBRARY) {
            constructItem(item, holder, holderGeneric.getAdapterPosition());
        } else if (getItemViewType(holderGeneric.getAdapterPosition()) == VIEW_TYPE_ITEM_CHOICE) {
            constructSingleChoiceItem(item, holder, holderGeneric.getAdapterPosition());

        } else if (getItemViewType(holderGeneric.getAdapterPosition()) == VIEW_TYPE_SIMPLE_ITEM) {
            constructSimpleItem(holder, holderGeneric.getAdapterPosition());
        } else if (getItemViewType(holderGeneric.getAdapterPosition()) == VIEW_TYPE_CURATOR_CARD ||
                getItemViewType(holderGeneric.getAdapterPosition()) == VIEW_TYPE_CURATOR_LIST) {
            constructCuratorItem(item, holder, holderGeneric.getAdapterPosition());
        }

        // Buttons that isActionButton rejects get the overflow icon and an accent background. This
        // runs after every construct method, so this styling overrides what they set.
        if (holder.getActionButton() != null && !isActionButton(holder.getActionButton())) {
            holder.getActionButton().setSecondaryDrawable(R.drawable.ic_overflow);
            UIUtils.setButtonBackground(holder.getActionButton(), ColorType.ACCENT_COLOR_A0, preferredStoreType, false, 0);
        }

    }

    /**
     * ITEM, NONE, LIBRARY and SIMPLE_ITEM all keep the default generic_list_item layout. The
     * progress type returns a LoadingViewHolder without inflating anything.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = R.layout.generic_list_item;
        if (viewType == VIEW_TYPE_GROUP) {
            layout = R.layout.generic_horizontal_item_v2;

        } else if (viewType == VIEW_TYPE_ITEM) {
            //Do nothing, here for explicit define
        } else if (viewType == VIEW_TYPE_ITEM_CHOICE) {
            layout = R.layout.generic_list_select_item;
        } else if (viewType == VIEW_TYPE_NONE || viewType == VIEW_TYPE_LIBRARY || viewType == VIEW_TYPE_SIMPLE_ITEM) {
            //Do nothing, here for explicit define
        } else if (viewType == VIEW_TYPE_PROGRESS) {
            ProgressBar loading = StreamLayoutManager.drawLoadingView(parent.getContext());
            return new LoadingViewHolder(loading);
        } else if (viewType == VIEW_TYPE_CURATOR_CARD) {
            layout = R.layout.item_curator_card;
        } else if (viewType == VIEW_TYPE_CURATOR_LIST) {
            layout = R.layout.item_curator_list;
        } else if (viewType == VIEW_TYPE_GENERIC) {
            layout = R.layout.generic_item;
        } else {
            layout = 0;
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        // With composer titles hidden, item and simple rows become 27 units of 2dp, which is 54dp.
        // This takes precedence over the fixed simple-row height in the next branch.
        if (hideComposerTitle && (viewType == VIEW_TYPE_ITEM || viewType == VIEW_TYPE_SIMPLE_ITEM)) {
            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.height = padding2DP * 27;
            v.setLayoutParams(params);
        } else if (viewType == VIEW_TYPE_SIMPLE_ITEM) {
            // a simple list is measured at 56dp a row (StreamLayoutManager.getProperHeight)
            v.getLayoutParams().height = parent.getResources().getDimensionPixelSize(R.dimen.general_56_dp);
        }
        GenericRecyclerViewHolder holder = new GenericRecyclerViewHolder(v, viewType, preferredStoreType);

        // Group cards, generic items and dynamic playlists get thumbs sized by calculateCardSpecs
        // at creation. A later size change reaches only new holders, unless a bind step resizes
        // the thumb as constructPlaylistItem does.
        if (viewType == VIEW_TYPE_GROUP ||
                itemsGroup.getItemTypeEnum() == ItemType.GENERIC ||
                isDynamicPlaylist()) {
            ViewGroup.LayoutParams layoutParams = holder.getThumb().getLayoutParams();
            layoutParams.height = thumbHeight;
            layoutParams.width = thumbWidth;
            holder.getThumb().setLayoutParams(layoutParams);
            if (viewType == VIEW_TYPE_GROUP) {
                // The card is as wide as its thumb, the column width the grid is laid out with.
                v.getLayoutParams().width = thumbWidth;
            }
        }
        return holder;
    }

    /**
     * Checks run in order and the first match wins. The order is: null item; a progress NullItem
     * outside PAGE groups; curator groups by layout mode; the LIST_CHOICE and SIMPLE_LIST modes;
     * the GENERIC type; group-like types and magazine or ringtone items; music items outside the
     * library; NullItems in ITEM or PAGE groups; then any library item.
     */
    @Override
    public int getItemViewType(int position) {

        BaseItem item = getItem(position);
        if (item == null) {
            return VIEW_TYPE_NONE;
        }
        ItemType itemType = itemsGroup.getItemTypeEnum();
        LayoutMode layoutModeEnum = itemsGroup.getLayoutModeEnum();


        boolean isNullItem = item instanceof NullItem;
        // In PAGE groups a NullItem is never the spinner. It falls through to the GROUP branch
        // further down.
        if (isNullItem && itemType != ItemType.PAGE) {
            if (((NullItem) getItem(position)).isProgressLoadingItem()) {
                return VIEW_TYPE_PROGRESS;
            }
        }
        if (itemType == ItemType.CURATOR) {
            if (layoutModeEnum == LayoutMode.LIST) {
                return VIEW_TYPE_CURATOR_LIST;
            }
            return VIEW_TYPE_CURATOR_CARD;
        }

        if (layoutModeEnum == LayoutMode.LIST_CHOICE) {
            return VIEW_TYPE_ITEM_CHOICE;
        } else if (layoutModeEnum == LayoutMode.SIMPLE_LIST) {
            return VIEW_TYPE_SIMPLE_ITEM;
        } else if (itemType == ItemType.GENERIC) {
            return VIEW_TYPE_GENERIC;
        } else if (itemType == ItemType.GROUP || itemType == ItemType.COMPOSER ||
                 item instanceof MagazineItem ||
                 item instanceof RingtoneItem ||
                itemType == ItemType.PLAYLIST || itemType == ItemType.SINGLE_PAGE) {
            return VIEW_TYPE_GROUP;
        } else if (itemType == ItemType.ITEM && item instanceof MusicItem && streamLayoutType != StreamLayoutType.LIBRARY) {
            return VIEW_TYPE_ITEM;
        } else if (itemType == ItemType.ITEM && isNullItem) {
            return VIEW_TYPE_GROUP;
        } else if (itemType == ItemType.PAGE && isNullItem) {
            return VIEW_TYPE_GROUP;
        } else if (streamLayoutType == StreamLayoutType.LIBRARY) {
            return VIEW_TYPE_LIBRARY;
        } else {
            return VIEW_TYPE_NONE;
        }
    }

    /**
     * Works on a clone, so retyping the group to PLAYLIST or GROUP never changes the adapter's own
     * group. The base item is read from the clone at the given position. The options added depend
     * on streamability and on which library list the group id matches, and the method always
     * returns true, so the long press counts as consumed.
     */
    private boolean showItemOptionMenu(BaseItem item, int position) {
        ItemsGroup itemGroup = itemsGroup.clone();
        if (streamLayoutType == StreamLayoutType.GROUP) {
            itemGroup.setItemTypeEnum(isGroupPlaylist ? ItemType.PLAYLIST : ItemType.GROUP);
        }
        ItemOptionHelper helper = ItemOptionHelper.getInstance(mContext);
        helper.setItemGroup(itemGroup).setBaseItem(itemGroup.getItems().get(position))
                .setItemPosition(position).setStreamLayoutType(streamLayoutType).setHeaderType(2)
                .isPlaylistGroup(isGroupPlaylist);
        if (UseType.isStreamAble(item)) {
            helper.addItemOption(1).addItemOption(2).addItemOption(5);
        }
        helper.addItemOption(25).addItemOption(26);
        // The group id decides extra options: the recently played list gets option 27, and the
        // all-songs and offline-songs lists get 29. Option 39 is added for all-songs items not yet
        // on the device and for every purchased-songs item.
        if (!TextUtils.isEmpty(itemGroup.getId()) && itemGroup.getId().equals(mContext.getString(R.string.recently_played_music_id))) {
            helper.addItemOption(27);
        } else if (!TextUtils.isEmpty(itemGroup.getId()) &&
                (itemGroup.getId().equals(mContext.getString(R.string.library_song_all)) || itemGroup.getId().equals(mContext.getString(R.string.library_song_offline)))) {
            helper.addItemOption(29);
        }
        if (!TextUtils.isEmpty(itemGroup.getId()) && itemGroup.getId().equals(mContext.getString(R.string.library_song_all)) &&
                OfflineDownloader.getInstance().getDownloadStatus(item.getId()) != ListenOfflineStatus.ON_DEVICE) {
            helper.addItemOption(39);
        }
        if (!TextUtils.isEmpty(itemGroup.getId()) && itemGroup.getId().equals(mContext.getString(R.string.library_song_purchased))) {
            helper.addItemOption(39);
        }
        helper.addItemOption(3);
        helper.addItemOption(37);
        helper.addItemOption(42);
        helper.show();
        return true;
    }

    /**
     * Takes one of three routes. A downloaded item plays in the bottom sheet, through a
     * PLAYLIST-typed clone when this is a group playlist. With storage write permission,
     * handleActionButton runs unless the item is album-only in an unpurchased album, in which case
     * the callback gets purchase_group. Without the permission, it is requested first.
     */
    private void preHandleActionButton(final BaseItem item, final int position, final GenericRecyclerViewHolder holder) {
        if (item.getDownloadStatus() == DownloadStatus.DOWNLOADED) {
            ItemsGroup itemGroup = null;
            if (streamLayoutType == StreamLayoutType.GROUP && isGroupPlaylist) {
                itemGroup = itemsGroup.clone();
                itemGroup.setItemTypeEnum(ItemType.PLAYLIST);
            }
            PlayingOptionsBuilder options = new PlayingOptionsBuilder().itemsGroup(itemGroup != null
                    ? itemGroup : itemsGroup).setSelectedItem(position).setStreamLayoutType(streamLayoutType);
            ((HomeDistributorActivity) mContext).handleBottomSheetPlayer(options);

        } else if (PermissionsManager.isGranted(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (isAlbumPurchased || !UseType.isAlbumOnly(item)) {
                handleActionButton(item, position, holder);
            } else {
                mCallBack.onItemClick(itemsGroup, position, "purchase_group");
            }

        } else {
            // When permission is granted, the callback calls handleActionButton. When it is
            // denied, DialogHelper dialog type 7 appears only if
            // shouldShowRequestPermissionRationale returns false, as Android does after the user
            // chose not to be asked again.
            PermissionsManager.requestPermission((Activity) mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionsManager.PermissionsCallback() {
                @Override
                public void OnRequestPermissionResult(boolean isPermissionGranted) {
                    if (isPermissionGranted) {
                        handleActionButton(item, position, holder);
                    } else if (!ActivityCompat.shouldShowRequestPermissionRationale((AppCompatActivity) getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        DialogHelper.getInstance(getContext()).setDialogType(7).show();
                    }
                }
            });
        }
    }

    /**
     * Works from the library record the download manager keeps for the item. A running download is
     * cancelled, and a missing record hands the button to the IAP manager's setButtonAction. A
     * stored file that exists is played in the library player for music, or opened with a viewer
     * intent otherwise.
     */
    private void handleActionButton(BaseItem item, int position, GenericRecyclerViewHolder holder) {
        LibraryItem libItem = Redemption.getInstance().getDownloadManager().getItem(item);

        if (Utilities.isRunningStatus(libItem, item, ItemType.ITEM)) {
            Redemption.getInstance().getDownloadManager().cancelItemDownload(item);
        } else if (libItem == null) {
            Redemption.getInstance().getIAPManager().setButtonAction(item, ItemType.ITEM, holder.getActionButton(), (AppCompatActivity) mContext, true, null);
        } else {
            if (Utilities.FileUtils.checkFileExistence(libItem.getLocalStoredURL())) {
                if (libItem.getStoreType() == StoreType.MUSIC) {
                    PlayingOptionsBuilder options = new PlayingOptionsBuilder()
                            .itemsGroup(itemsGroup.clone())
                            .setSelectedItem(position);
                    ((HomeDistributorActivity) mContext).handleBottomSheetPlayerForLibrary(options);
                } else {
                    // startActivity throws ActivityNotFoundException when no app can handle the
                    // view intent. The catch turns that into a toast.
                    try {
                        Intent viewIntent = Utilities.getMediaViewIntent(mContext, libItem, false);

                        if (viewIntent != null) {
                            mContext.startActivity(viewIntent);
                        }
                    } catch (ActivityNotFoundException e) {
                        UIUtils.showToast(mContext, R.string.activity_not_found_toast);
                    }
                }
            } else {
                // The stored status is reset to NORMAL and saved before the IAP manager takes
                // over, so the database no longer reports a download whose file is gone.
                libItem.setDownloadStatus(DownloadStatus.NORMAL);
                StoreDao.getInstance().updateLibraryItem(libItem);
                Redemption.getInstance().getIAPManager().setButtonAction(item, ItemType.ITEM, holder.getActionButton(), (AppCompatActivity) mContext, true, null);
            }
        }
    }

    /**
     * Counts the items in the last grid row, using the column count for LIST mode. With 3 columns,
     * 10 items leave 1, while 9 items give a full row of 3 rather than 0.
     */
    private int getLastRowCount() {
        int columns = UIUtils.getNumberOfColumns(mContext, LayoutMode.LIST, streamLayoutType);
        if (getItemCount() % columns == 0) {
            return columns;
        } else {
            return getItemCount() % columns;
        }
    }

    /**
     * In portrait, the title's parent gets 32dp side margins (2dp × 2 × 8) and a 48dp height, with
     * the title filling it and centred vertically. Landscape keeps the group layout. The subtitle
     * is always hidden, and the action button is hidden when isActionButton accepts it.
     */
    private void constructComposerItem(GenericRecyclerViewHolder holder) {
        if (UIUtils.isLandscape()) {
            //nothing
        } else {
            LinearLayout.LayoutParams cardParams = (LinearLayout.LayoutParams)
                    ((LinearLayout) holder.getTitle().getParent()).getLayoutParams();
            cardParams.setMargins(padding2DP * 2 * 8, 0, padding2DP * 2 * 8, 0);
            cardParams.height = mResources.getDimensionPixelSize(R.dimen.general_48_dp);
            ((LinearLayout) holder.getTitle().getParent()).setLayoutParams(cardParams);

            LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) holder.getTitle().getLayoutParams();
            titleParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
            holder.getTitle().setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
            holder.getTitle().setLayoutParams(titleParams);
        }
        holder.getSubTitle().setVisibility(View.GONE);
        if (isActionButton(holder.getActionButton())) {
            holder.getActionButton().setVisibility(View.GONE);
        }
    }

    /**
     * Mock items keep their slot but are made INVISIBLE, which still takes up layout space. In
     * HORIZONTAL_CARD mode binding stops there.
     */
    private void constructGroupItem(final BaseItem item, final GenericRecyclerViewHolder holder, final int position, boolean isAlbum) {
        // PAGE groups are shown as 48dp title-only entries: content height, a full-height title
        // centred vertically, and, further down, no action button and no listeners.
        if (itemsGroup.getItemTypeEnum() == ItemType.PAGE) {
            ViewGroup.LayoutParams layoutParams = holder.getContentContainer().getLayoutParams();
            layoutParams.height = UIUtils.convertDpToPixel(holder.getContainerView().getContext().getResources(), 48);

            LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) holder.getTitle().getLayoutParams();
            titleParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
            holder.getTitle().setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            holder.getTitle().setLayoutParams(titleParams);
        }

        if (item.isMockItem()) {
            holder.getThumb().setImageDrawable(mPlaceHolderRect);
            holder.getContainerView().setVisibility(View.INVISIBLE);
            if (itemsGroup.getLayoutModeEnum() == LayoutMode.HORIZONTAL_CARD) {
                return;
            }

        } else {
            holder.getContainerView().setVisibility(View.VISIBLE);
        }
        String coverUrl = item.getImageURL();

        // Magazines outside ITEM groups use the cover URL, with &crop=true appended in the MORE
        // and SEARCH layouts. Magazines inside ITEM groups use the magazine cover and show the
        // group name as subtitle.
        if (item.getMediaType() == MediaType.MAGAZINE) {
            if (itemsGroup.getItemTypeEnum() != ItemType.ITEM) {
                coverUrl = item.getCoverURL();
                if (streamLayoutType == StreamLayoutType.MORE || streamLayoutType == StreamLayoutType.SEARCH) {
                    coverUrl += "&crop=true";
                }
            } else {
                coverUrl = ((MagazineItem) item).getMagazineCoverURL();
                if (holder.getSubTitle() != null) {
                    holder.getSubTitle().setText(item.getGroupName());
                }
            }
        }

        // Reset to visible on every bind, because the branch below and constructComposerItem can
        // hide it.
        holder.getActionButton().setVisibility(View.VISIBLE);

        // Stores 1 or 2 under R.id.action_button, and the first matching rule wins. PAGE entries
        // hide the button. Library music items other than ringtones, purchase-attribute items
        // without all access, and downloaded items or composers in the library get 2; everything
        // else gets 1.
        if (itemsGroup.getItemTypeEnum() == ItemType.PAGE) {
            holder.getActionButton().setVisibility(View.GONE);
        } else if (streamLayoutType == StreamLayoutType.LIBRARY && item instanceof MusicItem && !(item instanceof RingtoneItem)) {
            holder.getActionButton().setTag(R.id.action_button, 2);

        } else if (!isMusicAllAccessEnabled && LibraryAttribute.isPurchaseAttribute(item.getLibraryAttribute())) {
            holder.getActionButton().setTag(R.id.action_button, 2);

        } else if (streamLayoutType == StreamLayoutType.LIBRARY &&
                (item.getDownloadStatus() == DownloadStatus.DOWNLOADED
                        || itemsGroup.getItemTypeEnum() == ItemType.COMPOSER)) {
            holder.getActionButton().setTag(R.id.action_button, 2);
        } else {
            holder.getActionButton().setTag(R.id.action_button, 1);
        }

        RequestCreator picassoCreator = null;
        // Library composer cards use the composer image. An absolute URL loads directly; otherwise
        // the locally generated playlist image for the cover is used when that file exists. If
        // neither applies, picassoCreator stays null and the general path below runs.
        if (streamLayoutType == StreamLayoutType.LIBRARY && itemsGroup.getItemTypeEnum() == ItemType.COMPOSER) {
            if (!TextUtils.isEmpty(Uri.parse(item.getComposerImgURL()).getScheme())) {
                picassoCreator = Redemption.getInstance().getPicassoClient().load(item.getComposerImgURL());

            } else {
                if (TextUtils.isEmpty(coverUrl)) {
                    coverUrl = item.getCoverURL();
                }
                File file = PlaylistImage.getInstance().getImagePath(coverUrl);
                if (file != null && file.exists()) {
                    picassoCreator = Redemption.getInstance().getPicassoClient().load(file);
                }
            }
        }
        // A cover without a URI scheme is formatted into the cropper URL at thumb size with very
        // low quality metadata, and an empty cover falls back to the item's image URL the same
        // way. For example, covers/a.jpg becomes a thumbWidth × thumbHeight cropper URL, while an
        // https URL is loaded unchanged.
        if (picassoCreator == null) {
            if (!TextUtils.isEmpty(coverUrl) && TextUtils.isEmpty(Uri.parse(coverUrl).getScheme())) {
                String urlString = String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL,
                        thumbWidth, thumbHeight, coverUrl);
                coverUrl = Utilities.appendImageMetaData(urlString, ImageQuality.VERY_VERY_LOW);
            }
            if (TextUtils.isEmpty(coverUrl)) {
                String urlString = String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL,
                        thumbWidth, thumbHeight, item.getImageURL());
                coverUrl = Utilities.appendImageMetaData(urlString, ImageQuality.VERY_VERY_LOW);
            }
            picassoCreator = Redemption.getInstance().getPicassoClient().load(coverUrl);
        }
        // The rounded placeholder doubles as the error image. The 2-unit top-corner transform
        // matches the shape the placeholder was built with.
        picassoCreator.error(mPlaceHolderRect)
                .placeholder(mPlaceHolderRect)
                .transform(new TopRoundedCornerTransform(2))
                .into(holder.getThumb());

        // PAGE entries get neither the long-press menu nor action button handling.
        if (itemsGroup.getItemTypeEnum() != ItemType.PAGE) {

            if (isActionButton(holder.getActionButton())) {
                UIUtils.setButtonBackground(holder.getActionButton(), ColorType.ACCENT_COLOR_A0, preferredStoreType);
                UIUtils.syncButtonStatus(holder.getActionButton(), item, itemsGroup.getItemTypeEnum(), streamLayoutType, isAlbum);
            }
            holder.getContainerView().setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    showGroupOptionMenu(item, position, streamLayoutType);
                    return true;
                }
            });
            holder.getActionButton().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // A non-action button opens the group option menu. An action button runs the
                    // shared group action, with the album flag recomputed at tap time.
                    if (!isActionButton(holder.getActionButton())) {
                        showGroupOptionMenu(item, position, streamLayoutType);
                    } else {

                        groupItemActionOnClick(item, position, holder, mContext.getString(R.string.library_album_id).equals(itemsGroup.getId()), streamLayoutType, mCallBack, isGroupPlaylist);
                    }
                }
            });

        }
    }

    /**
     * Rows of the single-choice list: a round image, and a radio button checked only at the
     * position stored in lastCheckedPosition.
     */
    private void constructSingleChoiceItem(final BaseItem item, final GenericRecyclerViewHolder holder, final int position) {
        CircularImageView circularImageView = holder.getCircularImageView();

        String coverUrl = item.getImageURL();
        if (TextUtils.isEmpty(coverUrl)) {
            circularImageView.setImageDrawable(ResourcesCache.getInstance(mContext).getCircularPlaceHolder());
        } else {
            // A locally generated playlist image is used whenever getImagePath returns a file.
            // Otherwise a check on the parsed URI chooses between loading coverUrl as a local File
            // and sending it through the cropper at circularImageSize.
            File file = PlaylistImage.getInstance().getImagePath(item.getImageURL());
            if (file != null) {
                Redemption.getInstance().getPicassoClient().load(file)
                        .placeholder(ResourcesCache.getInstance(mContext).getCircularPlaceHolder())
                        .transform(new CircularTransformation(circularImageSize))
                        .into(circularImageView);
            } else {
                RequestCreator crator;
                if (w.a(Uri.parse(coverUrl))) {
                    crator = Redemption.getInstance().getPicassoClient().load(new File(coverUrl));
                } else {
                    String urlString = String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL,
                            circularImageSize, circularImageSize, coverUrl);
                    coverUrl = Utilities.appendImageMetaData(urlString, ImageQuality.VERY_VERY_LOW);
                    crator = Redemption.getInstance().getPicassoClient().load(coverUrl);
                }

                crator.placeholder(ResourcesCache.getInstance(mContext).getCircularPlaceHolder())
                        .transform(new CircularTransformation(circularImageSize))
                        .into(circularImageView);

            }
        }
        holder.getSubTitle().setText(item.getComposerName());
        // setChecked runs on every bind, so a recycled holder drops a check it showed for another
        // position.
        holder.getRadioButton().setChecked(lastCheckedPosition == position ? true : false);
    }

    /**
     * Curator cards and list rows show a round avatar sized from the thumb, a follower-count
     * subtitle and a follow toggle. Mock items are hidden the same way as group cards.
     */
    private void constructCuratorItem(final BaseItem item, final GenericRecyclerViewHolder holder, final int position) {
        if (item.isMockItem()) {
            holder.getThumb().setImageDrawable(mPlaceHolderRect);
            holder.getContainerView().setVisibility(View.INVISIBLE);
            if (itemsGroup.getLayoutModeEnum() == LayoutMode.HORIZONTAL_CARD) {
                return;
            }

        } else {
            holder.getContainerView().setVisibility(View.VISIBLE);
        }

        CircularImageView circularImageView = holder.getCircularImageView();
        TextView title = holder.getTitle();
        TextView subTitle = holder.getSubTitle();
        final Button followBtn = holder.getFollowButton();
        String coverUrl = item.getImageURL();
        // The avatar is the thumb height less 8 units of 2dp in HORIZONTAL_CARD and LIST modes;
        // for example, a 120px thumb with 4px units gives 120 − 32 = 88px. Other modes use the
        // full thumb height.
        int size = thumbHeight;
        if (itemsGroup.getLayoutModeEnum() == LayoutMode.HORIZONTAL_CARD) {
            size = thumbHeight - padding2DP * 8;
        } else if (itemsGroup.getLayoutModeEnum() == LayoutMode.LIST) {
            size = thumbHeight - padding2DP * 8;
        }
        circularImageView.getLayoutParams().width = size;
        circularImageView.getLayoutParams().height = size;
        circularImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentPreviewManager.startCuratorFragment((AppCompatActivity) getContext(), item);
            }
        });

        // Without an image URL, the round placeholder is shown. An absolute cover URL loads
        // directly; otherwise the image URL goes through the cropper at avatar size.
        if (TextUtils.isEmpty(coverUrl)) {
            circularImageView.setImageDrawable(ResourcesCache.getInstance(mContext).getCircularPlaceHolder());
        } else if (!TextUtils.isEmpty(item.getCoverURL()) && !TextUtils.isEmpty(Uri.parse(item.getCoverURL()).getScheme())) {
            Redemption.getInstance().getPicassoClient().load(item.getCoverURL())
                    .placeholder(ResourcesCache.getInstance(mContext).getCircularPlaceHolder())
                    .transform(new CircularTransformation(size))
                    .into(circularImageView);
        } else {
            String urlString = String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL,
                    size, size, coverUrl);
            coverUrl = Utilities.appendImageMetaData(urlString, ImageQuality.VERY_VERY_LOW);
            Redemption.getInstance().getPicassoClient().load(coverUrl)
                    .placeholder(ResourcesCache.getInstance(mContext).getCircularPlaceHolder())
                    .transform(new CircularTransformation(size))
                    .into(circularImageView);
        }
        title.setTextColor(Redemption.getInstance().getColorLoader()
                .getColorID(ColorType.DEFAULT_COLOR_A87));
        subTitle.setTextColor(Redemption.getInstance().getColorLoader()
                .getColorID(ColorType.DEFAULT_COLOR_A54));
        // The subtitle is the formatted count plus the plural follower word. With zero followers
        // it is hidden.
        if (item.getFollowerCount() > 0) {
            subTitle.setText(Utilities.getFormattedCount(item.getFollowerCount()) + " "
                    + getContext().getResources().getQuantityString(R.plurals.follower, item.getFollowerCount()));
            subTitle.setVisibility(View.VISIBLE);
        } else {
            subTitle.setVisibility(View.GONE);
        }

        // In cards, the title and subtitle are kept no wider than the avatar.
        if (itemsGroup.getLayoutModeEnum() == LayoutMode.HORIZONTAL_CARD) {
            title.setMaxWidth(size);
            subTitle.setMaxWidth(size);
        }

        // The button state is read from the follow table on every bind. A tap then sets it from
        // the value FollowHandler.start returns.
        UIUtils.handleFollowButton(followBtn, FollowDao.getInstance().isItemFollowed(item.getId(), ItemType.CURATOR), preferredStoreType);
        holder.getFollowButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FollowHandler handler = followHandlerMap.get(item.getId());
                if (handler != null) {
                    UIUtils.handleFollowButton(followBtn, handler.start(), preferredStoreType);
                }
            }
        });

        holder.getContainerView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before the curator screen opens, an absolute cover URL is cleared on the shared
                // item object. Later binds of this item then take the cropper path instead of the
                // direct load.
                if (!TextUtils.isEmpty(item.getCoverURL()) && !TextUtils.isEmpty(Uri.parse(item.getCoverURL()).getScheme())) {
                    item.setCoverURL(null);
                }
                ContentPreviewManager.startCuratorFragment((AppCompatActivity) getContext(), item);
            }
        });

    }

    /**
     * Fills song-style rows: round artwork, tap-to-play behaviour, action button look and tag,
     * now-playing colours, the selection flash, the last-row separator, and the long-press and
     * button listeners.
     */
    private void constructItem(final BaseItem item, final GenericRecyclerViewHolder holder, final int position) {
        final String sampleUrl = Utilities.constructSampleLink(item);

        CircularImageView circularImageView = holder.getCircularImageView();

        String coverUrl = item.getImageURL();
        ListenOfflineStatus downloadStatus = OfflineDownloader.getInstance().getDownloadStatus(item.getId());

        if (TextUtils.isEmpty(coverUrl)) {
            circularImageView.setImageDrawable(ResourcesCache.getInstance(mContext).getCircularPlaceHolder());
        } else {
            File file = PlaylistImage.getInstance().getImagePath(item.getImageURL());
            // When offline and a local image file exists, that file is used. Otherwise an absolute
            // cover URL loads directly, and any other image URL goes through the cropper at
            // circularImageSize.
            if (!Utilities.isConnected() && file != null) {
                Redemption.getInstance().getPicassoClient().load(file)
                        .error(ResourcesCache.getInstance(mContext).getCircularPlaceHolder())
                        .transform(new CircularTransformation(circularImageSize))
                        .into(circularImageView);
            } else if (!TextUtils.isEmpty(item.getCoverURL())
                    && !TextUtils.isEmpty(Uri.parse(item.getCoverURL()).getScheme())) {
                Redemption.getInstance().getPicassoClient().load(item.getCoverURL())
                        .placeholder(ResourcesCache.getInstance(mContext).getCircularPlaceHolder())
                        .transform(new CircularTransformation(circularImageSize))
                        .into(circularImageView);
            } else {
                String urlString = String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL,
                        circularImageSize, circularImageSize, coverUrl);
                coverUrl = Utilities.appendImageMetaData(urlString, ImageQuality.VERY_VERY_LOW);
                Redemption.getInstance().getPicassoClient().load(coverUrl)
                        .placeholder(ResourcesCache.getInstance(mContext).getCircularPlaceHolder())
                        .transform(new CircularTransformation(circularImageSize))
                        .into(circularImageView);
            }

        }

        // With all access enabled the item is played in the app, otherwise its sample is played.
        if (isMusicAllAccessEnabled && UseType.isStreamAble(item)) {
            circularImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    PlayingOptionsBuilder options = new PlayingOptionsBuilder()
                            .itemsGroup(itemsGroup)
                            .setSelectedItem(position)
                            .setStreamLayoutType(streamLayoutType);
                    // The click origin is set only on the non-playlist path.
                    if (streamLayoutType != StreamLayoutType.GROUP || !isGroupPlaylist) {
                        options.setClickOrigin(itemsGroup.getItemTypeEnum());
                    } else {
                        // Here a clone of the adapter's group is retyped to PLAYLIST, so later
                        // binds and menus keep the original item type.
                        ItemsGroup playlistGroup = itemsGroup.clone();
                        playlistGroup.setItemTypeEnum(ItemType.PLAYLIST);
                        options.itemsGroup(playlistGroup);
                    }
                    ((HomeDistributorActivity) mContext).handleBottomSheetPlayer(options);
                }
            });

            // Passes resource 0 for the second image. In the sample branch, MediaPlayerUtils
            // instead syncs the image with the play and stop drawables.
            circularImageView.setSecondImageResource(0);
        } else {
            // syncView receives the sample URL and whether the item is downloaded. A tap toggles
            // the sample through playStopSample.
            MediaPlayerUtils.getInstance(new int[]{R.drawable.ic_play, R.drawable.ic_stop})
                    .syncView(circularImageView, sampleUrl, item.getDownloadStatus() == DownloadStatus.DOWNLOADED);
            circularImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    playStopSample((CircularImageView) view, item, sampleUrl);
                }
            });
        }

        // Album-only items not yet bought, downloaded or queued get an outlined button: background
        // colour with an accent border. All other items get a filled accent background.
        if (showItemAsAlbumOnly(item)) {
            int backgroundColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.BACKGROUND_COLOR_A0, preferredStoreType);
            int borderColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, preferredStoreType);
            UIUtils.setButtonBackground(holder.getActionButton(), backgroundColor, borderColor, false, 0);
        } else {
            UIUtils.setButtonBackground(holder.getActionButton(), ColorType.ACCENT_COLOR_A0, preferredStoreType, false, 0);
        }
        holder.getActionButton().setVisibility(View.VISIBLE);
        // A purchase item that is downloading or queued keeps tag 1 and has its progress synced.
        // Otherwise, tag 1 goes to purchased or unsubscribed items still NORMAL offline, and to
        // non-streamable items. A downloading item only has its status synced, and the rest get
        // tag 2.
        if (LibraryAttribute.isPurchaseAttribute(item.getLibraryAttribute()) &&
                (SamDownloadManager.getInstance().getItemDownloadStatus(item) == DownloadStatus.DOWNLOADING ||
                        SamDownloadManager.getInstance().getItemDownloadStatus(item) == DownloadStatus.QUEUED)) {
            holder.getActionButton().setTag(R.id.action_button, 1);
            UIUtils.syncButtonStatus(holder.getActionButton(), item, itemsGroup.getItemTypeEnum());

        } else {
            boolean isPurchased = TransactionsManager.INSTANCE.isPurchased(item, ItemType.ITEM);
            if ((downloadStatus == ListenOfflineStatus.NORMAL && isPurchased)
                    || (!Redemption.getInstance().isSubscribed() && downloadStatus == ListenOfflineStatus.NORMAL)
                    || (!UseType.isStreamAble(item))) {
                holder.getActionButton().setTag(R.id.action_button, 1);
                UIUtils.syncButtonStatus(holder.getActionButton(), item, itemsGroup.getItemTypeEnum(), streamLayoutType);
            } else if (item.getDownloadStatus() == DownloadStatus.DOWNLOADING) {
                UIUtils.syncButtonStatus(holder.getActionButton(), item, itemsGroup.getItemTypeEnum(), streamLayoutType);
            } else {
                holder.getActionButton().setTag(R.id.action_button, 2);
            }
        }
        // While MusicPlaybackService is running, the item it holds is drawn in the accent colour
        // unless a sample is playing; every other row uses the default colours. The title is
        // rebuilt with the same colour for its explicit symbol.
        if (MusicPlaybackService.sMusicService != null) {
            BaseItem musicServiceItem = MusicPlaybackService.sMusicService.getItem();
            if (musicServiceItem != null && musicServiceItem.equals(item)
                    && !MusicPlaybackService.isPlayingSampleItem()) {
                int color = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0);

                holder.getTitle().setText(UIUtils.validateExplicitContentSymbol(item, color));
                holder.getTitle().setTextColor(color);
                holder.getSubTitle().setTextColor(Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0));
            } else {
                int color = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A87);
                holder.getTitle().setText(UIUtils.validateExplicitContentSymbol(item, color));
                holder.getTitle().setTextColor(color);
                holder.getSubTitle().setTextColor(Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A54));
            }
        }

        // The matching row flashes the card selector colour through a 300 ms ARGB animation. The
        // id is cleared so a later rebind does not flash again.
        if (!TextUtils.isEmpty(item.getId()) && item.getId().equals(selectedItemId)) {
            selectedItemId = "";
            holder.getContainerView().setBackgroundColor(UIUtils.getCardSelectorColor());
            AnimationUtils.animateArgbEvaluatorWithDelay(holder.getContainerView(), 300);
        }

        // Hides the separator for positions in the last grid row. With 10 items in 3 columns only
        // position 9 loses it; with 9 items, positions 6 to 8 do.
        if ((getItemCount() - getLastRowCount()) < position + 1 && (position + 1) <= getItemCount()) {
            holder.getItemSeparator().setVisibility(View.GONE);
        } else {
            holder.getItemSeparator().setVisibility(View.VISIBLE);
        }

        holder.getContainerView().setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // The menu is allowed for subscribers, for downloaded items, and for rows of the
                // recently played or library songs lists. Otherwise the long press returns false
                // and is not consumed.
                boolean isAllowedOption = Redemption.getInstance().isSubscribed() ||
                        item.getDownloadStatus() == DownloadStatus.DOWNLOADED;
                isAllowedOption |= !TextUtils.isEmpty(itemsGroup.getId()) &&
                        (itemsGroup.getId().equals(mContext.getString(R.string.recently_played_music_id)) ||
                                itemsGroup.getId().equals(mContext.getString(R.string.library_song_id)));

                if (isAllowedOption) {
                    return showItemOptionMenu(item, position);
                }
                return false;
            }
        });
        holder.getActionButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A null tag does nothing. Tag 1 goes through preHandleActionButton, and any other
                // value opens the item option menu.
                if (holder.getActionButton().getTag(R.id.action_button) != null) {
                    if (((int) holder.getActionButton().getTag(R.id.action_button)) == 1) {
                        preHandleActionButton(item, position, holder);
                    } else {
                        showItemOptionMenu(item, position);
                    }
                }
            }
        });

    }

    /**
     * Simple rows show only a title: 56dp high, 18dp text, a 4dp start margin, and a separator
     * inset 16dp on both sides. The last separator is INVISIBLE rather than GONE, so the last row
     * keeps the separator's space.
     */
    private void constructSimpleItem(GenericRecyclerViewHolder holder, int position) {
        holder.getContainerView().getLayoutParams().height = mResources.getDimensionPixelOffset(R.dimen.general_56_dp);
        holder.getTitle().setTextSize(TypedValue.COMPLEX_UNIT_PX, mResources.getDimension(R.dimen.general_18_dp));

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.getTitle().getLayoutParams();
        params.setMarginStart(padding2DP * 2);
        holder.getTitle().setLayoutParams(params);

        ViewGroup.MarginLayoutParams separatorParams = (ViewGroup.MarginLayoutParams) holder.getItemSeparator().getLayoutParams();
        separatorParams.setMarginStart(padding2DP * 8);
        separatorParams.setMarginEnd(padding2DP * 8);
        holder.getItemSeparator().setLayoutParams(separatorParams);

        holder.getCircularImageView().setVisibility(View.GONE);
        holder.getSubTitle().setVisibility(View.GONE);
        holder.getActionButton().setVisibility(View.GONE);
        holder.getItemSeparator().setVisibility(position == getItemCount() - 1 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Fills playlist cards for dynamic and library playlist groups. On every bind, a PlaylistDao
     * lookup by the item's id tells user playlists (non-null result) from the others. That result
     * changes the long-press options, the artwork source and whether the action button shows.
     */
    private void constructPlaylistItem(final BaseItem item, final GenericRecyclerViewHolder holder, final int position) {
        Log.d("GenericRecyclerAdapter", "constructPlaylistItem() called with: " + "item = [" + item + "], holder = [" + holder + "], position = [" + position + "]");
        final ItemsGroup itemOptionGroup = PlaylistDao.getInstance().getPlaylistGroupInfo("playlist_id=?", new String[]{itemsGroup.getItems().get(position).getId()});
        // Set thumb size
        ViewGroup.LayoutParams layoutParams = holder.getThumb().getLayoutParams();
        // Set on bind as well as in onCreateViewHolder, so holders created before a
        // calculateCardSpecs change still get the current size.
        layoutParams.height = thumbHeight;
        layoutParams.width = thumbWidth;
        holder.getThumb().setLayoutParams(layoutParams);

        if (item.isMockItem()) {
            holder.getThumb().setImageDrawable(mPlaceHolderRect);
            holder.getContainerView().setVisibility(View.INVISIBLE);
            if (itemsGroup.getLayoutModeEnum() == LayoutMode.HORIZONTAL_CARD) {
                return;
            }
        } else {
            holder.getContainerView().setVisibility(View.VISIBLE);
        }

        holder.getContainerView().setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // The menu shows for music items other than ringtones, and for magazines and
                // ringtones only in the library layout. For other items the long press is not
                // consumed.
                if (((item instanceof MusicItem && !(item instanceof RingtoneItem)) ||
                        (item instanceof MagazineItem && streamLayoutType == StreamLayoutType.LIBRARY)) ||
                        (item instanceof RingtoneItem && streamLayoutType == StreamLayoutType.LIBRARY)) {
                    ItemOptionHelper helper = ItemOptionHelper.getInstance(mContext);
                    helper.setStreamLayoutType(StreamLayoutType.LIBRARY);
                    helper.setHeaderType(0).setTitle(R.string.more_options);
                    if (itemOptionGroup != null) {// User Playlist
                        // The looked-up group is retyped USER_PLAYLIST before being handed to the
                        // helper. Option 31 is skipped for one fixed playlist id, and options 8
                        // and 9 need at least one item in the playlist.
                        itemOptionGroup.setItemTypeEnum(ItemType.USER_PLAYLIST);
                        helper.setItemGroup(itemOptionGroup)
                                .setBaseItem(itemsGroup.getItems().get(position))
                                .setPlayerFetchData(false);
                        if (!itemOptionGroup.getId().equals("00000000-0000-0000-0000-000000000000")) {
                            helper.addItemOption(31);
                        }
                        if (item.getItemsCount() > 0) {
                            helper.addItemOption(8).addItemOption(9);
                        }
                        helper.addItemOption(32);
                        helper.show();
                    } else {
                        // Non-user playlists open the menu on the adapter's own group, with the
                        // position set and player data fetching turned on.
                        helper.setItemGroup(itemsGroup)
                                .setItemPosition(position)
                                .setBaseItem(itemsGroup.getItems().get(position))
                                .setPlayerFetchData(true)
                                .addItemOption(8)
                                .addItemOption(9)
                                .addItemOption(16);
                        helper.show();

                    }
                    return true;
                }
                return false;
            }
        });
        // The placeholder is set before any async load, so a recycled holder never shows the
        // previous playlist's art.
        holder.getThumb().setImageDrawable(mPlaceHolderRect);
        if (itemOptionGroup != null) {
            if (TextUtils.isEmpty(item.getCoverURL())) {
                // The thumb's tag records the playlist id it was bound for, and the callback
                // paints the bitmap only when the id it reports equals that tag. If the holder is
                // rebound to playlist B before A's image arrives, A's bitmap is dropped.
                holder.getThumb().setTag(R.id.action_button, item.getId());
                PlaylistImage.getInstance().createImage(item.getId(), new PlaylistImageViewCallBack() {
                    @Override
                    public void onSuccess(Bitmap bm, int playlistSize, String imgreceivedUrl) {
                        if (bm == null) {
                            return;
                        }
                        Object thumbImgId = holder.getThumb().getTag(R.id.action_button);
                        if (thumbImgId == null) {
                            return;
                        }

                        String imgTempUrl = thumbImgId.toString();
                        if (!TextUtils.isEmpty(imgTempUrl) && !TextUtils.isEmpty(imgreceivedUrl) && imgTempUrl.equals(imgreceivedUrl)) {
                            holder.getThumb().setImageBitmap(bm);
                        }
                    }

                    @Override
                    public void onError(Bitmap bm, int playlistSize, String imgreceivedUrl) {
                        holder.getThumb().setImageDrawable(mPlaceHolderRect);
                    }
                });

            } else {
                RequestCreator crator = null;
                // A cover with a URI scheme loads as a URL; any other cover string is loaded as a
                // local file path.
                if (!TextUtils.isEmpty(Uri.parse(item.getCoverURL()).getScheme())) {
                    crator = Redemption.getInstance().getPicassoClient().load(item.getCoverURL());
                } else {
                    crator = Redemption.getInstance().getPicassoClient().load(new File(item.getCoverURL()));
                }

                if (crator != null) {
                    crator.error(mPlaceHolderRect)
                            .error(mPlaceHolderRect)
                            .placeholder(mPlaceHolderRect)
                            .transform(new TopRoundedCornerTransform(2))
                            .into(holder.getThumb());
                }
            }
        } else {
            RequestCreator crator = null;
            // A non-user playlist without a cover loads its image URL through the cropper at thumb
            // size. It also calls createImage with that image URL and 4.
            if (TextUtils.isEmpty(item.getCoverURL())) {
                String urlString = String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL,
                        thumbWidth, thumbHeight, item.getImageURL());
                urlString = Utilities.appendImageMetaData(urlString, ImageQuality.VERY_VERY_LOW);
                crator = Redemption.getInstance().getPicassoClient().load(urlString);
                PlaylistImage.getInstance().createImage(item.getImageURL(), 4);
            } else {
                if (!TextUtils.isEmpty(Uri.parse(item.getCoverURL()).getScheme())) {
                    crator = Redemption.getInstance().getPicassoClient().load(item.getCoverURL());
                } else {
                    crator = Redemption.getInstance().getPicassoClient().load(new File(item.getCoverURL()));
                }
            }

            if (crator != null) {
                crator.error(mPlaceHolderRect)
                        .placeholder(mPlaceHolderRect)
                        .transform(new TopRoundedCornerTransform(2))
                        .into(holder.getThumb());
            }
        }

        // The price view shows the item's duration as mm:ss or hh:mm:ss in the A54 colour, on both
        // branches.
        holder.getTitle().setLines(1);
        holder.getPriceView().setVisibility(View.VISIBLE);
        if (item instanceof MusicItem && ((MusicItem) item).getLastUpdateTime() > 0) {
            holder.getPriceView().setTextColor(Redemption.getInstance().getColorLoader()
                    .getColorID(ColorType.DEFAULT_COLOR_A54));
            holder.getPriceView().setText(Utilities.getFormattedLength(String.valueOf(item.getDuration()), "%02d:%02d", "%02d:%02d:%02d"));
        } else {
            holder.getPriceView().setTextColor(Redemption.getInstance().getColorLoader()
                    .getColorID(ColorType.DEFAULT_COLOR_A54));
            holder.getPriceView().setText(Utilities.getFormattedLength(String.valueOf(item.getDuration()), "%02d:%02d", "%02d:%02d:%02d"));
        }
        // The button shows for non-user playlists and for user playlists with at least one item.
        // Tag 1 is set either way; the play icon, background and listener are set only when the
        // button is visible.
        int actionButtonVisibility = itemOptionGroup == null || item.getItemsCount() > 0 ? View.VISIBLE : View.GONE;
        holder.getActionButton().setVisibility(actionButtonVisibility);

        holder.getActionButton().setTag(R.id.action_button, 1);
        if (actionButtonVisibility == View.VISIBLE) {
            UIUtils.setButtonBackground(holder.getActionButton(), ColorType.ACCENT_COLOR_A0, preferredStoreType, false, 0);
            holder.getActionButton().setSecondaryDrawable(R.drawable.ic_play_arrow);
            holder.getActionButton().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    playlistItemActionOnClick(item, position, streamLayoutType, mCallBack);
                }
            });
        }
    }

    /**
     * Generic cards load the image cropped to thumbWidth × thumbHeight, then place the title by
     * the group's text position and alignments.
     */
    private void constructGenericItem(final BaseItem item, final GenericRecyclerViewHolder holder, final int position) {
        if (item.isMockItem()) {
            holder.getThumb().setImageDrawable(mPlaceHolderRect);
            holder.getContainerView().setVisibility(View.INVISIBLE);
            if (itemsGroup.getLayoutModeEnum() == LayoutMode.HORIZONTAL_CARD) {
                return;
            }
        } else {
            holder.getContainerView().setVisibility(View.VISIBLE);
        }
        holder.getThumb().setImageDrawable(mPlaceHolderRect);
        String urlString = String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL,
                thumbWidth, thumbHeight, item.getImageURL());
        urlString = Utilities.appendImageMetaData(urlString, ImageQuality.VERY_VERY_LOW);
        Redemption.getInstance().getPicassoClient().load(urlString)
                .error(mPlaceHolderRect)
                .placeholder(mPlaceHolderRect)
                .transform(new TopRoundedCornerTransform(2))
                .into(holder.getThumb());


        // Gives the single-line title 8dp of padding (4 units of 2dp) on every side.
        int padding = padding2DP * 4;
        holder.getTitle().setLines(1);
        holder.getTitle().setPadding(padding, padding, padding, padding);
        RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(thumbWidth, thumbHeight);
        // INNER lays the title over the thumb at the same size, with combined vertical and
        // horizontal gravity. For OUTER: TOP puts a full-width title above the image; MIDDLE with
        // START puts it before the image, with MIDDLE gives it the thumb's size, and with END puts
        // it after the image; BOTTOM puts it below the image.
        if (!TextUtils.isEmpty(item.getDisplayName())) {
            int gravity = 0;
            if (itemsGroup.getTextPosition() == TextPosition.INNER) {
                RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(thumbWidth, thumbHeight);
                gravity = (itemsGroup.getVerticalAlignment().verticalAlignmentToGravity() |
                        itemsGroup.getHorizontalAlignment().horizontalAlignmentToGravity());
                holder.getTitle().setLayoutParams(textParams);
                holder.getThumb().setLayoutParams(imageLayoutParams);
            } else if (itemsGroup.getTextPosition() == TextPosition.OUTER) {
                if (itemsGroup.getVerticalAlignment() == VerticalAlignment.TOP) {
                    RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(thumbWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    textParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    gravity = itemsGroup.getHorizontalAlignment().horizontalAlignmentToGravity();
                    holder.getTitle().setLayoutParams(textParams);
                    imageLayoutParams.addRule(RelativeLayout.BELOW, holder.getTitle().getId());
                    holder.getThumb().setLayoutParams(imageLayoutParams);
                } else if (itemsGroup.getVerticalAlignment() == VerticalAlignment.MIDDLE) {
                    RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    if (itemsGroup.getHorizontalAlignment() == HorizontalAlignment.START) {
                        textParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                        textParams.addRule(RelativeLayout.CENTER_VERTICAL);
                        holder.getTitle().setLayoutParams(textParams);
                        imageLayoutParams.addRule(RelativeLayout.END_OF, holder.getTitle().getId());
                        holder.getThumb().setLayoutParams(imageLayoutParams);
                    } else if (itemsGroup.getHorizontalAlignment() == HorizontalAlignment.MIDDLE) {
                        RelativeLayout.LayoutParams textParams2 = new RelativeLayout.LayoutParams(thumbWidth, thumbHeight);
                        holder.getTitle().setLayoutParams(textParams2);
                        gravity = Gravity.CENTER;
                    } else if (itemsGroup.getHorizontalAlignment() == HorizontalAlignment.END) {
                        imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                        holder.getThumb().setLayoutParams(imageLayoutParams);
                        textParams.addRule(RelativeLayout.CENTER_VERTICAL);
                        textParams.addRule(RelativeLayout.END_OF, holder.getThumb().getId());
                        holder.getTitle().setLayoutParams(textParams);
                    }
                } else if (itemsGroup.getVerticalAlignment() == VerticalAlignment.BOTTOM) {
                    imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    holder.getThumb().setLayoutParams(imageLayoutParams);
                    RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(thumbWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    textParams.addRule(RelativeLayout.BELOW, holder.getThumb().getId());
                    gravity = itemsGroup.getHorizontalAlignment().horizontalAlignmentToGravity();
                    holder.getThumb().setLayoutParams(imageLayoutParams);
                    holder.getTitle().setLayoutParams(textParams);
                }
            }
            // gravity is still 0 in the MIDDLE START and MIDDLE END cases, and when the text
            // position is neither INNER nor OUTER.
            holder.getTitle().setGravity(gravity);
            holder.getTitle().setText(item.getDisplayName());
            holder.getTitle().setVisibility(View.VISIBLE);
        } else {
            holder.getTitle().setVisibility(View.GONE);
        }
    }

    /**
     * Handles the tap only for ringtones, items not downloaded, or a sample already running for
     * this URL. A downloaded non-ringtone with no sample running returns false. Before the toggle,
     * a service not on a sample item has its media player offset saved to preferences and is
     * paused.
     */
    @Override
    protected boolean playStopSample(CircularImageView circularImageView, BaseItem item, String url) {
        if ((item instanceof RingtoneItem) || item.getDownloadStatus() != DownloadStatus.DOWNLOADED ||
                MediaPlayerUtils.getInstance().isRunning(url)) {
            // The local sample file path is derived from the title followed by the id.
            String filePath = Utilities.getSampleFilePath(item.getTitle() + item.getId());
            if (MusicPlaybackService.sMusicService != null && !
                    MusicPlaybackService.isPlayingOrPausedSampleItem()) {
                if (MusicPlaybackService.sMusicService.getMediaPlayer() != null) {
                    SamPreferencesManager.getInstance().setLongForKey("extra_current_progress",
                            MusicPlaybackService.sMusicService.getMediaPlayer().getTimeOffset(), true);
                }
                MusicPlaybackService.sMusicService.pause(false, true);
            }
            MediaPlayerUtils.getInstance(mContext, circularImageView,
                    new int[]{R.drawable.ic_play, R.drawable.ic_stop})
                    .playStopUri(item, url, filePath, MusicItemType.SAMPLE);

            return true;
        }
        return false;
    }

    /**
     * The non-task form, used by the constructor.
     */
    public void verifyDownloadStatusInternal() {
        verifyDownloadStatusInternal(false);
    }

    /**
     * AUDIO groups first refresh isAlbumPurchased through a throwaway MusicItem carrying the
     * group's id and items count. The non-task call then only replaces itemsGroup. The task call
     * also requests a redraw for every counted position whose download status changed, and for
     * every ringtone or magazine item.
     */
    public void verifyDownloadStatusInternal(boolean isTaskCall) {

        if (itemsGroup.getMediaType() == MediaType.AUDIO) {
            BaseItem item = new MusicItem();
            item.setId(itemsGroup.getId());
            item.setItemsCount(itemsGroup.getItemsCount());

            isAlbumPurchased = TransactionsManager.INSTANCE.isPurchased((item), ItemType.GROUP);
        }

        if (!isTaskCall) {
            verifyDownloadStatusForItemsGroup(false);
            return;
        }

        if (itemsGroup == null) {
            return;
        }
        verifyDownloadStatusForItemsGroup(true);
        int size = getItemCount();
        for (int i = 0; i < size; i++) {
            BaseItem item = getItem(i);
            if (item != null && (item.isDownloadStatusChanged() || item.getMediaType() == MediaType.RINGTONE || item.getMediaType() == MediaType.MAGAZINE)) {
                try {
                    // notifyItemChanged throws IllegalStateException while the RecyclerView is
                    // computing a layout or scrolling. Any exception is caught and ignored so the
                    // loop continues.
                    notifyItemChanged(i);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Replaces itemsGroup with the group the download manager returns. Every later read goes
     * through the field.
     */
    private void verifyDownloadStatusForItemsGroup(boolean isTaskCall) {
        itemsGroup = Redemption.getInstance().getDownloadManager().verifyDownloadStatusForItemsGroup(itemsGroup, isTaskCall);
    }

    /**
     * Used by the next constructItem bind of the row with this id.
     */
    public void setSelectedItemId(String selectedItemId) {
        this.selectedItemId = selectedItemId;
    }

    public LayoutMode getAdapterLayoutMode() {
        return itemsGroup.getLayoutModeEnum();
    }

    /**
     * Only stores the type. Thumb sizes stay as computed until calculateCardSpecs runs again.
     */
    public void setStreamLayoutType(StreamLayoutType streamLayoutType) {
        this.streamLayoutType = streamLayoutType;
    }

    public RecyclerView.LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setLayoutManager(RecyclerView.LayoutManager lm) {
        this.layoutManager = lm;
    }

    /**
     * Generic groups take the width for their visible columns and divide it by the height ratio;
     * 300px at ratio 1.5 gives 200px. Other groups start square: FLIP_GRID gives 300 / 1.6666666 =
     * 180, and an ITEM group whose first item is a magazine gives 300 × 1.28 = 384. The
     * placeholder is rebuilt last because it depends on these sizes.
     */
    public void calculateCardSpecs(StreamLayoutType streamLayoutType) {
        if (itemsGroup.getItemTypeEnum() == ItemType.GENERIC) {
            thumbWidth = UIUtils.getItemWidthBasedOnLayoutMode(mContext, itemsGroup.getLayoutModeEnum(), streamLayoutType, itemsGroup.getMediaType(),
                    itemsGroup.getItemTypeEnum(), itemsGroup.getVisibleColumns());
            thumbHeight = (int) (thumbWidth / itemsGroup.getHeightRatio());
        } else {
            thumbWidth = UIUtils.getItemWidthBasedOnLayoutMode(mContext, itemsGroup.getLayoutModeEnum(), streamLayoutType, itemsGroup.getMediaType(),
                    itemsGroup.getItemTypeEnum());
            thumbHeight = thumbWidth;

            if (itemsGroup.getLayoutModeEnum() == LayoutMode.FLIP_GRID) {
                thumbHeight = (int) (thumbWidth / 1.6666666f);
            } else if (itemsGroup != null && itemsGroup.getItems() != null && itemsGroup.getItems().size() > 0 &&
                    itemsGroup.getItems().get(0) instanceof MagazineItem && itemsGroup.getItemTypeEnum() == ItemType.ITEM) {
                thumbHeight = (int) (thumbWidth * 1.28f);
            }
        }

        createPlaceHolderRect();
    }

    /**
     * Fills a rectangle with the placeholder colour and rounds its top corners with the same
     * transform the thumbs use. Its bounds are the thumb size.
     */
    private void createPlaceHolderRect() {
        int placeHolderColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.PLACEHOLDER);
        mPlaceHolderRect = new DrawableManager.Builder(0).fillColor(placeHolderColor).build();
        mPlaceHolderRect = new BitmapDrawable(mResources, new TopRoundedCornerTransform(2)
                .transform(UIUtils.drawableToBitmap(mPlaceHolderRect)));
        mPlaceHolderRect.setBounds(0, 0, thumbWidth, thumbHeight);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public ItemsGroup getItemsGroup() {
        return itemsGroup;
    }

    private boolean isHideComposerTitle() {
        return hideComposerTitle;
    }

    /**
     * Read in onCreateViewHolder for row height as well as on bind, so it must be set before
     * holders are created.
     */
    public void setHideComposerTitle(boolean hideComposerTitle) {
        this.hideComposerTitle = hideComposerTitle;
    }

    /**
     * Merges a new page. A trailing progress NullItem is removed first, then the page's items are
     * appended, and curator pages get follow handlers. Returns true only when a loading item was
     * removed and itemGroup is null; an empty current list returns false untouched. No notify
     * method is called here, so the caller refreshes the RecyclerView.
     */
    public boolean appendData(ItemsGroup itemGroup) {
        boolean verifiedLoadingType = false;
        if (itemsGroup == null || itemsGroup.getItems().isEmpty()) {
            return verifiedLoadingType;
        }

        BaseItem lastItem = itemsGroup.getItems().get(itemsGroup.getItems().size() - 1);
        if (lastItem instanceof NullItem) {
            if (((NullItem) lastItem).isProgressLoadingItem()) {
                itemsGroup.getItems().remove(itemsGroup.getItems().size() - 1);
                if (itemGroup == null) {
                    verifiedLoadingType = true;
                }

            }
        }

        if (itemGroup != null) {
            itemsGroup.getItems().addAll(itemGroup.getItems());
            if (itemGroup.getItemTypeEnum() != null && itemGroup.getItemTypeEnum() == ItemType.CURATOR) {
                List<BaseItem> items = itemGroup.getItems();
                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        followHandlerMap.put(items.get(i).getId(), new FollowHandler(getContext(), items.get(i), ItemType.CURATOR, preferredStoreType));
                    }
                }

            }
        }

        return verifiedLoadingType;
    }

    /**
     * True for album-only items that are not purchased, downloaded or queued. constructItem uses
     * it to draw the outlined button.
     */
    private boolean showItemAsAlbumOnly(BaseItem item) {
        if (UseType.isAlbumOnly(item)) {
            if (TransactionsManager.INSTANCE.isPurchased((item), ItemType.ITEM)
                    || item.getDownloadStatus() == DownloadStatus.DOWNLOADED
                    || item.getDownloadStatus() == DownloadStatus.QUEUED) {

                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * True when the group id equals one of five string resources: the dynamic playlist, or the
     * all, offline, created or followed library playlist lists.
     */
    @Override
    protected boolean isDynamicPlaylist() {
        return !TextUtils.isEmpty(itemsGroup.getId()) &&
                (mContext.getString(R.string.dynamic_playlist_id).equals(itemsGroup.getId()) ||
                mContext.getString(R.string.library_playlist_all).equals(itemsGroup.getId()) ||
                mContext.getString(R.string.library_playlist_offline).equals(itemsGroup.getId()) ||
                mContext.getString(R.string.library_playlist_created).equals(itemsGroup.getId()) ||
                mContext.getString(R.string.library_playlist_followed).equals(itemsGroup.getId()));
    }

    /**
     * Reduces to this: the group's item type is GROUP and its media type is MAGAZINE or RINGTONE.
     * The group is read through getItemGroup, which returns the same field.
     */
    private void determineShowingViewInComposerStyle() {
        ItemsGroup itemsGroup = getItemGroup();
        showingMagazineComposerInGroupStyle = (itemsGroup.getMediaType() == MediaType.MAGAZINE
                || itemsGroup.getMediaType() == MediaType.RINGTONE) && (itemsGroup.getItemTypeEnum() == ItemType.GROUP
                || itemsGroup.getMediaType() == MediaType.RINGTONE)
                && itemsGroup.getItemTypeEnum() == ItemType.GROUP;
    }

    @Override
    protected Context getContext() {
        return mContext;
    }

    @Override
    protected ItemsGroup getItemGroup() {
        return itemsGroup;
    }

    public void setPreferredStoreType(StoreType preferredStoreType) {
        this.preferredStoreType = preferredStoreType;
    }

    /**
     * Takes effect on later binds and taps; rows already bound are not redrawn.
     */
    public void setGroupPlaylist(boolean groupPlaylist) {
        isGroupPlaylist = groupPlaylist;
    }
}
