package com.samsung.srjo.redemption.iap;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.osp.app.signin.SignInService;
import com.samsung.srjo.redemption.ContentServerRule;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.StartApp;
import com.samsung.srjo.redemption.activities.BaseActivity;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.ReAuthenticationPeriod;
import com.samsung.srjo.redemption.iap.dialogs.PaymentMethodsDialog;
import com.samsung.srjo.redemption.iap.dialogs.RedeemCodeDialog;
import com.samsung.srjo.redemption.model.MusicItem;
import com.samsung.srjo.redemption.utilities.SamsungAccountManager;
import com.samsung.srjo.redemption.utilities.SubscriptionManager;
import com.samsung.srjo.redemption.utilities.Utilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Buying as a new, signed-in user whose billing answers unpaid: the purchase check opens the
 * payment methods dialog with the operator's method; a redeem code must not be empty.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Redemption.class)
public class BuyingTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    private AppCompatActivity signedInHome() throws Exception {
        AppCompatActivity home = (AppCompatActivity) StartApp.launchToHome(30000);
        assertNotNull("home does not open", home);
        SignInService.signIn(home, "buyer@example.com", "New Buyer", "19900101", "JO");
        final boolean[] signedIn = {false};
        SamsungAccountManager.getInstance().loginToSAAndGetUserInfo(home, new SamsungAccountManager.SAListener(home) {
            @Override
            public void onSuccess(int requestCode) {
                signedIn[0] = true;
            }
        });
        assertTrue("sign-in fails", StartApp.waitFor(() -> signedIn[0], 10000));
        // The user's settings: storage allowed, no password asked before a purchase.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Utilities.Preferences.setReAuthenticationPeriod(ReAuthenticationPeriod.NEVER);
        return home;
    }

    @Test
    public void buyingASongOpensThePaymentMethods() throws Exception {
        AppCompatActivity home = signedInHome();
        MusicItem song = new MusicItem(); // "Sunrise Road" of the album "Morning Light"
        song.setId("3001");
        song.setGroupId("2001");
        song.setTitle("Sunrise Road");

        SamIapManager.getInstance().setButtonAction(song, ItemType.ITEM, null, home, true, null);
        // The server's check answers "not purchased": the payment methods dialog opens.
        assertTrue("no payment dialog", StartApp.waitFor(() -> paymentDialog(home) != null
                && paymentDialog(home).getView() != null && withText(paymentDialog(home).getView(), "Local operator") != null, 40000));
        View operator = withText(paymentDialog(home).getView(), "Local operator");
        while (!operator.isClickable() && operator.getParent() instanceof View) {
            operator = (View) operator.getParent();
        }
        operator.performClick();
        assertTrue("the buy button stays off", StartApp.waitFor(() -> paymentDialog(home).getView().findViewById(R.id.pmd_btn_buy).isEnabled(), 5000));
    }

    private static PaymentMethodsDialog paymentDialog(AppCompatActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof PaymentMethodsDialog) {
                return (PaymentMethodsDialog) f;
            }
        }
        return null;
    }

    @Test
    public void aRedeemCodeMustNotBeEmpty() throws Exception {
        AppCompatActivity home = signedInHome();
        SubscriptionManager.getInstance().subscribeUsingRedeemCode((BaseActivity) home);
        assertTrue("no redeem dialog", StartApp.waitFor(() -> redeemDialog(home) != null && redeemDialog(home).getView() != null, 10000));
        View dialog = redeemDialog(home).getView();
        View redeem = dialog.findViewById(R.id.redeem_btn);
        EditText code = dialog.findViewById(R.id.redeem_txt_code);
        assertFalse("an empty code can be sent", redeem.isEnabled());
        code.setText("   ");
        assertFalse("a blank code can be sent", redeem.isEnabled());
        code.setText("GIFT-0000");
        assertTrue(redeem.isEnabled());
    }

    private static View withText(View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = withText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static RedeemCodeDialog redeemDialog(AppCompatActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof RedeemCodeDialog) {
                return (RedeemCodeDialog) f;
            }
        }
        return null;
    }
}
