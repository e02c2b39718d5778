/*
 * Holds the app's shared constants: server endpoint templates, layout ratios, folder names,
 * preference keys, intent actions and extras, and format patterns. The endpoint strings are not
 * fixed. The nested services holder builds them when it is first loaded, from a protocol flag and
 * an optional server domain kept in preferences, and builds them again each time its init method
 * is called. Most templates keep %s slots that callers fill with String.format, in the order the
 * placeholders appear. One outer key is read from a string resource when the outer class
 * initializes, so the application object must be ready before the first non-constant use of that
 * class.
 */
package com.samsung.srjo.redemption.utilities;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;

import java.util.Locale;

/**
 * Only static members; each nested class is initialized on its own, independently of the outer
 * class and of its siblings.
 */
public class SamConstants
{
    /*---------------------------------------------------------------------------*/
    //start classes
    /*---------------------------------------------------------------------------*/

    public static class ServicesConstants
    {


        /**
         * Read by initServicesURLs to choose the scheme; a change takes effect only when
         * initServicesURLs runs again, since every URL field is a string built from it at that
         * moment.
         */
        public static boolean sslProtocolEnabled = true;


        /**
         * Static initializers run in text order, so this already sees sslProtocolEnabled as true;
         * the static block below then sets it again with the same choice.
         */
        static String HttpProtocol = sslProtocolEnabled ? "https://" : "http://";

        /**
         * Stays empty until initServicesURLs runs from the static block; every endpoint below
         * begins with this value.
         */
        static String HOST = "";

        /**
         * Not final so that initServicesURLs can reassign them; a String a caller read before a
         * later call keeps the old host.
         */
        public static String TRANSACTION_URL;
        public static String CLIENT_DETAILS_URL;
        public static String REMOVE_CARD_URL;
        public static String UPDATE_CARD_URL;
        public static String REGISTER_CARD_URL;
        public static String BUY_URL;
        public static String SUBSCRIBE_USING_REDEEM_CODE_URL;
        public static String CHECK_ITEM_PURCHASE_URL;
        public static String STREAMING_URL;
        public static String CHECK_ITEM_PAID_URL;
        public static String CHECK_ALL_ACCESS_SUBSCRIPTION_URL;
        public static String FREE_SUBSCRIPTIONS_URL;
        public static String AUTHENTICATE_URL;
        public static String STREAM_URL;
        public static String MORE_URL;
        public static String PAGES_URL;
        public static String SEARCH_MORE_URL;
        public static String SEARCH_SUGGESTION_URL;
        public static String MORE_COMPOSER_GROUP_URL;
        public static String MORE_COMPOSER_ITEM_URL;
        public static String MORE_COMPOSER_RINGTONE_URL;
        public static String MORE_CATEGORY_URL;
        public static String GROUP_URL;
        public static String CURATOR_URL;
        public static String PLAYLIST_URL;
        public static String OFFLINE_PLAYLIST_COUNT_URL;
        public static String COMPOSER_PROFILE_URL;
        public static String RINGTONE_GROUP;
        public static String PAYMENT_METHODS_URL;
        public static String CARD_BILLING_URL;
        public static String UPDATE_COUNTRY_URL;
        public static String SEARCH_TEXT_URL_V2;
        public static String IMAGE_CROPPER_URL;
        public static String MAGAZINE_CROPPER_URL;
        public static String LOG_URL;
        public static String SUBSCRIPTION_PLANS_URL;
        public static String CATEGORY_ITEMS_URL;
        public static String USER_SUBSCRIPTION_INFO_URL;
        /**
         * Compile-time constant, so unlike the URL fields around it, initServicesURLs never
         * touches it.
         */
        public static final int OKHTTP_TIMEOUT_SECONDS = 30;
        public static String CANCEL_SUBSCRIPTION_URL;
        public static String UPDATE_SUBSCRIPTION_URL;
        public static String REACTIVATE_SUBSCRIPTION_URL;
        public static String UPDATE_SUBSCRIPTION_USING_REDEEM_CODE_URL;
        public static String REFUND_REQUEST_URL;
        public static String REFUND_REASONS_URL;
        public static String GET_OFFLINE_DATA_URL;
        public static String PUSH_OFFLINE_DATA_URL;
        public static String ITEM_INFO_URL;
        public static String REQUEST_INFO_URL;
        public static String INTEGRITY_CHECK_SERVICE_URL;
        public static String PRODUCT_DESC_URL;
        public static String TERMS_CONDITION_URL;
        /**
         * Package-private, so only classes in this package read these four, though
         * initServicesURLs sets them like the public ones.
         */
        static String CATEGORIES_REST_URL;
        static String TERMS_CONDITION_EN_DARK;
        static String TERMS_CONDITION_AR_LIGHT;
        static String TERMS_CONDITION_AR_DARK;
        /**
         * Ends in '/', so a name can be appended without adding a separator.
         */
        public static final String SAMPLE_PATH = "sample/";

