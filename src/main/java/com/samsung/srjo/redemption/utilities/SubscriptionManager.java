/*
 * Keeps the all-access subscription flag in preferences and runs two flows that update it through
 * one lazily created shared instance. A server check sends a request whose anonymous listener
 * handles only its own request code. That listener then stores the result, broadcasts or starts
 * login, and syncs. Redeeming a code shows a dialog, waits for a broadcast carrying the payment
 * method, may confirm the password and ask for a re-authentication period, and then sends a redeem
 * request that reports back to this instance. On success that runs the server check again.
 * mActivity and redeemPaymentMethod carry state between these steps, so a new redeem flow
 * overwrites them.
 */
package com.samsung.srjo.redemption.utilities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.activities.BaseActivity;
import com.samsung.srjo.redemption.dao.SyncManager;
import com.samsung.srjo.redemption.enums.ReAuthenticationPeriod;
import com.samsung.srjo.redemption.iap.dialogs.AuthenticationPeriodsDialog;
import com.samsung.srjo.redemption.iap.dialogs.RedeemCodeDialog;
import com.samsung.srjo.redemption.iap.http.CheckAllAccessSubscription;
import com.samsung.srjo.redemption.iap.http.RedeemSubscriptionRequest;
import com.samsung.srjo.redemption.iap.interfaces.OnServerResponse;
import com.samsung.srjo.redemption.iap.model.RedeemCodePaymentMethod;
import com.samsung.srjo.redemption.iap.model.TransactionItem;
import com.samsung.srjo.redemption.model.APIResponseStatus;
import com.samsung.srjo.redemption.utilities.ui.IdGenerator;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

import org.json.JSONObject;

public class SubscriptionManager implements OnServerResponse {

	private static SubscriptionManager instance;

	private SubscriptionManager() {}

	/**
	 * Creates the instance on first call and returns the same one afterwards.
	 */
	public static SubscriptionManager getInstance(){

		if (instance == null) {
			instance = new SubscriptionManager();
		}

		return instance;
	}

	/**
	 * Keep subscription status locally
	 * @param isSubscribed
	 * @param showNotification
	 */
	public void setAllAccessSubscription(boolean isSubscribed, boolean... showNotification) {
		boolean oldSubscription = SamPreferencesManager.getInstance().getBooleanValueForKey(SamConstants.PREFERENCE_SUBSCRIBE_MUSIC_ALL_ACCESS_KEY);
		// Nothing is written when the stored value already matches, so a repeated call with the
		// same value costs one preference read.
		if(oldSubscription == isSubscribed) return;
		SamPreferencesManager.getInstance().setBooleanValueForKey(
				SamConstants.PREFERENCE_SUBSCRIBE_MUSIC_ALL_ACCESS_KEY, isSubscribed, true);

		if(showNotification.length > 0){

			Bundle args = new Bundle();
			args.putBoolean("param_boolean", showNotification[0]);
		}

	}

	/**
	 * Allow user to subscribe all access
	 * @param activity
	 */
	public void subscribeAllAccess(final Activity activity) {

		// activity must be a BaseActivity, or the cast throws ClassCastException.
		SamsungAccountManager.SAListener listener = new SamsungAccountManager.SAListener((BaseActivity) activity){

			@Override
			public void onSuccess(int outCode) {

				setAllAccessSubscription(true);

			}
		};

		// When already logged in, the success path runs at once with code 0 instead of starting
		// login.
		if(SamsungAccountManager.getInstance().isLoggedInUser()){
			listener.onSuccess(0);
		} else {
			SamsungAccountManager.getInstance().loginToSAAndGetUserInfo(activity, listener);
		}

	}

	public void checkAllAccessSubscription(Context context, boolean showNotification) {
		checkAllAccessSubscription(context, showNotification, false, false);
	}

