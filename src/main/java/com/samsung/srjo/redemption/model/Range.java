package com.samsung.srjo.redemption.model;

/**
 * A span of bytes of a media file kept in the disk cache, from low to high, both ends included.
 * fileUrl and fullLength tell which cached file holds the span and the length of the whole media.
 */
public class Range {
    private long low;
    private long high;
    private String fileUrl;
    private long fullLength;

    public Range(long low, long high) {
        this.low = low;
        this.high = high;
    }

    public long getLow() {
        return low;
    }

    public long getHigh() {
        return high;
    }

    public boolean contains(long value) {
        return value >= low && value <= high;
    }

    public boolean contains(long from, long to) {
        return from >= low && to <= high;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public long getFullLength() {
        return fullLength;
    }

    public void setFullLength(long fullLength) {
        this.fullLength = fullLength;
    }
}
