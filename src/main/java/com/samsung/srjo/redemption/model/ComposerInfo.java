package com.samsung.srjo.redemption.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.samsung.srjo.redemption.utilities.Utilities;

import java.util.HashMap;

/** Wrapper class for composer information.
 *
 */
public class ComposerInfo {

    /**
     * Local table. _composer_id is the autoincrement row key, and the column named id holds the
     * composer id.
     */
    public static final String TABLE_NAME = "tbl_composer_info";

    public static final String COL_ID = "_composer_id";
    public static final String COL_NAME = "name";
    public static final String COL_COVER_PHOTO = "cover_photo";
    public static final String COL_COMPOSER_ID = "id";
    public static final String COL_IMAGE = "image";
    public static final String COL_IS_VARIOUS = "is_various";

    public static final String CREATE_TABLE = "CREATE TABLE "
            + TABLE_NAME
            + "(" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT ,"
            + COL_COMPOSER_ID + " INTEGER,"
            + COL_NAME + " TEXT,"
            + COL_COVER_PHOTO + " TEXT,"
            + COL_IS_VARIOUS + " INTEGER,"
            + COL_IMAGE + " TEXT"
            + ");";

    /**
     * Row key for the local table. Neither getContentValues nor the JSON keys below set it.
     */
    private int id;
    private HashMap<String, String> name;
    private String composerId;
    private String coverURL;
    private String imageURL;

    /**
     * Counts and the "various" flag are kept in memory. Only isVarious is written to the table.
     */
    private int groupCount;
    private int itemCount;
    private boolean isVarious;

    /**
     * Getter for composerInfo's content values
     * @return the composerInfo's content values
     */
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put(COL_COMPOSER_ID, composerId);
        contentValues.put(COL_NAME, Utilities.getProperStringFromLocale(name));
        contentValues.put(COL_COVER_PHOTO, coverURL);
        contentValues.put(COL_IMAGE, imageURL);
        // ContentValues stores the boolean itself, and SQLite keeps it as 1 or 0.
        contentValues.put(COL_IS_VARIOUS, isVarious);
        return contentValues;
    }

    /**
     * Gets id of artist.
     *
     * @return Id of the artist as int.
     */
    public int getId() {
        return id;
    }

    /**
     * Sets Id of the artist
     *
     * @param id Id of artist to be set.
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Gets the name of the artist.
     *
     * @return Name of the artist as String.
     */
    public String getName() {
        return Utilities.getProperStringFromLocale(this.name);
    }

    /**
     * Sets name of the artist.
     *
     * @param name Artist name to be set.
     */
    public void setName(String name) {
        this.name = Utilities.createStringHashMapWithLocale(name);
    }

    @JsonProperty("cn")
    public void setName(HashMap<String, String> name) {
        this.name = name;
    }

    /**
     * Gets cover url of composer.
     *
     * @return Cover url as String
     */
    public String getCoverURL() {
        return coverURL;
    }

    /**
     * Sets cover url.
     *
     * @param coverURL Cover url to be set.
     */
    @JsonProperty("cu")
    public void setCoverURL(final String coverURL) {
        this.coverURL = coverURL;
    }

    /**
     * Gets image url of composer.
     *
     * @return Image url as String
     */
    @JsonProperty("iu")
    public String getImageURL() {
        return imageURL;
    }

    /**
     * Sets image url.
     *
     * @param imageURL Image url to be set.
     */
    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    /**
     * Gets the Id of composer.
     *
     * @return Id as String.
     */
    public String getComposerId() {
        return composerId;
    }

    /**
     * Sets Composer Id.
     *
     * @param composerId Composer Id to be set.
     */
    @JsonSetter("cid")
    public void setComposerId(String composerId) {
        this.composerId = composerId;
    }

    /**
     * Gets the group count of the artist.
     *
     * @return the group count of the artist.
     */
    public int getGroupCount() {
        return groupCount;
    }

    /**
     * Sets group count of the artist.
     *
     * @param groupCount group count of the artist
     */
    public void setGroupCount(int groupCount) {
        this.groupCount = groupCount;
    }

    /**
     * Gets the item count of the artist.
     *
     * @return the item count of the artist.
     */
    public int getItemCount() {
        return itemCount;
    }

    /**
     * Sets item count of the artist.
     *
     * @param itemCount item count of the artist
     */
    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    /**
     * Sets Various Composer.
     *
     */
    @JsonSetter("va")
    public void setIsVarious(boolean isVarious) {
        this.isVarious = isVarious;
    }

    /**
     * Checks if this composer is "Various".
     *
     * @return boolean that indicates if this composer is "Various".
     */
    public boolean getIsVarious()
    {
        return isVarious;
    }

}
