package com.samsung.srjo.redemption.utilities;

import java.util.Calendar;

/**
 * Checks the card fields typed in the card dialogs before anything is sent to the server.
 */
public class CardValidator {

    /**
     * Spaces and dashes typed between the digit groups are ignored. What is left must be 12 to
     * 19 digits that pass the Luhn check, e.g. "4111 1111 1111 1111" passes and
     * "4111 1111 1111 1112" does not.
     */
    public static boolean validateCardNumber(String cardNumber) {
        if (cardNumber == null) {
            return false;
        }
        String digits = cardNumber.replaceAll("[\\s-]", "");
        if (digits.length() < 12 || digits.length() > 19 || !digits.matches("\\d+")) {
            return false;
        }

        // Luhn: from the right, every second digit is doubled, and 9 is taken off a two-digit result.
        int sum = 0;
        boolean doubleDigit = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int digit = digits.charAt(i) - '0';
            if (doubleDigit) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubleDigit = !doubleDigit;
        }
        return sum % 10 == 0;
    }

    /**
     * The month is 1 to 12. The year is given with two digits ("25") in the dialogs and with four
     * ("2025") in stored cards. A card stays valid through the last day of its expiry month, so
     * the current month still passes. Anything that is not a number fails.
     */
    public static boolean validateExpiryDate(String month, String year) {
        int expMonth;
        int expYear;
        try {
            expMonth = Integer.parseInt(month.trim());
            expYear = Integer.parseInt(year.trim());
        } catch (Exception e) {
            return false;
        }
        if (expMonth < 1 || expMonth > 12 || expYear < 0) {
            return false;
        }
        if (expYear < 100) {
            expYear += 2000;
        }

        Calendar now = Calendar.getInstance();
        int currentYear = now.get(Calendar.YEAR);
        int currentMonth = now.get(Calendar.MONTH) + 1;
        return expYear > currentYear || (expYear == currentYear && expMonth >= currentMonth);
    }
}
