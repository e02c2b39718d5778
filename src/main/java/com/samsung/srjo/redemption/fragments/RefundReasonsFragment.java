/*
 * Shows a dialog that loads the refund reasons for one transaction, lets the user pick one radio
 * row and submits a refund request for it. newInstance stores the transaction in the arguments,
 * onCreate reads it back with the colours, onCreateView binds and styles the views, and
 * onActivityCreated starts the reasons request. A successful load fills MyAdapter and enables
 * submit. Submit first makes sure GET_ACCOUNTS is granted, then posts a JSON body; on success it
 * marks the transaction IN_PROGRESS, broadcasts it, dismisses itself and shows the nested
 * RefundConfirmationDialog. mHttpTask always holds the latest request, so onDestroy can cancel it.
 */
package com.samsung.srjo.redemption.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.squareup.okhttp.Headers;
import com.fasterxml.jackson.core.type.TypeReference;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.iap.TransactionsManager;
import com.samsung.srjo.redemption.iap.model.RefundStatus;
import com.samsung.srjo.redemption.iap.model.TransactionItem;
import com.samsung.srjo.redemption.model.APIResponseStatus;
import com.samsung.srjo.redemption.model.ErrorType;
import com.samsung.srjo.redemption.model.RefundReason;
import com.samsung.srjo.redemption.model.ResponseData;
import com.samsung.srjo.redemption.model.UserProfile;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.CustomThread;
import com.samsung.srjo.redemption.utilities.DialogHelper;
import com.samsung.srjo.redemption.utilities.PermissionsManager;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.SamsungAccountManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.http.HttpRequest;
import com.samsung.srjo.redemption.utilities.http.HttpTask;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RefundReasonsFragment extends RemotelyDismissedDialog implements View.OnClickListener {

    public static final String TAG = "RefundReasonsFragment";
    /**
     * Stays null until reasons load successfully; sendRefundReasonToServer checks it, so submit
     * does nothing before the list exists.
     */
    private MyAdapter adapter;
    /**
     * Holds the reasons request first and later the refund submission, so onDestroy and the
     * progress dialog's cancel listener act on whichever was assigned last.
     */
    private HttpTask mHttpTask;


    /**
     * Colour values resolved once in onCreate: textColor87 goes to text1 and every row title,
     * textColor54 to the header title.
     */
    private int textColor87;
    private int textColor54;
    private int accentColor;


    // UI.
    private RecyclerView recyclerView;
    private TextView txtGeneralTitle;
    private TextView txtSubmit;
    private TextView txtCancel;
    private TextView text1;
    private ProgressBar progressBar;
    private ViewGroup contentContainer;
    /**
     * Read from the "extra_item" argument; its media type goes into the reasons request headers,
     * its id into the submission body, and its refund status is changed after a successful
     * submission.
     */
    private TransactionItem mTransactionItem;


    /**
     * The "extra_item" key must match the one onCreate reads back.
     */
    public static RefundReasonsFragment newInstance(TransactionItem item) {
        Bundle args = new Bundle();
        args.putParcelable("extra_item", item);

        RefundReasonsFragment fragment = new RefundReasonsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The text colours follow the current store type.
        textColor87 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A87,
                Redemption.getInstance().getStoreType());
        textColor54 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A54,
                Redemption.getInstance().getStoreType());


        // The accent colour is always taken for StoreType.MAIN, whatever store type is current.
        accentColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0,
                StoreType.MAIN);

        mTransactionItem = getArguments().getParcelable("extra_item");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fr_refund_reasons, container, false);

        txtGeneralTitle = (TextView) rootView.findViewById(R.id.txt_general_title);
        text1 = (TextView) rootView.findViewById(R.id.text1);
        txtSubmit = (TextView) rootView.findViewById(R.id.txtSubmit);
        txtCancel = (TextView) rootView.findViewById(R.id.txtCancel);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        contentContainer = (ViewGroup) rootView.findViewById(R.id.content_container);

        // Cancel is null-checked here and in handleViewsColors, while submit is used unchecked and
        // must exist in the layout.
        if (txtCancel != null)
            txtCancel.setOnClickListener(this);

        txtSubmit.setOnClickListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setHasFixedSize(true);
        // Nested scrolling is off, so the list does not dispatch its own nested scroll to an
        // enclosing scrolling parent.
        recyclerView.setNestedScrollingEnabled(false);

        handleViewsColors(rootView);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The reasons fetch starts only here, after onCreateView has bound txtSubmit, progressBar
        // and contentContainer, which the request listener touches.
        handleOnCreate();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        // requestFeature must run before the dialog's content is set, which is why it is done
        // while the dialog is being created.
        if (dialog.getWindow() != null) {
            // disable title
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // Sizing runs on show, once the window is attached, using 0.9 as the fraction.
                    Utilities.DialogUtils.calculateDialogDimension(dialog, 0.9f);
                }
            });
        }

        return dialog;
    }

    private void handleOnCreate() {

        // Before the request, submit is disabled and the content hidden behind the spinner, so
        // nothing can be submitted until reasons arrive.
        HttpTask.TaskListener<List<RefundReason>> listener = new HttpTask.TaskListener<List<RefundReason>>() {
            @Override
            public void onPreExecute() {
                txtSubmit.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                contentContainer.setVisibility(View.GONE);

            }

            @Override
            public void onPostExecute(ResponseData<String> data, List<RefundReason> list) {
                if (data != null) {
                    // Only a successful response with at least one reason shows the list. For
                    // example, SUCCESS with an empty list falls through to the general failure
                    // toast and the dialog closes; null data closes it with no toast.
                    if (data.errorType == ErrorType.SUCCESS && list != null && !list.isEmpty()) {
                        txtSubmit.setEnabled(true);
                        progressBar.setVisibility(View.GONE);
                        contentContainer.setVisibility(View.VISIBLE);
                        handleRetrievedData(list);
                        return;
                    }

                    if (data.errorType == ErrorType.NETWORK) {
                        UIUtils.showToast(activity, R.string.no_network_connection_toast);
                    } else {
                        UIUtils.showToast(activity, R.string.download_failed_general);
                    }
                }

                exitPage();
            }
        };

        // "lang" is the device language code, such as "en", and "mediaType" is the enum constant
        // name of the transaction's media type.
        Headers headers = new Headers.Builder().add("lang",
                Locale.getDefault().getLanguage()).add("mediaType",
                mTransactionItem.getMediaType().name()).build();

        HttpRequest request = new HttpRequest.Builder(SamConstants.ServicesConstants.REFUND_REASONS_URL)
                .headers(headers).build();

        // The list is parsed from the response JSON under key "r" into RefundReason objects.
        mHttpTask = new HttpTask.Builder()
                .httpRequest(request)
                .listener(listener)
                .responseJsonKey("r")
                .typeReference(new TypeReference<List<RefundReason>>() {
                })
                .execute();
    }

    /**
     * A new adapter starts with selectedItemPos at 0, so the first reason is selected again.
     */
    private void handleRetrievedData(List<RefundReason> refundReasonList) {
        adapter = new MyAdapter(refundReasonList);
        recyclerView.setAdapter(adapter);
    }


    private void handleViewsColors(final View rootView) {
        // header
        txtGeneralTitle.setTextColor(textColor54);
        text1.setTextColor(textColor87);

        // The separator is optional and is looked up a second time to set its colour.
        if (rootView.findViewById(R.id.bottom_separator) != null)
            rootView.findViewById(R.id.bottom_separator)
                    .setBackgroundColor(UIUtils.getSelectorColor());

        // buttons
        txtSubmit.setTextColor(accentColor);
        txtSubmit.setBackground(UIUtils.getViewSelector(UIUtils.getCardSelectorColor()));

        if (txtCancel != null) {
            txtCancel.setBackground(UIUtils.getViewSelector(UIUtils.getCardSelectorColor()));
        }

        rootView.setBackgroundColor(Redemption.getInstance()
                .getColorLoader()
                .getColorID(ColorType.BACKGROUND_COLOR_A0, Redemption.getInstance().getStoreType()));

    }

    @Override
    public void onClick(View v) {
        if (v == txtSubmit) {
            sendRefundReasonToServer();
        }

        if (v.getId() == R.id.txtCancel) {
            exitPage();
        }
    }

    private void sendRefundReasonToServer() {


        // Submission needs a loaded list and a non-zero transaction id; otherwise the tap is
        // ignored.
        if (adapter != null && mTransactionItem.getId() != 0) {

            // Without GET_ACCOUNTS the method requests it and returns. A grant re-enters this
            // method, which then passes the check. A denial when no rationale should be shown
            // brings up the helper dialog; any other denial does nothing.
            if (!PermissionsManager
                    .isGranted(activity, android.Manifest.permission.GET_ACCOUNTS)) {
                // Request needed permission
                PermissionsManager.requestPermission(activity, android.Manifest.permission.GET_ACCOUNTS,
                        new PermissionsManager.PermissionsCallback() {
                            @Override
                            public void OnRequestPermissionResult(boolean result) {
                                if (result) {
                                    sendRefundReasonToServer();
                                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
                                        android.Manifest.permission.GET_ACCOUNTS)) {
                                    // User checked the "Never ask again" check box, so explain why permission is needed
                                    DialogHelper.getInstance(getContext())
                                            .setDialogType(7)
                                            .show();
                                }
                            }
                        });
                return;
            }

            HttpTask.TaskListener<Void> listener = new HttpTask.TaskListener<Void>() {
                // Kept as a listener field so onPostExecute can dismiss the dialog that
                // onPreExecute opened.
                AlertDialog progressDialog;

                @Override
                public void onPreExecute() {
                    progressDialog = Utilities.DialogUtils.showProgressDialog(activity,
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Cancelling the progress dialog cancels the task held in
                                    // mHttpTask.
                                    CustomThread.cancelTask(mHttpTask);
                                }
                            });

                    // Touching outside does not close the progress dialog; only an explicit cancel
                    // stops the request.
                    progressDialog.setCanceledOnTouchOutside(false);
                }

                @Override
                public void onPostExecute(ResponseData<String> data, Void object) {

                    progressDialog.dismiss();

                    if (data != null) {
                        // Success needs both a transport-level SUCCESS and a SUCCESS status parsed
                        // from the response body.
                        if (data.errorType == ErrorType.SUCCESS && Utilities.HTTPUtils
                                .checkServerResponse(data.result) == APIResponseStatus.SUCCESS) {

                            // The local copy is updated first, then every matching entry in the
                            // shared TransactionsManager list (matched by equals), so both the
                            // broadcast payload and the shared list show IN_PROGRESS.
                            mTransactionItem.setRefundStatus(RefundStatus.IN_PROGRESS);
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("extra_item", mTransactionItem);

                            // update the transaction located in TransactionManager
                            for (TransactionItem item : TransactionsManager.INSTANCE.getTransactionItemList()) {
                                if (mTransactionItem.equals(item)) {
                                    item.setRefundStatus(RefundStatus.IN_PROGRESS);
                                }
                            }

                            // The receivers of this action get the updated item under
                            // "extra_item".
                            AppBroadcastManager.getInstance().sendBroadcast("refresh_transaction_refunded_action",
                                    bundle);

                            // This dialog closes first; the confirmation is shown through the
                            // activity's fragment manager, so it is not tied to this fragment.
                            exitPage();

                            RefundConfirmationDialog.newInstance(R.string.submission_successful,
                                    R.string.refund_submission_success_msg)
                                    .show(activity.getSupportFragmentManager(),
                                            RefundConfirmationDialog.TAG);
                            return;
                        }

                        // A network error shows its own toast. Any other failure, or null data,
                        // shows the general toast. In every failure case the dialog stays open, so
                        // the user can submit again.
                        if (data.errorType == ErrorType.NETWORK) {
                            UIUtils.showToast(activity, R.string.no_network_connection_toast);
                            return;
                        }
                    }

                    UIUtils.showToast(activity, R.string.download_failed_general);
                }
            };

            // The body carries name, email, reasonId and transId. Name stays an empty string
            // unless the account manager reports a ready user profile.
            JSONObject contentJsonObject = new JSONObject();
            try {
                // prepare content data


                String name = "";

                // if we have a target user logged in then use it
                if (SamsungAccountManager.getInstance().isUserProfileReady()) {
                    UserProfile userProfile = UserProfile.getUserInfo();
                    name = userProfile.getFullName();
                }

                contentJsonObject.put("name", name);

                contentJsonObject.put("email",
                        SamsungAccountManager.getInstance().getSamsungAccount());

                contentJsonObject.put("reasonId",
                        adapter.getSelectedItem().getId());

                contentJsonObject.put("transId",
                        mTransactionItem.getId());

            } catch (JSONException e) {
            }

            // The submission sends device-info headers instead of the lang and mediaType headers
            // used for the reasons request.
            HttpRequest request = new HttpRequest.Builder(
                    SamConstants.ServicesConstants.REFUND_REQUEST_URL)
                    .headers(Utilities.HTTPUtils.generateDeviceInfoHeaders(activity))
                    .jsonBody(contentJsonObject)
                    .build();

            mHttpTask = new HttpTask.Builder()
                    .httpRequest(request)
                    .listener(listener)
                    .execute();
        }
    }

    @Override
    public void onDestroy() {
        // Stops whichever request is still pending when the fragment is destroyed.
        CustomThread.cancelTask(mHttpTask);
        super.onDestroy();
    }

    private void exitPage() {
        // Does nothing when there is no dialog to dismiss.
        if (getDialog() == null)
            return;
        getDialog().dismiss();
    }

    private class MyAdapter extends RecyclerView.Adapter<CustomViewHolder> {
        private List<RefundReason> refundReasonList;
        private LayoutInflater inflater;
        /**
         * Starts at 0, so the first reason is checked and returned by getSelectedItem even if the
         * user never taps a row.
         */
        private int selectedItemPos;

        MyAdapter(List<RefundReason> refundReasonList) {
            inflater = LayoutInflater.from(activity);
            this.refundReasonList = refundReasonList;
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows.
            return refundReasonList != null ? refundReasonList.size() : 0;
        }

        public RefundReason getItem(int position) {
            return refundReasonList.get(position);
        }

        @Override
        public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
            return new CustomViewHolder(
                    inflater.inflate(R.layout.list_item_refund_reason_row, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(final CustomViewHolder holder, final int position) {
            RefundReason item = getItem(position);

            holder.txtTitle.setText(item.getReason());
            // The separator is hidden under the last row only; with 3 reasons, position 2 gives 2
            // + 1 == 3, so it is GONE.
            holder.itemSeparator.setVisibility(isLast(position) ? View.GONE : View.VISIBLE);
            holder.radioButton.setChecked(selectedItemPos == position);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time through getAdapterPosition rather than
                    // from the captured argument. Tapping the selected row does nothing; otherwise
                    // the old and new rows are both rebound, so exactly one radio button stays
                    // checked.
                    if (selectedItemPos != holder.getAdapterPosition()) {

                        int previousItemSelection = selectedItemPos;
                        selectedItemPos = holder.getAdapterPosition();

                        notifyItemChanged(previousItemSelection);
                        notifyItemChanged(selectedItemPos);
                    }
                }
            });
        }

        boolean isLast(int pos) {
            return pos + 1 == getItemCount();
        }

        RefundReason getSelectedItem() {
            return getItem(selectedItemPos);
        }
    }

    /**
     * Colours and selector background are applied once per holder at creation, not on every bind.
     */
    private class CustomViewHolder extends RecyclerView.ViewHolder {
        TextView txtTitle;
        View itemSeparator;
        RadioButton radioButton;

        CustomViewHolder(View itemView) {
            super(itemView);

            txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
            itemSeparator = itemView.findViewById(R.id.item_separator);
            radioButton = (RadioButton) itemView.findViewById(R.id.radioButton);

            txtTitle.setTextColor(textColor87);
            itemSeparator.setBackgroundColor(UIUtils.getSelectorColor());
            itemView.setBackground(UIUtils.getViewSelector(UIUtils.getCardSelectorColor()));
        }
    }

    /**
     * Shows a plain message dialog whose title and message string resource ids travel in the
     * arguments under "extra_item" and "param_item".
     */
    public static class RefundConfirmationDialog extends BaseFragment {
        private static final String TAG = "RefundConfirmationDialog";

        private int accentColorMain;
        private int title, message;
        private int defaultColorA38;

        public static RefundConfirmationDialog newInstance(int title, int message) {
            Bundle args = new Bundle();
            args.putInt("extra_item", title);
            args.putInt("param_item", message);

            RefundConfirmationDialog fragment = new RefundConfirmationDialog();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            title = getArguments().getInt("extra_item");
            message = getArguments().getInt("param_item");

            accentColorMain = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0,
                    StoreType.MAIN);

            // This colour is looked up without a store type, unlike the accent colour.
            defaultColorA38 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A38);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AlertDialog dialog = Utilities.DialogUtils
                    .createDialogBuilderWithStyle(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, null)
                    .create();

            // Buttons of an AlertDialog exist only once it is shown, so their styling is applied
            // in the show listener.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Utilities.DialogUtils
                            .stylingDialogButtons(dialog, DialogInterface.BUTTON_NEGATIVE, defaultColorA38);
                    Utilities.DialogUtils
                            .stylingDialogButtons(dialog, DialogInterface.BUTTON_POSITIVE, accentColorMain);
                    Utilities.DialogUtils.stylingDialogMessage(dialog);
                }
            });

            return dialog;
        }
    }

}
