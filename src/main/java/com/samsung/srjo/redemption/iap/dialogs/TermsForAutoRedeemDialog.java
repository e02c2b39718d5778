/*
 * Shows a dialog that offers a redeem-code subscription and keeps its start button locked until a
 * terms checkbox is ticked. showDialog puts a RedeemCodeInfo into the fragment arguments, onCreate
 * reads it back, and onCreateView fills the title, description and button text from it, using
 * colors from the shared ColorLoader. Each change to the checkbox goes through onCheckedChanged
 * into handleSubscribeButtonStatus, which enables or greys the start button. Tapping the terms row
 * opens a second AlertDialog whose WebView loads a terms URL picked by theme and layout direction.
 * The redeem row hands off to SubscriptionManager and the start button to SamIapManager, and each
 * one dismisses this dialog.
 */
package com.samsung.srjo.redemption.iap.dialogs;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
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
import android.widget.TextView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.BaseActivity;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.fragments.RemotelyDismissedDialog;
import com.samsung.srjo.redemption.iap.SamIapManager;
import com.samsung.srjo.redemption.iap.model.RedeemCodeInfo;
import com.samsung.srjo.redemption.iap.model.RedeemCodePaymentMethod;
import com.samsung.srjo.redemption.themes.ColorLoader;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.themes.Utils;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.SubscriptionManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.Utilities.DialogUtils;
import com.samsung.srjo.redemption.utilities.ui.DrawableManager;
import com.samsung.srjo.redemption.utilities.ui.TintDrawable;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.view.civ.CircularImageView;
import com.samsung.srjo.view.civ.RoundedProgressView;

