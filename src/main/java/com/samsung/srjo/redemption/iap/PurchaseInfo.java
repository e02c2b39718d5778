/*
 * Mutable holder for one purchasable entry's catalog and display data: id, name, cover and image
 * URLs, item type, related group category, composer id, response status and bio. Each field is
 * reached through a plain getter and setter pair, except that the name is stored as a string map
 * and converted through Utilities helpers on the way in and out.
 */
package com.samsung.srjo.redemption.iap;

import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.model.GroupsCategory;
import com.samsung.srjo.redemption.utilities.Utilities;

import java.util.HashMap;

public class PurchaseInfo {
    private String uuid;
    /**
     * Name values kept as a string map; getName picks one string out of it through
     * Utilities.getProperStringFromLocale.
     */
    private HashMap<String, String> name;
    private String coverURL;
    private String imageURL;
    private boolean isVarious;
    private ItemType itemType;
    private GroupsCategory groupCategoriesList;
    private String composerId;
    private String responseStatus;
    private String bio;

    public String getName() {
        return Utilities.getProperStringFromLocale(name);
    }

    public void setName(String name) {
        // Builds a fresh map from the single string with Utilities.createStringHashMapWithLocale,
        // replacing any previous map.
        this.name = Utilities.createStringHashMapWithLocale(name);
    }

    public void setName(HashMap<String, String> name) {
        this.name = name;
    }

    public String getCoverURL() {
        return coverURL;
    }

    public void setCoverURL(String coverURL) {
        this.coverURL = coverURL;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public GroupsCategory getGroupCategoriesList() {
        return groupCategoriesList;
    }

    public void setGroupCategoriesList(GroupsCategory groupCategoriesList) {
        this.groupCategoriesList = groupCategoriesList;
    }

    public String getComposerId() {
        return composerId;
    }

    public void setComposerId(String composerId) {
        this.composerId = composerId;
    }

    public String getResponseStatus() {
        return responseStatus;
    }

    public void setResponseStatus(String responseStatus) {
        this.responseStatus = responseStatus;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public ItemType getType() {
        return itemType;
    }

    public void setType(ItemType type) {
        this.itemType = type;
    }

    public String getUUID() {
        return uuid;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    public boolean isVarious(boolean isVarious) {
        // Returns the flag stored by setVarious; the boolean argument is not read.
        return this.isVarious;
    }

    public void setVarious(boolean various) {
        this.isVarious = various;
    }
}
