/*
 * Handles the clicks and the options menu shared by the generic recycler adapters. For each tapped
 * item it decides whether to open the bottom-sheet player, play or stop a sample, start or cancel
 * a download, open a downloaded file, or pass the click back to the fragment through
 * StreamLayoutActions. Subclasses supply the item group, the context, the dynamic-playlist flag
 * and sample playback through the abstract methods, and every handler reads the current group from
 * getItemGroup. The decisions depend on subscription state from Redemption, network connectivity,
 * download state from OfflineDownloader, the download manager and StoreDao, and the
 * StreamLayoutType. Player launches cast the context to HomeDistributorActivity, and permission
 * requests cast it to Activity, so the adapter must live in that activity.
 */
package com.samsung.srjo.redemption.adapters;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.HomeDistributorActivity;
import com.samsung.srjo.redemption.dao.PlaylistDao;
import com.samsung.srjo.redemption.dao.StoreDao;
import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.ListenOfflineStatus;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.enums.StreamLayoutType;
import com.samsung.srjo.redemption.interfaces.StreamLayoutActions;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.model.LibraryItem;
import com.samsung.srjo.redemption.model.MagazineItem;
import com.samsung.srjo.redemption.model.MusicItem;
import com.samsung.srjo.redemption.model.PlayingOptionsBuilder;
import com.samsung.srjo.redemption.model.RingtoneItem;
import com.samsung.srjo.redemption.model.UseType;
import com.samsung.srjo.redemption.utilities.DialogHelper;
import com.samsung.srjo.redemption.utilities.ItemOptionHelper;
import com.samsung.srjo.redemption.utilities.PermissionsManager;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.redemption.wrappers.GenericRecyclerViewHolder;
import com.samsung.srjo.view.civ.CircularImageView;
import com.samsung.srjo.view.civ.OfflineDownloader;
import com.samsung.srjo.view.civ.RoundedProgressView;

import java.util.List;
import java.util.UUID;

/**
 * Base class holding the shared click and option handling of the generic
 * {@link RecyclerView.Adapter recycler adapters}.
 */
