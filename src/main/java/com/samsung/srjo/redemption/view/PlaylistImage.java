package com.samsung.srjo.redemption.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.android.b.l.w;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.dao.PlaylistDao;
import com.samsung.srjo.redemption.dao.StoreDao;
import com.samsung.srjo.redemption.enums.ImageQuality;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.LayoutMode;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.enums.StreamLayoutType;
import com.samsung.srjo.redemption.interfaces.PlaylistImageViewCallBack;
import com.samsung.srjo.redemption.model.ComposerInfo;
import com.samsung.srjo.redemption.model.LibraryItem;
import com.samsung.srjo.redemption.model.Playlist;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.BlurTransformation;
import com.samsung.srjo.redemption.utilities.ui.CircularTransformation;
import com.samsung.srjo.redemption.utilities.ui.TopRoundedCornerTransform;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class is used to create images, and its related operations.
 */
public class PlaylistImage {

    public static final int MODE_PLAYLIST = 0;
    public static final int MODE_PLAYER = 1;
    public static final int MODE_BLURRED = 2;
    public static final int MODE_THUMB = 3;
    public static final int MODE_CACHE = 4;

    public static PlaylistImage instance;
    /**
     * Worker threads are named "AsyncTask #1", "AsyncTask #2", and so on.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
        }
    };

    private static final BlockingQueue<Runnable> sWorkQueue =
            new LinkedBlockingQueue<Runnable>(10);

    /**
     * With 5 core threads and a queue of 10, threads beyond five only start once the queue is
     * full, up to 128, and extra threads exit after one idle second. When all are busy and the
     * queue is full, the oldest queued fetch is dropped, never reaches onPostExecute and never
     * calls its callback.
     */
    private static final ThreadPoolExecutor sExecutor = new ThreadPoolExecutor(5, 128, 1, TimeUnit.SECONDS,
            sWorkQueue, sThreadFactory, new ThreadPoolExecutor.DiscardOldestPolicy());
    private ImageFetcher mImageFetcher;
    /**
     * Keys are generateUniqueId values of fetches still running; onPostExecute removes them.
     */
    private Map<String, ImageFetcher> asyncTasksContainer = new HashMap<>();
    /**
     * Maps a cache file name (the Base64 key) to its absolute path; getImagePath answers from this
     * index.
     */
    private Map<String, String> mapImageList = new HashMap<>();
    private File mCacheDirectory;

    private PlaylistImage() {
        mCacheDirectory = new File(Utilities.FileUtils.getExternalFileDir(Redemption.getInstance(), "cache"));

        // Create a new folder if not exists where all the images will be stored.
        if (!mCacheDirectory.exists()) {
            mCacheDirectory.mkdir();
        }
        // Initiate the image paths map
        initImagePath();
    }

    private void initImagePath() {
        String fileAbsolutePath;
        // The key is the last path segment, the same encoded name saveImage writes under.
        for (File file : mCacheDirectory.listFiles()) {
            fileAbsolutePath = file.getAbsolutePath();
            String[] split = fileAbsolutePath.split("/");
            if (split.length > 0) {
                String albumId = split[split.length - 1];
                mapImageList.put(albumId, file.getAbsolutePath());
            }
        }

    }

    public static PlaylistImage getInstance() {
        // Created lazily on the first call, without locking.
        if (instance == null) {
            instance = new PlaylistImage();
        }
        return instance;
    }