	/**
	 * Check whether user has subscribed to all access from our server
	 * @param activity
	 * @param showNotification
	 * @param checkAfterSubscribe
	 */
	public void checkAllAccessSubscription(final Context activity, final boolean showNotification, 
			final boolean checkAfterSubscribe, final boolean isCalledFromActivity) {
		// A fresh code per call lets each listener ignore responses meant for other requests.
		final int REQ_CHECK_SUB = IdGenerator.next();

		OnServerResponse responseListenet = new OnServerResponse() {

			@Override
			public void onSuccess(int requestCode, Object obj) {
				String response = (String) obj;
				if (requestCode == REQ_CHECK_SUB) {
					SamLogger.warning(SubscriptionManager.class.getName(),
							"Called :: " + requestCode);

					if(Utilities.HTTPUtils.checkServerResponse(response) == APIResponseStatus.SUCCESS){
						// Login is started only when the check follows a redeem, the user is
						// logged out and the context is an Activity; subscribeAllAccess then sets
						// the flag after login. In every other success case the flag is set and a
						// state-change broadcast is sent.
						if(checkAfterSubscribe && !SamsungAccountManager.getInstance().isLoggedInUser()
								&& activity instanceof Activity){
							subscribeAllAccess((Activity)activity);
						} else {
							setAllAccessSubscription(true);
							AppBroadcastManager.getInstance().sendBroadcast("subscription_state_changed");
						}

					} else {
						// showNotification is passed on as the single varargs value.
						setAllAccessSubscription(false, showNotification);
					}
					// Runs after both outcomes, but only for responses that match this request
					// code.
					SyncManager.getInstance().sync(SyncManager.SyncMode.GET);
				}
			}

			// Failures and cancels leave the stored flag unchanged and start no sync.
			@Override
			public void onFailure(int requestCode, int errorCode) {}

			@Override
			public void onCancel(int requestCode) {}

			@Override
			public int describeContents() {
				return 0;
			}

			@Override
			public void writeToParcel(Parcel dest, int flags) {
			}
		};

		new CheckAllAccessSubscription(activity, REQ_CHECK_SUB,
				responseListenet).execute();
	}