        /**
         * Query fragments with format slots, joined into the templates below, so each template's
         * slots follow the order in which its fragments are joined; e.g. PAGES_URL ends
         * "?pid=%s&p=%s&s=%s", so String.format(PAGES_URL, id, page, size) fills page id, page,
         * then size.
         */
        private static final String FILE_NAME_PARAM = "file=%s";
        public static final String SIZE_NEW_PARAM = "size=%s";
        public static final String PAGE_NEW_PARAM = "page=%s";
        /**
         * The short keys s and p serve the home, page and curator templates, while the size= and
         * page= pair above serves only CATEGORY_ITEMS_URL.
         */
        public static final String SIZE_PARAM = "s=%s";
        public static final String PAGE_PARAM = "p=%s";
        public static final String PAGE_ID_PARAM = "pid=%s";

        public static final String ARTIST_STREAM_PAGE_PARAM = "asp=%s";
        public static final String ARTIST_STREAM_SIZE_PARAM = "ass=%s";
        /**
         * Joiner for adding further fragments, such as the artist stream and fetch flags, to a
         * query.
         */
        public static final String AMPERSAND = "&";
        /**
         * %b prints a boolean argument as its word, e.g. String.format(FETCH_SONG_PARAM, true)
         * gives "fs=true".
         */
        public static final String FETCH_SONG_PARAM = "fs=%b";
        public static final String FETCH_ARTIST_PARAM = "fa=%b";
        /**
         * Three slots in a fixed order: search term, type, then term language.
         */
        private static final String SEARCH_MORE_PARAM = "term=%s&type=%s&termLanguage=%s";
        private static final String PLAYLIST_PARAM = "playlistId=%s";
        private static final String STREAM_PARAM = "streamId=%s";
        private static final String GROUP_PARAM = "groupId=%s";
        private static final String COMPOSER_PARAM = "composerId=%s";
        private static final String ID_PARAM = "id=%s";
        private static final String EMAIL_PARAM = "email=%s";
        private static final String TIME_STAMP_PARAM = "tt=%s";

