/*
 * Lets the user pick a subscription plan for an item and hands the choice to a parcelable callback
 * passed in through the fragment arguments. On activity creation it reuses a plan list saved in
 * the arguments, or else fetches the list over HTTP for the item's media type. It then appends a
 * redeem-code entry and binds the list to a single-choice list whose first row starts selected.
 * Subscribe is enabled only while the terms box is checked and plans exist, and a web-view dialog
 * shows the terms page.
 */
package com.samsung.srjo.redemption.iap.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.StyleSpan;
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
import android.widget.RadioButton;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.enums.ImageQuality;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.fragments.RemotelyDismissedDialog;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.ErrorType;
import com.samsung.srjo.redemption.model.RedeemPlan;
import com.samsung.srjo.redemption.model.ResponseData;
import com.samsung.srjo.redemption.model.SubscriptionPlan;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.themes.Utils;
import com.samsung.srjo.redemption.utilities.CustomThread;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.SamsungAccountManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.http.HttpRequest;
import com.samsung.srjo.redemption.utilities.http.HttpTask;
import com.samsung.srjo.redemption.utilities.ui.CropTransform;
import com.samsung.srjo.redemption.utilities.ui.TintDrawable;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.view.civ.RoundedProgressView;

import java.util.ArrayList;
import java.util.List;

/**
 * Show subscription plans to choose.
 */
