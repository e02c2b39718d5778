package com.samsung.srjo.redemption.utilities;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;
import com.fasterxml.jackson.core.type.TypeReference;
import com.samsung.srjo.redemption.BuildConfig;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.PapergardenLauncherActivity;
import com.samsung.srjo.redemption.dao.StoreDao;
import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.enums.ImageQuality;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.enums.MusicItemType;
import com.samsung.srjo.redemption.enums.ReAuthenticationPeriod;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.enums.SubscriptionPeriodType;
import com.samsung.srjo.redemption.enums.TransactionStatus;
import com.samsung.srjo.redemption.fragments.RingtoneItemFragment;
import com.samsung.srjo.redemption.gcm.RedFirebaseMessagingService;
import com.samsung.srjo.redemption.iap.PurchaseInfo;
import com.samsung.srjo.redemption.iap.SamIapManager;
import com.samsung.srjo.redemption.iap.http.ServerHit;
import com.samsung.srjo.redemption.iap.model.SubscriptionTransaction;
import com.samsung.srjo.redemption.iap.model.TransactionItem;
import com.samsung.srjo.redemption.model.APIResponseStatus;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.ErrorType;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.model.JSONResponseWrapper;
import com.samsung.srjo.redemption.model.LibraryAttribute;
import com.samsung.srjo.redemption.model.LibraryItem;
import com.samsung.srjo.redemption.model.MagazineItem;
import com.samsung.srjo.redemption.model.MusicItem;
import com.samsung.srjo.redemption.model.Playlist;
import com.samsung.srjo.redemption.model.ResponseData;
import com.samsung.srjo.redemption.model.RingtoneItem;
import com.samsung.srjo.redemption.model.SubscriptionPlan;
import com.samsung.srjo.redemption.model.UseType;
import com.samsung.srjo.redemption.model.UserInfo;
import com.samsung.srjo.redemption.services.MusicPlaybackService;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.themes.Utils;
import com.samsung.srjo.redemption.utilities.http.HttpRequest;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.squareup.okhttp.Headers;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONObject;

public class Utilities {

    private static final Random sRandom = new Random();

    /**
     * Appends the wanted image quality to an image (cropper) URL as the "q" parameter, the
     * ImageQuality id: 0 for FULL up to 5 for VERY_VERY_LOW.
     */
    public static String appendImageMetaData(String imageUrl, ImageQuality quality) {
        if (TextUtils.isEmpty(imageUrl) || quality == null) {
            return imageUrl;
        }
        return imageUrl + (imageUrl.contains("?") ? "&" : "?") + "q=" + quality.ordinal();
    }

    /**
     * True once the installed version code is newer than the one stored with the
     * "version_obsolete" flag, i.e. the app was updated since the server declared it obsolete.
     */
    public static boolean applicationVersionCodeUpdated() {
        int storedVersionCode = SamPreferencesManager.getInstance().getIntValue(SamConstants.PREFERENCE_VERSION_CODE, -1);
        if (storedVersionCode == -1) {
            return false;
        }
        try {
            Context context = Redemption.getInstance();
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            return versionCode > storedVersionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The fixed file of an item taken offline (listen offline), under the app folder.
     */
    public static String buildFileOfflinePath(String itemId) {
        return getOfflineFolderPath(getAppFolderPath(Redemption.getInstance()).getAbsoluteFile(), itemId);
    }

    /**
     * The link of the item's first sample: its file name under serverMediaPath.
     */
    public static String constructSampleLink(BaseItem item) {
        if (item == null || item.getSampleLink() == null || TextUtils.isEmpty(item.getSampleLink().get(0))) {
            return null;
        }
        return serverMediaPath + item.getSampleLink().get(0);
    }

    /**
     * Wraps a plain string into a locale map, keyed by the current language.
     */
    public static HashMap<String, String> createStringHashMapWithLocale(String value) {
        HashMap<String, String> map = new HashMap<>();
        map.put(getLanguage(), value);
        return map;
    }

    /**
     * Reads the comma separated use type names of a use_type column.
     */
    public static ArrayList<UseType> createUseType(String useTypes) {
        ArrayList<UseType> list = new ArrayList<>();
        if (TextUtils.isEmpty(useTypes)) {
            return list;
        }
        for (String name : useTypes.split(",")) {
            if (!TextUtils.isEmpty(name.trim())) {
                list.add(UseType.valueOf(name.trim()));
            }
        }
        return list;
    }

    public static void deleteFiles(String path) {
        if (!TextUtils.isEmpty(path)) {
            deleteFiles(new File(path));
        }
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void deleteFiles(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFiles(child);
                }
            }
        }
        file.delete();
    }

    /**
     * Link of a stream answer (JSONResponseWrapper of an ItemsGroup): takes the first record's
     * encryption key and IV onto the item and returns its download link with the item's UUID.
     */
    public static String extractDownloadLink(String response, BaseItem item) {
        if (TextUtils.isEmpty(response) || item == null) {
            return null;
        }
        try {
            JSONResponseWrapper<ItemsGroup> wrapper = JsonMapper.getObjectMapper().readValue(response,
                    new TypeReference<JSONResponseWrapper<ItemsGroup>>() {
                    });
            if (wrapper.status != APIResponseStatus.SUCCESS || wrapper.result == null
                    || wrapper.result.getItems() == null || wrapper.result.getItems().isEmpty()) {
                return null;
            }
            BaseItem record = wrapper.result.getItems().get(0);
            item.setEncryptionKey(record.getEncryptionKey());
            item.setEncryptionIV(record.getEncryptionIV());
            return generateDownloadLink(record.getDownloadLink(), item.getEncryptionUUID());
        } catch (Exception e) {
            SamLogger.error("Utilities", "extractDownloadLink", e);
            return null;
        }
    }

    /**
     * Link of a purchase answer: the purchased record of this library item (by id) gives its
     * encryption key and IV to the item and its download link, with the purchase UUID.
     */
    public static String extractDownloadLink(PurchaseInfo purchaseInfo, LibraryItem item) {
        if (purchaseInfo == null || item == null || purchaseInfo.getGroupCategoriesList() == null
                || purchaseInfo.getGroupCategoriesList().getGroupList() == null) {
            return null;
        }
        for (ItemsGroup group : purchaseInfo.getGroupCategoriesList().getGroupList()) {
            if (group == null || group.getItems() == null) {
                continue;
            }
            for (BaseItem record : group.getItems()) {
                if (record != null && record.getId() != null && record.getId().equals(item.getItemId())) {
                    item.setEncryptionKey(record.getEncryptionKey());
                    item.setEncryptionIV(record.getEncryptionIV());
                    return generateDownloadLink(record.getDownloadLink(), purchaseInfo.getUUID());
                }
            }
        }
        return null;
    }

    /**
     * The server's download link with the item token of this request's UUID, as every content
     * request of the app carries it.
     */
    public static String generateDownloadLink(String downloadLink, String uuid) {
        if (TextUtils.isEmpty(downloadLink) || TextUtils.isEmpty(uuid)) {
            return downloadLink;
        }
        return downloadLink + (downloadLink.contains("?") ? "&" : "?") + "itemToken="
                + Utilities.SecurityUtils.getItemToken(Redemption.getInstance(), uuid);
    }

    /**
     * A random number from min to max, both included.
     */
    public static int generateRandomNumberInRange(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + sRandom.nextInt(max - min + 1);
    }

