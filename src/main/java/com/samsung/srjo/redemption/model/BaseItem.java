package com.samsung.srjo.redemption.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.iap.model.TransactionItem;
import com.samsung.srjo.redemption.utilities.SamDownloadManager;
import com.samsung.srjo.redemption.utilities.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for item.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "mt", defaultImpl = NullItem.class)
@JsonSubTypes({@JsonSubTypes.Type(value = MusicItem.class, name = "AUDIO"),
        @JsonSubTypes.Type(value = VideoItem.class, name = "VIDEO"),
        @JsonSubTypes.Type(value = RingtoneItem.class, name = "RINGTONE"),
        @JsonSubTypes.Type(value = NullItem.class, name = "NULL"),
        @JsonSubTypes.Type(value = MagazineItem.class, name = "MAGAZINE")})

public abstract class BaseItem implements Parcelable, Cloneable {

    // Subtype is chosen from the JSON property "mt", with NullItem used when it is missing or
    // unmapped. Short JSON keys sit on the setters. A getter marked @JsonIgnore keeps its field
    // out of written JSON while the setter still reads it.
    private String id;
    private String groupId;
    private String composerId;
    private HashMap<String, String> title;
    private String price;
    private String currency;
    private ArrayList<String> sampleLink;
    private ArrayList<UseType> useTypes;
    private String coverURL;
    private String imageURL;
    private String composerImgURL;
    private HashMap<String, String> composerName;
    private HashMap<String, String> groupName;
    private String downloadLink;
    private String fileExtension;
    private int itemsCount;
    private boolean paid;
    // isPurchase, isMockItem and isDownloadStatusChanged are neither parceled nor bound to JSON.
    // They revert to false after a parcel round trip.
    private boolean isPurchase = false;
    private String storeItemId;
    private boolean isMockItem = false;
    private long size;
    // Encryption meta data
    private String encryptionIV;
    private String encryptionKey;
    private String encryptionUUID;
    private long duration;
    private ArrayList<LibraryAttribute> attributes;
    private int followerCount;
    private boolean isExplicit = false;
    private String actionLink;
    private boolean externalLink;
    private ItemType itemType;
    private HashMap<String, String> displayName;
    private boolean isDownloadStatusChanged = false;

    private DownloadStatus downloadStatus;

    // Items built by Jackson start as NORMAL and ALL until the JSON supplies "it".
    public BaseItem() {
        downloadStatus = DownloadStatus.NORMAL;
        itemType = ItemType.ALL;
    }

    // Must read fields in exactly the order writeToParcel writes them. Any added or reordered
    // field has to change both methods together, or every later field is misread.
    protected BaseItem(Parcel in) {
        id = in.readString();
        groupId = in.readString();
        composerId = in.readString();
        title = (HashMap<String, String>) in.readSerializable();
        price = in.readString();
        currency = in.readString();
        // A 0x01 byte means a list follows and 0x00 means it was null. This keeps null distinct
        // from an empty list across the parcel.
        if (in.readByte() == 0x01) {
            sampleLink = new ArrayList<String>();
            in.readList(sampleLink, String.class.getClassLoader());
        } else {
            sampleLink = null;
        }

        if (in.readByte() == 0x01) {
            useTypes = new ArrayList<UseType>();
            in.readList(useTypes, UseType.class.getClassLoader());
        } else {
            useTypes = null;
        }
        coverURL = in.readString();
        imageURL = in.readString();
        composerImgURL = in.readString();
        composerName = (HashMap<String, String>) in.readSerializable();
        groupName = (HashMap<String, String>) in.readSerializable();
        downloadLink = in.readString();
        fileExtension = in.readString();
        itemsCount = in.readInt();
        paid = in.readByte() != 0;
        isExplicit = in.readByte() != 0;
        // downloadStatus and itemType travel through writeValue/readValue, so a null enum survives
        // the round trip.
        downloadStatus = (DownloadStatus) in.readValue(DownloadStatus.class.getClassLoader());
        storeItemId = in.readString();
        size = in.readLong();
        encryptionIV = in.readString();
        encryptionKey = in.readString();
        encryptionUUID = in.readString();
        duration = in.readLong();
        if (in.readByte() == 0x01) {
            attributes = new ArrayList<LibraryAttribute>();
            in.readList(attributes, UseType.class.getClassLoader());
        } else {
            attributes = null;
        }
        followerCount = in.readInt();
        actionLink = in.readString();
        externalLink = in.readByte() != 0;
        itemType = (ItemType) in.readValue(ItemType.class.getClassLoader());
        displayName = (HashMap<String, String>) in.readSerializable();
    }

