/*
 * Runs the Luhn check from the rightmost digit leftwards, doubling every second digit; a null, too
 * short or too long input is rejected before the loop, and any non-digit ends it with false.
 */
package com.obsaria.sdk;

/**
 * Checks a card number with the Luhn (mod 10) check digit.
 */
public class CardValidator {

    /** True for 12 to 19 digits that pass the Luhn check. */
    public static boolean isValid(String cardNumber) {
        if (cardNumber == null || cardNumber.length() < 12 || cardNumber.length() > 19) {
            return false;
        }
        int sum = 0;
        boolean doubleIt = false;
        for (int i = cardNumber.length() - 1; i >= 0; i--) {
            char c = cardNumber.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
            int digit = c - '0';
            if (doubleIt) {
                digit *= 2;
                // Subtracting 9 equals adding the two digits of the product: 7 doubled is 14, and
                // 1 + 4 = 5 = 14 - 9.
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubleIt = !doubleIt;
        }
        return sum % 10 == 0;
    }
}
