/*
 * Collects the options for starting playback of an ItemsGroup, such as the selected index, layout,
 * queueing and sampling flags, through chained setters that each return this. build() makes a
 * snapshot of the same class, so the result serves as the options holder read through the
 * bare-named getters, and its setters can still be called on that copy.
 */
package com.samsung.srjo.redemption.model;

import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.StreamLayoutType;

public class PlayingOptionsBuilder {

    private ItemsGroup itemsGroup;
    /**
     * Index of the chosen item within itemsGroup; no range check is made here.
     */
    private int selectedItem;
    private boolean showFullMode;
    private boolean fetchData;
    /**
     * Starts as HOME from the public constructor, but setStreamLayoutType accepts null.
     */
    private StreamLayoutType streamLayoutType;
    private boolean skipPlayingItem;
    private boolean addToQueue;
    private ItemType clickOrigin;
    private boolean recentOpenedFromPlayer;

    /**
     * Like clickOrigin and recentOpenedFromPlayer, build() sets this after construction instead of
     * passing it to the private constructor.
     */
    private boolean sampleOnly;

    /**
     * Defaults are the HOME layout and the ITEM click origin; every other option starts at false,
     * 0 or null.
     */
    public PlayingOptionsBuilder() {
        this.streamLayoutType = StreamLayoutType.HOME;
        this.clickOrigin = ItemType.ITEM;
    }

    /**
     * Used only by build(), and takes seven of the options that build() copies.
     */
    private PlayingOptionsBuilder(ItemsGroup _itemsGroup, int _selectedItem, boolean _showFullMode,
            boolean _fetchData, StreamLayoutType _streamLayoutType, final boolean _skipPlayingItem, final boolean _addToQueue) {
        this.itemsGroup = _itemsGroup;
        this.selectedItem = _selectedItem;
        this.showFullMode = _showFullMode;
        this.fetchData = _fetchData;
        this.streamLayoutType = _streamLayoutType;
        this.skipPlayingItem = _skipPlayingItem;
        this.addToQueue = _addToQueue;
    }

    public ItemType getClickOrigin() {
        return clickOrigin;
    }

    /**
     * Returns this, so build() can chain it onto the newly made copy.
     */
    public PlayingOptionsBuilder setClickOrigin(ItemType clickOrigin) {
        this.clickOrigin = clickOrigin;
        return this;
    }

    /**
     * Getters use the bare option name and setters mostly use a set prefix; itemsGroup is
     * overloaded to act as both getter and setter.
     */
    public ItemsGroup itemsGroup() {
        return this.itemsGroup;
    }

    public int selectedItem() {
        return this.selectedItem;
    }

    public boolean showFullMode() {
        return this.showFullMode;
    }

    public boolean fetchData() {
        return this.fetchData;
    }

    public StreamLayoutType streamLayoutType() {
        return this.streamLayoutType;
    }

    public boolean skipPlayingItem() {
        return this.skipPlayingItem;
    }

    public boolean addToQueue() {
        return this.addToQueue;
    }

    public PlayingOptionsBuilder itemsGroup(ItemsGroup itemsGroup) {
        this.itemsGroup = itemsGroup;
        return this;
    }

    public PlayingOptionsBuilder setSelectedItem(int selectedItem) {
        this.selectedItem = selectedItem;
        return this;
    }

    public PlayingOptionsBuilder setShowFullMode(boolean showFullMode) {
        this.showFullMode = showFullMode;
        return this;
    }

    public PlayingOptionsBuilder setFetchData(boolean fetchData) {
        this.fetchData = fetchData;
        return this;
    }

    public PlayingOptionsBuilder setStreamLayoutType(StreamLayoutType streamLayoutType) {
        this.streamLayoutType = streamLayoutType;
        return this;
    }

    public PlayingOptionsBuilder setSkipPlayingItem(final boolean skipPlayingItem) {
        this.skipPlayingItem = skipPlayingItem;
        return this;
    }

    public PlayingOptionsBuilder setAddToQueue(final boolean addToQueue) {
        this.addToQueue = addToQueue;
        return this;
    }

    public PlayingOptionsBuilder setSampleOnly(boolean sampleOnly) {
        this.sampleOnly = sampleOnly;
        return this;
    }

    public boolean isSampleOnly() {
        return sampleOnly;
    }

    /**
     * Returns a separate instance, so later setter calls on this builder leave it unchanged. The
     * seven constructor options are copied, then clickOrigin, sampleOnly and recentOpenedFromPlayer.
     */
    public PlayingOptionsBuilder build() {
        // The order of the chained calls does not matter, because each setter only assigns its own
        // field.
        return new PlayingOptionsBuilder(this.itemsGroup, this.selectedItem, this.showFullMode, this.fetchData,
                this.streamLayoutType, this.skipPlayingItem, this.addToQueue).setClickOrigin(this.clickOrigin)
                .setSampleOnly(this.sampleOnly).setRecentOpenedFromPlayer(this.recentOpenedFromPlayer);
    }

    public boolean isRecentOpenedFromPlayer() {
        return recentOpenedFromPlayer;
    }

    public PlayingOptionsBuilder setRecentOpenedFromPlayer(boolean recentOpenedFromPlayer) {
        this.recentOpenedFromPlayer = recentOpenedFromPlayer;
        return this;
    }
}