    // Numeric ids become strings through String.valueOf. The transaction's single image URL fills
    // both imageURL and coverURL, and the item is always marked paid.
    public BaseItem(TransactionItem item) {
        setId(String.valueOf(item.getItemId()));
        setPrice(item.getPrice());
        setCurrency(item.getCurrency());
        setGroupId(String.valueOf(item.getItemGroupId()));
        setImageURL(item.getItemImageUrl());
        setCoverURL(item.getItemImageUrl());
        setTitle(Utilities.getProperStringFromLocale(item.getItemName()));
        setPaid(true);
        // Runs last so the download manager receives this item with its id and other fields
        // already set.
        setDownloadStatus(SamDownloadManager.getInstance().getItemDownloadStatus(this));
    }

    /**
     * Gets the id of this item.
     *
     * @return Id as String.
     */
    public String getId() {
        return this.id;
    }

    @JsonProperty("id")
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Gets the id of the group.
     *
     * @return Id as String.
     */
    public String getGroupId() {
        return this.groupId;
    }

    /**
     * Sets group id.
     *
     * @param groupId Group Id to be set.
     */
    @JsonProperty("gid")
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * Gets the id of the composer.
     *
     * @return Id as String.
     */
    @JsonIgnore
    public String getComposerId() {
        return this.composerId;
    }

    /**
     * Sets composer id.
     *
     * @param composerId Composer Id to be set.
     */
    @JsonProperty("cid")
    public void setComposerId(String composerId) {
        this.composerId = composerId;
    }

    @JsonIgnore
    public String getCoverURL() {
        return this.coverURL;
    }

    @JsonProperty("cu")
    public void setCoverURL(String coverURL) {
        this.coverURL = coverURL;
    }

    /**
     * Gets the title of the item.
     *
     * @return Title as String.
     */
    public String getTitle() {
        return Utilities.getProperStringFromLocale(title);
    }

    @JsonProperty("t")
    public void setTitle(Object object) {
        if (object instanceof HashMap) {
            title = (HashMap<String, String>) object;
        } else if (object instanceof String) {
            title = Utilities.createStringHashMapWithLocale((String) object);
        }
    }

    // Returns the stored map itself, so changes made through it alter this item.
    public Map<String, String> getTitleMap() {
        return title;

    }

    public void setTitle(String title) {

        this.title = Utilities.createStringHashMapWithLocale(title);
    }

    /**
     * Gets the price of this item.
     *
     * @return Price as String.
     */
    public String getPrice() {
        return this.price;
    }

    /**
     * Sets price.
     *
     * @param price Price to be set.
     */
    @JsonProperty("p")
    public void setPrice(String price) {
        this.price = price;
    }

    /**
     * Gets the currency of this item.
     *
     * @return Currency as String.
     */
    @JsonIgnore
    public String getCurrency() {
        return currency;
    }

    /**
     * Sets currency.
     *
     * @param currency Currency to be set.
     */
    @JsonProperty("cr")
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Gets Sample Link of this item.
     *
     * @return Sample Link as ArrayList<String>.
     */
    @JsonIgnore
    public ArrayList<String> getSampleLink() {
        // Never returns null or empty. It stores and returns a one-element list holding "", so
        // after this call writeToParcel sends the list with flag 0x01.
        if (sampleLink == null || sampleLink.isEmpty()) {
            sampleLink = new ArrayList<String>();
            sampleLink.add("");
        }
        return this.sampleLink;
    }

    /**
     * Sets sample link.
     *
     * @param sampleLink Sample link to be set.
     */
    @JsonProperty("sl")
    public void setSampleLink(ArrayList<String> sampleLink) {
        this.sampleLink = sampleLink;
    }

    /**
     * Gets the size of this item.
     *
     * @return Size as long.
     */
    @JsonIgnore
    public long getSize() {
        return size;
    }

