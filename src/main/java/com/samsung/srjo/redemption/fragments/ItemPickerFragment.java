/*
 * Lets the user pick one audio item, either from the app's stored music library or from mp3 files
 * found on the device, depending on the mode passed to newInstance. onCreate reads the mode and
 * picks the no-data drawable. onCreateView starts a DataFetcher, which shows a loading view,
 * builds an ItemsGroup off the main thread and then either binds it as a list or shows the no-data
 * message. Clicks only record the position in mPosition. The host reads the choice later through
 * getSelectedItem, getPosition and getItemPath; getItemPath indexes a list of device paths kept in
 * step with the group's items.
 */
package com.samsung.srjo.redemption.fragments;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.dao.StoreDao;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.LayoutMode;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.enums.StreamLayoutType;
import com.samsung.srjo.redemption.interfaces.ActionCallBack;
import com.samsung.srjo.redemption.interfaces.StreamCallBack;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.GroupsCategory;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.model.MusicItem;
import com.samsung.srjo.redemption.utilities.FragmentHelper;
import com.samsung.srjo.redemption.utilities.StreamLayoutManager;
import com.samsung.srjo.redemption.utilities.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ItemPickerFragment extends BaseFragment
        implements ActionCallBack, StreamCallBack {

    public static final String TAG = "ItemPickerFragment";

    /**
     * Codes passed straight to DataFetcher.onProgressUpdate to switch between the loading view,
     * the no-data view and the list.
     */
    private static final int SHOW_LOADING_FRAGMENT = 1;
    private static final int SHOW_NO_DATA_FRAGMENT = 2;
    private static final int REMOVE_LOADING_FRAGMENT = 3;

    /**
     * Values of the "param_id" argument that choose the data source; doInBackground returns null
     * for any other value, which leads to the no-data view.
     */
    public static final int MODE_DOWNLOADED_SONGS = 0;
    public static final int MODE_FROM_DEVICE = 1;

    private LinearLayout mContainerLinearLayout;
    private int mMode;
    /**
     * Index of the last clicked row. It starts at 0, so reading the choice before any click gives
     * the first item.
     */
    private int mPosition = 0;
    private View mFragmentView, mFragmentContainerError;
    private StreamLayoutManager mStreamLayoutManager;
    private ItemsGroup mItemsGroup;
    private DataFetcher mDataFetcher;
    private FragmentHelper mFragmentHelper;
    /**
     * File paths of device songs, in the same order as the items of the device group, so index
     * mPosition means the same song in both. A device scan replaces it; in downloaded mode it
     * stays empty.
     */
    List<String> fromDeviceItem = new ArrayList<>();

    public static ItemPickerFragment newInstance(int mode) {

        Bundle mBundle = new Bundle();
        mBundle.putInt("param_id", mode);

        ItemPickerFragment fragment = new ItemPickerFragment();
        fragment.setArguments(mBundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes the fragment was built by newInstance; without arguments getArguments() is null
        // and this line throws.
        mMode = getArguments().getInt("param_id");

        // Must follow the mode assignment, because the drawable is chosen by mMode.
        setUpErrorResources();
        mFragmentHelper = new FragmentHelper(fragmentManager, R.id.fragment_container_error, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mFragmentView = inflater.inflate(R.layout.fragment_ringtone_picker, container, false);
        mContainerLinearLayout = (LinearLayout) mFragmentView.findViewById(R.id.items_container);
        mFragmentContainerError = mFragmentView.findViewById(R.id.fragment_container_error);

        // Runs each time the view is created, so a recreated view reloads the list.
        startDataFetcher();

        return mFragmentView;
    }

    @Override
    public void onItemClick(ItemsGroup mGroup, int position, boolean isExpaned, String actionView) {
        mPosition = position;
    }

    @Override
    public void onItemLongClick(ItemsGroup mGroup, int img_position) {

    }

    @Override
    public void onActionClick(View view) {

    }

    @Override
    public void onHeaderMoreClick(ItemsGroup mGroup) {

    }

    /**
     * The previous task is handed to Utilities.killTask before being replaced. The new one runs on
     * THREAD_POOL_EXECUTOR rather than AsyncTask's default serial executor, so it does not wait
     * behind other AsyncTasks.
     */
    private void startDataFetcher() {
        Utilities.killTask(mDataFetcher);
        mDataFetcher = new DataFetcher();
        mDataFetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Asks StoreDao for item-type music library data with an empty third argument and returns its
     * first group. If the group list is null or empty, a fresh empty ItemsGroup is returned
     * instead.
     */
    public ItemsGroup getCueAudioFile() {
        ItemsGroup itemsGroup = new ItemsGroup();
        GroupsCategory data = StoreDao.getInstance().getLibraryData(ItemType.ITEM, StoreType.MUSIC, "");
        if (data.getGroupList() != null && data.getGroupList().size() > 0) {
            itemsGroup = data.getGroupList().get(0);
        }
        return itemsGroup;
    }

    /**
     * Runs on the DataFetcher background thread. It queries MediaStore for mp3 audio outside the
     * app folder, skips files MediaPlayer cannot prepare, and derives each title and extension
     * from the file name. It saves any embedded cover art to the "library" directory and returns a
     * LIST group; as a side effect it replaces fromDeviceItem.
     */
    private ItemsGroup getDeviceAudioFile(Context context) {

        ItemsGroup itemsGroup = new ItemsGroup();
        List<BaseItem> mItems = new ArrayList<>();
        List<String> paths = new ArrayList<>();

        String title, composerName, groupName, fileExtension;
        String songArtPath = "";
        String groupId;

        FileOutputStream outputStream = null;
        ContentResolver cr = context.getContentResolver();
        Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        File mFile = Utilities.getAppFolderPath(activity);

        // mp3 files outside the app's own folder
        String mMime = "mime_type=?" + " AND " + MediaStore.Files.FileColumns.DATA + " not like lower(?) ";
        // The first argument binds mime_type to the MIME type mapped from "mp3". The second wraps
        // the app folder path in % wildcards, so the LIKE test matches that path anywhere inside
        // DATA.
        String[] mSupportedMimes = new String[]{
                MimeTypeMap.getSingleton().getMimeTypeFromExtension("mp3"),
                "%" + mFile.getPath() + "%"
        };

        // Projection order matters: column 0 is read as the file path, 1 as the album (group name)
        // and 2 as the artist (composer name).
        Cursor cursor = cr.query(
                uri,
                new String[]{MediaStore.Files.FileColumns.DATA, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.MIME_TYPE},
                mMime,
                mSupportedMimes,
                null);

        // Cover art files go here; mkdir creates only the last path segment.
        String root = Utilities.FileUtils.getExternalFileDir(context, "library");

        File songArtDir = new File(root);
        if (!songArtDir.exists()) {
            songArtDir.mkdir();
        }
        String fileName;

        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();

        try {
            if (cursor != null) {
                // Each row has its own try, so an exception on one file is logged and the scan
                // moves on, keeping the items already collected.
                while (cursor.moveToNext()) {
                    try {
                        MusicItem mItem = new MusicItem();
                        String path = cursor.getString(0);

                        // An unplayable file is skipped before anything is added, which keeps
                        // mItems and paths the same length.
                        if(!validateSongItem(path)){
                            continue;
                        }

                        groupName = cursor.getString(1);
                        composerName = cursor.getString(2);

                        // Example: "/sdcard/Music/My.Song.mp3" gives fileName "My.Song.mp3", title
                        // "My.Song" (cut at the last dot) and extension "mp3". A name with no dot
                        // makes substring(0, -1) throw, and the per-row catch skips that file.
                        fileName = path.substring(path.lastIndexOf("/") + 1);
                        title = fileName.substring(0, fileName.lastIndexOf("."));
                        fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());

                        mItem.setTitle(title);
                        mItem.setComposerName(composerName);
                        mItem.setGroupName(groupName);
                        // Math.random() is in [0,1), so the id is a string from "0" to "99"; for
                        // example 0.537 gives "53".
                        groupId = String.valueOf((int) Math.floor(Math.random() * 100));
                        mItem.setGroupId(groupId);
                        mItem.setFileExtension(fileExtension);
                        // One retriever is reused for every row and released in the outer finally.
                        mediaMetadataRetriever.setDataSource(path);
                        byte[] art = mediaMetadataRetriever.getEmbeddedPicture();
                        if (art != null) {
                            // The art file name is the Base64 encoding of title + ".jpg", so two
                            // songs with the same title write to the same file and the later one
                            // overwrites it.
                            songArtPath = root + "/" + Utilities.SecurityUtils.encodeBase64(title + ".jpg");
                            outputStream = new FileOutputStream(new File(songArtPath));
                            try {
                                outputStream.write(art);
                            } finally {
                                outputStream.close();
                            }
                            mItem.setCoverURL(songArtPath);
                        }

                        // The item and its path are added together, only after every step
                        // succeeded, so their indexes match.
                        mItems.add(mItem);
                        paths.add(path);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                cursor.close();
            }

            // These are set even when no rows matched, which gives an empty LIST group with a
            // count of 0.
            itemsGroup.setLayoutModeEnum(LayoutMode.LIST);
            itemsGroup.setItemTypeEnum(ItemType.ITEM);
            itemsGroup.setItemsCount(mItems.size());
            itemsGroup.setItems(mItems);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                mediaMetadataRetriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Set from the background thread once the scan is done.
        fromDeviceItem = paths;
        return itemsGroup;
    }


    /**
     * A null group is ignored. Otherwise the group is stored for the getters, any previous list
     * view is removed, and one stream view is built in LIST_CHOICE mode, replacing the LIST mode
     * the loaders set.
     */
    private void bindCategoriesListUI(ItemsGroup mItemsGroup) {

        if (mItemsGroup == null)
            return;

        this.mItemsGroup = mItemsGroup;

        if (mContainerLinearLayout.getChildCount() > 0) {
            mContainerLinearLayout.removeAllViews();
        }

        mStreamLayoutManager = new StreamLayoutManager();
        mStreamLayoutManager.setAllowAdaptersKeepState(true);
        mStreamLayoutManager.setStreamLayoutType(StreamLayoutType.MORE);
        this.mItemsGroup.setLayoutModeEnum(LayoutMode.LIST_CHOICE);

        mContainerLinearLayout.addView(mStreamLayoutManager.buildStreamItem(this, mItemsGroup));

    }

    /**
     * onPreExecute shows the loading view, doInBackground picks the loader by mode, and
     * onPostExecute removes the loading view before showing the list or the no-data message.
     * onProgressUpdate is called directly on the UI thread here, not through publishProgress.
     */
    private class DataFetcher extends AsyncTask<Void, Integer, ItemsGroup> {

        @Override
        protected void onPreExecute() {
            onProgressUpdate(SHOW_LOADING_FRAGMENT);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // Ignores updates from a cancelled task or when the views or helper are not there.
            if (isCancelled() || values == null || values.length == 0 || mContainerLinearLayout == null || mFragmentContainerError == null || mFragmentHelper == null) {
                return;
            }
            switch (values[0]) {
                case SHOW_LOADING_FRAGMENT:
                    mContainerLinearLayout.setVisibility(View.GONE);
                    mFragmentContainerError.setVisibility(View.VISIBLE);
                    mFragmentHelper.showLoadingFragment();
                    break;
                case SHOW_NO_DATA_FRAGMENT:
                    mContainerLinearLayout.setVisibility(View.GONE);
                    mFragmentContainerError.setVisibility(View.VISIBLE);
                    mFragmentHelper.showErrorFragment(setUpErrorMessage(), noDataFoundResource, false);
                    break;
                case REMOVE_LOADING_FRAGMENT:
                    mContainerLinearLayout.setVisibility(View.VISIBLE);
                    mFragmentContainerError.setVisibility(View.GONE);
                    mFragmentHelper.removeLoadingFragment();
                    break;
            }
        }

        @Override
        protected ItemsGroup doInBackground(Void... params) {

            if (mMode == MODE_DOWNLOADED_SONGS) {
                return getCueAudioFile();
            } else if (mMode == MODE_FROM_DEVICE) {
                return getDeviceAudioFile(activity);
            }
            return null;
        }

        @Override
        protected void onPostExecute(ItemsGroup mData) {
            super.onPostExecute(mData);

            // A cancelled task, such as one stopped in onDestroy, leaves the UI untouched.
            if (isCancelled()) {
                return;
            }
            // The loading view is removed first; on the no-data path the next call makes the error
            // container visible again, now showing the message.
            onProgressUpdate(REMOVE_LOADING_FRAGMENT);

            if (mData == null || mData.getItems().size() == 0) {
                onProgressUpdate(SHOW_NO_DATA_FRAGMENT);
            } else {
                bindCategoriesListUI(mData);
            }
        }
    }

    @Override
    public void onDestroy() {
        Utilities.killTask(mDataFetcher);
        super.onDestroy();
    }

    /**
     * Expects a bound group; it reads mItemsGroup directly and returns the item at mPosition.
     */
    public BaseItem getSelectedItem() {
        return mItemsGroup.getItems().get(mPosition);
    }

    public int getPosition() {
        // Returns -1 when no group is bound or it has no items, otherwise the last clicked index.
        return mItemsGroup != null && mItemsGroup.getItems().size() > 0 ? mPosition : -1;
    }

    public int getItemPickMode() {
        return mMode;
    }

    public String getItemPath() {

        // Downloaded items have no device path here, so that mode gives ""; device mode uses the
        // path list kept in step with the items.
        return mMode == MODE_DOWNLOADED_SONGS ? "" : fromDeviceItem.get(mPosition);

    }

    private void setUpErrorResources() {
        // A theme type of 1 selects the drawables without "_dark"; any other value selects the
        // "_dark" variants.
        if (Redemption.getInstance().getColorLoader().loadThemeTypePref(activity) == 1) {
            if (mMode == MODE_DOWNLOADED_SONGS) {
                noDataFoundResource = R.drawable.ic_no_songs_ringtone;
            } else if (mMode == MODE_FROM_DEVICE) {
                noDataFoundResource = R.drawable.ic_no_songs_device;
            }
        } else {
            if (mMode == MODE_DOWNLOADED_SONGS) {
                noDataFoundResource = R.drawable.ic_no_songs_ringtone_dark;
            } else if (mMode == MODE_FROM_DEVICE) {
                noDataFoundResource = R.drawable.ic_no_songs_device_dark;
            }
        }
    }

    private int setUpErrorMessage() {
        if (mMode == MODE_DOWNLOADED_SONGS) {
            return R.string.no_data_found_music;
        } else if (mMode == MODE_FROM_DEVICE) {
            return R.string.ringtone_no_device_songs;
        }
        // Any mode other than the two known ones falls back to the device message.
        return R.string.ringtone_no_device_songs;
    }

    /**
     * Prepares a MediaPlayer on the path synchronously, once per scanned row. Any of the caught
     * exceptions marks the file invalid, and the player is released either way.
     */
    private boolean validateSongItem(String path) {
        boolean isValid = true;

        MediaPlayer mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(activity, Uri.parse(path));
            mPlayer.prepare();
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
            e.printStackTrace();
            isValid = false;
        } finally {
            mPlayer.release();
        }

        return isValid;
    }

}
