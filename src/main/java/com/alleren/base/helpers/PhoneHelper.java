/*
 * Normalises phone numbers with libphonenumber. number reads the device's own line number from the
 * telephony service and passes it through clean, which yields E.164 text. format yields the spaced
 * international form for a chosen region. Both parsers treat a leading 00 as a plus sign and fall
 * back to the default locale's country for numbers without a country code. They return null rather
 * than throwing for short, unparseable or invalid input.
 */
package com.alleren.base.helpers;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.crittercism.app.Crittercism;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

public class PhoneHelper {

    /**
     * A failure reaching the telephony service is reported to Crittercism and yields null; a
     * missing or unusable line number also ends as null through clean.
     */
    public static String number(Context ctx) {
        String phoneNumber = null;
        try {
            TelephonyManager tMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            phoneNumber = tMgr.getLine1Number();
            phoneNumber = clean(phoneNumber);

        } catch (Exception ex) {
            Crittercism.logHandledException(ex);
        }
        return phoneNumber;
    }

    public static String clean(String phoneNumber) {
        String internationalPhoneNumberString = null;
        try {
            // Six characters is the shortest input parsed; null or shorter input returns null
            // without reaching the parser.
            if (phoneNumber != null && phoneNumber.length() > 5) {
                // Only the leading 00 is rewritten, so 00 followed by a country code and digits
                // parses as + followed by the same digits.
                if (phoneNumber.startsWith("00")) {
                    phoneNumber = phoneNumber.replaceFirst("00", "+");
                }
                PhoneNumberUtil _phoneNumberUtil = PhoneNumberUtil.getInstance();
                // The region argument matters only when the number has no + prefix; here the
                // device locale's country supplies it.
                Phonenumber.PhoneNumber number = _phoneNumberUtil.parse(phoneNumber, Locale.getDefault().getCountry());
                if (!_phoneNumberUtil.isValidNumber(number)) {
                    // Thrown only to reach the catch below, which turns every parse or validity
                    // failure into null.
                    throw new Exception("Invalid number.");
                }
                internationalPhoneNumberString = _phoneNumberUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
            } else {
                internationalPhoneNumberString = null;
            }
        } catch (Exception ex) {
            internationalPhoneNumberString = null;
        }
        return internationalPhoneNumberString;
    }

    public static String format(String phoneNumber, String countryCode) {
        String internationalPhoneNumberString = null;

        try {
            if (phoneNumber != null && phoneNumber.length() > 5) {
                if (phoneNumber.startsWith("00")) {
                    phoneNumber = phoneNumber.replaceFirst("00", "+");
                }
                // A null region falls back to the default locale's country, as in clean.
                if (countryCode == null) {
                    countryCode = Locale.getDefault().getCountry();
                }

                PhoneNumberUtil _phoneNumberUtil = PhoneNumberUtil.getInstance();
                Phonenumber.PhoneNumber number = _phoneNumberUtil.parse(phoneNumber, countryCode);
                if (!_phoneNumberUtil.isValidNumber(number)) {
                    throw new Exception("Invalid number.");
                }
                // INTERNATIONAL keeps the + country code but groups the digits with spaces, unlike
                // the E.164 output of clean.
                internationalPhoneNumberString = _phoneNumberUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            } else {
                internationalPhoneNumberString = null;
            }
        } catch (Exception ex) {
            internationalPhoneNumberString = null;
        }
        return internationalPhoneNumberString;
    }
}
