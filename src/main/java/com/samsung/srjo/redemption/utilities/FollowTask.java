/*
 * Writes a follow or unfollow of one item to the local follow tables off the UI thread. It then
 * shows a toast on the UI thread and broadcasts a refresh carrying the item id. doInBackground
 * reads the stored follow state and inverts it. A followed item has its tbl_follow_list row
 * flagged DELETE and unsynced. An unfollowed item has its leftover follow and translation rows
 * deleted, and a new FollowItem is added with status ADD and unsynced. The state is read again
 * afterwards, so the toast reflects what the database now holds.
 */
package com.samsung.srjo.redemption.utilities;

import android.content.Context;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.dao.FollowDao;
import com.samsung.srjo.redemption.dao.SyncDao;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.UpdateStatus;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.FollowItem;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.redemption.view.PlaylistImage;

public class FollowTask extends AsyncTask<Context, Void, Boolean> {

    private BaseItem item;
    private ItemType itemType;
    private boolean initialFollowStatus;
    private boolean actualFollowStatus;
    private boolean calledFromHandler;

    FollowTask(BaseItem mItem, ItemType mItemType, boolean initialFollowStatus) {
        item = mItem;
        itemType = mItemType;
        this.initialFollowStatus = initialFollowStatus;
        calledFromHandler = true;
    }

    public FollowTask(BaseItem mItem, ItemType mItemType) {
        item = mItem;
        itemType = mItemType;
        calledFromHandler = false;
    }

    @Override
    protected Boolean doInBackground(Context... params) {
        // A missing or null context returns false, and onPostExecute then shows nothing.
        if (params.length < 1 || params[0] == null)
            return false;
        actualFollowStatus = getFollowStatus(item, itemType);
        // This applies only to tasks built by FollowHandler: if the stored state already equals
        // the desired one there is nothing to toggle. Tasks from the public constructor leave
        // initialFollowStatus false, but they skip this check anyway.
        if (actualFollowStatus == initialFollowStatus && calledFromHandler)
            return false;
        if (actualFollowStatus) {
            // The row is kept and flagged DELETE with is_synced=0 instead of being removed. The id
            // is quoted with sqlEscapeString because it is built into the where-clause text.
            SyncDao.getInstance().updateItem("tbl_follow_list", "update_status=" + UpdateStatus.DELETE.id + ",is_synced=0", "follow_id=" + DatabaseUtils.sqlEscapeString(item.getId()) + " AND follow_type=" + itemType.id);
        } else {
            // Rows left for this id and type, such as one flagged DELETE earlier, are cleared
            // before the new row is added.
            FollowDao.getInstance().deleteFollowList("follow_id=? AND follow_type=?", new String[]{item.getId(), String.valueOf(itemType.id)});

            FollowDao.getInstance().deleteTranslation("item_type=? AND item_id=?", new String[]{String.valueOf(itemType.id), item.getId()});
            addFollowItem(params[0]);
        }
        actualFollowStatus = getFollowStatus(item, itemType);
        return true;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        // A task cancelled by FollowHandler shows no toast and sends no broadcast, even if its
        // database work has already finished.
        if (isCancelled())
            return;
        if (!aBoolean)
            return;
        UIUtils.showToast(Redemption.getInstance(), actualFollowStatus ? R.string.add_to_follow_list : R.string.remove_from_follow_list);
        Bundle bundle = new Bundle();
        bundle.putString("param_id", item.getId());
        AppBroadcastManager.getInstance().sendBroadcast("action_follow_list_refresh", bundle);
    }

    private void addFollowItem( Context context) {
        PlaylistImage.getInstance().createImage(item.getImageURL(), 4);
        FollowItem followItem = new FollowItem();
        followItem.setFollowType(itemType);
        followItem.setFollowId(item.getId());
        followItem.setFollowImage(item.getImageURL());
        followItem.setFollowCount(item.getFollowerCount());
        followItem.setTranslationMap(item.getTitleMap());
        followItem.setUpdateStatus(UpdateStatus.ADD);
        followItem.setSynced(false);
        FollowDao.getInstance().addFollowList(followItem);
    }

    /**
     * this method returns the follow status
     */
    private boolean getFollowStatus(BaseItem item, ItemType itemType) {
        return FollowDao.getInstance().isItemFollowed(item.getId(), itemType);
    }


}
