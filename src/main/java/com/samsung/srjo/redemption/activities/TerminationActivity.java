/*
 * Shows a termination screen with an exit button and checks whether the installed version is
 * obsolete. If the stored "version_obsolete" flag is true and the version code has not changed, it
 * shows the new-version dialog and stops there. Otherwise it starts IntegrityCheckService and
 * listens for "new_version" broadcasts, which open the same kind of dialog.
 */
package com.samsung.srjo.redemption.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.fragments.BaseFragment;
import com.samsung.srjo.redemption.services.IntegrityCheckService;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.redemption.utilities.Utilities;

public class TerminationActivity extends AppCompatActivity {

	/**
	 * Registered at the end of onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver mNewVersionBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The intent gets the obsolete-version extras added before it is passed to the dialog.
			if(intent.getAction().equalsIgnoreCase("new_version")) {
                intent.putExtras(IntegrityCheckService.prepareObsoleteVersionExtras());
				IntegrityCheckActivity.showNewVersionDialog(TerminationActivity.this, intent);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_termination);
		
		findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
		boolean isUpdated = Utilities.applicationVersionCodeUpdated();
		// The stored flag counts only while the version code is unchanged; after an update it is
		// ignored.
		if(SamPreferencesManager.getInstance().isKeyExist("version_obsolete") && !isUpdated) {
			boolean versionObsolete = SamPreferencesManager.getInstance().getBooleanValueForKey("version_obsolete",
					false);
			if (versionObsolete) {
				BaseFragment.showNewVersionDialog(this);
				// Returning here skips starting the service and registering the receiver.
				return;
			}
		}
		IntegrityCheckService.start(this);
		AppBroadcastManager.getInstance().registerReceiver(mNewVersionBroadcastReceiver, "new_version");
	}
	
	@Override
	protected void onDestroy() {
		AppBroadcastManager.getInstance().unregisterReceiver(mNewVersionBroadcastReceiver);
		super.onDestroy();
	}

}
