/*
 * Requests one runtime permission at a time and reports the outcome through a single callback held
 * in a static field. requestPermission may first show a rationale dialog: OK re-requests without
 * the rationale, and Cancel reports false. The hosting Activity must forward
 * onRequestPermissionsResult to handleOnRequestPermissionsResult, which matches request code 200
 * and notifies the saved callback. Because the callback is static, a new request replaces any
 * pending one.
 */
package com.samsung.srjo.redemption.utilities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import com.samsung.srjo.redemption.R;

public class PermissionsManager {

    public static final String PERMISSION_WRITE_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    public static final String PERMISSION_READ_PHONE_STATE = Manifest.permission.READ_PHONE_STATE;
    public static final String PERMISSION_WRITE_CONTACTS = Manifest.permission.WRITE_CONTACTS;
    public static final String PERMISSION_GET_ACCOUNT = Manifest.permission.GET_ACCOUNTS;
    public static final String PERMISSION_CAMERA = Manifest.permission.CAMERA;
    public static final String PERMISSION_SEND_SMS = Manifest.permission.SEND_SMS;
    private static final int PERMISSION_REQUEST_CODE = 200;
    /**
     * Holds the callback of the latest request; it is overwritten on each request and never
     * cleared.
     */
    private static PermissionsCallback sPermissionsCallback;

    private PermissionsManager() {
        //disable ctor
    }

    public static boolean isGranted(Context context, String permission) {
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(final Activity activity, final String permission, final PermissionsCallback callback) {
        requestPermission(activity, permission, callback, true);
    }

    private static void requestPermission(final Activity activity, final String permission, final PermissionsCallback callback, boolean showPermissionRationale) {

        // Saved before any branch, so both the dialog's Cancel button and the later system result
        // reach this callback.
        sPermissionsCallback = callback;

        // Rationale text exists only for storage, phone state, contacts and accounts. Camera, SMS
        // and any other permission go straight to the system request.
        if (showPermissionRationale && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            int resource = 0;

            if (permission.equals(PERMISSION_WRITE_STORAGE))
                resource = R.string.storage_permission_message;

            if (permission.equals(PERMISSION_READ_PHONE_STATE)) {
                resource = R.string.phone_permission_message;
            }

            // Contacts reuses the storage message resource.
            if(permission.equals(PERMISSION_WRITE_CONTACTS))
                resource = R.string.storage_permission_message;

            if(permission.equals(PERMISSION_GET_ACCOUNT))
                resource = R.string.accounts_permission_message;

            if (resource != 0) {

                // Not cancelable, so the dialog cannot be dismissed without choosing one of its
                // two buttons.
                Utilities.getDialogThemedBuilder(activity).setTitle(R.string.dialog_alert_title).
                        setMessage(resource).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passing false skips the rationale branch, so pressing OK cannot reopen
                        // this dialog.
                        requestPermission(activity, permission, callback, false);

                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        notifyResult(false);
                    }
                }).setCancelable(false).show();

                // Returns without a request here; the system request is made only after the user
                // presses OK.
                return;
            }
        }

        ActivityCompat.requestPermissions(activity, new String[]{permission},
                PERMISSION_REQUEST_CODE);
    }

    public static boolean handleOnRequestPermissionsResult(
            Activity activity,
            int requestCode,
            String permissions[],
            int[] grantResults) {


        // Returns false for other request codes so the caller can handle them itself.
        if (PERMISSION_REQUEST_CODE != requestCode) {
            return false;
        }

        // Only the first result is read, matching the single permission requested; an empty array
        // counts as denied.
        notifyResult((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED));


        return true;
    }

    private static void notifyResult(boolean permissionGranted) {
        // Without a callback, the result is dropped.
        if (sPermissionsCallback != null) {
            sPermissionsCallback.OnRequestPermissionResult(permissionGranted);
        }
    }

    public interface PermissionsCallback {
        void OnRequestPermissionResult(boolean result);
    }

}