public class SubscriptionPlansDialog extends RemotelyDismissedDialog implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    public static final String TAG = "SubscriptionPlansDialog";
    /**
     * These are the argument keys: 1 holds the item, 2 holds the callback, and 3 holds the plan
     * list saved across recreation.
     */
    private static final String ITEM_EXTRA_1 = "item_extra_1";
    private static final String ITEM_EXTRA_2 = "item_extra_2";
    private static final String ITEM_EXTRA_3 = "item_extra_3";

    private View contentView;
    private ImageView itemImage;
    private TextView textTitle;
    private TextView textDescription;
    private TextView textSelectPlan;
    private RecyclerView recyclerView;
    private RoundedProgressView subscribeButton;
    private ProgressBar progressBar;
    private CheckBox checkBox;

    private BaseItem mItem;
    private Activity mActivity;
    private HttpTask mSubscriptionPlansTask;
    private CustomAdapter mAdapter;
    private List<SubscriptionPlan> mSubscriptionPlans;
    private SubscriptionPlanCallback mCallback;
    private StoreType mStoreType;
    private MediaType mMediaType;
    private ViewGroup termsParentLayout;
    private TextView termsTV;
    private TextView textFixed1;
    private View separator2;
    private View separator1;

    /**
     * These colours are resolved once in onCreate for the item's store type and are reused by the
     * views and the adapter rows; disabledColor reads the same A54 colour as textColor54.
     */
    int textColor87;
    int textColor54;
    int disabledColor;
    int accentColor;

    /**
     * The dialog is added to the activity's support fragment manager under TAG.
     */
    public static void showDialog (AppCompatActivity activity, BaseItem item, SubscriptionPlanCallback callback) {
        SubscriptionPlansDialog dialog = newInstance(item, callback);
        dialog.show(activity.getSupportFragmentManager(), TAG);
    }

    /**
     * The item and the callback travel in the argument bundle so they survive fragment recreation,
     * which is why the callback type must be Parcelable.
     */
    public static SubscriptionPlansDialog newInstance(BaseItem item, SubscriptionPlanCallback callback) {
        Bundle args = new Bundle();
        args.putParcelable(ITEM_EXTRA_1, item);
        args.putParcelable(ITEM_EXTRA_2, callback);

        SubscriptionPlansDialog fragment = new SubscriptionPlansDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The plans go into the arguments rather than outState, so onCreate of a recreated
        // fragment reads them back under ITEM_EXTRA_3 and startTask skips the network call. The
        // stored copy already holds the appended redeem entry, and null is stored when nothing has
        // loaded yet.
        getArguments().putParcelableArrayList(ITEM_EXTRA_3, mSubscriptionPlans == null ? null : new ArrayList<>(mSubscriptionPlans));
    }

    @Override
    public boolean isSameInstance(Parcelable obj) {
        // Reports false for every object passed in.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        mItem = getArguments().getParcelable(ITEM_EXTRA_1);
        // The store type drives the colours below, and the media type is later formatted into the
        // plans URL.
        mStoreType = Utilities.getStoreTypeFromBaseItem(mItem);
        mMediaType = Utilities.getMediaTypeFromBaseItem(mItem);
        mCallback = getArguments().getParcelable(ITEM_EXTRA_2);
        // This is null on first creation and non-null only after onSaveInstanceState has stored a
        // list.
        mSubscriptionPlans = getArguments().getParcelableArrayList(ITEM_EXTRA_3);

        textColor87 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A87, mStoreType );
        textColor54 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A54, mStoreType);
        accentColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, mStoreType);
        disabledColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A54, mStoreType);
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.subscription_plans_dialog, container, false);
        this.separator1 = contentView.findViewById(R.id.separator1);
        this.separator2 = contentView.findViewById(R.id.separator2);
        itemImage = (ImageView) contentView.findViewById(R.id.item_image);
        textTitle = (TextView) contentView.findViewById(R.id.text_title);
        textDescription = (TextView) contentView.findViewById(R.id.text_description);
        textSelectPlan = (TextView) contentView.findViewById(R.id.text_select_plan);
        recyclerView = (RecyclerView) contentView.findViewById(R.id.recycler_view);
        progressBar = (ProgressBar) contentView.findViewById(R.id.progressBar);
        checkBox = (CheckBox) contentView.findViewById(R.id.checkBox);
        this.termsParentLayout = (ViewGroup) contentView.findViewById(R.id.termsParentLayout);
        this.textFixed1 = (TextView) contentView.findViewById(R.id.textFixed1);
        this.termsTV = (TextView) contentView.findViewById(R.id.termsTV);
        subscribeButton = (RoundedProgressView) contentView.findViewById(R.id.subscribeButton);
        this.subscribeButton.setText(R.string.download_state_caption_subscribe, true);

        termsParentLayout.setOnClickListener(this);
        subscribeButton.setOnClickListener(this);
        checkBox.setOnCheckedChangeListener(this);

        recyclerView.setHasFixedSize(true);
        // Landscape shows the plans in two columns. On screens shorter than 1080 pixels, the list
        // container's height is also set to the general_120_dp dimension.
        if(UIUtils.isLandscape() ) {
            recyclerView.setLayoutManager(new GridLayoutManager(mActivity, 2));
            if(UIUtils.getScreenHeight(getContext()) < 1080) {
                int height = getContext().getResources().getDimensionPixelSize(R.dimen.general_120_dp);
                View recyclerLayout = contentView.findViewById(R.id.recycler_layout);
                recyclerLayout.getLayoutParams().height = height;
            }
        }else {
            // Portrait shows the plans in a single vertical column.
            recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        }

        handleViewsColors();
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Button state is set before any plans are bound, so it reflects only the checkbox and any
        // restored list. startTask then either binds cached plans at once or fetches them
        // asynchronously.
        handleSubscribeButtonStatus();
        loadImages();
        startTask();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title bar is removed here because requestFeature must run before the window's
        // content is set, and that happens after onCreateDialog returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    private void handleViewsColors() {
        textTitle.setTextColor(accentColor);
        textDescription.setTextColor(textColor87);
        textSelectPlan.setTextColor(textColor54);
        textFixed1.setTextColor(textColor87);
        separator1.setBackgroundColor(UIUtils.getSelectorColor());
        separator2.setBackgroundColor(UIUtils.getSelectorColor());
        // The terms link and the checkbox use the main store's accent colour, not the colour of
        // the item's store.
        int main_color = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, StoreType.MAIN);
        termsTV.setPaintFlags(termsTV.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        termsTV.setTextColor(main_color);
        UIUtils.tintView(checkBox, main_color);
        subscribeButton.setTextSize(14);
        this.subscribeButton.setStrokeWidth(1);
        handleSubscribeButtonStatus();
        // The background follows the app's current store type, not mStoreType.
        contentView.setBackgroundColor(Redemption.getInstance().getColorLoader().getColorID(ColorType.BACKGROUND_COLOR_A0, Redemption.getInstance().getStoreType()));
    }

    private void loadImages() {
        // 80 dp is converted to pixels and used as both width and height in the cropper URL, and a
        // low-quality marker is then appended to the URL.
        int size = UIUtils.convertDpToPixel(getResources(), 80.0F);
        String imageUrl = String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL, size, size, mItem.getImageURL());

        imageUrl = Utilities.appendImageMetaData(imageUrl, ImageQuality.LOW);

        // The placeholder follows the same rule as the other dialog: theme value 2 picks the plain
        // drawable, and other values pick the white one.
        int placeholderResId = Utils.sTheme == 2 ? R.drawable.music_subscription : R.drawable.music_subscription_white;
        Drawable placeholder = new TintDrawable.Builder(placeholderResId, getContext()).build();

        // The tinted placeholder shows until the cropped image loads, and CropTransform, created
        // with the value 6, is applied before the image is placed.
        Redemption.getInstance().getPicassoClient()
                .load(imageUrl)
                .transform(new CropTransform(mActivity.getApplicationContext(), 6))
                .placeholder(placeholder)
                .into(itemImage);
    }

    private void startTask() {

        // Plans restored from the arguments are bound directly, while an empty or null list falls
        // through to a fresh fetch.
        if (mSubscriptionPlans != null && !mSubscriptionPlans.isEmpty()) {
            handleOnGetData();
            return;
        }

        // Any earlier request is cancelled so it is not left running beside the new one and
        // replacing mSubscriptionPlans.
        CustomThread.cancelTask(mSubscriptionPlansTask);

        HttpTask.TaskListener<List<SubscriptionPlan>> listener = new HttpTask.TaskListener<List<SubscriptionPlan>>() {
            @Override
            public void onPreExecute() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPostExecute(ResponseData<String> result, List<SubscriptionPlan> response) {
                progressBar.setVisibility(View.GONE);

                // A null body counts as failure: a toast is shown and the dialog is dismissed, and
                // dismiss does not trigger onCancel, so the callback is not told.
                if (response == null) {
                    UIUtils.showToast(R.string.msg_failed_to_get_subscription_plans);
                    dismiss();
                    return;
                }

                mSubscriptionPlans = response;

                // The redeem-code entry is appended as the last element, and the adapter's isLast
                // relies on that position to draw this row as the bold redeem caption.
                mSubscriptionPlans.add(new RedeemPlan());

                // Even with a usable body, a NETWORK or GENERAL error type still shows a toast,
                // and the list is bound either way.
                if (result != null) {
                    if (result.errorType == ErrorType.NETWORK) {
                        UIUtils.showToast(mActivity, R.string.no_network_connection_toast);
                    } else if(result.errorType == ErrorType.GENERAL) {
                        UIUtils.showToast(mActivity, R.string.msg_failed_to_get_subscription_plans);
                    }
                }

                handleOnGetData();
            }
        };


        String url = String.format(SamConstants.ServicesConstants.SUBSCRIPTION_PLANS_URL, mMediaType.name());
        // contentGroupId is added only when the item id is non-null and non-empty; for example, id
        // 42 appends &contentGroupId=42 to the formatted URL.
        if (mItem.getId() != null && !"".equalsIgnoreCase(mItem.getId())) {
            url += "&contentGroupId=" + mItem.getId();
        }
        HttpRequest request = new HttpRequest.Builder(url)
                .headers(Utilities.HTTPUtils.generateDeviceInfoHeaders(mActivity))
                .build();
        // The body is deserialized into a list of SubscriptionPlan through the Jackson type
        // reference, and the task is kept so it can be cancelled in onDestroy or by a later
        // startTask.
        this.mSubscriptionPlansTask = new HttpTask.Builder()
                .httpRequest(request)
                .typeReference(new TypeReference<List<SubscriptionPlan>>() {})
                .listener(listener)
                .execute();
    }

    private void handleOnGetData() {
        handleSubscribeButtonStatus();
        // A new adapter on each call resets the selection to position 0.
        mAdapter = new CustomAdapter();
        recyclerView.setAdapter(mAdapter);
    }

    private void handleSubscribeButtonStatus() {
        // For example, with the box checked but plans still null while loading, the button stays
        // disabled until handleOnGetData checks again.
        boolean enable = checkBox.isChecked() && mSubscriptionPlans != null && !mSubscriptionPlans.isEmpty();
        subscribeButton.setEnabled(enable);

        // The background colour follows the enabled state: the accent colour when enabled, and the
        // A54 colour otherwise.
        ColorType colorType = enable ? ColorType.ACCENT_COLOR_A0 : ColorType.DEFAULT_COLOR_A54;
        UIUtils.setButtonBackground(subscribeButton , colorType, mStoreType);
    }

    @Override
    public void onClick(View v) {
        if (v == subscribeButton) {
            // A disabled button gets no clicks, and enabling needs a non-empty list, which is
            // bound to mAdapter in the same step. The selected item may be the RedeemPlan entry,
            // which the callback receives like any other plan.
            mCallback.onSubscriptionPlanSelected(mActivity, mItem, mAdapter.getSelectedItem());
            dismiss();
        }else if (v == termsParentLayout) {
            openTermsAndConditionDialog();
        }
    }

    public void openTermsAndConditionDialog() {
        // A fresh WebView is built on each tap, with JavaScript enabled for the terms page.
        WebView webView = new WebView(mActivity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String request) {
                String url = request.replace("http://www.redemption-host.example/%22", "");
                url =url.replace("%22", "");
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

        String url;
        // The language follows layout direction, giving "ar" for RTL and "en" otherwise, and theme
        // value 2 gives "dark" while any other gives "light". For example, an LTR layout with
        // theme 2 formats the URL with "en" and "dark".
        if (Utils.sTheme == 2) {
            if (UIUtils.isLayoutDirectionRTL()) {
                url = String.format(SamConstants.ServicesConstants.TERMS_CONDITION_URL, "ar", "dark");
            } else {
                url = String.format(SamConstants.ServicesConstants.TERMS_CONDITION_URL, "en", "dark");
            }
        } else {
            if (UIUtils.isLayoutDirectionRTL()) {
                url = String.format(SamConstants.ServicesConstants.TERMS_CONDITION_URL, "ar", "light");
            } else {
                url = String.format(SamConstants.ServicesConstants.TERMS_CONDITION_URL, "en", "light");
            }
        }

        webView.loadUrl(url);
        webView.setBackgroundColor(Redemption.getInstance().getColorLoader().getColorID(ColorType.BACKGROUND_COLOR_A0, Redemption.getInstance().getStoreType()));
        // Long presses are consumed so the WebView's own long-press handling does not run.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        webView.setLongClickable(false);

        // Theme value 2 selects the dark dialog style, and any other value selects the light one.
        AlertDialog dialog = new AlertDialog.Builder(mActivity, Utils.sTheme == 2 ?
                R.style.OpenSourceDialogStyleDark :
                R.style.OpenSourceDialogStyleLight).
                setTitle((CharSequence) null).
                setCancelable(true).
                setView(webView).
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                    }
                }).create();
        // AlertDialog buttons are reachable once the dialog is shown, so the selector background
        // for the positive button is applied in the show listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // handle selector color
                Button btn = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                btn.setBackground(UIUtils.getViewSelector());
            }
        });

        // The dialog is shown through the helper with -1 and the main store's accent colour as its
        // styling arguments.
        Utilities.DialogUtils.showDialogWithStyle(dialog,
                -1,
                Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, StoreType.MAIN));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the terms checkbox re-evaluates the subscribe button.
        if (buttonView == checkBox) {
            handleSubscribeButtonStatus();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // When a login has happened, user info is rebroadcast with all three flags false before
        // the caller is told about the cancel.
        if (Redemption.getInstance().isLoginHappened()) {
            SamsungAccountManager.getInstance().sendUpdateUserInfoBroadcast(false, false, false);
        }
        mCallback.onCancel(mActivity, mItem);
    }

    @Override
    public void onDestroy() {
        // Cancelling here keeps the listener from touching views or calling dismiss after the
        // fragment is destroyed.
        CustomThread.cancelTask(mSubscriptionPlansTask);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change, such as rotation, closes the dialog, so the grid or list
        // layout chosen in onCreateView is never rebuilt for the new orientation.
        dismiss();
    }

    /**
     * This single-choice adapter reads mSubscriptionPlans directly, and selectedItemPos starts at
     * 0, so the first row is preselected.
     */
    private class CustomAdapter extends RecyclerView.Adapter<CustomViewHolder> {
        private int selectedItemPos;
        private String forString;

        public CustomAdapter() {
            forString = mActivity.getString(R.string.dialog_for_caption);
        }

        @Override
        public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CustomViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.row_subscription_plan, parent, false));
        }

        @Override
        public void onBindViewHolder(final CustomViewHolder holder, int position) {

            // The selected row tints its radio button and title with the accent colour, and other
            // rows use textColor87.
            boolean selected = isSelected(position);

            holder.radioButton.setChecked(selected);
            UIUtils.tintView(holder.radioButton, selected ? accentColor : textColor87);
            holder.txtTitle.setTextColor(selected ? accentColor : textColor87);

            // The listener is rebound on every bind and reads getAdapterPosition at click time.
            // Both the old and the new rows are refreshed so the check mark moves.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedItemPos != holder.getAdapterPosition()) {
                        int oldSelectedPos = selectedItemPos;
                        selectedItemPos = holder.getAdapterPosition();
                        notifyItemChanged(oldSelectedPos);
                        notifyItemChanged(selectedItemPos);
                    }
                }
            });

            // the last row is the redeem code entry
            if (isLast(position)) {
                // A bold StyleSpan covers the whole caption, from 0 to its length.
                SpannableString string = new SpannableString(getContext().getString(R.string.redeem_code));
                string.setSpan(new StyleSpan(Typeface.BOLD),0, string.length(), 0);
                holder.txtTitle.setText(string);
            } else {
                SubscriptionPlan item = getItem(position);
                // The row text for a plan is whatever SubscriptionPlan.toString returns.
                holder.txtTitle.setText(item.toString());
            }
        }

        @Override
        public int getItemCount() {
            // The count is zero while no plans are loaded, so an adapter set early draws nothing.
            return mSubscriptionPlans != null ? mSubscriptionPlans.size() : 0;
        }
        public SubscriptionPlan getItem(int index) {
            return mSubscriptionPlans.get(index);
        }

        public boolean isLast(int index) {
            // For example, with three plans plus the redeem entry (size 4), only index 3 is last.
            return index + 1 == getItemCount();
        }

        public SubscriptionPlan getSelectedItem() {
            // This returns the RedeemPlan instance when the last row is the one selected.
            return getItem(selectedItemPos);
        }

        private boolean isSelected(int pos) {
            return selectedItemPos == pos;
        }
    }

    /**
     * The callback implements Parcelable so it can be stored in the argument bundle, and concrete
     * subclasses supply the cancel and plan-selected actions.
     */
    public static abstract class SubscriptionPlanCallback implements Parcelable {

        public abstract void onCancel(Activity activity, BaseItem item);

        public abstract void onSubscriptionPlanSelected(Activity activity, BaseItem item, SubscriptionPlan subscriptionPlan);

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    }


    private class CustomViewHolder extends RecyclerView.ViewHolder {
        public TextView txtTitle;
        public RadioButton radioButton;

        public CustomViewHolder(View itemView) {
            super(itemView);
            txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
            radioButton = (RadioButton) itemView.findViewById(R.id.radioButton);
            // The row background is a view selector built from the card selector colour.
            itemView.setBackground(UIUtils.getViewSelector(UIUtils.getCardSelectorColor()));
        }
    }
}
