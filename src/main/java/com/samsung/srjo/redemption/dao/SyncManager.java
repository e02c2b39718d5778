package com.samsung.srjo.redemption.dao;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.enums.UpdateStatus;
import com.samsung.srjo.redemption.model.APIResponseStatus;
import com.samsung.srjo.redemption.model.JSONResponseWrapper;
import com.samsung.srjo.redemption.model.OfflineUserData;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.JsonMapper;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.redemption.utilities.Utilities;

/**
 * Syncs the user's offline library data (playlists, search history, follows, history,
 * purchases and favorites) with the server.
 */

public class SyncManager {

    /**
     * Log tag taken from the class name, so it follows a rename.
     */
    public static final String TAG = SyncManager.class.getSimpleName();
    /**
     * Single shared instance, created lazily in getInstance().
     */
    private static SyncManager instance;
    /**
     * The tables whose rows a push sends.
     */
    private static final String[] SYNCED_TABLES = {"tbl_purchased_item_info", "tbl_history_item_info", "search_history",
            "tbl_follow_list", "tbl_favorite_item", "tbl_playlist_info", "tbl_playlist_item_info"};
    private RetrieveUserData mRetrieveUserData;
    private PushUserData mPushUserData;

    public enum SyncMode {
        GET, //Will pull user data from server.
        PUSH //Will push offline changes to server.
    }

    private SyncManager() {
        // Rows a push marked as sent stay marked when the process ended before its answer: they are
        // pending again.
        for (String table : SYNCED_TABLES)
            SyncDao.getInstance().updateItem(table, "is_synced=0", "is_synced=2");
    }