        /**
         * Rebuilds HOST and every endpoint field in one pass. Call it again after changing
         * sslProtocolEnabled or the stored server domain so the fields pick up the new values.
         */
        public static void initServicesURLs()
        {
            // Recomputed here instead of relying on the field initializer, so a later change to
            // the flag is honored.
            HttpProtocol = sslProtocolEnabled ? "https://" : "http://";
            HOST = HttpProtocol + "api.host.example" + "/redemption-admin";

            // A stored domain, when present, replaces the default host built above.
            if (SamPreferencesManager.getInstance().isKeyExist(SamConstants.PREFERENCE_SERVER_DOMAIN_KEY))
            {
                String domain = SamPreferencesManager.getInstance()
                                                     .getStringValue(SamConstants.PREFERENCE_SERVER_DOMAIN_KEY,
                                                                     "api.host.example/");
                HOST = HttpProtocol + domain + "redemption-admin";
            }


            // Two slots: the email first, then the value for tt.
            AUTHENTICATE_URL = HOST + "/api/v1/login?" + EMAIL_PARAM + "&" + TIME_STAMP_PARAM;
            STREAM_URL = HOST + "/api/v3/home?" + PAGE_PARAM + "&" + SIZE_PARAM;
            PAGES_URL = HOST + "/api/v3/page?" + PAGE_ID_PARAM + "&" + PAGE_PARAM + "&" + SIZE_PARAM;
            // Has no slot; type=all is written into the string.
            SEARCH_TEXT_URL_V2 = HOST + "/query/v2/search?type=all";
            // Ends with '?' and has no parameters, so the query is appended after it; BUY_URL and
            // CHECK_ITEM_PAID_URL below have the same shape.
            SEARCH_SUGGESTION_URL = HOST + "/query/suggest/v2/autocomplete?";
            MORE_URL = HOST + "/api/v3/more?" + STREAM_PARAM;
            SEARCH_MORE_URL = HOST + "/query/v2/search?" + SEARCH_MORE_PARAM;
            MORE_COMPOSER_GROUP_URL = HOST + "/api/v3/more/album/composer?" + COMPOSER_PARAM;
            MORE_COMPOSER_ITEM_URL = HOST + "/api/v3/more/song/composer?" + COMPOSER_PARAM;
            MORE_COMPOSER_RINGTONE_URL = HOST + "/api/v3/more/ringtone/composer?" + COMPOSER_PARAM;
            // Slots are filled in order: category id, then stream id.
            MORE_CATEGORY_URL = HOST + "/api/v3/more/category?id=%s&streamId=%s";
            GROUP_URL = HOST + "/api/v3/group?" + GROUP_PARAM;
            // Three slots: curator id, page, then size.
            CURATOR_URL = HOST + "/api/v3/curator?curatorId=%s&" + PAGE_PARAM + "&" + SIZE_PARAM;
            PLAYLIST_URL = HOST + "/api/v3/predefinedPlaylist?" + PLAYLIST_PARAM;
            OFFLINE_PLAYLIST_COUNT_URL = HOST + "/api/v3/incrementPlayTimes";
            COMPOSER_PROFILE_URL = HOST + "/api/v3/composer?" + COMPOSER_PARAM;
            RINGTONE_GROUP = HOST + "/api/v2/listRingtones?" + GROUP_PARAM;

            // One slot for t; GET_OFFLINE_DATA_URL below uses the same single t parameter.
            TRANSACTION_URL = HOST + "/api/v3/user/transactions?t=%s";
            CLIENT_DETAILS_URL = HOST + "/api/v3/clientDetails";
            REMOVE_CARD_URL = HOST + "/api/v2/cards/delete";
            UPDATE_CARD_URL = HOST + "/api/v2/cards/update";
            REGISTER_CARD_URL = HOST + "/api/v2/cards/register";
            BUY_URL = HOST + "/api/v2/pay?";
            SUBSCRIBE_USING_REDEEM_CODE_URL = HOST + "/api/v2/subscripe/redeem/code";
            // Three slots: id, type, then item token.
            CHECK_ITEM_PURCHASE_URL = HOST + "/api/v3/content/link?" + ID_PARAM + "&type=%s&itemToken=%s";
            // Two slots: the value for ids[] first, then the item token; the brackets are part of
            // the literal text.
            STREAMING_URL = HOST + "/api/v3/audio/stream?ids[]=%s&itemToken=%s";
            CHECK_ITEM_PAID_URL = HOST + "/api/v2/ispaid?";
            CHECK_ALL_ACCESS_SUBSCRIPTION_URL = HOST + "/api/v2/check/user/subscription";
            CANCEL_SUBSCRIPTION_URL = HOST + "/api/v2/subscription/cancel";
            UPDATE_SUBSCRIPTION_URL = HOST + "/api/v2/subscription/update";
            REACTIVATE_SUBSCRIPTION_URL = HOST + "/api/v2/subscription/reactivate";
            UPDATE_SUBSCRIPTION_USING_REDEEM_CODE_URL = HOST + "/api/v2/subscripe/future/redeem/code";
            CARD_BILLING_URL = HOST + "/api/v2/isCreditCardEnabled";
            UPDATE_COUNTRY_URL = HOST + "/api/v3/user/country";
            // One slot for the imei value; the plan and subscription info templates below likewise
            // take only mediaType.
            FREE_SUBSCRIPTIONS_URL = HOST + "/api/v2/redeem?imei=%s";
            PAYMENT_METHODS_URL = HOST + "/api/v2/availablePaymentMethod";
            SUBSCRIPTION_PLANS_URL = HOST + "/api/v2/subscription/plans?mediaType=%s";
            USER_SUBSCRIPTION_INFO_URL = HOST +"/api/v2/subscription/userSubscriptionInfo?mediaType=%s";
            REFUND_REASONS_URL = HOST + "/api/v2/refundReasons";
            REFUND_REQUEST_URL = HOST + "/api/v2/refund";

            // Three slots: two values joined by 'X' in the path, then the file name; e.g.
            // String.format(IMAGE_CROPPER_URL, 300, 200, "a.jpg") ends
            // "/service/img/300X200?file=a.jpg".
            IMAGE_CROPPER_URL = HOST + "/service/img/%sX%s?" + FILE_NAME_PARAM;
            MAGAZINE_CROPPER_URL = HOST + "/service/img/full?" + FILE_NAME_PARAM;
            // The log address is on the server domain, outside the "redemption-admin" prefix.
            LOG_URL = HOST.replace("redemption-admin", "") + "ExceptionLoggerService/logger/androidLog";
            CATEGORIES_REST_URL = HOST + "/api/v2/categories";
            // Uses the longer page= and size= keys, unlike the other paged endpoints; the slots
            // are id, page, then size.
            CATEGORY_ITEMS_URL = HOST + "/api/v3/category?id=%s&" + PAGE_NEW_PARAM + "&" + SIZE_NEW_PARAM;

            PUSH_OFFLINE_DATA_URL = HOST + "/api/v3/user/sync/push";
            GET_OFFLINE_DATA_URL = HOST + "/api/v3/user/sync/pull?t=%s";
            // Slots are id, then type; REQUEST_INFO_URL takes the ids value, then type, in the
            // same order.
            ITEM_INFO_URL = HOST + "/api/v3/itemInfo?id=%s&type=%s";
            REQUEST_INFO_URL = HOST + "/api/v3/itemsInfoList?ids=%s&type=%s";
            PRODUCT_DESC_URL = HOST + "/api/v1/desc?id=%s";
            INTEGRITY_CHECK_SERVICE_URL = HOST + "/api/v2/clientConfig/checkIntegrity";

            // Two slots fill the file name in order; e.g. "en" and "light" give
            // en_terms_conditions_light.html.
            TERMS_CONDITION_URL = HOST + "/static/docs/terms/%s_terms_conditions_%s.html";
            // Fixed variants with no slots, each a complete address.
            TERMS_CONDITION_EN_DARK = HOST + "/static/docs/terms/en_terms_conditions_dark.html";
            TERMS_CONDITION_AR_LIGHT = HOST + "/static/docs/terms/ar_terms_conditions_light.html";
            TERMS_CONDITION_AR_DARK = HOST + "/static/docs/terms/ar_terms_conditions_dark.html";
        }

