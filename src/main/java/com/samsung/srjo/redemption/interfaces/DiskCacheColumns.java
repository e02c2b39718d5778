/*
 * Column name constants shared by code that reads and writes a disk cache table, so queries and
 * schema use identical strings.
 */
package com.samsung.srjo.redemption.interfaces;

public interface DiskCacheColumns {
    String COL_ID = "_id";
    String COL_WEB_URL = "col_web_url";
    String COL_FILE_NAME = "file_name";
    String COL_FILE_URL = "file_url";
    String COL_LENGTH = "length";
    String COL_FULL_LENGTH = "full_length";
    String COL_IS_COMPLETE = "is_complete";
    String COL_OFFSET_VALUE ="offset_value";
}