    /**
     * This method is used to generate playlist images, and download the images from server
     * if it is not available in the cache location.
     *
     * @param playListId must be specified.
     */
    public void createImage(String playListId, PlaylistImageViewCallBack listener) {
        if (TextUtils.isEmpty(playListId)) {
            return;
        }
        // A running fetch for this playlist is only skipped when no listener waits; with a
        // listener a new fetch starts and replaces the map entry.
        if (asyncTasksContainer.containsKey(generateUniqueId(playListId, MODE_PLAYLIST)) && listener == null) {
            return;
        }
        // Get the playlist info
        Playlist playList = PlaylistDao.getInstance().getPlayListInfo("playlist_id=?", new String[]{playListId});
        if (playList == null) {
            return;
        }
        //Encode the playlist ID
        int width = UIUtils.getItemWidthBasedOnLayoutMode(Redemption.getInstance(), LayoutMode.GRID, StreamLayoutType.LIBRARY, MediaType.AUDIO, ItemType.ITEM);
        // The cache file name is the Base64 of the playlist id, matching what
        // getImagePath(playListId) looks up.
        String uri = Utilities.SecurityUtils.encodeBase64(playListId);
        // Find the first 4 songs thumb images
        List<String> playItems = prepareImageURLs(width, playList);
        // Now proceed further for downloading images from the url.
        if (!playItems.isEmpty()) {
            mImageFetcher = new ImageFetcher(playItems, uri, width, width, MODE_PLAYLIST, playListId, listener, false);
            mImageFetcher.executeOnExecutor(sExecutor);
            asyncTasksContainer.put(generateUniqueId(playListId, MODE_PLAYLIST), mImageFetcher);
        }
    }

    /**
     * This method is used to generate a singe image based on the group image
     * or composer image.
     */
    public void createImage(LibraryItem libraryItem) {
        if (libraryItem == null) {
            return;
        }
        // Set the group image width
        int width = UIUtils.getScreenWidth(Redemption.getInstance()) - UIUtils.convertDpToPixel(Redemption.getInstance().getResources(), 48);
        String imageURL = prepareImageURL(libraryItem, width, width);
        String uri = Utilities.SecurityUtils.encodeBase64(libraryItem.getGroupImageURL());
        // Cached under the encoded group image URL, so getImagePath with that URL finds it. These
        // fetches are not added to asyncTasksContainer, so repeated calls are not deduplicated.
        mImageFetcher = new ImageFetcher(imageURL, uri, width, width, MODE_CACHE, libraryItem.getGroupImageURL(), null, false);
        mImageFetcher.executeOnExecutor(sExecutor);
        // Set the composer image width
        width = UIUtils.getItemWidthBasedOnLayoutMode(Redemption.getInstance(), LayoutMode.GRID, StreamLayoutType.LIBRARY, null, ItemType.GROUP);
        int height = width;
        if (libraryItem.getStoreType() == StoreType.MAGAZINE) {
            // Magazine covers are taller: width 300 gives height Math.round(384.0) = 384.
            height = Math.round(width * 1.28f);
        }
        // Get the composer image
        ComposerInfo composerInfoById = StoreDao.getInstance().getComposerInfoById(libraryItem.getComposerId());
        imageURL = prepareComposerImage(composerInfoById, width, height);
        uri = Utilities.SecurityUtils.encodeBase64(composerInfoById.getCoverURL());
        mImageFetcher = new ImageFetcher(imageURL, uri, width, height, MODE_CACHE, composerInfoById.getComposerId(), null, false);
        mImageFetcher.executeOnExecutor(sExecutor);
    }

    /**
     * This method is used to generate playlist images, and download the images from server
     * if it is not available in the cache location.
     */
    public void createImage(String playlistId, boolean forceUpdate) {
        if (TextUtils.isEmpty(playlistId)) {
            return;
        }
        // Get the playlist info
        Playlist playList = PlaylistDao.getInstance().getPlayListInfo("playlist_id=?", new String[]{playlistId});
        if (playList == null) {
            return;
        }
        //Encode the playlist ID
        int width = UIUtils.getItemWidthBasedOnLayoutMode(Redemption.getInstance(), LayoutMode.GRID, StreamLayoutType.LIBRARY, MediaType.AUDIO, ItemType.ITEM);
        String uri = Utilities.SecurityUtils.encodeBase64(playlistId);
        // Find the first 4 songs thumb images
        List<String> playItems = prepareImageURLs(width, playList);
        // Now proceed further for downloading images from the url.
        if (!playItems.isEmpty()) {
            mImageFetcher = new ImageFetcher(playItems, uri, width, width, MODE_PLAYLIST, playlistId, null, forceUpdate);
            mImageFetcher.executeOnExecutor(sExecutor);
            asyncTasksContainer.put(generateUniqueId(playlistId, MODE_PLAYLIST), mImageFetcher);
        }
    }