        static
        {
            // Runs on first use of ServicesConstants, so the preference manager must work by then.
            // Reading SamConstants.PREFERENCE_SERVER_DOMAIN_KEY, a compile-time constant, does not
            // on its own initialize the outer class.
            initServicesURLs();
        }

    }

    /*---------------------------------------------------------------------------*/

    public static class GoldenRatio
    {

        /**
         * A fraction: 0.8 is 80 percent.
         */
        public static final float STORAGE_MAX_CAP = 0.8f;

        /* Item ratio in portrait ratio */
        public static final float FLIP_ITEM = 1.666666666666667f;
        /**
         * PLAYLIST_BANNER_ITEM and PLAYLIST_CARD_RATIO hold the same value, 0.6, as separate
         * constants, so either can change without the other.
         */
        public static final float PLAYLIST_BANNER_ITEM = .6f;
        public static final float PRODUCT_PAGE_ITEM = 1.285f;
        public static final float HOR_CARD_LEFT_SPACE_ITEM = .475f;
        public static final float HOR_CARD_ISSUE = 1.28f;
        public static final float PLAYLIST_CARD_RATIO = 0.6f;

        /**
         * Mobile and tablet values for the same dialog ratio: 1.0 on mobile against 0.4 on tablet.
         */
        public static final float RINGTONE_DIALOG_RATIO_MOBILE = 1.0f;
        public static final float RINGTONE_DIALOG_RATIO_TABLET = .4f;

