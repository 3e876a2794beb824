/*
 * Splits a value into its body and final character and compares that character with the check
 * digit DigipassEngine computes over the body.
 */
package app.core.logic.common.security;

import com.cyvevex.digipass.sdk.obfuscated.DigipassEngine;

/**
 * The check digit that ends an authorization code or activation password.
 */
public final class PasswordChecks {
    private PasswordChecks() {
    }

    /**
     * Whether the last character is the check digit (DigipassEngine's) of the ones before it.
     */
    public static boolean check(String value) {
        if (value.length() < 2) {
            return false;
        }
        String body = value.substring(0, value.length() - 1);
        // "12345" gives body "1234", all digits, so decimal is true and the computed digit must
        // match '5'.
        boolean decimal = body.chars().allMatch(Character::isDigit);
        return DigipassEngine.computeCheckDigit(body.getBytes(), body.length(), decimal) == value.charAt(body.length());
    }
}
