/*
 * Drives the profile's cards screen through a saved card's whole life: adding it, updating its
 * expiry, then removing it. Each step taps through the profile's own screens, then polls until
 * both the list on screen and the card list kept by the shared billing agree. The steps must run
 * in this order because each one needs the card the previous step left behind. The helpers fill a
 * card dialog's fields, find a live dialog fragment by type, and format the saved cards for a
 * failure message.
 */
package com.samsung.srjo.redemption.iap;

import static com.samsung.srjo.redemption.ScreenUi.click;
import static com.samsung.srjo.redemption.ScreenUi.find;
import static com.samsung.srjo.redemption.ScreenUi.tap;
import static com.samsung.srjo.redemption.ScreenUi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.samsung.srjo.redemption.ContentServerRule;
import com.samsung.srjo.redemption.PaidBilling;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.StartApp;
import com.samsung.srjo.redemption.activities.UserProfileActivity;
import com.samsung.srjo.redemption.iap.dialogs.RegisterCreditCardDialog;
import com.samsung.srjo.redemption.iap.dialogs.UpdateCreditCardDialog;
import com.samsung.srjo.server.Billing;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * A saved card with a billing whose tokenizer takes it: the card is added from the profile's
 * cards screen and listed, its expiry is updated, and it is removed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Redemption.class, qualifiers = "w411dp-h891dp")
public class SavedCardsTest {

    private static final String USER = "buyer@example.com";

    /**
     * The same billing the server rule is built with; the checks below read the saved cards back
     * from it for USER.
     */
    private final PaidBilling billing = new PaidBilling();

    @Rule
    public ContentServerRule server = new ContentServerRule(billing);

    @Test
    public void aCardIsAddedUpdatedAndRemoved() throws Exception {
        // Waits up to 30000 ms for the home screen; a null result means it never opened.
        AppCompatActivity home = (AppCompatActivity) StartApp.launchToHome(30000);
        assertNotNull("home does not open", home);
        StartApp.signIn(home, USER, "New Buyer", "19900101");
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        // Each waitFor here polls for up to 30000 ms, since the cards list arrives from the server
        // after the screen opens.
        assertTrue("no cards section", waitFor(() -> find(profile, "Manage") != null, 30000));
        tap(profile, "Manage");
        assertTrue("no add row", waitFor(() -> find(profile, "Add a credit card") != null, 30000));
        tap(profile, "Add a credit card");
        assertTrue("no disclaimer", waitFor(() -> find(profile, "Accept") != null, 30000));
        tap(profile, "Accept");
        assertTrue("no card dialog", waitFor(() -> dialog(profile, RegisterCreditCardDialog.class) != null, 30000));
        View add = dialog(profile, RegisterCreditCardDialog.class).getView();
        // The expiry typed as month "12" and year "40" is what the list must show as "12/40".
        fill(add, "4111 1111 1111 1111", "123", "12", "40");
        add.findViewById(R.id.reg_card_txt_register).performClick();
        // The tokenizer takes the card, the server saves it and the list is fetched again.
        assertTrue("the card is not listed", waitFor(() -> find(profile, "VISA xxx_1111") != null
                && find(profile, "12/40") != null, 30000));
        // The lookup returns null once the dialog fragment is gone or has no view, so this checks
        // that a successful registration closed it.
        assertNull("the card dialog stays", dialog(profile, RegisterCreditCardDialog.class));

        // A new expiry: the card's row opens, and its update opens the update dialog on it.
        click(find(profile, "VISA xxx_1111"));
        assertTrue("no update button", waitFor(() -> find(profile, "Update card") != null, 30000));
        tap(profile, "Update card");
        assertTrue("no update dialog", waitFor(() -> find(profile, "Update now") != null, 30000));
        // The update dialog's number field holds the masked "VISA xxx_1111" rather than a full
        // number, which is why the fill below leaves it alone.
        View update = dialog(profile, UpdateCreditCardDialog.class).getView();
        assertEquals("VISA xxx_1111", ((TextView) update.findViewById(R.id.reg_card_txt_number)).getText().toString());
        // A month typed as "7" must come back from the server as "07", as the check below and the
        // listed "07/41" expect.
        fill(update, null, "321", "7", "41");
        tap(profile, "Update now");
        // The server keeps the card with its new expiry.
        assertTrue("the card was not updated: " + describe(billing.cards(USER)), waitFor(() -> billing.cards(USER).size() == 1
                && "07".equals(billing.cards(USER).get(0).month) && "41".equals(billing.cards(USER).get(0).year), 30000));
        // Nothing reads the answer: the user closes the dialog if it is still open, and the list
        // is fetched again when the cards screen opens again.
        if (dialog(profile, UpdateCreditCardDialog.class) != null) {
            tap(profile, "Cancel");
        }
        // Leaving and reopening the cards screen is what makes the list load again, so the new
        // expiry can appear.
        profile.onBackPressed();
        assertTrue("no cards section", waitFor(() -> find(profile, "Manage") != null, 30000));
        tap(profile, "Manage");
        assertTrue("the new expiry is not listed", waitFor(() -> find(profile, "07/41") != null, 30000));

        // Remove: the row opens, the removal is confirmed, and the list is fetched again.
        click(find(profile, "VISA xxx_1111"));
        assertTrue("no remove button", waitFor(() -> find(profile, "Remove card") != null, 30000));
        tap(profile, "Remove card");
        assertTrue("no confirmation", waitFor(() -> find(profile, "OK") != null, 30000));
        tap(profile, "OK");
        // The "Add a credit card" row must still be there, so an empty list still offers a way to
        // add a card.
        assertTrue("the card is still listed", waitFor(() -> find(profile, "VISA xxx_1111") == null
                && find(profile, "Add a credit card") != null, 30000));
        // Checks the billing side too, so a card merely dropped from the screen would not pass.
        assertTrue(billing.cards(USER).isEmpty());
    }

    /**
     * A null number skips the number field, for the update dialog, where the number is shown
     * masked and is not typed in.
     */
    private static void fill(View dialog, String number, String cvc, String month, String year) {
        if (number != null) {
            ((TextView) dialog.findViewById(R.id.reg_card_txt_number)).setText(number);
        }
        ((TextView) dialog.findViewById(R.id.reg_card_txt_cvc)).setText(cvc);
        ((TextView) dialog.findViewById(R.id.reg_card_txt_exp_month)).setText(month);
        ((TextView) dialog.findViewById(R.id.reg_card_txt_exp_year)).setText(year);
    }

    /**
     * Writes "id month/year " for each card, e.g. a card with id 5 expiring 07/41 gives "5 07/41
     * "; an empty list gives an empty string.
     */
    private static String describe(List<Billing.Card> cards) {
        StringBuilder text = new StringBuilder();
        for (Billing.Card card : cards) {
            text.append(card.id).append(' ').append(card.month).append('/').append(card.year).append(' ');
        }
        return text.toString();
    }

    /**
     * Returns the first fragment of the given type that still has a view, or null; a fragment that
     * stays in the manager without a view counts as closed.
     */
    private static Fragment dialog(AppCompatActivity activity, Class<? extends Fragment> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return f;
            }
        }
        return null;
    }
}
