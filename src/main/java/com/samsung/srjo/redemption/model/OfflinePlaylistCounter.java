package com.samsung.srjo.redemption.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * One play of an item kept offline, reported to the server later: the item, when it was played
 * and whether it was the downloaded copy. One row of tbl_offline_playlist_counter.
 */
public class OfflinePlaylistCounter {

    private String itemId;
    private long playedTime;
    private boolean streamingItem;

    @JsonIgnore
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("item_id", itemId);
        values.put("played_time", playedTime);
        values.put("streaming_item", streamingItem ? 1 : 0);
        return values;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public long getPlayedTime() {
        return playedTime;
    }

    public void setPlayedTime(long playedTime) {
        this.playedTime = playedTime;
    }

    public boolean isStreamingItem() {
        return streamingItem;
    }

    public void isStreamingItem(boolean streamingItem) {
        this.streamingItem = streamingItem;
    }
}
