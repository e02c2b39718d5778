/*
 * Shows one library list, chosen by the group id in the fragment arguments: songs, albums,
 * artists, playlists, curators, recent history, magazines or ringtones. onActivityCreated starts a
 * LibraryFetcher, which queries the local DAOs on a worker thread, merges the sources through
 * addToGroupList and passes the resulting ItemsGroup list to handleOnPostExecute.
 * handleOnPostExecute then builds the header and the StreamLayoutManager rows, or the empty-state
 * fragment. Item clicks come back through onItemClick, which opens a player, preview, playlist,
 * artist, magazine or ringtone screen depending on the group id. A broadcast receiver registered
 * in onCreate and removed in onDestroy reloads or redraws the list when downloads, history,
 * follows or playback change.
 */
package com.samsung.srjo.redemption.fragments;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.BaseActivity;
import com.samsung.srjo.redemption.activities.HomeDistributorActivity;
import com.samsung.srjo.redemption.analytics.enums.Scope;
import com.samsung.srjo.redemption.dao.FavoriteDao;
import com.samsung.srjo.redemption.dao.FollowDao;
import com.samsung.srjo.redemption.dao.HistoryDao;
import com.samsung.srjo.redemption.dao.PlaylistDao;
import com.samsung.srjo.redemption.dao.PurchasedDao;
import com.samsung.srjo.redemption.dao.StoreDao;
import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.enums.ImageQuality;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.LayoutMode;
import com.samsung.srjo.redemption.enums.LibraryType;
import com.samsung.srjo.redemption.enums.ListenOfflineStatus;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.enums.StreamLayoutType;
import com.samsung.srjo.redemption.enums.UpdateStatus;
import com.samsung.srjo.redemption.interfaces.ActionCallBack;
import com.samsung.srjo.redemption.interfaces.StreamCallBack;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.model.LibraryAttribute;
import com.samsung.srjo.redemption.model.LibraryItem;
import com.samsung.srjo.redemption.model.MagazineItem;
import com.samsung.srjo.redemption.model.MusicItem;
import com.samsung.srjo.redemption.model.PlayingOptionsBuilder;
import com.samsung.srjo.redemption.model.Playlist;
import com.samsung.srjo.redemption.model.PlaylistItem;
import com.samsung.srjo.redemption.model.RingtoneItem;
import com.samsung.srjo.redemption.model.UseType;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.ContentPreviewManager;
import com.samsung.srjo.redemption.utilities.CustomThread;
import com.samsung.srjo.redemption.utilities.FragmentHelper;
import com.samsung.srjo.redemption.utilities.ItemOptionHelper;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.StreamLayoutManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.CircularTransformation;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.view.civ.OfflineDownloader;
import com.samsung.srjo.view.civ.RoundedProgressView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * The fragment passes itself to StreamLayoutManager.buildStreamItem, which is how clicks on the
 * rows it builds come back to onItemClick on this class.
 */
public class LibraryItemFragment extends SearchBaseFragment implements View.OnClickListener, ActionCallBack, StreamCallBack {
    public static final String TAG = "LibraryItemFragment";
    /**
     * Progress code that LibraryFetcher hands to its own onProgressUpdate. It is the only value
     * the switch there acts on.
     */
    private static final int SHOW_LOADING_FRAGMENT = 1;
    private LinearLayout mContainerLinearLayout;
    private final Handler mHandlerUI = new Handler();
    private View mContainerView;
    /**
     * Decides which query LibraryFetcher runs, which layout onCreateView inflates, how onItemClick
     * routes a tap and which broadcasts cause a reload. It is compared against string resources,
     * so an id that matches none of them gets the grid layout and an empty result.
     */
    private String mGroupId;
    /**
     * String resource id. It is used directly as the action bar title and, through getString, as
     * the title of most loaded groups.
     */
    private int mGroupTitle;
    private LibraryType mLibraryType;
    /**
     * Groups currently on screen. A finished load replaces the whole list rather than appending to
     * it. The list lives on the fragment instance, so it survives view recreation and lets
     * onActivityCreated redraw without querying again.
     */
    private List<ItemsGroup> mItemGroups = new ArrayList<>();
    /**
     * Ties the running LibraryFetcher's own list to its worker thread. addToGroupList takes no
     * list parameter, so it appends to whatever list the calling thread's load has bound here.
     */
    private final ThreadLocal<List<ItemsGroup>> mLoadingGroups = new ThreadLocal<>();
    private FragmentHelper mFragmentHelper;
    private ItemType mItemType;
    private StreamLayoutManager mStreamLayoutManager;
    /**
     * Total of downloaded magazine issues across all magazine groups from the last magazine load.
     * It is written in doInBackground and read by handleOnPostExecute once onPostExecute has
     * delivered the result.
     */
    private int numberOfIssues;
    /**
     * The load in flight, or null. loadLibraryItems cancels the old one before creating a new one,
     * so at most one fetcher is live at a time.
     */
    private LibraryFetcher mLibraryFetcher;
    /**
     * Id of an item to scroll to once the list is first shown. handleOnPostExecute sets it to null
     * after finding it, so later reloads do not scroll again.
     */
    private String mItemId;
    /**
     * Overwritten in onCreate from the "param_boolean" argument, which reads as false when the key
     * is absent.
     */
    private boolean mShowToolbar = true;

    // region constructor and initialize methods
    public static LibraryItemFragment newInstance(Bundle arg) {
        // The bundle should carry the keys onCreate reads: param_id, extra_title,
        // param_store_type, item_id, param_boolean and action_type. Any key left out falls back to
        // the defaults given there.
        LibraryItemFragment fragment = new LibraryItemFragment();
        fragment.setArguments(arg);
        return fragment;
    }

    public static LibraryItemFragment newInstance() {
        // Only the music library type is set. With no param_id, mGroupId becomes the empty string
        // and the toolbar flag reads false, so the load matches no query branch and the
        // empty-state fragment appears.
        Bundle bundle = new Bundle();
        bundle.putInt("param_store_type", LibraryType.MUSIC.getId());
        LibraryItemFragment playlistFragment = new LibraryItemFragment();
        playlistFragment.setArguments(bundle);
        return playlistFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // getArguments must not be null here; both factory methods always attach a bundle. The
        // empty-string default keeps the many mGroupId.equals calls from dereferencing null.
        mGroupId = getArguments().getString("param_id", "");
        mGroupTitle = getArguments().getInt("extra_title");
        // The stored integer is turned into a LibraryType. When the key is absent, the id of
        // StoreType.MUSIC is used as the fallback.
        mLibraryType = LibraryType.getById(getArguments().getInt("param_store_type",
                StoreType.MUSIC.id));
        mItemId = getArguments().getString("item_id", null);
        mShowToolbar = getArguments().getBoolean("param_boolean");
        mFragmentHelper = new FragmentHelper(fragmentManager, R.id.items_container, this);

        // The item type feeds formatLibraryHeader in addHeaderView for every group except
        // curators, and defaults to ItemType.ITEM.
        mItemType = ItemType.getById(getArguments().getInt("action_type", ItemType.ITEM.id));
        // Must come after mLibraryType is assigned, because setUpErrorResources branches on it and
        // throws for any type other than the four it handles.
        setUpErrorResources();
        // The receiver is tied to the fragment's lifetime, not the view's. A broadcast can
        // therefore start a reload while no view exists, which is why handleOnPostExecute first
        // checks isAdded.
        registerBroadcastReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Recently played music gets one layout, and the magazine and song library ids share
        // another. Every other group uses the grid layout. onActivityCreated looks up
        // items_container, toolbar_separator and toolbar_container in whichever layout is inflated
        // here.
        if (mGroupId.equals(getString(R.string.recently_played_music_id)))
            mContainerView = inflater.inflate(R.layout.fragment_music_downloaded, container, false);
        else if (mGroupId.equals(getString(R.string.library_magazine_id)) || mGroupId.equals(getString(R.string.library_song_id)))
            mContainerView = inflater.inflate(R.layout.fragment_magazine_downloaded, container, false);
        else
            mContainerView = inflater.inflate(R.layout.fragment_library_item_grid, container, false);
        return mContainerView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The separator is coloured and shown only when the toolbar is shown. The toolbar
        // container itself is hidden otherwise, leaving only the list content.
        if (mContainerView != null) {
            mContainerLinearLayout = (LinearLayout) mContainerView.findViewById(R.id.items_container);
            if (mShowToolbar) {
                mContainerView.findViewById(R.id.toolbar_separator).setBackgroundColor(Redemption.getInstance()
                        .getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A12));
                mContainerView.findViewById(R.id.toolbar_separator).setVisibility(View.VISIBLE);
            }
            mContainerView.findViewById(R.id.toolbar_container).setVisibility(mShowToolbar ? View.VISIBLE : View.GONE);
        }
        // A non-empty list means a load already finished for this fragment instance and only the
        // view was recreated, so rows are rebuilt from memory. An empty list queries again,
        // including when an earlier load found nothing.
        if (mItemGroups.isEmpty())
            loadLibraryItems();
        else
            handleOnPostExecute();