	/**
	 * Check if user is subscribed. However does not trigger SyncManager to update subscription status.
	 * @param context
	 */
	public void checkAllAccessSubscriptionWithoutRefresh(final Context context){
		final int REQ_CHECK_SUB = IdGenerator.next();

		OnServerResponse responseListenet = new OnServerResponse() {

			@Override
			public void onSuccess(int requestCode, Object obj) {
				String response = (String) obj;
				if (requestCode == REQ_CHECK_SUB) {
					if(Utilities.HTTPUtils.checkServerResponse(response) == APIResponseStatus.SUCCESS){
						setAllAccessSubscription(true);
					} else {
						setAllAccessSubscription(false);
					}
				}
			}

			@Override
			public void onFailure(int requestCode, int errorCode) {}

			@Override
			public void onCancel(int requestCode) {}

			@Override
			public int describeContents() {
				return 0;
			}

			@Override
			public void writeToParcel(Parcel dest, int flags) {
			}
		};

		// THREAD_POOL_EXECUTOR lets this check run alongside other AsyncTasks instead of queueing
		// behind them on the default serial executor.
		new CheckAllAccessSubscription(context, REQ_CHECK_SUB, responseListenet).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Reads the object at r.tr from the response and maps it to a TransactionItem. Any parse or
	 * mapping failure is logged and null is returned.
	 */
	private TransactionItem getSubscriptionTransaction(String subscriptionResult) {
		TransactionItem transactionItem = null;
		try {

			JSONObject root = new JSONObject(subscriptionResult);
			JSONObject response = root.getJSONObject("r");
			JSONObject localSubscriptionResult = response.getJSONObject("tr");
			transactionItem = JsonMapper.getObjectMapper().readValue(localSubscriptionResult.toString(), TransactionItem.class);

		} catch (Exception e) {
			Log.d("##", e.getMessage());
		}
		return transactionItem;
	}


	/**
	 * Assigned once when the class is initialised, so every redeem request uses the same code and
	 * onSuccess matches against it.
	 */
	public static final int REQ_SUBSCRIBE = IdGenerator.next();

	public void subscribeUsingRedeemCode(BaseActivity baseSplashActivity){

		subscribeUsingRedeemCode(baseSplashActivity, false);
	}

	public void subscribeUsingRedeemCode(BaseActivity baseSplashActivity, boolean hasAccount){
		// Set before the dialog is shown because every later step of the redeem flow reads it.
		mActivity = baseSplashActivity;

		RedeemCodeDialog.newInstance(hasAccount).show(baseSplashActivity.getSupportFragmentManager() , "RedeemDialog");

		// The receiver is registered only when hasAccount is false, so with an account this method
		// does not start the broadcast-driven purchase path.
		if(!hasAccount){
			AppBroadcastManager.getInstance().registerReceiver(redeemReceiver, "com.samsung.srjo.redemption.redeem_code");
		}
	}

	private BroadcastReceiver redeemReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// On the first matching broadcast that has extras, the receiver unregisters itself, so
			// one registration starts at most one purchase. A broadcast without extras leaves it
			// registered.
			if(intent.getAction().equals("com.samsung.srjo.redemption.redeem_code")){
				if(intent.getExtras() != null){
					AppBroadcastManager.getInstance().unregisterBroadcastReceiver(redeemReceiver);
					redeemPaymentMethod = intent.getExtras().getParcelable("redeem_payment_method");
					startPurchaseProcess();
				}
			}
		}
	};

	BaseActivity mActivity;
	RedeemCodePaymentMethod redeemPaymentMethod;

	private void startPurchaseProcess(){
		authenticateAndPurchase();
	}

	private void authenticateAndPurchase(){
		// When the authentication dialog is due, the password is confirmed first and the period
		// dialog follows. Otherwise the stored period is used and the request is sent at once.
		if(AuthenticationPeriodsDialog.isShowAuthenticationDialog()){
			showConfirmPasswordDialog();
		} else {
			mCallback.onSelected(Utilities.Preferences.getReAuthenticationPeriod());
		}
	}

	private void showPeriodDialog(){
		if(mActivity == null) return;
		try{
			// When showDialog returns false, the callback is invoked directly with the stored
			// period.
			if(!AuthenticationPeriodsDialog.showDialog(mActivity, mCallback)){
				mCallback.onSelected(Utilities.Preferences.getReAuthenticationPeriod());
			}
		} catch (IllegalStateException ex){
			UIUtils.showToast(R.string.try_again);
			ex.printStackTrace();
		}
		// Recorded after either branch, including when the dialog failed with
		// IllegalStateException.
		Utilities.Preferences.setLastSuccessfulPaymentTime(System.currentTimeMillis());
	}

	private AuthenticationPeriodsDialog.AuthenticationPeriodsCallback mCallback = new AuthenticationPeriodsDialog.AuthenticationPeriodsCallback() {

		@Override
		public void onSelected(ReAuthenticationPeriod period) {
			// The request is built from mActivity and redeemPaymentMethod and reports to this
			// instance's onSuccess, onFailure and onCancel.
			new RedeemSubscriptionRequest(mActivity, REQ_SUBSCRIBE, redeemPaymentMethod, SubscriptionManager.this).execute();
		}

		@Override
		public void onCancel() {}
	};

	private void showConfirmPasswordDialog(){
		SamsungAccountManager.getInstance().confirmPassword(mActivity, new SamsungAccountManager.SAListener(mActivity){

			@Override
			public void onSuccess(int outCode) {
				showPeriodDialog();
			}

		});

	}

	@Override
	public void onSuccess(int requestCode, Object response) {
		if(requestCode == REQ_SUBSCRIBE){
			if(Utilities.HTTPUtils.checkServerResponse(response.toString()) == APIResponseStatus.SUCCESS){
				// Rechecks with checkAfterSubscribe true, so a logged-out user is sent to login
				// before the flag is set.
				SubscriptionManager.getInstance().checkAllAccessSubscription(mActivity, false, true, false);
			} else {
				UIUtils.showToast(mActivity, R.string.msg_subscription_failed);
			}
		}
	}

	@Override
	public void onFailure(int requestCode, int errorCode) {

		// Shown for any request code; in this class only the redeem request reports here.
		UIUtils.showToast(mActivity, R.string.msg_failed_to_connect_to_server);
	}

	@Override
	public void onCancel(int requestCode) {

		UIUtils.showToast(mActivity, R.string.cancelled);
	}

	@Override
	public int describeContents() {
		// These Parcelable methods write no state.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

	}
}
