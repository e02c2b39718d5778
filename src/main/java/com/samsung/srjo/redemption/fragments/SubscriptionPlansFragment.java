/*
 * Shows the user's subscription for one content item: the active plan, the other plans they can
 * switch to, and a redeem-code entry. On start it loads the subscription info from the server, or
 * reuses a copy kept in the fragment arguments, and rebuilds both plan containers from it. Cancel,
 * reactivate and update requests all act on the first transaction passed to newInstance. Their
 * results come back through onSuccess or onFailure, keyed by request code, and a success reloads
 * the data. Plan changes also travel through local broadcasts: the confirm dialog and the
 * redeem-code flow send actions that mUpdateSubReceiver turns into update requests.
 */
package com.samsung.srjo.redemption.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.BaseActivity;
import com.samsung.srjo.redemption.activities.UserProfileActivity;
import com.samsung.srjo.redemption.dao.StoreDao;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.enums.SubscriptionPeriodType;
import com.samsung.srjo.redemption.enums.SubscriptionType;
import com.samsung.srjo.redemption.iap.dialogs.PaymentMethodsDialog;
import com.samsung.srjo.redemption.iap.http.CancelSubscriptionRequest;
import com.samsung.srjo.redemption.iap.http.ReactivateSubscriptionRequest;
import com.samsung.srjo.redemption.iap.http.UpdateSubscriptionRequest;
import com.samsung.srjo.redemption.iap.http.UpdateSubscriptionUsingRedeemCodeRequest;
import com.samsung.srjo.redemption.iap.interfaces.OnServerResponse;
import com.samsung.srjo.redemption.iap.interfaces.PaymentGateway;
import com.samsung.srjo.redemption.iap.model.PaymentMethod;
import com.samsung.srjo.redemption.iap.model.RedeemCodePaymentMethod;
import com.samsung.srjo.redemption.iap.model.SubscriptionTransaction;
import com.samsung.srjo.redemption.model.APIResponseStatus;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.ErrorType;
import com.samsung.srjo.redemption.model.ResponseData;
import com.samsung.srjo.redemption.model.SubscriptionPlan;
import com.samsung.srjo.redemption.model.UserSubscriptionInfo;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.CustomThread;
import com.samsung.srjo.redemption.utilities.FragmentHelper;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.SubscriptionManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.http.HttpRequest;
import com.samsung.srjo.redemption.utilities.http.HttpTask;
import com.samsung.srjo.redemption.utilities.ui.DrawableManager;
import com.samsung.srjo.redemption.utilities.ui.IdGenerator;
import com.samsung.srjo.redemption.utilities.ui.TintDrawable;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the OnServerResponse listener for every subscription request it starts, so the request
 * callbacks land back in onSuccess and onFailure.
 */
public class SubscriptionPlansFragment extends BaseFragment implements OnServerResponse {
    public static final String TAG = "SubscriptionPlansFragment";

    /**
     * Request codes passed to each request and compared in onSuccess and onFailure to tell which
     * call finished.
     */
    public static final int REQ_UPDATE_SUB = IdGenerator.next();
    private static final int REQ_CANCEL_SUB = IdGenerator.next();
    private static final int REQ_REACTIVATE_SUB = IdGenerator.next();

    /**
     * Argument keys: 1 holds the item, 2 the transaction list, 3 the last loaded subscription info
     * saved across recreation.
     */
    private static final String ITEM_EXTRA_1 = "item_extra_1";
    private static final String ITEM_EXTRA_2 = "item_extra_2";
    private static final String ITEM_EXTRA_3 = "item_extra_3";

    private FragmentHelper mFragmentHelper;
    private BaseItem mItem;
    private View contentView;
    private List<SubscriptionTransaction> mTransactions;
    private HttpTask mSubscriptionPlansTask;
    private UserSubscriptionInfo subscriptionInfo;
    private BaseActivity mActivity;
    private TextView text1;
    private TextView text2;
    private TextView renewalInfo1;
    private TextView activePlanDescription;
    private ViewGroup activePlanContainer;
    private ViewGroup otherPlansContainer;
    /**
     * First entry of mTransactions, set in onActivityCreated; cancel, reactivate and both update
     * paths send this transaction.
     */
    SubscriptionTransaction transaction;

    /**
     * Resolved color values, read once in onCreate and reused by every view builder below.
     */
    int textColor87;
    int textColor54;
    int accentColor;
    int defaultColor38;
    Drawable redeemImg;

    /**
     * Static, so it outlives a recreated fragment; onActivityCreated dismisses and clears any
     * dialog left from an earlier instance.
     */
    private static android.support.v7.app.AlertDialog cancelDialog;