        public static final float ADD_TO_PLAYLIST_RATIO_MOBILE = .76f;
        public static final float PLAYLIST_2_ITEMS_RATIO = 0.25f;
    }

    /*---------------------------------------------------------------------------*/

    public static class FolderName
    {
        /**
         * Includes the leading dot, so it can be appended to a file name as is.
         */
        public static final String TEMP_EXTENSION = ".temp";
        public static final String UNKNOWN_GROUP = "UNKNOWN";
        public static final String LIBRARY_FOLDER_NAME = "library";
        public static final String IMAGE_CACHE_FOLDER_NAME = "cache";
        public static final String RINGTONE_FOLDER_NAME = "Ringtone";
        public static final String PLAYLIST_FOLDER_NAME = "Playlist";
        public static final String OFFLINE_FOLDER_NAME = "Offline";

    }

    /*---------------------------------------------------------------------------*/

    public static class HTTP_KEYS
    {
        /**
         * Key name for the token. The error ids below are strings, so they must be compared with
         * equals, not as numbers.
         */
        public static final String ACCESS_TOKEN = "auth-token";
        public static final String ERROR_ID = "errorId";
        public static final String INVALID_TOKEN_ERROR_ID = "701";
        public static final String INVALID_USER_ERROR_ID = "702";
    }
    /*---------------------------------------------------------------------------*/

    public static class MIGRATIONS
    {
        public static final String CLEAR_NOTIFICATION_CHANNEL = "clear_notification_channel";
        public static final String DATABASE_UPGRADE_106 = "database_upgrade_106";
        public static final String DATABASE_UPGRADE_107 = "database_upgrade_107";
    }

    /*---------------------------------------------------------------------------*/

    public static class Percentage
    {
        /**
         * Fractions of a dimension: 0.125 is 12.5 percent, the 12-inch variant 0.15 is 15 percent,
         * and portrait 0.075 is 7.5 percent.
         */
        public static final float TABLET_LANDSCAPE_MARGIN = 0.125f;
        public static final float TABLET_LANDSCAPE_MARGIN_12_INCH = 0.15f;
        public static final float TABLET_PORTRAIT_MARGIN = 0.075f;
    }

    /*---------------------------------------------------------------------------*/

    public static class SONG_PLAY_MODE
    {
        /**
         * Distinct codes 1 to 3; no mode is assigned zero.
         */
        public static final int PLAY_SONG = 1;
        public static final int PAUSE_SONG = 2;
        public static final int STOP_SONG = 3;

    }

    /*---------------------------------------------------------------------------*/

