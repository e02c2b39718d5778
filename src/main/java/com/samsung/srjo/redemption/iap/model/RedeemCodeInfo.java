/*
 * Describes what a redeem code unlocks: a group id, a type string, an optional subscription plan,
 * a trial flag, and six string maps holding titles, button texts and descriptions. Jackson reads
 * and writes it through short keys such as "redgid", "redtyp" and "redpln". Parcelling writes each
 * map as a count followed by key and value pairs. The Parcel constructor rebuilds them in the same
 * order.
 */
package com.samsung.srjo.redemption.iap.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.samsung.srjo.redemption.model.SubscriptionPlan;

import java.util.HashMap;
import java.util.Map;

/**
 * Unknown JSON properties are skipped instead of causing deserialization to fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RedeemCodeInfo implements Parcelable {

    /**
     * Two known values for type, although setType accepts any string.
     */
    public static final String TYPE_SUBSCRIPTION = "SUBSCRIPTION";
    public static final String TYPE_PURCHASE = "PURCHASE";
    private String group;
    private String type;
    /**
     * Each of the six maps is a plain string-to-string map. Jackson may leave any of them null,
     * and parcelling turns a null map into an empty one.
     */
    private Map<String, String> title1;
    private Map<String, String> title2;
    private Map<String, String> buttonText1;
    private Map<String, String> buttonText2;
    private Map<String, String> description1;
    private Map<String, String> description2;
    private SubscriptionPlan subscriptionPlan;
    private boolean trial;

    public RedeemCodeInfo() {
    }

    @JsonGetter("redpln")
    public SubscriptionPlan getSubscriptionPlan() {
        return subscriptionPlan;
    }

    @JsonSetter("redpln")
    public void setSubscriptionPlan(SubscriptionPlan subscriptionPlan) {
        this.subscriptionPlan = subscriptionPlan;
    }

    /**
     * Returns an empty string when there is no plan, so callers can print the result without
     * checking for null.
     */
    @Override
    public String toString() {
        if (subscriptionPlan == null)
            return "";
        return subscriptionPlan.toString();
    }

    /**
     * Works like toString but lets the plan format its text with a Context.
     */
    public String toString(Context context) {
        if (subscriptionPlan == null)
            return "";
        return subscriptionPlan.toString(context);
    }
    
    @JsonGetter("redgid")
    public String getGroup() {
        return group;
    }

    @JsonSetter("redgid")
    public void setGroup(String group) {
        this.group = group;
    }

    @JsonGetter("redtyp")
    public String getType() {
        return type;
    }

    @JsonSetter("redtyp")
    public void setType(String type) {
        this.type = type;
    }

    @JsonGetter("trial")
    public boolean isTrial() {
        return trial;
    }

    @JsonSetter("trial")
    public void setTrial(boolean trial) {
        this.trial = trial;
    }

    @JsonGetter("t1")
    public Map<String, String> getTitle1() {
        return title1;
    }

    @JsonSetter("t1")
    public void setTitle1(Map<String, String> title1) {
        this.title1 = title1;
    }

    @JsonGetter("t2")
    public Map<String, String> getTitle2() {
        return title2;
    }

    @JsonSetter("t2")
    public void setTitle2(Map<String, String> title2) {
        this.title2 = title2;
    }

    @JsonGetter("b1")
    public Map<String, String> getButtonText1() {
        return buttonText1;
    }

    @JsonSetter("b1")
    public void setButtonText1(Map<String, String> buttonText1) {
        this.buttonText1 = buttonText1;
    }

    @JsonGetter("b2")
    public Map<String, String> getButtonText2() {
        return buttonText2;
    }

    @JsonSetter("b2")
    public void setButtonText2(Map<String, String> buttonText2) {
        this.buttonText2 = buttonText2;
    }

    @JsonGetter("de1")
    public Map<String, String> getDescription1() {
        return description1;
    }

    @JsonSetter("de1")
    public void setDescription1(Map<String, String> description1) {
        this.description1 = description1;
    }

    @JsonGetter("de2")
    public Map<String, String> getDescription2() {
        return description2;
    }

    @JsonSetter("de2")
    public void setDescription2(Map<String, String> description2) {
        this.description2 = description2;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets writeToParcel treat a null map as empty by writing size 0 and no pairs. A map that was
     * null therefore comes back as an empty HashMap.
     */
    private static Map<String, String> orEmpty(Map<String, String> map) {
        return map != null ? map : new HashMap<String, String>();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Order is plan, group, type, the six maps, then trial. The Parcel constructor must read
        // the same order. A null map is written as an empty one.
        out.writeParcelable(subscriptionPlan, flags);
        out.writeString(group);
        out.writeString(type);

        // Example: the map {a=x} writes 1, then "a", then "x". orEmpty is called once for the size
        // and once for the loop, and both calls see the same map.
        out.writeInt(orEmpty(title1).size());
        for (Map.Entry<String, String> entry : orEmpty(title1).entrySet()) {
            out.writeString(entry.getKey());
            out.writeString(entry.getValue());
        }

        out.writeInt(orEmpty(title2).size());
        for (Map.Entry<String, String> entry : orEmpty(title2).entrySet()) {
            out.writeString(entry.getKey());
            out.writeString(entry.getValue());
        }

        out.writeInt(orEmpty(buttonText1).size());
        for (Map.Entry<String, String> entry : orEmpty(buttonText1).entrySet()) {
            out.writeString(entry.getKey());
            out.writeString(entry.getValue());
        }

        // Same count-then-pairs layout as the maps above. Reordering these blocks without also
        // reordering the constructor would shift every later read.
        out.writeInt(orEmpty(buttonText2).size());
        for (Map.Entry<String, String> entry : orEmpty(buttonText2).entrySet()) {
            out.writeString(entry.getKey());
            out.writeString(entry.getValue());
        }

        out.writeInt(orEmpty(description1).size());
        for (Map.Entry<String, String> entry : orEmpty(description1).entrySet()) {
            out.writeString(entry.getKey());
            out.writeString(entry.getValue());
        }

        out.writeInt(orEmpty(description2).size());
        for (Map.Entry<String, String> entry : orEmpty(description2).entrySet()) {
            out.writeString(entry.getKey());
            out.writeString(entry.getValue());
        }

        // The boolean is stored as one byte: 1 for true, 0 for false.
        out.writeByte(trial ? (byte) 1 : (byte) 0);
    }

    /**
     * The framework uses this to rebuild instances from a Parcel through the protected
     * constructor.
     */
    public static final Parcelable.Creator<RedeemCodeInfo> CREATOR = new Parcelable.Creator<RedeemCodeInfo>() {
        public RedeemCodeInfo createFromParcel(Parcel in) {
            return new RedeemCodeInfo(in);
        }

        public RedeemCodeInfo[] newArray(int size) {
            return new RedeemCodeInfo[size];
        }
    };

    protected RedeemCodeInfo(Parcel in) {
        // Uses SubscriptionPlan's class loader so the nested Parcelable can be found. A plan
        // written as null reads back as null.
        subscriptionPlan = in.readParcelable(SubscriptionPlan.class.getClassLoader());
        group = in.readString();
        type = in.readString();

        // Each block reads a count and then that many key and value strings. It must follow
        // writeToParcel's map order exactly, or every later field is read from the wrong position.
        int size = in.readInt();
        // The count only sets the initial capacity, and a count of 0 gives an empty map.
        title1 = new HashMap<>(size);
        for(int i=0; i<size; i++) {
            String key = in.readString();
            String value = in.readString();
            title1.put(key, value);
        }

        // The same size variable is reused for each of the remaining maps.
        size = in.readInt();
        title2 = new HashMap<>(size);
        for(int i=0; i<size; i++) {
            String key = in.readString();
            String value = in.readString();
            title2.put(key, value);
        }

        size = in.readInt();
        buttonText1 = new HashMap<>(size);
        for(int i=0; i<size; i++) {
            String key = in.readString();
            String value = in.readString();
            buttonText1.put(key, value);
        }

        size = in.readInt();
        buttonText2 = new HashMap<>(size);
        for(int i=0; i<size; i++) {
            String key = in.readString();
            String value = in.readString();
            buttonText2.put(key, value);
        }

        size = in.readInt();
        description1 = new HashMap<>(size);
        for(int i=0; i<size; i++) {
            String key = in.readString();
            String value = in.readString();
            description1.put(key, value);
        }

        size = in.readInt();
        description2 = new HashMap<>(size);
        for(int i=0; i<size; i++) {
            String key = in.readString();
            String value = in.readString();
            description2.put(key, value);
        }

        // Any nonzero byte reads as true.
        trial = in.readByte() != 0;
    }
}