    /**
     * This method is used to generate an image in the given mode, and then download the image
     * from server if it is not available in the cache location.
     *
     * @param options   the image url to download
     * @param width     the key the cached image file name is encoded from
     * @param height    the image size in pixels
     * @param imageMode the image mode
     */

    public void createImage(String options, String width, int height, int imageMode, String uniqueId, PlaylistImageViewCallBack listener) {
        if (TextUtils.isEmpty(width) || height <= 0) {
            return;
        }
        // The duplicate check is skipped for an empty uniqueId, yet the task is still stored; a
        // null id gives the key "null#" plus the mode.
        if (!TextUtils.isEmpty(uniqueId) && asyncTasksContainer.containsKey(generateUniqueId(uniqueId, imageMode)) && listener == null) {
            return;
        }
        // Encode the cache key
        String uri = Utilities.SecurityUtils.encodeBase64(width);
        // Get the image from server
        mImageFetcher = new ImageFetcher(options, uri, height, height, imageMode, uniqueId, listener, false);
        mImageFetcher.executeOnExecutor(sExecutor);
        asyncTasksContainer.put(generateUniqueId(uniqueId, imageMode), mImageFetcher);
    }

    /**
     * This method is used to generate an image in the given mode, and then download the image
     * from server if it is not available in the cache location.
     *
     * @param options   the image url to download
     * @param width     the key the cached image file name is encoded from
     * @param height    the image size in pixels
     * @param imageMode the image mode
     */
    public void createImage(String options, String width, int height, int imageMode) {
        createImage(options, width, height, imageMode, null, null);
    }

