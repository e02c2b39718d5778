/*
 * Decides how the app starts and runs the startup work that comes before the home screen. onCreate
 * may stop at an obsolete-version dialog or hand off to TerminationActivity; otherwise
 * checkPermissions makes everything wait on READ_PHONE_STATE, going round through the permission
 * result or the settings screen until it is granted or the user quits. Once granted, an offline
 * device with storage permission gets a light task and goes home at once. Every other case runs a
 * task that requests the access token, applies the one-time 106/107 data upgrade and starts
 * billing and subscription calls, and only then opens home and finishes. The running task is kept
 * in preLauncherTask so onDestroy can cancel it.
 */
package com.samsung.srjo.redemption.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.dao.FollowDao;
import com.samsung.srjo.redemption.dao.PlaylistDao;
import com.samsung.srjo.redemption.dao.StoreDao;
import com.samsung.srjo.redemption.dao.SyncDao;
import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.fragments.AlertDialogFragment;
import com.samsung.srjo.redemption.fragments.BaseFragment;
import com.samsung.srjo.redemption.iap.http.GetCardBillingAvailability;
import com.samsung.srjo.redemption.iap.http.RedeemRequest;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.PlaylistItem;
import com.samsung.srjo.redemption.model.UseType;
import com.samsung.srjo.redemption.utilities.CustomThread;
import com.samsung.srjo.redemption.utilities.PermissionsManager;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.SamLogger;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.redemption.utilities.SubscriptionManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.view.civ.MediaPlayerUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LauncherActivity extends AppCompatActivity {

    private static final String TAG = "LauncherActivity";

    /**
     * Request code for the app-details settings screen opened from permissionNeeded;
     * onActivityResult matches it to run checkPermissions again on return.
     */
    private static final int REQUEST_PERMISSION_SETTING = 10;
    private AlertDialogFragment mDialogFragment = null;
    /**
     * Holds whichever launcher task, online or offline, was started last, so onDestroy can cancel
     * it.
     */
    private CustomThread         preLauncherTask;
    /**
     * Status line that the tasks set at each step and hide once their post-execute step runs.
     */
    private TextView             progressBarTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        progressBarTextView = (TextView) findViewById(R.id.progressBar_text);

        // Both banner keys are dropped on every launch, before any of the early returns below.
        SamPreferencesManager.getInstance().removeKey("music_big_banner_key");
        SamPreferencesManager.getInstance().removeKey("music_small_banner_key");
        // When the version code has changed, the stored obsolete flag is ignored, so an updated
        // install is not blocked by a flag stored before the update.
        boolean isAppUpdated = Utilities.applicationVersionCodeUpdated();
        if (SamPreferencesManager.getInstance().isKeyExist("version_obsolete") && !isAppUpdated) {
        	boolean vaersionObsolete = SamPreferencesManager.getInstance().getBooleanValueForKey("version_obsolete",false);
        	// An obsolete version shows the update dialog and returns without finishing, so
        	// permissions are never requested and no startup task runs.
        	if(vaersionObsolete){
        		BaseFragment.showNewVersionDialog(this);
        		return;
        	}
        }
        // A stored termination flag sends the user to TerminationActivity and closes this screen;
        // the return keeps checkPermissions from running after finish().
        if (SamPreferencesManager.getInstance().isKeyExist("EXTRA_TERMINATION") &&
            SamPreferencesManager.getInstance().getBooleanValueForKey("EXTRA_TERMINATION", false)) {
            startActivity(new Intent(this, TerminationActivity.class));
            finish();

            return;
        }
        checkPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result means the permission request was interrupted, so nothing is done and the
        // screen stays as it is.
        if (grantResults.length == 0) {
            return;
        }
        boolean permissionsGranted = true;
        // Every entry must be granted; a single denial makes the whole result false. The request
        // code is not checked, so any permission result is handled the same way.
        for (int i = 0; i < permissions.length; i++) {
            permissionsGranted = permissionsGranted && (grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
        if (permissionsGranted) {
            checkPermissions();
        } else {
            // A denial with no rationale to show, as after "don't ask again", leads to the
            // settings dialog; a plain denial closes the app's whole task with finishAffinity.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(LauncherActivity.this, Manifest.permission.READ_PHONE_STATE)) {
                permissionNeeded();
            } else {
                finishAffinity();
            }
        }
    }

    private void checkPermissions() {
        // READ_PHONE_STATE is mandatory: without it the request is raised with code 101, and
        // onRequestPermissionsResult calls back here once it is granted.
        if (!PermissionsManager.isGranted(this, Manifest.permission.READ_PHONE_STATE)) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.READ_PHONE_STATE
            }, 101);
            return;
        }
        // The download service is bound only after the phone-state check passes, and again each
        // time this method gets this far.
        Redemption.getInstance().bindDownloadManagerService();
        boolean hasWriteExternalStoragePermission = PermissionsManager.isGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Offline mode needs both no connection and write-storage permission; an offline device
        // without that permission still takes the online task.
        if (!Utilities.isConnected(this) && hasWriteExternalStoragePermission) {
            // The offline task is started and home is launched right away without waiting for it;
            // this activity is not finished here.
            prepareOfflinePareLancerTask();
            Bundle bundle = new Bundle();
            bundle.putBoolean("goto_offline", true);
            if(MediaPlayerUtils.getInstance().isPlaying()) {
                // While media is playing, the home screen also gets drawer position 50 alongside
                // the offline flag.
                bundle.putInt("selected_navigation_drawer_position", 50);
            }
            HomeDistributorActivity.launchHomeActivity(this, bundle);
        } else {
            preparePareLancerTask();
        }
    }

    private void preparePareLancerTask() {
        preLauncherTask = new CustomThread() {
            // Snapshots of the stored upgrade flags, filled in doInBackground.
            boolean upgradeScripts106 = false;
            boolean upgradeScripts107 = false;

            @Override
            protected <Progress> void onProgressUpdate(Progress[] values) {
                super.onProgressUpdate(values);
                if (values.length == 0) {
                    progressBarTextView.setVisibility(View.GONE);
                } else {
                    progressBarTextView.setText((CharSequence) values[0]);
                }
            }


            @Override
            protected void doInBackground() {
                publishProgress(getString(R.string.msg_please_wait));

                Utilities.HTTPUtils.requestAccessToken(Redemption.getInstance());

                //database upgrade points
                upgradeScripts106 = SamPreferencesManager.getInstance().getBooleanValueForKey("database_upgrade_106");
                upgradeScripts107 = SamPreferencesManager.getInstance().getBooleanValueForKey("database_upgrade_107");

                // Either flag triggers one combined upgrade. Both flags are cleared before the
                // work starts, so the upgrade runs once even if a later step fails.
                if (upgradeScripts106 || upgradeScripts107) {
                    SamPreferencesManager.getInstance().setBooleanValueForKey("database_upgrade_106", false);
                    SamPreferencesManager.getInstance().setBooleanValueForKey("database_upgrade_107", false);

                    // The last account name is copied to the oreo_account_email key (null if none
                    // is stored), and the cached library playlist and artist ids are removed.
                    String username = SamPreferencesManager.getInstance().getStringValue("recent_account", null);
                    SamPreferencesManager.getInstance().setStringValueForKey("oreo_account_email", username, true);
                    SamPreferencesManager.getInstance().removeKey(getString(R.string.library_playlist_id));
                    SamPreferencesManager.getInstance().removeKey(getString(R.string.library_artist_id));
                    FollowDao.getInstance().clearCachedImage();
                    publishProgress(getString(R.string.preparing_sync_user_data));
                    // Zero resets the stored last sync time.
                    SyncDao.getInstance().saveLastUpdateTime(0L);
                    copyOldCacheImage();
                    publishProgress(getString(R.string.building_library_items));
                    // Only items with an empty composer id are fetched again; each one that parses
                    // is written back with its composer id and image URL.
                    List<PlaylistItem> libraryItems = PlaylistDao.getInstance().getPlaylistItems(
                        "playlist_id=?",
                        new String[]{"00000000-0000-0000-0000-000000000000"});
                    for (PlaylistItem libraryItem : libraryItems) {
                        if (TextUtils.isEmpty(libraryItem.getComposerId())) {
                            String url = String.format(SamConstants.ServicesConstants.ITEM_INFO_URL, libraryItem.getItemId(), ItemType.ITEM);
                            try {
                                String responseString = Utilities.HTTPUtils.callExternalURL(url, Utilities.HTTPUtils.generateDeviceInfoHeaders(LauncherActivity.this));
                                // The item is the "r" object of the response, turned back into
                                // text and bound to BaseItem by Jackson.
                                String jsonString = new JSONObject(responseString).getJSONObject("r").toString();
                                ObjectMapper mapper = new ObjectMapper();
                                BaseItem playListItem = mapper.readValue(jsonString, new TypeReference<BaseItem>() {
                                });
                                // Values pass through sqlLiteral, so a null composer id is written
                                // as SQL NULL and text is quoted and escaped.
                                PlaylistDao.getInstance().updatePlaylistItem(
                                    "composer_id=" + sqlLiteral(playListItem.getComposerId()) + ",composer_image_url=" + sqlLiteral(playListItem.getComposerImgURL()),
                                    "item_id=" + sqlLiteral(libraryItem.getItemId()));
                            } catch (JSONException | IOException e) {
                                // A failed request or parse is logged and the loop moves on to the
                                // next item.
                                SamLogger.error(TAG, e.getMessage(), e);
                            }
                        }
                    }
                    publishProgress(getString(R.string.building_library_items));

                    // Selects downloaded music items; the arguments bind, in order, the ITEM type
                    // id, the MUSIC store id and the DOWNLOADED status id.
                    List<BaseItem> purchasedItems = StoreDao.getInstance().getLibraryItems("item_type=? AND store_type=? AND "
                            + "download_status=?", new String[]{String.valueOf(ItemType.ITEM.id),
                            String.valueOf(StoreType.MUSIC.id), String.valueOf(DownloadStatus.DOWNLOADED.getId())}, ItemType.GROUP, StoreType.MUSIC);

                    for (BaseItem item : purchasedItems) {
                        String url = String.format(SamConstants.ServicesConstants.ITEM_INFO_URL, item.getId(), ItemType.ITEM);
                        try {
                            String responseString = Utilities.HTTPUtils.callExternalURL(url, Utilities.HTTPUtils.generateDeviceInfoHeaders(LauncherActivity.this));
                            String jsonString = new JSONObject(responseString).getJSONObject("r").toString();
                            ObjectMapper mapper = new ObjectMapper();
                            BaseItem baseItem = mapper.readValue(jsonString, new TypeReference<BaseItem>() {
                            });
                            // Use types are stored joined by commas, so two use types X and Y give
                            // "X,Y"; when the server sends none, the NONE name is stored instead.
                            String useTypes = UseType.NONE.name();
                            if (baseItem.getUseTypes() != null) {
                                useTypes = TextUtils.join(",", baseItem.getUseTypes());
                            }
                            // A failing item is logged without stopping the others.
                            SyncDao.getInstance().updateItem("tbl_my_library_info", "use_type=" + sqlLiteral(useTypes), "item_id=" + sqlLiteral(item.getId()));
                        } catch (JSONException | IOException e) {
                            SamLogger.error(TAG, e.getMessage(), e);
                        }
                    }
                }
                // Runs on every online launch, whether or not an upgrade happened; its return
                // value is not used.
                Utilities.getAppFolderPath(LauncherActivity.this);
            }

            @Override
            protected void onPostExecute() {
                // An empty progress call hides the status text.
                publishProgress();

                // These requests are all started before home is launched.
                Redemption.getInstance().getIAPManager().requestTransactionItemListFromServer(null);
                // The redeem request gets the device IMEI as its only argument.
                new RedeemRequest(LauncherActivity.this, 0, null).execute(new String[]{Utilities.SecurityUtils.getDeviceIMEI(LauncherActivity.this)});
                new GetCardBillingAvailability(LauncherActivity.this, GetCardBillingAvailability.REQ_ID, null).execute();

                // The subscription check runs only when an account ID is present.
                if (!TextUtils.isEmpty(Utilities.SecurityUtils.getSamsungAccountID(LauncherActivity.this))) {
                    SubscriptionManager.getInstance().checkAllAccessSubscriptionWithoutRefresh(LauncherActivity.this);
                }

                Redemption.getInstance().sendOfflinePlaylistCount();

                // Home opens and this activity finishes only after the background step and the
                // calls above, so going back from home does not return here.
                HomeDistributorActivity.launchHomeActivity(LauncherActivity.this);
                LauncherActivity.this.finish();
                super.onPostExecute();
            }
        };
        preLauncherTask.start();
    }

    private void prepareOfflinePareLancerTask() {
        // The offline variant makes no token request, resets no flags and makes no server calls;
        // it only moves old cached images. Because the upgrade flags stay set, the next online
        // launch still runs the full upgrade.
        preLauncherTask = new CustomThread() {
            boolean upgradeScripts106 = false;
            boolean upgradeScripts107 = false;

            @Override
            protected <Progress> void onProgressUpdate(Progress[] values) {
                super.onProgressUpdate(values);
                if (values.length == 0) {
                    progressBarTextView.setVisibility(View.GONE);
                } else {
                    progressBarTextView.setText((CharSequence) values[0]);
                }
            }

            @Override
            protected void doInBackground() {
                publishProgress(getString(R.string.msg_please_wait));

                upgradeScripts106 = SamPreferencesManager.getInstance().getBooleanValueForKey("database_upgrade_106");
                upgradeScripts107 = SamPreferencesManager.getInstance().getBooleanValueForKey("database_upgrade_107");

                if (upgradeScripts106 || upgradeScripts107) {
                    publishProgress(getString(R.string.preparing_sync_user_data));
                    copyOldCacheImage();
                    publishProgress(getString(R.string.building_library_items));
                }
            }

            @Override
            protected void onPostExecute() {
                // Only hides the status text, since checkPermissions has already launched home.
                publishProgress();
                super.onPostExecute();
            }
        };
        preLauncherTask.start();
    }

    /**
     * Moves cached images from the old "Playlist" and "library" folders into "cache". Each file
     * gets a new name: getImageName decodes the old one and strips "true" and "false", and the
     * result is encoded in Base64 again. A copy that fails is printed and skipped, and the old
     * folder is still deleted afterwards.
     */
    private void copyOldCacheImage() {
        File oldCacheDir = new File(Utilities.FileUtils.getExternalFileDir(LauncherActivity.this, "Playlist"));
        File newCacheDir = new File(Utilities.FileUtils.getExternalFileDir(LauncherActivity.this, "cache"));
        // mkdir creates only the last folder level.
        if (!newCacheDir.exists()) {
            newCacheDir.mkdir();
        }
        if (oldCacheDir.exists()) {
            for (File imageFile : oldCacheDir.listFiles()) {
                try {
                    String url = getImageName(imageFile.getAbsolutePath());
                    Utilities.FileUtils.copyFile(imageFile, new File(newCacheDir, Utilities.SecurityUtils.encodeBase64(url)));
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            Utilities.deleteFiles(oldCacheDir);
        }
        File oldLibraryCacheDir = new File(Utilities.FileUtils.getExternalFileDir(LauncherActivity.this, "library"));
        if (oldLibraryCacheDir.exists()) {
            for (File imageFile : oldLibraryCacheDir.listFiles()) {
                try {
                    String url = getImageName(imageFile.getAbsolutePath());
                    Utilities.FileUtils.copyFile(imageFile, new File(newCacheDir, Utilities.SecurityUtils.encodeBase64(url)));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Utilities.deleteFiles(oldLibraryCacheDir);
        }
    }

    /**
     * Turns a value into an SQL literal for the hand-built update strings: null gives NULL, and
     * anything else is quoted with inner quotes doubled, so O'Neil becomes 'O''Neil'.
     */
    private static String sqlLiteral(Object value) {
        if (value == null) {
            return "NULL";
        }
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Takes the last path segment, decodes it from Base64 and removes every "true" and "false"
     * wherever they appear, so a name that decodes to "<url>true" gives "<url>". Returns null when
     * splitting yields no parts, as for a path made only of slashes.
     */
    private String getImageName(String absPath) {
        String[] pathParts = absPath.split("/");
        if (pathParts.length > 0) {
            String decodeStringUrl = Utilities.SecurityUtils.decodeBase64(pathParts[pathParts.length - 1]);

            return decodeStringUrl
                    .replace("true", "")
                    .replace("false", "");
        }
        return null;
    }

    /**
     * Method to start dialog to explain the user that mandatory permission needed by the app to be granted.
     */
    private void permissionNeeded() {
        // Cancel finishes the activity; OK opens this app's details settings, and the return from
        // there is handled in onActivityResult.
        AlertDialog.Builder mAlertDialogBuilder = new AlertDialog.Builder(LauncherActivity.this);
        mAlertDialogBuilder.setTitle(R.string.permission_check_dialog_title);
        mAlertDialogBuilder.setMessage(R.string.permission_check_dialog_message);
        mAlertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                LauncherActivity.this.finish();
            }
        });
        mAlertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                Intent permissionIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                permissionIntent.setData(uri);
                startActivityForResult(permissionIntent, REQUEST_PERMISSION_SETTING);
            }
        });
        // Back finishes the activity; returning false lets the dialog handle the key as well.
        mAlertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (mDialogFragment != null) {
                        mDialogFragment.dismiss();
                    }
                    LauncherActivity.this.finish();
                }
                return false;
            }
        });
        // Cancelling, such as by touching outside, finishes the activity.
        mAlertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (mDialogFragment != null) {
                    mDialogFragment.dismiss();
                }
                LauncherActivity.this.finish();
            }
        });

        mAlertDialogBuilder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Coming back from the settings screen checks again, which either moves on or asks for
        // READ_PHONE_STATE again.
        if (requestCode == REQUEST_PERMISSION_SETTING) {
            if (mDialogFragment != null) {
                mDialogFragment.dismiss();
            }
            checkPermissions();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate returned early or the permission was never granted.
        if (preLauncherTask != null) {
            preLauncherTask.cancel();
        }
    }
}
