/*
 * Abstract base for purchase and subscription transactions, carrying the item, price, refund and
 * display fields they share. JSON input picks the concrete subclass from the "trmod" property, and
 * the annotated setters map the short JSON keys onto fields. getContentValues turns a transaction
 * into a row for one shared SQLite table, tagged with the signed-in account, and returns null when
 * there is none. Parcel writing and reading follow one fixed field order that subclasses extend by
 * calling the parent first. Equality and hashing go by item id.
 */
package com.samsung.srjo.redemption.iap.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.enums.TransactionType;
import com.samsung.srjo.redemption.utilities.SamsungAccountManager;

import java.util.HashMap;

/**
 * The "trmod" value BUY maps to PurchaseTransaction and SUBSCRIPTION to SubscriptionTransaction.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "trmod")
@JsonSubTypes({
        @JsonSubTypes.Type(value = PurchaseTransaction.class, name = "BUY"),
        @JsonSubTypes.Type(value = SubscriptionTransaction.class, name = "SUBSCRIPTION")
})
public abstract class TransactionItem implements Parcelable, Cloneable {

    public static final String TABLE_NAME = "transactions";
    public static final String COL_ID = "trans_id";
    public static final String COL_TRANSACTION_TYPE = "transaction_type";
    public static final String COL_USER_ID = "user_id";
    public static final String COL_ITEM_ID = "item_id";
    public static final String COL_ITEM_GROUP_ID = "item_group_id";
    public static final String COL_ITEM_NAME_AR  = "item_name_ar";
    public static final String COL_ITEM_NAME_EN  = "item_name_en";
    public static final String COL_ITEM_NAME_FR  = "item_name_fr";
    public static final String COL_ITEM_IMAGE_URL = "item_image_url";
    public static final String COL_ITEM_TYPE = "item_type";
    public static final String COL_MEDIA_TYPE = "media_type";
    public static final String COL_PRICE = "price";
    public static final String COL_CURRENCY = "currency";
    public static final String COL_PAYMENT_METHOD = "fundedWith";
    public static final String COL_REFUND_STATUS = "refund_status";
    public static final String COL_REFUND_APPROVE_DATE = "refund_approve_date";
    public static final String COL_REJECT_REASON_AR = "reject_reason_ar";
    public static final String COL_REJECT_REASON_EN = "reject_reason_en";
    public static final String COL_REJECT_REASON_FR = "reject_reason_fr";
    public static final String COL_SHOW_AS_PURCHASED = "show_as_purchased";
    public static final String COL_LAST_UPDATE_TIME = "last_update_time";
    public static final String COL_DUE_DATE = "due_date";

    // The schema includes the subscription columns, so one table holds both kinds of transaction,
    // told apart by the transaction_type column. The autoincrement _id is the row key and is
    // separate from trans_id, the transaction's own id.
    private static final String COMMON_TABLE_COLS = "_id INTEGER  PRIMARY KEY  AUTOINCREMENT  NOT NULL, " +
                                                    COL_USER_ID + " TEXT, " +
                                                    COL_TRANSACTION_TYPE + " INTEGER, " +
                                                    COL_ITEM_ID + " INTEGER, " +
                                                    COL_ITEM_GROUP_ID + " INTEGER, " +
                                                    COL_ID + " INTEGER, " +
                                                    COL_ITEM_NAME_AR  + " TEXT, " +
                                                    COL_ITEM_NAME_EN  + " TEXT, " +
                                                    COL_ITEM_NAME_FR  + " TEXT, " +
                                                    COL_ITEM_IMAGE_URL + " TEXT, " +
                                                    COL_ITEM_TYPE + " INTEGER, " +
                                                    COL_MEDIA_TYPE + " INTEGER, " +
                                                    COL_PRICE + " TEXT, " +
                                                    COL_CURRENCY + " TEXT, " +
                                                    COL_PAYMENT_METHOD + " TEXT, " +
                                                    COL_REFUND_STATUS + " INTEGER, " +
                                                    COL_REFUND_APPROVE_DATE + " INTEGER, " +
                                                    COL_REJECT_REASON_AR + " TEXT, " +
                                                    COL_REJECT_REASON_EN + " TEXT, " +
                                                    COL_REJECT_REASON_FR + " TEXT, " +
                                                    COL_SHOW_AS_PURCHASED + " INTEGER, " +
                                                    COL_LAST_UPDATE_TIME + " INTEGER, " +
                                                    SubscriptionTransaction.COMMON_COLS + ", " +
                                                    "group_name_ar Text, group_name_en Text, group_name_fr Text" + ", " +
                                                    COL_DUE_DATE + " INTEGER";

    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "(" + COMMON_TABLE_COLS + ");";

    private long id;
    private long itemId;
    private long itemGroupId;
    private HashMap<String, String> itemName;
    private String itemImageUrl;
    private ItemType itemType;
    private MediaType mediaType;
    private String price;
    private String currency;
    private String paymentMethod;
    private RefundStatus refundStatus;
    private long refundApproveDate;
    private HashMap<String, String> rejectReason;
    private boolean showAsPurchased;
    private long lastUpdateTime;

    private String updateStatus;

    // Fixed once by the constructor; the parcel constructor restores it from the parcel instead.
    private final TransactionType type;

    public TransactionType getType() {
        return type;
    }

    public TransactionItem(TransactionType type) {
        this.type = type;
    }

    // Builds a row only while the account manager reports an encrypted account, which goes into
    // the user id column; on null it returns null, so subclasses must check for null before adding
    // their own columns.
    public ContentValues getContentValues() {
        SamsungAccountManager accountManager = SamsungAccountManager.getInstance();
        String encryptedSamsungAccount = accountManager.getEncryptedSamsungAccount();

        if (encryptedSamsungAccount == null) {
            return null;
        }

        ContentValues values = new ContentValues();
        // A null type is stored as -1, and so are the null item type and media type further down.
        values.put(COL_TRANSACTION_TYPE, type == null ? -1 : type.id);
        values.put(COL_USER_ID, encryptedSamsungAccount);
        values.put(COL_ID, id);
        values.put(COL_ITEM_ID, itemId);
        values.put(COL_ITEM_GROUP_ID, itemGroupId);
        // The localized name map is split into the ar, en and fr columns; other keys are dropped,
        // and a null map leaves these columns out of the values entirely.
        if (itemName != null) {
            values.put(COL_ITEM_NAME_AR, itemName.get("ar"));
            values.put(COL_ITEM_NAME_EN, itemName.get("en"));
            values.put(COL_ITEM_NAME_FR, itemName.get("fr"));
        }
        values.put(COL_ITEM_IMAGE_URL, itemImageUrl);
        values.put(COL_ITEM_TYPE, itemType == null ? -1 : itemType.getId());
        values.put(COL_MEDIA_TYPE, mediaType != null ? mediaType.id : -1);
        values.put(COL_PRICE, price);
        values.put(COL_CURRENCY, currency);
        values.put(COL_PAYMENT_METHOD, paymentMethod);
        // A null refund status is stored as 0, while the parcel uses -1 for the same case.
        values.put(COL_REFUND_STATUS, refundStatus != null ? refundStatus.id : 0);
        values.put(COL_REFUND_APPROVE_DATE, refundApproveDate);
        if (rejectReason != null) {
            values.put(COL_REJECT_REASON_AR, rejectReason.get("ar"));
            values.put(COL_REJECT_REASON_EN, rejectReason.get("en"));
            values.put(COL_REJECT_REASON_FR, rejectReason.get("fr"));
        }
        // The boolean is stored as an integer, 1 or 0.
        values.put(COL_SHOW_AS_PURCHASED, showAsPurchased ? 1 : 0);
        values.put(COL_LAST_UPDATE_TIME, lastUpdateTime);

        return values;
    }

    public long getId() {
        return id;
    }

    @JsonProperty("trid")
    public TransactionItem setId(long id) {
        this.id = id;
        return this;
    }

    public long getItemId() {
        return itemId;
    }

    @JsonProperty("ii")
    public TransactionItem setItemId(long itemId) {
        this.itemId = itemId;
        return this;
    }

    public long getItemGroupId() {
        return itemGroupId;
    }

    @JsonProperty("gid")
    public TransactionItem setItemGroupId(long itemGroupId) {
        this.itemGroupId = itemGroupId;
        return this;
    }

    public String getItemImageUrl() {
        return itemImageUrl;
    }

    @JsonProperty("im")
    public TransactionItem setItemImageUrl(String itemImageUrl) {
        this.itemImageUrl = itemImageUrl;
        return this;
    }

    public ItemType getItemType() {
        return itemType;
    }

    @JsonProperty("tp")
    public TransactionItem setItemType(ItemType itemType) {
        this.itemType = itemType;
        return this;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    @JsonProperty("mt")
    public TransactionItem setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    public String getPrice() {
        return price;
    }

    @JsonProperty("at")
    public TransactionItem setPrice(String price) {
        this.price = price;
        return this;
    }

    public String getCurrency() {
        return currency;
    }

    @JsonProperty("cr")
    public TransactionItem setCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    @JsonProperty("trfndwith")
    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }
    public abstract long getTransactionTime();

    public RefundStatus getRefundStatus() {
        return refundStatus;
    }

    @JsonProperty("trref")
    public TransactionItem setRefundStatus(RefundStatus refundStatus) {
        this.refundStatus = refundStatus;
        return this;
    }

    public long getRefundApproveDate() {
        return refundApproveDate;
    }

    @JsonProperty("trrefDate")
    public TransactionItem setRefundApproveDate(long refundApproveDate) {
        this.refundApproveDate = refundApproveDate;
        return this;
    }

    public boolean isShowAsPurchased() {
        return showAsPurchased;
    }

    @JsonProperty("showaspur")
    public TransactionItem setShowAsPurchased(boolean showAsPurchased) {
        this.showAsPurchased = showAsPurchased;
        return this;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    @JsonProperty("upt")
    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public String getUpdateStatus() {
        return updateStatus;
    }

    @JsonProperty("trupst")
    public void setUpdateStatus(String updateStatus) {
        this.updateStatus = updateStatus;
    }

    public HashMap<String, String> getItemName() {
        return itemName;
    }

    @JsonProperty("in")
    public void setItemName(HashMap<String, String> itemName) {
        this.itemName = itemName;
    }

    public HashMap<String, String> getRejectReason() {
        return rejectReason;
    }

    @JsonProperty("trrefrejres")
    public void setRejectReason(HashMap<String, String> rejectReason) {
        this.rejectReason = rejectReason;
    }

    // Equality requires the same concrete class and the same itemId. Transaction id, type and all
    // other fields are ignored, except media type when both itemIds are zero, so two transactions
    // for one item compare equal.
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TransactionItem that = (TransactionItem) o;
        // Items without an id are matched by media type
        if ((this.itemId == 0L && that.itemId == 0L) ? this.mediaType == that.mediaType :
            this.itemId == that.itemId) {
            return true;
        }
        return false;
    }

    // Folds the 64-bit itemId into an int the same way Long.hashCode does. This matches equals:
    // items matched by media type both have itemId 0 and hash to 0.
    @Override
    public int hashCode() {
        return (int) (itemId ^ (itemId >>> 32));
    }

    // Object.clone makes a shallow copy, so the name and reject-reason maps are shared with the
    // original. Returns null if cloning throws.
    @Override
    protected TransactionItem clone() {
        try {
            Object obj = super.clone();
            return obj instanceof TransactionItem ? (TransactionItem) obj : null;
        } catch (CloneNotSupportedException e) {
            // Do nothing
        }
        return null;
    }

    // Returns an empty instance for BUY or SUBSCRIPTION, and null for any other type, including
    // null.
    @SuppressWarnings("unused")
    public static TransactionItem createInstance(TransactionType type) {
        if (type == TransactionType.BUY) {
            return new PurchaseTransaction();
        } else if (type == TransactionType.SUBSCRIPTION) {
            return new SubscriptionTransaction();
        }

        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Enums are written as ordinals, with -1 for null, so the reader depends on the enum order
    // staying the same. Subclasses append their fields after this.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeLong(this.id);
        dest.writeLong(this.itemId);
        dest.writeLong(this.itemGroupId);
        // The maps are written with writeSerializable; a null map goes in this way too.
        dest.writeSerializable(this.itemName);
        dest.writeString(this.itemImageUrl);
        dest.writeInt(this.itemType == null ? -1 : this.itemType.ordinal());
        dest.writeInt(this.mediaType == null ? -1 : this.mediaType.ordinal());
        dest.writeString(this.price);
        dest.writeString(this.currency);
        dest.writeInt(this.refundStatus != null ? this.refundStatus.ordinal() : -1);
        dest.writeLong(this.refundApproveDate);
        dest.writeSerializable(this.rejectReason);
        dest.writeString(this.paymentMethod);
        // The boolean is written as one byte, 1 or 0, and read back as any non-zero value meaning
        // true.
        dest.writeByte(this.showAsPurchased ? (byte) 1 : (byte) 0);
        dest.writeLong(this.lastUpdateTime);
    }

    // Reads fields in the exact order writeToParcel writes them; paymentMethod comes after
    // rejectReason here, not where its setter sits in the class.
    @SuppressWarnings("unchecked")
    protected TransactionItem(Parcel in) {
        int tmpType = in.readInt();
        // -1 restores null; any other value is used as an index into values(), so an ordinal
        // outside the array throws.
        this.type = tmpType == -1 ? null : TransactionType.values()[tmpType];
        this.id = in.readLong();
        this.itemId = in.readLong();
        this.itemGroupId = in.readLong();
        this.itemName = (HashMap<String, String>) in.readSerializable();
        this.itemImageUrl = in.readString();
        int tmpItemType = in.readInt();
        this.itemType = tmpItemType == -1 ? null : ItemType.values()[tmpItemType];
        int tmpMediaType = in.readInt();
        this.mediaType = tmpMediaType == -1 ? null : MediaType.values()[tmpMediaType];
        this.price = in.readString();
        this.currency = in.readString();
        int tmpRefundStatus = in.readInt();
        this.refundStatus = tmpRefundStatus == -1 ? null : RefundStatus.values()[tmpRefundStatus];
        this.refundApproveDate = in.readLong();
        // The unchecked cast trusts that the serializable written here was the same string map.
        this.rejectReason = (HashMap<String, String>) in.readSerializable();
        this.paymentMethod = in.readString();
        this.showAsPurchased = in.readByte() != 0;
        this.lastUpdateTime = in.readLong();
    }
}