    /**
     * Synchronized so two threads calling first at the same time still share one instance.
     */
    public static synchronized SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
        }

        return instance;
    }

    /**
     * Pulls server data in the background. The in-progress flag is set on the main thread before
     * the pull and cleared after it. If the task is cancelled, onPostExecute does not run, so
     * SyncObserver.onDestroy clears the flag instead.
     */
    private class RetrieveUserData extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            //Mark sync operation in progress.
            SamPreferencesManager.getInstance()
                    .setBooleanValueForKey("preference_sync_in_progress", true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            pull();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            //Mark sync operation as completed.
            SamPreferencesManager.getInstance()
                    .setBooleanValueForKey("preference_sync_in_progress", false);
            //Refresh library items.
            AppBroadcastManager.getInstance()
                    .sendBroadcast("refresh_library_action_after_sync");
        }
    }

    /**
     * Pushes local changes. Unlike a pull, it never sets the in-progress flag.
     */
    private class PushUserData extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            push();
            return null;
        }

    }

    /**
     * Will copy updated offline data stored locally in database if any.
     *
     * @param userData  User offline data immutable object {OfflineUserData}
     */
    private synchronized void updateUserData(OfflineUserData userData) {
        // A null result changes nothing, and the last update time is kept.
        if (userData == null)
            return;

        //Clear old data.
        if (userData.isCleanUpdate()) {
            // A clean update wipes all local user data before the new records are written.
            SyncDao.getInstance().clearUserData();
        }

        //Update records in Db; any failure clears the status.
        boolean status = true;
        // Each table is updated on its own, so one failure does not stop the rest. The timestamp
        // is saved only if all six succeed, so after any failure the next pull asks again from the
        // older time.
        try {
            PlaylistDao.getInstance().updateList(userData.getPlaylists());
        } catch (Exception e) {
            status = false;
        }

        try {
            SearchHistoryDAO.getInstance().updateList(userData.getSearchHistoryItems());
        } catch (Exception e) {
            status = false;
        }

        try {
            FollowDao.getInstance().updateList(userData.getFollowItems());
        } catch (Exception e) {
            status = false;
        }

        try {
            HistoryDao.getInstance().updateList(userData.getHistoryItems());
        } catch (Exception e) {
            status = false;
        }

        try {
            PurchasedDao.getInstance().updateList(userData.getPurchasedItems());
        } catch (Exception e) {
            status = false;
        }

        try {
            FavoriteDao.getInstance().updateList(userData.getFavoriteItems());
        } catch (Exception e) {
            status = false;
        }

        //If all good save the last time stamp.
        if (status == true)
            SyncDao.getInstance().saveLastUpdateTime(userData.getLastUpdateTime());
    }

    /**
     * Will fetch all offline changes not yet synced to server since last update.
     *
     * @return OfflineUserData User offline changes last time synced.
     */
    private synchronized OfflineUserData getNotSyncedUserData() {
        // Synchronized on the same monitor as updateUserData, so a push snapshot never interleaves
        // with a pull's writes.
        OfflineUserData userData = new OfflineUserData();

        //Fetch all follow items not yet synced.
        userData.setFollowItems(FollowDao.getInstance().getNonSynced());

        //Fetch all history items not yet synced.
        userData.setHistoryItems(HistoryDao.getInstance().getNonSynced());

        //Fetch all search history items not yet synced.
        userData.setSearchHistoryItems(SearchHistoryDAO.getInstance().getNonSynced());

        //Fetch all playlists not yet synced.
        userData.setPlaylists(PlaylistDao.getInstance().getNonSynced());

        //Fetch all purchased items not yet synced.
        userData.setPurchasedItems(PurchasedDao.getInstance().getNonSynced());

        //Fetch all favorite items not yet synced.
        userData.setFavoriteItems(FavoriteDao.getInstance().getNonSynced());

        return userData;
    }

    /**
     * This method is to pull user offline library data from server and update the local data.
     */
    private void pull() {
        try {
            // Incremental pull: the server is asked only for changes since the last saved time.
            long lastUpdateTime = SyncDao.getInstance().getLastUpdateTime();
            String url = String
                    .format(SamConstants.ServicesConstants.GET_OFFLINE_DATA_URL, lastUpdateTime);
            String response = Utilities.HTTPUtils.callExternalURL(url, Utilities.HTTPUtils
                    .generateDeviceInfoHeaders(Redemption.getInstance()));
            JSONResponseWrapper<OfflineUserData> userResultWrapper = JsonMapper.getObjectMapper()
                    .readValue(response, new TypeReference<JSONResponseWrapper<OfflineUserData>>() {
                    });

            // Any other status leaves both local data and the timestamp untouched.
            if (userResultWrapper.status == APIResponseStatus.SUCCESS) {
                //Update old data with new one
                updateUserData(userResultWrapper.result);
            }
        } catch (Exception e) {
            // Network and parse failures are swallowed; the next pull retries from the same
            // timestamp.
            e.printStackTrace();
        }
    }

    /**
     * This method is used to push user offline data changes to server.
     */
    private void push() {
        // When the item counter is zero, nothing is sent.
        OfflineUserData userData = getNotSyncedUserData();

        //Check if any not synced data.
        if (userData.getItemCounter() == 0)
            return;

        // The rows being sent are marked 2 until the answer. An edit meanwhile sets is_synced back
        // to 0, so it is neither marked synced nor purged below, and goes with the next push.
        for (String table : SYNCED_TABLES)
            SyncDao.getInstance().updateItem(table, "is_synced=2", "is_synced=0");

        try {
            //Convert user data object to json string.
            String json = JsonMapper.getObjectMapper().writeValueAsString(userData);

            //Send offline user updates to server.
            String response = Utilities.HTTPUtils.postExternalURL(SamConstants.ServicesConstants.PUSH_OFFLINE_DATA_URL, json, Utilities.HTTPUtils
                    .generateDeviceInfoHeaders(Redemption.getInstance()));
            JSONResponseWrapper<OfflineUserData> userResultWrapper = JsonMapper.getObjectMapper()
                    .readValue(response, new TypeReference<JSONResponseWrapper<OfflineUserData>>() {
                    });

            // Deletions are purged and rows marked synced only after the server reports success.
            // Otherwise the rows stay pending and are sent again on the next push.
            if (userResultWrapper.status == APIResponseStatus.SUCCESS) {
                //Delete all delete items from database.
                SyncDao.getInstance().deleteItem("tbl_purchased_item_info", "update_status=" + UpdateStatus.DELETE.id + " AND is_synced=2");
                SyncDao.getInstance().deleteItem("tbl_history_item_info", "update_status=" + UpdateStatus.DELETE.id + " AND is_synced=2");
                SyncDao.getInstance().deleteItem("search_history", "update_status=" + UpdateStatus.DELETE.id + " AND is_synced=2");
                SyncDao.getInstance().deleteItem("tbl_follow_list", "update_status=" + UpdateStatus.DELETE.id + " AND is_synced=2");
                SyncDao.getInstance().deleteItem("tbl_favorite_item", "update_status=" + UpdateStatus.DELETE.id + " AND is_synced=2");
                SyncDao.getInstance().deleteItem("tbl_playlist_info", "update_status=" + UpdateStatus.DELETE.id + " AND is_synced=2");
                // The playlist item table keeps its delete marker in item_action, not
                // update_status.
                SyncDao.getInstance().deleteItem("tbl_playlist_item_info", "item_action=" + UpdateStatus.DELETE.id + " AND is_synced=2");

                //Update the items sent as SYNCED_TO_SERVER.
                SyncDao.getInstance().updateItem("tbl_purchased_item_info", "is_synced=1", "is_synced=2");
                // Runs after the deletes, so rows just purged are not updated.
                SyncDao.getInstance().updateItem("tbl_history_item_info", "is_synced=1", "is_synced=2");
                SyncDao.getInstance().updateItem("search_history", "is_synced=1", "is_synced=2");
                SyncDao.getInstance().updateItem("tbl_follow_list", "is_synced=1", "is_synced=2");
                SyncDao.getInstance().updateItem("tbl_favorite_item", "is_synced=1", "is_synced=2");
                SyncDao.getInstance().updateItem("tbl_playlist_info", "is_synced=1", "is_synced=2");
                SyncDao.getInstance().updateItem("tbl_playlist_item_info", "is_synced=1", "is_synced=2");

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // After a failure the rows sent are pending again.
            for (String table : SYNCED_TABLES)
                SyncDao.getInstance().updateItem(table, "is_synced=0", "is_synced=2");
        }
    }

    //Starts a pull or push of user data in the background.
    public void sync(SyncMode syncMode) {
        //Don't sync if token is invalid or no internet connectivity is available.
        if (TextUtils.isEmpty(Redemption.getInstance().getToken()) || !Utilities.isConnected(Redemption.getInstance()))
            return;

        //If GET sync is already in progress don't trigger again.
        if (SamPreferencesManager.getInstance()
                .getBooleanValueForKey("preference_sync_in_progress", false))
            return;

        // The check above blocks both GET and PUSH while a pull is running. Any earlier task of
        // the same mode is cancelled and interrupted before its replacement starts.
        if (syncMode == SyncMode.GET) {
            if (mRetrieveUserData != null) {
                mRetrieveUserData.cancel(true);
                mRetrieveUserData = null;
            }
            mRetrieveUserData = new RetrieveUserData();
            mRetrieveUserData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (syncMode == SyncMode.PUSH) {
            if (mPushUserData != null) {
                mPushUserData.cancel(true);
                mPushUserData = null;
            }
            mPushUserData = new PushUserData();
            mPushUserData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Cancels both tasks but leaves the in-progress flag as it is; SyncObserver.onDestroy resets
     * it.
     */
    public void clear() {
        if (mRetrieveUserData != null) {
            mRetrieveUserData.cancel(true);
            mRetrieveUserData = null;
        }

        if (mPushUserData != null) {
            mPushUserData.cancel(true);
            mPushUserData = null;
        }
    }
}
