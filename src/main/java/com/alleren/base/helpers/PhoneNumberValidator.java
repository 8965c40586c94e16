/*
 * Validates and normalises user-entered phone numbers against a caller-given region, retrying with
 * the device locale's country when that region fails. isValidPhoneNumber makes the decision.
 * formatPhoneNumber repeats the same two-step parse only for numbers that pass it and returns
 * E.164 text. Both treat UK as GB and swallow parse errors, reporting them as false or null.
 */
package com.alleren.base.helpers;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

public class PhoneNumberValidator {

    /**
     * One shared libphonenumber instance serves every static call.
     */
    private static final PhoneNumberUtil _phoneNumberUtil = PhoneNumberUtil.getInstance();

    public static boolean isValidAreaCode(String number) {
        return false;
    }

    /**
     * A null number throws at its length check and is caught by the outer catch, giving false.
     */
    public static boolean isValidPhoneNumber(String number, String cc) {
        boolean isValidPhoneNumber = false;
        try {
            //Must have at least 6 characters
            if (number.length() > 5) {
                try {
                    if (cc != null) {
                        // UK is accepted as an alias because the library knows that region as GB.
                        if (cc.equalsIgnoreCase("UK")) {
                            cc = "GB";
                        }
                        Phonenumber.PhoneNumber phoneNumber = _phoneNumberUtil.parse(number, cc);
                        isValidPhoneNumber = _phoneNumberUtil.isValidNumber(phoneNumber);
                        // A number valid in the given region is accepted at once; an invalid or
                        // unparseable one falls through to the locale retry below.
                        if (isValidPhoneNumber) {
                            return true;
                        }
                    }
                } catch (Exception ex) {
                }
                // This second parse decides the result, overwriting a false from the region
                // attempt; its exceptions also end as false.
                Phonenumber.PhoneNumber phoneNumber = _phoneNumberUtil.parse(number, Locale.getDefault().getCountry());
                isValidPhoneNumber = _phoneNumberUtil.isValidNumber(phoneNumber);
            }
        } catch (Exception ex) {
        }
        return isValidPhoneNumber;
    }

    public static String formatPhoneNumber(String number, String cc) {

        // Rejecting invalid input first means at least one of the two parses below sees a number
        // already found valid.
        if (!isValidPhoneNumber(number, cc)) {
            return null;
        }

        String formatedNumber = null;
        if (cc != null) {
            try {
                if (cc.equalsIgnoreCase("UK")) {
                    cc = "GB";
                }
                // A number valid only for the default locale's country is formatted below, with it.
                Phonenumber.PhoneNumber phoneNumber = _phoneNumberUtil.parse(number, cc);
                if (_phoneNumberUtil.isValidNumber(phoneNumber)) {
                    formatedNumber = _phoneNumberUtil.format(phoneNumber, PhoneNumberFormat.E164);
                }
            } catch (Exception ex) {
            }
        }

        // Reached when cc is null or the number is not valid for cc, so the locale parse is the
        // one that passed validation.
        if (formatedNumber == null) {
            try {
                formatedNumber = _phoneNumberUtil.format(_phoneNumberUtil.parse(number, Locale.getDefault().getCountry()), PhoneNumberFormat.E164);
            } catch (Exception ex) {
            }
        }

        return formatedNumber;
    }

}
