package com.samsung.srjo.redemption.viewmodel;

import android.arch.lifecycle.ViewModel;

import com.samsung.srjo.redemption.model.GroupInfo;

/**
 * The type Group fragment view model.
 */
public class GroupFragmentViewModel extends ViewModel {
    /**
     * Held in a ViewModel so the loaded group outlives activity recreation; it is null until set
     * or after the fragment resets it.
     */
    private GroupInfo groupInfo;

    /**
     * Gets group info.
     * @return the group info
     */
    public GroupInfo getGroupInfo() {
        return groupInfo;
    }

    /**
     * Sets group info.
     * @param groupInfo the group info
     */
    public void setGroupInfo(GroupInfo groupInfo) {
        this.groupInfo = groupInfo;
    }
}
