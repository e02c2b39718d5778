/*
 * Subscription period units, bound to the JSON names DAY to YEAR and to ids 1 to 4. They offer
 * lookup by id and a localized plural word for a count. from and getById run the same scan, and
 * both return null for ids outside 1 to 4.
 */
package com.samsung.srjo.redemption.enums;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

public enum SubscriptionPeriodType {

    @JsonProperty("DAY")DAY(1),
    @JsonProperty("WEEK")WEEK(2),
    @JsonProperty("MONTH")MONTH(3),
    @JsonProperty("YEAR")YEAR(4);

    private int id;

    public int getId() {
        return id;
    }

    SubscriptionPeriodType(int id) {
        this.id = id;
    }

    public static SubscriptionPeriodType from(int id) {
		for (SubscriptionPeriodType element : SubscriptionPeriodType.values()) {
			if (id == element.id) {
				return element;
			}
		}
        return null;
    }

    /**
     * Picks the plural resource for this unit and lets Android choose the plural form from the
     * count. No format arguments are passed, so the count only selects the form and is not
     * inserted into the text.
     */
    public String period(int i) {
        // In right-to-left layouts any count above 10 is passed as 1, so period(12) uses the form
        // for 1 while period(10) keeps 10. Left-to-right layouts pass i unchanged.
        if (UIUtils.isLayoutDirectionRTL())
        {
            if(this == SubscriptionPeriodType.DAY) {
                return Redemption.getInstance().getResources().getQuantityString(R.plurals.day, i > 10 ? 1 : i);
            }
            else if(this == SubscriptionPeriodType.WEEK) {
                return Redemption.getInstance().getResources().getQuantityString(R.plurals.week, i > 10 ? 1 : i);
            }
            else if(this == SubscriptionPeriodType.MONTH) {
                return Redemption.getInstance().getResources().getQuantityString(R.plurals.month, i > 10 ? 1 : i);
            }
            else {
                // Reached only for YEAR, the one constant not tested above.
                return Redemption.getInstance().getResources().getQuantityString(R.plurals.year, i > 10 ? 1 : i);
            }
        }
        else
        {
            if(this == SubscriptionPeriodType.DAY) {
                return Redemption.getInstance().getResources().getQuantityString(R.plurals.day, i);
            }
            else if(this == SubscriptionPeriodType.WEEK) {
                return Redemption.getInstance().getResources().getQuantityString(R.plurals.week, i);
            }
            else if(this == SubscriptionPeriodType.MONTH) {
                return Redemption.getInstance().getResources().getQuantityString(R.plurals.month, i);
            }
            else {
                return Redemption.getInstance().getResources().getQuantityString(R.plurals.year, i);
            }
        }

    }

    public static SubscriptionPeriodType getById(int id) {
		for (SubscriptionPeriodType subsPeriodType : SubscriptionPeriodType.values()) {
			if (subsPeriodType.getId() == id) {
				return subsPeriodType;
			}
		}
        return null;
    }
}
