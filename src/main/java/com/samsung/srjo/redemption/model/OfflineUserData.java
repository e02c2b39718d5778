package com.samsung.srjo.redemption.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.samsung.srjo.redemption.searchview.SuggestionModel;

import java.util.List;

/**
 * The user's library changes exchanged with the sync service: pushed as the rows not yet synced,
 * pulled as the rows changed on the server since lastUpdateTime. cleanUpdate asks the app to drop
 * its local user data before storing the pulled rows.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OfflineUserData {

    private List<Playlist> playlists;
    private List<SuggestionModel> searchHistoryItems;
    private List<FollowItem> followItems;
    private List<HistoryItem> historyItems;
    private List<PurchasedItem> purchasedItems;
    private List<FavoriteItem> favoriteItems;
    private long lastUpdateTime;
    private boolean cleanUpdate;

    public List<Playlist> getPlaylists() {
        return playlists;
    }

    public void setPlaylists(List<Playlist> playlists) {
        this.playlists = playlists;
    }

    public List<SuggestionModel> getSearchHistoryItems() {
        return searchHistoryItems;
    }

    public void setSearchHistoryItems(List<SuggestionModel> searchHistoryItems) {
        this.searchHistoryItems = searchHistoryItems;
    }

    public List<FollowItem> getFollowItems() {
        return followItems;
    }

    public void setFollowItems(List<FollowItem> followItems) {
        this.followItems = followItems;
    }

    public List<HistoryItem> getHistoryItems() {
        return historyItems;
    }

    public void setHistoryItems(List<HistoryItem> historyItems) {
        this.historyItems = historyItems;
    }

    public List<PurchasedItem> getPurchasedItems() {
        return purchasedItems;
    }

    public void setPurchasedItems(List<PurchasedItem> purchasedItems) {
        this.purchasedItems = purchasedItems;
    }

    public List<FavoriteItem> getFavoriteItems() {
        return favoriteItems;
    }

    public void setFavoriteItems(List<FavoriteItem> favoriteItems) {
        this.favoriteItems = favoriteItems;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public boolean isCleanUpdate() {
        return cleanUpdate;
    }

    /**
     * Number of rows held in all the lists; a null list counts as empty.
     */
    @JsonIgnore
    public int getItemCounter() {
        return size(playlists) + size(searchHistoryItems) + size(followItems) + size(historyItems)
                + size(purchasedItems) + size(favoriteItems);
    }

    private static int size(List<?> list) {
        return list == null ? 0 : list.size();
    }
}
