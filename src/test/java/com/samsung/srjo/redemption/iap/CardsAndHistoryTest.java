/*
 * Exercises card registration, purchase history and refunds for a freshly signed-in user, against
 * the content server rule. Each test signs in through signedInHome, then builds the activity under
 * test on top with Robolectric and drives it by visible text. registerWith fills the four card
 * fields, clicks register and returns whatever toast followed, resetting ShadowToast first so an
 * older toast is never read. webViewIn finds the disclaimer page's WebView. recorded reads the
 * app's action log off the main thread, and cardDialog finds the card dialog fragment.
 */
package com.samsung.srjo.redemption.iap;

import static com.samsung.srjo.redemption.ScreenUi.find;
import static com.samsung.srjo.redemption.ScreenUi.tap;
import static com.samsung.srjo.redemption.ScreenUi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.samsung.srjo.redemption.ContentServerRule;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.StartApp;
import com.samsung.srjo.redemption.activities.DistributorActivity;
import com.samsung.srjo.redemption.analytics.ActionDatabaseAccess;
import com.samsung.srjo.redemption.activities.UserProfileActivity;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.fragments.RefundReasonsFragment;
import com.samsung.srjo.redemption.iap.dialogs.RegisterCreditCardDialog;
import com.samsung.srjo.redemption.iap.model.PurchaseTransaction;
import com.samsung.srjo.redemption.iap.model.RefundStatus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;