    /**
     * Sets size.
     *
     * @param size Size to be set.
     */
    @JsonProperty("si")
    public void setSize(long size) {
        this.size = size;
    }

    // Each subclass reports its own media type.
    public abstract MediaType getMediaType();

    /**
     * Gets image URL of this item.
     *
     * @return Image URL as String.
     */
    public String getImageURL() {
        // Falls back to coverURL when imageURL is null or empty, so this may still return null if
        // both are unset.
        if (TextUtils.isEmpty(imageURL)) {
            return coverURL;
        }
        return this.imageURL;
    }

    /**
     * Sets image url.
     *
     * @param imageURL Image url to be set.
     */
    @JsonProperty("iu")
    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    /**
     * Gets the name of the composer.
     *
     * @return Composer name as String
     */
    public String getComposerName() {
        return Utilities.getProperStringFromLocale(composerName);
    }

    @JsonProperty("cn")
    public void setComposerName(Object object) {
        if (object instanceof HashMap) {
            composerName = (HashMap<String, String>) object;
        } else if (object instanceof String) {
            composerName = Utilities.createStringHashMapWithLocale((String) object);
        }
    }

    public void setComposerName(String composerName) {

        this.composerName = Utilities.createStringHashMapWithLocale(composerName);
    }

    /**
     * Gets group name of this item.
     *
     * @return Group name as String
     */
    @JsonIgnore
    public String getGroupName() {
        // Returns "" rather than null when no group name was given.
        if (groupName == null)
            return "";
        else
            return Utilities.getProperStringFromLocale(groupName);
    }

    /**
     * Sets group name of the item.
     *
     * @param object Group Name to be set.
     */
    @JsonProperty("gn")
    public void setGroupName(Object object) {
        if (object instanceof HashMap) {
            groupName = (HashMap<String, String>) object;
        } else if (object instanceof String) {
            groupName = Utilities.createStringHashMapWithLocale((String) object);
        }
    }

    public void setGroupName(String groupName) {
        this.groupName = Utilities.createStringHashMapWithLocale(groupName);
    }

    /**
     * Gets Download Status
     *
     * @return Download Status as DownloadStatus object.
     */
    @JsonIgnore
    public DownloadStatus getDownloadStatus() {
        return this.downloadStatus;
    }

