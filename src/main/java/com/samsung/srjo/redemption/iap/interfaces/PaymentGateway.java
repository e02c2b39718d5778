/*
 * Contract for a payment backend. buy and subscribe take the item group, the item and media types
 * and a PaymentMethod, and subscribe also takes a SubscriptionPlan; cancel needs only an item id.
 * Each reports its outcome through an OnServerResponse, and the gateway is Parcelable so it can be
 * carried in a Parcel.
 */
package com.samsung.srjo.redemption.iap.interfaces;

import android.content.Context;
import android.os.Parcelable;

import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.iap.model.PaymentMethod;
import com.samsung.srjo.redemption.model.SubscriptionPlan;

public interface PaymentGateway extends Parcelable {

    void buy(Context context, final String groupId, ItemType itemType, MediaType mediaType, PaymentMethod paymentMethod, OnServerResponse paymentHandler);

    void subscribe(Context context, final String groupId, ItemType itemType, MediaType mediaType, PaymentMethod paymentMethod, SubscriptionPlan subscriptionPlan, OnServerResponse remoteListener);

    void cancel(Context context, final String throughAppItemId, OnServerResponse remoteListener);

}