/**
 * Cards, purchase history and refunds as a new, signed-in user whose billing answers unpaid: the
 * card dialog checks its fields and the tokenizer the server names refuses the card; the history
 * is empty; a refund the server holds no transaction for is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Redemption.class, qualifiers = "w411dp-h891dp")
public class CardsAndHistoryTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    /**
     * Only launches and signs in; unlike the buying tests' helper it grants no permissions and
     * leaves the re-authentication setting alone.
     */
    private AppCompatActivity signedInHome() throws Exception {
        AppCompatActivity home = (AppCompatActivity) StartApp.launchToHome(30000);
        assertNotNull("home does not open", home);
        StartApp.signIn(home, "buyer@example.com", "New Buyer", "19900101");
        return home;
    }

    @Test
    public void aCardIsCheckedThenRefusedByTheTokenizer() throws Exception {
        signedInHome();
        // The profile is built only after sign-in has finished, so it loads the signed-in user's
        // data.
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        // The server's card-billing answer names its own tokenizer.
        assertTrue("no card billing answer", waitFor(() -> CheckoutEnvironment.INSTANCE.isInitialized(), 30000));
        // The URL itself is the failure message, so a tokenizer outside the test server shows up
        // in the report.
        assertTrue(CheckoutEnvironment.INSTANCE.getUrl(), CheckoutEnvironment.INSTANCE.getUrl().startsWith(server.server().baseUrl()));
        assertTrue("no cards section", waitFor(() -> find(profile, "Manage") != null, 30000));
        tap(profile, "Manage");
        // No saved card: the list holds only the "add" row.
        assertTrue("no add row", waitFor(() -> find(profile, "Add a credit card") != null, 30000));
        tap(profile, "Add a credit card");
        assertTrue("no disclaimer", waitFor(() -> find(profile, "Accept") != null, 30000));
        // The disclaimer page comes from the content server.
        String page = shadowOf(webViewIn(ShadowDialog.getLatestDialog().getWindow().getDecorView())).getLastLoadedUrl();
        assertTrue(page, page.startsWith(server.server().baseUrl()));
        tap(profile, "Accept");
        // The fragment can exist before its view is created, so both are waited for.
        assertTrue("no card dialog", waitFor(() -> cardDialog(profile) != null && cardDialog(profile).getView() != null, 30000));
        View dialog = cardDialog(profile).getView();
        View register = dialog.findViewById(R.id.reg_card_txt_register);

        // With every field empty the number error wins, so the number is checked before the CVC
        // and the expiry.
        assertEquals("Invalid card number.", registerWith(register, dialog, "", "", "", ""));
        // This number differs only in its last digit from the one accepted below, and it is
        // refused as a bad number.
        assertEquals("Invalid card number.", registerWith(register, dialog, "4111 1111 1111 1112", "123", "12", "40"));
        // With a good number and an empty CVC, the CVC error is reported next.
        assertEquals("Please enter the CVC.", registerWith(register, dialog, "4111 1111 1111 1111", "", "12", "40"));
        // Month 13 is out of range, which gives the expiry error once number and CVC pass.
        assertEquals("Invalid expiry date.", registerWith(register, dialog, "4111 1111 1111 1111", "123", "13", "40"));
        // A valid card goes to the tokenizer, which refuses it.
        registerWith(register, dialog, "4111 1111 1111 1111", "123", "12", "40");
        assertTrue("no refusal shown: " + ShadowToast.getTextOfLatestToast(),
                waitFor(() -> "Please check the card information.".equals(ShadowToast.getTextOfLatestToast()), 30000));
        // The refusal came from the tokenizer's answer, which the app records.
        assertTrue("the tokenizer did not answer", waitFor(() -> recorded(profile, "credit card registration fail"), 30000));
        // After the tokenizer refuses, the dialog stays open so the user can correct the card.
        assertNotNull("the card dialog closed", cardDialog(profile));
    }

    /**
     * All four fields are set on every call, so no value carries over from an earlier case.
     * Returns null when the click produced no toast.
     */
    private static String registerWith(View register, View dialog, String number, String cvc, String month, String year) throws Exception {
        ((TextView) dialog.findViewById(R.id.reg_card_txt_number)).setText(number);
        ((TextView) dialog.findViewById(R.id.reg_card_txt_cvc)).setText(cvc);
        ((TextView) dialog.findViewById(R.id.reg_card_txt_exp_month)).setText(month);
        ((TextView) dialog.findViewById(R.id.reg_card_txt_exp_year)).setText(year);
        ShadowToast.reset();
        register.performClick();
        // The condition is never true, so this only lets 100 ms pass for the click's toast to
        // appear.
        waitFor(() -> false, 100);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Depth-first search that returns the first WebView found and null when the tree holds none.
     */
    private static WebView webViewIn(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webViewIn(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Whether the app recorded an action with this extra, read off the main thread as the app does. */
    private static boolean recorded(Context context, String extra) {
        // join() waits for the background read and rethrows any failure it hit, wrapped in a
        // CompletionException, on the test thread.
        return CompletableFuture.supplyAsync(() -> Arrays.stream(new ActionDatabaseAccess(context).getActionList(null))
                .anyMatch(a -> extra.equals(a.getExtra()))).join();
    }

    /**
     * Returns the first RegisterCreditCardDialog in the activity's fragments, or null when none is
     * attached.
     */
    private static RegisterCreditCardDialog cardDialog(AppCompatActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof RegisterCreditCardDialog) {
                return (RegisterCreditCardDialog) f;
            }
        }
        return null;
    }

    @Test
    public void aNewUsersHistoryIsEmpty() throws Exception {
        signedInHome();
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        // The user's name appearing shows that the profile has loaded before the history is
        // checked.
        assertTrue("no profile", waitFor(() -> find(profile, "New Buyer") != null, 30000));
        // The server holds no transaction for the user: the history card hides itself.
        assertTrue("history card shown", waitFor(() -> profile.findViewById(R.id.purchase_history_container).getVisibility() == View.GONE
                && Redemption.getInstance().getIAPManager().isTransactionRequestComplete(), 30000));
        // Both the hidden card and a completed request are required above, so the empty list is
        // the server's answer and not a list still waiting to load.
        assertTrue(TransactionsManager.INSTANCE.getTransactionItemList().isEmpty());
    }

    @Test
    public void aRefundTheServerHoldsNoTransactionForIsRefused() throws Exception {
        AppCompatActivity home = signedInHome();
        // GET_ACCOUNTS is granted before the refund flow starts.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // A new user has no transaction; this one ("Sunrise Road") is not held by the server.
        PurchaseTransaction transaction = new PurchaseTransaction();
        // The transaction is built by hand with ids of its own, because the server holds none for
        // a new user.
        transaction.setId(90001).setItemId(3001).setItemGroupId(2001).setItemType(ItemType.ITEM).setMediaType(MediaType.AUDIO)
                .setPrice("0.99").setCurrency("JOD").setRefundStatus(RefundStatus.NONE);
        HashMap<String, String> name = new HashMap<>();
        name.put("en", "Sunrise Road");
        transaction.setItemName(name);
        // The activity takes the transaction under "extra_1" and the screen number under
        // "fragment_id"; the wait below confirms that the transaction info screen opened.
        Intent intent = new Intent().putExtra("fragment_id", 2).putExtra("extra_1", transaction);
        DistributorActivity info = Robolectric.buildActivity(DistributorActivity.class, intent).setup().get();

        assertTrue("no transaction info", waitFor(() -> find(info, "Sunrise Road") != null && find(info, "Request a refund") != null, 30000));
        tap(info, "Request a refund");
        assertTrue("no refund reasons", waitFor(() -> find(info, "Other") != null, 30000));
        tap(info, "Other");
        // Reset just before Confirm, so only the toast from this refund request can match.
        ShadowToast.reset();
        tap(info, "Confirm");
        assertTrue("no refusal shown: " + ShadowToast.getTextOfLatestToast(),
                waitFor(() -> "Download failed.".equals(ShadowToast.getTextOfLatestToast()), 30000));
        // The reasons stay open, so the user can send again.
        Fragment reasons = info.getSupportFragmentManager().findFragmentByTag("TransactionInfoFrag")
                .getChildFragmentManager().findFragmentByTag("RefundReasonsFragment");
        // The reasons fragment sits in the transaction fragment's child manager. The instanceof
        // test also fails when it is missing.
        assertTrue("the reasons closed", reasons instanceof RefundReasonsFragment && ((RefundReasonsFragment) reasons).getDialog().isShowing());
    }
}
