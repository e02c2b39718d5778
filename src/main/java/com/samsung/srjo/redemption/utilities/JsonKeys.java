/*
 * Holds the short JSON field names exchanged with the server, grouped into nested classes by the
 * kind of payload they appear in. The same short string is reused across groups with different
 * meanings: "s" is a status both in UserInfo and in VERSION_CHECKER, and "d" is a domain path at
 * top level but a description inside a banner object. A key therefore only means something
 * together with the object it is read from. JsonParser reads the VERSION_CHECKER keys to build an
 * IntegrityCheckStatus and the UserInfo keys to fill a UserInfo.
 */
package com.samsung.srjo.redemption.utilities;

public class JsonKeys {
    /**
     * Package-private, like ITEMS_KEY, DOMAIN_PATH_KEY and MEDIA_PATH_KEY, so only code in this
     * utilities package can use it.
     */
    static final String SERVER_TIME_KEY = "st";
    /**
     * Has the same value "ei" as RESPONSE_ERROR_ID, so either constant reads the same field.
     */
    public static final String ERROR_ID = "ei";
    public static final String ID_KEY = "id";
    static final String ITEMS_KEY = "i";
    static final String DOMAIN_PATH_KEY = "d";
    static final String MEDIA_PATH_KEY = "mp";
    public static final String ARTIST_KEY = "a";
    public static final String STATUS_KEY = "s";
    public static final String RESPONSE_KEY = "r";
    public static final String RESPONSE_ERROR_ID = "ei";
    public static final String RESPONSE_ERROR_MESSAGE = "message";
    /**
     * Has the same value "iu" as ARTIST_IMAGE, so both constants name one field.
     */
    public static final String IMAGE_KEY = "iu";
    public static final String ARTIST_IMAGE = "iu";
    public static final String ARTIST_COVER_IMAGE = "cu";
    public static final String ENGLISH_NAME_KEY = "cn";
    public static final String TRANSACTION_KEY = "tr";

    public static class RINGTONE_SAMPLE {
        public static final String LINK_KEY = "link";
        public static final String CONTENT_KEY = "contentKey";
        public static final String CONTENT_IV_KEY = "contentIv";
    }

    public static class UserInfo {
        /**
         * JsonParser.getUserInfo descends into this object first, and the other UserInfo keys are
         * looked up inside it, not at the top level.
         */
        public static final String JSON_ROOT_KEY = "r";
        public static final String USER_ID_KEY = "uid";
        public static final String STATUS_KEY = "s";
        public static final String EMAIL_KEY = "e";
        public static final String USERNAME_KEY = "u";
        public static final String FIRST_NAME_KEY = "fn";
        public static final String LAST_NAME_KEY = "ln";
        public static final String TOKEN_KEY = "k";
        public static final String LAST_LOGIN_DATE_KEY = "ll";
    }

    public static class PLAYLIST {
        public static final String JSON_ROOT_KEY = "pls";
    }

    public static class FOLLOW_LIST {
        /**
         * Same "i" as the top-level ITEMS_KEY.
         */
        public static final String JSON_ROOT_KEY = "i";
    }

    public static class VERSION_CHECKER {
        /**
         * TITLE_KEY is read both at the top of the version-check response and inside the big
         * banner object, while BUTTON_KEY and DESCRIPTION_KEY are read only inside the two banner
         * objects.
         */
        public static final String TITLE_KEY = "t";
        public static final String BUTTON_KEY = "b";
        public static final String DESCRIPTION_KEY = "d";
        /**
         * When this holds a JSON object, it replaces the plain title, and JsonParser keeps the
         * object's whole JSON text as the title.
         */
        public static final String TITLE_LOCALE_KEY = "ft";
        public static final String BIG_BANNER_TEXT_KEY = "mb";
        public static final String SMALL_BANNER_TEXT_KEY = "sb";
        /**
         * When this holds a JSON object, it replaces the plain message, and JsonParser keeps the
         * object's whole JSON text as the message.
         */
        public static final String MESSAGE_LOCALE_KEY = "fm";
        public static final String MESSAGE_KEY = "m";
        public static final String STORE_URI_KEY = "suri";
        public static final String SERVER_DOMAIN_KEY = "sd";
        public static final String STATUS_KEY = "s";
        public static final String EVENT_LOGGER_URL_KEY = "elu";
        public static final String EVENT_NOTIFICATION_LOGGER_URL_KEY = "enlu";

        /**
         * Read with optLong, together with FINAL_TERMINATION_DATE and SERVER_TIME, so a missing
         * value becomes 0.
         */
        public static final String INITIAL_TERMINATION_DATE = "eosdt";
        public static final String FINAL_TERMINATION_DATE = "eost";
        public static final String SERVER_TIME = "st";
        public static final String INITIAL_TERMINATION_URL = "eosdurl";
    }

    public static class PaymentMethod {
        public static final String ROOT_KEY = "availablePM";
        public static final String DESC = "description";
        public static final String TYPE = "type";
        public static final String CARD = "CARD";
        public static final String CARD_TYPE = "cardType";
        public static final String OPERATORBILLING = "OPERATOR_BILLING";
        public static final String NETWORK_NAME = "networkName";
        public static final String INTERNET = "INTERNET";
        public static final String SELECTED_PAYMENT_METHOD = "paymentMethodType";
        public static final String BANGO_USER_ID = "paymentProcessorUserId";
        public static final String BANGO_SESSION_ID = "paymentProcessorSessionId";
    }

    public static class FCM_MESSAGE {
        public static final String JSON_KEY = "json";
        /**
         * Repeats the value of the top-level ID_KEY.
         */
        public static final String ID_KEY = "id";
        public static final String GROUP_ID_KEY = "gid";
        public static final String TITLE_KEY = "t";
        public static final String MESSAGE_KEY = "m";
        public static final String EXTENDED_MESSAGE_KEY = "ex_m";
        public static final String DATE_TIME_VALUE_KEY = "dt";
        public static final String MEDIA_TYPE_KEY = "mt";
        public static final String ACTION_KEY = "action";
        public static final String ACTION_URL_KEY = "actionUrl";
        public static final String PERIOD_VALUE_KEY = "pv";
        public static final String PERIOD_TYPE_KEY = "pt";
        public static final String REASON_KEY = "res";
        public static final String IS_MOCK_KEY = "mock";
        public static final String URL_KEY = "url";
        public static final String PAYMENT_METHOD_KEY = "pm";
        public static final String IMAGES_KEY = "images";
    }
}