    /**
     * Sets Download Status
     *
     * @param downloadStatus Download Status to be set as DownloadStatus object.
     */
    public void setDownloadStatus(DownloadStatus downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    /**
     * Checks if the item is paid or not.
     *
     * @return Boolean value about if the item is paid or not.
     */
    @JsonIgnore
    public boolean isPaid() {
        return this.paid;
    }

    /**
     * Boolean value about if the item is paid or not.
     *
     * @param paid Paid boolean to be set.
     */
    @JsonProperty("pd")
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    /**
     * Indicates if this item is being purchased.
     *
     * @return boolean indicating purchase status.
     */
    @JsonIgnore
    public boolean isPurchase() {
        return this.isPurchase;
    }

    /**
     * Indicates if this item is being purchased.
     *
     * @param isPurchase Boolean to indicate that the item is being purchased or not.
     */
    public void setPurchase(boolean isPurchase) {
        this.isPurchase = isPurchase;
    }

    /**
     * Gets the store item id.
     *
     * @return Id as String.
     */
    @JsonIgnore
    public String getStoreItemId() {
        return storeItemId;
    }

    /**
     * Sets store item id.
     *
     * @param storeItemId Store item id to be set.
     */
    @JsonProperty("siid")
    public void setStoreItemId(String storeItemId) {
        this.storeItemId = storeItemId;
    }

    /**
     * Indicates if this item is a mocked item.
     *
     * @return boolean indicating if this item is a mocked item.
     */
    @JsonIgnore
    public boolean isMockItem() {
        return this.isMockItem;
    }

    /**
     * Sets this item to be a mocked one.
     *
     * @param isMockItem Boolean value to indicate that if this item is a mocked one.
     */
    public void setIsMockItem(boolean isMockItem) {
        this.isMockItem = isMockItem;
    }

    /**
     * Gets the download link of this item.
     *
     * @return Download link as String
     */
    @JsonIgnore
    public String getDownloadLink() {
        return this.downloadLink;
    }

    /**
     * Sets download link of this item.
     *
     * @param downloadLink Download link to be set.
     */
    @JsonProperty("dl")
    public void setDownloadLink(String downloadLink) {
        this.downloadLink = downloadLink;
    }

    /**
     * Gets the items count of this item.
     *
     * @return Items count as int.
     */
    @JsonIgnore
    public int getItemsCount() {
        return itemsCount;
    }

    /**
     * Sets items count.
     *
     * @param itemsCount Items count to be set.
     */
    @JsonProperty("ic")
    public void setItemsCount(int itemsCount) {
        this.itemsCount = itemsCount;
    }

    /**
     * Gets the file extension of this item.
     *
     * @return File extension as String
     */
    @JsonIgnore
    public String getFileExtension() {
        return fileExtension;
    }

    /**
     * Sets file extension of this item.
     *
     * @param fileExtension File extension to be set.
     */
    @JsonProperty("ex")
    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    /**
     * Gets decryption key of this item.
     *
     * @return Decryption key as String
     */
    @JsonIgnore
    public String getEncryptionKey() {
        return encryptionKey;
    }

    /**
     * Sets decryption key of this item.
     *
     * @param encryptionKey Decryption key to be set.
     */
    @JsonProperty("key")
    public void setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    @JsonIgnore
    public String getEncryptionIV() {
        return this.encryptionIV;
    }

    /**
     * Sets Encryption IV.
     *
     * @param encryptionIV Encryption IV to be set.
     */
    @JsonProperty("iv")
    public void setEncryptionIV(String encryptionIV) {
        this.encryptionIV = encryptionIV;
    }

    /**
     * Gets Encryption UUID.
     *
     * @return Encryption UUID as String
     */
    public String getEncryptionUUID() {
        return this.encryptionUUID;
    }

    /**
     * Sets Encryption UUID.
     *
     * @param encryptionUUID Encryption UUID to be set.
     */
    @JsonProperty("euuid")
    public void setEncryptionUUID(String encryptionUUID) {
        this.encryptionUUID = encryptionUUID;
    }

    /**
     * Gets Duration of this item (if applicable).
     *
     * @return Duration as long
     */
    public long getDuration() {
        return this.duration;
    }

    /**
     * Sets duration.
     */
    @JsonProperty("pld")
    public void setDuration(long pDuration) {
        this.duration = pDuration;
    }

    // No file descriptors are written, so this returns 0.
    @Override
    public int describeContents() {
        return 0;
    }

    // Write order is the parcel format read back by the Parcel constructor. Lists and booleans are
    // preceded by or encoded as single bytes.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(groupId);
        dest.writeString(composerId);
        dest.writeSerializable((HashMap<String, String>) title);
        dest.writeString(price);
        dest.writeString(currency);
        if (sampleLink == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(sampleLink);
        }

        if (useTypes == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(useTypes);
        }
        dest.writeString(coverURL);
        dest.writeString(imageURL);
        dest.writeString(composerImgURL);
        dest.writeSerializable(composerName);
        dest.writeSerializable(groupName);
        dest.writeString(downloadLink);
        dest.writeString(fileExtension);
        dest.writeInt(itemsCount);
        dest.writeByte((byte) (paid ? 0x01 : 0x00));
        dest.writeByte((byte) (isExplicit ? 0x01 : 0x00));
        dest.writeValue(downloadStatus);
        dest.writeString(storeItemId);
        dest.writeLong(size);
        dest.writeString(encryptionIV);
        dest.writeString(encryptionKey);
        dest.writeString(encryptionUUID);
        dest.writeLong(duration);
        if (attributes == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(attributes);
        }
        // The last fields written here must also be the last ones read in the constructor.
        dest.writeInt(followerCount);
        dest.writeString(actionLink);
        dest.writeByte((byte) (externalLink ? 0x01 : 0x00));
        dest.writeValue(itemType);
        dest.writeSerializable(displayName);
    }

    @JsonIgnore
    public boolean isDownloadStatusChanged() {
        return isDownloadStatusChanged;
    }

    public void setDownloadStatusChanged(boolean downloadStatusChanged) {
        isDownloadStatusChanged = downloadStatusChanged;
    }

