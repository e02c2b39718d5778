/*
 * Shows app dialogs through a support DialogFragment: a type string in the argument bundle picks
 * one of five private builders, each taking its title and message from plain strings or from
 * resource ids. Button clicks go to a DialogCallBack, either the one given to
 * setDialogCallBackListner or the hosting activity, and carry back the object given to setResult;
 * both are read at click time. Touch-outside cancelling, the icon and the key listener are read
 * only while the dialog is built, so they must be set before it is shown. onStart registers a
 * dismissal broadcast receiver and colours the buttons, and onDetach unregisters the receiver.
 */
package com.samsung.srjo.redemption.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.interfaces.DialogCallBack;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.DismissReceiver;
import com.samsung.srjo.redemption.utilities.Utilities;

public class AlertDialogFragment extends DialogFragment {

    /**
     * Values for the EXTRA_DIALOG_TYPE argument. onCreateDialog compares the stored type against
     * each one to pick the builder.
     */
    public static final String YES_NO_DIALOG = "yes_no_dialog";
    public static final String OK_DIALOG = "ok_dialog";
    public static final String PROGRESS_DIALOG = "progress_dialog";
    public static final String CONNECTION_DATA_WARNING = "connection_data_warning";
    public static final String INCOMPATIBLE_DEVICE_TYPE = "incompatible_device_type";
    public static final String EXTRA_DIALOG_TYPE = "dialog_type";
    public static final String TAG = "AlertDialogFragment";


    /**
     * Registers a DismissReceiver for the "dismiss_action" broadcast on the first start; onDetach
     * unregisters it. The casts to d require every dialog built in onCreateDialog to be of that
     * type, or they throw ClassCastException.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The null check keeps the receiver to one registration even though onStart runs again
        // each time the fragment restarts. onDetach clears the field, so a later start registers a
        // fresh receiver.
        if (dismissReceiver == null) {
            dismissReceiver = new DismissReceiver(this);
            AppBroadcastManager.getInstance().registerReceiver(dismissReceiver, "dismiss_action");
        }
        // super.onStart shows the dialog, so its buttons exist by now and can be coloured. The
        // positive button takes the MAIN store accent colour and the negative one the default
        // colour at A38.
        int accentColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, StoreType.MAIN);
        int cancelColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A38);
        Utilities.DialogUtils.stylingDialogButtons((AlertDialog) getDialog(), AlertDialog.BUTTON_POSITIVE, accentColor);
        Utilities.DialogUtils.stylingDialogButtons((AlertDialog) getDialog(), AlertDialog.BUTTON_NEGATIVE, cancelColor);
        Utilities.DialogUtils.stylingDialogMessage((AlertDialog) getDialog());
    }

    /**
     * Argument keys. Each text has a plain-string key and a _RES key, and a builder uses the
     * resource id whenever the _RES value is not -1.
     */
    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String POSITIVE_TITLE = "positive_title";
    private static final String NEGATIVE_TITLE = "negative_title";

    private static final String TITLE_RES = "title_res";
    private static final String MESSAGE_RES = "message_res";
    private static final String POSITIVE_TITLE_RES = "positive_title_res";
    private static final String NEGATIVE_TITLE_RES = "negative_title_res";

    /**
     * Handed unchanged to the callback on button clicks, except by the incompatible-device dialog,
     * which passes null.
     */
    private Object result;
    private DialogCallBack mDialogCallBack;
    /**
     * Defaults to false. Only the OK and progress dialogs read it; the yes/no dialog and the
     * custom-title yes/no dialog always cancel on outside touch.
     */
    private boolean cancelable;
    /**
     * Marks an absent resource id. The builders also compare against a literal -1, so this value
     * must stay -1.
     */
    private static final int INVALID_RES = -1;
    /**
     * Drawn only by the OK dialog, and only when iconEnabled is true.
     */
    private int dialogIconResourceId = R.drawable.ic_notification;
    private boolean iconEnabled;
    /**
     * Attached only to the OK dialog; if it is null, no key listener is installed.
     */
    private DialogInterface.OnKeyListener onKeyListener;
    /**
     * Non-null from the first onStart until onDetach releases it.
     */
    protected DismissReceiver dismissReceiver;

    public boolean isIconEnabled() {
        return iconEnabled;
    }

    public void setIconEnabled(boolean iconEnabled) {
        this.iconEnabled = iconEnabled;
    }


