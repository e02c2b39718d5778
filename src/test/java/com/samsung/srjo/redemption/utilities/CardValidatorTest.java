/*
 * Checks CardValidator's card number and expiry date checks. A card number must pass the Luhn
 * checksum, and spaces or dashes between digit groups are accepted. Numbers that are too short,
 * contain letters, are empty or are null are rejected. Expiry dates are measured against today's
 * calendar, accept four-digit or two-digit years, and stay valid through the current month.
 */
package com.samsung.srjo.redemption.utilities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

/** The card checks the card dialogs run before a card is registered or updated. */
public class CardValidatorTest {

    @Test
    public void cardNumbersPassTheLuhnCheck() {
        // Luhn worked example for 4111111111111111: double every second digit from the right. The
        // leading 4 gives 8, and the seven doubled 1s give 14. The eight undoubled 1s give 8, so
        // the total is 30, a multiple of 10. Ending in 2 instead makes the total 31, which fails.
        assertTrue(CardValidator.validateCardNumber("4111111111111111"));
        assertTrue(CardValidator.validateCardNumber("4111 1111 1111 1111"));
        assertTrue(CardValidator.validateCardNumber("5500-0000-0000-0004"));
        assertFalse(CardValidator.validateCardNumber("4111111111111112"));
        assertFalse(CardValidator.validateCardNumber("4111"));
        assertFalse(CardValidator.validateCardNumber("4111a11111111111"));
        assertFalse(CardValidator.validateCardNumber(""));
        assertFalse(CardValidator.validateCardNumber(null));
    }

    @Test
    public void expiryDatesRunThroughTheirMonth() {
        // Cases are built from the current date so they hold whenever the test runs;
        // Calendar.MONTH counts from 0, hence the + 1.
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH) + 1;

        assertTrue(CardValidator.validateExpiryDate(String.valueOf(month), String.valueOf(year)));
        // The same month, with the year given by its last two digits only.
        assertTrue(CardValidator.validateExpiryDate(String.valueOf(month), String.valueOf(year % 100)));
        assertTrue(CardValidator.validateExpiryDate("1", String.valueOf(year + 1)));
        assertFalse(CardValidator.validateExpiryDate("12", String.valueOf(year - 1)));
        assertFalse(CardValidator.validateExpiryDate("13", String.valueOf(year + 1)));
        assertFalse(CardValidator.validateExpiryDate("0", String.valueOf(year + 1)));
        assertFalse(CardValidator.validateExpiryDate("", ""));
        assertFalse(CardValidator.validateExpiryDate("ab", "cd"));
        // Last month of this year is tested only when one exists; in January, month - 1 would be
        // 0, which the month-0 case already covers.
        if (month > 1) {
            assertFalse(CardValidator.validateExpiryDate(String.valueOf(month - 1), String.valueOf(year)));
        }
    }
}