    //Shared Preference constants
    public static final String PREFERENCE_KEY_TOKEN = "token";
    /**
     * Stored values are read back by these exact strings, so changing a literal leaves data saved
     * under the old key out of reach.
     */
    public static final String PREFERENCE_SYNC_IN_PROGRESS = "preference_sync_in_progress";
    public static final String PREFERENCE_LOCALE = "locale";
    public static final String PREFERENCE_VERSION_CODE = "version_code";
    public static final String PREFERENCE_VERSION_OBSOLETE = "version_obsolete";
    public static final String PREFERENCE_JOB_ID = "preference_job_id";
    public static final String PREFERENCE_ACTION_ID = "preference_action_id";
    public static final String PREFERENCE_DEVICE_IMEI = "device_imei";
    public static final String PREFERENCE_OPEN_PLAYER_WITH_RECENT = "open_player_with_recent";
    public static final String PREFERENCE_REPEAT_MODE_KEY = "repeat_mode_key";
    public static final String PREFERENCE_SHUFFLE_MODE_KEY = "shuffle_mode_key";
    public static final String PREFERENCE_RECENT_ACCOUNT = "recent_account";
    public static final String PREFERENCE_OREO_ACCOUNT_EMAIL = "oreo_account_email";
    public static final String PREFERENCE_AFFILIATE_PROGRAM_TAG = "affiliate_program_tag";
    public static final String PREFERENCE_AFFILIATE_PROGRAM_TAG_EXP = "affiliate_program_tag_exp";
    public static final String PREFERENCE_HIDE_SMALL_BANNER_KEY = "music_small_banner_key";
    public static final String PREFERENCE_HIDE_BIG_BANNER_KEY = "music_big_banner_key";
    public static final String PREFERENCE_HIDE_FREE_SUB_DLG_KEY = "hide_free_subscription_dialog_key";
    /**
     * Not a compile-time constant. It is looked up from a string resource when SamConstants
     * initializes, and that lookup dereferences what Redemption.getInstance() returns, so the
     * application object must exist before the first non-constant use of this class.
     */
    public static final String PREFERENCE_SUBSCRIBE_MUSIC_ALL_ACCESS_KEY = (Redemption.getInstance()
                                                                                      .getString(R.string.preferences_key_music_all_access));
    public static final String PREFERENCE_CHECKOUT_STATUS_ENABLED = "checkout_status";
    /**
     * Read by initServicesURLs; a value stored under this key replaces the default server domain.
     */
    public static final String PREFERENCE_SERVER_DOMAIN_KEY = "server_domain_key";



    /*---------------------------------------------------------------------------*/

    // Application Constants
    public static final String PACKAGE_NAME = "com.samsung.srjo.redemption";
    public static final String PAPERGARDEN_PACKAGE = "com.sam.apps.magazines.widget";
    public static final String SAMSUNG_ACCOUNT_PACKAGE = "com.osp.app.signin";
    public final static String PDF_ACTIVITY_NAME = "com.sam.apps.magazines.viewer.activities.PDFReaderActivity";

    /**
     * Request codes 150, 101 and 102 are distinct, so results can be told apart by code.
     */
    public static final int GET_ACCOUNT_REQUEST = 150;
    public static final int PICK_CONTACT_REQUEST = 101;
    public static final int WRITE_SETTINGS_REQUEST = 102;

    public static final int ITEM_SELECTION_ANIMATION_DURATION = 300;
    public static final int ITEM_SELECTION_ANIMATION_DELAY_DURATION = 1000;
    //Buffer and String Constants
    public static final int MAX_BUFFER_SIZE = 32768;
    /**
     * 32768 * 128 = 4,194,304, which fits easily in an int.
     */
    public static final int BUFFER_SIZE = MAX_BUFFER_SIZE * 128;
    /**
     * Fields are zero-padded: arguments 1, 5, 9 give "01:05:09". The ringtone patterns leave the
     * first field unpadded, giving "1:05:09", and the short forms give "03:07" against "3:07" for
     * 3, 7.
     */
    public static final String MUSIC_FORMAT_LONG = "%02d:%02d:%02d";
    public static final String MUSIC_FORMAT_SHORT = "%02d:%02d";
    public static final String RINGTONE_FORMAT_LONG = "%d:%02d:%02d";
    public static final String RINGTONE_FORMAT_SHORT = "%d:%02d";
    public static final String EVENT_ANALYTICAL_URL = "pref_event_analytical_url";
    public static final String EVENT_NOTIFICATION_ANALYTICAL_URL = "pref_event_notification_analytical_url";
    public static final String EXPLICIT_SYMBOL = "(e)";
    /**
     * A String, while OPERATOR_NOT_SUPPORTED below is an int, so each must be compared in its own
     * type.
     */
    public static final String ERROR_NOT_PURCHASED_ITEM = "707";
    public static final int OPERATOR_NOT_SUPPORTED = 748;

