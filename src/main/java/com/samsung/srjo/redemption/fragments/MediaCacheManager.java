/*
 * Fetches stream links for music items from the server and caches them for a limited time, so only
 * one request runs per item id at a time and a recent result is reused. fetchData either serves a
 * fresh cached item through the Handler, or records the caller's callback and starts a FetcherTask
 * unless one is already pending for that id. When the task ends, onPostExecute removes it from the
 * pending maps, stores a successful item with the time it was stored, and notifies the last
 * callback registered for that id. An entry stays fresh while the milliseconds since it was stored
 * are below the item's length times STEAM_EXPIRY_PERCENTAGE, and fetchData and getFetchedItem
 * evict it once that has passed.
 */
package com.samsung.srjo.redemption.fragments;

import android.os.Handler;
import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.model.APIResponseStatus;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.model.JSONResponseWrapper;
import com.samsung.srjo.redemption.model.MusicItem;
import com.samsung.srjo.redemption.model.ResponseError;
import com.samsung.srjo.redemption.services.MusicPlaybackService;
import com.samsung.srjo.redemption.utilities.CustomThread;
import com.samsung.srjo.redemption.utilities.JsonMapper;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.SamLogger;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class MediaCacheManager {
    private static final String TAG = "MediaCacheManager";
    /**
     * Multiplier on an item's length that gives its freshness window, compared with elapsed
     * milliseconds; a length of 200000 gives a window of 360000 ms.
     */
    public static final float STEAM_EXPIRY_PERCENTAGE = 1.8F;

    /**
     * Running tasks keyed by item id; this map and mPendingCallbacks are both guarded by the
     * mPendingTasks lock.
     */
    private final Map<String, FetcherTask> mPendingTasks;
    /**
     * Holds one callback per item id, so a later fetchData for the same id replaces the earlier
     * callback and only the latest caller hears the result.
     */
    private final Map<String, FetcherCallback> mPendingCallbacks;
    /**
     * Finished items that have a non-empty download link, keyed by id; this map and
     * mCreationTimeMap are both guarded by the mFinishedTasks lock.
     */
    private final Map<String, BaseItem> mFinishedTasks;
    /**
     * System.currentTimeMillis at the moment each finished item was stored; entries are put and
     * removed together with mFinishedTasks.
     */
    private final Map<String, Long> mCreationTimeMap;
    private final Handler mHandler;

    public MediaCacheManager() {
        // Handler() binds to the Looper of the constructing thread, so the manager must be created
        // on a thread that has one, and cached-hit callbacks run on that thread.
        mHandler = new Handler();
        mPendingTasks = new LinkedHashMap<>();
        mPendingCallbacks = new LinkedHashMap<>();
        mFinishedTasks = new LinkedHashMap<>();
        mCreationTimeMap = new LinkedHashMap<>();
    }

    /**
     * Every map is keyed by id, so a null or empty id is rejected with IllegalArgumentException.
     */
    private static void checkParam(String playlistID) {
        if (TextUtils.isEmpty(playlistID)) {
            throw new IllegalArgumentException("Empty item Id");
        }
    }

    /**
     * Delivers an item with a download link to callback, either from the cache or after a network
     * fetch, and toCacheMediaCurrentItem is passed on to the task. A null item is ignored, while
     * an empty id throws.
     */
    public void fetchData(final BaseItem item, boolean toCacheMediaCurrentItem, FetcherCallback callback) {
        if (item == null) return;

        String itemId = item.getId();
        checkParam(itemId);
        synchronized (mFinishedTasks) {
            final BaseItem newItem = mFinishedTasks.get(itemId);
            if (newItem != null && !TextUtils.isEmpty(newItem.getDownloadLink())) {
                final long creationTime = mCreationTimeMap.get(itemId);
                final long timePassed = System.currentTimeMillis() - creationTime;
                long itemDuration = Long.parseLong(((MusicItem) newItem).getLength());
                // Example: a length of 180000 and 100000 ms since storing gives 100000 < 324000,
                // so the cached item is served.
                if (timePassed < itemDuration * STEAM_EXPIRY_PERCENTAGE) {
                    // Drops any callback left from an earlier request for this id, so a
                    // still-running task will not call it as well; mPendingTasks is locked inside
                    // mFinishedTasks, the same order onPostExecute uses.
                    synchronized (mPendingTasks) {
                        mPendingCallbacks.remove(itemId);
                    }
                    // The 5 ms delay makes the cached-hit callback run on the Handler's thread
                    // after fetchData returns, as it does after a network fetch.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onFinished(true, newItem);
                            }
                        }
                    }, 5);
                    return;
                } else {
                    // The entry has expired, so it is evicted and the code below starts a new
                    // fetch.
                    mCreationTimeMap.remove(itemId);
                    mFinishedTasks.remove(itemId);
                }
            }
        }

        synchronized (mPendingTasks) {
            if (callback != null) {
                // The callback is registered even when a task is already pending, so a second
                // caller joins the running request instead of starting another.
                mPendingCallbacks.put(itemId, callback);
            }

            if (!mPendingTasks.containsKey(itemId)) {
                SamLogger.appendLog3(TAG, "requesting new link for :: " + item.getTitle());
                final FetcherTask fetcherTask = new FetcherTask(item, toCacheMediaCurrentItem);
                mPendingTasks.put(itemId, fetcherTask);
                fetcherTask.start();
            }
        }
    }

    /**
     * Returns the cached link while it is fresh, or null, without evicting an expired entry; the
     * window here uses the length of the baseItem that is passed in.
     */
    public String getItemStreamLink(BaseItem baseItem) {
        String itemId = baseItem.getId();
        synchronized (mFinishedTasks) {
            if (!mFinishedTasks.isEmpty() && mFinishedTasks.get(itemId) != null) {
                final long creationTime = mCreationTimeMap.get(itemId);
                final long timePassed = System.currentTimeMillis() - creationTime;
                if (timePassed < Long.parseLong(((MusicItem) baseItem).getLength()) * STEAM_EXPIRY_PERCENTAGE) {
                    return mFinishedTasks.get(itemId).getDownloadLink();
                }
            }
        }
        return null;
    }

    public boolean isFetchingCurrentItem(BaseItem baseItem) {
        if (baseItem == null) return false;

        String itemId = baseItem.getId();
        checkParam(itemId);
        synchronized (mPendingTasks) {
            return mPendingTasks.containsKey(itemId);
        }
    }

    /**
     * True when there is no fresh cached item or a task for it is still running.
     */
    public boolean isUnFetchedItem(BaseItem baseItem) {
        return getFetchedItem(baseItem) == null || isFetchingCurrentItem(baseItem);
    }

    public BaseItem getFetchedItem(BaseItem baseItem) {
        if (baseItem == null) return null;

        return getFetchedItem(baseItem.getId());
    }

    /**
     * Returns the cached item only while it is fresh and has a link; an expired entry is removed
     * as a side effect and null is returned. An empty id gives null rather than an exception.
     */
    public BaseItem getFetchedItem(String itemId) {
        if (TextUtils.isEmpty(itemId)) return null;

        synchronized (mFinishedTasks) {
            final BaseItem currentStreamMediaItem = mFinishedTasks.get(itemId);
            if (currentStreamMediaItem != null && !TextUtils.isEmpty(currentStreamMediaItem.getDownloadLink())) {
                final long creationTime = mCreationTimeMap.get(itemId);
                final long timePassed = System.currentTimeMillis() - creationTime;
                long itemDuration = Long.parseLong(((MusicItem) currentStreamMediaItem).getLength());
                if (timePassed < itemDuration * STEAM_EXPIRY_PERCENTAGE) {
                    return currentStreamMediaItem;
                } else {
                    mCreationTimeMap.remove(itemId);
                    mFinishedTasks.remove(itemId);
                }
            }
            return null;
        }
    }

    public void cancelFetchingData(BaseItem baseItem) {
        cancelFetchingData(baseItem, false);
    }

    /**
     * With retainTask true only the callback is dropped, so the task keeps running and can still
     * fill the cache; otherwise the task is also removed and cancelled.
     */
    void cancelFetchingData(BaseItem baseItem, boolean retainTask) {
        if (baseItem == null) return;

        String itemId = baseItem.getId();
        synchronized (mPendingTasks) {
            mPendingCallbacks.remove(itemId);
            if (retainTask) {
                return;
            }
            FetcherTask fetcherTask = mPendingTasks.remove(itemId);
            if (fetcherTask != null) {
                fetcherTask.cancel();
            }
        }
    }

    /**
     * Cancels every pending task and empties all four maps under their own locks.
     */
    public void release() {
        synchronized (mPendingTasks) {
            for (FetcherTask task : mPendingTasks.values()) {
                if (task != null) {
                    task.cancel();
                }
            }
            mPendingTasks.clear();
            mPendingCallbacks.clear();
        }
        synchronized (mFinishedTasks) {
            mFinishedTasks.clear();
            mCreationTimeMap.clear();
        }
    }

    /**
     * Evicts one cached entry whatever its age; pending tasks are left alone.
     */
    public void removeItemFromCache(String mediaID) {
        synchronized (mFinishedTasks) {
            mCreationTimeMap.remove(mediaID);
            mFinishedTasks.remove(mediaID);
        }
    }

    /**
     * An Interface used to notify clients that data fetching operation
     * to the fetched data is complete.
     */
    public interface FetcherCallback {
        /**
         * succeed is true only when the task's item has a non-empty download link, and item is the
         * task's cloned item with its encryption fields filled.
         */
        void onFinished(boolean succeed, BaseItem item);
    }

    /**
     * Responsible to get any {@link BaseItem} download link.
     */
    private class FetcherTask extends CustomThread {
        /**
         * Clone of the requested item; doInBackground sets its encryption UUID, key, IV and
         * download link.
         */
        private final BaseItem item;
        /**
         * Set when the task was cancelled or the response status was not SUCCESS; onPostExecute
         * reads it to decide whether to show a 404 message.
         */
        private JSONResponseWrapper<ResponseError> responseErrorWrapper;
        /**
         * True for caching fetches: they send the playing item's duration as extra expiry and
         * never show the 404 toast.
         */
        private boolean forCachingPurpose;

        public FetcherTask(BaseItem item, boolean forCachingPurpose) {
            this.item = item.clone();
            this.forCachingPurpose = forCachingPurpose;
        }

        @Override
        protected void doInBackground() {
            SamLogger.appendLog2(TAG, "doInBackground() called");
            // Each request gets a new random UUID; it feeds both the token in the URL and the
            // download-link generation, so both must use the same value.
            item.setEncryptionUUID(UUID.randomUUID().toString());
            String streamUrl = SamConstants.ServicesConstants.STREAMING_URL + "&additionalExpiry=%s";
            long additionalExpiryTime = 0;
            // The extra expiry stays 0 unless this is a caching fetch and the playback service has
            // a current item, in which case that item's duration is sent.
            if (forCachingPurpose && MusicPlaybackService.sMusicService != null && MusicPlaybackService.sMusicService.getItem() != null) {
                additionalExpiryTime = MusicPlaybackService.sMusicService.getItem().getDuration();
            }
            // The format is filled in order with the item id, the token built from the UUID, and
            // the extra expiry.
            String url = String.format(streamUrl
                    , item.getId()
                    , Utilities.SecurityUtils.getItemToken(Redemption.getInstance(), item.getEncryptionUUID())
                    , additionalExpiryTime);
            final String result = Utilities.HTTPUtils.callExternalURL(url, Utilities.HTTPUtils.generateDeviceInfoHeaders(Redemption.getInstance()));
            // An empty response sets no link and leaves responseErrorWrapper null, so
            // onPostExecute shows no toast.
            if (TextUtils.isEmpty(result)) {
                return;
            }
            JSONResponseWrapper<ItemsGroup> wrapper = null;

            try {
                ObjectMapper mapper = JsonMapper.getObjectMapper();
                wrapper = mapper.readValue(result,
                        new TypeReference<JSONResponseWrapper<ItemsGroup>>() {
                        });

                // A cancelled task or a status other than SUCCESS parses the same body again as an
                // error response.
                if (!isCancelled() && wrapper.status == APIResponseStatus.SUCCESS) {
                    final ItemsGroup finalRecords = wrapper.result;

                    // Only the first returned record is used.
                    BaseItem recordItem = finalRecords.getItems().get(0);

                    item.setEncryptionKey(recordItem.getEncryptionKey());
                    item.setEncryptionIV(recordItem.getEncryptionIV());
                    item.setEncryptionKey(recordItem.getEncryptionKey());
                    item.setEncryptionIV(recordItem.getEncryptionIV());

                    // The stored link is built from the server's link and this request's UUID.
                    String encDownloadLink = Utilities.generateDownloadLink(recordItem.getDownloadLink(), item.getEncryptionUUID());
                    item.setDownloadLink(encDownloadLink);
                } else {
                    responseErrorWrapper =
                            mapper.readValue(result, new TypeReference<JSONResponseWrapper<ResponseError>>() {
                            });
                }
            } catch (IOException e) {
                // A parse error skips the remaining steps, including setting the download link and
                // the error wrapper.
                e.printStackTrace();
            }
            SamLogger.appendLog2(TAG, "doInBackground() returned: ");
        }

        @Override
        protected void onPostExecute() {
            SamLogger.appendLog2(TAG, "onPostExecute() called");
            super.onPostExecute();
            final String taskKey = item.getId();
            // Success is judged only by whether the item now has a download link.
            final boolean loadSuccess = !TextUtils.isEmpty(item.getDownloadLink());
            final FetcherCallback callback;
            // Locks mFinishedTasks before mPendingTasks, as fetchData does, and removing the
            // pending entry lets the next fetchData for this id start a new task.
            synchronized (mFinishedTasks) {
                synchronized (mPendingTasks) {
                    mPendingTasks.remove(taskKey);
                    callback = mPendingCallbacks.remove(taskKey);
                }
                if (loadSuccess) {
                    // The time is taken at completion, so the freshness window starts when the
                    // link is stored.
                    mCreationTimeMap.put(taskKey, System.currentTimeMillis());
                    mFinishedTasks.put(taskKey, item);
                } else {
                    mCreationTimeMap.remove(taskKey);
                    mFinishedTasks.remove(taskKey);
                    // Shows a toast with the item title only for a 404 error on a fetch that was
                    // not for caching; caching fetches fail silently.
                    if (responseErrorWrapper != null && responseErrorWrapper.errorCode != null &&
                            responseErrorWrapper.errorCode.equals("404") && !forCachingPurpose) {
                        String errorMessage = responseErrorWrapper.result.getErrorMessage();
                        UIUtils.showToast(Redemption.getInstance(), String.format("(%s) %s", item.getTitle(), errorMessage), true);
                    }
                }
            }
            // Called after both locks are released, so a slow callback does not hold up other
            // threads using the manager.
            if (callback != null) {
                callback.onFinished(loadSuccess, item);
            }
        }
    }
}
