/*
 * Lets the user update the expiry date and CVC of a stored card. newInstance puts the
 * CardPaymentMethod into the arguments, onCreate reads it back, and onCreateView labels the card,
 * tints the icons and wires the default checkbox to swap its drawable. onClick handles cancel and
 * register: register checks the CVC and expiry, writes them into the card and runs an
 * UpdateCardRequest. Invalid input only shows a toast and leaves the dialog open.
 */
package com.samsung.srjo.redemption.iap.dialogs;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.fragments.RemotelyDismissedDialog;
import com.samsung.srjo.redemption.iap.http.UpdateCardRequest;
import com.samsung.srjo.redemption.iap.model.CardPaymentMethod;
import com.samsung.srjo.redemption.themes.ColorLoader;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.CardValidator;
import com.samsung.srjo.redemption.utilities.ui.TintDrawable;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

public class UpdateCreditCardDialog extends RemotelyDismissedDialog implements View.OnClickListener {

    public static final String       TAG       = "RegisterCreditCardDialog";
    private static final String      ARG_CARD  = "arg_card";
    private View                     rootView;
    CardPaymentMethod                card;
    private int                      accentColor;
    private int                      colorGrey;
    private int                      colorGreyLt;
    private CheckBox                 defaultCheck;
    private Drawable                 cardDrawable;
    private Drawable                 calendar;
    private Drawable                 unchecked;
    private Drawable                 checked;

    /**
     * Only creates the dialog; the caller has to show it.
     */
    public static UpdateCreditCardDialog newInstance(CardPaymentMethod card) {
        UpdateCreditCardDialog dialog = new UpdateCreditCardDialog();
        Bundle bundle = new Bundle();
        bundle.putParcelable(ARG_CARD, card);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The card is read back from the arguments, and onCreateView and onClick both use it
        // directly.
        card = getArguments().getParcelable(ARG_CARD);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.dlg_update_creditcard, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        ColorLoader colorLoader = Redemption.getInstance().getColorLoader();
        accentColor = colorLoader.getColorID(ColorType.ACCENT_COLOR_A0, StoreType.MAIN);
        colorGrey = colorLoader.getColorID(ColorType.DEFAULT_COLOR_A54, Redemption.getInstance().getStoreType());
        // colorGreyLt also colors the card label, which is the upper-cased network name followed
        // by " xxx_" and the hint; for example, network "visa" with hint "1234" shows "VISA
        // xxx_1234".
        colorGreyLt = colorLoader.getColorID(ColorType.DEFAULT_COLOR_A87, Redemption.getInstance().getStoreType());

        ((TextView) rootView.findViewById(R.id.reg_card_title)).setTextColor(colorGrey);

        ((TextView) rootView.findViewById(R.id.reg_card_txt_number)).setTextColor(colorGreyLt);
        ((TextView) rootView.findViewById(R.id.reg_card_txt_number)).setText(
                card.getNetworkName().toUpperCase() + " xxx_" + card.getHint());

        ((TextView) rootView.findViewById(R.id.reg_card_txt_static_expiry)).setTextColor(colorGreyLt);
        ((TextView) rootView.findViewById(R.id.reg_card_txt_static_cvc)).setTextColor(colorGreyLt);

        ((TextView) rootView.findViewById(R.id.reg_card_txt_cancel)).setTextColor(colorGreyLt);
        ((TextView) rootView.findViewById(R.id.reg_card_txt_register)).setTextColor(accentColor);

        defaultCheck = (CheckBox) rootView.findViewById(R.id.reg_card_chk_default);
        defaultCheck.setTextColor(colorGreyLt);


        rootView.findViewById(R.id.reg_card_separator1).setBackgroundColor(UIUtils.getSelectorColor());
        rootView.findViewById(R.id.reg_card_separator2).setBackgroundColor(UIUtils.getSelectorColor());

        // One tinted drawable instance serves both the card image and the CVC image.
        cardDrawable = new TintDrawable.Builder(R.drawable.ic_visa).color(colorGrey).build();
        ((ImageView) rootView.findViewById(R.id.reg_card_img_card)).setImageDrawable(cardDrawable);
        ((ImageView) rootView.findViewById(R.id.reg_card_img_cvc)).setImageDrawable(cardDrawable);

        calendar = new TintDrawable.Builder(R.drawable.ic_calendar).color(colorGrey).build();
        ((ImageView) rootView.findViewById(R.id.reg_card_img_calendar)).setImageDrawable(calendar);

        unchecked = new TintDrawable.Builder(R.drawable.ic_unchecked).color(colorGrey).build();
        checked = new TintDrawable.Builder(R.drawable.ic_check_box_checked).color(accentColor).build();

        // The box starts with the grey unchecked drawable, and the listener swaps between the grey
        // and accent drawables on every change.
        defaultCheck.setButtonDrawable(unchecked);
        defaultCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    defaultCheck.setButtonDrawable(checked);
                } else {
                    defaultCheck.setButtonDrawable(unchecked);
                }
            }
        });
        rootView.findViewById(R.id.reg_card_txt_cancel).setOnClickListener(this);
        rootView.findViewById(R.id.reg_card_txt_register).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        // The two checks are separate ifs, but a view has one id, so each click runs at most one
        // branch.
        if (view.getId() == R.id.reg_card_txt_cancel) {
            dismiss();
        }
        if (view.getId() == R.id.reg_card_txt_register) {
            String cvc = ((TextView) rootView.findViewById(R.id.reg_card_txt_cvc)).getText().toString();
            String month = ((TextView) rootView.findViewById(R.id.reg_card_txt_exp_month)).getText().toString();
            String year = ((TextView) rootView.findViewById(R.id.reg_card_txt_exp_year)).getText().toString();

            boolean isValidData = true;
            // The CVC is checked first and the expiry only when a CVC is present, so one click
            // shows at most one toast.
            if (TextUtils.isEmpty(cvc)) {
                isValidData = false;
                Toast.makeText(getContext(), R.string.empty_ccv, Toast.LENGTH_SHORT).show();
            } else if (!CardValidator.validateExpiryDate(month, year)) {
                isValidData = false;
                Toast.makeText(getContext(), R.string.invalid_expiry_date, Toast.LENGTH_SHORT).show();
            }
            if (isValidData) {
                // The card from the arguments is changed in place before it is handed to the
                // request.
                card.setMonth(month);
                card.setYear(year);
                card.setCvv(cvc);
                UpdateCardRequest request = new UpdateCardRequest(getContext(), 1467908, card);
                request.execute();
            }
        }
    }

}