    public String getComposerImgURL() {
        return composerImgURL;
    }

    @JsonProperty("cim")
    public void setComposerImgURL(String composerImgURL) {
        this.composerImgURL = composerImgURL;
    }

    /**
     * Create a copy of this object
     *
     * @return a copy of this object
     */
    @Override
    public BaseItem clone() {
        BaseItem clone = null;
        try {
            clone = (BaseItem) super.clone();
        } catch (CloneNotSupportedException ignored) {
        }
        return clone;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BaseItem baseItem = (BaseItem) o;

        return id != null ? id.equals(baseItem.id) : baseItem.id == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @JsonIgnore
    public ArrayList<UseType> getUseTypes() {
        // Never returns null or empty. It stores [NONE] in the field when nothing is set.
        if (useTypes == null || useTypes.isEmpty()) {
            useTypes = new ArrayList<UseType>();
            useTypes.add(UseType.NONE);
        }
        return useTypes;
    }

    // Copies into an ArrayList because Arrays.asList is fixed-size and addUseTypes later appends
    // to this list.
    public void setUseTypes(UseType useTypes) {
        this.useTypes = new ArrayList<UseType>(Arrays.asList(useTypes));
    }

    @JsonProperty("ut")
    public void setUseTypes(ArrayList<UseType> useTypes) {
        this.useTypes = useTypes;
    }

    // Skips duplicates. A NONE placeholder stored earlier by getUseTypes stays beside the new
    // entry.
    public void addUseTypes(UseType useTypes) {
        if (this.useTypes == null) {
            this.useTypes = new ArrayList<UseType>();
        }
        if (!this.useTypes.contains(useTypes)) {
            this.useTypes.add(useTypes);
        }
    }

    @JsonIgnore
    public void addLibraryAttribute(LibraryAttribute libraryAttribute) {
        if (attributes == null) {
            attributes = new ArrayList<LibraryAttribute>();
        }
        if (!attributes.contains(libraryAttribute)) {
            attributes.add(libraryAttribute);
        }
    }

    public ArrayList<LibraryAttribute> getLibraryAttribute() {
        // Never returns null. It stores an empty list, so after this call the parcel flag for
        // attributes is 0x01.
        if (attributes == null || attributes.isEmpty()) {
            attributes = new ArrayList<LibraryAttribute>();
        }
        return attributes;
    }

    public int getFollowerCount() {
        return this.followerCount;
    }

    @JsonProperty("flcount")
    public void setFollowerCount(int followerCount) {
        this.followerCount = followerCount;
    }

    // Defaults to false when the JSON has no "expl" key.
    public boolean isExplicit() {
        return this.isExplicit;
    }

    @JsonProperty("expl")
    public void setExplicit(boolean isExplicit) {
        this.isExplicit = isExplicit;
    }

    public String getActionLink() {
        return actionLink;
    }

    @JsonProperty("lnk")
    public void setActionLink(String actionLink) {
        this.actionLink = actionLink;
    }

    public boolean getExternalLink() {
        return externalLink;
    }

    @JsonProperty("external")
    public void setExternalLink(boolean externalLink) {
        this.externalLink = externalLink;
    }

    public ItemType getItemType() {
        return itemType;
    }

    @JsonProperty("it")
    public void setItemType(ItemType itemType) {
        this.itemType = itemType;
    }

    /**
     * Gets display name of this item.
     *
     * @return Display name as String
     */
    @JsonIgnore
    public String getDisplayName() {
        // Returns "" rather than null when no display name was given.
        if (displayName == null) {
            return "";
        } else {
            return Utilities.getProperStringFromLocale(displayName);
        }
    }

    /**
     * Sets display name of the item.
     *
     * @param displayName Display name to be set.
     */
    @JsonProperty("dt")
    public void setDisplayName(Object displayName) {
        if (displayName instanceof HashMap) {
            this.displayName = (HashMap<String, String>) displayName;
        } else if (displayName instanceof String) {
            this.displayName = Utilities.createStringHashMapWithLocale((String) displayName);
        }
    }

    public void setDisplayName(String displayName) {
        this.displayName = Utilities.createStringHashMapWithLocale(displayName);
    }

}
