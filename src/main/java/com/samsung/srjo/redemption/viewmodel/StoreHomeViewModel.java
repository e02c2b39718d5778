package com.samsung.srjo.redemption.viewmodel;

import android.arch.lifecycle.ViewModel;

import com.samsung.srjo.redemption.model.GroupsCategory;

/**
 * The type Store home view model.
 */
public class StoreHomeViewModel extends ViewModel {
    /**
     * Held in a ViewModel so the chosen category outlives activity recreation; it is null until
     * set or after clearing.
     */
    private GroupsCategory groupsCategory;

    /**
     * Gets groups category.
     * @return the groups category
     */
    public GroupsCategory getGroupsCategory() {
        return groupsCategory;
    }

    /**
     * Sets groups category.
     * @param groupsCategory the groups category
     */
    public void setGroupsCategory(GroupsCategory groupsCategory) {
        this.groupsCategory = groupsCategory;
    }

    /**
     * Clear groups category.
     */
    public void clearGroupsCategory() {
        this.groupsCategory = null;
    }
}
