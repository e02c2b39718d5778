/*
 * Holds one user's subscription state: the active and renewal plan ids, start and end times,
 * funding source, a description text, a cancel flag and the list of plans. It moves that state
 * between Android components as a Parcelable and turns it into a SQLite row through ContentValues.
 * The Parcel constructor reads fields in the same order that writeToParcel writes them.
 * getContentValues keys the row by the encrypted account id and fills the same eight columns that
 * CREATE_TABLE declares. currentSubscriptionType is neither parcelled nor stored, so it is null
 * after a Parcel round trip.
 */
package com.samsung.srjo.redemption.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.srjo.redemption.enums.SubscriptionType;
import com.samsung.srjo.redemption.utilities.SamsungAccountManager;

import java.util.List;

public class UserSubscriptionInfo implements Parcelable {

	public static final String TABLE_NAME = "subscription_info";
	
	public static final String COL_USER_ID = "col_user_id";
	public static final String COL_ACTIVE_PLAN = "col_active_plan";
	public static final String COL_RENEWAL_PLAN = "col_renewal_plan";
	public static final String COL_START_DATE = "col_start_date";
	public static final String COL_END_DATE = "col_end_date";
	public static final String COL_FUNDED_WITH = "col_funded_with";
	public static final String COL_DESCRIPTION = "col_description";
	public static final String COL_CANCELED = "col_canceled";
	
	private int activePlan;
	
	private List<SubscriptionPlan> plans;
	
	private int renewalPlan;
	
	private long startDate;
	
	private long endDate;
	
	private String comment;

	private String fundedWith;
	
	private boolean canceled;
	
	private SubscriptionType currentSubscriptionType;
	
	/**
	 * Column types match getContentValues: the plan ids and both dates are INTEGER, and the user
	 * id, funding source and description are TEXT.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + 
			"(" + COL_USER_ID + " TEXT, " +
					COL_ACTIVE_PLAN + " INTEGER, " +
					COL_RENEWAL_PLAN + " INTEGER, " +
					COL_START_DATE + " INTEGER, " +
					COL_END_DATE + " INTEGER, " +
					COL_FUNDED_WITH + " TEXT, " +
					COL_DESCRIPTION + " TEXT, " +
					COL_CANCELED + " INTEGER);";
	
	public UserSubscriptionInfo() {}
	
	@SuppressWarnings("unchecked")
	protected UserSubscriptionInfo(Parcel in) {
		plans = in.createTypedArrayList(SubscriptionPlan.CREATOR);
		activePlan = in.readInt();
		renewalPlan = in.readInt();
		startDate = in.readLong();
		endDate = in.readLong();
		canceled = in.readInt() == 1;
		fundedWith = in.readString();
		comment = in.readString();
	}

	public static final Creator<UserSubscriptionInfo> CREATOR = new Creator<UserSubscriptionInfo>() {
		@Override
		public UserSubscriptionInfo createFromParcel(Parcel in) {
			return new UserSubscriptionInfo(in);
		}

		@Override
		public UserSubscriptionInfo[] newArray(int size) {
			return new UserSubscriptionInfo[size];
		}
	};

	public final int getActivePlan() {
		return activePlan;
	}

	public final void setActivePlan(int activePlan) {
		this.activePlan = activePlan;
	}

	public final List<SubscriptionPlan> getPlans() {
		return plans;
	}

	public final void setPlans(List<SubscriptionPlan> plans) {
		this.plans = plans;
	}

	public final int getRenewalPlan() {
		return renewalPlan;
	}

	public final void setRenewalPlan(int renewalPlan) {
		this.renewalPlan = renewalPlan;
	}

	public final long getStartDate() {
		return startDate;
	}

	public final void setStartDate(long startDate) {
		this.startDate = startDate;
	}

	public final long getEndDate() {
		return endDate;
	}

	public final void setEndDate(long endDate) {
		this.endDate = endDate;
	}

	public final String getComment() {
		return comment;
	}

	public final void setComment(String comment) {
		this.comment = comment;
	}

	public final boolean isCanceled() {
		return canceled;
	}

	public final void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}
	
	public String toString() {
		return getClass().getName() + " (plans=" + plans + ", activePlan=" + 
				activePlan + ", renewalPlan=" + renewalPlan + ", startDate=" + 
				startDate + ", endDate=" + endDate + ", canceled=" + canceled + ")";
	}
	
	/**
	 * Scans the list and returns the first plan whose id matches, so with duplicate ids the
	 * earliest wins. For example, with ids 3 and 7, asking for 7 returns the second plan. It
	 * returns null when the list is null, empty or has no match.
	 */
	public SubscriptionPlan getPlanById(int id) {
		if(plans == null || plans.isEmpty()) {
			return null;
		} else {
			for(SubscriptionPlan plan : plans) {
				if(plan.id == id) {
					return plan;
				}
			}
			
			return null;
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(plans);
		dest.writeInt(activePlan);
		dest.writeInt(renewalPlan);
		dest.writeLong(startDate);
		dest.writeLong(endDate);
		// The boolean travels as an int, 1 or 0, which the constructor turns back into a boolean.
		dest.writeInt(canceled ? 1 : 0);
		dest.writeString(fundedWith);
		dest.writeString(comment);
	}

	public ContentValues getContentValues() {
		// With no account id there is nothing to key the row by, so null is returned and callers
		// must not insert it.
		String user = SamsungAccountManager.getInstance().getEncryptedSamsungAccount();
		
		if(user == null) {
			return null;
		} else {
			ContentValues values = new ContentValues();
			values.put(COL_ACTIVE_PLAN, Integer.valueOf(activePlan));
			values.put(COL_USER_ID, user);
			values.put(COL_RENEWAL_PLAN, Integer.valueOf(renewalPlan));
			values.put(COL_START_DATE, Long.valueOf(startDate));
			values.put(COL_END_DATE, Long.valueOf(endDate));
			// canceled is put as a Boolean, although CREATE_TABLE declares its column as INTEGER.
			values.put(COL_CANCELED, Boolean.valueOf(canceled));
			values.put(COL_FUNDED_WITH, fundedWith);
			values.put(COL_DESCRIPTION, comment);

			return values;
		}
	}

	/**
	 * This value is kept only in memory: writeToParcel and getContentValues both leave it out.
	 */
	public SubscriptionType getCurrentSubscriptionType() {
		return currentSubscriptionType;
	}

	public void setCurrentSubscriptionType(SubscriptionType currentSubscriptionType) {
		this.currentSubscriptionType = currentSubscriptionType;
	}

	public String getFundedWith() {
		return fundedWith;
	}

	public void setFundedWith(String fundedWith) {
		this.fundedWith = fundedWith;
	}
}