    /**
     * Some action values carry the package prefix and others are bare words; each is matched by
     * its exact text.
     */
    public static final String ACTION_ADD_HISTORY = "com.samsung.srjo.redemption.add_history";
    public static final String ACTION_UPDATE_SUB = "com.samsung.srjo.redemption.update_sub";
    public static final String ACTION_REDEEM_CODE = "com.samsung.srjo.redemption.redeem_code";
    public static final String ACTION_DELETE_HISTORY = "com.samsung.srjo.redemption.delete_history";
    public static final String ACTION_SHOW_RINGTONE_ITEM = "show_ringtone_item";
    public static final String ACTION_SHOW_MY_LIBRARY = "show_my_library";
    public static final String ACTION_DELETE_LIBRARY = "com.samsung.srjo.redemption.delete_library";
    public static final String ACTION_LOGIN = "com.samsung.srjo.redemption.action_login";
    public static final String ACTION_LOGIN_WHILE_REGISTER_CARD = "com.samsung.srjo.redemption.action_login_while_register_card";
    public static final String ACTION_SONG_CHANGED = "com.samsung.srjo.redemption.song_changed";
    public static final String ACTION_DISMISS_PLAYER = "com.samsung.srjo.redemption.dismiss_player";
    public static final String ACTION_FINISH_PROFILE_ACTIVITY = "com.samsung.srjo.redemption.finish_profile_activity";


    public static final String ACTION_RELOAD = "refresh_reload";
    public static final String ACTION_REFRESH = "refresh_action";
    public static final String ACTION_NEW_VERSION = "new_version";
    public static final String ACTION_DISMISS = "dismiss_action";
    public static final String ACTION_PURCHASE_GROUP = "purchase_group";

    public static final String ACTION_SUBSCRIBED_TO_MAGAZINE = "subscribed_to magazine";
    public static final String ACTION_DATA_CONNECTION_CHECK = "data_connection_check";
    public static final String ACTION_START_SUBSCRIPTION_PROCESS = "start_subscription_process";
    public static final String ACTION_SUBSCRIPTION_STATE = "subscription_state_changed";

    public static final String ACTION_ACCESSORY_SEND = "action_accessory_send";
    public static final String ACTION_TERMINATION = "termination";
    public static final String ACTION_TERMINATION_NOTIFY = "termination_notify";
    public static final String COMMA_SEPARATOR = ",";
    public static final long DOWNLOAD_REFRESH_RATE = 4000;
    /**
     * The sentinel -1 stands for "no active download".
     */
    public static final int NO_ACTIVE_DOWNLOAD = -1;
    public static final int PLAYLIST_NAME_LENGTH = 100;
    public static final int KEYBOARD_HIDE_DELAY = 250;
    public static final int STREAM_PAGE_SIZE = 5;

    /*---------------------------------------------------------------------------*/

