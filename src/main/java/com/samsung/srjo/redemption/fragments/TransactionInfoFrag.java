/*
 * Shows the details of one purchase or subscription transaction and lets the user start a refund
 * request for it. newInstance puts the item in the arguments under "extra_item". onCreate reads it
 * back, resolves the theme colors and registers a broadcast receiver. onCreateView inflates and
 * colors the views and builds the refund status card, and onActivityCreated fills every field
 * through initViews. When a refund broadcast names the same item ID, the receiver copies its
 * refund status into the held item, then re-evaluates the refund button and the status card.
 * Tapping refund checks the item's download state before opening the reasons dialog, and a
 * rejected refund offers a dialog showing the reject reason.
 */
package com.samsung.srjo.redemption.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.enums.TransactionStatus;
import com.samsung.srjo.redemption.iap.model.PurchaseTransaction;
import com.samsung.srjo.redemption.iap.model.RefundStatus;
import com.samsung.srjo.redemption.iap.model.SubscriptionTransaction;
import com.samsung.srjo.redemption.iap.model.TransactionItem;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.SamDownloadManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.http.HttpTask;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

import java.util.Locale;

public class TransactionInfoFrag extends BaseFragment implements View.OnClickListener {

    public static final String TAG = "TransactionInfoFrag";
    /**
     * Action the receiver registers for in onCreate; a broadcast under it may carry a
     * TransactionItem extra under "extra_item", whose refund status is then copied onto this
     * screen's item.
     */
    public static final String REFRESH_TRANSACTION_REFUNDED_ACTION = "refresh_transaction_refunded_action";

    /**
     * Kept so initViews, which runs after onCreateView, can look up views that have no field of
     * their own.
     */
    private View rootView;
    private TextView txtTransactionFor;
    private TextView txtItemName;
    private TextView txtItemType;
    private TextView txtDate;
    /**
     * Shows the short date without the year, followed by ">>".
     */
    private TextView txtDate1;
    private TextView txtStatus;
    private TextView txtFundedWith;
    private TextView txtTransactionId;
    private TextView txtItemName2;
    private TextView txtItemPrice;
    private TextView txtTotal;
    private TextView txtRefund;

    private View firstContainer;
    private TextView txtGeneralTitle;
    private TextView txtFundedWithTitle;
    private TextView txtTotalFixed;
    private View refundButtonLayout;
    /**
     * Built in onCreateView; the receiver checks it for null because a broadcast can arrive before
     * the views exist.
     */
    private RefundViewHolder mRefundStatusHolder;

    private android.support.v7.app.AlertDialog dialog;
    private HttpTask task;
    /**
     * The transaction on display, set from the arguments in onCreate; the receiver changes its
     * refund status in place.
     */
    private TransactionItem mTransactionItem;

    /**
     * Resolved once in onCreate for the current store type, before onCreateView, because
     * handleViewsColors and RefundViewHolder read them.
     */
    private int textColor87;
    private int textColor54;
    /**
     * Text colors for an approved (green) or rejected (red) refund status.
     */
    private int accentColorGreen;
    private int accentColorRed;