    /**
     * The link that opens a song in its album: the app's host with the Base64 query "g" (album)
     * and "s" (song) that HomeDistributorActivity reads.
     */
    public static String generateSongDeepLink(String groupId, String itemId) {
        return SamConstants.ServicesConstants.HOST + "?"
                + Utilities.SecurityUtils.encodeBase64("g=" + groupId + "&s=" + itemId);
    }

    /**
     * The app's own folder on external storage (the internal files folder when there is none);
     * made when missing.
     */
    public static File getAppFolderPath(Context context) {
        File folder = context.getExternalFilesDir(null);
        if (folder == null) {
            folder = context.getFilesDir();
        }
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    public static BaseItem getBaseItemFromMediaType(MediaType mediaType) {
        if (mediaType == MediaType.AUDIO) {
            return new MusicItem();
        } else if (mediaType == MediaType.MAGAZINE) {
            return new MagazineItem();
        } else if (mediaType == MediaType.RINGTONE) {
            return new RingtoneItem();
        }
        return null;
    }

    public static BaseItem getBaseItemFromStore(StoreType storeType) {
        if (storeType == StoreType.MUSIC) {
            return new MusicItem();
        } else if (storeType == StoreType.MAGAZINE) {
            return new MagazineItem();
        } else if (storeType == StoreType.RINGTONE) {
            return new RingtoneItem();
        }
        return null;
    }

    public static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) Redemption.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * An alert dialog builder on the dialog style of the current theme.
     */
    public static android.support.v7.app.AlertDialog.Builder getDialogThemedBuilder(Context context) {
        return new android.support.v7.app.AlertDialog.Builder(context, Utils.sTheme == 2 ?
                R.style.OpenSourceDialogStyleDark : R.style.OpenSourceDialogStyleLight);
    }

    public static String getFormattedCount(int count) {
        return NumberFormat.getInstance().format(count);
    }

