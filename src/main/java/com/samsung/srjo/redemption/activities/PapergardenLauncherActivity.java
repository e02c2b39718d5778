/*
 * Forwards the incoming intent, with all its extras, to an external magazine reader activity and
 * then records the read. Before starting the reader, it looks up the issue's history item by issue
 * id, magazine id and ITEM type and saves it again. Afterwards it clears the magazine-download
 * notification, finishes, and logs a read action for the issue. Any exception on the way, such as
 * the reader app being absent or disabled, shows a dialog instead that can open that app's
 * settings; closing the dialog finishes this activity.
 */
package com.samsung.srjo.redemption.activities;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.analytics.enums.Scope;
import com.samsung.srjo.redemption.dao.HistoryDao;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.NotificationType;
import com.samsung.srjo.redemption.model.HistoryItem;
import com.samsung.srjo.redemption.utilities.ActionHelper;
import com.samsung.srjo.redemption.utilities.SamNotificationManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

public class PapergardenLauncherActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Intent intent = getIntent();
            // The original intent is reused, so the reader receives the same extras as this
            // activity.
            ComponentName componentName = new ComponentName("com.sam.apps.magazines.widget", "com.sam.apps.magazines.viewer.activities.PDFReaderActivity");
            intent.setComponent(componentName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String issueId = intent.getStringExtra("magazine_issue_id_extra");
            String magazineId = intent.getStringExtra("magazine_id");

            // A null result skips both the history update and the read action below.
            HistoryItem historyItem = HistoryDao.getInstance().getMagazineHistoryItem(
                "item_id=? AND group_id=? AND item_type=?",
                    new String[]{issueId, magazineId, String.valueOf(ItemType.ITEM.id)});
            if (historyItem != null) {
                HistoryDao.getInstance().addHistoryItem(historyItem);
            }
            startActivity(intent);

            SamNotificationManager samNotificationManager = new SamNotificationManager(this);
            // Runs only after startActivity succeeded; if that throws, the notification stays.
            samNotificationManager.cancel(NotificationType.MAGAZINE_DOWNLOADED);

            //finish
            finish();
            if (historyItem != null) {
                // Logged after finish(), which only marks the activity to close, so this code
                // still runs.
                ActionHelper.add(this, historyItem.convertToBaseItem(), "action_read", Scope.ISSUE);
            }
        } catch (Exception ex) {
            // Reached on any exception in the block above, not only a missing reader.
            AlertDialog.Builder alertDialogBuilder = Utilities.getDialogThemedBuilder(this);
            alertDialogBuilder.setTitle(getString(R.string.install_papergarden_title));
            alertDialogBuilder.setMessage(getString(R.string.disabled_papergarden_message));
            // The positive button closes this screen and opens the reader app's details settings.
            alertDialogBuilder.setPositiveButton(R.string.edit_word, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    finish();
                    Intent intent = new Intent();
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.fromParts("package", "com.sam.apps.magazines.widget", null));
                    startActivity(intent);
                }
            });
            alertDialogBuilder.setCancelable(true);
            AlertDialog alertDialog = alertDialogBuilder.create();
            // Any dismissal, including the positive button or a touch outside, also finishes this
            // activity.
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialog.cancel();
                    PapergardenLauncherActivity.this.finish();
                }
            });
            alertDialog.setCanceledOnTouchOutside(true);
            // Any failure while styling the message is ignored so the dialog still shows; the
            // lookup runs before show().
            try{
                TextView messageTextView = (TextView) alertDialog.findViewById(android.R.id.message);
                UIUtils.setTextAppearance(Redemption.getInstance(), messageTextView, R.style.AlertMessageApperance);
            } catch (Exception ignored) {
            }
            alertDialog.show();
        }
    }

}