    /**
     * Stores only the title, message and type, so with no _RES keys every builder falls back to
     * these strings. With no custom button titles, the custom-title builder labels its buttons OK
     * and Cancel.
     */
    public static AlertDialogFragment newInstance(String message, String title, String dialogType) {
        AlertDialogFragment pdFragment = new AlertDialogFragment();
		Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        args.putString(EXTRA_DIALOG_TYPE, dialogType);
        pdFragment.setArguments(args);

        return pdFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // An explicitly set callback wins. Otherwise the hosting activity is used if it implements
        // DialogCallBack; if it does not, the ClassCastException is ignored and the callback stays
        // null, so the buttons just close the dialog.
        try {
            if (mDialogCallBack == null) {
                mDialogCallBack = (DialogCallBack) getActivity();
            }
        } catch (ClassCastException e) {
        }

        Dialog dialog = null;

        // The type argument must be present, since equals is called on it. The checks are
        // independent, but the type can equal only one constant, so at most one builder runs; a
        // type matching none returns null.
        if (getArguments().getString(EXTRA_DIALOG_TYPE).equals(OK_DIALOG)) {
            dialog = OkDialog();
        }

        if (getArguments().getString(EXTRA_DIALOG_TYPE).equals(YES_NO_DIALOG)) {
            dialog = YesNoDialog();
        }

        if (getArguments().getString(EXTRA_DIALOG_TYPE).equals(INCOMPATIBLE_DEVICE_TYPE)) {
            dialog = showIncompatibleDeviceDialog();
        }

        if (getArguments().getString(EXTRA_DIALOG_TYPE).equals(CONNECTION_DATA_WARNING)) {
            // The connection-data warning is a yes/no dialog whose message string is parsed as
            // HTML.
            dialog = YesNoDialogWithCustomTitles(true);
        }

        if (getArguments().getString(EXTRA_DIALOG_TYPE).equals(PROGRESS_DIALOG)) {
            dialog = progressDialog();
        }


        return dialog;
    }

    /**
     * Shows the message in an inflated layout inside an AlertDialog. When the message resource id
     * is not -1, it replaces the message string.
     */
    private Dialog progressDialog() {

        String message = getArguments().getString(MESSAGE, null);
        int messageResId = getArguments().getInt(MESSAGE_RES, -1);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_progress_dialog, null, false);
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        if(messageResId == -1) {
            ((TextView)view.findViewById(R.id.message)).setText(message);
            progressDialog.setTitle(message);
        }
        else {
            ((TextView)view.findViewById(R.id.message)).setText(messageResId);
            progressDialog.setTitle(messageResId);
        }