    /**
     * Stores the item under "extra_item", the same key handleExtra reads, so a fragment recreated
     * from its arguments gets the item back.
     */
    public static TransactionInfoFrag newInstance(TransactionItem transactionItem) {
        Bundle args = new Bundle();
        args.putParcelable("extra_item", transactionItem);
        TransactionInfoFrag fragment = new TransactionInfoFrag();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Binds the refund request card; as an inner class it reads the fragment's color fields and
     * fragmentManager, so it must be built after onCreate.
     */
    private class RefundViewHolder {
        final View itemView;
        final TextView generalTitle;
        final View separatorView;
        final TextView txtRefundStatusFixed;
        final TextView txtRefundStatus;
        final TextView txtRefundStatusSub;
        final View bottomSeparator;
        final View moreDetailsLayout;
        final TextView txtShowDetails;

        /**
         * Lookups are scoped to refundContainer because firstContainer uses the same ids
         * (txt_general_title, item_separator, bottom_separator); searching from the root could
         * match the wrong container.
         */
        private RefundViewHolder(View view) {
            itemView = view.findViewById(R.id.refundContainer);
            generalTitle = (TextView) itemView.findViewById(R.id.txt_general_title);
            separatorView = itemView.findViewById(R.id.item_separator);
            txtRefundStatusFixed = (TextView) itemView.findViewById(R.id.txtRefundStatusFixed);
            txtRefundStatus = (TextView) itemView.findViewById(R.id.txtRefundStatus);
            txtRefundStatusSub = (TextView) itemView.findViewById(R.id.txtRefundStatusSub);
            bottomSeparator = itemView.findViewById(R.id.bottom_separator);
            moreDetailsLayout = itemView.findViewById(R.id.moreDetailsLayout);
            txtShowDetails = (TextView) itemView.findViewById(R.id.txtShowDetails);
            generalTitle.setText(R.string.refund_request);
            setupViews();
        }

        private void setupViews() {
            generalTitle.setTextColor(textColor87);
            separatorView.setBackgroundColor(UIUtils.getSelectorColor());
            bottomSeparator.setBackgroundColor(UIUtils.getSelectorColor());
            txtRefundStatusFixed.setTextColor(textColor54);
            txtRefundStatus.setTextColor(textColor87);
            txtRefundStatusSub.setTextColor(textColor87);
            txtShowDetails.setTextColor(Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, StoreType.MAIN));
            txtShowDetails.setBackground(UIUtils.getViewSelector(UIUtils.getCardSelectorColor()));
            UIUtils.cardShapeView(itemView, UIUtils.getCardSelectorColor(), UIUtils.getSelectorColor());
        }

        /**
         * Hides the whole card when there is no refund status or it is NONE. Otherwise the approve
         * date shows only for APPROVED with a positive date, and "show details" shows only for
         * REJECTED with a non-empty localized reason. For example, APPROVED with approve date 0
         * gives green status text and no date line. The receiver calls this again, so every view
         * state is set on each call.
         */
        private void onBind(TransactionItem transactionItem) {
            if (transactionItem == null)
                return;
            RefundStatus status = transactionItem.getRefundStatus();
            if (status == null || status == RefundStatus.NONE) {
                itemView.setVisibility(View.GONE);
                return;
            }

            itemView.setVisibility(View.VISIBLE);
            txtRefundStatusSub.setVisibility(status == RefundStatus.APPROVED && transactionItem.getRefundApproveDate() > 0 ? View.VISIBLE : View.GONE);
            moreDetailsLayout.setVisibility(status == RefundStatus.REJECTED && !TextUtils.isEmpty(Utilities.getProperStringFromLocale(transactionItem.getRejectReason())) ? View.VISIBLE : View.GONE);

            // Leading non-breaking space separates the status from its label
            txtRefundStatus.setText("\u00A0" + status.toString());
            // Reset to the default color first, so any status other than REJECTED or APPROVED does
            // not keep a red or green color from an earlier bind.
            txtRefundStatus.setTextColor(textColor87);
            if (status == RefundStatus.REJECTED)
                txtRefundStatus.setTextColor(accentColorRed);
            else if (status == RefundStatus.APPROVED) {
                txtRefundStatus.setTextColor(accentColorGreen);
                if (transactionItem.getRefundApproveDate() > 0)
                    txtRefundStatusSub.setText(Utilities.StringFormatter.getFormattedDateAndTime(transactionItem.getRefundApproveDate()));
            }

            // The listener is replaced on each bind, and the reason is read from the item when the
            // user clicks, not when the card is bound.
            txtShowDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RejectReasonDialog.newInstance(Utilities.getProperStringFromLocale(transactionItem.getRejectReason()))
                            .show(fragmentManager, RejectReasonDialog.TAG);
                }
            });
        }
    }

    /**
     * Copies only the refund status from the broadcast item, and only when the item IDs match. The
     * button and the card are re-evaluated even when extras are missing or the ID differs.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {
                TransactionItem item = intent.getExtras().getParcelable("extra_item");
                if (item != null && item.getItemId() == TransactionInfoFrag.this.mTransactionItem.getItemId()) {
                    TransactionInfoFrag.this.mTransactionItem.setRefundStatus(item.getRefundStatus());
                }
            }
            handleRefundButtonVisibility();
            if (mRefundStatusHolder != null)
                mRefundStatusHolder.onBind(mTransactionItem);
        }
    };

    /**
     * Order matters: colors are resolved before any view is built, and the item is read before the
     * receiver is registered. The receiver stays registered until onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        textColor87 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A87, Redemption.getInstance().getStoreType());
        textColor54 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A54, Redemption.getInstance().getStoreType());
        accentColorGreen = android.support.v4.content.ContextCompat.getColor(activity, R.color.green_text_color);
        accentColorRed = android.support.v4.content.ContextCompat.getColor(activity, R.color.red_text_color);
        handleExtra(getArguments());
        AppBroadcastManager.getInstance().registerReceiver(mReceiver, REFRESH_TRANSACTION_REFUNDED_ACTION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is not attached here (attachToRoot is false); the fragment framework adds it to
        // the container.
        rootView = inflater.inflate(R.layout.fr_transaction_info, container, false);

        firstContainer = rootView.findViewById(R.id.firstContainer);
        txtGeneralTitle = (TextView) firstContainer.findViewById(R.id.txt_general_title);
        txtItemName = (TextView) rootView.findViewById(R.id.txtItemName);
        txtItemType = (TextView) rootView.findViewById(R.id.txtItemType);
        txtDate = (TextView) rootView.findViewById(R.id.txtDate);
        txtDate1 = (TextView) rootView.findViewById(R.id.txtDate1);
        txtStatus = (TextView) rootView.findViewById(R.id.txtStatus);
        txtFundedWith = (TextView) rootView.findViewById(R.id.textFundedWith);
        txtFundedWithTitle = (TextView) rootView.findViewById(R.id.funded_with_fixed);
        txtTransactionId = (TextView) rootView.findViewById(R.id.transaction_id);
        txtTransactionFor = (TextView) rootView.findViewById(R.id.txt_details_transaction);
        txtItemName2 = (TextView) rootView.findViewById(R.id.txtItemName2);
        txtTotalFixed = (TextView) rootView.findViewById(R.id.txtTotalFixed);
        txtItemPrice = (TextView) rootView.findViewById(R.id.txtItemPrice);
        txtTotal = (TextView) rootView.findViewById(R.id.txtTotal);
        txtRefund = (TextView) rootView.findViewById(R.id.txtRefund);
        refundButtonLayout = rootView.findViewById(R.id.refund_button_layout);

        // Created only after the colors are set in onCreate, because its constructor applies them
        // at once.
        mRefundStatusHolder = new RefundViewHolder(rootView);
        txtRefund.setOnClickListener(this);
        txtGeneralTitle.setText(R.string.transaction_info);
        handleViewsColors(rootView);
        // On tablets the refund button layout starts hidden.
        if (UIUtils.isTablet())
            rootView.findViewById(R.id.refund_button_layout).setVisibility(View.GONE);
        return rootView;
    }

    /**
     * Data is filled here rather than in onCreateView because initViews uses getView() and the
     * action bar, both available at this point.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Required for onOptionsItemSelected to receive menu item clicks.
        setHasOptionsMenu(true);
        activity.getSupportActionBar().setTitle(R.string.purchase_history_title);
        initViews();
        handleLayoutChange();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate so the receiver does not outlive the fragment.
        AppBroadcastManager.getInstance().unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * A menu item with the id R.id.txtRefund starts the same refund flow as tapping the refund
     * text.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.txtRefund) {
            handleRefundClick();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * With no arguments, mTransactionItem stays null.
     */
    private void handleExtra(Bundle args) {
        if (args != null)
            mTransactionItem = args.getParcelable("extra_item");
    }

    /**
     * Labels get the 54 color and values the 87 color. The refund link uses the main store's
     * accent color with a card selector background.
     */
    private void handleViewsColors(View rootView) {
        txtGeneralTitle.setTextColor(textColor87);

        ((TextView) rootView.findViewById(R.id.item_fixed1)).setTextColor(textColor54);
        ((TextView) rootView.findViewById(R.id.item_fixed2)).setTextColor(textColor54);
        ((TextView) rootView.findViewById(R.id.status_fixed)).setTextColor(textColor54);
        ((TextView) rootView.findViewById(R.id.details_fixed)).setTextColor(textColor54);
        ((TextView) rootView.findViewById(R.id.price_fixed)).setTextColor(textColor54);
        ((TextView) rootView.findViewById(R.id.transaction_id_fixed)).setTextColor(textColor54);
        txtItemName.setTextColor(textColor87);
        txtItemType.setTextColor(textColor87);
        txtDate.setTextColor(textColor87);
        txtDate1.setTextColor(textColor87);
        txtStatus.setTextColor(textColor87);
        txtFundedWithTitle.setTextColor(textColor54);
        txtFundedWith.setTextColor(textColor87);
        txtTransactionId.setTextColor(textColor87);
        txtTransactionFor.setTextColor(textColor87);
        txtItemName2.setTextColor(textColor87);
        txtTotalFixed.setTextColor(textColor87);
        txtItemPrice.setTextColor(textColor87);
        txtTotal.setTextColor(textColor87);
        txtRefund.setTextColor(Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, StoreType.MAIN));
        txtRefund.setBackground(UIUtils.getViewSelector(UIUtils.getCardSelectorColor()));

        UIUtils.cardShapeView(firstContainer, UIUtils.getCardSelectorColor(), UIUtils.getSelectorColor());
        firstContainer.findViewById(R.id.item_separator).setBackgroundColor(UIUtils.getSelectorColor());
        firstContainer.findViewById(R.id.bottom_separator).setBackgroundColor(UIUtils.getSelectorColor());
    }

    /**
     * Fills the fields from the item, branching on PurchaseTransaction or SubscriptionTransaction
     * for the name, type, date, status and second name line. The price, ID, payment method and
     * refund card are shared by both kinds.
     */
    private void initViews() {
        if (mTransactionItem instanceof PurchaseTransaction) {
            txtItemName.setText(Utilities.getProperStringFromLocale(mTransactionItem.getItemName()));

            String itemTypeText;
            // For a GROUP the type text comes from getGroupText; for other item types it comes
            // from getItemText, using a BaseItem made from the media type.
            if (mTransactionItem.getItemType() == ItemType.GROUP)
                itemTypeText = Utilities.getGroupText(activity, Utilities.getBaseItemFromMediaType(mTransactionItem.getMediaType()));
            else
                itemTypeText = Utilities.getItemText(activity, Utilities.getBaseItemFromMediaType(mTransactionItem.getMediaType()));

            PurchaseTransaction transaction = (PurchaseTransaction) mTransactionItem;

            // Magazines with a non-empty localized group name get it as a prefix. For example,
            // group "Weekly" and type text "Issue" give "Weekly Issue".
            if (mTransactionItem.getMediaType() == MediaType.MAGAZINE && !TextUtils.isEmpty(Utilities.getProperStringFromLocale(transaction.getGroupName()))) {
                itemTypeText = Utilities.getProperStringFromLocale(transaction.getGroupName()) + " " + itemTypeText;
            }
            txtItemType.setText(itemTypeText);

        } else if (mTransactionItem instanceof SubscriptionTransaction) {
            SubscriptionTransaction transaction = (SubscriptionTransaction) mTransactionItem;
            // The subscription's display name comes from its own toString(Context), not from the
            // localized item name.
            txtItemName.setText(transaction.toString(getContext()));
            if (transaction.getMediaType() == MediaType.AUDIO)
                txtItemType.setText(Redemption.getInstance().getString(R.string.music_subscription));
            else
                txtItemType.setText(Utilities.getProperStringFromLocale(mTransactionItem.getItemName()));
        }

        // Run before the rest of the fields, so the refund button is shown or hidden as soon as
        // the data is bound.
        handleRefundButtonVisibility();

        // Purchases use their due date and subscriptions their start date; a value of 0 or less
        // clears both date fields.
        long startDate = 0;
        if (mTransactionItem instanceof PurchaseTransaction)
            startDate = ((PurchaseTransaction) mTransactionItem).getDueDate();
        else
            startDate = ((SubscriptionTransaction) mTransactionItem).getStartDate();

        if (startDate > 0) {
            txtDate.setText(Utilities.StringFormatter.getFormattedDateAndTime(startDate));
            txtDate1.setText(Utilities.StringFormatter.getFormattedDateWithoutYear(startDate) + ">>");
        } else {
            txtDate.setText("");
            txtDate1.setText("");
        }

        // A subscription shows its own status only when it is non-null; a purchase always shows
        // COMPLETED.
        if (mTransactionItem instanceof SubscriptionTransaction) {
            if (((SubscriptionTransaction) mTransactionItem).getStatus() != null)
                txtStatus.setText(((SubscriptionTransaction) mTransactionItem).getStatus().toString());
        } else
            txtStatus.setText(TransactionStatus.COMPLETED.toString());

        if (mTransactionItem instanceof PurchaseTransaction) {
            txtItemName2.setText(Utilities.getProperStringFromLocale(mTransactionItem.getItemName()));
        } else if (mTransactionItem instanceof SubscriptionTransaction) {
            SubscriptionTransaction transaction = (SubscriptionTransaction) mTransactionItem;
            txtItemName2.setText(transaction.toString(getContext()));
        }

        // One price string fills the item price, the total and the "transaction for" line, which
        // substitutes it into a format string.
        String price = Utilities.getPriceText(mTransactionItem);
        txtItemPrice.setText(price);
        txtTotal.setText(price);
        txtTransactionFor.setText(String.format(getString(R.string.transaction_for), price));

        // An ID of 0 counts as absent, so both the value and its label are hidden.
        if (mTransactionItem.getId() == 0) {
            txtTransactionId.setVisibility(View.GONE);
            getView().findViewById(R.id.transaction_id_fixed).setVisibility(View.GONE);
        } else {
            // Formatting with the default locale lets the digits follow the device's locale.
            txtTransactionId.setText(String.format(Locale.getDefault(), "%d", mTransactionItem.getId()));
        }

        // An empty or null payment method hides both the value and its title.
        if (TextUtils.isEmpty(mTransactionItem.getPaymentMethod())) {
            txtFundedWith.setVisibility(View.GONE);
            txtFundedWithTitle.setVisibility(View.GONE);
        } else {
            txtFundedWith.setVisibility(View.VISIBLE);
            txtFundedWithTitle.setVisibility(View.VISIBLE);
            txtFundedWith.setText(mTransactionItem.getPaymentMethod());
        }

        // Zero-priced items hide the whole price breakdown. Both branches set visibility
        // explicitly, so the result does not depend on the layout's defaults.
        if (Utilities.isZeroPriced(mTransactionItem)) {
            rootView.findViewById(R.id.item_fixed2).setVisibility(View.GONE);
            rootView.findViewById(R.id.price_fixed).setVisibility(View.GONE);
            rootView.findViewById(R.id.txt_details_transaction).setVisibility(View.GONE);
            rootView.findViewById(R.id.txtItemName2).setVisibility(View.GONE);
            rootView.findViewById(R.id.txtItemPrice).setVisibility(View.GONE);
            rootView.findViewById(R.id.txtTotalFixed).setVisibility(View.GONE);
            rootView.findViewById(R.id.txtTotal).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.item_fixed2).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.price_fixed).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.txt_details_transaction).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.txtItemName2).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.txtItemPrice).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.txtTotalFixed).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.txtTotal).setVisibility(View.VISIBLE);
        }

        // Bound last, once the item fields are set.
        mRefundStatusHolder.onBind(mTransactionItem);
    }

    /**
     * Shows the refund button only for items that are not subscriptions and whose refund status is
     * null or NONE. For example, a purchase with status APPROVED hides it, while one with a null
     * status shows it. Safe to call before onCreateView, because it checks refundButtonLayout for
     * null.
     */
    private void handleRefundButtonVisibility() {
        if (mTransactionItem == null)
            return;
        // Subscriptions and items with a refund already requested cannot be refunded again
        boolean refundVisibility = !((mTransactionItem instanceof SubscriptionTransaction) || (mTransactionItem.getRefundStatus() != null && mTransactionItem.getRefundStatus() != RefundStatus.NONE));
        if (refundButtonLayout != null) {
            refundButtonLayout.setVisibility(refundVisibility ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * On tablets the root view's margins are adjusted, both on first layout and after each
     * configuration change.
     */
    private void handleLayoutChange() {
        if (UIUtils.isTablet())
            UIUtils.modifyViewMargin(getView());
    }

    /**
     * Refund taps are ignored for music subscriptions.
     */
    @Override
    public void onClick(View view) {
        if (view == txtRefund && !Utilities.isMusicSubscription(mTransactionItem))
            handleRefundClick();
    }

    /**
     * For single items (ItemType.ITEM) a BaseItem carrying the transaction's item and group IDs is
     * built to ask the download manager for its state. If it is queued or downloading, a toast is
     * shown and no refund dialog opens. Groups, and media types that yield no BaseItem, go
     * straight to the reasons dialog.
     */
    private void handleRefundClick() {
        if (mTransactionItem.getItemType() == ItemType.ITEM) {
            BaseItem createdItem =  Utilities.getBaseItemFromMediaType(mTransactionItem.getMediaType());
            if (createdItem != null) {
                createdItem.setId(String.valueOf(mTransactionItem.getItemId()));
                createdItem.setGroupId(String.valueOf(mTransactionItem.getItemGroupId()));
                DownloadStatus status = SamDownloadManager.getInstance().getItemDownloadStatus(createdItem);
                if (status == DownloadStatus.QUEUED || status == DownloadStatus.DOWNLOADING) {
                    UIUtils.showToast(activity, R.string.unable_to_proceed_refund_request);
                    return;
                }
            }
        }
        RefundReasonsFragment.newInstance(mTransactionItem).show(fragmentManager, "RefundReasonsFragment");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        handleLayoutChange();
    }

    @Override
    public boolean isApplyDefaultTheme() {
        return false;
    }

    /**
     * Static, so the framework can recreate it; the reason arrives through the arguments under
     * "extra_item" as a plain String, not a TransactionItem.
     */
    public static class RejectReasonDialog extends RemotelyDismissedDialog {
        private static final String TAG = "RejectReasonDialog";
        private int accentColorMain;
        private String reason;

        public static RejectReasonDialog newInstance(String reason) {
            Bundle args = new Bundle();
            args.putString("extra_item", reason);
            RejectReasonDialog dialog = new RejectReasonDialog();
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            reason = getArguments().getString("extra_item");
            accentColorMain = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, StoreType.MAIN);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The positive button has no listener, so OK only dismisses the dialog.
            final android.support.v7.app.AlertDialog dialog = Utilities.DialogUtils.createDialogBuilderWithStyle(activity).setTitle(R.string.reject_reason).setMessage(reason).setPositiveButton(R.string.ok, null).create();
            // Styling runs in onShow because an AlertDialog's buttons and message views are
            // created only when it is shown.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Utilities.DialogUtils.stylingDialogButtons(dialog, DialogInterface.BUTTON_POSITIVE, accentColorMain);
                    Utilities.DialogUtils.stylingDialogMessage(dialog);
                }
            });
            return dialog;
        }
    }
}