public class TermsForAutoRedeemDialog extends RemotelyDismissedDialog implements CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "TermsForSubscriptionDialog";
    private static final String EXTRA_REDEEM_INFO = "extra_redeem_code_info";
    private int grey;
    private int gold;
    private int greyLt;
    private RedeemCodeInfo redeemCodeInfo = null;
    private boolean isRedeemDialogShowing;
    private int accentColor;
    private int bacgkgroundColor;

    private RedeemCodePaymentMethod redeemCodePaymentMethod = null;

    /**
     * Passes the info through the arguments Bundle rather than a field, because fragment arguments
     * outlive re-creation of the fragment; the returned fragment has already been shown under TAG.
     */
    public static TermsForAutoRedeemDialog showDialog(AppCompatActivity activity, RedeemCodeInfo redeemCodeInfo) {
        TermsForAutoRedeemDialog fragment = new TermsForAutoRedeemDialog();

        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_REDEEM_INFO, redeemCodeInfo);
        fragment.setArguments(bundle);

        fragment.show(activity.getSupportFragmentManager(), TAG);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be built through showDialog so that the arguments exist; onCreateView
        // uses redeemCodeInfo directly.
        redeemCodeInfo = getArguments().getParcelable(EXTRA_REDEEM_INFO);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sizes the dialog window with a 0.85 factor here in onStart, when the window already
        // exists.
        DialogUtils.calculateDialogDimension(getDialog(), 0.85f);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(activity).inflate(R.layout.free_sub_agreement_dialog, container, false);
        // A window feature must be requested before content is added, so this runs while the view
        // is still being built.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        bacgkgroundColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.BACKGROUND_COLOR_A0, Redemption.getInstance().getStoreType());

        isRedeemDialogShowing = false;

        ColorLoader colorLoader = Redemption.getInstance().getColorLoader();
        // The accent comes from the MAIN palette and gold from the MUSIC palette, while the greys
        // follow the current store type.
        accentColor = colorLoader.getColorID(ColorType.ACCENT_COLOR_A0, StoreType.MAIN);
        gold = colorLoader.getColorID(ColorType.ACCENT_COLOR_A0, StoreType.MUSIC);
        grey = colorLoader.getColorID(ColorType.DEFAULT_COLOR_A54, Redemption.getInstance().getStoreType());
        greyLt = colorLoader.getColorID(ColorType.DEFAULT_COLOR_A87, Redemption.getInstance().getStoreType());

        view.findViewById(R.id.dialog_layout).setBackgroundColor(colorLoader.getColorID(ColorType.BACKGROUND_COLOR_A0, Redemption.getInstance().getStoreType()));

        final CircularImageView circularImage = (CircularImageView) view.findViewById(R.id.image);
        circularImage.setStrokeWidth(2);
        circularImage.removeProgressMode(8);

        // The theme value 2 selects the first image here; the same test picks "dark" in the terms
        // URL and the dark dialog style below.
        circularImage.setImageResource(Utils.sTheme == 2 ? R.drawable.music_subscription : R.drawable.music_subscription_white);

        Drawable drawable = new TintDrawable.Builder(R.drawable.ic_redeem_black).color(accentColor).build();
        ((ImageView) view.findViewById(R.id.img_redeem)).setImageDrawable(drawable);

        ((TextView) view.findViewById(R.id.txt_use_redeem)).setTextColor(grey);
        view.findViewById(R.id.use_redeem_layout).setBackground(new DrawableManager
                .Builder(0)
                .fillColor(bacgkgroundColor)
                .withRipple(true).build());

        view.findViewById(R.id.use_redeem_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host activity must be a BaseActivity, or this cast throws; the dialog closes
                // once the redeem flow has started.
                SubscriptionManager.getInstance().subscribeUsingRedeemCode((BaseActivity) getActivity());
                dismiss();
            }
        });


        final TextView title = (TextView) view.findViewById(R.id.txt_title);
        title.setText(Utilities.getStringWithDefault(redeemCodeInfo.getTitle2()));
        title.setTextColor(gold);
        ((TextView) view.findViewById(R.id.txt_description)).setText(Utilities.getStringWithDefault(redeemCodeInfo.getDescription2()));

        TextView terms = (TextView) view.findViewById(R.id.txt_terms);
        // The underline flag is ORed in so the paint flags that are already set are kept.
        terms.setPaintFlags(terms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        terms.setTextColor(accentColor);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
        checkBox.setOnCheckedChangeListener(this);
        UIUtils.tintView(checkBox, accentColor);

        RoundedProgressView buttonStart = (RoundedProgressView) view.findViewById(R.id.btn_start);
        buttonStart.setText(Utilities.getStringWithDefault(redeemCodeInfo.getButtonText2()), true);
        buttonStart.setTextSize(14);
        buttonStart.setStrokeWidth(1);
        // The root view is passed in because getView() still returns null inside onCreateView;
        // this sets the button to match the checkbox's starting state.
        handleSubscribeButtonStatus(view);
        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This dialog is dismissed before the purchase flow starts, using the same
                // redeemCodeInfo that filled the labels.
                dismiss();
                SamIapManager.getInstance().subscribeToMusicAllAccess(activity, redeemCodeInfo);
            }
        });

        view.findViewById(R.id.termsParentLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTermsAndConditionDialog();

            }
        });
        return view;
    }

    /**
     * Looks up both widgets under the given root; when the box is checked the button is enabled
     * with the ACCENT_COLOR_A0 background, and when it is unchecked the button is disabled with
     * DEFAULT_COLOR_A54, both from the MUSIC palette.
     */
    private void handleSubscribeButtonStatus(View view) {
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
        boolean isChecked = checkBox.isChecked();

        RoundedProgressView view1 = ((RoundedProgressView) view.findViewById(R.id.btn_start));
        view1.setEnabled(isChecked);
        UIUtils.setButtonBackground(view1, isChecked ? ColorType.ACCENT_COLOR_A0 : ColorType.DEFAULT_COLOR_A54, StoreType.MUSIC);

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Once the view exists, getView() returns the same root that onCreateView returned.
        handleSubscribeButtonStatus(getView());
    }

    public void openTermsAndConditionDialog() {


        // Each call builds a new WebView and a new AlertDialog, so opening the terms twice shows
        // two separate pages.
        final WebView wvContent = new WebView(getContext());
        wvContent.getSettings().setJavaScriptEnabled(true);
        wvContent.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links inside the terms page are opened outside the dialog
                url = url.replace("http://www.terms-host.example/%22", "");
                // Removes the fixed prefix and then any remaining %22, the percent-encoded double
                // quote, before the link is opened.
                url = url.replace("%22", "");
                Utilities.openURL(activity, url);
                // Returning true stops the WebView from loading the link itself, so the terms page
                // stays in place.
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
        // The format gets a language and a theme: "ar" when the layout runs right to left,
        // otherwise "en", then "dark" when the theme value is 2, otherwise "light"; for example,
        // theme 2 with RTL gives format(TERMS_CONDITION_URL, "ar", "dark").
        if (Utils.sTheme == 2)
            url = UIUtils.isLayoutDirectionRTL() ? String.format(SamConstants.ServicesConstants.TERMS_CONDITION_URL, "ar", "dark") : String.format(SamConstants.ServicesConstants.TERMS_CONDITION_URL, "en", "dark");
        else
            url = UIUtils.isLayoutDirectionRTL() ? String.format(SamConstants.ServicesConstants.TERMS_CONDITION_URL, "ar", "light") : String.format(SamConstants.ServicesConstants.TERMS_CONDITION_URL, "en", "light");

        wvContent.loadUrl(url);
        wvContent.setBackgroundColor(Redemption.getInstance().getColorLoader().getColorID(ColorType.BACKGROUND_COLOR_A0, Redemption.getInstance().getStoreType()));
        // Swallow long presses so no text selection is offered
        wvContent.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                return true;
            }
        });
        // The listener above consumes long presses, and this also marks the view as not
        // long-clickable.
        wvContent.setLongClickable(false);
        AlertDialog dialog = new AlertDialog.Builder(getContext(), Utils.sTheme == 2 ? R.style.OpenSourceDialogStyleDark : R.style.OpenSourceDialogStyleLight)
                .setTitle((CharSequence) null).setCancelable(true)
                .setView(wvContent)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).create();
        // An AlertDialog's buttons exist only once it is shown, so the positive button gets its
        // selector background in onShow.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button = ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE);
                button.setBackground(UIUtils.getViewSelector());
            }
        });
        // Shows the dialog through DialogUtils with white and the MAIN accent color.
        DialogUtils.showDialogWithStyle(dialog, Color.WHITE, Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, StoreType.MAIN));
    }
}