    /**
     * A length in milliseconds (as text) in the short format (minutes, seconds) or, with hours,
     * the long one (hours, minutes, seconds).
     */
    public static String getFormattedLength(String length, String shortFormat, String longFormat) {
        long millis = 0;
        try {
            millis = Long.parseLong(length.trim());
        } catch (Exception e) {
            // no length: 0
        }
        long totalSeconds = millis / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.getDefault(), longFormat, hours, minutes, seconds);
        }
        return String.format(Locale.getDefault(), shortFormat, minutes, seconds);
    }

    /**
     * The word for a group of the item's kind (album, magazine, ringtones).
     */
    public static String getGroupText(Context context, BaseItem item) {
        StoreType storeType = getStoreTypeFromBaseItem(item);
        if (storeType == StoreType.MAGAZINE) {
            return context.getString(R.string.magazines_title);
        } else if (storeType == StoreType.RINGTONE) {
            return context.getString(R.string.ringtones_title);
        }
        return context.getString(R.string.music_group_name);
    }

    public static String getInstallerPackageName(Context context) {
        return context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }

    /**
     * The word for one item of the item's kind (song, issue, ringtone).
     */
    public static String getItemText(Context context, BaseItem item) {
        return getItemText(context, item, 1);
    }

    public static String getItemText(Context context, BaseItem item, int count) {
        return getItemText(context, getStoreTypeFromBaseItem(item), count);
    }

    /**
     * The word for count items of a store: songs, issues, ringtones.
     */
    public static String getItemText(Context context, StoreType storeType, int count) {
        if (storeType == StoreType.MAGAZINE) {
            return context.getString(R.string.issues_title);
        } else if (storeType == StoreType.RINGTONE) {
            return context.getString(R.string.ringtones_title);
        }
        return context.getString(count == 1 ? R.string.music_item_name : R.string.library_view_type_item);
    }

    /**
     * The current language code, the key of the app's locale maps ("en", "ar").
     */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * A string resource in the given language, whatever the current one.
     */
    public static String getLocalizedResourceString(Context context, String language, int resId) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(language));
        return context.createConfigurationContext(configuration).getResources().getString(resId);
    }

    public static MediaType getMediaTypeFromBaseItem(BaseItem item) {
        return item == null ? null : item.getMediaType();
    }

    /**
     * Opens a downloaded library item: an issue goes to the magazine reader app through
     * PapergardenLauncherActivity (its store page when the reader is missing or too old), any
     * other file to the apps that view its type. Null without a stored file.
     */
    public static Intent getMediaViewIntent(Context context, LibraryItem libraryItem, boolean newTask) {
        if (libraryItem == null || TextUtils.isEmpty(libraryItem.getLocalStoredURL())) {
            return null;
        }
        File file = new File(libraryItem.getLocalStoredURL());
        Intent intent;
        if (libraryItem.getStoreType() == StoreType.MAGAZINE) {
            if (isReaderAppReady(context)) {
                intent = new Intent(context, PapergardenLauncherActivity.class);
                intent.setDataAndType(Uri.fromFile(file), "application/pdf");
                intent.putExtra("magazine_issue_id_extra", libraryItem.getItemId());
                intent.putExtra("magazine_id", libraryItem.getGroupId());
            } else {
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(SamConstants.SAMSUNG_APPS_CLIENT_META + SamConstants.PAPERGARDEN_PACKAGE));
            }
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), Utilities.FileUtils.getMimeType(file));
        }
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    private static boolean isReaderAppReady(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(SamConstants.PAPERGARDEN_PACKAGE, 0).versionCode
                    >= SamConstants.PAPERGARDEN_VERSION_CODE;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * A command (MusicPlaybackService.CMD_*) for the playback service, as the notification and
     * the media buttons send it.
     */
    public static PendingIntent getMusicPendingIntent(Context context, String command) {
        Intent intent = new Intent(context, MusicPlaybackService.class);
        intent.setAction(MusicPlaybackService.ACTION_CMD);
        intent.putExtra(MusicPlaybackService.CMD_NAME, command);
        return PendingIntent.getService(context, command.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The file of an item in the Offline folder of the given app folder; the folder is made
     * when missing.
     */
    public static String getOfflineFolderPath(File appFolder, String itemId) {
        File offlineFolder = new File(appFolder, SamConstants.FolderName.OFFLINE_FOLDER_NAME);
        if (!offlineFolder.exists()) {
            offlineFolder.mkdirs();
        }
        return new File(offlineFolder, itemId).getAbsolutePath();
    }

    /**
     * "price currency".
     */
    public static String getPriceText(String price, String currency) {
        if (TextUtils.isEmpty(currency)) {
            return price;
        }
        return price + " " + currency;
    }

    public static String getPriceText(TransactionItem transactionItem) {
        return getPriceText(transactionItem.getPrice(), transactionItem.getCurrency());
    }

    /**
     * The entry of a locale map for the current language, else the English one, else any.
     */
    public static String getProperStringFromLocale(Map<String, String> localeMap) {
        if (localeMap == null || localeMap.isEmpty()) {
            return null;
        }
        String value = localeMap.get(getLanguage());
        if (TextUtils.isEmpty(value)) {
            value = localeMap.get(Locale.ENGLISH.getLanguage());
        }
        if (TextUtils.isEmpty(value)) {
            for (String entry : localeMap.values()) {
                if (!TextUtils.isEmpty(entry)) {
                    return entry;
                }
            }
        }
        return value;
    }

    /**
     * Where a streamed sample is kept: the samples cache folder (made when missing).
     */
    public static String getSampleFilePath(String fileName) {
        File samplesFolder = new File(PlayerUtilities.getCacheDir(Redemption.getInstance()));
        if (!samplesFolder.exists()) {
            samplesFolder.mkdirs();
        }
        return new File(samplesFolder, fileName).getAbsolutePath();
    }

    public static String getShortFormattedDate(long time) {
        return DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(new Date(time));
    }

    /**
     * The wording of a plan of one period: daily, weekly, monthly, yearly.
     */
    public static String getSingularPlanString(Context context, SubscriptionPeriodType periodType) {
        if (periodType == SubscriptionPeriodType.DAY) {
            return context.getString(R.string.frequency_day);
        } else if (periodType == SubscriptionPeriodType.WEEK) {
            return context.getString(R.string.frequency_week);
        } else if (periodType == SubscriptionPeriodType.MONTH) {
            return context.getString(R.string.frequency_month);
        } else if (periodType == SubscriptionPeriodType.YEAR) {
            return context.getString(R.string.frequency_year);
        }
        return context.getString(R.string.unknown_word);
    }

    public static StoreType getStoreTypeFromBaseItem(BaseItem item) {
        return getStoreTypeFromMediaType(item == null ? null : item.getMediaType());
    }

    public static StoreType getStoreTypeFromMediaType(MediaType mediaType) {
        if (mediaType == MediaType.AUDIO) {
            return StoreType.MUSIC;
        } else if (mediaType == MediaType.MAGAZINE) {
            return StoreType.MAGAZINE;
        } else if (mediaType == MediaType.RINGTONE) {
            return StoreType.RINGTONE;
        }
        return StoreType.MAIN;
    }

    /**
     * The entry of a server text map for the current language, the English one by default.
     */
    public static String getStringWithDefault(Map<String, String> localeMap) {
        if (localeMap == null) {
            return "";
        }
        String value = localeMap.get(getLanguage());
        if (TextUtils.isEmpty(value)) {
            value = localeMap.get(Locale.ENGLISH.getLanguage());
        }
        return value == null ? "" : value;
    }

    /**
     * The kind of what is bought: the group word for a group, else the item word.
     */
    public static String getTypeText(Context context, ItemType itemType, BaseItem item) {
        if (itemType == ItemType.GROUP) {
            return getGroupText(context, item);
        }
        return getItemText(context, item);
    }

    /**
     * Where samples are served from: the media path the server sent, followed by "sample/".
     * GenericRecyclerAdapter sets it.
     */
    public static String serverMediaPath;

    /**
     * The ringtone waiting for a contact: setContactRingtone opens the contact picker, and
     * ringtoneSync assigns this ringtone to the picked contact.
     */
    private static LibraryItem sContactRingtoneItem;

    // region keyboard
    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }
    // endregion

    // region connectivity
    public static boolean isConnected() {
        return isConnected(Redemption.getInstance());
    }

    public static boolean isConnected(Context context) {
        return isConnected(context, false);
    }

    /**
     * Connected on the given network type (ConnectivityManager.TYPE_WIFI, TYPE_MOBILE, ...).
     */
    public static boolean isConnected(Context context, int networkType) {
        return isConnected(context, false, networkType);
    }

    /**
     * Connected at all, or on one of the given network types when any are given. With
     * showMessage the "no network connection" toast is shown when not connected.
     */
    public static boolean isConnected(Context context, boolean showMessage, Integer... networkTypes) {
        NetworkInfo activeNetwork = Utilities.getConnectivityManager().getActiveNetworkInfo();
        boolean connected = activeNetwork != null && activeNetwork.isConnected();
        if (connected && networkTypes.length > 0) {
            connected = Arrays.asList(networkTypes).contains(activeNetwork.getType());
        }
        if (!connected && showMessage) {
            UIUtils.showToast(context, R.string.no_network_connection_toast);
        }
        return connected;
    }

    /**
     * The active network is billed by use (mobile data, a metered hotspot).
     */
    public static boolean isConnectedMetered(Context context) {
        return Utilities.getConnectivityManager().isActiveNetworkMetered();
    }

    /**
     * The mobile data connection is up.
     */
    public static boolean isDataConnection() {
        return SimManager.isDataConnection(Redemption.getInstance());
    }

    /**
     * The "use mobile data" setting (preferences_network_mobile_key, off by default).
     */
    public static boolean isAllowMobileNetworkDownloadingEnabled(Context context) {
        return SamPreferencesManager.getInstance()
                .getBooleanValueForKey(context.getString(R.string.preferences_network_mobile_key), false);
    }

    /**
     * Downloading may start now: the device is not on mobile data, or the user allowed
     * downloading over the mobile network.
     */
    public static boolean isAllowMobileNetworkDownloading(Context context) {
        return isAllowMobileNetworkDownloadingEnabled(context)
                || !isConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * A local file (a path, or a file or content uri) needs no network to play.
     */
    public static boolean isLocalURL(Uri uri) {
        String scheme = uri.getScheme();
        return scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)
                || ContentResolver.SCHEME_CONTENT.equals(scheme);
    }
    // endregion

    // region platform versions
    public static boolean isKitkat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
    // endregion

    // region transactions
    /**
     * A subscription transaction for music (the all access subscription).
     */
    public static boolean isMusicSubscription(TransactionItem transactionItem) {
        return transactionItem instanceof SubscriptionTransaction
                && transactionItem.getMediaType() == MediaType.AUDIO;
    }

    public static boolean isMagazineSubscription(TransactionItem transactionItem) {
        return transactionItem instanceof SubscriptionTransaction
                && transactionItem.getMediaType() == MediaType.MAGAZINE;
    }

    /**
     * A music subscription that has not finished yet.
     */
    public static boolean isCurrentMusicSubscription(TransactionItem transactionItem) {
        return isMusicSubscription(transactionItem)
                && ((SubscriptionTransaction) transactionItem).getStatus() != TransactionStatus.COMPLETED;
    }

    /**
     * The transaction's price is a number equal to zero ("0", "0.00", ...). An empty or unreadable
     * price is not zero priced.
     */
    public static boolean isZeroPriced(TransactionItem transactionItem) {
        String price = transactionItem.getPrice();
        if (TextUtils.isEmpty(price)) {
            return false;
        }
        try {
            return new BigDecimal(price.trim()).signum() == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
    // endregion

    // region downloads
    /**
     * The purchase check still running for the item (or, without an item, for the group), as
     * SamIapManager keeps it by the download manager's unique key; null when there is none.
     */
    public static ServerHit isPendingTask(BaseItem item, String groupId, ItemType itemType) {
        String uniqueKey = SamDownloadManager.getUniqueKey(item != null ? item.getId() : null, groupId, itemType.getId());
        return SamIapManager.getInstance().getTask(uniqueKey);
    }

    /**
     * The item (or group) is being bought or downloaded: its purchase check is still running, or
     * its library entry is queued or downloading.
     */
    public static boolean isRunningStatus(LibraryItem libraryItem, BaseItem item, ItemType itemType) {
        if (isPendingTask(item, item.getGroupId(), itemType) != null) {
            return true;
        }
        if (libraryItem == null) {
            return false;
        }
        DownloadStatus status = itemType == ItemType.GROUP
                ? SamDownloadManager.getInstance().getGroupDownloadStatus(libraryItem.getGroupId())
                : libraryItem.getDownloadStatus();
        return status == DownloadStatus.QUEUED || status == DownloadStatus.DOWNLOADING;
    }

    /**
     * Cancels a task that has not finished yet.
     */
    public static void killTask(AsyncTask<?, ?, ?> task) {
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }
    }
    // endregion

    // region player
    /**
     * Sends a play command (CMD_PLAY, CMD_PAUSE, CMD_STOP, ...) for the item at path to the
     * playback service, starting at seekTo.
     */
    public static void playAudioFile(Context context, BaseItem item, String command, String path,
                                     MusicItemType musicItemType, long seekTo) {
        Intent intent = new Intent(context, MusicPlaybackService.class);
        intent.setAction(MusicPlaybackService.ACTION_CMD);
        intent.putExtra(MusicPlaybackService.CMD_NAME, command);
        intent.putExtra("param_item", item);
        intent.putExtra(SamConstants.EXTRA_ITEM_PATH, path);
        intent.putExtra(SamConstants.EXTRA_IS_SAMPLE, musicItemType);
        intent.putExtra(SamConstants.EXTRA_CURRENT_PROGRESS, seekTo);
        // A running service takes the command at once, so a stop is handled before the next
        // sample's download starts (its stop would otherwise cancel that download). With none
        // running a stop has nothing to stop; a service started for it would cancel that download.
        if (MusicPlaybackService.sMusicService != null) {
            MusicPlaybackService.sMusicService.checkIntentCall(intent);
        } else if (!MusicPlaybackService.CMD_STOP.equals(command)) {
            context.startService(intent);
        }
    }
    // endregion

    // region ringtones
    /**
     * Makes the downloaded ringtone the default one of the given RingtoneManager type
     * (TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM).
     */
    public static void setDefaultRingtone(Context context, LibraryItem libraryItem, int type) {
        Uri ringtoneUri = getRingtoneMediaUri(context, libraryItem, type);
        if (ringtoneUri != null) {
            RingtoneManager.setActualDefaultRingtoneUri(context, type, ringtoneUri);
        }
    }

    /**
     * Opens the contact picker; the picked contact gets the ringtone in ringtoneSync, called from
     * the activity's result (PICK_CONTACT_REQUEST).
     */
    public static void setContactRingtone(Activity activity, LibraryItem libraryItem) {
        sContactRingtoneItem = libraryItem;
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        activity.startActivityForResult(intent, SamConstants.PICK_CONTACT_REQUEST);
    }

    /**
     * Assigns the ringtone chosen in setContactRingtone to the picked contact.
     */
    public static void ringtoneSync(Activity activity, Uri contactUri) {
        LibraryItem libraryItem = sContactRingtoneItem;
        sContactRingtoneItem = null;
        if (libraryItem == null || contactUri == null) {
            return;
        }
        Uri ringtoneUri = getRingtoneMediaUri(activity, libraryItem, RingtoneManager.TYPE_RINGTONE);
        if (ringtoneUri == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, ringtoneUri.toString());
        activity.getContentResolver().update(contactUri, values, null, null);
    }

    /**
     * The media store entry of the ringtone's file, marked for the given use; the file is added
     * to the media store when it is not there yet.
     */
    private static Uri getRingtoneMediaUri(Context context, LibraryItem libraryItem, int type) {
        String path = libraryItem.getLocalStoredURL();
        if (!Utilities.FileUtils.checkFileExistence(path)) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);

        ContentValues values = new ContentValues();
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        } else if (type == RingtoneManager.TYPE_ALARM) {
            values.put(MediaStore.Audio.Media.IS_ALARM, true);
        } else {
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        }

        Uri ringtoneUri = null;
        Cursor cursor = resolver.query(contentUri, new String[]{MediaStore.Audio.Media._ID},
                MediaStore.Audio.Media.DATA + "=?", new String[]{path}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    ringtoneUri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }

        if (ringtoneUri != null) {
            resolver.update(ringtoneUri, values, null, null);
            return ringtoneUri;
        }

        values.put(MediaStore.Audio.Media.DATA, path);
        values.put(MediaStore.Audio.Media.TITLE, libraryItem.getItemName());
        values.put(MediaStore.Audio.Media.MIME_TYPE, Utilities.FileUtils.getMimeType(new File(path)));
        return resolver.insert(contentUri, values);
    }
    // endregion

    // region sorting
    /**
     * Orders the items by title, ignoring case.
     */
    public static void sort(List<? extends BaseItem> items) {
        Collections.sort(items, new Comparator<BaseItem>() {
            @Override
            public int compare(BaseItem lhs, BaseItem rhs) {
                return nullToEmpty(lhs.getTitle()).compareToIgnoreCase(nullToEmpty(rhs.getTitle()));
            }
        });
    }

    /**
     * Orders the playlists by name, ignoring case.
     */
    public static void sortPlaylist(List<Playlist> playlists) {
        Collections.sort(playlists, new Comparator<Playlist>() {
            @Override
            public int compare(Playlist lhs, Playlist rhs) {
                return nullToEmpty(lhs.getName()).compareToIgnoreCase(nullToEmpty(rhs.getName()));
            }
        });
    }
    /**
     * An item without a title sorts first.
     */
    private static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }
    // endregion

    // region server
    /**
     * Keeps the paths the server sent with a response: the media path (joined to the domain when
     * it is relative) and the images domain. Empty values leave the stored ones.
     */
    public static void saveServerPathAttributes(String domain, String mediaPath, String imagesDomain) {
        Redemption redemption = Redemption.getInstance();
        if (!TextUtils.isEmpty(mediaPath)) {
            if (Uri.parse(mediaPath).getScheme() == null && !TextUtils.isEmpty(domain)) {
                mediaPath = domain + mediaPath;
            }
            redemption.setMediaPath(mediaPath);
        }
        if (!TextUtils.isEmpty(imagesDomain)) {
            redemption.setImagesDomain(imagesDomain);
        }
    }
    // endregion

    // region outside the app
    public static void openURL(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            UIUtils.showToast(activity, R.string.activity_not_found_toast);
        }
    }

    public static void shareText(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.item_option_share)));
    }

    public static boolean isSmsPermissionGranted(Context context) {
        return PermissionsManager.isGranted(context, Manifest.permission.SEND_SMS);
    }

    /**
     * Sends the text to dest; the sent and delivered reports come back as broadcasts with the
     * given actions.
     */
    public static void sendSMS(Context context, String dest, String body, String sentAction, String deliveredAction) {
        PendingIntent sentIntent = PendingIntent.getBroadcast(context, 0, new Intent(sentAction), 0);
        PendingIntent deliveredIntent = PendingIntent.getBroadcast(context, 0, new Intent(deliveredAction), 0);
        SmsManager.getDefault().sendTextMessage(dest, null, body, sentIntent, deliveredIntent);
    }
    // endregion

    // region dialogs
    /**
     * The magazine reader app can't open: offers its settings page, where it can be enabled.
     */
    public static void showPapergardenDialog(final Activity activity) {
        android.support.v7.app.AlertDialog dialog = Utilities.getDialogThemedBuilder(activity)
                .setTitle(R.string.install_papergarden_title)
                .setMessage(R.string.disabled_papergarden_message)
                .setPositiveButton(R.string.edit_word, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", SamConstants.PAPERGARDEN_PACKAGE, null));
                        activity.startActivity(intent);
                    }
                })
                .setCancelable(true)
                .create();
        Utilities.DialogUtils.showDialog(dialog);
    }

    /**
     * The subscription message a push brought (extra_title, extra_message, action_type). When
     * the music subscription could not be renewed for want of balance, the subscribe flow opens
     * again on the plan it named (pt, pv) with the message; any other message is only shown.
     */
    public static void showSubscriptionErrorDialog(Activity activity, Bundle args) {
        String title = args.getString("extra_title");
        String message = args.getString("extra_message");
        if (RedFirebaseMessagingService.SUBSCRIPTION_INSUFFICIENT_CODE.equals(args.getString("action_type"))
                && MediaType.from(args.getInt("mt")) == MediaType.AUDIO) {
            SubscriptionPlan plan = new SubscriptionPlan();
            plan.periodType = SubscriptionPeriodType.from(args.getInt("pt"));
            plan.multiplier = args.getInt("pv");
            SamIapManager.getInstance().subscribeAgain(activity, plan, title, message);
            return;
        }
        android.support.v7.app.AlertDialog dialog = Utilities.getDialogThemedBuilder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .create();
        // Not kept as DialogUtils' last dialog: the store page opening next closes that one.
        dialog.show();
    }
    // endregion

    /**
     * Calls to the app's content server. Every call goes through HttpRequest (the app's OkHttp
     * client, with its retries and access-token refresh).
     */
    public static class HTTPUtils {

        private static final String HEADER_AUTH_TOKEN = SamConstants.HTTP_KEYS.ACCESS_TOKEN;
        private static final String HEADER_STORE_TYPE = "storeType";
        private static final String HEADER_LANGUAGE = "Accept-Language";
        private static final String HEADER_VERSION = "ver";

        /**
         * The headers every request of the app carries: its access token, the language and the
         * app version; with addStoreType also the store the user is in, for the answers that
         * differ per store (streams, pages, "more" lists, composers, curators, the categories list,
         * whose URL names no store).
         */
        public static Headers.Builder generateDeviceInfoBuilder(Context context, boolean addStoreType) {
            Headers.Builder builder = new Headers.Builder();
            String token = Redemption.getInstance().getToken();
            builder.add(HEADER_AUTH_TOKEN, token == null ? "" : token);
            builder.add(HEADER_LANGUAGE, Utilities.getLanguage());
            builder.add(HEADER_VERSION, BuildConfig.VERSION_NAME);
            StoreType storeType = Redemption.getInstance().getStoreType();
            if (addStoreType && storeType != null) {
                builder.add(HEADER_STORE_TYPE, String.valueOf(storeType.getId()));
            }
            return builder;
        }

        public static Headers.Builder generateDeviceInfoBuilder(Context context) {
            return generateDeviceInfoBuilder(context, true);
        }

        public static Headers generateDeviceInfoHeaders(Context context, boolean addStoreType) {
            return generateDeviceInfoBuilder(context, addStoreType).build();
        }

        public static Headers generateDeviceInfoHeaders(Context context) {
            return generateDeviceInfoHeaders(context, false);
        }

        /**
         * Asks the server for the app's access token: the signed-in account's e-mail (empty for
         * a guest) and the time in milliseconds go in AUTHENTICATE_URL, and the token ("k" in
         * the answer's "r") is stored with Redemption.setToken. A failed request keeps the
         * stored token. Runs on the caller's (background) thread.
         */
        public static synchronized void requestAccessToken(Context context) {
            String email = SecurityUtils.getSamsungAccountID(context);
            String timestamp = String.valueOf(System.currentTimeMillis());
            String url;
            try {
                url = String.format(SamConstants.ServicesConstants.AUTHENTICATE_URL,
                        URLEncoder.encode(email == null ? "" : email, "UTF-8"), timestamp);
            } catch (UnsupportedEncodingException e) {
                return;
            }
            String response = callExternalURL(url, generateDeviceInfoBuilder(context).removeAll(HEADER_AUTH_TOKEN).build());
            if (checkServerResponse(response) != APIResponseStatus.SUCCESS) {
                return;
            }
            UserInfo userInfo = JsonParser.getUserInfo(response);
            if (userInfo != null && !TextUtils.isEmpty(userInfo.getToken())) {
                Redemption.getInstance().setToken(userInfo.getToken());
            }
        }

        /**
         * GET (or POST of a JSON body, when given) and the whole outcome: body, error type and
         * HTTP status.
         */
        public static ResponseData<String> callURL(String url, Headers headers, String jsonBody) {
            return new HttpRequest.Builder(url).headers(headers).jsonBody(jsonBody).execute();
        }

        public static ResponseData<String> callURL(String url, Headers headers) {
            return new HttpRequest.Builder(url).headers(headers).execute();
        }

        /**
         * The body of a GET, or null when the call failed.
         */
        public static String callExternalURL(String url, Headers headers) {
            return getResult(callURL(url, headers));
        }

        /**
         * The body of a POST of the JSON text, or null when the call failed.
         */
        public static String postExternalURL(String url, String jsonBody, Headers headers) {
            return getResult(callURL(url, headers, jsonBody));
        }

        /**
         * A search request: the parameters (may be null) are URL-encoded and added to the URL's
         * query.
         */
        public static ResponseData<String> callExternalURLForSearch(Context context, String url, Map<String, String> params) {
            StringBuilder fullUrl = new StringBuilder(url);
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    char last = fullUrl.charAt(fullUrl.length() - 1);
                    if (last != '?' && last != '&') {
                        fullUrl.append(fullUrl.indexOf("?") < 0 ? '?' : '&');
                    }
                    try {
                        fullUrl.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        fullUrl.append(param.getKey()).append('=').append(param.getValue());
                    }
                }
            }
            return callURL(fullUrl.toString(), generateDeviceInfoHeaders(context));
        }

        /**
         * The status ("s") of a server answer; FAIL for anything that is not such an answer.
         */
        public static APIResponseStatus checkServerResponse(String response) {
            JSONObject responseObject = JsonMapper.toJsonObj(response);
            if (responseObject == null) {
                return APIResponseStatus.FAIL;
            }
            return APIResponseStatus.getById(responseObject.optString("s"));
        }

        private static String getResult(ResponseData<String> responseData) {
            return responseData != null && responseData.errorType == ErrorType.SUCCESS ? responseData.result : null;
        }
    }

    /**
     * Account, device and content-key helpers.
     */
    public static class SecurityUtils {

        private static final String TAG = "SecurityUtils";
        private static final String TRANSFORMATION_KEY = "AES/CBC/NoPadding";
        private static final String TRANSFORMATION_CONTENT = "AES/CTR/NoPadding";
        private static final int KEY_ITERATIONS = 1000;
        private static final int KEY_LENGTH_BITS = 128;
        private static final int BLOCK_SIZE = 16;
        /**
         * A downloaded content file starts with this many header bytes before the AES/CTR data,
         * whose counter starts at (IV << 32) + 2 (the format the player's decrypting source
         * reads, com.google.android.a.a.c).
         */
        private static final int CONTENT_HEADER_LENGTH = 14;
        private static final int CONTENT_COUNTER_START = 2;

        /**
         * The signed-in account of the app (its e-mail), or null when nobody is signed in.
         */
        public static String getSamsungAccountID(Context context) {
            SamsungAccountManager accountManager = SamsungAccountManager.getInstance();
            return accountManager.isLoggedInUser() ? accountManager.getSamsungAccount() : null;
        }

        /**
         * With no account of the sign-in service available to the app, the account chooser
         * (where the user may also add one) is opened for GET_ACCOUNT_REQUEST and true is
         * returned; the choice comes back through BaseActivity.onActivityResult. False when an
         * account is there (or no chooser could be opened), and the caller goes on with it.
         */
        public static boolean showSamsungAccountPageIfUnavailable(Activity activity, SamsungAccountManager.SAListener listener) {
            if (!TextUtils.isEmpty(SamsungAccountManager.getInstance().getSamsungAccount())) {
                return false;
            }
            Intent intent = AccountManager.newChooseAccountIntent(null, null,
                    new String[]{SamConstants.SAMSUNG_ACCOUNT_PACKAGE}, null, null, null, null);
            try {
                activity.startActivityForResult(intent, SamConstants.GET_ACCOUNT_REQUEST);
            } catch (ActivityNotFoundException e) {
                SamLogger.error(TAG, "no account chooser", e);
                return false;
            }
            return true;
        }

        /**
         * The device id the server knows this device by: the IMEI, else the Android id, kept in
         * the preferences once read.
         */
        @SuppressWarnings("deprecation")
        public static String getDeviceIMEI(Context context) {
            String imei = getIMEIFromPreferences();
            if (!TextUtils.isEmpty(imei)) {
                return imei;
            }
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                imei = telephonyManager == null ? null : telephonyManager.getDeviceId();
            } catch (SecurityException e) {
                imei = null;
            }
            if (TextUtils.isEmpty(imei)) {
                imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            if (!TextUtils.isEmpty(imei)) {
                SamPreferencesManager.getInstance().setStringValueForKey(SamConstants.PREFERENCE_DEVICE_IMEI, imei);
            }
            return imei;
        }

        /**
         * The device id stored by getDeviceIMEI, "" before it was read.
         */
        public static String getIMEIFromPreferences() {
            return SamPreferencesManager.getInstance().getStringValue(SamConstants.PREFERENCE_DEVICE_IMEI, "");
        }

        /**
         * The token of one content request: the SHA-1 (hex) of the request's UUID and the device
         * id. It goes in the request URL and into the passphrase of the content key.
         */
        public static String getItemToken(Context context, String uuid) {
            return hashStringToSHA1(uuid + getDeviceIMEI(context));
        }

        /**
         * Lower-case hex SHA-1 of the UTF-8 text.
         */
        public static String hashStringToSHA1(String text) {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                return bytesToHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
            } catch (NoSuchAlgorithmException e) {
                SamLogger.error(TAG, "no SHA-1", e);
                return null;
            }
        }

        /**
         * The hash of the app's signing certificate: Base64 of its SHA-1, as the server knows the
         * app by. Null when the package has no signature.
         */
        @SuppressWarnings("deprecation")
        public static String printKeyHash() {
            Context context = Redemption.getInstance();
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                if (info.signatures != null && info.signatures.length > 0) {
                    MessageDigest digest = MessageDigest.getInstance("SHA-1");
                    String keyHash = Base64.encodeToString(digest.digest(info.signatures[0].toByteArray()), Base64.NO_WRAP);
                    SamLogger.debug(TAG, "KeyHash: " + keyHash);
                    return keyHash;
                }
            } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
                SamLogger.error(TAG, "no key hash", e);
            }
            return null;
        }

        /**
         * Decrypts a value the server encrypted for this user: Base64 of a 16-byte IV followed by
         * AES/CBC data, the key PBKDF2 (HMAC-SHA1) of the passphrase with the salt. The plain
         * text is zero-padded to the block size, which callers trim.
         */
        public static String decrypt(String encrypted, String passphrase, String salt) throws GeneralSecurityException {
            byte[] data = Base64.decode(encrypted, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION_KEY);
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(passphrase, salt), new IvParameterSpec(data, 0, BLOCK_SIZE));
            return new String(cipher.doFinal(data, BLOCK_SIZE, data.length - BLOCK_SIZE), StandardCharsets.UTF_8);
        }

        /**
         * The signed-in account's e-mail encrypted for the timestamp it goes with, in the form
         * decrypt reads (the timestamp as passphrase, the app's key hash as salt). Null when
         * nobody is signed in.
         */
        public static String buildEncryptedEmail(Context context, String timestamp) throws GeneralSecurityException {
            String email = getSamsungAccountID(context);
            if (TextUtils.isEmpty(email)) {
                return null;
            }
            byte[] plain = email.getBytes(StandardCharsets.UTF_8);
            byte[] padded = new byte[(plain.length + BLOCK_SIZE - 1) / BLOCK_SIZE * BLOCK_SIZE];
            System.arraycopy(plain, 0, padded, 0, plain.length);
            byte[] iv = new byte[BLOCK_SIZE];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION_KEY);
            cipher.init(Cipher.ENCRYPT_MODE, deriveKey(timestamp, printKeyHash()), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(padded);
            byte[] data = new byte[BLOCK_SIZE + encrypted.length];
            System.arraycopy(iv, 0, data, 0, BLOCK_SIZE);
            System.arraycopy(encrypted, 0, data, BLOCK_SIZE, encrypted.length);
            return Base64.encodeToString(data, Base64.NO_WRAP);
        }

        /**
         * Turns a finished download into the item's file: the temporary file is decrypted with
         * the item's content key and IV (decrypted as for playback) into the item's file, which
         * becomes its local path; an item without a key is only moved. False on any failure.
         */
        public static boolean decryptFile(LibraryItem item) {
            Context context = Redemption.getInstance();
            File tempFile = FileUtils.getItemDownloadPath(context, item, true);
            File file = FileUtils.getItemDownloadPath(context, item, false);
            try {
                if (TextUtils.isEmpty(item.getEncryptionKey()) || TextUtils.isEmpty(item.getEncryptionUUID())) {
                    if (file.exists()) {
                        file.delete();
                    }
                    if (!tempFile.renameTo(file)) {
                        return false;
                    }
                } else {
                    String passphrase = hashStringToSHA1(getItemToken(context, item.getEncryptionUUID())
                            + hashStringToSHA1(getSamsungAccountID(context)));
                    byte[] key = hexToBytes(decrypt(item.getEncryptionKey(), passphrase, printKeyHash()).trim());
                    byte[] iv = hexToBytes(decrypt(item.getEncryptionIV(), passphrase, printKeyHash()).trim());
                    decryptContent(tempFile, file, key, iv);
                    tempFile.delete();
                }
                item.setLocalStoredURL(file.getAbsolutePath());
                return true;
            } catch (Exception e) {
                SamLogger.error(TAG, "decrypting " + tempFile + " failed", e);
                file.delete();
                return false;
            }
        }

        private static void decryptContent(File source, File target, byte[] key, byte[] nonce) throws IOException, GeneralSecurityException {
            byte[] counter = new BigInteger(1, nonce).shiftLeft(32).add(BigInteger.valueOf(CONTENT_COUNTER_START)).toByteArray();
            byte[] iv = new byte[BLOCK_SIZE];
            int offset = counter.length > iv.length ? counter.length - iv.length : 0;
            System.arraycopy(counter, offset, iv, iv.length - (counter.length - offset), counter.length - offset);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION_CONTENT);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));

            InputStream in = null;
            OutputStream out = null;
            try {
                InputStream fileIn = new FileInputStream(source);
                in = fileIn;
                long skipped = 0;
                while (skipped < CONTENT_HEADER_LENGTH) {
                    long n = fileIn.skip(CONTENT_HEADER_LENGTH - skipped);
                    if (n <= 0) {
                        throw new IOException("content file too short");
                    }
                    skipped += n;
                }
                in = new CipherInputStream(fileIn, cipher);
                out = new FileOutputStream(target);
                byte[] buffer = new byte[SamConstants.MAX_BUFFER_SIZE];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                IOUtils.closeSilently(in);
                IOUtils.closeSilently(out);
            }
        }

        private static SecretKeySpec deriveKey(String passphrase, String salt) throws GeneralSecurityException {
            PBEKeySpec keySpec = new PBEKeySpec(passphrase.toCharArray(), salt.getBytes(StandardCharsets.UTF_8),
                    KEY_ITERATIONS, KEY_LENGTH_BITS);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(keySpec).getEncoded();
            return new SecretKeySpec(key, "AES");
        }

        /**
         * Hex text ("0a1B..") to its bytes.
         */
        public static byte[] hexToBytes(String hex) {
            if (hex == null || hex.length() < 2) {
                return null;
            }
            int length = hex.length() / 2;
            byte[] bytes = new byte[length];
            for (int i = 0; i < length; i++) {
                bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            }
            return bytes;
        }

        private static String bytesToHex(byte[] bytes) {
            StringBuilder hex = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        }

        /**
         * URL- and file-name-safe Base64 of the UTF-8 text, on one line (cache file names, deep
         * link queries).
         */
        public static String encodeBase64(String text) {
            return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
        }

        /**
         * The text of encodeBase64's output. Throws IllegalArgumentException for bad Base64.
         */
        public static String decodeBase64(String encoded) {
            return new String(Base64.decode(encoded, Base64.URL_SAFE), StandardCharsets.UTF_8);
        }
    }

    public static class IOUtils {

        /**
         * Closes without throwing; null is ignored.
         */
        public static void closeSilently(Closeable closeable) {
            if (closeable == null) {
                return;
            }
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }

        public static HttpURLConnection getHttpURLConnection(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(SamConstants.ServicesConstants.OKHTTP_TIMEOUT_SECONDS * 1000);
            connection.setReadTimeout(SamConstants.ServicesConstants.OKHTTP_TIMEOUT_SECONDS * 1000);
            return connection;
        }
    }

    /**
     * The purchase re-authentication settings.
     */
    public static class Preferences {

        private static final String LAST_SUCCESSFUL_PAYMENT_TIME_KEY = "last_successful_payment_time";
        private static final String AUTHENTICATION_PERIOD_DIALOG_SHOWN_KEY = "authentication_period_dialog_shown";

        private static String getReAuthenticationPeriodKey() {
            return Redemption.getInstance().getString(R.string.preferences_purchase_password_key);
        }

        /**
         * The chosen period; ALWAYS (password at every purchase) until the user chose one.
         */
        public static ReAuthenticationPeriod getReAuthenticationPeriod() {
            return ReAuthenticationPeriod.from(SamPreferencesManager.getInstance()
                    .getIntValue(getReAuthenticationPeriodKey(), ReAuthenticationPeriod.ALWAYS.id));
        }

        public static void setReAuthenticationPeriod(ReAuthenticationPeriod period) {
            SamPreferencesManager.getInstance().setIntValueForKey(getReAuthenticationPeriodKey(), period.id, true);
        }

        public static long getLastSuccessfulPaymentTime() {
            return SamPreferencesManager.getInstance().getLongValue(LAST_SUCCESSFUL_PAYMENT_TIME_KEY, 0);
        }

        public static void setLastSuccessfulPaymentTime(long time) {
            SamPreferencesManager.getInstance().setLongForKey(LAST_SUCCESSFUL_PAYMENT_TIME_KEY, time, true);
        }

        public static boolean isAuthenticationPeriodDialogShown() {
            return SamPreferencesManager.getInstance().getBooleanValueForKey(AUTHENTICATION_PERIOD_DIALOG_SHOWN_KEY, false);
        }

        public static void setAuthenticationPeriodDialogShown() {
            SamPreferencesManager.getInstance().setBooleanValueForKey(AUTHENTICATION_PERIOD_DIALOG_SHOWN_KEY, true, true);
        }
    }

    /**
     * Builds, shows and styles the app's alert dialogs (support AlertDialog). Buttons and the
     * message view exist only once a dialog is shown, so the styling calls come after showDialog.
     */
    public static class DialogUtils {

        /**
         * The dialog last shown through showDialog. dismissDialog() without an argument closes it.
         */
        private static Dialog sLastDialog;

        /**
         * A builder on the alert dialog style of the current theme (Utils.sTheme 2 is dark).
         */
        public static android.support.v7.app.AlertDialog.Builder createDialogBuilderWithStyle(Context context) {
            return Utilities.getDialogThemedBuilder(context);
        }

        public static void showDialog(Dialog dialog) {
            if (dialog == null) {
                return;
            }
            sLastDialog = dialog;
            dialog.show();
        }

        /**
         * Shows the dialog if it is not showing yet, then colours one of its buttons and styles
         * the message. Callers call it once per button.
         */
        public static void showDialogWithStyle(android.support.v7.app.AlertDialog dialog, int whichButton, int color) {
            if (!dialog.isShowing()) {
                showDialog(dialog);
            }
            stylingDialogButtons(dialog, whichButton, color);
            stylingDialogMessage(dialog);
        }

        /**
         * Closes the dialog last shown through showDialog, if it is still showing.
         */
        public static void dismissDialog() {
            dismissDialog(sLastDialog);
            sLastDialog = null;
        }

        public static void dismissDialog(DialogInterface dialog) {
            if (dialog == null) {
                return;
            }
            if (dialog instanceof Dialog && !((Dialog) dialog).isShowing()) {
                return;
            }
            dialog.dismiss();
            if (dialog == sLastDialog) {
                sLastDialog = null;
            }
        }

        /**
         * Sets the window width to the given part of the shorter screen side; the height set on
         * the window is kept.
         */
        public static void calculateDialogDimension(Dialog dialog, float ratio) {
            if (dialog == null || dialog.getWindow() == null) {
                return;
            }
            Window window = dialog.getWindow();
            int[] screenSize = UIUtils.getScreenSize(dialog.getContext());
            int width = (int) (Math.min(screenSize[0], screenSize[1]) * ratio);
            window.setLayout(width, window.getAttributes().height);
        }

        public static void stylingDialogButtons(android.support.v7.app.AlertDialog dialog, int whichButton, int color) {
            if (dialog == null) {
                return;
            }
            Button button = dialog.getButton(whichButton);
            if (button != null) {
                button.setTextColor(color);
            }
        }

        /**
         * Gives the message view the app's message text appearance and the theme's text colour.
         */
        public static void stylingDialogMessage(android.support.v7.app.AlertDialog dialog) {
            if (dialog == null) {
                return;
            }
            TextView message = dialog.findViewById(android.R.id.message);
            if (message != null) {
                UIUtils.setTextAppearance(dialog.getContext(), message, R.style.AlertMessageApperance);
                message.setTextColor(Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A70));
            }
        }

        public static ListAdapter prepareDialogSingleChoiceAdapter(Context context, int arrayResId) {
            return prepareDialogSingleChoiceAdapter(context, context.getResources().getTextArray(arrayResId));
        }

        /**
         * Radio rows for setSingleChoiceItems, in the theme's text colour with the main store
         * accent on the checked radio.
         */
        public static ListAdapter prepareDialogSingleChoiceAdapter(Context context, CharSequence[] items) {
            final int textColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A87);
            final int radioColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A54);
            final int accentColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, StoreType.MAIN);
            return new ArrayAdapter<CharSequence>(context, R.layout.select_dialog_singlechoice_material, android.R.id.text1, items) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    ((TextView) view).setTextColor(textColor);
                    UIUtils.tintView(view, radioColor, accentColor);
                    return view;
                }
            };
        }

        /**
         * A cancelable "please wait" dialog, already shown.
         */
        public static android.support.v7.app.AlertDialog showProgressDialog(Context context, DialogInterface.OnCancelListener cancelListener) {
            View view = View.inflate(context, R.layout.fragment_progress_dialog, null);
            TextView message = view.findViewById(R.id.message);
            message.setText(R.string.msg_please_wait);
            message.setTextColor(Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A87));
            android.support.v7.app.AlertDialog dialog = createDialogBuilderWithStyle(context)
                    .setView(view)
                    .setCancelable(true)
                    .setOnCancelListener(cancelListener)
                    .create();
            dialog.show();
            return dialog;
        }

        /**
         * The "set as" options of a downloaded ringtone: default ringtone, contact, notification
         * and alarm tone (ItemOptionHelper runs them).
         */
        public static void showSetAsDialog(Context context, LibraryItem libraryItem) {
            ItemOptionHelper.getInstance(context)
                    .setLibraryItem(libraryItem)
                    .setHeaderType(ItemOptionHelper.TITLE_HEADER_VIEW)
                    .setTitle(R.string.set_as_title)
                    .addItemOption(ItemOptionHelper.DEFAULT_RINGTONE)
                    .addItemOption(ItemOptionHelper.ASSIGN_TO_CONTACT)
                    .addItemOption(ItemOptionHelper.NOTIFICATION_RINGTONE)
                    .addItemOption(ItemOptionHelper.ALARM_RINGTONE)
                    .show();
        }

        /**
         * Closes the ringtone item dialog (RingtoneItemFragment) of the given activity, if open.
         */
        public static void closeRingtoneDialog(Context context) {
            if (!(context instanceof android.support.v4.app.FragmentActivity)) {
                return;
            }
            android.support.v4.app.Fragment fragment = ((android.support.v4.app.FragmentActivity) context)
                    .getSupportFragmentManager().findFragmentByTag(RingtoneItemFragment.TAG);
            if (fragment instanceof android.support.v4.app.DialogFragment) {
                ((android.support.v4.app.DialogFragment) fragment).dismissAllowingStateLoss();
            }
        }
    }

    /**
     * Files of the app: its folders in the app folder, downloaded items, copies,
     * the media scanner.
     */
    public static class FileUtils {

        public static boolean checkFileExistence(String path) {
            return !TextUtils.isEmpty(path) && new File(path).exists();
        }

        public static void copyFile(File source, File destination) throws IOException {
            InputStream in = new FileInputStream(source);
            try {
                OutputStream out = new FileOutputStream(destination);
                try {
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    out.flush();
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        }

        /**
         * Path of a folder of the app in its app folder (getAppFolderPath), ending with a
         * separator. The folder itself is not created here.
         */
        public static String getExternalFileDir(Context context, String folderName) {
            return Utilities.getAppFolderPath(context).getPath() + File.separator + folderName + File.separator;
        }

        /**
         * Folder of a library group: <app folder>/<store type>/<group id>.
         */
        public static File getGroupDownloadPath(Context context, LibraryItem libraryItem) {
            return new File(getExternalFileDir(context, libraryItem.getStoreType().name()) + libraryItem.getGroupId());
        }

        /**
         * File of a library item in its group folder, named by item id and extension. A download
         * first goes to the temporary file (".tmp" added). The group folder is created.
         */
        public static File getItemDownloadPath(Context context, LibraryItem libraryItem, boolean isTemp) {
            File groupDirectory = getGroupDownloadPath(context, libraryItem);
            if (!groupDirectory.exists()) {
                groupDirectory.mkdirs();
            }
            String fileName = libraryItem.getItemId() + "." + libraryItem.getFileExtension();
            return new File(groupDirectory, isTemp ? fileName + ".tmp" : fileName);
        }

        /**
         * Final file of an item that is written directly, not downloaded (ringtones made by the
         * cutter).
         */
        public static File getItemDownloadPathForSync(Context context, LibraryItem libraryItem) {
            return getItemDownloadPath(context, libraryItem, false);
        }

        public static String getMimeType(File file) {
            String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            return mimeType != null ? mimeType : "application/octet-stream";
        }

        /**
         * Bytes free for the app on the storage that holds its files.
         */
        public static long getStorageAvailableSize() {
            return Utilities.getAppFolderPath(Redemption.getInstance()).getUsableSpace();
        }

        /**
         * Memory cache for images: about 15% of the app's heap (the large heap when the manifest
         * asks for it).
         */
        public static int calculateMemoryCacheSize(Context context) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            boolean largeHeap = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
            int memoryClass = largeHeap ? am.getLargeMemoryClass() : am.getMemoryClass();
            return (int) (1024L * 1024L * memoryClass / 7);
        }

        /**
         * Lets the media scanner add or refresh the file.
         */
        public static void scanFiles(String path) {
            if (TextUtils.isEmpty(path)) {
                return;
            }
            MediaScannerConnection.scanFile(Redemption.getInstance(), new String[]{path}, null, null);
        }

        /**
         * Reads the length of a downloaded item's file and stores it on the library row.
         */
        public static void updateFileMetaData(Context context, LibraryItem libraryItem) {
            if (!checkFileExistence(libraryItem.getLocalStoredURL())) {
                return;
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(libraryItem.getLocalStoredURL());
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (!TextUtils.isEmpty(duration)) {
                    libraryItem.setItemLength(duration);
                    StoreDao.getInstance().updateLibraryItem(libraryItem);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Counts with their words and dates, in the device locale.
     */
    public static class StringFormatter {

        /**
         * "12 Songs": the count in the locale's digits and the word for the store's items or
         * groups.
         */
        public static String applyNewNumberFormatter(Context context, int count, StoreType storeType, ItemType itemType) {
            return Utilities.getFormattedCount(count) + " " + getTypeWord(context, count, storeType, itemType);
        }

        /**
         * Header of a library list: the count, the labels of its attributes (downloaded,
         * purchased, offline, followed) and the word for its items, e.g. "3 Downloaded Albums".
         */
        public static String formatLibraryHeader(Context context, int count, List<LibraryAttribute> attributes, ItemType itemType, StoreType storeType) {
            StringBuilder header = new StringBuilder(Utilities.getFormattedCount(count));
            if (LibraryAttribute.isNotEmpty(attributes)) {
                header.append(" ");
                for (int i = 0; i < attributes.size(); i++) {
                    if (i > 0) {
                        header.append(", ");
                    }
                    header.append(context.getResources().getQuantityString(attributes.get(i).stringRes, count));
                }
            }
            header.append(" ").append(getTypeWord(context, count, storeType, itemType));
            return header.toString();
        }

        private static String getTypeWord(Context context, int count, StoreType storeType, ItemType itemType) {
            if (itemType == ItemType.CURATOR) {
                return context.getString(R.string.curators_title);
            } else if (itemType == ItemType.COMPOSER) {
                return context.getString(R.string.artists_title);
            } else if (itemType == ItemType.PLAYLIST || itemType == ItemType.USER_PLAYLIST) {
                return context.getString(count == 1 ? R.string.playlist_title : R.string.playlists_title);
            }
            if (itemType == ItemType.GROUP) {
                if (storeType == StoreType.MAGAZINE) {
                    return context.getString(R.string.magazines_title);
                } else if (storeType == StoreType.RINGTONE) {
                    return context.getString(R.string.ringtones_title);
                }
                return context.getString(count == 1 ? R.string.music_group_name : R.string.albums_title);
            }
            return Utilities.getItemText(context, storeType, count);
        }

        /**
         * Subtitle of the download notification: "Downloading", with the number still queued.
         */
        public static String getPendingDownloadCountString(Context context, int count) {
            String downloading = context.getString(R.string.download_state_caption_downloading);
            if (count <= 0) {
                return downloading;
            }
            return downloading + " (" + Utilities.getFormattedCount(count) + ")";
        }

        public static String getFormattedDate(long time) {
            return DateUtils.formatDateTime(Redemption.getInstance(), time,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        }

        public static String getFormattedDateAndTime(long time) {
            return DateUtils.formatDateTime(Redemption.getInstance(), time,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
        }

        public static String getFormattedDateWithoutYear(long time) {
            return DateUtils.formatDateTime(Redemption.getInstance(), time,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
        }
    }
}