        // Create the AlertDialog object and return it
        Dialog builder = new AlertDialog.Builder(getActivity()).setView(view).create();
        // Outside touches cancel this dialog only if setCanceledOnTouchOutside(true) was called
        // before it was built.
        builder.setCanceledOnTouchOutside(cancelable);
        return builder;
    }

    /**
     * Builds a single-button dialog whose click handler forwards result to the callback when one
     * is set.
     */
    private Dialog OkDialog() {

        String title = getArguments().getString(TITLE, null);
        String message = getArguments().getString(MESSAGE, null);
        int titleResId = getArguments().getInt(TITLE_RES, -1);
        int messageResId = getArguments().getInt(MESSAGE_RES, -1);

        AlertDialog.Builder builder = Utilities.DialogUtils.createDialogBuilderWithStyle(getContext());

        if(titleResId == -1)
            builder.setTitle(title);
        else
            builder.setTitle(titleResId);

        if(messageResId == -1)
            builder.setMessage(message);
        else
            builder.setMessage(messageResId);

        // The icon is drawn only if setIconEnabled(true) was called. It is the notification icon
        // unless setDialogIconResourceId changed it.
        if (iconEnabled) {
            builder.setIcon(dialogIconResourceId);
        }
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (mDialogCallBack != null)
                            mDialogCallBack.dialogButtonNegativeClicked(result);
                    }
                }).setCancelable(true);

        // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();
        // setCancelable(true) above lets the back key cancel the dialog. Outside touches cancel it
        // only when the cancelable field is true.
        dialog.setCanceledOnTouchOutside(cancelable);
        // Set on the created dialog rather than on the builder; a null listener leaves keys
        // unhandled here.
        dialog.setOnKeyListener(onKeyListener);
        return dialog;
    }

    /**
     * Builds a two-button dialog whose button labels, like the title and message, come from
     * strings or resource ids. isHtmlMessage decides whether the message string is parsed as HTML.
     */
    private Dialog YesNoDialogWithCustomTitles(boolean isHtmlMessage) {

        String title = getArguments().getString(TITLE);
        String message = getArguments().getString(MESSAGE);
        String positiveTitle = getArguments().getString(POSITIVE_TITLE);
        String negativeTitle = getArguments().getString(NEGATIVE_TITLE);

        int titleResID = getArguments().getInt(TITLE_RES, INVALID_RES);
        int messageResID = getArguments().getInt(MESSAGE_RES, INVALID_RES);
        // The default depends on the string. With neither key set the label is R.string.ok; with
        // only POSITIVE_TITLE set the default is -1 and the string is used; a stored
        // POSITIVE_TITLE_RES always wins. The negative label follows the same rule, falling back
        // to Cancel.
        int positiveTitleResID = getArguments().getInt(POSITIVE_TITLE_RES, positiveTitle == null ? R.string.ok : INVALID_RES);
        int negativeTitleResID = getArguments().getInt(NEGATIVE_TITLE_RES, negativeTitle == null ? R.string.cancel : INVALID_RES);
        // Parsing turns tags in the message into styled spans, which setMessage shows below in
        // place of the raw string.
        Spanned spannableMessage = isHtmlMessage ? Html.fromHtml(message) : null;

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = Utilities.DialogUtils.createDialogBuilderWithStyle(getContext());

        if(titleResID == -1)
            builder.setTitle(title);
        else
            builder.setTitle(titleResID);

        if(messageResID == -1)
            builder.setMessage(isHtmlMessage ? spannableMessage : message);
        else
            builder.setMessage(messageResID);

        // A label id of -1 means the string label is used. Both branches report through
        // dialogButtonPositiveClicked with result.
        if (positiveTitleResID == -1)
            builder.setPositiveButton(positiveTitle, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (mDialogCallBack != null)
                        mDialogCallBack.dialogButtonPositiveClicked(result);
                }
            });
        else
            builder.setPositiveButton(positiveTitleResID, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (mDialogCallBack != null)
                                mDialogCallBack.dialogButtonPositiveClicked(result);
                        }
                    });

        // The negative button makes the same choice and reports through
        // dialogButtonNegativeClicked with result.
        if (negativeTitleResID == -1)
            builder.setNegativeButton(negativeTitle, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (mDialogCallBack != null)
                        mDialogCallBack.dialogButtonNegativeClicked(result);
                }
            });
        else
            builder.setNegativeButton(negativeTitleResID, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (mDialogCallBack != null)
                        mDialogCallBack.dialogButtonNegativeClicked(result);
                }
            });

        // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();
        // Unlike the OK dialog, this one always cancels on outside touch, whatever
        // setCanceledOnTouchOutside stored.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Two-button dialog with fixed OK and Cancel labels. OK calls dialogButtonPositiveClicked and
     * Cancel calls dialogButtonNegativeClicked, both with result.
     */
    private Dialog YesNoDialog() {
        String title = getArguments().getString(TITLE);
        String message = getArguments().getString(MESSAGE);
        int titleResID = getArguments().getInt(TITLE_RES, INVALID_RES);
        int messageResID = getArguments().getInt(MESSAGE_RES, INVALID_RES);


        AlertDialog.Builder builder = Utilities.DialogUtils.createDialogBuilderWithStyle(getContext());

        if(titleResID == -1)
            builder.setTitle(title);
        else
            builder.setTitle(titleResID);

        if(messageResID == -1)
            builder.setMessage(message);
        else
            builder.setMessage(messageResID);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (mDialogCallBack != null)
                            mDialogCallBack.dialogButtonPositiveClicked(result);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (mDialogCallBack != null)
                            mDialogCallBack.dialogButtonNegativeClicked(result);
                    }
                });

        // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Always shows the notification icon, whatever iconEnabled or the custom icon id say. Its OK
     * button passes null to the callback instead of result, and outside-touch behaviour is left at
     * the dialog default.
     */
    private Dialog showIncompatibleDeviceDialog() {
        String title = getArguments().getString(TITLE);
        String message = getArguments().getString(MESSAGE);
        int titleResID = getArguments().getInt(TITLE_RES, INVALID_RES);
        int messageResID = getArguments().getInt(MESSAGE_RES, INVALID_RES);

        AlertDialog.Builder builder = Utilities.DialogUtils.createDialogBuilderWithStyle(getContext());

        builder.setIcon(R.drawable.ic_notification)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (mDialogCallBack != null)
                            mDialogCallBack.dialogButtonNegativeClicked(null);
                    }
                });

        if(titleResID == -1)
            builder.setTitle(title);
        else
            builder.setTitle(titleResID);

        if(messageResID == -1)
            builder.setMessage(message);
        else
            builder.setMessage(messageResID);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Sets DialogCallBack Listner for this dialog which you can provide as implementation of DialogCallBack class.
     * @param mDialogCallBack
     */

    public void setDialogCallBackListner(DialogCallBack mDialogCallBack) {
        this.mDialogCallBack = mDialogCallBack;
    }

    /**
     * Pass result which you can recieve as parameter in one of the two methods of DialogCallBack interface implementation
     * @param result
     */

    public void setResult(Object result) {
        this.result = result;
    }

    /**
     * pass false value if you dont want this dialog to be getting dismissed on touch outside
     * @param cancelable
     */

    public void setCanceledOnTouchOutside(boolean cancelable) {
        // The value is read only when the dialog is built, so it affects only a dialog created
        // after this call.
        this.cancelable = cancelable;
    }

    /**
     * Pass Resource Id of your ICON
     * @param dialogIconResourceId
     */
    public void setDialogIconResourceId(int dialogIconResourceId) {
        // Used only by the OK dialog, and only when icon display is enabled.
        this.dialogIconResourceId = dialogIconResourceId;
    }

    /**
     * provide a key listener which will be satisfied when key is getting pressed
     * @param onKeyListener
     */
    public void setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
        // Only the OK dialog installs this listener.
        this.onKeyListener = onKeyListener;
    }

    /**
     *
     * @return result you passed in method setResult()
     */
    public Object getResult() {
        return result;
    }

    /**
     * Undoes the registration from onStart, if there was one; dismissReceiver is
     * null afterwards.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (dismissReceiver != null) {
            AppBroadcastManager.getInstance().unregisterReceiver(dismissReceiver);
            dismissReceiver.release();
            dismissReceiver = null;
        }
    }
}
