/*
 * Binds an ItemsGroup into a RecyclerView using one of two row layouts, picked by the constructor
 * or initialAdapter call: thumbnail cards with a count and duration line and a play button, or
 * circular-image rows with offline status, an overflow menu and a drag handle. onCreateViewHolder
 * and onBindViewHolder both branch on the single mViewType, so each adapter holds only one kind of
 * row. Several methods share an id-to-index map: the highlight logic, the offline cancel button
 * and getItemPosition read it, and it is rebuilt after every removal or move. Sort mode starts
 * from the overflow menu, which takes a snapshot of the list. setSortEnabledWithNotify(false)
 * later puts that snapshot back.
 */
package com.samsung.srjo.redemption.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.dao.PlaylistDao;
import com.samsung.srjo.redemption.enums.ImageQuality;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.LayoutMode;
import com.samsung.srjo.redemption.enums.ListenOfflineStatus;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.enums.StreamLayoutType;
import com.samsung.srjo.redemption.enums.UpdateStatus;
import com.samsung.srjo.redemption.interfaces.ItemTouchHelperViewHolder;
import com.samsung.srjo.redemption.interfaces.OnStartDragListener;
import com.samsung.srjo.redemption.interfaces.PlayListCallBack;
import com.samsung.srjo.redemption.interfaces.PlaylistImageViewCallBack;
import com.samsung.srjo.redemption.interfaces.SortDeleteModeListener;
import com.samsung.srjo.redemption.interfaces.TouchHelperCallback;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.model.UseType;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.themes.Utils;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.CustomThread;
import com.samsung.srjo.redemption.utilities.ItemOptionHelper;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.CircularTransformation;
import com.samsung.srjo.redemption.utilities.ui.TintDrawable;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.redemption.view.PlaylistImage;
import com.samsung.srjo.view.civ.CircularImageView;
import com.samsung.srjo.view.civ.OfflineDownloader;
import com.samsung.srjo.view.civ.RoundedProgressView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Drag steps from the touch helper arrive through onItemMove, which swaps entries in the live list
 * and re-indexes the position map.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements TouchHelperCallback {
    private final static String TAG = "PlaylistAdapter";
    /**
     * An adapter uses only one of these two values, fixed by init; getItemViewType returns it for
     * every row.
     */
    private static final int VIEW_TYPE_PLAYLIST = 1;
    private static final int VIEW_TYPE_PLAYLIST_ITEM = 2;
    private Context mContext;
    private int mViewType;
    private ItemsGroup mItemsGroup;
    private PlayListCallBack mCallBack;
    /**
     * Both hold the grid column width set by calculateCardSpecs, so card thumbnails are square.
     */
    private int thumbWidth = 0, thumbHeight = 0;
    /**
     * Filled by setThemeColor during init and read by the view holder constructors, so init must
     * run before any holder is created.
     */
    private int defaultColorA87, defaultColorA54, defaultColorA12, defaultColorA06Dark;
    private Drawable tintDrawable;
    private boolean isLibrary = false;
    /**
     * The row whose id equals this value is drawn with the selector background and accent text
     * colors.
     */
    private String mCurrentPlayingItemId;
    /**
     * Maps item id to list index; the row button and the highlight updates use it to find a row
     * without relying on bound positions that have gone stale.
     */
    private Map<String, Integer> mapItemPosition;
    /**
     * Shared by every card's play button and card body, so a tap on any card within 250 ms of the
     * last accepted tap is dropped.
     */
    private long lastClickTime;
    private int accentColor;
    private int defaultColorA12Dark;

    /**
     * Card layout; screen mode is fixed to 1, so init does not fill the position map.
     */
    public PlaylistAdapter(Context context, ItemsGroup itemsGroup, PlayListCallBack mCallBack, String mCurrentPlayingItemId,
                           boolean isLibrary) {
        init(context, itemsGroup, VIEW_TYPE_PLAYLIST, mCallBack, mCurrentPlayingItemId, isLibrary, 1);
    }

    private OnStartDragListener mDragStartListener;
    private SortDeleteModeListener mStartSortModeListener;

    /**
     * Row layout; the drag and sort listeners are stored before init and init never touches them,
     * so later initialAdapter calls keep them.
     */
    public PlaylistAdapter(Context context, ItemsGroup itemsGroup, PlayListCallBack mCallBack, String mCurrentPlayingItemId,
                           boolean isQueue, int screenMode, OnStartDragListener dragListnr, SortDeleteModeListener modeListener) {

        mDragStartListener = dragListnr;
        mStartSortModeListener = modeListener;

        init(context, itemsGroup, VIEW_TYPE_PLAYLIST_ITEM, mCallBack, mCurrentPlayingItemId, isQueue, screenMode);
    }

    /**
     * @description initial function to initial the playlist for audio item.
     */
    public void initialAdapter(Context context, ItemsGroup itemsGroup, PlayListCallBack mCallBack, String mCurrentPlayingItemId,
                               boolean isLibrary) {
        // Runs init again in card mode: the group, flags, colors and map are replaced and sorting
        // is switched off, but this method issues no notify call.
        init(context, itemsGroup, VIEW_TYPE_PLAYLIST, mCallBack, mCurrentPlayingItemId, isLibrary, 1);
    }

    /**
     * @description initial function to initial the playlist and playlist item for audio item
     */
    public void initialAdapter(Context context, ItemsGroup itemsGroup, PlayListCallBack mCallBack, String mCurrentPlayingItemId,
                               boolean isLibrary, int screenMode) {
        // Runs init again in row mode with the given screen mode; the drag and sort listeners from
        // the constructor stay in place.
        init(context, itemsGroup, VIEW_TYPE_PLAYLIST_ITEM, mCallBack, mCurrentPlayingItemId, isLibrary, screenMode);
    }

    /**
     * Shared setup for both layouts; it resets the map and the sort flag, so any sort mode in
     * progress is dropped.
     */
    private void init(Context context, ItemsGroup itemsGroup, int viewType, PlayListCallBack mCallBack, String mCurrentPlayingItemId,
                      boolean isLibrary, int screenMode) {
        this.mItemsGroup = itemsGroup;
        this.mViewType = viewType;
        mContext = context;
        this.mCallBack = mCallBack;
        this.mCurrentPlayingItemId = mCurrentPlayingItemId;
        this.isLibrary = isLibrary;
        mapItemPosition = new HashMap<>();
        circularImageSize = mContext.getResources().getDimensionPixelSize(R.dimen.circular_image_size);
        sortingEnable = false;

        // Must come after isLibrary is assigned, because setThemeColor picks its color source from
        // that flag.
        setThemeColor();
        calculateCardSpecs(context);
        // Built after setThemeColor because it tints with defaultColorA06Dark; it is the
        // placeholder and error image for both layouts.
        tintDrawable = new TintDrawable.Builder(R.drawable.ic_music_note).color(defaultColorA06Dark).build();

        mMode = screenMode;

        // The map is filled only for screen modes 2 and 3 with a non-empty list. A repeated id
        // keeps its last index here: ids [a, b, a] give a→2 and b→1.
        if ((mMode == 3 || mMode == 2) && mItemsGroup != null && mItemsGroup.getItems() != null && !mItemsGroup.getItems().isEmpty()) {
            for (int i = 0; i < mItemsGroup.getItems().size(); i++) {
                mapItemPosition.put(mItemsGroup.getItems().get(i).getId(), i);
            }
        }
    }

    private void setThemeColor() {

        // The accent color always comes from getColorID, whatever isLibrary is.
        accentColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0,StoreType
                .MUSIC);
        //set color based on theme
        defaultColorA12Dark = Redemption.getInstance().getColorLoader().getColorIdByTheme(ColorType.BORDER_LESS,
                StoreType.MUSIC, 2);
        // Library adapters take their colors from getColorID; the others ask getColorIdByTheme for
        // theme 2, as defaultColorA12Dark above does.
        if(isLibrary){
            defaultColorA12 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A12,
                    StoreType.MUSIC);
            defaultColorA87 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A87, StoreType
                    .MUSIC);
            defaultColorA54 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A54, StoreType
                    .MUSIC);
            defaultColorA06Dark =  Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A06, StoreType
                    .MUSIC);
        }else {
            defaultColorA12 = Redemption.getInstance().getColorLoader().getColorIdByTheme(ColorType.DEFAULT_COLOR_A12, StoreType
                    .MUSIC, 2);
            defaultColorA87 = Redemption.getInstance().getColorLoader().getColorIdByTheme(ColorType.DEFAULT_COLOR_A87, StoreType
                    .MUSIC, 2);
            defaultColorA54 = Redemption.getInstance().getColorLoader().getColorIdByTheme(ColorType.DEFAULT_COLOR_A54, StoreType
                    .MUSIC, 2);
            defaultColorA06Dark = Redemption.getInstance().getColorLoader().getColorIdByTheme(ColorType.DEFAULT_COLOR_A06, StoreType
                    .MUSIC, 2);

        }

    }

    @Override
    public int getItemCount() {
        // Reports 0 once the group is null, for example after removeAllItem.
        return mItemsGroup != null ? mItemsGroup.getItems().size() : 0;
    }

    private BaseItem getItem(int position) {
        // Returns null for a position past the end of the list, so callers must handle a null
        // item.
        return (mItemsGroup != null && position < mItemsGroup.getItems().size()) ?
                mItemsGroup.getItems().get(position) : null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The item is looked up by the holder's adapter position, but the position argument is
        // what the click listeners capture.
        BaseItem item = getItem(holder.getAdapterPosition());
        if (mViewType == VIEW_TYPE_PLAYLIST) {
            // The cast matches the holder type because onCreateViewHolder inflates according to
            // the same mViewType.
            constructPlaylistView((PlaylistViewHolder) holder, item, position);
        } else if (mViewType == VIEW_TYPE_PLAYLIST_ITEM) {
            constructPlaylistItemView(((PlaylistItemViewHolder) holder), item, position);
        }
    }

    private void constructPlaylistView(final PlaylistViewHolder holder, final BaseItem item, final int position) {

        Log.d(TAG, "constructPlaylistView() called with: " + "position = [" + position + "]");
        // Forces the thumbnail to the square size set by calculateCardSpecs before any image is
        // loaded into it.
        ViewGroup.LayoutParams params = holder.backgroundImage.getLayoutParams();
        params.width = thumbWidth;
        params.height = thumbHeight;
        // The tag records which item this recycled holder now shows; the image callback below
        // checks it.
        holder.backgroundImage.setTag(item.getId());
        // An empty card gets the tinted note at once and sends no image request.
        if (item.getItemsCount() == 0) {
            holder.backgroundImage.setImageDrawable(tintDrawable);
        } else {
            PlaylistImage.getInstance().createImage(item.getId(), new PlaylistImageViewCallBack() {
                @Override
                public void onSuccess(Bitmap bitmap, int status, final String itemID) {
                    Object boundId = holder.backgroundImage.getTag();
                    // A recycled holder may have been rebound before the bitmap arrives. If the
                    // holder now shows "p2", a result for "p1" fails the endsWith check and is
                    // dropped.
                    if (bitmap != null && boundId != null && itemID.endsWith(boundId.toString())) {
                        holder.backgroundImage.setImageBitmap(bitmap);
                    }
                }

                @Override
                public void onError(Bitmap bitmap, int status, final String itemID) {
                    // The error path sets the placeholder without the tag check, so a late failure
                    // can overwrite a newer row's image.
                    holder.backgroundImage.setImageDrawable(tintDrawable);
                }

            });

        }

        holder.title.setText(UIUtils.validateExplicitContentSymbol(item, -1));
        // The subtitle starts with the formatted item count; the duration is appended after two
        // spaces only when it is not zero.
        String subTitle = Utilities.StringFormatter.applyNewNumberFormatter(mContext, item.getItemsCount(), StoreType.MUSIC, ItemType.ITEM);
        if (item.getDuration() != 0) {
            String playlistDurationText = Utilities.getFormattedLength(String.valueOf(item.getDuration()), "%02d:%02d", "%02d:%02d:%02d");
            subTitle += "  " + playlistDurationText;
        }

        holder.subTitle.setText(subTitle);

        holder.actionButtonRounded.setSecondaryDrawable(R.drawable.ic_play_arrow);
        // The play button is hidden on empty cards, so onItemSelected is only reached for cards
        // with items.
        holder.actionButtonRounded.setVisibility(item.getItemsCount() > 0 ? View.VISIBLE : View.GONE);
        holder.actionButtonRounded.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Debounce on the shared timestamp: with an accepted tap at 10,000 ms, a tap at
                // 10,200 ms (200 < 250) is ignored and one at 10,300 ms is accepted.
                long currentTimestamp = System.currentTimeMillis();
                if ((currentTimestamp - lastClickTime) < 250L) {
                    return;
                }

                lastClickTime = currentTimestamp;
                // Passes the position captured at bind time, not a fresh adapter position.
                mCallBack.onItemSelected(position);
            }
        });
        holder.cardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long currentTime = System.currentTimeMillis();
                if ((currentTime - lastClickTime) < 250L) {
                    return;
                }

                lastClickTime = currentTime;
                // The DAO query and the download-status scan run in doInBackground; the toast or
                // callback runs in onPostExecute, which reads the two fields set there.
                new CustomThread() {
                    private ItemsGroup playlistGroup;
                    private boolean hasOfflineData = false;

                    @Override
                    protected void doInBackground() {
                        // Loads the playlist's rows whose update status is ADD.
                        playlistGroup = PlaylistDao.getInstance().getPlaylistGroup("playlist_id=? AND update_status=?",
                                new String[]{item.getId(), String.valueOf(UpdateStatus.ADD.id)});
                        // The scan runs only when there is no connection, and it stops at the
                        // first item that is ON_DEVICE or DOWNLOADED.
                        if (playlistGroup != null && !Utilities.isConnected(mContext)) {
                            for (BaseItem item : playlistGroup.getItems()) {
                                ListenOfflineStatus status = OfflineDownloader.getInstance().getDownloadStatus(item.getId());
                                if (status == ListenOfflineStatus.ON_DEVICE || status == ListenOfflineStatus.DOWNLOADED) {
                                    hasOfflineData = true;
                                    break;
                                }
                            }
                        }
                    }

                    @Override
                    protected void onPostExecute() {
                        // The empty check comes before the network check, so an empty playlist
                        // shows its toast even offline. A null group falls through to the network
                        // check.
                        if (playlistGroup != null && playlistGroup.getItemsCount() == 0) {
                            UIUtils.showToast(mContext, R.string.playlist_empty_item);
                        } else if (!Utilities.isConnected(mContext) && !hasOfflineData) {
                            UIUtils.showToast(mContext, R.string.no_network_connection_toast);
                        } else {
                            mCallBack.onItemClick(position);
                        }
                    }
                }.start();
            }
        });

        holder.cardLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Unlike the card tap, this query runs on the calling thread; the first returned
                // item becomes the menu's base item.
                List<BaseItem> items = PlaylistDao.getInstance().getPlaylistAsBaseItem("playlist_id=? AND update_status=?",
                        new String[]{item.getId(), String.valueOf(UpdateStatus.ADD.id)}, true);


                ItemOptionHelper instance = ItemOptionHelper.getInstance(mContext);
                instance.setBaseItem(items.get(0))
                        .setItemPosition(position)
                        .setHeaderType(0)
                        .setTitle(R.string.overflow_more_option)
                        .setStreamLayoutType(StreamLayoutType.GROUP)
                        .setPlaylistCallback(mCallBack);

                // Options 8 and 9 are offered only when the card has items; 32 is always added.
                if (item.getItemsCount() > 0) {
                    instance.addItemOption(8)
                            .addItemOption(9);
                }
                instance.addItemOption(32);
                // Option 12 is left out for the card whose id is the fixed all-zero id string.
                if (!item.getId().equals("00000000-0000-0000-0000-000000000000")) {
                    instance.addItemOption(12);
                }
                instance.show();

                // Returning true consumes the long press, so the card's click is not delivered
                // when the finger lifts.
                return true;
            }
        });
    }

    /**
     * Screen mode from init: 3 enables the sort and remove options and the dismiss broadcast, and
     * modes 2 and 3 build the map in init.
     */
    private int mMode;
    /**
     * While true, rows show drag handles, hide the overflow button and keep their separators.
     */
    private boolean sortingEnable;
    /**
     * Pixel size from resources, used both in the image cropper URL and in the circular transform.
     */
    private int circularImageSize;
    /**
     * Copy of the item list taken when sort mode starts; setSortEnabledWithNotify(false) restores
     * from it and then clears it.
     */
    private List<BaseItem> baseItemsClone;

    private void constructPlaylistItemView(final PlaylistItemViewHolder holder, final BaseItem item, final int position) {
        // getItem returns null past the end of the list; such a row is left exactly as it was last
        // bound.
        if (item == null) {
            return;
        }


        // Read once per bind and captured by the listeners below, so later status changes are not
        // seen until the row is bound again.
        final ListenOfflineStatus offlineStatus = OfflineDownloader.getInstance().getDownloadStatus(item.getId());
        if (sortingEnable) {
            holder.dragHandle.setVisibility(View.VISIBLE);
            holder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only ACTION_DOWN starts the drag. Returning false leaves the touch
                    // unconsumed.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (mDragStartListener != null) {
                            mDragStartListener.onStartDrag(holder);
                        }
                    }
                    return false;
                }
            });
        } else {
            holder.dragHandle.setVisibility(View.GONE);
        }

        // Special case for a library adapter whose group id is the fixed all-zero string: rows
        // carry a download button and ignore taps and long presses on the row body.
        if (isLibrary && !TextUtils.isEmpty(mItemsGroup.getId()) && mItemsGroup.getId().equals("00000000-0000-0000-0000-000000000000")) {
            if (offlineStatus == ListenOfflineStatus.DOWNLOADED || offlineStatus == ListenOfflineStatus.ON_DEVICE) {
                holder.overflowItem.setVisibility(View.VISIBLE);
            } else {
            /* Downloading or Queued state*/
                holder.overflowItem.setVisibility(View.GONE);
            }

            // Hands the button to the downloader so it reflects this item's download state.
            OfflineDownloader.getInstance().syncItemStatus(item.getId(), holder.actionButtonRounded);
            holder.actionButtonRounded.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bound position can go stale once earlier rows are removed. Lookup by id
                    // uses the map that setItemPosition rebuilds after every removal or move. If
                    // the id is not mapped and the item is still listed, it falls back to the
                    // position captured at bind time; an item no longer listed is left alone.
                    int position1 = position;
                    if (mapItemPosition.containsKey(item.getId())) {
                        position1 = mapItemPosition.get(item.getId());
                    } else if (!mItemsGroup.getItems().contains(item)) {
                        return;
                    }
                    removeItem(position1);
                    // The cancel runs after the row is removed, using the id captured at bind
                    // time.
                    OfflineDownloader.getInstance().cancelItem(item.getId());
                }
            });
        } else {
            // Outside the special group, the overflow button is shown unless sorting is on; the
            // dimming check further down can hide it again.
            holder.overflowItem.setVisibility(sortingEnable ? View.GONE : View.VISIBLE);
        }

        holder.overflowItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the adapter position at click time; showItemShowDialog rejects
                // NO_POSITION.
                showItemShowDialog(item, holder.getAdapterPosition(), offlineStatus);
            }
        });


        // Builds the cropper URL at the circular size for both width and height, then appends
        // VERY_LOW quality metadata.
        String url = String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL,
                circularImageSize, circularImageSize, item.getImageURL());
        String highQualityUrl = Utilities.appendImageMetaData(url, ImageQuality.VERY_LOW);

        // Items stored on the device, or whose image path PlaylistImage already knows, go through
        // PlaylistImage; all others load over the network with Picasso.
        if (offlineStatus == ListenOfflineStatus.DOWNLOADED || offlineStatus == ListenOfflineStatus.ON_DEVICE || PlaylistImage.getInstance().getImagePath(item.getImageURL()) != null) {

            PlaylistImage.getInstance().createImage(highQualityUrl, item.getImageURL(), circularImageSize, 3, item.getId(),
                    new PlaylistImageViewCallBack() {
                        @Override
                        public void onSuccess(Bitmap bitmap, int status, final String itemID) {
                            if (bitmap != null) {
                                holder.circularImageView.setImageBitmap(bitmap);
                            }
                        }

                        @Override
                        public void onError(Bitmap bitmap, int status, final String itemID) {
                            holder.circularImageView.setImageDrawable(tintDrawable);
                        }

                    });
        } else {
            // Shows the tinted placeholder while loading and crops the result to a circle of
            // circularImageSize.
            Redemption.getInstance().getPicassoClient()
                    .load(highQualityUrl)
                    .placeholder(tintDrawable)
                    .transform(new CircularTransformation(circularImageSize))
                    .into(holder.circularImageView);
        }
        // A row is dimmed when the item is not streamable, or when offline and the item is neither
        // DOWNLOADED nor ON_DEVICE.
        if (!UseType.isStreamAble(item) || (!Utilities.isConnected(mContext)
                && OfflineDownloader.getInstance().getDownloadStatus(item.getId()) != ListenOfflineStatus.DOWNLOADED
                && OfflineDownloader.getInstance().getDownloadStatus(item.getId()) != ListenOfflineStatus.ON_DEVICE)) {
            holder.containerLayout.setAlpha(0.225f);
            // Hiding the overflow here overrides the visibility set earlier in this method.
            holder.overflowItem.setVisibility(View.GONE);
        } else {
            // Alpha is reset because a recycled holder may still be dimmed from an earlier item.
            holder.containerLayout.setAlpha(1f);
        }

        // A QUEUED item in the all-zero-id group is dimmed whether or not the adapter is a library
        // one.
        if (!TextUtils.isEmpty(mItemsGroup.getId()) && mItemsGroup.getId().equals("00000000-0000-0000-0000-000000000000")
                && offlineStatus == ListenOfflineStatus.QUEUED) {
            holder.containerLayout.setAlpha(0.225f);
        }
        // The image takes no focus or clicks, so taps fall through to the container listeners.
        holder.circularImageView.setFocusable(false);
        holder.circularImageView.setClickable(false);

        if (!TextUtils.isEmpty(item.getComposerName())) {
            holder.subTitle.setText(item.getComposerName());
            holder.subTitle.setVisibility(View.VISIBLE);
        } else {
            // Hidden rather than emptied when there is no composer, so the title takes the space.
            holder.subTitle.setVisibility(View.GONE);
        }

        holder.containerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // In the special library group a tap on the row body does nothing; only the row
                // buttons act.
                if (isLibrary && !TextUtils.isEmpty(mItemsGroup.getId()) && mItemsGroup.getId().equals("00000000-0000-0000-0000-000000000000")) {
                    return;
                }

                // Uses the current adapter position so the callback index stays right after
                // earlier removals.
                mCallBack.onItemClick(holder.getAdapterPosition());
            }
        });

        holder.containerLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unconsumed in the special group, so no
                // menu opens.
                if (isLibrary && !TextUtils.isEmpty(mItemsGroup.getId()) && mItemsGroup.getId().equals("00000000-0000-0000-0000-000000000000")) {
                    return false;
                }

                showItemShowDialog(item, holder.getAdapterPosition(), offlineStatus);
                return true;
            }
        });
        // Only the last row hides its separator, and only when not sorting. With 5 items, position
        // 4 gives 4 <= 4, so it is hidden.
        if (mItemsGroup.getItems().size() - 1 <= position && !sortingEnable) {
            holder.separator.setVisibility(View.GONE);
        } else {
            holder.separator.setVisibility(View.VISIBLE);
        }

        // Highlight for the playing item; the accent color is read again into a local that shadows
        // the field.
        if (item.getId().equals(mCurrentPlayingItemId)) {
            int accentColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, StoreType
                    .MUSIC);
            holder.containerView.setBackgroundColor(UIUtils.getSelectorColor(Utils.sTheme));
            holder.title.setTextColor(accentColor);

            holder.title.setText(UIUtils.validateExplicitContentSymbol(item, accentColor));

            holder.subTitle.setTextColor(Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, StoreType
                    .MUSIC));
        } else {
            // Every style set in the highlight branch is reset here, because holders are recycled.
            holder.containerView.setBackgroundColor(Color.TRANSPARENT);
            holder.title.setTextColor(defaultColorA87);
            holder.title.setText(UIUtils.validateExplicitContentSymbol(item, defaultColorA87));
            holder.subTitle.setTextColor(defaultColorA54);
        }
    }


    /**
     * Builds the options menu for one row and acts on the remove and sort choices through its own
     * callback.
     */
    private void showItemShowDialog(BaseItem item, int position, ListenOfflineStatus offlineStatus) {

        // check if item is streamable or not, if not then return from there
        if (!UseType.isStreamAble(item)) {
            return;
        }

        // A holder that has left the adapter reports NO_POSITION, so there is no row to act on.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        // Offline, the menu opens only for items that are DOWNLOADED or ON_DEVICE; otherwise a
        // toast is shown.
        if (!Utilities.isConnected(mContext) && offlineStatus != ListenOfflineStatus.DOWNLOADED
                && offlineStatus != ListenOfflineStatus.ON_DEVICE) {
            UIUtils.showToast(mContext, R.string.no_network_connection_toast);
            return;
        }

        ItemOptionHelper instance = ItemOptionHelper.getInstance(mContext);
        // The helper gets a clone of the group, but the base item comes from the live list at the
        // given position.
        instance.setItemGroup(mItemsGroup.clone())
                .setBaseItem(mItemsGroup.getItems().get(position))
                .setItemPosition(position);

        if (isLibrary) {
            instance.addItemOption(1);
        }
        instance.addItemOption(2);


        // Options 81 and 80 are added only in screen mode 3 outside the library; they are the two
        // codes the callback below handles.
        if (mMode == 3 && !isLibrary) {
            instance.addItemOption(81);
            instance.addItemOption(80);
        }

        // Option 5 is added only when the group has a non-empty id other than the all-zero string.
        if (!TextUtils.isEmpty(mItemsGroup.getId()) && !mItemsGroup.getId().equals("00000000-0000-0000-0000-000000000000")) {
            instance.addItemOption(5);
        }

        instance.addItemOption(25);
        instance.addItemOption(26);

        // Option 33 is left out only in screen mode 3.
        if (mMode != 3) {
            instance.addItemOption(33);
        }

        // This callback replaces mCallBack for this menu; three of its methods only log, and only
        // the two-argument onItemSelected changes the list.
        instance.setPlaylistCallback(new PlayListCallBack() {
            @Override
            public void onItemClick(final int position) {
                Log.i(TAG, "onItemClick: ");
            }

            @Override
            public void onItemLongClick(final int position) {
                Log.i(TAG, "onItemLongClick: ");
            }

            @Override
            public void onItemSelected(int position) {
                Log.i(TAG, "onItemSelected: ");
            }

            @Override
            public void onItemSelected(int operation, int position) {
                Log.i(TAG, "onItemSelected: " + position);
                if (operation == 80) {
                    // Removes the row at the menu's position, which also toasts, tells the sort
                    // listener and rebuilds the map.
                    removeItem(position);
                }

                if (operation == 81) {
                    // A shallow copy: a new list holding the same item objects, so reordering the
                    // live list leaves the snapshot's order intact.
                    baseItemsClone = new ArrayList<>(mItemsGroup.getItems());
                    sortingEnable = true;
                    // A full rebind is needed because every row must show its drag handle and hide
                    // its overflow button.
                    notifyDataSetChanged();
                    if (mStartSortModeListener != null) {
                        mStartSortModeListener.sortModeStarted();
                    }
                }

            }
        });

        instance.addItemOption(42);

        // Option 42 is added just before show, so it comes after all the conditional options.
        instance.show();

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than the two constants yields null; this cannot happen because
        // getItemViewType returns only mViewType.
        if (viewType == VIEW_TYPE_PLAYLIST) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_card_item, parent, false);
            return new PlaylistViewHolder(view);
        } else if (viewType == VIEW_TYPE_PLAYLIST_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_item, parent, false);
            return new PlaylistItemViewHolder(view);
        }

        return null;
    }

    @Override
    public int getItemViewType(int position) {
        return mViewType;
    }


    /**
     * Card holder; as an inner class it reads the adapter's color fields when it is constructed.
     */
    public class PlaylistViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView subTitle;
        public ImageView backgroundImage;
        public ViewGroup cardLayout;
        public RoundedProgressView actionButtonRounded;
        public View textViewsContainer;

        public PlaylistViewHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.title);
            if (title != null) {
                title.setTextColor(defaultColorA87);
            }

            subTitle = (TextView) itemView.findViewById(R.id.subtitle);
            if (subTitle != null) {
                subTitle.setTextColor(defaultColorA54);
            }

            // The card body gets a card-shaped background, and constructPlaylistView attaches its
            // tap and long-press listeners to it.
            cardLayout = (LinearLayout) itemView.findViewById(R.id.lcardLayout);
            if (cardLayout != null) {
                UIUtils.cardShapeView(cardLayout, UIUtils.getCardSelectorColor(), defaultColorA06Dark);
            }

            backgroundImage = (ImageView) itemView.findViewById(R.id.thumb);
            actionButtonRounded = (RoundedProgressView) itemView.findViewById(R.id.action_button);

            if (actionButtonRounded != null) {
                // Library adapters style the play button by color type; the others pass the accent
                // and dark border colors directly.
                if (isLibrary) {
                    UIUtils.setButtonBackground(actionButtonRounded,
                            ColorType.ACCENT_COLOR_A0,
                            StoreType.MUSIC, false, 0);
                } else {
                    UIUtils.setButtonBackground(actionButtonRounded, accentColor,
                            defaultColorA12Dark, false, 0);
                }
            }

            textViewsContainer = itemView.findViewById(R.id.content_container);
        }
    }

    /**
     * Row holder; also receives the touch helper's select and clear calls while a row is dragged.
     */
    public class PlaylistItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        public TextView title;
        public View actionButtonContainer;
        public ViewGroup containerLayout;
        public CircularImageView circularImageView;
        public ImageView backgroundImage;
        public TextView subTitle;
        public View containerView;
        public View separator;
        public TextView downloadPercentage;
        public RoundedProgressView actionButtonRounded;
        public RoundedProgressView dragHandle;
        public RoundedProgressView overflowItem;

        public PlaylistItemViewHolder(View itemView) {
            super(itemView);

            // The whole row view, which the highlight logic recolors.
            containerView = itemView;

            actionButtonContainer = itemView.findViewById(R.id.action_button_container);
            if (actionButtonContainer != null) {
                actionButtonContainer.setVisibility(View.VISIBLE);
            }

            title = (TextView) itemView.findViewById(R.id.title);
            if (title != null) {
                title.setTextColor(defaultColorA87);
            }

            subTitle = (TextView) itemView.findViewById(R.id.subtitle);
            if (subTitle != null) {
                subTitle.setTextColor(defaultColorA54);
            }

            containerLayout = (LinearLayout) itemView.findViewById(R.id.container_layout);

            if (containerLayout != null) {
                containerLayout.setBackground(UIUtils.getViewSelector(isLibrary ? UIUtils.getCardSelectorColor() : UIUtils.getSelectorColor(2)));
            }

            backgroundImage = (ImageView) itemView.findViewById(R.id.thumb);

            circularImageView = (CircularImageView) itemView.findViewById(R.id.circular_thumb);

            separator = itemView.findViewById(R.id.item_separator);
            if (separator != null) {
                separator.setBackgroundColor(isLibrary ? UIUtils.getSelectorColor() : UIUtils.getSelectorColor(2));
            }
            downloadPercentage = (TextView) itemView.findViewById(R.id.download_percentage);
            actionButtonRounded = (RoundedProgressView) itemView.findViewById(R.id.action_button);
            if (actionButtonRounded != null) {
                // Starts hidden; constructPlaylistItemView touches it only through syncItemStatus
                // in the all-zero-id library group.
                actionButtonRounded.setVisibility(View.GONE);
                // Links the progress view to its percentage label.
                actionButtonRounded.attachPercentView(downloadPercentage);

                if (isLibrary) {
                    UIUtils.setButtonBackground(actionButtonRounded,
                            ColorType.ACCENT_COLOR_A0,
                            StoreType.MUSIC, false, 0);
                } else {
                    UIUtils.setButtonBackground(actionButtonRounded, accentColor,
                            defaultColorA12, false, 0);
                }
            }
            dragHandle = (RoundedProgressView) itemView.findViewById(R.id.drag_handle);
            if (dragHandle != null) {
                // Hidden until bind finds sorting on.
                dragHandle.setVisibility(View.GONE);
                UIUtils.setButtonBackground(dragHandle, accentColor,
                        defaultColorA12Dark, false, R.drawable.ic_drag_handle);
            }
            overflowItem = (RoundedProgressView) itemView.findViewById(R.id.item_option);
            if (overflowItem != null) {
                // Hidden at creation; bind decides whether it shows.
                overflowItem.setVisibility(View.GONE);
                if (isLibrary) {
                    overflowItem.setSecondaryDrawable(R.drawable.ic_overflow);
                    UIUtils.setButtonBackground(overflowItem,
                            ColorType.ACCENT_COLOR_A0,
                            StoreType.MUSIC, false, 0);

                } else {
                    UIUtils.setButtonBackground(overflowItem, accentColor,
                            defaultColorA12Dark, false, R.drawable.ic_overflow);

                }
            }

        }

        @Override
        public void onItemSelected() {
            // Selecting and clearing a dragged row both set a transparent background, so a drag
            // never tints the row.
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Uses the grid column width for both thumbnail sides, giving square card images.
     */
    public void calculateCardSpecs(Context context) {
        int columnWidth = UIUtils.getItemWidthBasedOnLayoutMode(context, LayoutMode.GRID, StreamLayoutType.LIBRARY, MediaType.AUDIO, ItemType.ITEM);
        thumbWidth = columnWidth;
        thumbHeight = thumbWidth;
    }

    public boolean isLibrary() {
        return isLibrary;
    }

    /**
     * Returns -1 when the id is empty or not in the map, including in card mode when init did not
     * fill the map.
     */
    public int getItemPosition(String itemId) {

        if (!TextUtils.isEmpty(itemId) && mapItemPosition.containsKey(itemId)) {
            return mapItemPosition.get(itemId);
        }

        return -1;
    }

    public void setCurrentPlayingItemId(String mCurrentPlayingItemId) {
        // An empty id is ignored; use clearCurrentPlayingItemId to remove the highlight.
        if (TextUtils.isEmpty(mCurrentPlayingItemId)) {
            return;
        }

        // Same id as now: nothing to redraw.
        if (!TextUtils.isEmpty(this.mCurrentPlayingItemId) && this.mCurrentPlayingItemId.equals(mCurrentPlayingItemId)) {
            return;
        }

        // The old row is notified so it is rebound, and since its id no longer matches, it loses
        // the highlight.
        if (!TextUtils.isEmpty(this.mCurrentPlayingItemId) && mapItemPosition.containsKey(this.mCurrentPlayingItemId)) {
            int oldPosition = mapItemPosition.get(this.mCurrentPlayingItemId);
            this.mCurrentPlayingItemId = null;
            notifyItemChanged(oldPosition);
        }

        this.mCurrentPlayingItemId = mCurrentPlayingItemId;

        // The new row is redrawn only in row mode and only when its id is in the map.
        notifyChangeItem(this.mCurrentPlayingItemId);
    }

    public void clearCurrentPlayingItemId() {

        // Removes the highlight only when the current id is in the map; otherwise the field keeps
        // its value.
        if (!TextUtils.isEmpty(mCurrentPlayingItemId) && mapItemPosition.containsKey(mCurrentPlayingItemId)) {
            int oldPosition = mapItemPosition.get(mCurrentPlayingItemId);
            mCurrentPlayingItemId = null;
            notifyItemChanged(oldPosition);
        }
    }

    /**
     * Card mode never redraws from here, since the highlight exists only in the row layout.
     */
    private void notifyChangeItem(String itemID) {
        if (!TextUtils.isEmpty(itemID) && mViewType == VIEW_TYPE_PLAYLIST_ITEM && mapItemPosition.containsKey(itemID)) {
            notifyItemChanged(mapItemPosition.get(itemID));
        }
    }

    /**
     * Acts only in row mode. For an index inside the list it toasts the title (non-library only),
     * removes the item and reports its id to the sort listener; it then notifies the view and
     * rebuilds the map.
     */
    public synchronized void removeItem(int position) {
        if (mViewType == VIEW_TYPE_PLAYLIST_ITEM) {
            if (position < mItemsGroup.getItems().size()) {
                BaseItem item = mItemsGroup.getItems().get(position);
                String itemTitle = item.getTitle();

                if (!isLibrary) {
                    UIUtils.showToast(mContext, mContext.getString(R.string.queue_item_removed, itemTitle));
                }

                mItemsGroup.getItems().remove(position);

                if (mStartSortModeListener != null) {
                    mStartSortModeListener.itemDeleted(item.getId());
                }

            }

            notifyItemRemoved(position);
            setItemPosition();

        }
    }

    public synchronized void removeAllItem() {
        if (mViewType == VIEW_TYPE_PLAYLIST_ITEM) {
            // Drops the group so getItemCount returns 0; this method itself sends no notify call.
            mItemsGroup = null;
            mapItemPosition.clear();
        }
    }

    /**
     * Rebuilds the id-to-index map from a clone of the group after a removal, move or restore.
     */
    private void setItemPosition() {
        ItemsGroup group = mItemsGroup.clone();
        mapItemPosition.clear();
        if (group != null && group.getItems() != null && !group.getItems().isEmpty()) {
            for (int i = 0; i < group.getItems().size(); i++) {
                String itemId = group.getItems().get(i).getId();
                // The first index wins for a repeated id: ids [a, b, a] give a→0 and b→1.
                if (!mapItemPosition.containsKey(itemId)) {
                    mapItemPosition.put(itemId, i);
                }
            }
        } else if (mMode == 3) {
            // In screen mode 3, an empty list sends the dismiss_player broadcast action.
            AppBroadcastManager.getInstance().sendBroadcast("com.samsung.srjo.redemption.dismiss_player");
        }
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Swaps only the two given positions, so a long drag arrives as a series of neighbor
        // swaps, each followed by a re-index.
        Collections.swap(mItemsGroup.getItems(), fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        setItemPosition();
        // Returning true accepts the move.
        return true;
    }


    /**
     * With false, the snapshot taken when sort mode started replaces the list, discarding any
     * reordering, so sort mode must have started first. With either value, sorting ends and all
     * rows are rebound.
     */
    public void setSortEnabledWithNotify(boolean enabled) {
        if (!enabled) {
            mItemsGroup.setItems(baseItemsClone);
            setItemPosition();
        }
        sortingEnable = false;
        notifyDataSetChanged();
        baseItemsClone = null;
    }
}
