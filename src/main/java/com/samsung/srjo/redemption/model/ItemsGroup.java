/*
 * Holds one group of items with the fields that describe the group and the layout of the row it
 * appears in, filled by Jackson from JSON or through its setters. Translatable text such as the
 * title and composer name is kept as a map keyed by locale and turned into one string by Utilities
 * when read, so both a plain string and a map of translations are accepted. Groups pass between
 * Android components as Parcelables, where the Parcel constructor and writeToParcel must keep one
 * field order. Two kinds of copy exist: the copy constructor shares every reference, while clone
 * gives the copy its own item list.
 */
package com.samsung.srjo.redemption.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.samsung.srjo.redemption.enums.HorizontalAlignment;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.LayoutMode;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.enums.TextPosition;
import com.samsung.srjo.redemption.enums.VerticalAlignment;
import com.samsung.srjo.redemption.utilities.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A group of items as a stream row, a group page (album, collection, playlist), a "more" list or
 * a search result shows it: the group's own fields, how its row is laid out, and its items.
 * Keys shared with BaseItem use BaseItem's JSON keys; the items are read from "i".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ItemsGroup implements Parcelable, Cloneable {
    /**
     * Android rebuilds a group from a Parcel through this CREATOR, which hands straight to the
     * protected Parcel constructor, so a change to the parcel layout touches only that constructor
     * and writeToParcel.
     */
    public static final Creator<ItemsGroup> CREATOR = new Creator<ItemsGroup>() {
        @Override
        public ItemsGroup createFromParcel(Parcel in) {
            return new ItemsGroup(in);
        }

        @Override
        public ItemsGroup[] newArray(int size) {
            return new ItemsGroup[size];
        }
    };

    private String id;
    /**
     * Locale-keyed translations; getTitle reduces them to one string and getTitleMap returns them
     * all.
     */
    private HashMap<String, String> title;
    private HashMap<String, String> composerName;
    private ItemType itemTypeEnum;
    private MediaType mediaType;
    /**
     * May be null; the parcel records a null list with a flag byte rather than writing an empty
     * one.
     */
    private List<BaseItem> items;
    /**
     * Comes from "ic" on its own; nothing here keeps it equal to items.size(), so a page of items
     * can be shorter than this count.
     */
    private int itemsCount;
    private int streamSize;
    private String price;
    private String currency;
    private String coverURL;
    private String imageURL;
    /**
     * Stays null until a use type is added or a list is set; setUseType creates it on demand and
     * removeUseType tolerates null.
     */
    private ArrayList<UseType> useTypes;
    private String itemHash;
    private boolean locked;
    private boolean mix;
    private boolean hasOfflineItem;
    private boolean variousArtist;
    private boolean movingCover;
    private long duration;
    private long lastUpdateTime;
    private int year;
    private int ringtoneCount;
    // Row layout
    private LayoutMode layoutModeEnum;
    private int visibleColumns;
    private float heightRatio;
    private TextPosition textPosition;
    private HorizontalAlignment horizontalAlignment;
    private VerticalAlignment verticalAlignment;

    /**
     * Jackson needs this no-argument constructor to create the group before calling the annotated
     * setters.
     */
    public ItemsGroup() {
    }

    /**
     * All other fields keep Java defaults: null references, zero numbers and false flags.
     */
    public ItemsGroup(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * Copies every field of the given group. The item list and maps are shared, not copied.
     */
    public ItemsGroup(ItemsGroup group) {
        // Because references are shared, adding an item through the copy's getItems() also changes
        // the source group; use clone() when the copy needs a separate item list.
        id = group.id;
        title = group.title;
        composerName = group.composerName;
        itemTypeEnum = group.itemTypeEnum;
        mediaType = group.mediaType;
        items = group.items;
        itemsCount = group.itemsCount;
        streamSize = group.streamSize;
        price = group.price;
        currency = group.currency;
        coverURL = group.coverURL;
        imageURL = group.imageURL;
        useTypes = group.useTypes;
        itemHash = group.itemHash;
        locked = group.locked;
        mix = group.mix;
        hasOfflineItem = group.hasOfflineItem;
        variousArtist = group.variousArtist;
        movingCover = group.movingCover;
        duration = group.duration;
        lastUpdateTime = group.lastUpdateTime;
        year = group.year;
        ringtoneCount = group.ringtoneCount;
        layoutModeEnum = group.layoutModeEnum;
        visibleColumns = group.visibleColumns;
        heightRatio = group.heightRatio;
        textPosition = group.textPosition;
        horizontalAlignment = group.horizontalAlignment;
        verticalAlignment = group.verticalAlignment;
    }

    /**
     * Every read here must match writeToParcel in order and type. Enums travel as their ordinal,
     * with -1 standing for null.
     */
    protected ItemsGroup(Parcel in) {
        id = in.readString();
        // The unchecked cast holds because writeToParcel writes these maps with writeSerializable,
        // so a HashMap or null comes back.
        title = (HashMap<String, String>) in.readSerializable();
        composerName = (HashMap<String, String>) in.readSerializable();
        int tmp = in.readInt();
        // The ordinal maps back only while the enum keeps the constant order it had when written;
        // an ordinal of 1, for instance, becomes values()[1].
        itemTypeEnum = tmp == -1 ? null : ItemType.values()[tmp];
        tmp = in.readInt();
        mediaType = tmp == -1 ? null : MediaType.values()[tmp];
        // A 0x01 byte means a list follows and 0x00 means it was null.
        if (in.readByte() == 0x01) {
            items = new ArrayList<BaseItem>();
            // readList fills the supplied list, using BaseItem's class loader to rebuild each
            // element.
            in.readList(items, BaseItem.class.getClassLoader());
        } else {
            items = null;
        }
        itemsCount = in.readInt();
        streamSize = in.readInt();
        price = in.readString();
        currency = in.readString();
        coverURL = in.readString();
        imageURL = in.readString();
        // Same flag-byte scheme as the item list, so a null use type list stays null after the
        // round trip.
        if (in.readByte() == 0x01) {
            useTypes = new ArrayList<UseType>();
            in.readList(useTypes, UseType.class.getClassLoader());
        } else {
            useTypes = null;
        }
        itemHash = in.readString();
        // Each boolean travels as one byte and any nonzero byte reads as true; the five flags must
        // be read in the order they were written.
        locked = in.readByte() != 0;
        mix = in.readByte() != 0;
        hasOfflineItem = in.readByte() != 0;
        variousArtist = in.readByte() != 0;
        movingCover = in.readByte() != 0;
        duration = in.readLong();
        lastUpdateTime = in.readLong();
        year = in.readInt();
        ringtoneCount = in.readInt();
        tmp = in.readInt();
        layoutModeEnum = tmp == -1 ? null : LayoutMode.values()[tmp];
        visibleColumns = in.readInt();
        heightRatio = in.readFloat();
        tmp = in.readInt();
        textPosition = tmp == -1 ? null : TextPosition.values()[tmp];
        tmp = in.readInt();
        horizontalAlignment = tmp == -1 ? null : HorizontalAlignment.values()[tmp];
        tmp = in.readInt();
        verticalAlignment = tmp == -1 ? null : VerticalAlignment.values()[tmp];
    }

    public String getId() {
        return id;
    }

    @JsonProperty("id")
    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        // Returns one string picked from the map by Utilities.getProperStringFromLocale; callers
        // that need every translation use getTitleMap.
        return Utilities.getProperStringFromLocale(title);
    }

    // Returns the stored map itself.
    public Map<String, String> getTitleMap() {
        return title;
    }

    /**
     * A JSON object arrives as a map and is kept as is; a plain string is stored under the
     * current locale. Other values leave the title unchanged.
     */
    @JsonProperty("t")
    public void setTitle(Object title) {
        // Jackson turns an untyped JSON object into a LinkedHashMap, which is a HashMap, so
        // {"en":"Hits"} is stored as is while "Hits" is wrapped under the current locale.
        if (title instanceof HashMap) {
            this.title = (HashMap<String, String>) title;
        } else if (title instanceof String) {
            this.title = Utilities.createStringHashMapWithLocale((String) title);
        }
    }

    /**
     * A String argument selects this overload at compile time, so code callers always get the
     * locale wrapping; only the annotated Object overload sees JSON maps.
     */
    public void setTitle(String title) {
        this.title = Utilities.createStringHashMapWithLocale(title);
    }

    public String getComposerName() {
        return Utilities.getProperStringFromLocale(composerName);
    }

    @JsonProperty("cn")
    public void setComposerName(Object composerName) {
        // Same rule as setTitle: a map is kept, a string is wrapped under the current locale,
        // anything else leaves the field unchanged.
        if (composerName instanceof HashMap) {
            this.composerName = (HashMap<String, String>) composerName;
        } else if (composerName instanceof String) {
            this.composerName = Utilities.createStringHashMapWithLocale((String) composerName);
        }
    }

    public void setComposerName(String composerName) {
        this.composerName = Utilities.createStringHashMapWithLocale(composerName);
    }

    public ItemType getItemTypeEnum() {
        return itemTypeEnum;
    }

    @JsonProperty("it")
    public void setItemTypeEnum(ItemType itemTypeEnum) {
        this.itemTypeEnum = itemTypeEnum;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    @JsonProperty("mt")
    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * Returns the live list, so changes to it are seen by this group and by any copy made with the
     * copy constructor.
     */
    public List<BaseItem> getItems() {
        return items;
    }

    @JsonProperty("i")
    public void setItems(List<BaseItem> items) {
        this.items = items;
    }

    public int getItemsCount() {
        return itemsCount;
    }

    @JsonProperty("ic")
    public void setItemsCount(int itemsCount) {
        this.itemsCount = itemsCount;
    }

    /**
     * How many items the stream row shows; a "more" list pages by it.
     */
    public int getStreamSize() {
        return streamSize;
    }

    public void setStreamSize(int streamSize) {
        this.streamSize = streamSize;
    }

    public String getPrice() {
        return price;
    }

    @JsonProperty("p")
    public void setPrice(String price) {
        this.price = price;
    }

    public String getCurrency() {
        return currency;
    }

    @JsonProperty("cr")
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCoverURL() {
        return coverURL;
    }

    @JsonProperty("cu")
    public void setCoverURL(String coverURL) {
        this.coverURL = coverURL;
    }

    /**
     * Falls back to coverURL when imageURL is null or empty, as BaseItem does.
     */
    public String getImageURL() {
        // TextUtils.isEmpty treats null and "" alike; with imageURL "" and coverURL "a.jpg" the
        // result is "a.jpg", and when both are empty the raw coverURL is returned.
        if (TextUtils.isEmpty(imageURL)) {
            return coverURL;
        }
        return imageURL;
    }

    @JsonProperty("iu")
    public void setImageURL(String imageURL) {
        // Stores the raw value; the cover fallback happens only in getImageURL, so the getter can
        // return something other than what was set.
        this.imageURL = imageURL;
    }

    public ArrayList<UseType> getUseTypes() {
        return useTypes;
    }

    @JsonProperty("ut")
    public void setUseTypes(ArrayList<UseType> useTypes) {
        this.useTypes = useTypes;
    }

    /**
     * Adds one use type and creates the list if needed. A type already present is not added
     * twice.
     */
    @JsonIgnore
    public void setUseType(UseType useType) {
        if (useTypes == null) {
            useTypes = new ArrayList<>();
        }
        // The duplicate check relies on contains, and so on how UseType defines equality.
        if (!useTypes.contains(useType)) {
            useTypes.add(useType);
        }
    }

    public void removeUseType(UseType useType) {
        if (useTypes != null) {
            // List.remove drops only the first equal entry; a list installed through setUseTypes
            // is not checked for duplicates, so a second copy can remain.
            useTypes.remove(useType);
        }
    }

    /**
     * Sorted, comma-joined ids of a playlist's items (see Playlist.getItemHash); a playlist is
     * locked while its items still match it.
     */
    public String getItemHash() {
        return itemHash;
    }

    public void setItemHash(String itemHash) {
        this.itemHash = itemHash;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * True for a queue mixed from items of several groups.
     */
    public boolean isMix() {
        return mix;
    }

    public void setMix(boolean mix) {
        this.mix = mix;
    }

    public boolean hasOfflineItem() {
        return hasOfflineItem;
    }

    public void setHasOfflineItem(boolean hasOfflineItem) {
        this.hasOfflineItem = hasOfflineItem;
    }

    public boolean isVariousArtist() {
        return variousArtist;
    }

    @JsonProperty("va")
    public void setVariousArtist(boolean variousArtist) {
        this.variousArtist = variousArtist;
    }

    public boolean isMovingCover() {
        return movingCover;
    }

    @JsonProperty("mc")
    public void setMovingCover(boolean movingCover) {
        this.movingCover = movingCover;
    }

    public long getDuration() {
        return duration;
    }

    @JsonProperty("pld")
    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    @JsonProperty("pllu")
    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getRingtoneCount() {
        return ringtoneCount;
    }

    public void setRingtoneCount(int ringtoneCount) {
        this.ringtoneCount = ringtoneCount;
    }

    public LayoutMode getLayoutModeEnum() {
        return layoutModeEnum;
    }

    public void setLayoutModeEnum(LayoutMode layoutModeEnum) {
        this.layoutModeEnum = layoutModeEnum;
    }

    /**
     * Columns of a GENERIC row.
     */
    public int getVisibleColumns() {
        return visibleColumns;
    }

    public void setVisibleColumns(int visibleColumns) {
        this.visibleColumns = visibleColumns;
    }

    /**
     * Width over height of a GENERIC row's cards.
     */
    public float getHeightRatio() {
        return heightRatio;
    }

    public void setHeightRatio(float heightRatio) {
        this.heightRatio = heightRatio;
    }

    public TextPosition getTextPosition() {
        return textPosition;
    }

    public void setTextPosition(TextPosition textPosition) {
        this.textPosition = textPosition;
    }

    public HorizontalAlignment getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    public VerticalAlignment getVerticalAlignment() {
        return verticalAlignment;
    }

    public void setVerticalAlignment(VerticalAlignment verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeSerializable(title);
        dest.writeSerializable(composerName);
        // Ordinals start at 0, so -1 can never clash with a real constant and marks null.
        dest.writeInt(itemTypeEnum == null ? -1 : itemTypeEnum.ordinal());
        dest.writeInt(mediaType == null ? -1 : mediaType.ordinal());
        // The flag byte lets the reader tell a null list from a present one before reading any
        // elements.
        if (items == null) {
            dest.writeByte((byte) 0x00);
        } else {
            dest.writeByte((byte) 0x01);
            // writeList writes each element with Parcel.writeValue, so every BaseItem in the list
            // must be a type Parcel can write.
            dest.writeList(items);
        }
        dest.writeInt(itemsCount);
        dest.writeInt(streamSize);
        dest.writeString(price);
        dest.writeString(currency);
        dest.writeString(coverURL);
        dest.writeString(imageURL);
        if (useTypes == null) {
            dest.writeByte((byte) 0x00);
        } else {
            dest.writeByte((byte) 0x01);
            dest.writeList(useTypes);
        }
        dest.writeString(itemHash);
        // Booleans are written as 1 or 0 in the same order the Parcel constructor reads them back.
        dest.writeByte(locked ? (byte) 1 : (byte) 0);
        dest.writeByte(mix ? (byte) 1 : (byte) 0);
        dest.writeByte(hasOfflineItem ? (byte) 1 : (byte) 0);
        dest.writeByte(variousArtist ? (byte) 1 : (byte) 0);
        dest.writeByte(movingCover ? (byte) 1 : (byte) 0);
        dest.writeLong(duration);
        dest.writeLong(lastUpdateTime);
        dest.writeInt(year);
        dest.writeInt(ringtoneCount);
        dest.writeInt(layoutModeEnum == null ? -1 : layoutModeEnum.ordinal());
        dest.writeInt(visibleColumns);
        // Written as a float to match readFloat; writing another width here would shift every
        // later field.
        dest.writeFloat(heightRatio);
        dest.writeInt(textPosition == null ? -1 : textPosition.ordinal());
        dest.writeInt(horizontalAlignment == null ? -1 : horizontalAlignment.ordinal());
        dest.writeInt(verticalAlignment == null ? -1 : verticalAlignment.ordinal());
    }

    /**
     * Shallow copy with its own item list, so items can be added to or removed from the copy
     * without changing this group. The items themselves are shared.
     */
    @Override
    public ItemsGroup clone() {
        try {
            // super.clone copies every field reference, so maps and use types stay shared just as
            // in the copy constructor.
            ItemsGroup clone = (ItemsGroup) super.clone();
            if (items != null) {
                // A fresh ArrayList holding the same item objects: removing an item from the
                // clone's list leaves this group's list and size unchanged, and a null list stays
                // null.
                clone.items = new ArrayList<>(items);
            }
            return clone;
        } catch (CloneNotSupportedException e) {
            // Object.clone throws this only for classes that do not implement Cloneable, and this
            // one does, so the null return is not reached.
            return null;
        }
    }
}
