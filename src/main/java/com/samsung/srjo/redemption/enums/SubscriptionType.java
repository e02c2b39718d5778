/*
 * Subscription kinds keyed by numeric id. from scans all constants and returns null for any id
 * outside 1 to 4, such as from(5).
 */
package com.samsung.srjo.redemption.enums;

public enum  SubscriptionType {

    PAID(1),
    FIRST_TIME(2),
    REDEEM_CODE(3),
    TRIAL(4);
    ;

    public final int id;

    SubscriptionType(int id) {
        this.id = id;
    }

    public static SubscriptionType from(int id) {
		for (SubscriptionType element : SubscriptionType.values()) {
			if (element.id == id) {
				return element;
			}
		}
        return null;
    }


}