    //Argument Passing constants
    public static final String EXTRA_EXPIRY_TIME = "extra_expiry_time";
    /**
     * Extra keys are matched by exact text between sender and receiver, and several differ only
     * slightly; e.g. EXTRA_ITEM_ID is "item_id" while EXTRA_PARAM_ID is "param_id".
     */
    public static final String EXTRA_ITEM_PATH = "extra_item_path";
    public static final String EXTRA_IS_SAMPLE = "extra_is_sample";
    public static final String EXTRA_CURRENT_PROGRESS = "extra_current_progress";
    public static final String EXTRA_CATEGORY_ID = "extra_category_id";
    public static final String EXTRA_CATEGORY_TYPE = "extra_category_type";
    public static final String EXTRA_ITEM_ID = "item_id";
    public static final String EXTRA_DELETE_HISTORY_ID = "com.samsung.srjo.redemption.delete_history_id";
    public static final String EXTRA_ITEM = "extra_item";
    public static final String EXTRA_NAVIGATION_FROM_NOTIFICATION = "extra_navigation_from_notification";
    public static final String EXTRA_NAVIGATION_FROM_DEEP_LINK = "extra_navigation_from_deeplink";
    public static final String EXTRA_NAVIGATION_DEST = "extra_navigation_dest";
    public static final String EXTRA_NAVIGATION_COUNT = "extra_navigation_count";
    public static final String EXTRA_NAVIGATION_STORE = "extra_navigation_store";
    public static final String EXTRA_NAVIGATION_DATA = "extra_navigation_data";
    public static final String EXTRA_PARAM_ITEM = "param_item";
    public static final String EXTRA_PARAM_BOOLEAN = "param_boolean";
    public static final String EXTRA_PARAM_INDEX = "param_index";
    public static final String EXTRA_PARAM_SCOPE = "param_scope";
    public static final String EXTRA_PARAM_GROUP = "param_group";
    public static final String EXTRA_NOTIFICATION_TYPE = "notification_type";
    public static final String EXTRA_PARAM_TYPE = "action_type";
    public static final String EXTRA_PARAM_QUERY = "extra_query";
    public static final String EXTRA_REDIRECT_TO_HOME= "redirect_to_home";
    public static final String EXTRA_PARAM_TITLE = "extra_title";
    public static final String EXTRA_PARAM_MESSAGE = "extra_message";
    public static final String EXTRA_PARAM_IS_PLAYING = "extra_param_is_playing";
    public static final String EXTRA_PARAM_IS_FROM_LIBRARY = "is_library";
    public static final String EXTRA_VISIT_ORIGIN = "visit_origin";
    public static final String EXTRA_PARAM_NOTIFICATION_ORIGIN = "notification_origin";
    public static final String EXTRA_MORE_PARAM_CLICK_ORIGIN = "more_param_click_origin";
    public static final String EXTRA_PARAM_STORE_TYPE = "param_store_type";
    public static final String EXTRA_PARAM_ITEM_TYPE = "item_type";
    public static final String EXTRA_PARAM_ITEM_POSITION = "param_item_position";
    public static final String EXTRA_PARAM_ID = "param_id";
    public static final String EXTRA_OPEN_PAPERGARDEN_DIALOG = "extra_open_papergarden_dialog";
    public static final String EXTRA_OPEN_MESSAGE_DIALOG = "extra_open_message_dialog";
    public static final String EXTRA_PARAM_MODE = "param_mode";
    public static final String EXTRA_SEARCH_OPEN = "extra_search_open";
    public static final String EXTRA_PARAM_LIBRARY_VIEW_TYPE = "param_library_view_type";
    public static final String EXTRA_GOTO_OFFLINE_SONGS = "goto_offline";
    public static final String EXTRA_OPEN_OFFLINE_SONGS = "open_offline";
    public static final String EXTRA_SEARCH_QUERY = "extra_search_query";
    public static final String EXTRA_SHOW_SET_AS = "extra_show_set_as";
    public static final String EXTRA_IS_FROM_PAYMENT = "is_from_payment";
    public static final String EXTRA_PLAYLIST_ID = "playlist_id";
    public static final String EXTRA_PRESERVE_SCROLL = "preserve_scroll";
    /**
     * The termination keys use upper-case values that equal their constant names.
     */
    public static final String EXTRA_TERMINATION = "EXTRA_TERMINATION";
    public static final String EXTRA_TERMINATION_NOTIFIED = "EXTRA_TERMINATION_NOTIFIED";
    public static final String EXTRA_TERMINATION_NOTIFICATION = "EXTRA_TERMINATION_NOTIFICATION";
    public static final String EXTRA_TERMINATION_NOTIFICATION_THIS_RUN = "EXTRA_TERMINATION_NOTIFICATION_THIS_RUN";
    public static final String EXTRA_TERMINATION_URL = "EXTRA_TERMINATION_URL";

    public static final String EXTRA_SKIP_PLAYING_ITEM = "skip_playing_item";

    /**
     * Package-private, like the few constants after it, so only this package sees these.
     */
    static final String EXTRA_NAVIGATION_LIBRARY_VIEW = "extra_navigation_library_view";

    static final String KEY_SEPARATOR = "@";
    static final int PAPERGARDEN_VERSION_CODE = 4604;
    /**
     * Ends in '/', so an identifier can follow directly.
     */
    static final String SAMSUNG_APPS_CLIENT_META = "samsungapps://ProductDetail/";

    /**
     * MMM gives the short month text and dd a two-digit day; the pattern has no year field.
     */
    static final String DATE_NO_YEAR_FORMAT_PATTERN = "MMM dd";

    /**
     * Mutable and null until something assigns it, so readers must handle null.
     */
    public static Locale defaultLocale = null;
    /*---------------------------------------------------------------------------*/

}
