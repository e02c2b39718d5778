/*
 * Detects a device clock set backwards by storing a time in preferences. The clock counts as valid
 * when nothing is stored yet or when the shifted current time is not before the stored one. The
 * update variants store the caller's value only after a passing check. The alert variants show a
 * non-cancelable dialog on failure, whose OK button calls the receiver. Local-to-UTC shifting and
 * start-of-day helpers are also provided.
 */
package com.samsung.srjo.redemption.utilities;

import android.app.Activity;
import android.content.DialogInterface;

import com.samsung.srjo.redemption.interfaces.DialogCallBack;

import java.util.Calendar;
import java.util.TimeZone;

public class TimeUtil {

    private static final String PREF_KEY_LAST_CHECKED_TT = "last_check";
    
    public static final int SECOND = 1000;
    public static final int MINUTE = 60 * 1000;
    public static final int HOUR = 60 * 60 * 1000;
    /**
     * 86,400,000 fits in an int, but DAY * 25 is 2,160,000,000 and overflows unless widened to
     * long first.
     */
    public static final int DAY = 24 * 60 * 60 * 1000;
    private static final int PREF_NOT_INITIALIZED = -1;
    
    private static boolean validateTime() {
    	long lastTime = getLastCheckedTime();
    	// -1 means no time was ever stored, which counts as valid; otherwise the shifted current
    	// time must be at or after the stored one.
    	return lastTime == PREF_NOT_INITIALIZED || currentTimeMillisUTC() >= lastTime;
    }
    
    public static void saveServerTime(long timeMillis){
    	setLastCheckedTime(timeMillis);
    }
    
    private static long getLastCheckedTime(){
    	return SamPreferencesManager.getInstance().getLongValue(PREF_KEY_LAST_CHECKED_TT, PREF_NOT_INITIALIZED);
    }
    
    public static void setLastCheckedTime(long timeMillis){
    	SamPreferencesManager.getInstance().setLongForKey(PREF_KEY_LAST_CHECKED_TT, timeMillis, true);
    }

    public static boolean validateAndUpdateTime(long lastVerifiedTimeValue) {
    	
    	if (validateTime()) {
    		// The caller's value is stored, not the current time, and only when the check passes.
    		setLastCheckedTime(lastVerifiedTimeValue);
    		return true;
    	}
    	
    	return false;
    }
    
    public static boolean validateAndUpdateTimeWithAlert(Activity activity, long lastVerifiedTimeValue, final DialogCallBack receiver) {
    	
    	if (validateTime()) {
    		setLastCheckedTime(lastVerifiedTimeValue);
    		return true;
    	}
    	
    	showInvalidTimeAlert(activity, receiver);
    	return false;
    }
    
    public static boolean validateTimeWithAlert(Activity activity, final DialogCallBack receiver) {
    	
    	if (validateTime()) {
    		return true;
    	}
    	
    	showInvalidTimeAlert(activity, receiver);
    	return false;
    }
    
    public static void showInvalidTimeAlert(Activity activity, final DialogCallBack receiver) {
    	Utilities.DialogUtils.createDialogBuilderWithStyle(activity)
    						 .setTitle("Invalid time")
    						 .setMessage("Set your date time to a proper date")
    						 .setCancelable(false)
    						 .setPositiveButton("OK", new DialogInterface.OnClickListener() {

    							@Override
    							public void onClick(DialogInterface dialog, int which) {
    								dialog.dismiss();
    								// receiver may be null, and the positive callback always gets
    								// null as its argument.
    								if (receiver != null) {
    									receiver.dialogButtonPositiveClicked(null);
    								}
    							}
    						 })
    						 .create()
    						 .show();
    }
    
    public static long localTimeToUTC(long localTime){
    	// Subtracts the zone offset in effect at that instant, daylight saving included. At UTC+2
    	// the offset is 7,200,000, so 10,000,000 becomes 2,800,000.
    	return localTime - TimeZone.getDefault().getOffset(localTime);
    }
    
    public static long currentTimeMillisUTC(){
    	// Applies the same shift to System.currentTimeMillis(), and validateTime compares stored
    	// values against this shifted value.
    	return localTimeToUTC(System.currentTimeMillis());
    }
    
    public static long startOfDay(long timeInMillis){
    	// Fields are cleared in the default zone of Calendar.getInstance(), giving that zone's
    	// midnight of the same calendar day.
    	Calendar cal = Calendar.getInstance();
    	cal.setTimeInMillis(timeInMillis);
    	cal.clear(Calendar.HOUR_OF_DAY);
    	cal.clear(Calendar.HOUR);
    	// a remaining PM marker would otherwise resolve the hour to 12
    	cal.clear(Calendar.AM_PM);
    	cal.clear(Calendar.MINUTE);
    	cal.clear(Calendar.SECOND);
    	cal.clear(Calendar.MILLISECOND);
    	return cal.getTimeInMillis();
    }
    
    public static long startOfDay(){
    	// Passes the shifted current time into the local-zone calendar of startOfDay(long).
    	return startOfDay(currentTimeMillisUTC());
    }
}
