/*
 * Holds one cached download record and turns it into a row of disk_cache_tbl. Callers fill the
 * fields through the setters, then call getContentValues to get a row they can insert or update.
 * The id and range fields are kept on the object but are not written into that row.
 */
package com.samsung.srjo.redemption.model;

import android.content.ContentValues;

import com.samsung.srjo.redemption.interfaces.DiskCacheColumns;

public class DiskCache implements DiskCacheColumns {
    public static final String TABLE_NAME = "disk_cache_tbl";
    /**
     * These column names must match the keys used in getContentValues. SQLite assigns _id through
     * AUTOINCREMENT, so getContentValues leaves it out.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "col_web_url TEXT,"
            + "file_name TEXT,"
            + "file_url TEXT,"
            + "is_complete INTEGER,"
            + "offset_value INTEGER,"
            + "full_length INTEGER,"
            + "length INTEGER);";
    private int id;
    private String fileUrl;
    /**
     * Range lives only in memory: no column or ContentValues key stores it, so it is lost when a
     * record is read back from the table.
     */
    private Range range;
    private long fullLength;
    private long length;
    private boolean isComplete;
    private String fileName;

    private String webUrl;

    private long offsetValue;

    /**
     * Builds a row of seven columns. The _id column is not among them, so an insert gets a fresh
     * id from SQLite and the id field plays no part here.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        values.put("col_web_url", webUrl);
        values.put("file_name", fileName);
        values.put("file_url", fileUrl);
        values.put("offset_value", offsetValue);
        // The is_complete column is INTEGER, so the flag is written as 1 for complete and 0
        // otherwise; anything that reads the row must map it back the same way.
        values.put("is_complete", isComplete ? 1 : 0);
        values.put("full_length", fullLength);
        values.put("length", length);

        return values;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getOffsetValue() {
        return offsetValue;
    }

    public void setOffsetValue(long offsetValue) {
        this.offsetValue = offsetValue;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public Range getRange() {
        return range;
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public long getFullLength() {
        return fullLength;
    }

    public void setFullLength(long fullLength) {
        this.fullLength = fullLength;
    }

    public boolean isComplete() {
        return isComplete;
    }

    public void setComplete(boolean isComplete) {
        this.isComplete = isComplete;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }
}