    /**
     * This method is used to generate group/composer thumb images, and then download the images
     * from server if it is not available in the cache location.
     */
    public void createImage(String imageUrl, int imageMode) {
        int width = UIUtils.getItemWidthBasedOnLayoutMode(Redemption.getInstance(), LayoutMode.GRID, StreamLayoutType.GROUP, MediaType.AUDIO, ItemType.ITEM);
        // Append the image cropper info with the type of layout author or group
        String imageUrl1 = String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL, width, width, imageUrl);
        String url = Utilities.appendImageMetaData(imageUrl1, ImageQuality.LOW);
        createImage(url, imageUrl, width, imageMode);
    }

    /**
     * This method is used used to prepare the url for requesting images from server, which includes the cropper info
     * with the dimensions to be downloaded.
     */
    private List<String> prepareImageURLs(int width, Playlist playlist) {
        List<String> imageURLs = new ArrayList<>();
        // If the item type is a playlist, then return the image URL
        if (playlist.getItemType() == ItemType.PLAYLIST) {
            String imageUrl = String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL, width, width, playlist.getPlaylistImage());
            String url = Utilities.appendImageMetaData(imageUrl, ImageQuality.LOW);
            imageURLs.add(url);
            return imageURLs;
        }
        // Get the playlist images to be displayed in the library
        List<String> allItems = PlaylistDao.getInstance().getPlaylistImages(playlist.getPlaylistId(), width);
        // If not present then return the empty list
        if (allItems.isEmpty()) {
            return imageURLs;
        } else if (allItems.size() == 1) {
            // If only one image present then return the image url as it is
            return allItems;
        } else {
            // Fill four slots, repeating the available images when there are fewer
            final int listSize = 4;
            for (int index = 0; index <= (listSize - 1); index++) {
                int position = index % allItems.size();
                imageURLs.add(allItems.get(position));
            }
            return imageURLs;
        }
    }

    /**
     * This method is used to create the group image url from downloaded item.
     */
    private String prepareImageURL(LibraryItem libraryItem, int width, int height) {
        // Get the Group image URL from the item
        String groupImageURL = libraryItem.getGroupImageURL();
        if (libraryItem.getStoreType() == StoreType.MAGAZINE) {
            // Magazine items use the first entry of the comma-separated thumb list as it is,
            // without the cropper, so width and height are not applied.
            List<String> groupImageUrls = new ArrayList<>(Arrays.asList(libraryItem.getGroupThumbURL().split
                    (",")));
            return groupImageUrls.get(0);
        }
        // Now append the uri with the observed image quality
        String imageUrl = String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL, width, height, groupImageURL);
        return Utilities.appendImageMetaData(imageUrl, ImageQuality.LOW);
    }

    /**
     * This method is used to create the composer image based on the tile dimension.
     */
    private String prepareComposerImage(ComposerInfo composerInfo, int width, int height) {
        String imageURL = String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL, width, height, composerInfo.getCoverURL());
        return Utilities.appendImageMetaData(imageURL, ImageQuality.LOW);
    }

    /**
     * This method is used to generate the unique id, so that can be used as the key for mapping the asyncTasks
     * which are in progress.
     */
    private String generateUniqueId(String requestId, int type) {
        // Example: id "abc" in MODE_PLAYLIST gives "abc#0".
        return requestId + "#" + type;
    }

    /**
     * This method is used to get the cached image file based on the id (either playlist id,
     * or url/path for player images).
     *
     * @param id
     * @return file, or null if not cached
     */
    public File getImagePath(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        String encodedString = Utilities.SecurityUtils.encodeBase64(id);
        // Only files recorded in mapImageList are returned, whether or not the file is still on
        // disk.
        if (mapImageList.containsKey(encodedString)) {
            String imagePath = encodedString;
            return new File(mCacheDirectory, imagePath);
        }
        return null;
    }

    /**
     * This method is used to get the notification image from the cache location, and set its
     * dimensions accordingly.
     */
    public Bitmap getNotificationImage(String path, int width, int height) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        String encodedString = Utilities.SecurityUtils.encodeBase64(path);
        // Unlike getImagePath, this checks the disk directly rather than the index.
        File file = new File(mCacheDirectory, encodedString);
        if (file.exists()) {
            try {
                return Redemption.getInstance().getPicassoClient().load(file).resize(width, height).get();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * This is an inner class, which will contain the logic for downloading the images from server
     * and adding them in to the cache location.
     */
    private class ImageFetcher extends AsyncTask<String, Void, Bitmap> {

        private String url;
        private String name;
        private String requestId;
        private PlaylistImageViewCallBack mCallback;
        private int width;
        private int height;
        private int mode;
        private List<String> imageURLs = new ArrayList<>();
        private boolean overrideImage;

        ImageFetcher(String url, String encodedString, int width, int height, int mode, String requestId,
                     PlaylistImageViewCallBack listener, boolean forceUpdate) {
            this.width = width;
            this.height = height;
            this.mode = mode;
            this.name = encodedString;
            this.url = url;
            this.requestId = requestId;
            this.mCallback = listener;
            this.overrideImage = forceUpdate;
        }

        ImageFetcher(List<String> imageURLs, String encodedString, int width, int height, int mode, String requestId,
                     PlaylistImageViewCallBack listener, boolean forceUpdate) {
            this.width = width;
            this.height = height;
            this.mode = mode;
            this.name = encodedString;
            this.imageURLs = imageURLs;
            this.requestId = requestId;
            this.mCallback = listener;
            this.overrideImage = forceUpdate;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            try {
                // name is the encoded cache key, so this path matches what saveImage writes.
                File file = new File(mCacheDirectory, name);
                if (file.exists()) {
                    // A cache hit returns a transformed bitmap even when no callback is set.
                    if (!overrideImage) {
                        try {
                            return applyImageTransformation(Redemption.getInstance().getPicassoClient()
                                    .load(file).resize(width, height).get());
                        } catch (IOException e) {
                            // An unreadable cached file is removed from disk and from the index;
                            // this onError runs on the worker thread.
                            Utilities.deleteFiles(file);
                            mapImageList.remove(name);
                            if (mCallback != null) {
                                mCallback.onError(null, mode, e.getMessage());
                            }
                            return null;
                        }
                    } else {
                        mapImageList.remove(name);
                        Utilities.deleteFiles(file);
                    }
                }

                // Get all the album art URLs and then download them
                // If the mode is playlist or group/composer
                SparseArray<Bitmap> artArrays = new SparseArray<>();
                Bitmap combined;
                if (mode == MODE_PLAYLIST) {
                    // Download the respective images and store them into a combined bitmap object.

                    for (int index = 0; index < imageURLs.size(); index++) {
                        Bitmap bitmap;
                        String url = imageURLs.get(index);
                        final boolean isFilePathUri = w.a(Uri.parse(url));
                        if(isFilePathUri) {
                            File filePath = new File(url);
                            bitmap = Redemption.getInstance().getPicassoClient().load(filePath)
                                    .resize(height, height).centerCrop().tag(name).get();
                        } else {
                            bitmap = Redemption.getInstance().getPicassoClient().load(imageURLs.get(index))
                                    .resize(height, height).centerCrop().tag(name).get();
                        }

                        if (bitmap != null) {
                            artArrays.put(index, bitmap);
                        }
                    }
                    // More than one piece of art gives a 2x2 canvas; example: width 200 makes
                    // 400x400 with tiles at (0,0), (200,0), (0,200) and (200,200).
                    if (artArrays.size() > 1) {
                        combined = Bitmap.createBitmap(width * 2, height * 2, Bitmap.Config.ARGB_8888);
                    } else {
                        combined = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    }
                    Canvas canvas = new Canvas(combined);
                    for (int i = 0; i < artArrays.size(); i++) {
                        if (artArrays.get(i) != null) {
                            // Tile i goes to column i % 2 and row i / 2, so index 3 lands at
                            // (width, height).
                            canvas.drawBitmap(artArrays.get(i), (width) * (i % 2), (height) * (i / 2), null);
                        }
                    }
                } else {
                    // Append the meta data "source=plim" to differentiate between other requests
                    url = url + "&source=plim";
                    combined = Redemption.getInstance().getPicassoClient().load(url).resize(height, height).centerCrop().tag(name).get();
                }
                // Ignore saving file to cache location, if the mode is for thumb images or
                // to be blurred
                if (mode != MODE_THUMB && mode != MODE_BLURRED) {
                    saveImage(combined);
                }
                // Return the transformed bitmap only if a listener is waiting for it
                if (mCallback != null) {
                    // Fresh images are only transformed when a listener waits; otherwise null is
                    // returned and the image is only cached.
                    return applyImageTransformation(combined);
                }

            } catch (IOException e) {
                return null;
            } catch (Exception e) {
                return null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // The in-flight key is removed before the callbacks run, so a callback may request the
            // same image again.
            asyncTasksContainer.remove(generateUniqueId(requestId, mode));
            if (bitmap == null && mCallback != null) {
                mCallback.onError(null, mode, null);
                return;
            }
            if (mCallback != null) {
                mCallback.onSuccess(bitmap, mode, requestId);
            }
        }

        public void saveImage(Bitmap b) {
            if (b == null) {
                return;
            }
            String outputPath = mCacheDirectory.getAbsolutePath() + File.separator + name;
            File file = new File(mCacheDirectory, name);
            // An existing file is never overwritten; forced updates rely on doInBackground
            // deleting it first.
            if (!file.exists()) {
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(outputPath);
                    // Saved as WEBP at quality 80 under the encoded name, whatever the source
                    // format.
                    b.compress(Bitmap.CompressFormat.WEBP, 80, out);
                    // The index is updated only after compress returns without throwing.
                    mapImageList.put(name, outputPath);
                } catch (Exception e) {
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        public Bitmap applyImageTransformation(Bitmap bitmap) {
            if (mode == MODE_PLAYER) {
                return new TopRoundedCornerTransform(5, true).transform(bitmap);
            } else if (mode == MODE_THUMB) {
                return new CircularTransformation(width).transform(bitmap);
            } else if (mode == MODE_BLURRED) {
                return new BlurTransformation(Redemption.getInstance(), 5.0f, true).transform(bitmap);
            } else if (mode == MODE_PLAYLIST || mode == MODE_CACHE) {
                return new TopRoundedCornerTransform(2).transform(bitmap);
            }
            // Any other mode returns the bitmap untransformed.
            return bitmap;
        }

    }
}