        // The title is set only when this fragment owns the toolbar. Embedded use with
        // mShowToolbar false leaves the host's action bar untouched.
        if (mShowToolbar) {
            setUpActionBar(mContainerView, Scope.LIBRARY);
            if (activity.getSupportActionBar() != null)
                activity.getSupportActionBar().setTitle(mGroupTitle);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The layout manager exists only after a load has been drawn, hence the null check. The
        // action bar is set up again because the host may rebuild it for the new configuration.
        if (mStreamLayoutManager != null)
            mStreamLayoutManager.handleConfigurationChanged();
        if (mShowToolbar) {
            setUpActionBar(mContainerView, Scope.LIBRARY);
            if (activity.getSupportActionBar() != null)
                activity.getSupportActionBar().setTitle(mGroupTitle);
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling before the fragment goes away means AsyncTask calls onCancelled instead of
        // onPostExecute for the pending load. A result arriving late therefore does not run
        // handleOnPostExecute on a destroyed fragment.
        cancelItemsLoading();
        unregisterBroadcastReceiver();
        super.onDestroy();
    }

    private void loadLibraryItems() {
        // Cancelling first keeps a single load alive. Because a cancelled AsyncTask does not reach
        // onPostExecute, an older load finishing late cannot overwrite mItemGroups with stale data
        // from a newer request.
        cancelItemsLoading();
        mLibraryFetcher = new LibraryFetcher();
        // The thread pool lets this load run in parallel instead of waiting behind other
        // AsyncTasks on the default serial executor.
        mLibraryFetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void cancelItemsLoading() {
        if (mLibraryFetcher != null) {
            // Passing true interrupts the worker thread; the flag is also checked through
            // isCancelled in onProgressUpdate.
            mLibraryFetcher.cancel(true);
            mLibraryFetcher = null;
        }
    }

    // endregion

    // region Interface methods
    @Override
    public void onItemClick(final ItemsGroup itemsGroup, final int position, boolean isAudio, String title) {
        // Song lists: a streamable item opens the bottom-sheet player on the tapped position with
        // the HOME layout type. Anything else opens a preview of its group.
        if (mGroupId.equals(getString(R.string.library_song_all)) || mGroupId.equals(getString(R.string.library_song_offline))
                || mGroupId.equals(getString(R.string.library_song_purchased))) {
            if (UseType.isStreamAble(itemsGroup.getItems().get(position))) {
                PlayingOptionsBuilder builder = new PlayingOptionsBuilder()
                        .itemsGroup(itemsGroup)
                        .setSelectedItem(position)
                        .setStreamLayoutType(StreamLayoutType.HOME);
                ((HomeDistributorActivity) activity).handleBottomSheetPlayer(builder);
            } else {
                // The preview receives clones with the cover and image URLs set to null, so the
                // row still shown in this list keeps its own URLs and its group is not changed by
                // the preview screen.
                BaseItem baseItem = itemsGroup.getItems().get(position).clone();
                baseItem.setCoverURL(null);
                baseItem.setImageURL(null);
                ContentPreviewManager.startGroupActivity(activity, itemsGroup.clone(), baseItem);
            }
        } else if (mGroupId.equals(getString(R.string.library_playlist_all))
                || mGroupId.equals(getString(R.string.library_playlist_created))
                || mGroupId.equals(getString(R.string.library_playlist_offline))) {
            // Playlist lists: the local playlist table decides whether the tapped entry is the
            // user's own playlist or a followed one. The lookup and counting happen in
            // doInBackground, and the navigation happens in onPostExecute.
            new CustomThread() {
                private int offlineItemCount;
                private String playlistID;
                private Playlist playlist;

                @Override
                protected void doInBackground() {
                    playlistID = itemsGroup.getItems().get(position).getId();
                    playlist = PlaylistDao.getInstance().getPlaylist("playlist_id=?", new String[]{playlistID});
                    // Offline items are counted only when there is no connection, because that
                    // count matters only for deciding whether an offline user can still open the
                    // playlist. An item counts if the downloader reports DOWNLOADED or ON_DEVICE.
                    if (!Utilities.isConnected(activity) && playlist != null) {
                        for (PlaylistItem item : playlist.getItems()) {
                            ListenOfflineStatus status = OfflineDownloader.getInstance()
                                    .getDownloadStatus(item.getItemId());
                            if (status == ListenOfflineStatus.DOWNLOADED || status == ListenOfflineStatus.ON_DEVICE) {
                                offlineItemCount++;
                            }
                        }
                    }
                    // No row in the playlist table means the entry came from the follow list. Its
                    // new_update flag is cleared in the follow table, and the in-memory item gets
                    // the current time as its last update, the same as a tap in the
                    // followed-playlists list.
                    if (playlist == null) {
                        FollowDao.getInstance().updateFollowList("new_update=0",
                                "follow_id="
                                        + (itemsGroup.getItems().get(position)).getId());
                        ((MusicItem) itemsGroup.getItems().get(position)).setLastUpdateTime(System.currentTimeMillis());
                    }

                }

                @Override
                protected void onPostExecute() {
                    if (playlist != null) {
                        // Uses the item count of the tapped row, not the loaded playlist. For
                        // example, a 10-song playlist opened offline with 3 songs downloaded
                        // opens. With 0 downloaded it shows the no-network toast, and a row whose
                        // count is 0 shows the empty-playlist toast.
                        if (itemsGroup.getItems().get(position).getItemsCount() > 0) {
                            if (Utilities.isConnected(activity) || offlineItemCount > 0) {
                                Bundle arg = new Bundle();
                                arg.putInt("item_type", 2);
                                // The playlist id is sent under the param_item_position key,
                                // together with its title and the is_library flag, to the fragment
                                // that HomeDistributorActivity starts.
                                arg.putString("param_item_position", playlistID);
                                arg.putString("extra_title", itemsGroup.getItems().get(position).getTitle());
                                arg.putBoolean("is_library", true);
                                arg.putInt("fragment_id", 8);
                                HomeDistributorActivity.startProperFragment(activity, arg);
                            } else {
                                UIUtils.showToast(activity, R.string.no_network_connection_toast);
                            }
                        } else {
                            UIUtils.showToast(activity, R.string.playlist_empty_item);
                        }
                    } else {
                        // A followed playlist opens as an item page. It gets a clone with its
                        // image URLs cleared, flagged with the playlist click origin and the music
                        // store type, and is routed the same way as the followed-playlists branch
                        // below.
                        BaseItem item = itemsGroup.getItems().get(position).clone();
                        item.setCoverURL(null);
                        item.setImageURL(null);

                        Bundle arg = new Bundle();
                        arg.putParcelable("param_item", item);
                        arg.putInt("more_param_click_origin", ItemType.PLAYLIST.id);
                        arg.putInt("fragment_id", 2);
                        arg.putInt("param_store_type", StoreType.MUSIC.id);
                        arg.putBoolean("extra_navigation_from_notification", true);
                        HomeDistributorActivity.startProperFragment(activity, arg);
                    }
                }
            }.start();
        } else if (mGroupId.equals(getString(R.string.library_playlist_followed))) {
            // Followed playlists: the follow row's new_update flag is reset and the in-memory item
            // is time-stamped before its page opens.
            new CustomThread() {
                String itemId;

                @Override
                protected void doInBackground() {
                    if (mGroupId.equals(getString(R.string.library_playlist_followed))) {
                        FollowDao.getInstance().updateFollowList("new_update=0",
                                "follow_id="
                                        + (itemsGroup.getItems().get(position)).getId());
                        ((MusicItem) itemsGroup.getItems().get(position)).setLastUpdateTime(System.currentTimeMillis());
                    } else {
                        (itemsGroup.getItems().get(position)).setId((itemsGroup.getItems().get(position)).getGroupId());
                    }
                }

                @Override
                protected void onPostExecute() {
                    // The page receives a clone without cover and image URLs, so the row shown
                    // here is left as it was.
                    BaseItem item = itemsGroup.getItems().get(position).clone();
                    item.setCoverURL(null);
                    item.setImageURL(null);

                    Bundle arg = new Bundle();
                    arg.putParcelable("param_item", item);
                    arg.putInt("more_param_click_origin", ItemType.PLAYLIST.id);
                    arg.putInt("fragment_id", 2);
                    arg.putInt("param_store_type", StoreType.MUSIC.id);
                    arg.putBoolean("extra_navigation_from_notification", true);
                    HomeDistributorActivity.startProperFragment(activity, arg);
                }
            }.start();
        } else {
            // Recently played music: a streamable item plays from its position with the LIBRARY
            // layout type and the ITEM click origin. Anything else opens a preview with clones of
            // the group and item.
            if (mGroupId.equals(getString(R.string.recently_played_music_id))) {
                BaseItem itemPosition = itemsGroup.getItems().get(position);
                if (UseType.isStreamAble(itemPosition)) {
                    PlayingOptionsBuilder builder = new PlayingOptionsBuilder()
                            .itemsGroup(itemsGroup)
                            .setSelectedItem(position)
                            .setStreamLayoutType(StreamLayoutType.LIBRARY)
                            .setClickOrigin(ItemType.ITEM);
                    ((HomeDistributorActivity) activity).handleBottomSheetPlayer(builder);
                } else {
                    ContentPreviewManager.startGroupActivity(activity, itemsGroup.clone(), itemPosition.clone());
                }
            } else if (mGroupId.equals(getString(R.string.library_album_all)) || mGroupId.equals(getString(R.string.library_album_offline))
                    || mGroupId.equals(getString(R.string.library_album_purchased))) {
                // The "open_group_item" title means play the album directly rather than open it.
                // The album's downloaded songs are gathered from the store table and from the
                // playlist table, both filtered by the tapped album's id.
                if (!TextUtils.isEmpty(title) && title.equals("open_group_item")) {
                    new CustomThread() {
                        ItemsGroup groupItemGroup = null;

                        @Override
                        protected void doInBackground() {
                            List<BaseItem> songItems = StoreDao.getInstance().getLibraryItems(
                                    "item_type=? AND store_type=? AND download_status=? AND group_id=?",
                                    new String[]{String.valueOf(ItemType.ITEM.id),
                                            String.valueOf(StoreType.MUSIC.id), String.valueOf(DownloadStatus.DOWNLOADED.getId()), itemsGroup.getItems().get(position).getId()}, ItemType.GROUP, StoreType.MUSIC);
                            List<BaseItem> items = PlaylistDao.getInstance().getPlaylistItemAsBaseItems(
                                    "playlist_id=? AND download_status=? AND group_id=?",
                                    new String[]{"00000000-0000-0000-0000-000000000000", String.valueOf(DownloadStatus.DOWNLOADED.id), itemsGroup.getItems().get(position).getId()});
                            songItems.addAll(items);
                            items.clear();
                            // Untitled songs are removed before sorting because the comparator
                            // calls getTitle().compareToIgnoreCase, which would fail on a null
                            // title. The rest are sorted case-insensitively, so titles "beta",
                            // "Alpha" and "gamma" play as Alpha, beta, gamma.
                            if (!songItems.isEmpty()) {
                                Iterator<BaseItem> iterator = songItems.iterator();
                                while (iterator.hasNext()) {
                                    BaseItem item = iterator.next();
                                    if (TextUtils.isEmpty(item.getTitle()))
                                        iterator.remove();
                                }
                                Collections.sort(songItems, new Comparator<BaseItem>() {
                                    @Override
                                    public int compare(BaseItem lhs, BaseItem rhs) {
                                        return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
                                    }
                                });
                                // The playable group reuses this fragment's id and title and is
                                // laid out as a list of audio items.
                                groupItemGroup = new ItemsGroup();
                                groupItemGroup.setId(mGroupId);
                                groupItemGroup.setTitle(getString(mGroupTitle));
                                groupItemGroup.setMediaType(MediaType.AUDIO);
                                groupItemGroup.setItemTypeEnum(ItemType.ITEM);
                                groupItemGroup.setLayoutModeEnum(LayoutMode.LIST);
                                groupItemGroup.setItems(songItems);
                                groupItemGroup.setItemsCount(songItems.size());
                            }
                        }

                        @Override
                        protected void onPostExecute() {
                            // The player starts at index 0, the first song by title. If no
                            // downloaded, titled song was found the group stays null and the tap
                            // does nothing.
                            if (groupItemGroup != null) {
                                PlayingOptionsBuilder builder = new PlayingOptionsBuilder()
                                        .itemsGroup(groupItemGroup)
                                        .setSelectedItem(0)
                                        .setStreamLayoutType(StreamLayoutType.LIBRARY);
                                ((HomeDistributorActivity) activity).handleBottomSheetPlayer(builder);
                            }
                        }

                    }.start();
                } else {
                    // A plain album tap checks whether the album has any offline item in the
                    // store. The result goes into the is_library flag of the bundle passed to
                    // ContentPreviewManager.handleOnItemClick.
                    new CustomThread() {
                        private boolean loadOfflineData = false;

                        @Override
                        protected void doInBackground() {
                            final String id = itemsGroup.getItems().get(position).getId();
                            loadOfflineData = StoreDao.getInstance().hasGroupOfflineItem(id);
                        }

                        @Override
                        protected void onPostExecute() {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("is_library", loadOfflineData);
                            ContentPreviewManager.handleOnItemClick((BaseActivity) getActivity(), itemsGroup, position, bundle);
                        }
                    }.start();
                }
            } else if (mGroupId.equals(getString(R.string.library_artist_all)) || mGroupId.equals(getString(R.string.library_artist_offline))
                    || mGroupId.equals(getString(R.string.library_artist_purchased))
                    || mGroupId.equals(getString(R.string.library_artist_followed))) {
                // Artist lists: the composer id decides whether the artist page should load
                // offline data. The page receives a clone with the composer image and cover URLs
                // set to empty strings.
                new CustomThread() {
                    private boolean loadOfflineData = false;

                    @Override
                    protected void doInBackground() {
                        final String composerId = itemsGroup.getItems().get(position).getComposerId();
                        loadOfflineData = StoreDao.getInstance().hasComposerOfflineItem(composerId);
                    }

                    @Override
                    protected void onPostExecute() {
                        BaseItem composerItem = itemsGroup.getItems().get(position).clone();
                        composerItem.setComposerImgURL("");
                        composerItem.setCoverURL("");

                        Bundle bundle = new Bundle();
                        // The store-type key carries a MediaType id here, the audio media type.
                        bundle.putInt("param_store_type", MediaType.AUDIO.id);
                        bundle.putBoolean("is_library", loadOfflineData);

                        ContentPreviewManager.startComposerActivity(activity, null, composerItem, false, bundle);
                    }
                }.start();
            } else if (itemsGroup.getMediaType() == MediaType.MAGAZINE) {
                // Magazines: an issue opens in the reader only when the download manager knows it
                // and its stored file still exists on disk. Otherwise the product page opens with
                // a clone of the issue.
                new CustomThread() {
                    private boolean openIssue = false;
                    private LibraryItem libraryItem;

                    @Override
                    protected void doInBackground() {
                        libraryItem = Redemption.getInstance().getDownloadManager().getItem(itemsGroup.getItems().get(position));
                        if (libraryItem != null && Utilities.FileUtils.checkFileExistence(libraryItem.getLocalStoredURL())) {
                            openIssue = true;
                        }
                    }

                    @Override
                    protected void onPostExecute() {
                        if (openIssue) {
                            try {
                                // A null intent leaves the tap without effect. If no activity can
                                // handle the intent, a toast is shown instead of letting the
                                // exception escape.
                                Intent mediaViewIntent = Utilities.getMediaViewIntent(activity, libraryItem, false);
                                if (mediaViewIntent != null) {
                                    activity.startActivity(mediaViewIntent);
                                }
                            } catch (ActivityNotFoundException activityNotFoundException) {
                                UIUtils.showToast(activity, R.string.activity_not_found_toast);
                            }
                        } else {
                            MagazineItem magazineItem = (MagazineItem) itemsGroup.getItems().get(position).clone();
                            ContentPreviewManager.startProductActivity(activity, magazineItem);
                        }
                    }
                }.start();

            } else if (itemsGroup.getMediaType() == MediaType.RINGTONE) {
                // Ringtones: the dialog gets the tapped item and the id of its group under
                // param_id.
                RingtoneItem item = (RingtoneItem) itemsGroup.getItems().get(position);
                Bundle bundle = new Bundle();
                bundle.putString("param_id", itemsGroup.getId());
                ContentPreviewManager.showRingtoneDialog(activity, item, bundle);
            }
        }
    }


    @Override
    public void onItemLongClick(ItemsGroup itemsGroup, int position) {

    }

    @Override
    public void onHeaderMoreClick(ItemsGroup itemsGroup) {

    }

    /**
     * Sends the user to a store home screen. The drawer position sent depends on the library type,
     * and playlist shares music's position. Any other library type throws
     * IllegalArgumentException.
     */
    @Override
    public void onActionClick(View view) {
        Bundle bundle = new Bundle();
        if (mLibraryType == LibraryType.MAGAZINE) {
            bundle.putInt("selected_navigation_drawer_position", 6);
        } else if (mLibraryType == LibraryType.MUSIC || mLibraryType == LibraryType.PLAYLIST) {
            bundle.putInt("selected_navigation_drawer_position", 3);
        } else if (mLibraryType == LibraryType.RINGTONE) {
            bundle.putInt("selected_navigation_drawer_position", 9);
        } else {
            throw new IllegalArgumentException("un supported store type");
        }

        // The tag is "other_stores_tag" followed by the magazine store id, whatever the library
        // type.
        final StringBuilder builder = new StringBuilder();
        builder.append("other_stores_tag");
        builder.append(StoreType.MAGAZINE.getId());
        String tag = builder.toString();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentBaseContainer, HomeFragment.newInstance(bundle), tag).commit();
    }
    // endregion

    // region private methods
    private void handleOnPostExecute() {
        // Runs from onPostExecute, which can fire after the fragment is detached, and also from
        // onActivityCreated. The isAdded guard keeps getString and view work off a detached
        // fragment.
        if (!isAdded())
            return;
        // Any previous error fragment and rows are cleared first, so a reload never stacks new
        // views under old ones.
        mFragmentHelper.removeErrorFragment();
        if (mContainerLinearLayout.getChildCount() > 0)
            mContainerLinearLayout.removeAllViews();

        if (mItemGroups.isEmpty()) {
            showNoDataErrorFragment();
            return;
        }
        mContainerLinearLayout.setVisibility(View.VISIBLE);
        // A new manager is built on every draw and the previous one is dropped, so later
        // notifyDataSetChanged calls from the receiver reach the rows now on screen.
        mStreamLayoutManager = new StreamLayoutManager();
        mStreamLayoutManager.setAllowAdaptersKeepState(true);
        mStreamLayoutManager.showStreamHeader(false);
        if (!TextUtils.isEmpty(mItemId)) {
            mStreamLayoutManager.setSelectedItemId(mItemId);
        }
        // Recently played music, the three song lists and the curator list use the MORE layout
        // type. Every other group uses LIBRARY.
        if (mGroupId.equals(getString(R.string.recently_played_music_id)) || mGroupId.equals(getString(R.string.library_song_all))
                || mGroupId.equals(getString(R.string.library_song_purchased)) || mGroupId.equals(getString(R.string.library_song_offline))
                || mGroupId.equals(getString(R.string.library_curator_id))) {
            mStreamLayoutManager.setStreamLayoutType(StreamLayoutType.MORE);
        } else {
            mStreamLayoutManager.setStreamLayoutType(StreamLayoutType.LIBRARY);
        }
        mStreamLayoutManager.setUseItemGroupAsStoreType(true);
        View content = null;
        for (int position = 0; position < mItemGroups.size(); position++) {
            ItemsGroup itemsGroup = mItemGroups.get(position);
            if (position == 0) {
                // The header is added once, before the first group. Magazines show numberOfIssues,
                // the total over all magazine groups, because each group holds only one magazine's
                // issues. For example, two magazines with 3 and 2 downloaded issues show 5. Other
                // lists show the first group's item count.
                addHeaderView(itemsGroup.getMediaType(), mGroupId.equals(getString(R.string.library_magazine_id)) ? numberOfIssues : itemsGroup.getItemsCount());
            }
            // Each magazine group gets its own sub-header with its title, cover and issue count,
            // placed above its rows.
            if (mGroupId.equals(getString(R.string.library_magazine_id))) {
                addMagazineHeader(itemsGroup.getTitle(), itemsGroup.getCoverURL(), itemsGroup.getItemsCount());
            }
            content = mStreamLayoutManager.buildStreamItem(this, itemsGroup);
            mContainerLinearLayout.addView(content);
        }
        // The loading fragment is removed only after every group view has been added.
        mFragmentHelper.removeLoadingFragment();
        // The search looks only at the last group's items and the recycler view of the last view
        // built. For example, a matching item at index 4 scrolls there and clears mItemId. When no
        // item matches, mItemId stays set for the next draw.
        if (!TextUtils.isEmpty(mItemId)) {
            RecyclerView recyclerView = (RecyclerView) content.findViewById(R.id.recycler_view);
            if (recyclerView == null) {
                return;
            }
            int i = 0;
            for (BaseItem item : mItemGroups.get(mItemGroups.size() - 1).getItems()) {
                if (item.getId() != null && item.getId().equals(mItemId)) {
                    moveScrollViewToPosition(recyclerView, i);
                    mItemId = null;
                    return;
                }
                i++;
            }
        }
    }

    /**
     * Adds the list header only when this fragment shows its own toolbar. The header shows a count
     * text plus an overflow button whose options depend on the group.
     */
    private void addHeaderView(MediaType mediaType, int itemCount) {
        if (!mShowToolbar) {
            return;
        }
        View headerView = getLayoutInflater().inflate(R.layout.generic_header_view, null);
        headerView.setClickable(true);
        headerView.setFocusable(false);
        headerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(R.dimen.general_56_dp)));
        TextView title = (TextView) headerView.findViewById(R.id.title);
        if (title != null) {
            title.setTextColor(Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A87));
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.general_14_dp));
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) title.getLayoutParams();
            layoutParams.setMarginStart(getResources().getDimensionPixelOffset(R.dimen.general_2_dp));
            List<LibraryAttribute> attributes = new ArrayList<>();

            // Attributes are collected from the first group only. Each one is added if at least
            // one item in that group carries it, and the list shapes the wording that
            // formatLibraryHeader produces.
            if (hasAttributeItem(mItemGroups.get(0), LibraryAttribute.DOWNLOAD)) {
                attributes.add(LibraryAttribute.DOWNLOAD);
            }
            if (hasAttributeItem(mItemGroups.get(0), LibraryAttribute.PURCHASE)) {
                attributes.add(LibraryAttribute.PURCHASE);
            }
            if (hasAttributeItem(mItemGroups.get(0), LibraryAttribute.OFFLINE)) {
                attributes.add(LibraryAttribute.OFFLINE);
            }
            if (hasAttributeItem(mItemGroups.get(0), LibraryAttribute.FOLLOW)) {
                attributes.add(LibraryAttribute.FOLLOW);
            }
            // Curator lists pass no attributes and the CURATOR type. Other lists pass the
            // fragment's action type.
            if (mItemGroups.get(0).getItemTypeEnum() == ItemType.CURATOR) {
                title.setText(Utilities.StringFormatter.formatLibraryHeader
                        (activity, itemCount, null, ItemType.CURATOR, mLibraryType.storeType));
            } else {
                title.setText(Utilities.StringFormatter.formatLibraryHeader
                        (activity, itemCount, attributes, mItemType, mLibraryType.storeType));
            }
        }
        headerView.findViewById(R.id.action_button_container).setVisibility(View.VISIBLE);
        RoundedProgressView optionButton = (RoundedProgressView) headerView.findViewById(R.id.item_option);
        optionButton.setVisibility(View.VISIBLE);
        optionButton.setOutlineColor(Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, mLibraryType.storeType));
        optionButton.setInvertColorsOnProgress(true);
        UIUtils.setButtonBackground(optionButton, Redemption.getInstance().getColorLoader().getColorID(ColorType.BACKGROUND_COLOR_A0, StoreType.MUSIC),
                Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0,
                        Utilities.getStoreTypeFromMediaType(mediaType)), false, R.drawable.ic_overflow);
        optionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The option helper always opens on item 0 of the first group, with options passed
                // as numeric codes. The song library adds codes 8 and 9, recently played music
                // adds 8, 9, 12 and 28, and recent magazines or ringtones add only 28. Other
                // groups show the menu with no codes added here.
                ItemOptionHelper optionHelper = ItemOptionHelper.getInstance(activity);
                optionHelper.setHeaderType(0);
                optionHelper.setTitle(R.string.overflow_more_option);
                optionHelper.setStreamLayoutType(StreamLayoutType.LIBRARY);
                optionHelper.setPlayerFetchData(false);
                if (mGroupId.equals(getString(R.string.library_song_id))) {

                    optionHelper.setItemGroup(mItemGroups.get(0)).setItemPosition(0).setBaseItem(mItemGroups.get(0).getItems().get(0));
                    // The song library's two options are offered when the user is subscribed or
                    // when any item in the first group is downloaded or offline.
                    if (Redemption.getInstance().isSubscribed() || hasAttributeItem(mItemGroups.get(0), LibraryAttribute.DOWNLOAD) || hasAttributeItem(mItemGroups.get(0),
                            LibraryAttribute.OFFLINE)) {
                        optionHelper.addItemOption(8);
                        optionHelper.addItemOption(9);
                    }
                } else if (mGroupId.equals(getString(R.string.recently_played_music_id))) {

                    if (mItemGroups == null || mItemGroups.isEmpty()) {
                        return;
                    }
                    optionHelper.setItemGroup(mItemGroups.get(0)).setItemPosition(0).setBaseItem(mItemGroups.get(0).getItems().get(0));
                    optionHelper.addItemOption(8);
                    optionHelper.addItemOption(9);
                    optionHelper.addItemOption(12);
                    optionHelper.addItemOption(28);
                } else if (mGroupId.equals(getString(R.string.recently_played_magazine_id)) || mGroupId.equals(getString(R.string.recently_played_ringtone_id))) {
                    optionHelper.setItemGroup(mItemGroups.get(0)).setItemPosition(0).setBaseItem(mItemGroups.get(0).getItems().get(0));
                    optionHelper.addItemOption(28);
                }
                optionHelper.show();

            }
        });

        // Magazine, ringtone and curator headers show no overflow button.
        if (mGroupId.equals(getString(R.string.library_magazine_id)) || mGroupId.equals(getString(R.string.library_ringtone_id))
                || mGroupId.equals(getString(R.string.library_curator_id))) {
            headerView.findViewById(R.id.action_button_container).setVisibility(View.GONE);
            optionButton.setVisibility(View.GONE);
        }

        // Hides the button only when all three hold: no subscription, the song library group, and
        // no downloaded item in the first group. For example, a non-subscribed user with only
        // purchased songs in the song library sees no button.
        if (!(Redemption.getInstance().isSubscribed() || !mGroupId.equals(getString(R.string.library_song_id))
                || hasAttributeItem(mItemGroups.get(0), LibraryAttribute.DOWNLOAD))) {
            headerView.findViewById(R.id.action_button_container).setVisibility(View.GONE);
            optionButton.setVisibility(View.GONE);
        }

        // The header is followed by a divider line before the rows are appended.
        mContainerLinearLayout.addView(headerView);
        mContainerLinearLayout.addView(UIUtils.getLineView(activity, 0, 0, 0, 0));
    }

    /**
     * Returns true as soon as any item in the group carries the attribute. An empty group returns
     * false. The group's items must not be null, and neither may any item's attribute collection.
     */
    public boolean hasAttributeItem(ItemsGroup group, LibraryAttribute attribute) {
        if (group.getItems().isEmpty()) {
            return false;
        }
        for (BaseItem baseItem : group.getItems()) {
            if (baseItem.getLibraryAttribute().contains(attribute)) {
                return true;
            }
        }
        return false;
    }

    private void addMagazineHeader(String title, String coverURL, int itemCount) {
        // Magazine sub-headers are not clickable, unlike the main header, and they show the
        // magazine's cover as a round thumbnail next to its title.
        View headerView = getLayoutInflater().inflate(R.layout.generic_header_view, null);
        headerView.setClickable(false);
        headerView.setFocusable(false);
        headerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(R.dimen.general_56_dp)));
        TextView titleTextView = (TextView) headerView.findViewById(R.id.title);
        if (titleTextView != null) {
            titleTextView.setTextColor(Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A87));
            titleTextView.setText(title);
        }
        TextView subTitle = (TextView) headerView.findViewById(R.id.subtitle);
        if (subTitle != null) {
            subTitle.setTextColor(Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A54));
            // The subtitle is the issue count, formatted as magazine items.
            subTitle.setText(Utilities.StringFormatter.applyNewNumberFormatter(activity, itemCount, StoreType.MAGAZINE, ItemType.ITEM));
        }
        // The same pixel size goes twice into the cropper URL template, then into the circular
        // transformation. The requested image is therefore square and matches the view size before
        // quality metadata is appended.
        final int size = getResources().getDimensionPixelSize(R.dimen.circular_image_size);
        ImageView thumbnail = (ImageView) headerView.findViewById(R.id.circular_thumb);
        thumbnail.setVisibility(View.VISIBLE);
        String imageURL = Utilities.appendImageMetaData(String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL, size, size, coverURL), ImageQuality.VERY_VERY_LOW);
        Redemption.getInstance().getPicassoClient().load(imageURL).transform(new CircularTransformation(size)).into(thumbnail);
        mContainerLinearLayout.addView(headerView);
        mContainerLinearLayout.addView(UIUtils.getLineView(activity, 0, 0, 0, 0));
    }

    private void showNoDataErrorFragment() {
        int noDataMessage = getErrorMessageResId();
        int noDataDesc = getErrorDescResId();
        // Playlists reuse the music library type for styling the empty state. Title, description
        // and image come from the helpers below and setUpErrorResources.
        mFragmentHelper.showErrorFragment(noDataMessage, noDataDesc, noDataFoundResource,
                mLibraryType == LibraryType.PLAYLIST ? LibraryType.MUSIC : mLibraryType);
    }

    private int getErrorMessageResId() {
        // Picks the empty-state title by group id. Recent lists, ringtones, magazines, playlists,
        // followed playlists and curators have their own text, and every other id falls back to
        // the generic music message.
        final int resId;
        if (mGroupId.equals(getString(R.string.recently_played_music_id)))
            resId = R.string.no_recent_song_created_title;
        else if (mGroupId.equals(getString(R.string.recently_played_magazine_id)))
            resId = R.string.no_recent_magazine_created_title;
        else if (mGroupId.equals(getString(R.string.recently_played_ringtone_id)))
            resId = R.string.no_recent_ringtone_created_title;
        else if (mGroupId.equals(getString(R.string.library_ringtone_id)))
            resId = R.string.no_data_found_ringtone;
        else if (mGroupId.equals(getString(R.string.library_magazine_id)))
            resId = R.string.no_data_found_magazine;
        else if (mGroupId.equals(getString(R.string.library_playlist_id)))
            resId = R.string.no_playlist_created_message;
        else if (mGroupId.equals(getString(R.string.library_playlist_followed)))
            resId = R.string.no_follow_playlist_message;
        else if (mGroupId.equals(getString(R.string.library_curator_id)))
            resId = R.string.no_follow_curator_message;
        else
            resId = R.string.no_data_found_music;
        return resId;
    }

    private int getErrorDescResId() {
        // Uses the same group-id order as getErrorMessageResId, so each title is paired with its
        // matching description, and the music text is again the fallback.
        final int noDataDesc;
        if (mGroupId.equals(getString(R.string.recently_played_music_id)))
            noDataDesc = R.string.no_recent_song_created_message;
        else if (mGroupId.equals(getString(R.string.recently_played_magazine_id)))
            noDataDesc = R.string.no_recent_magazine_created_message;
        else if (mGroupId.equals(getString(R.string.recently_played_ringtone_id)))
            noDataDesc = R.string.no_recent_ringtone_created_message;
        else if (mGroupId.equals(getString(R.string.library_ringtone_id)))
            noDataDesc = R.string.no_data_found_desc_ringtone;
        else if (mGroupId.equals(getString(R.string.library_magazine_id)))
            noDataDesc = R.string.no_data_found_desc_magazine;
        else if (mGroupId.equals(getString(R.string.library_playlist_id)))
            noDataDesc = R.string.no_playlist_created_details;
        else if (mGroupId.equals(getString(R.string.library_playlist_followed)))
            noDataDesc = R.string.no_follow_playlist_details;
        else if (mGroupId.equals(getString(R.string.library_curator_id)))
            noDataDesc = R.string.no_follow_curator_details;
        else
            noDataDesc = R.string.no_data_found_desc_music;
        return noDataDesc;
    }

    // Picks the empty-state image for the library type and the current theme (1 = light)
    private void setUpErrorResources() {
        int theme = Redemption.getInstance().getColorLoader().loadThemeTypePref(activity);
        if (theme == 1) {
            if (mLibraryType == LibraryType.PLAYLIST) {
                noDataFoundResource = R.drawable.ic_playlist;
            } else if (mLibraryType == LibraryType.MUSIC) {
                noDataFoundResource = R.drawable.ic_music_my_library;
            } else if (mLibraryType == LibraryType.MAGAZINE) {
                noDataFoundResource = R.drawable.ic_magazine;
            } else if (mLibraryType == LibraryType.RINGTONE) {
                noDataFoundResource = R.drawable.ic_ringtone_library;
            } else {
                // Reached for any library type other than playlist, music, magazine or ringtone.
                // Because this runs from onCreate, such a type stops the fragment from being
                // created.
                throw new IllegalAccessError("Please Handle New Library Type");
            }
        } else {
            if (mLibraryType == LibraryType.PLAYLIST) {
                noDataFoundResource = R.drawable.ic_dark_playlist;
            } else if (mLibraryType == LibraryType.MUSIC) {
                noDataFoundResource = R.drawable.ic_dark_music_my_library;
            } else if (mLibraryType == LibraryType.MAGAZINE) {
                noDataFoundResource = R.drawable.ic_dark_magazine;
            } else if (mLibraryType == LibraryType.RINGTONE) {
                noDataFoundResource = R.drawable.ic_dark_ringtone_library;
            } else {
                throw new IllegalAccessError("Please Handle New Library Type");
            }
        }

    }

    // endregion
    // region broadcast receiver
    private BroadcastReceiver mForceRefreshBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent with no action is ignored. Each action either reloads the matching lists
            // from the database or only redraws the current rows.
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            // A finished download reloads the offline song, album and artist lists and the song
            // library, since those queries depend on download state.
            if (action.equals("download_completed")) {
                if (mGroupId.equals(getString(R.string.library_song_offline))
                        || mGroupId.equals(getString(R.string.library_album_offline))
                        || mGroupId.equals(getString(R.string.library_artist_offline))
                        || mGroupId.equals(getString(R.string.library_song_id)))
                    loadLibraryItems();
            } else if (action.equals("complete_offline_download")) {
                // A finished offline playlist download changes only the offline playlist list.
                if (mGroupId.equals(getString(R.string.library_playlist_offline))) {
                    loadLibraryItems();
                }
            } else if (action.equals("refresh_downloader")) {
                // Downloader refreshes reload the three playlist lists, whose offline counts and
                // rows depend on download state.
                if (mGroupId.equals(getString(R.string.library_playlist_all)) ||
                        mGroupId.equals(getString(R.string.library_playlist_offline)) ||
                        mGroupId.equals(getString(R.string.library_playlist_created))) {
                    loadLibraryItems();
                }
            } else if (action.equals("cancel_offline_download")) {
                if (mGroupId.equals(getString(R.string.library_playlist_id)))
                    loadLibraryItems();
            } else if (action.equals("refresh_library") || action.equals("action_follow_list_refresh")) {
                // General library and follow-list refreshes reload every group, whatever its id.
                loadLibraryItems();
            } else if (action.equals("com.samsung.srjo.redemption.delete_history")) {
                // Deleting history reloads all three recently played lists.
                if (mGroupId.equals(getString(R.string.recently_played_music_id)) || mGroupId.equals(getString(R.string.recently_played_magazine_id)) || mGroupId.equals(getString(R.string.recently_played_ringtone_id))) {
                    loadLibraryItems();
                }
            } else if (action.equals("com.samsung.srjo.redemption.add_history")) {
                // Adding history reloads only the magazine and ringtone history. Recently played
                // music reacts to the song_changed action below instead.
                if (mGroupId.equals(getString(R.string.recently_played_magazine_id)) || mGroupId.equals(getString(R.string.recently_played_ringtone_id))) {
                    loadLibraryItems();
                }
            } else if (action.equals("refresh_action")) {
                // Redraws the current rows without querying again, for example to update per-item
                // state. Nothing happens before the first draw.
                if (mStreamLayoutManager != null)
                    mStreamLayoutManager.notifyDataSetChanged();
            } else if (action.equals("download_completed")) {
                if (mGroupId.equals(getString(R.string.library_song_id)))
                    loadLibraryItems();
            } else if (action.equals("com.samsung.srjo.redemption.song_changed")) {
                // In recently played music, mode 1 reloads the history and mode 3 only redraws.
                // The song lists redraw on any mode, and other groups ignore the action.
                if (mGroupId.equals(getString(R.string.recently_played_music_id))) {
                    int mode = intent.getIntExtra("param_mode", 0);
                    if (mode == 1)
                        loadLibraryItems();
                    else if (mode == 3 && mStreamLayoutManager != null)
                        mStreamLayoutManager.notifyDataSetChanged(true);
                } else if (mGroupId.equals(getString(R.string.library_song_all)) || mGroupId.equals(getString(R.string.library_song_offline))
                        || mGroupId.equals(getString(R.string.library_song_purchased))) {
                    if (mStreamLayoutManager != null)
                        mStreamLayoutManager.notifyDataSetChanged(true);
                }
            } else if ("store_selection".equals(action)) {
                // The destination defaults to 2 when absent. Only destination 2 pops this fragment
                // off the back stack, and only while it is still added.
                int fragmentType = intent.getIntExtra("extra_navigation_dest", 2);
                if (fragmentType == 2 && isAdded()) {
                    getFragmentManager().popBackStackImmediate();
                }
            }
        }
    };

    private Runnable mHandler = new Runnable() {
        @Override
        public void run() {
            if (mGroupId.equals(getString(R.string.library_playlist_id))) {
                AppBroadcastManager.getInstance().sendBroadcast("refresh_library");
            }
            loadLibraryItems();
        }
    };

    /**
     * Called from onCreate and paired with unregisterBroadcastReceiver in onDestroy, so the
     * receiver follows the fragment instance, not its view.
     */
    private void registerBroadcastReceiver() {
        AppBroadcastManager.getInstance().registerBroadcastReceiver(mForceRefreshBroadcastReceiver);
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "refresh_downloader");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "complete_offline_download");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "refresh_action");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "download_completed");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "com.samsung.srjo.redemption.song_changed");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "refresh_library");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "com.samsung.srjo.redemption.delete_history");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "com.samsung.srjo.redemption.add_history");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "complete_offline_download");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "cancel_offline_download");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "action_follow_list_refresh");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "store_selection");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "download_completed");
    }

    private void unregisterBroadcastReceiver() {
        AppBroadcastManager.getInstance().unregisterBroadcastReceiver(mForceRefreshBroadcastReceiver);
    }
    // endregion

    // region AsyncTask
    private class LibraryFetcher extends AsyncTask<Void, Integer, Void> {
        /**
         * Each fetcher owns its result list, and it becomes mItemGroups only in onPostExecute. A
         * cancelled fetcher's list is simply dropped.
         */
        private final List<ItemsGroup> mGroups = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            // Called directly instead of through publishProgress because onPreExecute already runs
            // on the UI thread, so the loading fragment appears before the worker starts.
            onProgressUpdate(SHOW_LOADING_FRAGMENT);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // A cancelled task, empty progress or a missing helper shows nothing.
            if (isCancelled() || values == null || values.length == 0 || mFragmentHelper == null)
                return;
            switch (values[0]) {
                case SHOW_LOADING_FRAGMENT:
                    mFragmentHelper.showLoadingFragment();
                    break;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Every load, including reloads triggered by broadcasts, waits 250 ms before it starts
            // querying.
            SystemClock.sleep(250);
            // Each load fills its own list, published in onPostExecute, so groups from another
            // load are never mixed into this one.
            mLoadingGroups.set(mGroups);
            List<BaseItem> items = new ArrayList<>();
            HashSet<BaseItem> itemsHashSet = new HashSet<>();
            // The first matching branch wins. The ringtone branch further down also catches any
            // unmatched group id when the library type is RINGTONE, so its place after the
            // specific ids matters.
            if (mGroupId.equals(getString(R.string.library_artist_followed))) {
                items = FollowDao.getInstance().getFollowLists(ItemType.COMPOSER);
                addToGroupList(mGroupId, getString(mGroupTitle), null, MediaType.AUDIO, ItemType.COMPOSER, LayoutMode.GRID, items);
            } else if (mGroupId.equals(getString(R.string.library_artist_purchased))) {
                // Purchased artists come from the purchase table: added entries, audio media type,
                // and not marked as various artists.
                items = PurchasedDao.getInstance().getPurchasedComposerItems("update_status=? AND "
                                + "media_type=? AND "
                                + "is_various=?",
                        new String[]{String.valueOf(UpdateStatus.ADD.id),
                                String.valueOf(MediaType.AUDIO.id), "0"});
                addToGroupList(mGroupId, null, null, MediaType.AUDIO, ItemType.COMPOSER, LayoutMode.GRID, items);
            } else if (mGroupId.equals(getString(R.string.library_artist_offline))) {
                // Offline artists merge store composers with composers of downloaded playlist
                // songs. The HashSet drops entries that BaseItem's equals and hashCode treat as
                // the same, and the set's order is not kept.
                StoreDao mLibraryItemDao = StoreDao.getInstance();
                List<BaseItem> songItemList = mLibraryItemDao.getLibraryComposerBaseItems(StoreType.MUSIC, null);
                itemsHashSet.addAll(songItemList);
                songItemList.clear();
                itemsHashSet.addAll(PlaylistDao.getInstance().getPlaylistComposerItems("download_status=? AND "
                        + "is_various=?",
                        new String[]{String.valueOf(DownloadStatus.DOWNLOADED.id),
                                "0"}));
                songItemList.addAll(itemsHashSet);
                addToGroupList(mGroupId, null, null, MediaType.AUDIO, ItemType.COMPOSER, LayoutMode.GRID, songItemList);
            } else if (mGroupId.equals(getString(R.string.library_artist_all))) {
                // All artists merge four sources: store composers, followed composers, composers
                // of downloaded playlist songs, then purchased composers through addPurchased.
                // Because the last source goes through addPurchased, artists already present get
                // the PURCHASE attribute instead of being duplicated.
                StoreDao libraryItemDao = StoreDao.getInstance();
                List<BaseItem> list = null;
                list = libraryItemDao.getLibraryComposerBaseItems(StoreType.MUSIC, null);
                itemsHashSet.addAll(list);
                list.clear();
                list = FollowDao.getInstance().getFollowLists(ItemType.COMPOSER);
                itemsHashSet.addAll(list);
                list.clear();
                list.addAll(PlaylistDao.getInstance().getPlaylistComposerItems("download_status=? AND "
                        + "is_various=?",
                        new String[]{String.valueOf(DownloadStatus.DOWNLOADED.id), "0"}));
                itemsHashSet.addAll(list);
                list.clear();
                list = (PurchasedDao.getInstance().getPurchasedComposerItems("update_status=? AND "
                                + "media_type=? AND "
                                + "is_various=?",
                        new String[]{String.valueOf(UpdateStatus.ADD.id),
                                String.valueOf(MediaType.AUDIO.id), "0"}));
                addPurchased(itemsHashSet, list);
                list.clear();
                list.addAll(itemsHashSet);
                addToGroupList(mGroupId, null, null, MediaType.AUDIO, ItemType.COMPOSER, LayoutMode.GRID, list);
            } else if (mGroupId.equals(getString(R.string.library_album_offline))) {
                StoreDao itemDao = StoreDao.getInstance();
                // Offline albums come from the store query, which filters on item and store type
                // only, merged with groups of downloaded playlist songs.
                List<BaseItem> groups = itemDao.
                        getLibraryItems("item_type=? AND "
                                        + "store_type=?",
                                new String[]{String.valueOf(ItemType.GROUP.id), String.valueOf(StoreType.MUSIC.id)},
                                ItemType.COMPOSER,
                                StoreType.MUSIC);
                itemsHashSet.addAll(groups);
                groups.clear();
                groups = PlaylistDao.getInstance().getPlaylistGroupItems("download_status=?",
                        new String[]{String.valueOf(DownloadStatus.DOWNLOADED.id)});

                itemsHashSet.addAll(groups);
                groups.clear();
                groups.addAll(itemsHashSet);
                addToGroupList(mGroupId, getString(mGroupTitle), null, MediaType.AUDIO, ItemType.GROUP, LayoutMode.GRID, groups);
            } else if (mGroupId.equals(getString(R.string.library_album_purchased))) {
                // Purchased albums exclude groups flagged group_deleted.
                items = PurchasedDao.getInstance().getPurchasedGroupItems("update_status=? AND "
                                + "media_type=? AND "
                                + "group_deleted=?",
                        new String[]{String.valueOf(UpdateStatus.ADD.id),
                                String.valueOf(MediaType.AUDIO.id), "0"});
                addToGroupList(mGroupId, getString(mGroupTitle), null, MediaType.AUDIO, ItemType.GROUP, LayoutMode.GRID, items);
            } else if (mGroupId.equals(getString(R.string.library_album_all))) {
                StoreDao libraryItemDao = StoreDao.getInstance();
                // All albums merge store groups, favourite groups and groups of downloaded
                // playlist songs. Purchased groups are merged last through addPurchased, so a
                // purchased album already present is marked instead of added twice.
                List<BaseItem> songsGroups = libraryItemDao.getLibraryItems("item_type=? AND "
                                + "store_type=?",
                        new String[]{String.valueOf(ItemType.GROUP.id), String.valueOf(StoreType.MUSIC.id)},
                        ItemType.COMPOSER,
                        StoreType.MUSIC);
                itemsHashSet.addAll(songsGroups);
                songsGroups.clear();
                songsGroups = FavoriteDao.getInstance().getFavoriteGroupItems("item_type=? AND "
                                + "update_status=?",
                        new String[]{String.valueOf(ItemType.GROUP.id),
                                String.valueOf(UpdateStatus.ADD.id)});
                itemsHashSet.addAll(songsGroups);
                songsGroups.clear();
                songsGroups.addAll(PlaylistDao.getInstance().getPlaylistGroupItems("download_status=?",
                        new String[]{String.valueOf(DownloadStatus.DOWNLOADED.id)}));
                itemsHashSet.addAll(songsGroups);
                songsGroups.clear();
                songsGroups.addAll(PurchasedDao.getInstance().getPurchasedGroupItems("update_status=? AND "
                                + "media_type=? AND "
                                + "group_deleted=?",
                        new String[]{String.valueOf(UpdateStatus.ADD.id),
                                String.valueOf(MediaType.AUDIO.id), "0"}));
                addPurchased(itemsHashSet, songsGroups);
                songsGroups.clear();
                songsGroups.addAll(itemsHashSet);
                addToGroupList(mGroupId, getString(mGroupTitle), null, MediaType.AUDIO, ItemType.GROUP, LayoutMode.GRID, songsGroups);
            } else if (mGroupId.equals(getString(R.string.library_song_offline))) {
                StoreDao itemDao = StoreDao.getInstance();
                // Offline songs are downloaded music items from the store merged with downloaded
                // playlist songs, with duplicates dropped by the HashSet.
                List<BaseItem> songItems = itemDao.getLibraryItems(
                        "item_type=? AND "
                                + "store_type=? AND "
                                + "download_status=?",
                        new String[]{String.valueOf(ItemType.ITEM.id),
                                String.valueOf(StoreType.MUSIC.id), String.valueOf(DownloadStatus.DOWNLOADED.getId())}, ItemType.GROUP, StoreType.MUSIC);

                itemsHashSet.addAll(songItems);
                songItems.clear();
                songItems = PlaylistDao.getInstance().getPlaylistItemAsBaseItems("download_status=?",
                        new String[]{String.valueOf(DownloadStatus.DOWNLOADED.id)});
                itemsHashSet.addAll(songItems);
                songItems.clear();
                songItems.addAll(itemsHashSet);
                addToGroupList(mGroupId, getString(mGroupTitle), null, MediaType.AUDIO, ItemType.ITEM, LayoutMode.LIST, songItems);
            } else if (mGroupId.equals(getString(R.string.library_song_purchased))) {
                // Purchased songs: added audio purchases, read with the two trailing arguments 0
                // and 0.
                items = PurchasedDao.getInstance().getPurchasedItems("update_status=? AND "
                                + "media_type=?",
                        new String[]{String.valueOf(UpdateStatus.ADD.id), String.valueOf(MediaType.AUDIO.id)},
                        MediaType.AUDIO,
                        0,
                        0);
                addToGroupList(mGroupId, getString(mGroupTitle), null, MediaType.AUDIO, ItemType.ITEM, LayoutMode.LIST, items);
            } else if (mGroupId.equals(getString(R.string.library_song_all))) {
                StoreDao itemDao = StoreDao.getInstance();
                // All songs merge downloaded store songs, favourites, downloaded playlist songs
                // and purchases. Here purchases go in with plain addAll, so no item gains the
                // PURCHASE attribute during the merge, and an equal item already in the set is
                // kept as it is.
                List<BaseItem> songItems = itemDao.getLibraryItems("item_type=? AND "
                                + "store_type=? AND "
                                + "download_status=?",
                        new String[]{String.valueOf(ItemType.ITEM.id),
                                String.valueOf(StoreType.MUSIC.id), String.valueOf(DownloadStatus.DOWNLOADED.getId())}, ItemType.GROUP, StoreType.MUSIC);
                itemsHashSet.addAll(songItems);
                songItems.clear();
                songItems = FavoriteDao.getInstance().getFavoriteItemAsBaseItem("item_type=? AND "
                                + "update_status=?",
                        new String[]{String.valueOf(ItemType.ITEM.id),
                                String.valueOf(UpdateStatus.ADD.id)});
                itemsHashSet.addAll(songItems);
                songItems.clear();
                songItems.addAll(PlaylistDao.getInstance().getPlaylistItemAsBaseItems("download_status=?",
                        new String[]{String.valueOf(DownloadStatus.DOWNLOADED.id)}));
                itemsHashSet.addAll(songItems);
                songItems.clear();
                songItems.addAll(PurchasedDao.getInstance().getPurchasedItems("update_status=? AND "
                                + "media_type=?",
                        new String[]{String.valueOf(UpdateStatus.ADD.id), String.valueOf(MediaType.AUDIO.id)},
                        MediaType.AUDIO,
                        0,
                        0));
                itemsHashSet.addAll(songItems);
                songItems.clear();
                songItems.addAll(itemsHashSet);
                addToGroupList(mGroupId, getString(mGroupTitle), null, MediaType.AUDIO, ItemType.ITEM, LayoutMode.LIST, songItems);
            } else if (mGroupId.equals(getString(R.string.library_playlist_offline))) {
                items = PlaylistDao.getInstance().getOfflinePlaylistAsBaseItem();
                addToGroupList(mGroupId, getString(mGroupTitle), null, MediaType.AUDIO, ItemType.PLAYLIST, LayoutMode.GRID, items);
            } else if (mGroupId.equals(getString(R.string.library_playlist_created))) {
                // Created playlists are rows of type 0 with the ADD update status.
                items = PlaylistDao.getInstance().getPlaylistAsBaseItem("type=? AND "
                                + "update_status=?",
                        new String[]{String.valueOf(0),
                                String.valueOf(UpdateStatus.ADD.id)},
                        true);
                addToGroupList(mGroupId, getString(mGroupTitle), null, MediaType.AUDIO, ItemType.PLAYLIST, LayoutMode.GRID, items);
            } else if (mGroupId.equals(getString(R.string.library_playlist_followed))) {
                items = FollowDao.getInstance().getFollowLists(ItemType.PLAYLIST);
                addToGroupList(mGroupId, null, null, MediaType.AUDIO, ItemType.PLAYLIST, LayoutMode.GRID, items);
            } else if (mGroupId.equals(getString(R.string.library_playlist_all))) {
                PlaylistDao itemDao = PlaylistDao.getInstance();
                // All playlists merge the created playlists with the followed ones, with
                // duplicates dropped by the set.
                List<BaseItem> playlist = itemDao.
                        getPlaylistAsBaseItem("type=? AND "
                                        + "update_status=?",
                                new String[]{String.valueOf(0),
                                        String.valueOf(UpdateStatus.ADD.id)},
                                true);
                itemsHashSet.addAll(playlist);
                playlist.clear();
                playlist = FollowDao.getInstance().getFollowLists(ItemType.PLAYLIST);
                itemsHashSet.addAll(playlist);
                playlist.clear();
                playlist.addAll(itemsHashSet);
                addToGroupList(mGroupId, getString(mGroupTitle), null, MediaType.AUDIO, ItemType.PLAYLIST, LayoutMode.GRID, playlist);
            } else if (mGroupId.equals(getString(R.string.library_curator_id))) {
                // Curators come only from the follow list and are shown as a list, not a grid.
                items = FollowDao.getInstance().getFollowLists(ItemType.CURATOR);
                addToGroupList(mGroupId, null, null, MediaType.AUDIO, ItemType.CURATOR, LayoutMode.LIST, items);
            } else if (mGroupId.equals(getString(R.string.recently_played_music_id))) {
                // All three history branches pass 200 and 0 to getHistoryItems. Their order is
                // kept because addToGroupList skips sorting for history groups.
                items = HistoryDao.getInstance().getHistoryItems("media_type=? AND "
                                + "update_status=?",
                        new String[]{String.valueOf(MediaType.AUDIO.id),
                                String.valueOf(UpdateStatus.ADD.id)}, MediaType.AUDIO,
                        200,
                        0);
                addToGroupList(mGroupId, getString(mGroupTitle), null, MediaType.AUDIO, ItemType.ITEM, LayoutMode.LIST, items);
            } else if (mGroupId.equals(getString(R.string.recently_played_magazine_id))) {
                items = HistoryDao.getInstance().getHistoryItems("media_type=? AND "
                                + "update_status=?",
                        new String[]{String.valueOf(MediaType.MAGAZINE.id),
                                String.valueOf(UpdateStatus.ADD.id)}, MediaType.MAGAZINE,
                        200,
                        0);
                addToGroupList(mGroupId, getString(mGroupTitle), null, MediaType.MAGAZINE, ItemType.ITEM, LayoutMode.GRID, items);
            } else if (mGroupId.equals(getString(R.string.recently_played_ringtone_id))) {
                items = HistoryDao.getInstance().getHistoryItems("media_type=? AND "
                                + "update_status=?",
                        new String[]{String.valueOf(MediaType.RINGTONE.id),
                                String.valueOf(UpdateStatus.ADD.id)}, MediaType.RINGTONE,
                        200,
                        0);
                addToGroupList(mGroupId, getString(mGroupTitle), null, MediaType.RINGTONE, ItemType.ITEM, LayoutMode.GRID, items);
            } else if (mGroupId.equals(getString(R.string.library_ringtone_id)) || mLibraryType == LibraryType.RINGTONE) {
                StoreDao itemDao = StoreDao.getInstance();
                // Ringtones are every ringtone-store item, with no download filter, in a single
                // grid group.
                List<BaseItem> ringtones = itemDao.getLibraryItems("item_type=? AND "
                                + "store_type=?",
                        new String[]{String.valueOf(ItemType.ITEM.id),
                                String.valueOf(StoreType.RINGTONE.id)}, ItemType.GROUP, StoreType.RINGTONE);
                addToGroupList(mGroupId, getString(mGroupTitle), null, MediaType.RINGTONE, ItemType.ITEM, LayoutMode.GRID, ringtones);
            } else if (mGroupId.equals(getString(R.string.library_magazine_id))) {
                StoreDao itemDao = StoreDao.getInstance();
                // Each magazine (a store group) becomes its own group holding only its downloaded
                // issues. Magazines with none are skipped, and the rest add to numberOfIssues. For
                // example, magazines with 3, 0 and 2 issues give two groups and a total of 5.
                List<BaseItem> composerGroups = itemDao.getLibraryItems("item_type=? AND "
                                + "store_type=?",
                        new String[]{String.valueOf(ItemType.GROUP.id),
                                String.valueOf(StoreType.MAGAZINE.id)}, ItemType.COMPOSER, StoreType.MAGAZINE);
                numberOfIssues = 0;
                for (BaseItem baseItem : composerGroups) {
                    List<BaseItem> magazineGroups = StoreDao.getInstance().
                            getLibraryItems("item_type=? AND "
                                            + "store_type=? AND "
                                            + "group_id=? AND "
                                            + "download_status=?",
                                    new String[]{String.valueOf(ItemType.ITEM.id),
                                            String.valueOf(StoreType.MAGAZINE.id), baseItem.getId(), String.valueOf(DownloadStatus.DOWNLOADED.id)}
                                    , ItemType.GROUP, StoreType.MAGAZINE);
                    if (magazineGroups.isEmpty())
                        continue;
                    numberOfIssues += magazineGroups.size();
                    addToGroupList(baseItem.getId(), baseItem.getTitle(), baseItem.getCoverURL(),
                            MediaType.MAGAZINE
                            , ItemType.ITEM
                            , LayoutMode.GRID
                            , magazineGroups);
                }
            }
            // Reached only when no query throws. It drops the thread's link to this task's list,
            // so the pooled worker does not keep the list alive after the load.
            mLoadingGroups.remove();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread and only for a task that was not cancelled.
            super.onPostExecute(aVoid);
            // Ringtone loads also close any open ringtone dialog.
            if (mGroupId.equals(getString(R.string.library_ringtone_id)) || mLibraryType == LibraryType.RINGTONE)
                Utilities.DialogUtils.closeRingtoneDialog(activity);
            // The whole list is replaced rather than merged, so groups that vanished from the
            // database disappear from the screen.
            mItemGroups = mGroups;
            handleOnPostExecute();
        }
    }

    // endregion
    // region other
    /** Adds the purchased items; an item already merged from another source gets their purchase attribute. */
    private static void addPurchased(HashSet<BaseItem> itemsHashSet, List<BaseItem> purchased) {
        // Items already merged that also appear in the purchased list gain the PURCHASE attribute.
        // HashSet.addAll then adds only purchases with no equal entry, so the existing copy keeps
        // its other attributes. For example, an album already downloaded and also purchased ends
        // up as one entry carrying both.
        for (BaseItem item : itemsHashSet) {
            if (purchased.contains(item)) {
                item.addLibraryAttribute(LibraryAttribute.PURCHASE);
            }
        }
        itemsHashSet.addAll(purchased);
    }

    /**
     * Must run on a LibraryFetcher worker thread after mLoadingGroups was set. Anywhere else get()
     * returns null and the final add fails.
     */
    private void addToGroupList(String groupId, String groupTitle, String groupCoverURL, MediaType mediaType, ItemType itemType,
                                LayoutMode layoutMode, List<BaseItem> items) {
        // An empty source adds no group. If every source is empty, mItemGroups ends up empty and
        // the empty-state fragment is shown.
        if (items.isEmpty()) {
            return;
        }
        // History lists keep the order their query returned. Every other list is passed to
        // Utilities.sort first.
        if (!groupId.equals(getString(R.string.recently_played_music_id)) &&
                !groupId.equals(getString(R.string.recently_played_magazine_id)) && !groupId.equals(getString(R.string.recently_played_ringtone_id)))
            Utilities.sort(items);
        ItemsGroup itemsGroup = new ItemsGroup();
        itemsGroup.setId(groupId);
        itemsGroup.setTitle(groupTitle);
        itemsGroup.setCoverURL(groupCoverURL);
        itemsGroup.setMediaType(mediaType);
        itemsGroup.setItemTypeEnum(itemType);
        itemsGroup.setLayoutModeEnum(layoutMode);
        itemsGroup.setItems(items);
        itemsGroup.setItemsCount(items.size());
        mLoadingGroups.get().add(itemsGroup);

    }

    /**
     * Scrolls after a 500 ms delay, once the new rows were added. The runnable can outlive the
     * fragment or the activity, so it checks both before touching the RecyclerView.
     */
    private void moveScrollViewToPosition(final RecyclerView recyclerView, final int index) {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded() || activity == null || activity.isFinishing() || activity.isDestroyed()
                        || activity.getResources() == null) {
                    return;
                }
                recyclerView.smoothScrollToPosition(index);
            }
        }, 500);
    }
    // endregion
}