    /**
     * Packs the item and transactions into arguments so they are restored with the fragment.
     */
    public static SubscriptionPlansFragment newInstance(BaseItem item, List<SubscriptionTransaction> transactions) {
        Bundle args = new Bundle();
        args.putParcelable(ITEM_EXTRA_1, item);
        // putParcelableArrayList needs an ArrayList, so any List is copied into one; a null list
        // stays null.
        args.putParcelableArrayList(ITEM_EXTRA_2, transactions == null ? null : new ArrayList<>(transactions));
        SubscriptionPlansFragment subscriptionPlansFragment = new SubscriptionPlansFragment();
        subscriptionPlansFragment.setArguments(args);
        return subscriptionPlansFragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes into the arguments bundle rather than outState, so onCreate reads it back with
        // the other arguments and startTask can skip the network load if plans are present.
        getArguments().putParcelable(ITEM_EXTRA_3, subscriptionInfo == null ? null : subscriptionInfo);
    }

    /**
     * Reads arguments and colors before any view exists, and starts listening for update_sub so
     * the confirm dialog can trigger an update.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (BaseActivity) getActivity();

        if (getActivity() instanceof UserProfileActivity) ((UserProfileActivity) getActivity()).showActionBar();
        setHasOptionsMenu(true);

        mItem = getArguments().getParcelable(ITEM_EXTRA_1);
        mTransactions = getArguments().getParcelableArrayList(ITEM_EXTRA_2);

        // Null on a first launch; after recreation holds the info saved in onSaveInstanceState.
        subscriptionInfo = getArguments().getParcelable(ITEM_EXTRA_3);

        textColor87 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A87, StoreType.MAIN);
        textColor54 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A54, StoreType.MAIN);
        accentColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, StoreType.MAIN);
        defaultColor38 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A38, StoreType.MAIN);
        redeemImg = new TintDrawable.Builder(R.drawable.ic_redeem_black)
                .color(accentColor)
                .build();

        // Matches the unregister in onDestroy, so the receiver lives as long as the fragment
        // instance.
        AppBroadcastManager.getInstance().registerReceiver(mUpdateSubReceiver, "com.samsung.srjo.redemption.update_sub");
    }

    /**
     * Binds the views and applies colors; data is filled later by handleOnGetData once startTask
     * has info.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fr_subscription_plans, container, false);
        // Dismiss any active action mode
        AppBroadcastManager.getInstance().sendBroadcast("dismiss_action");
        text1 = (TextView) contentView.findViewById(R.id.text1);
        text2 = (TextView) contentView.findViewById(R.id.text2);
        renewalInfo1 = (TextView) contentView.findViewById(R.id.txt_renewal_info1);
        // Hidden until setupActivePlanViews finds a non-empty comment.
        renewalInfo1.setVisibility(View.GONE);
        activePlanDescription = (TextView) contentView.findViewById(R.id.activePlanDescription);
        activePlanContainer = (ViewGroup) contentView.findViewById(R.id.activePlanContainer);
        otherPlansContainer = (ViewGroup) contentView.findViewById(R.id.otherPlansContainer);
        handleViewsColors();
        return contentView;
    }

    /**
     * Runs after the views exist, so startTask's listener and handleOnGetData can use
     * mFragmentHelper and the bound views.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        transaction = mTransactions.get(0);
        if (mActivity.getSupportActionBar() != null) {
            mActivity.getSupportActionBar().setTitle(mItem.getTitle());
        }
        // Must be built before startTask, whose onPreExecute shows the loading fragment through
        // it.
        mFragmentHelper = new FragmentHelper(fragmentManager, R.id.items_container);

        handleLayoutChange();
        // A cancel or reactivate dialog shown by an earlier instance would still point at that
        // instance's listener, so it is closed here.
        if (cancelDialog != null) {
            cancelDialog.dismiss();
            cancelDialog = null;
        }
        // false lets cached plans from the arguments be reused; a fetch happens only when none are
        // held.
        startTask(false);
    }

    /**
     * On tablets the content margins are adjusted; rerun on configuration changes so rotation
     * keeps them right.
     */
    private void handleLayoutChange() {
        if (UIUtils.isTablet()) {
            UIUtils.modifyViewMargin(contentView);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        handleLayoutChange();
    }

    /**
     * Only the fragment-level texts; plan rows set their own colors as they are built.
     */
    private void handleViewsColors() {
        text1.setTextColor(textColor87);
        text2.setTextColor(textColor87);
        renewalInfo1.setTextColor(textColor54);
        activePlanDescription.setTextColor(textColor54);
    }

    /**
     * forceReload is true after a successful cancel, update or reactivate so the screen reflects
     * the server; otherwise a fetch runs only when subscriptionInfo is null or has no plans.
     */
    private void startTask(boolean forceReload) {
        if (forceReload || subscriptionInfo == null
                || subscriptionInfo.getPlans() == null || subscriptionInfo.getPlans().isEmpty()) {
            // Any earlier fetch is cancelled first, so only one listener can write
            // subscriptionInfo.
            CustomThread.cancelTask(mSubscriptionPlansTask);
            HttpTask.TaskListener<UserSubscriptionInfo> listener =
                    new HttpTask.TaskListener<UserSubscriptionInfo>() {

                        @Override
                        public void onPreExecute() {
                            mFragmentHelper.showLoadingFragment();
                            text2.setVisibility(View.GONE);
                            renewalInfo1.setVisibility(View.GONE);
                        }

                        // On success the fresh data replaces subscriptionInfo and is cached in
                        // StoreDao. On a network error the cached copy is used instead, and a
                        // toast appears only if no cache exists. On a null task subscriptionInfo
                        // keeps its prior value.
                        @Override
                        public void onPostExecute(ResponseData<String> task, UserSubscriptionInfo data) {
                            mFragmentHelper.removeLoadingFragment();

                            if (task != null) {
                                APIResponseStatus responseStatus = Utilities.HTTPUtils.checkServerResponse(task.result);
                                // Only a SUCCESS status replaces the held info; other statuses
                                // leave subscriptionInfo as it was.
                                if (responseStatus == APIResponseStatus.SUCCESS) {
                                    subscriptionInfo = data;
                                    StoreDao.getInstance().saveSubscriptionInfo(subscriptionInfo);
                                }

                                if (task.errorType == ErrorType.NETWORK) {
                                    subscriptionInfo = StoreDao.getInstance().getSubscriptionInfo();
                                    if (subscriptionInfo == null) {
                                        UIUtils.showToast(mActivity, R.string.no_network_connection_toast);
                                    }
                                } else if (task.errorType == ErrorType.GENERAL) {
                                    UIUtils.showToast(mActivity, R.string.download_failed_general);
                                }
                            }
                            // Called on every outcome; if no usable info resulted, handleOnGetData
                            // shows a toast and leaves the screen.
                            handleOnGetData();
                        }
                    };
            // The media type name fills the URL template; contentGroupId is added only when the
            // item has a non-empty id.
            String url = String.format(SamConstants.ServicesConstants.USER_SUBSCRIPTION_INFO_URL,
                    Utilities.getMediaTypeFromBaseItem(mItem).name());
            if (!TextUtils.isEmpty(mItem.getId())) {
                url += "&contentGroupId=" + mItem.getId();
            }
            HttpRequest request = new HttpRequest.Builder(url).headers(Utilities.HTTPUtils.generateDeviceInfoHeaders(mActivity)).build();

            // Keeps the running task so it can be cancelled on reload or in onDestroy.
            mSubscriptionPlansTask = new HttpTask.Builder().httpRequest(request)
                    .typeReference(new TypeReference<UserSubscriptionInfo>(){})
                    .listener(listener)
                    .execute();
        } else {
            handleOnGetData();
        }
    }

    /**
     * Leaves the screen when there is nothing to show: no info, no plans, or an active plan id of
     * -1. The toast tells apart no plans from no connection.
     */
    private void handleOnGetData() {
        if (subscriptionInfo == null
                || subscriptionInfo.getPlans() == null || subscriptionInfo.getPlans().isEmpty()
                || subscriptionInfo.getActivePlan() == -1) {
            if (Utilities.isConnected(getContext())) {
                UIUtils.showToast(mActivity, R.string.msg_no_sub_plans);
            } else {
                UIUtils.showToast(mActivity, R.string.no_network_connection_toast);
            }
            activity.onBackPressed();
            dismiss();
        } else {
            // Cleared before rebuilding so a reload does not stack duplicate rows.
            otherPlansContainer.removeAllViews();
            setupActivePlanViews(subscriptionInfo);
            // Other plans are listed only when the subscription is not canceled and there is at
            // least one plan besides the active one; for example two plans give one switch row
            // plus the redeem row.
            if (!isCanceled() && subscriptionInfo.getPlans().size() > 1) {
                text2.setVisibility(View.VISIBLE);
                setupOtherPlans(subscriptionInfo);
            } else {
                text2.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the card for the active plan: its period badge, plan text, start and end dates,
     * funding source, and a cancel or reactivate action. Nothing is shown if the active plan id
     * matches no plan.
     */
    private void setupActivePlanViews(final UserSubscriptionInfo subscriptionInfo) {
        if (subscriptionInfo == null) return;
        final int activePlanId = subscriptionInfo.getActivePlan();
        final SubscriptionPlan subscriptionPlan = subscriptionInfo.getPlanById(activePlanId);
        if (subscriptionPlan == null) return;

        activePlanContainer.removeAllViews();
        final View activePlanView = LayoutInflater.from(activity)
                .inflate(R.layout.active_subscription_plan_layout, activePlanContainer, false);
        // Tapping the active card offers to switch renewal back to it; this is ignored when it
        // already renews or the subscription is canceled.
        activePlanView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (subscriptionInfo.getRenewalPlan() == activePlanId) return;
                if (isCanceled()) return;

                UpdateToCurrentSubDialog dialogFragment = new UpdateToCurrentSubDialog();
                dialogFragment.show(fragmentManager, UpdateToCurrentSubDialog.TAG);
            }
        });

        TextView periodTV = (TextView) activePlanView.findViewById(R.id.periodTV);
        TextView textFixed1 = (TextView) activePlanView.findViewById(R.id.textFixed1);
        TextView textFixed2 = (TextView) activePlanView.findViewById(R.id.textFixed2);
        TextView textFixed3 = (TextView) activePlanView.findViewById(R.id.textFixed3);
        TextView textFixed4 = (TextView) activePlanView.findViewById(R.id.textFixed4);
        TextView textPlan = (TextView) activePlanView.findViewById(R.id.textPlan);
        TextView textStarted = (TextView) activePlanView.findViewById(R.id.textStarted);
        TextView textEnds = (TextView) activePlanView.findViewById(R.id.textEnds);
        TextView textFundedWith = (TextView) activePlanView.findViewById(R.id.textFundedWith);
        TextView textCancelSubscription = (TextView) activePlanView.findViewById(R.id.textCancelSubscription);
        View itemSeparator = activePlanView.findViewById(R.id.item_separator);

        periodTV.setTextColor(accentColor);
        textFixed1.setTextColor(textColor87);
        textFixed2.setTextColor(textColor87);
        textFixed3.setTextColor(textColor87);
        // The code allows this view to be absent from the inflated layout, so it is null-checked.
        if (textFixed4 != null) {
            textFixed4.setTextColor(textColor87);
        }
        textCancelSubscription.setTextColor(accentColor);
        textCancelSubscription.setBackground(UIUtils.getViewSelector(UIUtils.getCardSelectorColor()));
        textPlan.setTextColor(textColor54);
        textStarted.setTextColor(textColor54);
        textEnds.setTextColor(textColor54);

        itemSeparator.setBackgroundColor(UIUtils.getSelectorColor());
        Drawable drawable;
        // The plan that will renew gets an accent outline; a canceled subscription never shows it
        // on the active card.
        if (!isCanceled() && subscriptionInfo.getRenewalPlan() == subscriptionPlan.id) {
            drawable = new DrawableManager.Builder(0)
                    .fillColor(UIUtils.getSelectorColor())
                    .accentColor(accentColor)
                    .strokeWidth(1)
                    .corner(2)
                    .build();
        } else {
            drawable = new DrawableManager.Builder(0)
                    .fillColor(UIUtils.getSelectorColor())
                    .corner(2)
                    .build();
        }
        activePlanView.setBackground(drawable);

        periodTV.setBackgroundColor(UIUtils.getSelectorColor());
        // A multiplier of 1 shows just the localized period word; larger values show the number
        // over the plural period, e.g. 3 gives "3" above the period text for three.
        if (subscriptionPlan.multiplier == 1) {
            periodTV.setText(getSingularPeriodBoldText(subscriptionPlan.periodType));
        } else {
            String frequencyStr = NumberFormat.getInstance().format(subscriptionPlan.multiplier);
            String periodTypeStr = subscriptionPlan.periodType.period(subscriptionPlan.multiplier);
            periodTV.setText(getPeriodBoldText(frequencyStr, periodTypeStr));
        }
        textPlan.setText(subscriptionPlan.toString(getContext()));
        // A non-positive timestamp is treated as unknown and shows an empty string.
        textStarted.setText(subscriptionInfo.getStartDate() > 0 ? Utilities.StringFormatter.getFormattedDate(subscriptionInfo.getStartDate()) : "");
        textEnds.setText(subscriptionInfo.getEndDate() > 0 ? Utilities.StringFormatter.getFormattedDate(subscriptionInfo.getEndDate()) : "");
        if (!TextUtils.isEmpty(subscriptionInfo.getComment())) {
            // Turns literal backslash-n pairs in the server text into real line breaks.
            renewalInfo1.setText(subscriptionInfo.getComment().replace("\\n", "\n"));
        }
        textFundedWith.setText(subscriptionInfo.getFundedWith());

        // The same button cancels an active subscription or, when canceled, reactivates it, but
        // only for TRIAL or PAID types.
        textCancelSubscription.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isCanceled()) {
                    if (reactivationEnabled()) {
                        reactivateSubscription(transaction);
                    }
                } else {
                    cancelSubscription(transaction);
                }
            }
        });
        View cancelLayout = activePlanView.findViewById(R.id.cancel_layout);
        // The comment line is visible only while there is comment text.
        if (TextUtils.isEmpty(subscriptionInfo.getComment())) {
            renewalInfo1.setVisibility(View.GONE);
        } else {
            renewalInfo1.setVisibility(View.VISIBLE);
        }
        // A canceled subscription that cannot be reactivated hides the action row and its
        // separator entirely.
        if (isCanceled()) {
            if (reactivationEnabled()) {
                textCancelSubscription.setText(R.string.reactivate_subscription);
                itemSeparator.setVisibility(View.VISIBLE);
                cancelLayout.setVisibility(View.VISIBLE);
            } else {
                itemSeparator.setVisibility(View.GONE);
                cancelLayout.setVisibility(View.GONE);
            }
        } else {
            textCancelSubscription.setText(R.string.cancel_subscription);
            itemSeparator.setVisibility(View.VISIBLE);
            cancelLayout.setVisibility(View.VISIBLE);
        }

        activePlanContainer.addView(activePlanView);
    }

    /**
     * Asks for confirmation, then sends a cancel request whose result arrives in onSuccess under
     * REQ_CANCEL_SUB. The dialog is kept in the static field so a recreated fragment can dismiss
     * it.
     */
    private void cancelSubscription(final SubscriptionTransaction transaction) {
        cancelDialog = Utilities.getDialogThemedBuilder(activity)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.cancel_subscription_plan_confirmation)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stops before sending when offline.
                        if (!Utilities.isConnected(getContext(), true)) return;
                        // executeOnExecutor with THREAD_POOL_EXECUTOR runs the request in parallel
                        // instead of queuing it on AsyncTask's default serial executor.
                        new CancelSubscriptionRequest(getContext(), REQ_CANCEL_SUB, transaction, SubscriptionPlansFragment.this)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        // Called once per button, each with its own color.
        Utilities.DialogUtils.showDialogWithStyle(cancelDialog, DialogInterface.BUTTON_NEGATIVE, defaultColor38);
        Utilities.DialogUtils.showDialogWithStyle(cancelDialog, DialogInterface.BUTTON_POSITIVE, accentColor);
    }

    /**
     * Same flow as cancelSubscription, with a reactivate request reported under
     * REQ_REACTIVATE_SUB.
     */
    private void reactivateSubscription(final SubscriptionTransaction transaction) {
        cancelDialog = Utilities.getDialogThemedBuilder(activity)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.reactivate_subscription_plan_confirmation)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!Utilities.isConnected(getContext(), true)) return;
                        new ReactivateSubscriptionRequest(getContext(), REQ_REACTIVATE_SUB, transaction, SubscriptionPlansFragment.this)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        Utilities.DialogUtils.showDialogWithStyle(cancelDialog, DialogInterface.BUTTON_NEGATIVE, defaultColor38);
        Utilities.DialogUtils.showDialogWithStyle(cancelDialog, DialogInterface.BUTTON_POSITIVE, accentColor);
    }

    /**
     * Adds one row per plan other than the active one, then the redeem row. Tapping a row starts a
     * switch to that plan unless it is already the renewal plan.
     */
    private void setupOtherPlans(final UserSubscriptionInfo subscriptionInfo) {
        otherPlansContainer.removeAllViews();

        String separator = mActivity.getString(R.string.dialog_for_caption);
        int otherPlansViewsMargin = activity.getResources().getDimensionPixelSize(R.dimen.general_8_dp);

        int counter = 0;
        for (final SubscriptionPlan plan : subscriptionInfo.getPlans()) {
            // The active plan already has its own card above.
            if (plan.id == subscriptionInfo.getActivePlan()) continue;

            View plansView = LayoutInflater.from(activity)
                    .inflate(R.layout.list_item_subscription_plan_row, activePlanContainer, false);

            TextView periodTV = (TextView) plansView.findViewById(R.id.periodTV);
            TextView text1 = (TextView) plansView.findViewById(R.id.text1);

            periodTV.setTextColor(accentColor);
            text1.setTextColor(textColor87);
            Drawable drawable;
            // Outlines the plan that is set to renew next, which may differ from the active one.
            if (subscriptionInfo.getRenewalPlan() == plan.id) {
                drawable = new DrawableManager.Builder(0)
                        .fillColor(UIUtils.getSelectorColor())
                        .accentColor(accentColor)
                        .strokeWidth(1)
                        .corner(2)
                        .build();
            } else {
                drawable = new DrawableManager.Builder(0)
                        .fillColor(UIUtils.getSelectorColor())
                        .corner(2)
                        .build();
            }
            plansView.setBackground(drawable);

            periodTV.setBackgroundColor(UIUtils.getSelectorColor());

            String frequencyStr = NumberFormat.getInstance().format(plan.multiplier);
            String periodTypeStr = plan.periodType.period(plan.multiplier);
            String priceText = Utilities.getPriceText(plan.price, plan.currency);

            SpannableStringBuilder dialogCaption = new SpannableStringBuilder();
            SpannableString priceSS = new SpannableString(priceText);
            priceSS.setSpan(new StyleSpan(Typeface.BOLD), 0, priceSS.length(), 0);
            text1.setText(plan.description);
            if (plan.multiplier == 1) {
                periodTV.setText(getSingularPeriodBoldText(plan.periodType));
            } else {
                periodTV.setText(getPeriodBoldText(frequencyStr, periodTypeStr));
            }

            // Tapping the renewal plan does nothing, since it is already chosen.
            plansView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (subscriptionInfo.getRenewalPlan() == plan.id) return;
                    updateSubscription(plan);
                }
            });

            otherPlansContainer.addView(plansView);

            // Only rows after the first get a top margin; with plans A (active), B and C, B has no
            // margin and C gets general_8_dp.
            if (counter++ > 0) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) plansView.getLayoutParams();
                params.topMargin = otherPlansViewsMargin;
                plansView.setLayoutParams(params);
            }
        }

        // We need to add redeem code plan
        setupRedeemPlan();
    }

    /**
     * Appends the redeem-code row at the end of the other plans; it always gets the top margin
     * because at least one plan row sits above it.
     */
    private void setupRedeemPlan() {
        int otherPlansViewsMargin = activity.getResources().getDimensionPixelSize(R.dimen.general_8_dp);

        View plansView = LayoutInflater.from(activity)
                .inflate(R.layout.list_item_subscription_plan_redeem_row, activePlanContainer, false);

        ImageView redeemImg = (ImageView) plansView.findViewById(R.id.redeem_img);
        TextView text1 = (TextView) plansView.findViewById(R.id.text1);
        text1.setTextColor(textColor87);

        Drawable drawable = new DrawableManager.Builder(0)
                .fillColor(UIUtils.getSelectorColor())
                .corner(2)
                .build();
        plansView.setBackground(drawable);

        redeemImg.setBackgroundColor(UIUtils.getSelectorColor());
        redeemImg.setImageDrawable(this.redeemImg);

        SpannableStringBuilder value = new SpannableStringBuilder();
        SpannableString redeemSS = new SpannableString(getString(R.string.redeem_code));
        redeemSS.setSpan(new StyleSpan(Typeface.NORMAL), 0, redeemSS.length(), 0);
        value.append(redeemSS);
        text1.setText(value);

        plansView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Starts the redeem flow and listens for its redeem_code result, which
                // mUpdateSubReceiver handles.
                SubscriptionManager.getInstance().subscribeUsingRedeemCode(((BaseActivity) getActivity()), true);
                AppBroadcastManager.getInstance().registerReceiver(mUpdateSubReceiver, "com.samsung.srjo.redemption.redeem_code");
            }
        });

        otherPlansContainer.addView(plansView);

        // Read after addView, when the row holds layout params; the cast assumes margin-capable
        // params.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) plansView.getLayoutParams();
        params.topMargin = otherPlansViewsMargin;
        plansView.setLayoutParams(params);
    }

    /**
     * Shows the payment methods dialog for the chosen plan. A confirmed choice calls the local
     * gateway's subscribe, which sends an update request with REQ_UPDATE_SUB.
     */
    private void updateSubscription(final SubscriptionPlan plan) {
        // Check network connectivity
        if (!Utilities.isConnected(getContext(), true)) return;

        // A gateway used only for plan changes; the parcel, buy and cancel members do nothing
        // here.
        PaymentGateway paymentGateway = new PaymentGateway() {

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
            }

            // The request uses the plan captured from updateSubscription and the fragment's
            // transaction, not the subscriptionPlan argument.
            @Override
            public void subscribe(Context context, String id, ItemType itemType, MediaType mediaType, PaymentMethod paymentMethod, SubscriptionPlan subscriptionPlan, OnServerResponse serverResponse) {
                new UpdateSubscriptionRequest(activity, REQ_UPDATE_SUB, paymentMethod, transaction, plan, serverResponse, R.string.msg_updating_subscription, R.string.msg_please_wait)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            public void buy(Context context, String id, ItemType itemType, MediaType mediaType, PaymentMethod paymentMethod, OnServerResponse serverResponse) {
                // No buy operation here
            }

            @Override
            public void cancel(Context context, String id, OnServerResponse serverResponse) {
            }
        };
        // The fragment is passed as the response listener, so the update result reaches onSuccess
        // or onFailure.
        PaymentMethodsDialog.showDialog(activity, paymentGateway, mItem, ItemType.GROUP, plan, R.string.confirm, this);
    }

    /**
     * Stacks the number at 30 sp over the upper-cased period at 12 sp, e.g. "3" and "months" give
     * "3" then "MONTHS" on the next line.
     */
    private CharSequence getPeriodBoldText(String frequencyStr, String periodStr) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        SpannableString ssbFrequency = new SpannableString(frequencyStr);
        SpannableString ssbPeriodType = new SpannableString(periodStr.toUpperCase());
        // Sizes are in dp-scaled units because the second argument is true.
        ssbFrequency.setSpan(new AbsoluteSizeSpan(30, true), 0, ssbFrequency.length(), 0);
        ssbPeriodType.setSpan(new AbsoluteSizeSpan(12, true), 0, ssbPeriodType.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append(ssbFrequency).append('\n').append(ssbPeriodType);
        return ssb;
    }

    /**
     * Returns the single period word upper-cased at 12 sp, falling back to the unknown word for
     * any type other than the four handled.
     */
    private CharSequence getSingularPeriodBoldText(SubscriptionPeriodType periodType) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        String periodStr = getContext().getString(R.string.unknown_word);
        if (periodType == SubscriptionPeriodType.DAY) {
            periodStr = getContext().getString(R.string.frequency_day);
        } else if (periodType == SubscriptionPeriodType.WEEK) {
            periodStr = getContext().getString(R.string.frequency_week);
        } else if (periodType == SubscriptionPeriodType.MONTH) {
            periodStr = getContext().getString(R.string.frequency_month);
        } else if (periodType == SubscriptionPeriodType.YEAR){
            periodStr = getContext().getString(R.string.frequency_year);
        }
        SpannableString ssbPeriodType = new SpannableString(periodStr.toUpperCase());
        ssbPeriodType.setSpan(new AbsoluteSizeSpan(12, true), 0, ssbPeriodType.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append(ssbPeriodType);
        return ssb;
    }

    /**
     * Cancels a pending load and stops the receiver so no callback touches the fragment after it
     * is destroyed.
     */
    @Override
    public void onDestroy() {
        CustomThread.cancelTask(mSubscriptionPlansTask);
        AppBroadcastManager.getInstance().unregisterBroadcastReceiver(mUpdateSubReceiver);
        super.onDestroy();
    }

    /**
     * Handles two actions. update_sub re-subscribes to the current active plan through
     * updateSubscription. redeem_code carries a redeem result from the redeem-code flow.
     */
    private BroadcastReceiver mUpdateSubReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores broadcasts that arrive while the fragment is detached.
            if (!isAdded()) return;
            String action = intent.getAction();
            // Needs loaded info to find the active plan; nothing happens if the plan id matches no
            // plan.
            if ("com.samsung.srjo.redemption.update_sub".equals(action) && subscriptionInfo != null) {
                final SubscriptionPlan currentPlan = subscriptionInfo.getPlanById(subscriptionInfo.getActivePlan());
                if (currentPlan != null) {
                    updateSubscription(currentPlan);
                }
            }
            // A result without extras is ignored and the receiver keeps listening for redeem_code.
            if ("com.samsung.srjo.redemption.redeem_code".equals(action)) {
                if (intent.getExtras() == null) return;
                // Unregistering and registering update_sub again drops the redeem_code
                // subscription while keeping update_sub.
                AppBroadcastManager.getInstance().unregisterBroadcastReceiver(mUpdateSubReceiver);
                AppBroadcastManager.getInstance().registerReceiver(mUpdateSubReceiver, "com.samsung.srjo.redemption.update_sub");
                final RedeemCodePaymentMethod redeemPaymentMethod = intent.getExtras().getParcelable("redeem_payment_method");
                boolean isUpdate = intent.getExtras().getBoolean("is_update", false);
                // Only a redeem flow marked as an update sends a request here. Any other redeem
                // result just stops listening for redeem_code.
                if (isUpdate) {
                    new UpdateSubscriptionUsingRedeemCodeRequest(activity, REQ_UPDATE_SUB, redeemPaymentMethod, transaction, SubscriptionPlansFragment.this, R.string.msg_updating_subscription, R.string.msg_please_wait)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    };

    @Override
    public void onCancel(int request) {

    }

    /**
     * Each branch checks the server status in the response text. Success shows a toast and
     * reloads, but only while the fragment still has a view. Failure shows a request-specific
     * toast.
     */
    @Override
    public void onSuccess(int request, Object object) {
        if (request == REQ_CANCEL_SUB) {
            // The cancel and reactivate paths read the response through toString, while the update
            // path casts it to String.
            if (Utilities.HTTPUtils.checkServerResponse(object.toString()) == APIResponseStatus.SUCCESS) {
                UIUtils.showToast(activity, R.string.subscription_canceled_successfully);
                if (isAdded() && getView() != null) {
                    startTask(true);
                }
            } else {
                UIUtils.showToast(activity, R.string.msg_failed_to_cancel_subscription);
            }
        }
        if (request == REQ_UPDATE_SUB) {
            if (Utilities.HTTPUtils.checkServerResponse((String) object) == APIResponseStatus.SUCCESS) {
                UIUtils.showToast(activity, R.string.msg_subscription_updated_successfully);
                if (isAdded() && getView() != null) {
                    startTask(true);
                }
            } else {
                // Shows the server's r.message when present, e.g. {"r":{"message":"Plan locked"}}
                // toasts that text. An empty message, a missing r or message, or text that is not
                // JSON falls back to the generic failure toast, since org.json throws
                // JSONException for absent keys.
                try {
                    JSONObject jsonObject = new JSONObject((String) object);
                    JSONObject jsonObject1 = jsonObject.getJSONObject("r");
                    String message = jsonObject1.getString("message");
                    if (TextUtils.isEmpty(message)) {
                        UIUtils.showToast(activity, R.string.msg_failed_to_update_subscription);
                    } else {
                        UIUtils.showToast(getContext(), message);
                    }
                } catch (JSONException jsonEx) {
                    UIUtils.showToast(activity, R.string.msg_failed_to_update_subscription);
                }
            }
        }

        if (request == REQ_REACTIVATE_SUB) {
            if (Utilities.HTTPUtils.checkServerResponse(object.toString()) == APIResponseStatus.SUCCESS) {
                UIUtils.showToast(activity, R.string.subscription_reactivated_successfully);
                if (isAdded() && getView() != null) {
                    startTask(true);
                }
            } else {
                UIUtils.showToast(activity, R.string.msg_failed_to_reactivate_subscription);
            }
        }
    }

    /**
     * Transport failures show the failure toast for the matching request, with no reload.
     */
    @Override
    public void onFailure(int request, int errorId) {
        if (request == REQ_CANCEL_SUB) {
            UIUtils.showToast(activity, R.string.msg_failed_to_cancel_subscription);
        }
        if (request == REQ_UPDATE_SUB) {
            UIUtils.showToast(activity, R.string.msg_failed_to_update_subscription);
        }

        if (request == REQ_REACTIVATE_SUB) {
            UIUtils.showToast(activity, R.string.msg_failed_to_reactivate_subscription);
        }
    }

    /**
     * A renewal plan of -1 counts as canceled even if the canceled flag is false. This requires
     * subscriptionInfo to be non-null.
     */
    private boolean isCanceled() {
        return subscriptionInfo.isCanceled() || subscriptionInfo.getRenewalPlan() == -1;
    }

    /**
     * Reactivation is offered only for TRIAL and PAID subscription types.
     */
    private boolean reactivationEnabled() {
        return subscriptionInfo.getCurrentSubscriptionType() == SubscriptionType.TRIAL
                || subscriptionInfo.getCurrentSubscriptionType() == SubscriptionType.PAID;
    }

    /**
     * Parcel members required by a supertype; nothing is written, so parceling carries no fragment
     * state.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
    /**
     * Confirms staying on the current plan. OK broadcasts update_sub, which the fragment's
     * receiver turns into an update request for the active plan.
     */
    public static class UpdateToCurrentSubDialog extends RemotelyDismissedDialog {
        private static final String TAG = "UpdateToCurrentSubDialog";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final String message = getContext().getString(R.string.current_sub_stay_msg);
            final int accentColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, StoreType.MAIN);
            final android.support.v7.app.AlertDialog dialog = Utilities.DialogUtils.createDialogBuilderWithStyle(activity)
                    .setTitle(R.string.confirmation)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A broadcast rather than a direct call, so this static dialog needs
                            // no reference to the fragment.
                            AppBroadcastManager.getInstance().sendBroadcast("com.samsung.srjo.redemption.update_sub");
                            dialog.dismiss();
                        }
                    })
                    .create();
            // Styling waits for onShow because AlertDialog buttons exist only after the dialog is
            // shown.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Utilities.DialogUtils.stylingDialogButtons(dialog, DialogInterface.BUTTON_POSITIVE, accentColor);
                    Utilities.DialogUtils.stylingDialogMessage(dialog);
                }
            });
            return dialog;
        }
    }
}
