/*
 * Parses two server responses: a version check, returned as an IntegrityCheckStatus, and a user
 * record, returned as a UserInfo. Missing optional fields fall back to empty strings or zero.
 * Malformed JSON, or a missing required object, makes either method print the stack trace and
 * return null. The version check also has a side effect: when both banner objects are present, it
 * writes five localized banner strings to the string-resources table before returning, each keyed
 * by the device's current ISO3 language and an R.string id.
 */
package com.samsung.srjo.redemption.utilities;

import android.content.Context;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.dao.AppDatabaseHelper;
import com.samsung.srjo.redemption.dao.StringResourcesDao;
import com.samsung.srjo.redemption.model.IntegrityCheckStatus;
import com.samsung.srjo.redemption.model.StringResources;
import com.samsung.srjo.redemption.model.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
    public static IntegrityCheckStatus getVersionCheckStatus(String result, Context context) {

        try {
            JSONObject jObj = new JSONObject(result);
            // Only a status equal to "ok" in any letter case counts as success: "OK" gives true,
            // while a missing status reads as "" and gives false.
            boolean status = jObj.optString(JsonKeys.VERSION_CHECKER.STATUS_KEY, "").equalsIgnoreCase("ok");

            String title = jObj.optString(JsonKeys.VERSION_CHECKER.TITLE_KEY, "");
            String message = jObj.optString(JsonKeys.VERSION_CHECKER.MESSAGE_KEY, "");

            // A localized title object overrides the plain string and is stored as the object's
            // JSON text, not as a single string.
            JSONObject titleObj = jObj.optJSONObject(JsonKeys.VERSION_CHECKER.TITLE_LOCALE_KEY);
            if (titleObj != null) {
                title = titleObj.toString();
            }

            JSONObject msgObj = jObj.optJSONObject(JsonKeys.VERSION_CHECKER.MESSAGE_LOCALE_KEY);
            if (msgObj != null) {
                message = msgObj.toString();
            }

            String storeUri = jObj.optString(JsonKeys.VERSION_CHECKER.STORE_URI_KEY, "");
            String serverDomain = jObj.optString(JsonKeys.VERSION_CHECKER.SERVER_DOMAIN_KEY, "");
            String eventLoggerUrl = jObj.optString(JsonKeys.VERSION_CHECKER.EVENT_LOGGER_URL_KEY, "");
            String eventNotificationLoggerUrl = jObj.optString(JsonKeys.VERSION_CHECKER.EVENT_NOTIFICATION_LOGGER_URL_KEY, "");

            // optLong returns 0 for a missing or non-numeric value.
            long eosdt = jObj.optLong(JsonKeys.VERSION_CHECKER.INITIAL_TERMINATION_DATE);
            long eostd = jObj.optLong(JsonKeys.VERSION_CHECKER.FINAL_TERMINATION_DATE);
            long serverTime = jObj.optLong(JsonKeys.VERSION_CHECKER.SERVER_TIME);

            String eosdurl = jObj.optString(JsonKeys.VERSION_CHECKER.INITIAL_TERMINATION_URL, "");

            // Banners are stored only when both objects exist. With just one of them nothing is
            // written, and the getJSONObject calls below can no longer throw.
            if(jObj.optJSONObject(JsonKeys.VERSION_CHECKER.BIG_BANNER_TEXT_KEY)!=null &&
                    jObj.optJSONObject(JsonKeys.VERSION_CHECKER.SMALL_BANNER_TEXT_KEY)!=null) {
                JSONObject bigBannerParser = jObj.getJSONObject(JsonKeys.VERSION_CHECKER.BIG_BANNER_TEXT_KEY);
                // A new AppDatabaseHelper is created on every call to reach the DAO.
                StringResourcesDao stringResourcesDao = new AppDatabaseHelper().getAppDatabase().stringResourcesDao();
                List<StringResources> stringResourcesList= new ArrayList<>();

                // Holds the big banner's TITLE_KEY text, stored under
                // download_state_caption_subscribe_now.
                StringResources bigBannerButton = new StringResources();
                // Rows are keyed by the locale at parse time, for example "eng" for English or
                // "ara" for Arabic.
                bigBannerButton.setLocale(Locale.getDefault().getISO3Language());
                bigBannerButton.setResourceId(R.string.download_state_caption_subscribe_now);
                // An absent field falls back to the bundled string for the same resource id, so a
                // missing key never leaves the row without a value.
                bigBannerButton.setResourceValue(bigBannerParser.optString(JsonKeys.VERSION_CHECKER.TITLE_KEY, context.getString(R.string.download_state_caption_subscribe_now)));
                stringResourcesList.add(bigBannerButton);

                StringResources bigBannerDesc = new StringResources();
                bigBannerDesc.setLocale(Locale.getDefault().getISO3Language());
                bigBannerDesc.setResourceId(R.string.banner_big_title);
                bigBannerDesc.setResourceValue(bigBannerParser.optString(JsonKeys.VERSION_CHECKER.DESCRIPTION_KEY, context.getString(R.string.banner_big_title)));
                stringResourcesList.add(bigBannerDesc);

                // Holds the big banner's BUTTON_KEY text, stored under
                // download_state_caption_subscribe.
                StringResources bigBannerTitle = new StringResources();
                bigBannerTitle.setLocale(Locale.getDefault().getISO3Language());
                bigBannerTitle.setResourceId(R.string.download_state_caption_subscribe);
                bigBannerTitle.setResourceValue(bigBannerParser.optString(JsonKeys.VERSION_CHECKER.BUTTON_KEY, context.getString(R.string.download_state_caption_subscribe)));
                stringResourcesList.add(bigBannerTitle);

                JSONObject smallBannerParser = jObj.getJSONObject(JsonKeys.VERSION_CHECKER.SMALL_BANNER_TEXT_KEY);

                StringResources smallBannerDesc = new StringResources();
                smallBannerDesc.setLocale(Locale.getDefault().getISO3Language());
                smallBannerDesc.setResourceId(R.string.banner_small_title);
                smallBannerDesc.setResourceValue(smallBannerParser.optString(JsonKeys.VERSION_CHECKER.DESCRIPTION_KEY, context.getString(R.string.banner_small_title)));
                stringResourcesList.add(smallBannerDesc);

                StringResources smallBannerTitle = new StringResources();
                smallBannerTitle.setLocale(Locale.getDefault().getISO3Language());
                smallBannerTitle.setResourceId(R.string.download_state_caption_subscribe_small);
                smallBannerTitle.setResourceValue(smallBannerParser.optString(JsonKeys.VERSION_CHECKER.BUTTON_KEY, context.getString(R.string.download_state_caption_subscribe_small)));
                stringResourcesList.add(smallBannerTitle);

                // Writes all five rows in a single insert call, after every value has been
                // resolved.
                stringResourcesDao.insert(stringResourcesList.toArray(new StringResources[stringResourcesList.size()]));
            }

            // Returned whether or not banner strings were stored.
            return new IntegrityCheckStatus(status, title, message, storeUri, serverDomain, eventLoggerUrl, eventNotificationLoggerUrl,
                    eosdt, eostd, serverTime, eosdurl);

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static UserInfo getUserInfo(String result) {
        try {
            // getJSONObject is strict: a response without the "r" object throws, and the method
            // returns null rather than an empty UserInfo.
            JSONObject jObj = new JSONObject(result).getJSONObject(JsonKeys.UserInfo.JSON_ROOT_KEY);

            UserInfo userInfo = new UserInfo();
            // optInt and optString give 0 and "" for absent fields, so a partial record still
            // builds.
            userInfo.setUserId(jObj.optInt(JsonKeys.UserInfo.USER_ID_KEY));
            userInfo.setStatus(jObj.optInt(JsonKeys.UserInfo.STATUS_KEY));
            userInfo.setEmail(jObj.optString(JsonKeys.UserInfo.EMAIL_KEY));
            userInfo.setUsername(jObj.optString(JsonKeys.UserInfo.USERNAME_KEY));
            userInfo.setFirstName(jObj.optString(JsonKeys.UserInfo.FIRST_NAME_KEY));
            userInfo.setLastName(jObj.optString(JsonKeys.UserInfo.LAST_NAME_KEY));
            userInfo.setToken(jObj.optString(JsonKeys.UserInfo.TOKEN_KEY));
            userInfo.setLastLoginDate(jObj.optLong(JsonKeys.UserInfo.LAST_LOGIN_DATE_KEY, 0));

            return userInfo;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

    }


}
