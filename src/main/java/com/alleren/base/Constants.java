/*
 * Groups constant strings into nested interfaces by purpose: keys for extras, field names for REST
 * payloads and notification data, an error code and message for an unset phone number, and an enum
 * of two actions, call and SMS.
 */
package com.alleren.base;

/**
 * Interface fields are implicitly public, static and final, so the repeated modifiers change
 * nothing.
 */
public interface Constants {

    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";


    public interface ERRORS {
        public static final String PHONE_NUMBER_NULL_CODE = "XXX";
        public static final String PHONE_NUMBER_NULL_MSG = "Phone-number not set.";

    }

    /**
     * Most values are the key name with an XTRAS_ prefix, but FROM_NOTIFICATION holds
     * XTRAS_NOTIFICATION and IS_MODAL holds XTRAS_MODAL.
     */
    public interface XTRAS {
        public static final String ACTION = "XTRAS_ACTION";

        public static final String FROM_NOTIFICATION = "XTRAS_NOTIFICATION";
        public static final String SID = "XTRAS_SID";
        public static final String NUMBER = "XTRAS_NUMBER";
        public static final String OTHER_NUMBER = "XTRAS_OTHER_NUMBER";
        public static final String CONTACT = "XTRAS_CONTACT";
        public static final String IS_MODAL = "XTRAS_MODAL";

        public static final String OBJECT = "XTRAS_OBJECT";

        public static final String TX_OFFER = "TX_OFFER";
        public static final String TX_NUMBER = "TX_NUMBER";
        public static final String TX_COUNTRY_CODE = "TX_COUNTRY_CODE";
        public static final String TX_AREA_CODE = "TX_AREA_CODE";
        public static final String TX_PACKAGE = "TX_PACKAGE";
        /**
         * The value is shortened to TX_SUB_PACKAGE.
         */
        public static final String TX_SUBSCRIPTION_PACKAGE = "TX_SUB_PACKAGE";
        public static final String TX_NAME = "TX_NAME";
        public static final String TX_BALANCE_CHECK = "TX_BALANCE_CHECK";

    }

    public enum ACTIONS {
        CALL,
        SMS
    }

    public interface REST {
        public static final String SID = "sid";
        public static final String NUMBER = "number";
        public static final String OTHER_NUMBER = "otherNumber";
        public static final String TEXT = "text";
        public static final String ATTACHMENT = "attachment";
        public static final String SUBMITTEDAT = "submittedAt";

    }

    /**
     * TEXT, NUMBER and OTHER_NUMBER hold the same strings as their REST counterparts.
     */
    public interface NOTIFICATIONS {
        public static final String TYPE = "type";
        public static final String TEXT = "text";
        public static final String NUMBER = "number";
        public static final String OTHER_NUMBER = "otherNumber";


        /**
         * The value is level, not the key's own name.
         */
        public static final String EXPIRY_LEVEL = "level";
        public static final String CREDITS = "credits";
        public static final String REFERAL = "referral";
    }
}