abstract class AbstractGenericRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The view tag for the action button.
     */
    static final int ACTION_BUTTON_TAG = 1;
    /**
     * The view tag for the item option menu button.
     */
    static final int OPTION_BUTTON_TAG = 2;

    /**
     * the position of the last selected item.
     */
    protected int lastCheckedPosition = 0;


    /**
     * Shows the dynamic item options for a list of items.
     *
     * @param baseItem       the item to show options for.
     * @param position       the position of the clicked item.
     * @param layoutType the stream layout type.
     */
    void showGroupOptionMenu(BaseItem baseItem, int position, StreamLayoutType layoutType) {
        // The menu opens only in three cases: an audio item when the user is subscribed, the
        // layout is LIBRARY, or the item is DOWNLOADED; or a magazine or ringtone item in the
        // LIBRARY layout. In any other case the tap does nothing. For example, an audio item in a
        // GROUP layout that is not downloaded, tapped by an unsubscribed user, shows no menu.
        if ((baseItem.getMediaType() == MediaType.AUDIO && (Redemption.getInstance().isSubscribed()
                || layoutType == StreamLayoutType.LIBRARY || baseItem.getDownloadStatus() == DownloadStatus.DOWNLOADED))
                || (baseItem.getMediaType() == MediaType.MAGAZINE && layoutType == StreamLayoutType.LIBRARY)
                || (baseItem.getMediaType() == MediaType.RINGTONE && layoutType == StreamLayoutType.LIBRARY)) {
            ItemsGroup itemsGroup = getItemGroup();
            ItemOptionHelper itemOptionHelper = ItemOptionHelper.getInstance(getContext());
            // The helper's base item is taken from the group at position, not from the baseItem
            // argument, so position must be a valid index into the group's items. baseItem is used
            // only for the media-type checks in this method.
            itemOptionHelper
                    .setHeaderType(0)
                    .setTitle(R.string.more_options)
                    .setItemGroup(itemsGroup)
                    .setItemPosition(position)
                    .setBaseItem(itemsGroup.getItems().get(position))
                    .setStreamLayoutType(layoutType)
                    .setPlayerFetchData(true);
            // A composer group is checked first, so it gets exactly these two option codes
            // whatever the item's media type is.
            if (itemsGroup.getItemTypeEnum() == ItemType.COMPOSER) {
                itemOptionHelper.addItemOption(14);
                itemOptionHelper.addItemOption(41);
            } else if (baseItem.getMediaType() == MediaType.MAGAZINE) {
                // The empty check guards the equals call against a null group id. Only a group
                // whose id matches the recently played magazine id string gets the first option
                // code; every other magazine group gets the second.
                if (!TextUtils.isEmpty(itemsGroup.getId()) &&
                        itemsGroup.getId().equals(getContext().getString(R.string.recently_played_magazine_id))) {
                    itemOptionHelper.addItemOption(27);
                } else {
                    itemOptionHelper.addItemOption(29);
                }
            } else if (baseItem.getMediaType() == MediaType.RINGTONE) {
                // The four library options are added only when OfflineDownloader reports the
                // ringtone ON_DEVICE and a library row with the same item_id exists. That row is
                // attached to the helper so those options can act on the stored file.
                if (OfflineDownloader.getInstance().getDownloadStatus(baseItem.getId()) == ListenOfflineStatus.ON_DEVICE) {
                    LibraryItem libraryItem = StoreDao.getInstance().getLibraryItem(
                            "item_id=?", new String[]{baseItem.getId()});
                    if (libraryItem != null) {

                        itemOptionHelper.setLibraryItem(libraryItem);
                        itemOptionHelper.addItemOption(20);
                        itemOptionHelper.addItemOption(21);
                        itemOptionHelper.addItemOption(22);
                        itemOptionHelper.addItemOption(23);
                    }
                }

                // This check runs whether or not the library options above were added, so every
                // ringtone menu gets exactly one of the two recently-played option codes.
                if (!TextUtils.isEmpty(itemsGroup.getId()) &&
                        itemsGroup.getId().equals(getContext().getString(R.string.recently_played_ringtone_id))) {
                    itemOptionHelper.addItemOption(27);
                } else {
                    itemOptionHelper.addItemOption(29);
                }

            } else {
                // These four option codes are added for every remaining item, which are audio
                // items outside a composer group. The later additions depend on the group type, on
                // whether the item can be streamed or downloaded, and on the layout.
                itemOptionHelper.addItemOption(10);
                itemOptionHelper.addItemOption(26);
                itemOptionHelper.addItemOption(38);
                itemOptionHelper.addItemOption(40);

                if (itemsGroup.getItemTypeEnum() == ItemType.PLAYLIST) {
                    itemOptionHelper.addItemOption(16);
                }

                // hasDownloadedItem receives the item's own id and uses it as a group_id. An item
                // that cannot be streamed still gets these two options if any row is recorded
                // under that id.
                if (UseType.isStreamAble(baseItem) || hasDownloadedItem(baseItem.getId())) {
                    itemOptionHelper.addItemOption(8);
                    itemOptionHelper.addItemOption(9);
                }
                if (layoutType == StreamLayoutType.LIBRARY) {
                    itemOptionHelper.addItemOption(30);
                }
            }
            // The menu is shown only after every option for the chosen branch has been added.
            itemOptionHelper.show();
        }
    }

    /**
     * Checks if an group of items has at least one downloaded item.
     *
     * @param id the id of the group to check for.
     * @return true if the given group has at least one downloaded item.
     */
    private boolean hasDownloadedItem(String id) {
        // Counts library rows of type ITEM under the given group_id whose download status is
        // DOWNLOADED.
        long numbOfGroupItemsOnDevice = StoreDao.getInstance().getLibraryItemCount(
                "item_type=? AND group_id=? AND download_status=?",
                new String[]{String.valueOf(ItemType.ITEM.id), id, String.valueOf(DownloadStatus.DOWNLOADED.id)});

        // Counts playlist rows under the given group_id in the playlist whose id is the fixed
        // all-zero value.
        long numbOfGroupItemsOnServer = PlaylistDao.getInstance().getPlaylistItemCount(

                "playlist_id=? AND group_id=?",
                new String[]{"00000000-0000-0000-0000-000000000000", id});

        // The two counts are added and compared with zero, so one match in either table is enough.
        // For example, 0 downloaded rows and 2 playlist rows gives 2, which returns true.
        return (numbOfGroupItemsOnDevice + numbOfGroupItemsOnServer) > 0;
    }


    /**
     * Handles the click on a playlist item.
     *
     * @param baseItem   the list item.
     * @param position   the clicked item position.
     * @param layoutType the stream layout type.
     * @param callback   the stream fragment call back listener to notify when an item is clicked.
     */
    void playlistItemActionOnClick(BaseItem baseItem, int position, StreamLayoutType layoutType,
                                   StreamLayoutActions callback) {
        // The group and the context are read once and used throughout the method.
        ItemsGroup itemsGroup = getItemGroup();
        Context context = getContext();
        // && binds tighter than ||, so the condition reads (audio group AND streamable item) OR
        // dynamic playlist. A dynamic playlist enters this block even when its media type is not
        // audio or the item cannot be streamed.
        if (itemsGroup.getMediaType() == MediaType.AUDIO && UseType.isStreamAble(baseItem)
                || isDynamicPlaylist()) {
            // The playlist is looked up in PlaylistDao by the id of the tapped entry at position.
            // Because of that, position must index the adapter group's items.
            if (isDynamicPlaylist()) {
                // if it's a dynamic playlist get the group representation of this playlist.
                ItemsGroup playlistItems = PlaylistDao.getInstance().getPlaylistGroup("playlist_id=?",
                        new String[]{itemsGroup.getItems().get(position).getId()});
                if (playlistItems != null) {
                    //check for offline content
                    if (playlistItems.getItemsCount() > 0) {
                        // When online, playback starts at index 0. When offline, the index is
                        // replaced by the first downloaded entry found in the loop below.
                        int firstDownloadedItemIndex = 0;
                        if (!Utilities.isConnected(getContext())) {
                            // find the first downloaded item.
                            firstDownloadedItemIndex = -1;
                            // The scan stops at the first entry that is DOWNLOADED or ON_DEVICE.
                            // For example, the statuses NORMAL, ON_DEVICE, DOWNLOADED give index
                            // 1.
                            for (int i = 0; i < playlistItems.getItems().size(); i++) {
                                ListenOfflineStatus downloadStatus = OfflineDownloader.getInstance()
                                        .getDownloadStatus(playlistItems.getItems().get(i).getId());
                                if (downloadStatus == ListenOfflineStatus.DOWNLOADED || downloadStatus == ListenOfflineStatus.ON_DEVICE) {
                                    // means item is downloaded.
                                    SamPreferencesManager.getInstance().setIntValueForKey("shuffle_mode_key", 0);
                                    firstDownloadedItemIndex = i;
                                    break;
                                }
                            }

                            // If the index is still -1, no entry is available offline, so a toast
                            // is shown and the player is not opened.
                            if (firstDownloadedItemIndex < 0) {
                                // if the record(s) is not downloaded show alert
                                UIUtils.showToast(getContext(), R.string.no_network_connection_toast);
                                return;
                            }
                        }
                        // items available, fill the data and pass it to the player
                        playlistItems.setItemTypeEnum(ItemType.ITEM);
                        // The playlist group is retyped to ITEM before it is handed on. The player
                        // is always opened in the LIBRARY layout with PLAYLIST as the click
                        // origin, whatever layoutType was passed in.
                        PlayingOptionsBuilder playingOptionsBuilder = new PlayingOptionsBuilder()
                                .itemsGroup(playlistItems).setSelectedItem(firstDownloadedItemIndex).setClickOrigin(ItemType.PLAYLIST)
                                .setStreamLayoutType(StreamLayoutType.LIBRARY);
                        ((HomeDistributorActivity) context).handleBottomSheetPlayer(playingOptionsBuilder);
                    } else {
                        //the playlist is empty
                        UIUtils.showToast(context, R.string.playlist_empty_item);
                    }
                } else {

                    // Without a stored playlist the player has to fetch the data, so offline this
                    // path stops with a toast before the player is opened.
                    if (!Utilities.isConnected(context)) {
                        UIUtils.showToast(context, R.string.no_network_connection_toast);
                        return;
                    }

                    // the playlist doesn't exist in the dao, so let the player fetch the data.
                    PlayingOptionsBuilder playingOptionsBuilder = new PlayingOptionsBuilder()
                            .itemsGroup(itemsGroup).setSelectedItem(position).setStreamLayoutType(layoutType).setFetchData(true);
                    ((HomeDistributorActivity) context).handleBottomSheetPlayer(playingOptionsBuilder);
                }
            } else {
                // When offline, a tap in the library album group goes to the callback as
                // "open_group_item" instead of opening a player that would need to fetch data. The
                // empty check guards equals against a null id.
                if (!Utilities.isConnected(context) && !TextUtils.isEmpty(itemsGroup.getId()) &&
                        itemsGroup.getId().equals(context.getString(R.string.library_album_id))) {
                    callback.onItemClick(itemsGroup, position, "open_group_item");
                    return;
                }
                // In every other case the player is opened on the adapter's group at position with
                // fetching enabled and GROUP as the click origin.
                PlayingOptionsBuilder playingOptionsBuilder = new PlayingOptionsBuilder()
                        .itemsGroup(itemsGroup).setSelectedItem(position).setStreamLayoutType(layoutType)
                        .setClickOrigin(ItemType.GROUP).setFetchData(true);
                ((HomeDistributorActivity) context).handleBottomSheetPlayer(playingOptionsBuilder);
            }
        }
    }


    /**
     * Handles the group item action button click.
     *
     * @param baseItem       the list item .
     * @param position       the position of the clicked item.
     * @param holder         the stream action item view holder.
     * @param fromSearch     is the adapter an the search adapter.
     * @param layoutType the stream layout type.
     * @param callback       the stream layout action callback listener.
     * @param playlistMode   the flag indicating if a group layout plays its items as a playlist.
     */
    void groupItemActionOnClick(BaseItem baseItem, int position, GenericRecyclerViewHolder holder, boolean fromSearch,
                                StreamLayoutType layoutType, StreamLayoutActions callback, boolean playlistMode) {
        // itemsGroup may be replaced below by a PLAYLIST-typed copy. Later branches use whichever
        // object it then refers to.
        ItemsGroup itemsGroup = getItemGroup();
        // This branch covers an unsubscribed user tapping a music item that is not a ringtone, in
        // the LIBRARY layout or a search adapter. It plays only the tracks of that item's group
        // that are already downloaded.
        if (((layoutType == StreamLayoutType.LIBRARY || fromSearch) && !Redemption.getInstance().isSubscribed()
                && baseItem instanceof MusicItem && !(baseItem instanceof RingtoneItem))) {
            ItemsGroup group = new ItemsGroup();
            group.setTitle(baseItem.getTitle());
            List<BaseItem> items;
            if ((layoutType == StreamLayoutType.LIBRARY || fromSearch)) {
                // An item with no group id is treated as its own group. For example, an item with
                // id "a1" and an empty group id selects rows whose group_id is "a1".
                String groupId = TextUtils.isEmpty(baseItem.getGroupId()) ? baseItem.getId() : baseItem.getGroupId();
                items = StoreDao.getInstance().getLibraryItems("group_id=? AND item_type=? AND store_type=? AND download_status=?",
                        new String[]{groupId, String.valueOf(ItemType.ITEM.id), String.valueOf(StoreType.MUSIC.id),
                                String.valueOf(DownloadStatus.DOWNLOADED.getId())}, ItemType.GROUP, StoreType.MUSIC);
            } else {
                // get all the downloaded items
                items = StoreDao.getInstance().getLibraryItems("item_type=? AND store_type=? AND download_status=?",
                        new String[]{String.valueOf(ItemType.ITEM.id), String.valueOf(StoreType.MUSIC.id),
                                String.valueOf(DownloadStatus.DOWNLOADED.getId())}, ItemType.GROUP, StoreType.MUSIC);
            }
            // The new group carries only a title and the downloaded items. The player starts at
            // index 0 with fetching disabled, so it relies on local data alone.
            group.setItems(items);
            PlayingOptionsBuilder playingOptionsBuilder = new PlayingOptionsBuilder()
                    .itemsGroup(group).setSelectedItem(0).setClickOrigin(ItemType.ITEM).setFetchData(false)
                    .setStreamLayoutType(StreamLayoutType.LIBRARY);
            ((HomeDistributorActivity) getContext()).handleBottomSheetPlayer(playingOptionsBuilder);
        } else {
            // Magazine and ringtone items are tracked as single downloads, so their own library
            // row is read. Any other item is looked up as a group by its id.
            boolean isDirectItem = baseItem instanceof MagazineItem || baseItem instanceof RingtoneItem;
            LibraryItem LibraryItem;
            if (isDirectItem) {
                // magazine item or ringtone item get the parent item not the group.
                LibraryItem = Redemption.getInstance().getDownloadManager().getItem(baseItem);
            } else {
                LibraryItem = Redemption.getInstance().getDownloadManager().getGroupItem(
                        baseItem.getId());
            }

            // The running-download flag decides two things below: it keeps the streaming branch
            // from running, and it turns the tap into a cancel.
            boolean downloadingInProgress = Utilities.isRunningStatus(LibraryItem, baseItem,
                    isDirectItem ? ItemType.ITEM : ItemType.GROUP);
            // This streaming branch needs a subscribed user, an audio group, a streamable item and
            // no download running. It always ends in the return below, so the download handling
            // after it runs only when one of these conditions fails.
            if (Redemption.getInstance().isSubscribed() && itemsGroup.getMediaType() == MediaType.AUDIO &&
                    UseType.isStreamAble(baseItem) && !downloadingInProgress) {
                if (layoutType == StreamLayoutType.GROUP && playlistMode) {
                    // Like onContainerViewClick, this switch to PLAYLIST is made on a copy, so the
                    // adapter's shared group keeps its type after the method returns.
                    itemsGroup = itemsGroup.clone();
                    itemsGroup.setItemTypeEnum(ItemType.PLAYLIST);
                }
                // This is the same dynamic-playlist flow as in playlistItemActionOnClick. Here the
                // lookup reads the entry at position from itemsGroup, which may be the
                // PLAYLIST-typed copy made above.
                if (isDynamicPlaylist()) {
                    // if it's a dynamic playlist get the group representation of this playlist.
                    ItemsGroup playlistItems = PlaylistDao.getInstance().getPlaylistGroup("playlist_id=?",
                            new String[]{itemsGroup.getItems().get(position).getId()});
                    if (playlistItems != null) {
                        //check for offline content
                        if (playlistItems.getItemsCount() > 0) {
                            // The start index stays 0 when online. When offline it becomes the
                            // first downloaded entry, or -1 if the playlist has none.
                            int firstDownloadedItemIndex = 0;
                            if (!Utilities.isConnected(getContext())) {
                                // find the first downloaded item.
                                firstDownloadedItemIndex = -1;
                                // The first DOWNLOADED or ON_DEVICE entry ends the scan and also
                                // resets the shuffle preference to 0.
                                for (int i = 0; i < playlistItems.getItems().size(); i++) {
                                    ListenOfflineStatus downloadStatus = OfflineDownloader.getInstance()
                                            .getDownloadStatus(playlistItems.getItems().get(i).getId());
                                    if (downloadStatus == ListenOfflineStatus.DOWNLOADED || downloadStatus == ListenOfflineStatus.ON_DEVICE) {
                                        // means item is downloaded.
                                        SamPreferencesManager.getInstance().setIntValueForKey("shuffle_mode_key", 0);
                                        firstDownloadedItemIndex = i;
                                        break;
                                    }
                                }

                                // If no entry is playable offline, a toast is shown and the player
                                // is not opened.
                                if (firstDownloadedItemIndex < 0) {
                                    // if the record(s) is not downloaded show alert
                                    UIUtils.showToast(getContext(), R.string.no_network_connection_toast);
                                    return;
                                }
                            }
                            // items available, fill the data and pass it to the player
                            playlistItems.setItemTypeEnum(ItemType.ITEM);
                            // The stored playlist is retyped to ITEM and always played in the
                            // LIBRARY layout with PLAYLIST as the click origin.
                            PlayingOptionsBuilder playingOptionsBuilder = new PlayingOptionsBuilder()
                                    .itemsGroup(playlistItems).setSelectedItem(firstDownloadedItemIndex).setClickOrigin(ItemType.PLAYLIST)
                                    .setStreamLayoutType(StreamLayoutType.LIBRARY);
                            ((HomeDistributorActivity) getContext()).handleBottomSheetPlayer(playingOptionsBuilder);
                        } else {
                            //the playlist is empty
                            UIUtils.showToast(getContext(), R.string.playlist_empty_item);
                        }
                    } else {

                        // A playlist that is not stored can only be fetched, so offline the method
                        // stops here with a toast.
                        if (!Utilities.isConnected(getContext())) {
                            UIUtils.showToast(getContext(), R.string.no_network_connection_toast);
                            return;
                        }
                        // the playlist doesn't exist in the dao, so let the player fetch the data.
                        PlayingOptionsBuilder playingOptionsBuilder = new PlayingOptionsBuilder()
                                .itemsGroup(itemsGroup).setSelectedItem(position).setStreamLayoutType(layoutType).setFetchData(true);
                        ((HomeDistributorActivity) getContext()).handleBottomSheetPlayer(playingOptionsBuilder);
                    }
                } else {

                    // When offline, the library album group is handed to the callback as
                    // "open_group_item" instead of opening a player that would fetch.
                    if (!Utilities.isConnected(getContext()) && !TextUtils.isEmpty(itemsGroup.getId()) &&
                            itemsGroup.getId().equals(getContext().getString(R.string.library_album_id))) {
                        callback.onItemClick(itemsGroup, position, "open_group_item");
                        return;
                    }

                    // When offline, the COMPOSER and MORE layouts also fall back to
                    // "open_group_item" instead of the player.
                    if (!Utilities.isConnected(getContext())
                            && (layoutType == StreamLayoutType.COMPOSER || layoutType == StreamLayoutType.MORE)) {
                        callback.onItemClick(itemsGroup, position, "open_group_item");
                        return;
                    }

                    // When online, the player fetches the group's data and starts at the tapped
                    // position, with GROUP as the click origin.
                    PlayingOptionsBuilder playingOptionsBuilder = new PlayingOptionsBuilder()
                            .itemsGroup(itemsGroup).setSelectedItem(position).setStreamLayoutType(layoutType)
                            .setClickOrigin(ItemType.GROUP).setFetchData(true);
                    ((HomeDistributorActivity) getContext()).handleBottomSheetPlayer(playingOptionsBuilder);
                }

                // Returning here keeps a streamed item from also starting, cancelling or opening a
                // download below.
                return;
            }
            // A tap while a download is running cancels it: the group download by id for groups,
            // or the single item download for magazines and ringtones.
            if (downloadingInProgress) {
                if (!isDirectItem) {
                    Redemption.getInstance().getDownloadManager().cancelGroupDownload(
                            baseItem.getId());
                } else {
                    Redemption.getInstance().getDownloadManager().cancelItemDownload(baseItem);
                }
            } else if (LibraryItem != null &&
                    LibraryItem.getDownloadStatus() == DownloadStatus.DOWNLOADED) {

                // From this point the library row exists and is DOWNLOADED. The code then checks
                // whether the stored file is still on disk before using it.
                if (isDirectItem) {
                    if (baseItem instanceof RingtoneItem) {

                        // When the ringtone file exists, the set-as dialog opens with the library
                        // row. When it is missing, the row is reset to NORMAL and saved first, so
                        // the item shows as downloadable again, and then the download action is
                        // started through the IAP manager.
                        if (Utilities.FileUtils.checkFileExistence(LibraryItem.getLocalStoredURL())) {
                            Utilities.DialogUtils.showSetAsDialog(getContext(), LibraryItem);
                        } else {
                            // the item is not existing, modify the item status to downloadable.
                            LibraryItem.setDownloadStatus(DownloadStatus.NORMAL);
                            StoreDao.getInstance().updateLibraryItem(LibraryItem);
                            // The storage permission is checked before the action button is
                            // driven. If the permission is missing, it is requested and the same
                            // action runs from the callback.
                            if (PermissionsManager.isGranted(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                Redemption.getInstance().getIAPManager().setButtonAction(baseItem,
                                        ItemType.ITEM, holder.getActionButton(), (AppCompatActivity) getContext(), false, null);
                            } else {
                                PermissionsManager.requestPermission((Activity) getContext(),
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionsManager.PermissionsCallback() {
                                            @Override
                                            public void OnRequestPermissionResult(boolean accepted) {
                                                // After a denial, a false rationale result means the
                                                // system will not show the prompt again, so dialog
                                                // type 7 is shown instead.
                                                if (accepted) {
                                                    Redemption.getInstance().getIAPManager().setButtonAction(baseItem,
                                                            ItemType.ITEM, holder.getActionButton(), (AppCompatActivity) getContext(), true, null);
                                                } else if (!ActivityCompat.shouldShowRequestPermissionRationale((AppCompatActivity) getContext(),
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                                    DialogHelper.getInstance(getContext()).setDialogType(7).show();
                                                }
                                            }
                                        });
                            }
                        }
                    } else {
                        // check if the item is on the device.
                        if (Utilities.FileUtils.checkFileExistence(LibraryItem.getLocalStoredURL())) {
                            // A music file that still exists is played through the player in the
                            // LIBRARY layout at the tapped position. Any other store type is
                            // opened with a viewer intent.
                            if (LibraryItem.getStoreType() == StoreType.MUSIC) {
                                PlayingOptionsBuilder playingOptionsBuilder = new PlayingOptionsBuilder()
                                        .itemsGroup(itemsGroup).setSelectedItem(position).setStreamLayoutType(StreamLayoutType.LIBRARY);
                                ((HomeDistributorActivity) getContext()).handleBottomSheetPlayer(playingOptionsBuilder);
                            } else {
                                try {
                                    // A null intent is ignored. If no activity can handle the
                                    // intent, a toast is shown instead of crashing.
                                    Intent intent = Utilities.getMediaViewIntent(getContext(), LibraryItem, false);
                                    if (intent != null) {
                                        getContext().startActivity(intent);
                                    }
                                } catch (ActivityNotFoundException e) {
                                    UIUtils.showToast(getContext(), R.string.activity_not_found_toast);
                                }
                            }
                        } else {

                            // the item is not existing, modify the item status to downloadable.
                            LibraryItem.setDownloadStatus(DownloadStatus.NORMAL);
                            // The missing file is recorded by saving the NORMAL status before the
                            // download action starts again, just as in the ringtone branch.
                            StoreDao.getInstance().updateLibraryItem(LibraryItem);

                            // Storage permission is needed before the IAP manager is asked to
                            // start the download. A permission that was denied for good ends in
                            // dialog type 7.
                            if (PermissionsManager.isGranted(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                Redemption.getInstance().getIAPManager().setButtonAction(baseItem,
                                        ItemType.ITEM, holder.getActionButton(), (AppCompatActivity) getContext(), false, null);
                            } else {
                                PermissionsManager.requestPermission((Activity) getContext(),
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionsManager.PermissionsCallback() {
                                            @Override
                                            public void OnRequestPermissionResult(boolean accepted) {
                                                if (accepted) {
                                                    Redemption.getInstance().getIAPManager().setButtonAction(baseItem,
                                                            ItemType.ITEM, holder.getActionButton(), (AppCompatActivity) getContext(), false, null);
                                                } else if (!ActivityCompat.shouldShowRequestPermissionRationale((AppCompatActivity) getContext(),
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                                    DialogHelper.getInstance(getContext()).setDialogType(7).show();
                                                }
                                            }
                                        });
                            }
                        }
                    }
                } else {
                    // This branch needs a downloaded group in a GROUP-typed list, an unsubscribed
                    // user and an audio item. It builds a local group of only the downloaded music
                    // tracks, queried as in the library branch above.
                    if (itemsGroup.getItemTypeEnum() == ItemType.GROUP && !Redemption.getInstance().isSubscribed() &&
                            baseItem.getMediaType() == MediaType.AUDIO) {
                        // not subscribed: play only the downloaded items of this group.
                        ItemsGroup group = new ItemsGroup();
                        group.setTitle(baseItem.getTitle());
                        String groupId = TextUtils.isEmpty(baseItem.getGroupId()) ? baseItem.getId() : baseItem.getGroupId();
                        List<BaseItem> items = StoreDao.getInstance().getLibraryItems("group_id=? AND item_type=? AND store_type=? AND download_status=?",
                                new String[]{groupId, String.valueOf(ItemType.ITEM.id), String.valueOf(StoreType.MUSIC.id),
                                        String.valueOf(DownloadStatus.DOWNLOADED.getId())}, ItemType.GROUP, StoreType.MUSIC);

                        // Unlike the library branch above, this group also carries the composer,
                        // the cover, the image and an items count taken from the list size, so the
                        // count matches the items handed to the player.
                        group.setComposerName(baseItem.getComposerName());
                        group.setCoverURL(baseItem.getCoverURL());
                        group.setImageURL(baseItem.getImageURL());
                        group.setItems(items);
                        group.setItemsCount(items.size());
                        PlayingOptionsBuilder playingOptionsBuilder = new PlayingOptionsBuilder()
                                .itemsGroup(group).setSelectedItem(0).setClickOrigin(ItemType.ITEM).setFetchData(false)
                                .setStreamLayoutType(StreamLayoutType.LIBRARY);
                        ((HomeDistributorActivity) getContext()).handleBottomSheetPlayer(playingOptionsBuilder);
                    } else if (LibraryItem.getStoreType() == StoreType.MUSIC) {
                        PlayingOptionsBuilder playingOptionsBuilder = new PlayingOptionsBuilder()
                                .itemsGroup(itemsGroup).setSelectedItem(position).setStreamLayoutType(StreamLayoutType.LIBRARY);
                        ((HomeDistributorActivity) getContext()).handleBottomSheetPlayer(playingOptionsBuilder);
                    } else {
                        // Downloaded groups from any other store type go to the callback with a
                        // null action.
                        callback.onItemClick(itemsGroup, position, null);
                    }
                }
            } else {

                // The item is not downloaded and no download is running, so the tap starts the
                // download action through the IAP manager, with ITEM type for direct items and
                // GROUP type otherwise. Storage permission is required first.
                if (PermissionsManager.isGranted(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Redemption.getInstance().getIAPManager().setButtonAction(baseItem,
                            isDirectItem ? ItemType.ITEM : ItemType.GROUP, holder.getActionButton(), (AppCompatActivity) getContext(), true, null);
                } else {
                    PermissionsManager.requestPermission((Activity) getContext(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionsManager.PermissionsCallback() {
                                @Override
                                public void OnRequestPermissionResult(boolean accepted) {
                                    // If the user grants the permission, the same action runs with
                                    // the same item type. If the user denies it and the system
                                    // will no longer prompt, dialog type 7 is shown.
                                    if (accepted) {
                                        Redemption.getInstance().getIAPManager().setButtonAction(baseItem,
                                                isDirectItem ? ItemType.ITEM : ItemType.GROUP, holder.getActionButton(),
                                                (AppCompatActivity) getContext(), true, null);
                                    } else if (!ActivityCompat.shouldShowRequestPermissionRationale((AppCompatActivity) getContext(),
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                        DialogHelper.getInstance(getContext()).setDialogType(7).show();
                                    }
                                }
                            });
                }
            }
        }
    }


    /**
     * Called when the list item container view was clicked.
     *
     * @param baseItem       the item that was clicked.
     * @param holder         the {@link com.samsung.srjo.redemption.wrappers.GenericRecyclerViewHolder
     *                       recycler list item view holder}.
     * @param layoutType the stream layout type.
     * @param position       the position of the item.
     * @param callback       the stream fragment call back.
     * @param playlistMode   the flag indicating if the queued items are in playlist play mode.
     */
    void onContainerViewClick(BaseItem baseItem, GenericRecyclerViewHolder holder, StreamLayoutType layoutType,
                              int position, StreamLayoutActions callback, boolean playlistMode) {
        // The group and the offline status are read once. The offline status is used only in the
        // streaming condition below.
        ItemsGroup itemsGroup = getItemGroup();
        ListenOfflineStatus listenOfflineType = OfflineDownloader.getInstance().getDownloadStatus(
                baseItem.getId());
        // In the LIBRARY layout every tap goes straight to the callback, with no player or sample
        // handling.
        if (layoutType == StreamLayoutType.LIBRARY) {
            callback.onItemClick(itemsGroup, position, null, true);
        } else {
            // check if the current recycler is the queue selection recycler.
            if (getItemViewType(position) == 3) {
                // This keeps the radio selection to a single row. For example, with
                // lastCheckedPosition 2 and a tap on 5, checkedPos becomes 2, lastCheckedPosition
                // becomes 5, row 5 is checked directly and row 2 is redrawn so it can clear.
                // Tapping the checked row again changes nothing.
                if (lastCheckedPosition != position) {
                    int checkedPos = lastCheckedPosition;
                    lastCheckedPosition = position;
                    holder.getRadioButton().setChecked(true);
                    // Before Marshmallow the whole list is refreshed. From Marshmallow on, only
                    // the previously checked row is rebound.
                    if (!Utilities.isMarshmallow()) {
                        notifyDataSetChanged();
                    } else {
                        notifyItemChanged(checkedPos);
                    }
                }
                // The callback is called even when the tapped row was already checked.
                callback.onItemClick(itemsGroup, position, null, true);
            } else {

                // A tap plays in the player when the item is streamable, the group is audio, the
                // layout is GROUP and the group is not a composer group, and the user is either
                // subscribed or has the item ON_DEVICE.
                if ((Redemption.getInstance().isSubscribed() ||
                        listenOfflineType == ListenOfflineStatus.ON_DEVICE)
                        && itemsGroup.getMediaType() == MediaType.AUDIO
                        && layoutType == StreamLayoutType.GROUP &&
                        itemsGroup.getItemTypeEnum() != ItemType.COMPOSER &&
                        UseType.isStreamAble(baseItem)) {
                    // show the player for streamable items
                    ItemType type = itemsGroup.getItemTypeEnum();
                    // The type is switched on the shared group before it is cloned, so that the
                    // copy sent to the player carries PLAYLIST. The saved type is restored right
                    // after.
                    if (playlistMode) {
                        itemsGroup.setItemTypeEnum(ItemType.PLAYLIST);
                    }
                    PlayingOptionsBuilder playingOptionsBuilder = new PlayingOptionsBuilder()
                            .itemsGroup(itemsGroup.clone()).setSelectedItem(position).setStreamLayoutType(layoutType);
                    ((HomeDistributorActivity) getContext()).handleBottomSheetPlayer(playingOptionsBuilder);
                    // Restoring the original type keeps the adapter's own group unchanged once the
                    // player has its copy.
                    itemsGroup.setItemTypeEnum(type);
                    return;
                } else if (layoutType == StreamLayoutType.GROUP && !(baseItem instanceof RingtoneItem)) {
                    // In a GROUP layout, a tap on an audio item that is not a ringtone tries to
                    // play or stop the sample. If the holder has no cover view, or playStopSample
                    // returns false, the tap falls back to the action button's own click handler.
                    if (baseItem.getMediaType() == MediaType.AUDIO) {
                        // The sample link is built before the holder checks, so it is ready for
                        // playStopSample.
                        String sampleLink = Utilities.constructSampleLink(baseItem);
                        if (holder.getCircularImageView() == null) {
                            holder.getActionButton().performClick();
                        } else if (!playStopSample(holder.getCircularImageView(), baseItem, sampleLink)) {
                            holder.getActionButton().performClick();
                        }
                    } else {
                        // non audio items.
                        callback.onItemClick(itemsGroup, position, null, true);
                    }
                } else if (Redemption.getInstance().isSubscribed() && itemsGroup.getMediaType() == MediaType.AUDIO
                        && layoutType != StreamLayoutType.GROUP
                        && itemsGroup.getItemTypeEnum() == ItemType.ITEM && UseType.isStreamAble(baseItem)) {
                    // The clone keeps the PLAYLIST type and the search id below from changing the
                    // adapter's group.
                    ItemsGroup group = itemsGroup.clone();

                    if (playlistMode) {
                        group.setItemTypeEnum(ItemType.PLAYLIST);
                    }
                    // Only search results get a random id, so each search tap gives the player a
                    // group id of its own.
                    if (layoutType == StreamLayoutType.SEARCH) {
                        // to play as a queue make a unique id.
                        group.setId(UUID.randomUUID().toString());
                    }
                    PlayingOptionsBuilder playingOptionsBuilder = new PlayingOptionsBuilder()
                            .itemsGroup(group).setSelectedItem(position).setStreamLayoutType(layoutType);
                    ((HomeDistributorActivity) getContext()).handleBottomSheetPlayer(playingOptionsBuilder);
                } else {
                    // default item click.
                    callback.onItemClick(itemsGroup, position, null, true);
                }
            }
        }
    }


    /**
     * Plays or stops the sample of a list item.
     *
     * @param circularImageView the item cover.
     * @param baseItem	      the item whose sample will be played.
     * @param sampleLink        the sample link.
     * @return true if the sample was handled.
     */
    protected abstract boolean playStopSample(CircularImageView circularImageView, BaseItem baseItem
            , String sampleLink);

    /**
     * A getter method that provides the {@link ItemsGroup holder} all the group items belong to.
     * @return the item group.
     */
    protected abstract ItemsGroup getItemGroup();

    /**
     * A getter method that provides the {@link Context context} of the adapter.
     * @return the adapter context.
     */
    protected abstract Context getContext();

    /**
     * A getter method that indicates if the adapter will being used in a dynamic playlist.
     * @return true if the adapter is used in a dynamic playlist else false.
     */
    protected abstract boolean isDynamicPlaylist();

    /**
     * Checks whether the given view is tagged as the action button.
     * @param actionButton the action button progress view.
     * @return true if the view carries the action button tag.
     */
    boolean isActionButton(RoundedProgressView actionButton){
        // The view and its tag are both checked for null before the tag is unboxed to int, because
        // unboxing a null tag would throw. For example, a tag of 1 returns true and a tag of 2
        // returns false.
        return actionButton != null && actionButton.getTag(R.id.action_button) != null
                && (((int)actionButton.getTag(R.id.action_button)) == ACTION_BUTTON_TAG) ;
    }
}
