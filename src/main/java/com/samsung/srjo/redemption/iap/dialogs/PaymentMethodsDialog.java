/*
 * Presents a dialog where the user picks how to pay for an item or a subscription plan, then
 * drives the purchase flow. The flow covers account login, an optional password check, the buy or
 * subscribe call through the PaymentGateway, and an operator identification step by URL or SMS
 * when the server asks for one. The showDialog overloads pack the arguments; onCreate reads them;
 * onCreateView builds the views and starts GetPaymentMethods unless a list is already held.
 * Responses come back through onSuccess, onFailure and onCancel and are routed by request id.
 * Broadcast receivers for redeem codes, card registration and SMS status feed results back into
 * the flow.
 */
package com.samsung.srjo.redemption.iap.dialogs;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.BaseActivity;
import com.samsung.srjo.redemption.analytics.enums.Scope;
import com.samsung.srjo.redemption.dao.StoreDao;
import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.enums.ImageQuality;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.ReAuthenticationPeriod;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.fragments.RemotelyDismissedDialog;
import com.samsung.srjo.redemption.fragments.SubscriptionPlansFragment;
import com.samsung.srjo.redemption.iap.CheckoutEnvironment;
import com.samsung.srjo.redemption.iap.PurchaseInfo;
import com.samsung.srjo.redemption.iap.SamIapManager;
import com.samsung.srjo.redemption.iap.TransactionsManager;
import com.samsung.srjo.redemption.iap.adapters.PaymentMethodAdapter;
import com.samsung.srjo.redemption.iap.http.BangoAuthenticationRequest;
import com.samsung.srjo.redemption.iap.http.CheckItemPurchase;
import com.samsung.srjo.redemption.iap.http.GetCardBillingAvailability;
import com.samsung.srjo.redemption.iap.http.GetCheckoutCardToken;
import com.samsung.srjo.redemption.iap.http.GetPaymentMethods;
import com.samsung.srjo.redemption.iap.interfaces.OnPaymentMethodSelected;
import com.samsung.srjo.redemption.iap.interfaces.OnServerResponse;
import com.samsung.srjo.redemption.iap.interfaces.PaymentGateway;
import com.samsung.srjo.redemption.iap.model.CardPaymentMethod;
import com.samsung.srjo.redemption.iap.model.OperatorPaymentMethod;
import com.samsung.srjo.redemption.iap.model.PaymentMethod;
import com.samsung.srjo.redemption.iap.model.PaymentMethodResponse;
import com.samsung.srjo.redemption.iap.model.RedeemCodeInfo;
import com.samsung.srjo.redemption.iap.model.RedeemCodePaymentMethod;
import com.samsung.srjo.redemption.interfaces.SwitchConnectionListener;
import com.samsung.srjo.redemption.model.APIResponseStatus;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.LibraryItem;
import com.samsung.srjo.redemption.model.MusicItem;
import com.samsung.srjo.redemption.model.SubscriptionPlan;
import com.samsung.srjo.redemption.themes.ColorLoader;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.themes.Utils;
import com.samsung.srjo.redemption.utilities.ActionHelper;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.CustomThread;
import com.samsung.srjo.redemption.utilities.JsonMapper;
import com.samsung.srjo.redemption.utilities.PermissionsManager;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.SamLogger;
import com.samsung.srjo.redemption.utilities.SamsungAccountManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.http.SwitchToDataConnection;
import com.samsung.srjo.redemption.utilities.http.SwitchToWifi;
import com.samsung.srjo.redemption.utilities.ui.CircularTransformation;
import com.samsung.srjo.redemption.utilities.ui.IdGenerator;
import com.samsung.srjo.redemption.utilities.ui.TintDrawable;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.view.civ.CircularImageView;
import com.samsung.srjo.view.civ.RoundedProgressView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMethodsDialog extends RemotelyDismissedDialog implements View.OnClickListener,
		OnPaymentMethodSelected, OnServerResponse , CompoundButton.OnCheckedChangeListener {
    /**
     * Argument keys under which the showDialog overloads store their parameters; onCreate reads
     * them back.
     */
    private static final String EXTRA_SUBSCRIPTION_PLAN = "extra_subscription_plan";
	private static final String EXTRA_PAYMENT_SERVER_RESPONSE = "extra_payment_server_response";
	public static final String  EXTRA_LOGIN_HAPPENED ="extra_login_happened";
	private static final String ACTION_PROPERTIES = "actionProperties";
	private static final String SHORT_CODE = "shortCode";
	private static final String BODY = "text";
	private static final String ACTION = "action";
	private static final String ACTION_SEND_SMS = "SEND_SMS";
	/**
	 * Values and keys read from the "r" object of a purchase response in handlePurchaseResponse to
	 * decide whether an identification step is needed and how to perform it.
	 */
	private static final String ACTION_REQUIRED = "CLIENT_ACTION_REQUIRED";
	private static final String ACTION_REDIRECT = "REDIRECT";
	private static final String URL = "url";
	private static final String RESPONSE_CODE = "code";
	private static final String RESPONSE_OK = "OK";
	private static final int MAX_RETRIAL = 3;
	private static final String BANGO_SMS_TAG = "bango_sms";


	/**
	 * Holds the list currently shown and the selected index; onPause copies that index into the
	 * arguments so onCreate can restore it.
	 */
	private PaymentMethodAdapter adapter;
	/**
	 * First two entries of pMethods, shown while the list is collapsed; rebuilt on every updateUI
	 * and used only when pMethods has three or more entries.
	 */
	private List<PaymentMethod> collapsedPMethods;
	/**
	 * Arrow icons tinted with the accent colour; down is shown when the list is collapsed, up when
	 * it is expanded.
	 */
	private Drawable up, down;
	/**
	 * Full list of payment methods. The background parse in handlePaymentMethodsResponse fills it,
	 * and the action entries are appended after that. Because the field survives view recreation,
	 * onCreateView reuses it instead of fetching again when it is not empty.
	 */
	private List<PaymentMethod> pMethods = new ArrayList<PaymentMethod>();
	private static final String EXTRA_ITEM = "extra_item";
	private static final String EXTRA_ITEM_TYPE = "extra_item_type";
	private static final String EXTRA_PAYMENT_GATEWAY = "extra_payment_gateway";
	private static final String EXTRA_BUTTON_TXT_RESID = "extra_button_txt_resid";

	private static final String EXTRA_SELECTED = "extra_selected";
	private static final String EXTRA_IS_SUBSCRIPTION = "extra_is_subscription";
	private static final String EXTRA_ERROR_1 = "extra_error_1";
	private static final String EXTRA_ERROR_2 = "extra_error_2";

	/**
	 * Request ids passed to the HTTP tasks and compared in onSuccess, onFailure and onCancel to
	 * route each response.
	 */
	private static final int REQ_CHECK_PURCHASE = IdGenerator.next();
	private static final int REQ_PAYMENT_METHODS = IdGenerator.next();
	private static final int REQ_BANGO_AUTH = IdGenerator.next();

	private BaseItem item;
	private ItemType type;

	private static final String EXTRA_REDEEM_CODE_INFO = "extra_redeem_code_info";

	/**
	 * hadNoAccount comes from the card-token result and sends startPurchaseProcess to
	 * checkPurchase. hasBeenChecked limits checkPurchase to one request per dialog instance. When
	 * noNeedToReauthenticate is true, authenticateAndPurchase skips the password step.
	 */
	private boolean refreshPaymentMethod;
	private boolean hadNoAccount;
	private boolean hasBeenChecked;
	private boolean noNeedToReauthenticate;

	private PaymentGateway paymentGateway;
	private OnServerResponse paymentServerResponse;
	private GetPaymentMethods task;
	private ProgressBar progressBar;
	private String price;
	private int buttonTxtResId;
	private boolean paymentMethodExpanded;
	/**
	 * One id per dialog instance, passed both to CheckItemPurchase and to
	 * SamIapManager.getPurchaseInfo so the request and its parsing share it.
	 */
	final String uuid = UUID.randomUUID().toString();
	private boolean isSubscription;
	private SubscriptionPlan subscriptionPlan;
	private String error1, error2;
	/**
	 * When present, supplies isTrial and replaces subscriptionPlan in onCreate.
	 */
	RedeemCodeInfo redeemCodeInfo;
	private boolean isTrial;
	RoundedProgressView trialButton;
	/**
	 * Progress shown from the moment an identification SMS is sent until the SMS receiver calls
	 * terminate.
	 */
	private ProgressDialog smsProgress;
	private int retryCount;
	private CheckBox termsCheckBox;
	private TextView termsTV;
	private View rootView;

	private int accentColor;
	private int grey;
	private int greyLt;

	private static final String TAG = "PaymentMethodsDialog";
	private static final String BANGO_SMS_SENT = "bango_sms_sent";
	private static final String BANGO_SMS_DELIVERED = "bango_sms_delivered";
	/**
	 * Actions unique to this instance, used for the sent and delivered PendingIntents, so
	 * bangoSMSStatusReceiver only sees results for SMS this dialog sent.
	 */
	private final String smsSentAction = BANGO_SMS_SENT + "." + UUID.randomUUID().toString();
	private final String smsDeliveredAction = BANGO_SMS_DELIVERED + "." + UUID.randomUUID().toString();
	/**
	 * URL identification is attempted only while bangoAuthRetryCount is below this value. The
	 * count rises on both success and failure of the auth request, so with a limit of 1 only the
	 * first redirect response triggers a request.
	 */
	private static final int MAX_BANGO_AUTH_RETRIES = 1;
	/**
	 * Records whether the device was off mobile data before switching for URL identification, so
	 * Wi-Fi can be switched back afterwards.
	 */
	private boolean isWifi;
	private int bangoAuthRetryCount;
	/**
	 * These flags are set while a child redeem or card dialog is open. They stop onDestroy from
	 * unregistering the receiver that child will trigger after this dialog is dismissed.
	 */
	private boolean isRedeemDialogShowing;
	private boolean isRegisterCardDialogShowing;
	/**
	 * Method delivered by the redeem broadcast. When set, it takes precedence over the adapter
	 * selection in startPurchaseProcess and mCallback. onCreateView resets it to null.
	 */
	private RedeemCodePaymentMethod redeemCodePaymentMethod;

	/**
	 * Plain purchase: the button reads "buy", there is no plan, and subscription mode is off.
	 */
	public static PaymentMethodsDialog showDialog(AppCompatActivity activity,
			PaymentGateway paymentGateway, BaseItem baseItem, ItemType type,
			OnServerResponse serverResponse) {

		PaymentMethodsDialog dialog = new PaymentMethodsDialog();
		Bundle args = new Bundle();
		args.putParcelable(EXTRA_ITEM, baseItem);
		args.putInt(EXTRA_ITEM_TYPE, type.getId());
		args.putParcelable(EXTRA_PAYMENT_GATEWAY, paymentGateway);
		args.putParcelable(EXTRA_PAYMENT_SERVER_RESPONSE, serverResponse);
		args.putInt(EXTRA_BUTTON_TXT_RESID, R.string.buy_word);
		dialog.setArguments(args);
		dialog.show(activity.getSupportFragmentManager(), TAG);
		return dialog;
	}

	/**
	 * Subscription purchase: stores the plan, marks the dialog as a subscription and labels the
	 * button "subscribe".
	 */
	public static PaymentMethodsDialog showDialog(AppCompatActivity activity,
			PaymentGateway paymentGateway, BaseItem baseItem, ItemType type,
			SubscriptionPlan plan, OnServerResponse serverResponse) {

		PaymentMethodsDialog dialog = new PaymentMethodsDialog();
		Bundle args = new Bundle();
		args.putParcelable(EXTRA_ITEM, baseItem);
		args.putInt(EXTRA_ITEM_TYPE, type.getId());
		args.putParcelable(EXTRA_PAYMENT_GATEWAY, paymentGateway);
		args.putParcelable(EXTRA_PAYMENT_SERVER_RESPONSE, serverResponse);
		args.putInt(EXTRA_BUTTON_TXT_RESID, R.string.subscribe);
		args.putParcelable(EXTRA_SUBSCRIPTION_PLAN, plan);
		args.putBoolean(EXTRA_IS_SUBSCRIPTION, true);
		dialog.setArguments(args);
		dialog.show(activity.getSupportFragmentManager(), TAG);
		return dialog;
	}

	/**
	 * Redeem-code variant. No button text resource is stored, so buttonTxtResId stays 0 and the
	 * buy button keeps its layout text. The plan comes from redeemCodeInfo in onCreate.
	 */
	public static PaymentMethodsDialog showDialog(AppCompatActivity activity,
			PaymentGateway paymentGateway, BaseItem baseItem, ItemType type,
			RedeemCodeInfo redeemCodeInfo, OnServerResponse serverResponse) {

		PaymentMethodsDialog dialog = new PaymentMethodsDialog();
		Bundle args = new Bundle();
		args.putParcelable(EXTRA_ITEM, baseItem);
		args.putInt(EXTRA_ITEM_TYPE, type.getId());
		args.putParcelable(EXTRA_PAYMENT_SERVER_RESPONSE, serverResponse);
		args.putParcelable(EXTRA_REDEEM_CODE_INFO, redeemCodeInfo);
		args.putParcelable(EXTRA_PAYMENT_GATEWAY, paymentGateway);
		args.putBoolean(EXTRA_IS_SUBSCRIPTION, true);
		dialog.setArguments(args);
		dialog.show(activity.getSupportFragmentManager(), TAG);
		return dialog;
	}

	/**
	 * Subscription purchase whose button label is given by the caller.
	 */
	public static PaymentMethodsDialog showDialog(AppCompatActivity activity,
			PaymentGateway paymentGateway, BaseItem baseItem, ItemType type,
			SubscriptionPlan plan, int buttonTextResid,
			OnServerResponse serverResponse) {

		PaymentMethodsDialog dialog = new PaymentMethodsDialog();
		Bundle args = new Bundle();
		args.putParcelable(EXTRA_ITEM, baseItem);
		args.putInt(EXTRA_ITEM_TYPE, type.getId());
		args.putParcelable(EXTRA_PAYMENT_GATEWAY, paymentGateway);
		args.putParcelable(EXTRA_PAYMENT_SERVER_RESPONSE, serverResponse);
		args.putInt(EXTRA_BUTTON_TXT_RESID, buttonTextResid);
		args.putParcelable(EXTRA_SUBSCRIPTION_PLAN, plan);
		args.putBoolean(EXTRA_IS_SUBSCRIPTION, true);
		dialog.setArguments(args);
		dialog.show(activity.getSupportFragmentManager(), TAG);
		return dialog;
	}

	/**
	 * Subscription variant carrying two error strings. Their presence makes onCreateView show the
	 * subscription-end message and the cancel button instead of the item info.
	 */
	public static PaymentMethodsDialog showDialog(AppCompatActivity activity,
			PaymentGateway paymentGateway, BaseItem baseItem, ItemType type,
			SubscriptionPlan plan, String error1, String error2,
			OnServerResponse serverResponse) {

		PaymentMethodsDialog dialog = new PaymentMethodsDialog();
		Bundle args = new Bundle();
		args.putParcelable(EXTRA_ITEM, baseItem);
		args.putInt(EXTRA_ITEM_TYPE, type.getId());
		args.putParcelable(EXTRA_PAYMENT_GATEWAY, paymentGateway);
		args.putParcelable(EXTRA_PAYMENT_SERVER_RESPONSE, serverResponse);
		args.putInt(EXTRA_BUTTON_TXT_RESID, R.string.subscribe);
		args.putParcelable(EXTRA_SUBSCRIPTION_PLAN, plan);
		args.putBoolean(EXTRA_IS_SUBSCRIPTION, true);

		args.putString(EXTRA_ERROR_1, error1);
		args.putString(EXTRA_ERROR_2, error2);
		dialog.setArguments(args);
		dialog.show(activity.getSupportFragmentManager(), TAG);
		return dialog;
	}

	/**
	 * Stores the selection here because the arguments bundle survives recreation, and onCreate
	 * passes it back to the new adapter.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if(adapter!=null)
		getArguments().putInt(EXTRA_SELECTED, adapter.getSelectedIndex());
	}

   @Override
	public void onCreate(Bundle savedInstanceState) {
		// Reads the arguments and sets up state that does not depend on views; onCreateView relies
		// on item, price, flags and adapter being ready.
		super.onCreate(savedInstanceState);
		smsProgress = new ProgressDialog(activity);
		smsProgress.setMessage(getString(R.string.msg_please_wait));
		smsProgress.setTitle(R.string.bango_auth);
		// The same receiver is registered for both actions, so terminate's single unregister stops
		// both.
		activity.registerReceiver(bangoSMSStatusReceiver, new IntentFilter(smsSentAction));
		activity.registerReceiver(bangoSMSStatusReceiver, new IntentFilter(smsDeliveredAction));
		SamLogger.appendBangoLog("***************************************");
		Bundle args = getArguments();
		item = args.getParcelable(EXTRA_ITEM);
		paymentGateway = args.getParcelable(EXTRA_PAYMENT_GATEWAY);
		paymentServerResponse = args
				.getParcelable(EXTRA_PAYMENT_SERVER_RESPONSE);
		subscriptionPlan = args
				.getParcelable(EXTRA_SUBSCRIPTION_PLAN);
		// A plan's price wins over the item price. Because redeemCodeInfo replaces
		// subscriptionPlan only further down, the price text comes from the argument plan or the
		// item, never from the redeem plan.
		if (subscriptionPlan != null)
			price = Utilities.getPriceText(subscriptionPlan.price,
					subscriptionPlan.currency);
		else
			price = Utilities.getPriceText(item.getPrice(),
					item.getCurrency());

		type = ItemType.getById(args.getInt(EXTRA_ITEM_TYPE));
		buttonTxtResId = args.getInt(EXTRA_BUTTON_TXT_RESID);
		isSubscription = args.getBoolean(EXTRA_IS_SUBSCRIPTION);
		error1 = args.getString(EXTRA_ERROR_1);
		error2 = args.getString(EXTRA_ERROR_2);
		adapter = new PaymentMethodAdapter(activity, this);
		// Defaults to -1, meaning nothing selected, when no selection was saved by onPause.
		if(adapter!=null)
		adapter.setSelectedIndex(getArguments().getInt(EXTRA_SELECTED, -1));

		redeemCodeInfo = args.getParcelable(EXTRA_REDEEM_CODE_INFO);
		if (redeemCodeInfo != null) {
			isTrial = redeemCodeInfo.isTrial();
			subscriptionPlan = redeemCodeInfo.getSubscriptionPlan();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// rootView must be assigned before updateUI or startPaymentMethodTask below, since both
		// look up views through it.
		rootView = LayoutInflater.from(activity).inflate(
				R.layout.payment_methods_dialog, container, false);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Resets the redeem and card state each time the view is built, because this same instance
		// is shown again after the redeem or card dialogs close.
		isRedeemDialogShowing = false;
		AppBroadcastManager.getInstance().unregisterBroadcastReceiver(redeemReceiver);
		isRegisterCardDialogShowing = false;
		redeemCodePaymentMethod = null;
		ColorLoader loader = Redemption.getInstance().getColorLoader();
		accentColor = loader.getColorID(ColorType.ACCENT_COLOR_A0,
                StoreType.MAIN);
		grey = loader.getColorID(ColorType.DEFAULT_COLOR_A54,
                Redemption.getInstance().getStoreType());
		greyLt = loader.getColorID(ColorType.DEFAULT_COLOR_A87,
                Redemption.getInstance().getStoreType());
		up = new TintDrawable.Builder(R.drawable.ic_arrow_up).color(accentColor).build();
		down = new TintDrawable.Builder(R.drawable.ic_arrow_down).color(accentColor).build();
		progressBar = (ProgressBar) rootView
				.findViewById(R.id.pmd_prgressbar);

		// Starts a card billing availability request with no listener when the checkout
		// environment is not yet initialized, so later checks of CheckoutEnvironment can see a
		// result.
		if (!CheckoutEnvironment.INSTANCE.isInitialized()) {
			new GetCardBillingAvailability(getActivity(),
					GetCardBillingAvailability.REQ_ID, null)
					.execute();
		}

		// A non-empty pMethods means the instance is being re-shown with a list already loaded, so
		// the list is displayed at once instead of fetched.
		if (!pMethods.isEmpty()) {
			updateUI();
		} else
			startPaymentMethodTask();
		ImageView img = ((ImageView) rootView.findViewById(R.id.pmd_img_more));
		img.setImageDrawable(down);
        TextView composer = (TextView) rootView
				.findViewById(R.id.pmd_txt_composer_name);

		TextView type = (TextView) rootView
				.findViewById(R.id.pmd_txt_item_type);
		TextView name = (TextView) rootView.findViewById(R.id.pmd_txt_name);
		TextView priceTxt = (TextView) rootView
				.findViewById(R.id.pmd_txt_price);

        String composerName = item.getComposerName();
        if (TextUtils.isEmpty(composerName)) {
            composer.setVisibility(View.GONE);
        } else {
            composer.setText(composerName);
        }
        type.setText(Utilities.getTypeText(activity, this.type, item));
        name.setText(item.getTitle());
        priceTxt.setText(price);

        composer.setTextColor(loader.getColorID(
                ColorType.DEFAULT_COLOR_A54,
                Redemption.getInstance().getStoreType()));
        type.setTextColor(loader.getColorID(
                ColorType.DEFAULT_COLOR_A54,
                Redemption.getInstance().getStoreType()));
        name.setTextColor(loader.getColorID(
                ColorType.DEFAULT_COLOR_A87,
                Redemption.getInstance().getStoreType()));
        priceTxt.setTextColor(accentColor);

		rootView.findViewById(R.id.dialog_layout).setBackgroundColor(
				loader.getColorID(
                        ColorType.BACKGROUND_COLOR_A0,
                        Redemption.getInstance().getStoreType()));

		CircularImageView imgCover = (CircularImageView) rootView
				.findViewById(R.id.pmd_img_thumb);
		imgCover.setStrokeWidth(2);
		imgCover.removeProgressMode(8);
		imgCover.setImageResource(Utils.sTheme == 2 ? R.drawable.music_subscription : R.drawable.music_subscription_white);
		String imageUrl = item.getImageURL();
		// For music items marked as various artists, the cover URL is used instead of the artist
		// image.
		if (item instanceof MusicItem) {
			if (((MusicItem) item).isVariousArtist())
				imageUrl = item.getCoverURL();
			else
				imageUrl = item.getImageURL();
		}
		// Without an image URL, the thumbnail shows a solid colour with no stroke.
		if (TextUtils.isEmpty(imageUrl)) {
			imgCover.setImageResource(R.color.app_main_action_bar_light_color);
			imgCover.setStrokeWidth(0);
		} else {

			// The same pixel size fills both dimensions of the cropper URL and sizes the circular
			// transformation. The placeholder is that circle drawn in the placeholder colour.
			int imageSize = (int) activity.getResources().getDimension(
					R.dimen.purchase_buy_dialog_image_dimension);
			String url = String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL,imageSize, imageSize, imageUrl);

			url = Utilities.appendImageMetaData(url, ImageQuality.LOW);
			CircularTransformation circularTransformation = new CircularTransformation(
					imageSize);
			Bitmap bitmap = circularTransformation.transform(Redemption.getInstance().getColorLoader().getColorID(ColorType.PLACEHOLDER));
			BitmapDrawable placeholder = new BitmapDrawable(
					activity.getResources(), bitmap);

			Redemption
					.getInstance()
					.getPicassoClient()
					.load(url)
					.transform(new CircularTransformation(imageSize))
					.placeholder(placeholder)
					.into(imgCover);
		}

		RoundedProgressView buyBtn = (RoundedProgressView) rootView
				.findViewById(R.id.pmd_btn_buy);
		// Zero means no label was passed (the redeem overload), so the layout's own text stays.
		if (buttonTxtResId != 0)
			buyBtn.setText(buttonTxtResId, true);
		buyBtn.setTextSize(14);
		buyBtn.setStrokeWidth(1);
		UIUtils.setButtonBackground(buyBtn, ColorType.ACCENT_COLOR_A0, StoreType.MAIN, true, 0);

		RoundedProgressView cancelBtn = (RoundedProgressView) rootView
				.findViewById(R.id.pmd_btn_cancel);
		cancelBtn.setTextSize(14);
		cancelBtn.setStrokeWidth(1);
		cancelBtn.setText(R.string.end_subscription, true);
		UIUtils.setButtonBackground(cancelBtn, ColorType.ACCENT_COLOR_A0, StoreType.MAIN, true, 0);
		cancelBtn.setOnClickListener(this);

		// error1 switches the dialog to the subscription-end layout. That layout has a message
		// built from both error strings and a visible cancel button, and a touch outside the
		// dialog does not cancel it.
		if (error1 != null) {
			rootView.findViewById(R.id.pmd_layout_item_info).setVisibility(
					View.GONE);
			rootView.findViewById(R.id.pmd_layout_subscription_end)
					.setVisibility(View.VISIBLE);

			((TextView) rootView.findViewById(R.id.pmd_txt_subscription_end_title))
					.setTextColor(grey);

			TextView msg = (TextView) rootView.findViewById(R.id.pmd_txt_subscription_end_msg);
			msg.setTextColor(greyLt);
			msg.setText(activity.getString(R.string.music_sub_payment_msg,
					error1, error2));
			cancelBtn.setVisibility(View.VISIBLE);
			getDialog().setCanceledOnTouchOutside(false);
		} else {
			rootView.findViewById(R.id.pmd_layout_item_info).setVisibility(
					View.VISIBLE);
			rootView.findViewById(R.id.pmd_layout_subscription_end)
					.setVisibility(View.GONE);
			cancelBtn.setVisibility(View.GONE);
		}

		((TextView) rootView.findViewById(R.id.pmd_txt_payment_method))
				.setTextColor(loader.getColorID(
                        ColorType.DEFAULT_COLOR_A54,
                        Redemption.getInstance().getStoreType()));

		rootView.findViewById(R.id.pmd_separator1).setBackgroundColor(
				UIUtils.getSelectorColor());
		rootView.findViewById(R.id.pmd_separator2).setBackgroundColor(
				UIUtils.getSelectorColor());
		rootView.findViewById(R.id.pmd_separator3).setBackgroundColor(
				UIUtils.getSelectorColor());
		rootView.findViewById(R.id.pmd_separator4).setBackgroundColor(
				UIUtils.getSelectorColor());
		((TextView) rootView.findViewById(R.id.pmd_txt_more))
				.setTextColor(accentColor);

		// The buy button starts disabled; updateUI, expandPaymentMethods and
		// onPaymentMethodSelected enable it once a valid selection exists.
		setBuyButtonEnabled(false);
		buyBtn.setOnClickListener(this);
		trialButton = (RoundedProgressView) rootView.findViewById(R.id.pmd_btn_trial);
		trialButton.setTextSize(14);
		trialButton.setStrokeWidth(1);
		trialButton.setOnClickListener(this);
		rootView.findViewById(R.id.termsParentLayout).setOnClickListener(this);
		// handleTrialButtonStatus looks up the checkbox itself, so it works even though
		// termsCheckBox is only assigned on the next line.
		handleTrialButtonStatus(rootView);
		termsCheckBox = (CheckBox)rootView.findViewById(R.id.checkBox);
		termsCheckBox.setOnCheckedChangeListener(this);
		int accentColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0,StoreType.MAIN);
		termsTV = (TextView) rootView.findViewById(R.id.txt_terms);
		termsTV.setPaintFlags(termsTV.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		termsTV.setTextColor(accentColor);
		UIUtils.tintView(termsCheckBox,accentColor);
		// In subscription mode the title shows the plan's text. subscriptionPlan must be non-null
		// here; the redeem overload gets it from redeemCodeInfo.
		if (isSubscription) {
			name.setText(subscriptionPlan.toString(activity));
			type.setText(R.string.music_subscription);
			name.setSingleLine(false);
			composer.setVisibility(View.GONE);

		}
		// Trial mode shows the description, terms row and trial button, hides the normal buttons,
		// takes both texts from redeemCodeInfo and shows the price as free.
		if(isTrial){
			rootView.findViewById(R.id.pmd_separator3).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.txt_description).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.pmd_separator4).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.terms_layout).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.pmd_btn_trial).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.buttons_layout).setVisibility(View.GONE);
			((TextView)rootView.findViewById(R.id.txt_description)).setText(Utilities.getStringWithDefault(redeemCodeInfo.getDescription2()));
			((RoundedProgressView)rootView.findViewById(R.id.pmd_btn_trial)).setText(Utilities.getStringWithDefault(redeemCodeInfo.getButtonText2()),true);
			priceTxt.setText(R.string.msg_free);
		}
		return rootView;
	}

	/**
	 * Hides the more-options row until updateUI decides from the new list whether it is needed.
	 */
	private void startPaymentMethodTask() {
		rootView.findViewById(R.id.pmd_layout_more).setVisibility(View.GONE);
		// The subscription request adds media type and plan. Either task reports to this dialog
		// under REQ_PAYMENT_METHODS, and it is kept in task so onDetach can cancel it.
		if (isSubscription)
			task = new GetPaymentMethods(activity, REQ_PAYMENT_METHODS,
					item.getId(), type,
					Utilities.getMediaTypeFromBaseItem(item), subscriptionPlan,
					PaymentMethodsDialog.this, progressBar);
		else
			task = new GetPaymentMethods(activity, REQ_PAYMENT_METHODS,
					item.getId(), type, PaymentMethodsDialog.this, progressBar);
		task.execute();
	}

	/**
	 * Routes taps: the more row toggles the list, buy and trial start the same purchase flow,
	 * cancel ends the subscription, and the terms row opens the terms page.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.pmd_layout_more) {
			expandPaymentMethods(!paymentMethodExpanded);
		} else if (v.getId() == R.id.pmd_btn_buy || v.getId()==R.id.pmd_btn_trial) {
			startPurchaseProcess();
		} else if (v.getId() == R.id.pmd_btn_cancel) {
			// Dismisses first, then asks the gateway to cancel for the item's group id, with this
			// dialog as the response listener.
			dismiss();
			if (paymentGateway != null)
				paymentGateway.cancel(activity, item.getGroupId(),
						PaymentMethodsDialog.this);
		} else if (v.getId() ==R.id.termsParentLayout){
			openTermsAndConditionDialog();
		}
	}

	/**
	 * Shows the terms page in a WebView inside an alert dialog. The language argument is "ar" for
	 * right-to-left layouts and "en" otherwise; the theme argument is "dark" when Utils.sTheme is
	 * 2 and "light" otherwise.
	 */
	public void openTermsAndConditionDialog() {
		final WebView webview = new WebView(activity);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links are not followed in the WebView. A fixed prefix and every "%22" (an
				// encoded double quote) are removed from the URL, and the result opens through
				// Utilities.openURL; returning true stops the WebView loading it.
				url = url.replace("http://www.terms-host.example/%22", "").replace("%22", "");
				Utilities.openURL(activity, url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
		});
		webview.loadUrl(
				Utils.sTheme == 2 ? (UIUtils.isLayoutDirectionRTL()?String.format(SamConstants.ServicesConstants.TERMS_CONDITION_URL, "ar", "dark"):String.format(SamConstants.ServicesConstants.TERMS_CONDITION_URL, "en", "dark")) :(UIUtils.isLayoutDirectionRTL()?String.format(SamConstants.ServicesConstants.TERMS_CONDITION_URL, "ar", "light"):String.format(SamConstants.ServicesConstants.TERMS_CONDITION_URL, "en", "light")));

		webview.setBackgroundColor(Redemption.getInstance().getColorLoader()
                .getColorID(
                        ColorType.BACKGROUND_COLOR_A0,
                        Redemption.getInstance().getStoreType()));
		// Consuming long clicks and disabling long-clickable keeps the text selection and context
		// menu from appearing on the page.
		webview.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		webview.setLongClickable(false);
		android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(
				activity, Utils.sTheme == 2 ? R.style.OpenSourceDialogStyleDark : R.style.OpenSourceDialogStyleLight)
				.setTitle((CharSequence)null)
				.setCancelable(true)
				.setView(webview).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						})
				.create();
		// The OK button exists only once the dialog is shown, so its background is set in the show
		// listener.
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) dialog;
				Button okButton = (Button) d.getButton(DialogInterface.BUTTON_POSITIVE);
				okButton.setBackground(UIUtils.getViewSelector());
			}
		});
		Utilities.DialogUtils.showDialogWithStyle(alertDialog, -1,Redemption.getInstance().getColorLoader()
						.getColorID(ColorType.ACCENT_COLOR_A0,
								StoreType.MAIN));

	}

	/**
	 * Picks the redeem method over the adapter selection. The branches follow: with no account id
	 * it starts the login flow and stops. With hadNoAccount it runs checkPurchase instead.
	 * Otherwise it dismisses the dialog and continues to authentication.
	 */
	private void startPurchaseProcess() {
		PaymentMethod selectedPaymentMethod = redeemCodePaymentMethod != null ? redeemCodePaymentMethod : adapter
				.getSelectedPaymentMethod();
		ActionHelper.add(activity, "", "action_payment",
				"payment method selected :: "
						+ selectedPaymentMethod.getNetworkName(),
				Scope.MONETARY);
		if (TextUtils.isEmpty(Utilities.SecurityUtils
				.getSamsungAccountID(activity))) {
			loginAndCheckPurchase();

			return;
		} else if (hadNoAccount) {
			checkPurchase();
			return;
		}

		dismiss();
		// If a login took place during this flow, user info is refreshed once and the flag is
		// cleared, so later steps do not repeat the broadcast.
		if(Redemption.getInstance().isLoginHappened()) {
			SamsungAccountManager.getInstance().sendUpdateUserInfoBroadcast(false, false, true);
			Redemption.getInstance().setLoginHappened(false);
		}
		authenticateAndPurchase();
	}

	/**
	 * Asks the account manager to confirm the password. Success moves on to the period dialog.
	 * Error code 3 shows this dialog again so the user can choose again; an IllegalStateException
	 * from showing after state was saved leads to a retry toast.
	 */
	private void showConfirmPasswordDialog() {
		SamsungAccountManager.SAListener samsungAccountListener = new SamsungAccountManager.SAListener(activity) {
			@Override
			public void onError(int errorCode, String errorMsg) {
				ActionHelper.add(activity, "", "action_payment", "reauth failed", Scope.MONETARY);
				super.onError(errorCode, errorMsg);
				// 3: the user cancelled the password confirmation
				if (errorCode == 3) {
					if (activity != null) {
						try {
							PaymentMethodsDialog.this.show(
									activity.getSupportFragmentManager(),
									TAG);
						} catch (IllegalStateException e) {
							UIUtils.showToast(R.string.try_again);
							e.printStackTrace();
						}
					}
				}
			}

			@Override
			public void onSuccess(int resultsCode) {
				ActionHelper.add(activity, "", "action_payment", "auth success", Scope.MONETARY);
				showPeriodDialog();
			}
		};

		SamsungAccountManager.getInstance().confirmPassword(activity, samsungAccountListener);
	}

	/**
	 * On successful login, the listener calls this method again so the account checks run once
	 * more with the new state; on error, the item's download state is set to cancelled.
	 */
	public void loginAndCheckPurchase() {

		SamsungAccountManager.SAListener samsungAccountListener = new SamsungAccountManager.SAListener(activity) {
			@Override
			public void onError(int errorCode, String errorMsg) {
				super.onError(errorCode, errorMsg);
				Redemption
						.getInstance()
						.getDownloadManager()
						.updateUI(item, DownloadStatus.CANCEL, type);
			}

			@Override
			public void onSuccess(int resultsCode) {
				loginAndCheckPurchase();
			}
		};
		// Stops quietly when there is no connection; Utilities.isConnected receives true as its
		// second argument.
		if (!Utilities.isConnected(activity, true))
			return;
		// When the account page had to be shown, the activity is marked as logging in during
		// payment and the flow waits for the listener.
		if (Utilities.SecurityUtils.showSamsungAccountPageIfUnavailable(
				activity, samsungAccountListener)) {
			if (activity instanceof BaseActivity)
				((BaseActivity) activity).setLoginWhilePayment(true);
			return;
		}

		dismiss();
		// Starts a login and records that one happened, so startPurchaseProcess and the response
		// handlers send the user-info broadcast later.
		if (!SamsungAccountManager.getInstance()
				.isLoggedInUser()) {
			SamsungAccountManager.getInstance().loginToSAAndGetUserInfo(activity, samsungAccountListener, false, true);
			Redemption.getInstance().setLoginHappened(true);
			return;
		}
		checkPurchase();
	}

	/**
	 * Only one-off purchases are checked, and at most once per dialog instance; for subscriptions
	 * this does nothing. The result comes back under REQ_CHECK_PURCHASE.
	 */
	private void checkPurchase() {

		if (!isSubscription && !hasBeenChecked) {
			new CheckItemPurchase(Redemption.getInstance(), REQ_CHECK_PURCHASE,
					item, type, uuid, true, PaymentMethodsDialog.this).execute();
			hasBeenChecked = true;
		}
	}

	/**
	 * AuthenticationPeriodsDialog.showDialog returns false when it did not show; mCallback is then
	 * run with the stored period so the purchase proceeds. The payment time is stored on every
	 * path past the null check, including the exception path.
	 */
	private void showPeriodDialog() {
		if (activity == null)
			return;
		try {
			boolean showed = AuthenticationPeriodsDialog.showDialog(activity,
					mCallback);

			if (!showed)
				mCallback.onSelected(Utilities.Preferences
						.getReAuthenticationPeriod());
		} catch (IllegalStateException e) {
			UIUtils.showToast(R.string.try_again);
			e.printStackTrace();
		}
		Utilities.Preferences.setLastSuccessfulPaymentTime(System
				.currentTimeMillis());
	}

	/**
	 * Expanding shows the full list, hides the item info or subscription-end block, and enables
	 * buy for any selection. Collapsing shows two entries and disables buy when the selection lies
	 * past them: index 3 with two visible entries disables it, index 1 enables it. Both paths
	 * refresh the trial button.
	 */
	private void expandPaymentMethods(boolean expand) {
		// In trial mode the description and its separators are hidden while expanded, to make room
		// for the full list.
		if (expand) {
			if(isTrial) {
				rootView.findViewById(R.id.pmd_separator3).setVisibility(View.GONE);
				rootView.findViewById(R.id.txt_description).setVisibility(View.GONE);
				rootView.findViewById(R.id.pmd_separator4).setVisibility(View.GONE);
			}
			adapter.setData(pMethods);
			adapter.notifyDataSetChanged();
			if (error1 == null)
				rootView.findViewById(R.id.pmd_layout_item_info).setVisibility(
						View.GONE);
			else
				rootView.findViewById(R.id.pmd_layout_subscription_end)
						.setVisibility(View.GONE);
			((TextView) rootView.findViewById(R.id.pmd_txt_more))
					.setText(R.string.less_options);
			((ImageView) rootView.findViewById(R.id.pmd_img_more))
					.setImageDrawable(up);
			if (adapter.getSelectedIndex() == -1)
				setBuyButtonEnabled(false);
			else
				setBuyButtonEnabled(true);
			paymentMethodExpanded = true;
		} else {
			if(isTrial) {
				rootView.findViewById(R.id.pmd_separator3).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.txt_description).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.pmd_separator4).setVisibility(View.VISIBLE);
			}
			adapter.setData(collapsedPMethods);
			adapter.notifyDataSetChanged();

			if (error1 == null)
				rootView.findViewById(R.id.pmd_layout_item_info).setVisibility(
						View.VISIBLE);
			else
				rootView.findViewById(R.id.pmd_layout_subscription_end)
						.setVisibility(View.VISIBLE);
			((TextView) rootView.findViewById(R.id.pmd_txt_more))
					.setText(R.string.more_options);
			((ImageView) rootView.findViewById(R.id.pmd_img_more))
					.setImageDrawable(down);
			if (adapter.getSelectedIndex() == -1
					|| adapter.getSelectedIndex() >= adapter.getItemCount())
				setBuyButtonEnabled(false);
			else
				setBuyButtonEnabled(true);
			paymentMethodExpanded = false;
		}
		handleTrialButtonStatus(rootView);
	}

	/**
	 * Keeps the enabled state and the colour in step: accent when enabled, grey when disabled.
	 */
	private void setBuyButtonEnabled(boolean enabled) {
		RoundedProgressView buyBtn = (RoundedProgressView) rootView
				.findViewById(R.id.pmd_btn_buy);
		buyBtn.setEnabled(enabled);
		UIUtils.setButtonBackground(buyBtn,
                enabled ? ColorType.ACCENT_COLOR_A0 : ColorType.DEFAULT_COLOR_A54,
                StoreType.MAIN);
	}

	/**
	 * Plain PaymentMethod entries, neither card nor operator, are action rows identified by
	 * utility id. The two handled ids open a child dialog, register the receiver that child's
	 * result will trigger, and dismiss this dialog. Any other selection updates the buy or trial
	 * button.
	 */
	@Override
	public void onPaymentMethodSelected(PaymentMethod paymentMethod) {
		if (!(paymentMethod instanceof CardPaymentMethod) && !(paymentMethod instanceof OperatorPaymentMethod) && paymentMethod != null) {
			// -2: "add credit card" entry
			if (paymentMethod.getUtilityId() == -2) {
				ActionHelper.add(activity, item.getId(),
						"action_payment",
						"add card selected", Scope.MONETARY);
				showDisclaimerDialog();
				// The flag is set before dismiss, so onDestroy leaves registerCardReceiver
				// registered until the card broadcast arrives.
				isRegisterCardDialogShowing = true;
				AppBroadcastManager.getInstance().registerReceiver(registerCardReceiver,
						"com.samsung.srjo.redemption.reg_card");
				dismiss();
				return;
			// -3: "redeem code" entry
			} else if(paymentMethod.getUtilityId() == -3){
				ActionHelper.add(activity, item.getId(),
						"action_payment",
						"redeem selected", Scope.MONETARY);
				RedeemCodeDialog redeemCodeDialog = new RedeemCodeDialog();
				redeemCodeDialog.setPaymentMethodsDialog(this);
				redeemCodeDialog.show(activity.getSupportFragmentManager(), "RedeemDialog");
				isRedeemDialogShowing = true;
				AppBroadcastManager.getInstance().registerReceiver(redeemReceiver,
						"com.samsung.srjo.redemption.redeem_code");
				dismiss();
				return;
			}
		}

		// In trial mode the trial button depends on both the terms checkbox and the selection;
		// otherwise buy is enabled for any non-null selection.
		if(isTrial) {
			handleTrialButtonStatus(rootView);
		}
		else if(paymentMethod != null) {
			setBuyButtonEnabled(true);
		} else {
			setBuyButtonEnabled(false);
		}
	}

	/**
	 * Enables the trial button only when the terms box is checked and the selected method is an
	 * operator or card method. A checked box with the redeem entry selected, for example, leaves
	 * it disabled. Its colour is resolved against the MUSIC store type.
	 */
	private void handleTrialButtonStatus(View rootView) {
		CheckBox checkBox = (CheckBox) rootView.findViewById(R.id.checkBox);
		boolean isChecked = checkBox.isChecked();
		boolean selectedIsValid = true;
		PaymentMethod paymentMethod = adapter.getSelectedPaymentMethod();
		if(paymentMethod == null || !(paymentMethod instanceof OperatorPaymentMethod || paymentMethod instanceof CardPaymentMethod)) {
			selectedIsValid = false;
		}
		isChecked &= selectedIsValid;
		trialButton.setEnabled(isChecked);
		UIUtils.setButtonBackground(trialButton,
				isChecked ? ColorType.ACCENT_COLOR_A0 : ColorType.DEFAULT_COLOR_A54,
                StoreType.MUSIC);
	}


	/**
	 * A receiver whose child dialog is still open stays registered here; that receiver unregisters
	 * itself when its broadcast arrives.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(!isRedeemDialogShowing) {
			AppBroadcastManager.getInstance().unregisterBroadcastReceiver(redeemReceiver);
		}
		if(!isRegisterCardDialogShowing) {
			AppBroadcastManager.getInstance().unregisterBroadcastReceiver(registerCardReceiver);
		}
	}

	/**
	 * Back first collapses an expanded list and consumes the event; otherwise the parent decides.
	 */
	@Override
	public boolean onBackPressed() {
		if (paymentMethodExpanded) {
			expandPaymentMethods(false);
			return true;
		}
		return super.onBackPressed();
	}

	/**
	 * Shows every method when there are fewer than three. With three or more, only the first two
	 * appear, with a more-options row; four methods, for example, show entries 0 and 1. The buy
	 * button is enabled only when the restored selection falls within the visible entries.
	 */
	private void updateUI() {
		collapsedPMethods = new ArrayList<PaymentMethod>();
		adapter.setData(pMethods);

		if (pMethods.size() < 3)
			rootView.findViewById(R.id.pmd_layout_more).setVisibility(View.GONE);
		else {
			collapsedPMethods.add(pMethods.get(0));
			collapsedPMethods.add(pMethods.get(1));
			adapter.setData(collapsedPMethods);
			rootView.findViewById(R.id.pmd_layout_more).setVisibility(
					View.VISIBLE);
		}
		// The more-options row gets its listener here, which is why expanding only works after a
		// list has loaded.
		rootView.findViewById(R.id.pmd_layout_more).setOnClickListener(this);
		RecyclerView recycler = (RecyclerView) rootView
				.findViewById(R.id.pmd_recycler_view);
		recycler.setHasFixedSize(true);
		recycler.setLayoutManager(new LinearLayoutManager(activity));
		recycler.setAdapter(adapter);

		if (adapter.getSelectedIndex() == -1
				|| adapter.getSelectedIndex() >= adapter.getItemCount())
			setBuyButtonEnabled(false);
		else
			setBuyButtonEnabled(true);
		handleTrialButtonStatus(rootView);
	}

	/**
	 * A null activity means the dialog is detached, so late responses are dropped. A plan update
	 * request from SubscriptionPlansFragment goes through the same path as buy and subscribe. A
	 * check-purchase result is handled, then the dialog is dismissed.
	 */
	@Override
	public void onSuccess(int requestId, Object result) {
		if (activity == null)
			return;
		SamLogger.appendBangoLog("*PMD request id = " + requestId);
		SamLogger.appendBangoLog("*result = " + (result==null? "null" :result.toString()));
		SamLogger.appendBangoLog("***************************************");
		if (requestId == REQ_PAYMENT_METHODS) {
			ActionHelper.add(activity, "",
					"action_payment",
					"payment method listing success", Scope.MONETARY);
			handlePaymentMethodsResponse(result.toString());
		} else if (requestId == SamIapManager.REQ_BUY || requestId == SamIapManager.REQ_SUBSCRIBE || requestId==SubscriptionPlansFragment.REQ_UPDATE_SUB ) {
			handlePurchaseResponse(requestId, result.toString());
		} else if (requestId == REQ_BANGO_AUTH) {
			handleBangoUrlAuthResponse();
		} else if (requestId == GetCheckoutCardToken.REQ_ID) {
			handleRegisterCard(result);
		} else if (requestId == REQ_CHECK_PURCHASE) {
			handleCheckPurchaseResponse(result.toString());
			dismiss();
		}
	}


	/**
	 * Failures are routed by request id. Payment-method failures show a toast, with code 748
	 * getting its own message. A failed URL identification counts toward the retry limit, restores
	 * Wi-Fi if it was active, marks the download cancelled and shows a toast. Buy and subscribe
	 * failures go to the caller's listener. A failed purchase check dismisses the dialog and
	 * refreshes user info.
	 */
	@Override
	public void onFailure(int requestId, int errorCode) {
		if (activity == null)
			return;
		if (requestId == REQ_PAYMENT_METHODS) {
			// 748: operator not supported
			if (errorCode == 748) {
				ActionHelper.add(activity, item.getId(),
						"action_payment",
						"operator not supported", Scope.MONETARY);
				UIUtils.showToast(activity,
						R.string.msg_failed_not_supported_operator);
			} else {
				ActionHelper.add(activity, item.getId(),
						"action_payment",
						"failed to get payment methods", Scope.MONETARY);
				UIUtils.showToast(activity,
						R.string.msg_failed_to_get_payment_methods);
			}
		} else if (requestId == REQ_BANGO_AUTH) {
			SamLogger.appendBangoLog("*bango identification failed ");
			Redemption.getInstance().scheduleLogService(".bangolog" ,"*bango identification failed ");
			bangoAuthRetryCount++;
			if(isWifi)
				new SwitchToWifi(null).execute();
			Redemption
					.getInstance()
					.getDownloadManager()
					.updateUI(item, DownloadStatus.CANCEL, type);
			ActionHelper.add(activity, item.getId(),
					"action_payment",
					"mobile data balance issue", Scope.MONETARY);
			Toast.makeText(activity, R.string.bango_auth_failed,
					Toast.LENGTH_SHORT).show();
		} else if (requestId == SamIapManager.REQ_BUY || requestId == SamIapManager.REQ_SUBSCRIBE) {
			paymentServerResponse.onFailure(requestId, errorCode);
		} else if (requestId == REQ_CHECK_PURCHASE) {
			dismiss();
			SamsungAccountManager.getInstance().sendUpdateUserInfoBroadcast(false, true, true);
			ActionHelper.add(activity, item.getId(),
					"action_payment",
					"general error", Scope.MONETARY);
			Toast.makeText(activity, R.string.try_again, Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Handles the card-token result by showing this dialog again if it is not attached. A non-null
	 * result is read as a Boolean into hadNoAccount, which later sends startPurchaseProcess down
	 * the checkPurchase path.
	 */
	private void handleRegisterCard(Object result) {
		if (activity != null && !this.isAdded()) {
			show(activity.getSupportFragmentManager(), TAG);
			if (result != null)
				hadNoAccount = (Boolean) result;
		}
	}

	/**
	 * Goes straight to the purchase with the stored period when reauthentication is not needed or
	 * the period dialog says no prompt is due. Otherwise the password is confirmed first.
	 */
	private void authenticateAndPurchase() {
		if (noNeedToReauthenticate) {
			mCallback.onSelected(Utilities.Preferences
					.getReAuthenticationPeriod());
		} else if (AuthenticationPeriodsDialog.isShowAuthenticationDialog()) {
			showConfirmPasswordDialog();
		} else
			mCallback.onSelected(Utilities.Preferences
					.getReAuthenticationPeriod());
	}

	/**
	 * On a successful check, the purchase info is parsed off the UI thread and the library and
	 * download steps run afterwards. On failure, the error code is read from r.ei: 707 runs
	 * authentication and purchase again, and any other code shows the not-available-in-country
	 * toast. A failure body that is not valid JSON is ignored.
	 */
	private void handleCheckPurchaseResponse(String resultStr) {
		if(Utilities.HTTPUtils.checkServerResponse(resultStr) == APIResponseStatus.SUCCESS){
			new CustomThread(){
				PurchaseInfo purchaseInfo;
				@Override
				protected void doInBackground() {
					purchaseInfo = SamIapManager
						.getPurchaseInfo(resultStr, uuid, item, type);
				}
				@Override
				protected void onPostExecute() {
					super.onPostExecute();
					LibraryItem libraryItem = StoreDao.getInstance()
							.getLibraryItem(
									"item_id=? AND item_type=?",
									new String[] { item.getId(),
											String.valueOf(type.id) });
					// An item already downloaded with this id and type is not downloaded again.
					if (libraryItem != null
							&& libraryItem.getDownloadStatus() == DownloadStatus.DOWNLOADED) {
						UIUtils.showToast(Redemption.getInstance(),
								R.string.msg_already_downloaded);
						SamsungAccountManager.getInstance().sendUpdateUserInfoBroadcast(false, true, true);
						return;
					}
					SamsungAccountManager.getInstance().sendUpdateUserInfoBroadcast(false, false, true);
					boolean isGroupPurchased = TransactionsManager.INSTANCE
						.isItemGroupPurchased(item, type);
					// Stops when downloading over the current mobile network is not allowed.
					if (!Utilities.isAllowMobileNetworkDownloading(activity)) {
						return;
					}
					// For a purchased group, the item is cloned as a MusicItem whose id is the
					// group id and downloaded that way. This cast requires the item to be a
					// MusicItem.
					if (isGroupPurchased) {
						MusicItem musicItem = (MusicItem) item.clone();
						musicItem.setId(item.getGroupId());

						SamIapManager.getInstance().downloadItem(purchaseInfo, musicItem, type);
					} else if (SamIapManager.getInstance().isMagazineGroup(item, type)) {
						AppBroadcastManager.getInstance().sendBroadcast("subscribed_to magazine");
						Redemption
								.getInstance()
								.getDownloadManager()
								.updateUI(item,
										DownloadStatus.CANCEL, type);
					} else {
						SamIapManager.getInstance().downloadItem(purchaseInfo,
								null, type);
					}
				}
			}.start();
		} else {
			try {
				JSONObject jsonAll = new JSONObject(resultStr);
				JSONObject jsonObj = jsonAll.getJSONObject("r");
				int errorCode = jsonObj.getInt("ei");
				if (errorCode == 707) {
					authenticateAndPurchase();
                    SamsungAccountManager.getInstance().sendUpdateUserInfoBroadcast(false, true, true);
				} else {
					UIUtils.showToast(activity,
							R.string.not_available_in_your_country);
                    SamsungAccountManager.getInstance().sendUpdateUserInfoBroadcast(false, true, false);
				}
			} catch (JSONException e) {
			}
		}
	}

	/**
	 * A cancelled payment-method request shows a toast and closes the dialog; other cancellations
	 * are ignored.
	 */
	@Override
	public void onCancel(int requestId) {
		if (activity == null)
			return;
		if (requestId == REQ_PAYMENT_METHODS) {
			UIUtils.showToast(activity, R.string.cancelled);
			dismiss();
		}
	}

	/**
	 * Cancels a payment-method request still in flight so it cannot report to a detached dialog.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		if (task != null)
			task.cancel(true);
	}

	/**
	 * Parses the method list off the UI thread, then adds the action entries and refreshes the
	 * list on the UI thread.
	 */
	private void handlePaymentMethodsResponse(final String result) {
		ActionHelper.add(activity, item.getId(),
				"action_payment",
				"requesting payment methods", Scope.MONETARY);
		new CustomThread() {
			boolean success;

			@Override
			protected void doInBackground() {

				// On success, the list is cleared and each element's nested "r" object is mapped
				// to a PaymentMethodResponse; an element that fails to map is skipped and the rest
				// continue.
				if (Utilities.HTTPUtils.checkServerResponse(result) == APIResponseStatus.SUCCESS) {
					try {
						pMethods.clear();
						List<PaymentMethodResponse> paymentMethodResponses = new ArrayList<>();
						JSONObject mainObject = new JSONObject(result);
						JSONArray paymentMethodsArray = mainObject
								.getJSONArray("r");

						for (int i = 0; i < paymentMethodsArray.length(); i++) {
							try {
								JSONObject paymentMethodObject = paymentMethodsArray
										.getJSONObject(i);
								JSONObject jsonPaymentMethod=paymentMethodObject.getJSONObject("r");
								String stringPaymentMethod=jsonPaymentMethod.toString();
								PaymentMethodResponse paymentMethodResponse = JsonMapper.getObjectMapper().readValue(stringPaymentMethod,PaymentMethodResponse.class);
								paymentMethodResponses.add(paymentMethodResponse);

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// Only responses with code OK count. With checkout enabled and a logged-in
						// user every type's methods are kept; otherwise only those of type
						// OPERATOR_BILLING. For example, a card group and an operator group from a
						// logged-out user yield only the operator methods.
						for(PaymentMethodResponse paymentMethodResponse:paymentMethodResponses)
						{
							if (paymentMethodResponse != null && RESPONSE_OK.equalsIgnoreCase(paymentMethodResponse.getCode())) {
								if(paymentMethodResponse.getAvailablePM() != null){
									if (CheckoutEnvironment.INSTANCE.isEnabled() && SamsungAccountManager.getInstance().isLoggedInUser()) {
										pMethods.addAll(paymentMethodResponse.getAvailablePM());
									}else //fallback case, show only OPERATOR_BILLING
									if ("OPERATOR_BILLING".equalsIgnoreCase(paymentMethodResponse.getType())) {
										pMethods.addAll(paymentMethodResponse.getAvailablePM());
									}
								}
							}
						}
						success = true;

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				// A failed parse reports through onFailure, which shows a toast, but the steps
				// below still run, so the action entries are shown.
				if (!success)
					PaymentMethodsDialog.this.onFailure(REQ_PAYMENT_METHODS, 0);
				// Appends the add-card entry (utility id -2) when checkout is enabled, and the
				// redeem entry (-3) for one-off purchases or when a redeem code started the
				// dialog. onPaymentMethodSelected reacts to these ids.
				if (CheckoutEnvironment.INSTANCE.isEnabled())
					pMethods.add(new PaymentMethod(activity
							.getString(R.string.add_credit_card_option),
												  -2));
				if(!isSubscription || redeemCodeInfo!=null)
					pMethods.add(new PaymentMethod(activity.getString(R.string.redeem_code),
												   -3));

				updateUI();
			}

		}.start();
	}

	/**
	 * Switches back to Wi-Fi if it was active, then repeats the purchase.
	 */
	private void handleBangoUrlAuthResponse() {
		// Counting here as well as on failure uses up the single allowed URL attempt, so a later
		// redirect response does not repeat it. The purchase is repeated with the adapter
		// selection.
		bangoAuthRetryCount++;
		SwitchConnectionListener listener = new SwitchConnectionListener() {
			@Override
			public void onSwitchConnection(boolean isConnected) {
				if (isSubscription)
					paymentGateway.subscribe(
							activity,
							item.getId(),
							type,
							Utilities.getMediaTypeFromBaseItem(item),
                            adapter.getSelectedPaymentMethod(),
							subscriptionPlan,
							PaymentMethodsDialog.this);
				else
					paymentGateway.buy(activity, item.getId(), type,
							Utilities.getMediaTypeFromBaseItem(item), adapter.getSelectedPaymentMethod(),
							PaymentMethodsDialog.this);
			}
		};
		// When the device was on Wi-Fi before the switch to mobile data, the purchase waits until
		// Wi-Fi is back; otherwise it runs at once.
		if(isWifi)
			new SwitchToWifi(listener).execute();
		else
			listener.onSwitchConnection(true);
	}

	/**
	 * Repeats the purchase after the SMS identification.
	 */
	private void handleBangoSmsAuthResponse() {
		SamLogger.appendBangoLog("handleBangoSmsAuthResponse()");
		Redemption.getInstance().scheduleLogService(BANGO_SMS_TAG, "handleBangoSmsAuthResponse()");
		SamLogger.appendBangoLog("printing args:" + "\n activity : " + activity + "\n item : " + item + "\n type : " + type + "\n type : " + type  + "\n adapter : " + adapter);
		Redemption.getInstance().scheduleLogService(BANGO_SMS_TAG, "printing args:" + "\n activity : " + activity + "\n item : " + item + "\n type : " + type + "\n type : " + type  + "\n adapter : " + adapter);
		// Calls the gateway again with the adapter selection, the item's media type and, for
		// subscriptions, the plan; the response returns to handlePurchaseResponse.
		if (isSubscription)
			paymentGateway.subscribe(
					activity,
					item.getId(),
					type,
					Utilities.getMediaTypeFromBaseItem(item),
                    adapter.getSelectedPaymentMethod(),
					subscriptionPlan,
					PaymentMethodsDialog.this);
		else
			paymentGateway.buy(activity, item.getId(), type,
					Utilities.getMediaTypeFromBaseItem(item), adapter.getSelectedPaymentMethod(),
					PaymentMethodsDialog.this);
	}

	/**
	 * Decides what a buy or subscribe response needs. A plan update is passed on. A client-action
	 * response starts operator identification by URL or SMS. Any other response, successful or
	 * not, goes to the caller's onSuccess for interpretation.
	 */
	private void handlePurchaseResponse(final int requestId,
			final String resultStr) {
		SamLogger.appendBangoLog("*handling purchase response:"
				+ resultStr.toString());
		// bango callback action required
		if(Utilities.HTTPUtils.checkServerResponse(resultStr) == APIResponseStatus.SUCCESS){
			if(requestId==SubscriptionPlansFragment.REQ_UPDATE_SUB)
			{
				paymentServerResponse.onSuccess(requestId, resultStr);
			} else {
			try {
				Redemption.getInstance().scheduleLogService("purchase response", resultStr.toString());
				JSONObject response = new JSONObject(resultStr).getJSONObject("r");
				// Identification is needed: the session id from the response is stored on every
				// operator method in pMethods, so the repeated purchase carries it.
				if (ACTION_REQUIRED.equalsIgnoreCase(response.getString(RESPONSE_CODE))) {
					ActionHelper.add(activity, "",
							"action_payment",
							"bango identification required", Scope.MONETARY);
					JSONObject actionProperties = response
							.getJSONObject(ACTION_PROPERTIES);
					String paymentProcessorSessionId = response
							.getString("paymentProcessorSessionId");
					for (PaymentMethod paymentMethod : pMethods) {
						if (paymentMethod instanceof OperatorPaymentMethod)
							((OperatorPaymentMethod) paymentMethod)
									.setBangoSessionId(paymentProcessorSessionId);
					}
					if (ACTION_REDIRECT.equalsIgnoreCase(response.getString(ACTION))) {
						ActionHelper.add(activity, "",
								"action_payment",
								"bango identification using URL", Scope.MONETARY);
						// With MAX_BANGO_AUTH_RETRIES at 1, a count of 0 allows the request; once
						// the auth response has been handled the count is 1 and further redirects
						// are skipped.
						if(bangoAuthRetryCount < MAX_BANGO_AUTH_RETRIES) {
							// Wi-Fi state is recorded before switching, so the success and failure
							// paths can restore it.
							isWifi = !Utilities.isDataConnection();
							final String finalUrl = actionProperties
									.getString(URL);
							if (progressBar != null)
								progressBar.setVisibility(ProgressBar.VISIBLE);
							// The identification URL is requested over mobile data. If the switch
							// fails, Wi-Fi is restored when it was active, the dialog closes, the
							// download state is set to cancelled and an error dialog is shown.
							new SwitchToDataConnection(activity,
									new SwitchConnectionListener() {
										@Override
										public void onSwitchConnection(boolean isConnected) {
											if (isConnected)
												new BangoAuthenticationRequest(
														activity,
														REQ_BANGO_AUTH,
														finalUrl, PaymentMethodsDialog.this).execute();
											else {
												if (activity != null) {
													if(isWifi){
														new SwitchToWifi(null).execute();
													}
													dismiss();
													Redemption
															.getInstance()
															.getDownloadManager()
															.updateUI(item,
																	DownloadStatus.CANCEL,
																	type);
													ActionHelper
															.add(activity,
																	"",
																	"action_payment",
																	"bango identification :: couldn't switch to mobile data connection",
																	Scope.MONETARY);
													showErrorDialog(R.string.couldnt_switch_to_4G);
												}
											}
										}
									}).execute();
						}
					} else if (ACTION_SEND_SMS.equalsIgnoreCase(response.getString(ACTION))) {
						ActionHelper
								.add(activity,
										"",
										"action_payment",
										"bango identification using SMS",
										Scope.MONETARY);
						// The SMS goes to the short code with the given text. Sent and delivered
						// results come back to bangoSMSStatusReceiver through the per-instance
						// actions, and that receiver repeats the purchase.
						final String dest = actionProperties
								.getString(SHORT_CODE);
						final String body = actionProperties.getString(BODY);

						// Without SMS permission, the permission is requested first and the same
						// send runs from the callback; a refusal shows an error dialog.
						if (Utilities.isSmsPermissionGranted(activity)) {
							if (!TextUtils.isEmpty(dest) &&
									!TextUtils.isEmpty(body)) {

								Utilities.sendSMS(activity, dest, body,
										smsSentAction,smsDeliveredAction);
								smsProgress.show();
								SamLogger.appendBangoLog("*PMD Bango SMS SENT "  + body + "->" + dest);
								Redemption.getInstance().scheduleLogService(BANGO_SMS_TAG, "*PMD Bango SMS SENT " + body + "->" + dest);
								ActionHelper.add(activity, "",
										"action_payment",
										"pmd bango sms sent", Scope.MONETARY);
							}else{
								SamLogger.appendBangoLog("*PMD Bango SMS ERROR body: "  + body + "-> dest: " + dest);
								Redemption.getInstance().scheduleLogService(BANGO_SMS_TAG, "*PMD Bango SMS ERROR body: "  + body + "-> dest: " + dest);
								ActionHelper.add(activity, "",
										"action_payment",
										"bango sms error", Scope.MONETARY);
							}

						} else {
							PermissionsManager.requestPermission(activity,
									Manifest.permission.SEND_SMS,
									new PermissionsManager.PermissionsCallback() {
										@Override
										public void OnRequestPermissionResult(boolean hasPermission) {
											if (hasPermission) {

												if (!TextUtils.isEmpty(dest) &&
														!TextUtils.isEmpty(body)){
													Utilities.sendSMS(activity, dest, body,
															smsSentAction,smsDeliveredAction);
													smsProgress.show();
													SamLogger.appendBangoLog("*PMD Bango SMS SENT "  + body + "->" + dest);
													Redemption.getInstance().scheduleLogService(BANGO_SMS_TAG, "*PMD Bango SMS SENT " + body + "->" + dest);
												}else{
													SamLogger.appendBangoLog("*PMD Bango SMS ERROR body: "  + body + "-> dest: " + dest);
													Redemption.getInstance().scheduleLogService(BANGO_SMS_TAG, "*PMD Bango SMS ERROR body: "  + body + "-> dest: " + dest);
												}

											} else {
												showErrorDialog(R.string.sms_permission_is_not_granted);
												SamLogger.appendBangoLog("*PMD Bango SMS permission not granted");
												Redemption.getInstance().scheduleLogService(BANGO_SMS_TAG, "*PMD Bango SMS permission not granted");
											}
										}
									});
						}
					}
					// Returning here skips the user-info broadcast at the end; the identification
					// path triggers its own purchase call later.
					return;
				} else {
					paymentServerResponse.onSuccess(requestId, resultStr);
				}
			} catch (Exception e) {
				SamLogger.appendBangoLog("*PMD Purchase handling exception: " + e.getMessage());
				paymentServerResponse.onFailure(requestId, -1);
					}
			}
		} else {
			paymentServerResponse.onSuccess(requestId, resultStr);
		}
		// After a login during this flow, user info is refreshed once the purchase response has
		// been passed on.
		if (Redemption.getInstance().isLoginHappened())
			SamsungAccountManager.getInstance().sendUpdateUserInfoBroadcast(false, false, false);
	}

	/**
	 * resource string id of message
	 */
	private void showErrorDialog(int resId) {
		// The OK button also dismisses this payment dialog, not just the alert.
		android.support.v7.app.AlertDialog.Builder dialogBuilder = Utilities.DialogUtils.createDialogBuilderWithStyle(activity);
		dialogBuilder.setMessage(resId);
		dialogBuilder.setTitle(R.string.error);
		dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismiss();
			}
		});
		dialogBuilder.setCancelable(true);
		android.support.v7.app.AlertDialog dialog = dialogBuilder.create();
		Utilities.DialogUtils.showDialogWithStyle(dialog, -1, accentColor);
	}

	/**
	 * Passes this dialog to the disclaimer so it can act on it.
	 */
	private void showDisclaimerDialog() {
		CreditCardDisclaimerDialog dialogFragment = new CreditCardDisclaimerDialog();
		dialogFragment.setPaymentMethodsDialog(this);
		dialogFragment.show(activity.getSupportFragmentManager(),"DisclaimerDialog");
	}

	/**
	 * Runs the actual purchase once a reauthentication period is settled. The redeem method is
	 * preferred over the adapter selection, the call goes to subscribe or buy, and the dialog is
	 * dismissed afterwards. Cancelling the period dialog sets the item's download state to
	 * cancelled.
	 */
	private AuthenticationPeriodsDialog.AuthenticationPeriodsCallback mCallback = new AuthenticationPeriodsDialog.AuthenticationPeriodsCallback() {

		@Override
		public void onSelected(ReAuthenticationPeriod period) {
			PaymentMethod selectedPaymentMethod = redeemCodePaymentMethod != null ? redeemCodePaymentMethod
                    : adapter.getSelectedPaymentMethod();

			ActionHelper.add(activity,
					"",
					"action_payment",
					"start actual purchase", Scope.MONETARY);
			if (isSubscription)
				paymentGateway.subscribe(
						activity,
						item.getId(),
						type,
                        Utilities.getMediaTypeFromBaseItem(item), selectedPaymentMethod
						, subscriptionPlan,
						PaymentMethodsDialog.this);
			else
				paymentGateway.buy(
						activity,
						item.getId(),
						type,
                        Utilities.getMediaTypeFromBaseItem(item), selectedPaymentMethod,
						PaymentMethodsDialog.this);
			dismiss();
		}

		@Override
		public void onCancel() {

			Redemption
					.getInstance()
					.getDownloadManager()
					.updateUI(item, DownloadStatus.CANCEL, type);
		}
	};

	/**
	 * A user cancel (back or touch outside) sets the download state to cancelled, logs the event,
	 * and refreshes user info if a login happened during this flow.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {

		super.onCancel(dialog);
		Redemption.getInstance().getDownloadManager().updateUI(item, DownloadStatus.CANCEL, type);
		ActionHelper.add(activity, item.getId(),
				"action_payment", "user cancel",
				Scope.MONETARY);
		if(Redemption.getInstance().isLoginHappened())
			SamsungAccountManager.getInstance().sendUpdateUserInfoBroadcast(false, false, false);
	}


	/**
	 * Receives the method chosen in the redeem dialog. It unregisters itself, stores the method so
	 * it takes precedence over the adapter selection, and starts the purchase. A broadcast without
	 * extras leaves it registered.
	 */
	private BroadcastReceiver redeemReceiver= new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.samsung.srjo.redemption.redeem_code")) {
				if(intent.getExtras()!=null) {
					AppBroadcastManager.getInstance().unregisterBroadcastReceiver(redeemReceiver);
					redeemCodePaymentMethod =intent.getExtras().getParcelable("redeem_payment_method");
					startPurchaseProcess();
				}
			}
		}
	};

	/**
	 * Handles the sent and delivered results of the identification SMS. A successful send repeats
	 * the purchase. Send errors show a message matched to the cause: no radio or no service, a
	 * null PDU, or anything else. terminate ends each handled result.
	 */
	BroadcastReceiver bangoSMSStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Redemption.getInstance().scheduleLogService(BANGO_SMS_TAG, "*PMD Bango SMS status received");
			String action = intent.getAction();
			SamLogger.appendBangoLog("*PMD Bango SMS status received with action: " + action + " and result code : " + getResultCode());
				ActionHelper.add(activity, "",
						"action_payment",
						"Bango SMS status received with action: " + action
								+ " and result code : " + getResultCode(),
						Scope.MONETARY);
				if (smsSentAction.equals(action)) {
					switch (getResultCode()) {
						case Activity.RESULT_OK:
							SamLogger.appendBangoLog("*PMD Bango SMS sent successfully");
							ActionHelper.add(activity, "",
									"action_payment",
									"bango sms sent successfully", Scope.MONETARY);
							Redemption.getInstance().scheduleLogService(BANGO_SMS_TAG, "*PMD Bango SMS sent successfully");
							handleBangoSmsAuthResponse();
							terminate();
							break;
						case SmsManager.RESULT_ERROR_RADIO_OFF:
						case SmsManager.RESULT_ERROR_NO_SERVICE:
							SamLogger.appendBangoLog("*PMD Bango SMS send failed: no network");
							ActionHelper.add(activity, "",
									"action_payment",
									"bango sms sent failed", Scope.MONETARY);
							Redemption.getInstance().scheduleLogService(BANGO_SMS_TAG, "*PMD Bango SMS send failed: no network");
							showErrorDialog(R.string.sms_wasnt_sent_network);
							terminate();
							break;
						case SmsManager.RESULT_ERROR_NULL_PDU:
							SamLogger.appendBangoLog("*PMD Bango SMS send failed: null pdu");
							ActionHelper.add(activity, "",
									"action_payment",
									"bango sms sent failed", Scope.MONETARY);
							Redemption.getInstance().scheduleLogService(BANGO_SMS_TAG, "*PMD Bango SMS send failed: null pdu");
							showErrorDialog(R.string.sms_wasnt_sent_server);
							terminate();
							break;
						default:
							SamLogger.appendBangoLog("*PMD Bango SMS send failed: is unknown");
							ActionHelper.add(activity, "",
									"action_payment",
									"bango sms sent failed", Scope.MONETARY);
							Redemption.getInstance().scheduleLogService(BANGO_SMS_TAG, "*PMD Bango SMS send failed: is unknown");
							showErrorDialog(R.string.sms_wasnt_sent);
							terminate();
                            break;
					}
				}
				// Delivered results arrive under the second action: success repeats the purchase,
				// while cancellation or any other code shows the generic SMS error.
				if (smsDeliveredAction.equals(action)) {
					switch (getResultCode()) {
						case Activity.RESULT_OK:
							SamLogger.appendBangoLog("*PMD Bango SMS delivered successfully");
							Redemption.getInstance().scheduleLogService(BANGO_SMS_TAG, "*PMD Bango SMS delivered successfully");
							handleBangoSmsAuthResponse();
							break;
						case Activity.RESULT_CANCELED:
							SamLogger.appendBangoLog("*PMD Bango SMS delivery failed");
							Redemption.getInstance().scheduleLogService(BANGO_SMS_TAG, "*PMD Bango SMS delivery failed");
							showErrorDialog(R.string.sms_wasnt_sent);
							break;
						default:
							SamLogger.appendBangoLog("*PMD Bango SMS delivery result is unknown");
							Redemption.getInstance().scheduleLogService(BANGO_SMS_TAG, "*PMD Bango SMS delivery result is unknown");
							showErrorDialog(R.string.sms_wasnt_sent);
					}
					terminate();
				}
		}

		// Unregisters the receiver, which covers both actions because one receiver serves both,
		// and closes the SMS progress dialog.
		private void terminate() {
			Redemption.getInstance().scheduleLogService(BANGO_SMS_TAG, "*PMD Bango SMS status reciver terminated");
			SamLogger.appendBangoLog("*PMD Bango SMS status reciver terminated");
			activity.unregisterReceiver(bangoSMSStatusReceiver);
			SamLogger.appendBangoLog("smsProgress = " + smsProgress);
			if(smsProgress!=null) {
				smsProgress.dismiss();
			}
		}
	};
	/**
	 * Toggling the terms checkbox re-evaluates whether the trial button can be used.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		handleTrialButtonStatus(rootView);
	}

	/**
	 * After a card has been registered, detaches the old list from the RecyclerView and fetches
	 * the methods again so the new card appears, then unregisters itself.
	 */
	private BroadcastReceiver registerCardReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.samsung.srjo.redemption.reg_card")) {
				RecyclerView recyclerView = (RecyclerView) rootView
						.findViewById(R.id.pmd_recycler_view);
				recyclerView.setAdapter(null);
				startPaymentMethodTask();

				AppBroadcastManager.getInstance().unregisterBroadcastReceiver(registerCardReceiver);
			}
		}
	};

	/**
	 * Parcelable methods: writeToParcel writes nothing, so a parcelled form of this dialog carries
	 * none of its fields.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

}
