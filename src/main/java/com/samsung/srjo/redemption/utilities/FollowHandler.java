/*
 * Debounces follow and unfollow taps on one item. The constructor reads the stored follow state
 * from FollowDao. Each start() flips that state in memory, updates the optional button at once,
 * cancels any pending run and any running FollowTask, and schedules a new FollowTask two seconds
 * later. Only the last tap within that window reaches the database. The task receives the
 * in-memory state, so it can skip the write when repeated taps have returned to the stored value.
 */
package com.samsung.srjo.redemption.utilities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Button;

import com.samsung.srjo.redemption.dao.FollowDao;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

public class FollowHandler {
    /**
     * A Handler built without a looper binds to the constructing thread's looper, so FollowHandler
     * must be created on a thread that has one, such as the UI thread.
     */
    private final Handler mHandlerUI = new Handler();
    private BaseItem item;
    private ItemType itemType;
    private boolean isFollowed;
    private final StoreType mStoreType;
    private final Runnable mRuunable;
    private FollowTask followTask;
    private Context context;
    private Button followBtn;

    public FollowHandler(Context mContext, BaseItem mItem, ItemType mItemType, StoreType storeType, Button btnFollow) {
        this.context = mContext;
        this.item = mItem;
        this.itemType = mItemType;
        this.followBtn = btnFollow;
        mStoreType = storeType;
        isFollowed = getFollowStatus(mItem, mItemType);
        mRuunable = new Runnable() {
            @Override
            public void run() {
                if (followTask != null) {
                    cancelFollowTask();
                }
                // isFollowed is read when the runnable runs, so the task gets the state after the
                // last tap. For example, stored false and two taps give false, then true, then
                // false, and the task finds the stored false equal to the desired false and writes
                // nothing.
                followTask = new FollowTask(item, itemType, isFollowed);
                followTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
            }
        };
    }

    public FollowHandler(Context mContext, BaseItem mItem, ItemType mItemType, StoreType storeType) {
        this(mContext, mItem, mItemType, storeType, null);
    }

    private void cancelFollowTask() {
        if (followTask != null)
            followTask.cancel(true);
        followTask = null;
    }

    public boolean start() {
        isFollowed = !isFollowed;
        if (followBtn != null) {
            UIUtils.handleFollowButton(followBtn, isFollowed, mStoreType);
        }
        // Removing the pending runnable restarts the two-second wait on every tap.
        mHandlerUI.removeCallbacks(mRuunable);
        mHandlerUI.removeMessages(0);
        cancelFollowTask();
        mHandlerUI.postDelayed(mRuunable, 2000L);
        // The new in-memory state is returned so the caller can update its own UI before the
        // database changes.
        return isFollowed;
    }


    /**
     * this method returns the follow status
     */
    private boolean getFollowStatus(BaseItem item, ItemType itemType) {
        return FollowDao.getInstance().isItemFollowed(item.getId(), itemType);
    }


}
