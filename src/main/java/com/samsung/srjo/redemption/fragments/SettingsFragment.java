/*
 * Builds the app's settings screen from a preference XML resource and wires each entry to a dialog
 * that reads or writes a value through SamPreferencesManager. onCreatePreferencesFix runs in a
 * fixed order: it first strips entries the user may not see, then loads the theme colors, then
 * fills summaries and click listeners. The offline-storage entries work with PlaylistDao,
 * OfflineDownloader and the runtime storage permission. The theme and content-display choices are
 * applied through the color loader or the host activity. Several dialogs are kept in fields so
 * onSaveInstanceState can close them, and the two single-choice dialogs share one temporary
 * selection field.
 */
package com.samsung.srjo.redemption.fragments;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceScreen;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.BaseActivity;
import com.samsung.srjo.redemption.dao.PlaylistDao;
import com.samsung.srjo.redemption.dao.SearchHistoryDAO;
import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.enums.LibraryType;
import com.samsung.srjo.redemption.enums.ReAuthenticationPeriod;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.iap.dialogs.AuthenticationPeriodsDialog;
import com.samsung.srjo.redemption.services.MusicPlaybackService;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.themes.Utils;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.DialogHelper;
import com.samsung.srjo.redemption.utilities.PermissionsManager;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.redemption.utilities.SamsungAccountManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.view.civ.OfflineDownloader;
import com.takisoft.fix.support.v7.preference.PreferenceFragmentCompat;

import java.io.File;

public class SettingsFragment extends PreferenceFragmentCompat {

	/**
	 * Set in onAttach and used as the Context for every dialog, formatter and preference call in
	 * this fragment.
	 */
	private BaseActivity mActivity;
	/**
	 * Holds the row picked in whichever single-choice dialog is open, for both the theme dialog
	 * and the content-display dialog. Only the OK handler reads it, so tapping a row without
	 * confirming changes nothing.
	 */
	private int mCheckedThemeIndexTemp;

	private File offlineDirectory;
	/**
	 * Kept so openThemesDialog can refuse to open a second copy and onSaveInstanceState can close
	 * it. The theme dialog's buttons reset it to null.
	 */
	private AlertDialog mThemeDialog;
	/**
	 * Holds the storage-size dialog or the content-quality dialog, whichever was opened last, so
	 * onSaveInstanceState can close it. The other dialogs here are local and are not tracked.
	 */
	private AlertDialog mOtherDialogs;
	/**
	 * Size of the offline items as reported by PlaylistDao, read once in onCreatePreferencesFix.
	 * Used for the clear-data summary and as the floor checked when the allowed space is lowered
	 * during a download.
	 */
	private long offlineDirSize;
	private int accentColorMainStore;
	private int defaultColorA38;

	/**
	 * Implemented by the host activity when it wants to hear about content-display changes.
	 * onChange receives true when the stored choice changed and false when OK was pressed on the
	 * same choice.
	 */
	public interface ContentDisplayChange {
		void onChange(boolean changed);
	}

	/**
	 * Allowed offline space in bytes that the seek bar is editing. setAvailableSizeDialog and
	 * onOfflinePreferenceClick reload it from preferences, the seek bar listener overwrites it,
	 * and the OK handler saves it.
	 */
	private long newSize = 0;

	@Override
	public void onAttach(Context context) {
		// Throws ClassCastException if the fragment is attached to an activity that is not a
		// BaseActivity.
		mActivity = (BaseActivity) context;
		super.onAttach(context);
	}

	@Override
	public void onCreatePreferencesFix(Bundle bundle, String s) {
		setPreferencesFromResource(R.xml.preferences, s);
		// Must run before the setup calls below, because it removes the offline category for
		// non-subscribers. setAvailableSizeDialog and clearOfflineData then find null for their
		// keys and return early.
		manageVisiblePreferences();
		// The colors are read before any dialog can be opened, since every dialog styles its
		// buttons with these two values.
		accentColorMainStore = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, StoreType.MAIN);
		defaultColorA38 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A38);
		// Must be set before clearOfflineData, which shows this value as its summary.
		offlineDirSize = calculateOfflineDirSize();
		offlineDirectory = new File(Utilities.getAppFolderPath(mActivity), SamConstants.FolderName.OFFLINE_FOLDER_NAME);
		setVersionName();
		setContentDisplayPreferences();
		setThemesPreferences();
		setOpenSourceDialog();
		setPurchasePasswordInterval();
		clearSearchHistory();
		clearOfflineData();
		setAvailableSizeDialog();
		findPreference(getString(R.string.preferences_network_mobile_key))
			.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object o) {
					// The new value of the mobile-network switch arrives as a Boolean. Turning it
					// on binds the download manager service, and returning true lets the
					// preference store the new value.
					if ((boolean) o) {
						Redemption.getInstance().bindDownloadManagerService();
					}
					return true;
				}
			});
	}

	private void setContentDisplayPreferences() {

		// Non-subscribers lose the whole category and the method returns, so the content-display
		// preference below is never looked up for them.
		if (!Redemption.getInstance().isSubscribed()) {
			((PreferenceScreen) findPreference(getString(R.string.preferences_main_key)))
					.removePreference((PreferenceCategory) findPreference(getString(R.string.preference_category_key_music_all_access)));
			return;
		}

		String key = getString(R.string.preferences_content_display_key);
		Preference preference = findPreference(key);

		setContentDisplaySummery(key);
		preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				openContentDisplayDialog();
				// Returning false leaves the click unconsumed, so the preference's default click
				// handling still runs. The other click listeners here do the same.
				return false;
			}
		});
	}


	private void setContentDisplaySummery(String key) {
		// 0 is the default and means show all; any other stored index is shown as streamable
		// content only.
		int value = SamPreferencesManager.getInstance().getIntValue(key, 0);
		Preference preference = findPreference(key);
		if (value == 0) {
			preference.setSummary(R.string.content_display_show_all);
		} else {
			preference.setSummary(R.string.content_display_streamable_content);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Cancels and forgets both tracked dialogs when state is saved, so openThemesDialog's
		// isShowing check never meets a dialog left from before.
		if(mThemeDialog != null) {
			mThemeDialog.cancel();
			mThemeDialog.hide();
			mThemeDialog = null;
		}
		if(mOtherDialogs != null) {
			mOtherDialogs.cancel();
			mOtherDialogs.hide();
			mOtherDialogs = null;
		}
	}

	private void manageVisiblePreferences() {
		boolean isSubscribed = Redemption.getInstance().isSubscribed();
		PreferenceScreen mainPreferenceScreen = ((PreferenceScreen) findPreference(getString(R.string.preferences_main_key)));
		// This category is found by a literal key, while the other entries use string resources.
		PreferenceCategory offline = (PreferenceCategory) findPreference("offline");
		if(!isSubscribed) mainPreferenceScreen.removePreference(offline);
		Preference experimental = findPreference(getString(R.string.preferences_key_experimental));
		// The experimental entry is removed for every user, whatever the subscription state.
		mainPreferenceScreen.removePreference(experimental);
	}

	private void handleAuthenticationError(String errorStr) {
		// A null or empty message shows no toast, but the progress dialog is hidden in every case.
		if (!TextUtils.isEmpty(errorStr)) {
			// Called from the password-confirmation error path in setPurchasePasswordInterval.
			UIUtils.showToast(mActivity, errorStr);
		}
		((BaseActivity)getActivity()).hideProgressDialog();
	}

	private void enableExperimentalValues(boolean enable) {
		findPreference(getString(R.string.preferences_key_mnc)).setEnabled(enable);
		findPreference(getString(R.string.preferences_key_mcc)).setEnabled(enable);
		findPreference(getString(R.string.preferences_key_currency)).setEnabled(enable);
	}

	private void setAvailableSizeDialog() {
		final String key = getString(R.string.preferences_offline_data_size_key);
		// The preference is missing when manageVisiblePreferences removed the offline category,
		// and nothing is wired then.
		if (findPreference(key) == null) return;
		
		// The upper limit is 80% of the storage currently available. With 10 GB free, maxSize is 8
		// GB, and a user who never saved a value starts at maxSize / 2 = 4 GB.
		final long maxSize = (long) (Utilities.FileUtils.getStorageAvailableSize() * .8f);
		this.newSize = SamPreferencesManager.getInstance().getLongValue(key, maxSize / 2);
		findPreference(key).setSummary(Formatter.formatFileSize(mActivity, newSize));
		findPreference(key).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Passes 0 as the lower bound shown on the dialog's minimum label.
				return onOfflinePreferenceClick(preference, key, maxSize, 0);
			}
		});
	}


	private boolean onOfflinePreferenceClick(Preference preference, final String key, final long maxSize, final long minSizePointer) {
		final Preference preferenceToSet = preference;
		View dialogView = View.inflate(getActivity(), R.layout.dialog_allowed_space, null);
		// Reloads the stored value on every open, so a value dragged to but cancelled last time
		// does not carry over.
		newSize = SamPreferencesManager.getInstance().getLongValue(key, maxSize / 2);
		final int colorID = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A0);
		final TextView allowedSizeTextView = (TextView) dialogView.findViewById(android.R.id.text1);
		allowedSizeTextView.setTextColor(colorID);
		allowedSizeTextView.setText(getString(R.string.allowed_space) + " " + Formatter.formatFileSize(this.mActivity, newSize));

		final TextView minSizeView = (TextView) dialogView.findViewById(R.id.min_size);
		minSizeView.setText(Formatter.formatFileSize(this.mActivity, minSizePointer));
		minSizeView.setTextColor(colorID);
		final TextView maxSizeView = (TextView) dialogView.findViewById(R.id.max_size);
		maxSizeView.setText(Formatter.formatFileSize(this.mActivity, maxSize));
		maxSizeView.setTextColor(colorID);

		SeekBar seekBar = (SeekBar) dialogView.findViewById(android.R.id.progress);
		seekBar.getIndeterminateDrawable().setColorFilter(
				accentColorMainStore, PorterDuff.Mode.SRC_IN);
		seekBar.getProgressDrawable().setColorFilter(
				accentColorMainStore, PorterDuff.Mode.SRC_IN);
		seekBar.getThumb().setColorFilter(
				accentColorMainStore, PorterDuff.Mode.SRC_IN);
		seekBar.setMax(100);
		// Maps bytes to a 0–100 position. With 4 GB allowed of an 8 GB maximum, the ratio is 0.5
		// and progress is 50. If the stored value is above a now-smaller maximum, the result goes
		// past 100, and the seek bar limits it to its max.
		seekBar.setProgress((int) (((float)newSize/(float) maxSize) * 100));

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only drags by the user recompute the size. The setProgress call above does not
				// overwrite newSize.
				if (fromUser) {

					// Converts the position back to bytes. At progress 25 with an 8 GB maximum,
					// newSize becomes 2 GB. Sizes therefore move in steps of 1% of maxSize.
					SettingsFragment.this.newSize = ((long) ((float) maxSize * ((float) progress / 100)));

					allowedSizeTextView.setText(getString(R.string.allowed_space) + " " + Formatter.formatFileSize(SettingsFragment.this.mActivity, SettingsFragment.this.newSize));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		mOtherDialogs = Utilities.DialogUtils.createDialogBuilderWithStyle(mActivity)
				.setTitle(R.string.available_storage)
				.setView(dialogView)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Looks for an item of a fixed playlist id whose download status is
						// DOWNLOADING. The size check below applies only while such an item
						// exists.
						if (PlaylistDao.getInstance().getPlaylistItem("playlist_id=? AND download_status=?", new String[] {"00000000-0000-0000-0000-000000000000",String.valueOf(DownloadStatus.DOWNLOADING.id)}) != null) {
							// While a download is running, a limit below the space already used is
							// refused. The warning is shown and nothing is saved. For example, 1
							// GB chosen with 1.5 GB already used is refused.
							if (newSize < offlineDirSize) {
								showWarningRunningOfflineJob();
								return;
							}
						}

						// Saves the limit under the same key the dialog reads from, then updates
						// the summary to match.
						SamPreferencesManager.getInstance().setLongForKey(key, newSize, true);
						preferenceToSet.setSummary(Formatter.formatFileSize(mActivity, newSize));
					}
				}).create();

		Utilities.DialogUtils.showDialog(mOtherDialogs);
		// -2 and -1 are the values of DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE. Cancel
		// gets the muted color and OK the accent color. The styling runs after showDialog, when
		// the buttons exist.
		Utilities.DialogUtils.stylingDialogButtons(mOtherDialogs, -2, defaultColorA38);
		Utilities.DialogUtils.stylingDialogButtons(mOtherDialogs, -1, accentColorMainStore);
		Utilities.DialogUtils.stylingDialogMessage(mOtherDialogs);
		Utilities.DialogUtils.calculateDialogDimension(mOtherDialogs, 0.76f);
		return false;
	}

	private void clearOfflineData() {
		final String key = getString(R.string.preferences_clear_offline_data_key);
		if (findPreference(key) == null) return;
		
		// The summary shows the DAO-reported size from onCreatePreferencesFix, not a fresh
		// measurement.
		findPreference(getString(R.string.preferences_clear_offline_data_key)).setSummary(Formatter.formatFileSize(this.mActivity, offlineDirSize));
		findPreference(key).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick (Preference preference){
				// A running download blocks clearing. The user gets the stop-download notice
				// instead of the confirmation.
				if (PlaylistDao.getInstance().getPlaylistItem("playlist_id=? AND download_status=?", new String[] {"00000000-0000-0000-0000-000000000000",String.valueOf(DownloadStatus.DOWNLOADING.id)}) != null) {
					showStopOfflineDownloadDialog();
				} else {
					// Deleting the offline folder needs write access to external storage, so the
					// confirmation is shown only once that permission is held.
					if (PermissionsManager.isGranted(SettingsFragment.this.mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						showClearOfflineDialog();
					} else {
						PermissionsManager.requestPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionsManager.PermissionsCallback() {
							@Override
							public void OnRequestPermissionResult(boolean action) {
								if(action) {
									showClearOfflineDialog();
								} else {
									// When the permission is denied and the system would not show
									// a rationale, as after the user chose not to be asked again,
									// a helper dialog of type 7 is shown instead. A plain denial
									// shows nothing.
									if (!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
										DialogHelper.getInstance(mActivity).setDialogType(7).show();
									}
								}
							}
						});
					}
				}

				return false;
			}
		});
	}



	public void showClearOfflineDialog() {

		final AlertDialog dialog = Utilities.DialogUtils.createDialogBuilderWithStyle(mActivity)
			.setMessage(R.string.clear_offline_data_message)
			.setTitle(R.string.clear_offline_data)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Sets the summary to zero bytes before deleting. After that, the files, the
					// DAO's offline playlist records and the downloader's item statuses are all
					// reset.
					SettingsFragment.this.findPreference(getString(R.string.preferences_clear_offline_data_key)).setSummary(Formatter.formatFileSize(SettingsFragment.this.mActivity, 0));
					Utilities.deleteFiles(offlineDirectory);
					PlaylistDao.getInstance().clearOfflinePlaylist();
					OfflineDownloader.getInstance().initItemDownloadStatus();
					Bundle bundle = new Bundle();
					// Tells listeners of refresh_library, through param_id, that the playlist
					// library needs reloading.
					bundle.putInt("param_id", LibraryType.PLAYLIST.id);
					AppBroadcastManager.getInstance().sendBroadcast("refresh_library", bundle);

				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.create();
			Utilities.DialogUtils.showDialog(dialog);
			Utilities.DialogUtils.stylingDialogButtons(dialog, -2, defaultColorA38);
			Utilities.DialogUtils.stylingDialogButtons(dialog, -1, accentColorMainStore);
			Utilities.DialogUtils.stylingDialogMessage(dialog);
			Utilities.DialogUtils.calculateDialogDimension(dialog, 0.76f);
	}

	public void showStopOfflineDownloadDialog() {

		final AlertDialog dialog = Utilities.DialogUtils.createDialogBuilderWithStyle(mActivity)
			.setMessage(R.string.stop_offline_download_message)
			.setTitle(R.string.stop_offline_download)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.create();
		Utilities.DialogUtils.showDialog(dialog);
		Utilities.DialogUtils.stylingDialogButtons(dialog, -2, defaultColorA38);
		Utilities.DialogUtils.stylingDialogButtons(dialog, -1, accentColorMainStore);
		Utilities.DialogUtils.stylingDialogMessage(dialog);
		Utilities.DialogUtils.calculateDialogDimension(dialog, 0.76f);
	}

	/**
	 * Shown by the storage-size dialog when the new limit is smaller than the space already used
	 * by a running download.
	 */
	public void showWarningRunningOfflineJob() {

		final AlertDialog dialog = Utilities.DialogUtils.createDialogBuilderWithStyle(mActivity)
				.setMessage(R.string.stop_offline_download_size_issue_message)
				.setTitle(R.string.stop_offline_download_size_issue_title)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create();
		Utilities.DialogUtils.showDialog(dialog);
		Utilities.DialogUtils.stylingDialogButtons(dialog, -2, defaultColorA38);
		Utilities.DialogUtils.stylingDialogButtons(dialog, -1, accentColorMainStore);
		Utilities.DialogUtils.stylingDialogMessage(dialog);
		Utilities.DialogUtils.calculateDialogDimension(dialog, 0.76f);
	}

	private long calculateOfflineDirSize() {
		// The size comes from PlaylistDao's stored item sizes rather than from walking the offline
		// folder.
		return PlaylistDao.getInstance().getOfflineItemSize();
	}

	private void clearSearchHistory() {
		String key = getString(R.string.preferences_clear_search_history_key);
		findPreference(key).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick (Preference preference){
				final AlertDialog dialog = Utilities.DialogUtils.createDialogBuilderWithStyle(mActivity)
						.setMessage(R.string.clear_search_history_message)
						.setTitle(SettingsFragment.this.getString(R.string.clear_search_history))
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Runs only on OK. Cancel just dismisses the dialog.
								SearchHistoryDAO.getInstance().clearAllHistory();
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.create();
				Utilities.DialogUtils.showDialog(dialog);
				Utilities.DialogUtils.stylingDialogButtons(dialog, -2, defaultColorA38);
				Utilities.DialogUtils.stylingDialogButtons(dialog, -1, accentColorMainStore);
				Utilities.DialogUtils.stylingDialogMessage(dialog);
				Utilities.DialogUtils.calculateDialogDimension(dialog, 0.76f);

				return false;
			}
		});
	}
	private void manageContentQuality() {

		String contentQualityKey = getString(R.string.preferences_magazine_content_quality_key);

		// Sets the summary before the listener is attached, so the entry shows the stored quality
		// at once.
		setSummeryQualityPreference(contentQualityKey);
		findPreference(contentQualityKey).setOnPreferenceClickListener(
				new PreferenceClickListener(getString(R.string.magazine_content), contentQualityKey)
		);
	}

	private void setSummeryQualityPreference(String key) {
		Preference preference = findPreference(key);

		int qualityIndex = getKeyDefaultValueIndex(key);

		// Index 0 reads as low quality; any other index reads as high.
		if (qualityIndex == 0) {
			preference.setSummary(R.string.quality_low);
		} else {
			preference.setSummary(R.string.quality_high);
		}
	}

	private void fixSummeryPurchasePreference(String key) {
		Preference preference = findPreference(key);
		// The summary is the toString of the period stored through Utilities.Preferences.
		preference.setSummary(Utilities.Preferences.getReAuthenticationPeriod().toString());
	}

	private int getKeyDefaultValueIndex(String key) {
		// Returns the stored int for the key, or 0 when none is stored. That 0 is also the first
		// row of the choice lists.
		return SamPreferencesManager.getInstance().getIntValue(key, 0);
	}

	private void createContentQualityDialog(String title, final String key) {
		int defaultValue = getKeyDefaultValueIndex(key);

		// The item listener is null, so a tapped row is only read back from the list view when OK
		// is pressed.
		mOtherDialogs = Utilities.DialogUtils.createDialogBuilderWithStyle(mActivity).setTitle(title)
				.setSingleChoiceItems(Utilities.DialogUtils.prepareDialogSingleChoiceAdapter(mActivity, R.array.content_quality),
						defaultValue,
						null)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// getCheckedItemPosition gives the row the user left selected. It is saved
						// and then shown through setSummeryQualityPreference.
						int qualityIndex = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
						SamPreferencesManager.getInstance().setIntValueForKey(key, qualityIndex, true);
						setSummeryQualityPreference(key);
					}
				}).create();

			Utilities.DialogUtils.showDialog(mOtherDialogs);
			Utilities.DialogUtils.stylingDialogButtons(mOtherDialogs,-2, defaultColorA38);
			Utilities.DialogUtils.stylingDialogButtons(mOtherDialogs, -1, accentColorMainStore);
			Utilities.DialogUtils.stylingDialogMessage(mOtherDialogs);
			Utilities.DialogUtils.calculateDialogDimension(mOtherDialogs, 0.76f);
	}

	/**
	 * Carries a dialog title and preference key, so one click handler can open the content-quality
	 * dialog for that key.
	 */
	private class PreferenceClickListener implements Preference.OnPreferenceClickListener {

		private String key;
		private String title;

		PreferenceClickListener(String title, String key) {
			this.key = key;
			this.title = title;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			createContentQualityDialog(title, key);
			return false;
		}
	}

	private void setPurchasePasswordInterval() {
		final String key = getString(R.string.preferences_purchase_password_key);

		fixSummeryPurchasePreference(key);

		findPreference(key).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
	            // Picking a period does not save it yet. The account password must be confirmed
	            // first.
	            AuthenticationPeriodsDialog.showDialog(mActivity, false, true, new AuthenticationPeriodsDialog.AuthenticationPeriodsCallback() {
	                @Override
	                public void onSelected(final ReAuthenticationPeriod reAuthenticationPeriod) {
	                	SamsungAccountManager.getInstance().confirmPassword(mActivity, new SamsungAccountManager.SAListener(mActivity) {
							@Override
							public void onError(int errorCode, String errorMsg) {
								super.onError(errorCode, errorMsg);
								// After the base listener handles the error, the message is shown
								// as a toast, and the progress dialog is hidden in every case.
								handleAuthenticationError(errorMsg);
							}

							@Override
							public void onSuccess(int statusCode) {
			                    // Only a successful password confirmation stores the period and
			                    // refreshes the summary.
			                    Utilities.Preferences.setReAuthenticationPeriod(reAuthenticationPeriod);
			                    fixSummeryPurchasePreference(key);
							}
						});
	                }

					@Override
					public void onCancel() {

					}
	            });
				return false;
			}
		});
	}

	private void setOpenSourceDialog() {
		String key = getString(R.string.preferences_build_details_key);
		Preference preference = findPreference(key);
		preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				openSourceLicenceDialog();

				return false;
			}
		});
	}

	public void openSourceLicenceDialog() {
		WebView webView = new WebView(mActivity);
		// sTheme 2 selects the dark HTML string and, below, the dark dialog style. Any other value
		// gets the light versions. The HTML is loaded from a string resource with no base URL.
		webView.loadDataWithBaseURL(null,
				getString(Utils.sTheme == 2 ? R.string.settings_opensource_dark_html :
						R.string.settings_opensource_light_html),
				"text/html",
				"utf-8",
				null);
		webView.setBackgroundColor(Redemption.getInstance()
				.getColorLoader()
				.getColorID(ColorType.BACKGROUND_COLOR_A0, Redemption.getInstance().getStoreType()));

		final AlertDialog dialog = new AlertDialog.Builder(mActivity, Utils.sTheme == 2 ?
				R.style.OpenSourceDialogStyleDark : R.style.OpenSourceDialogStyleLight)
				.setTitle((CharSequence) null)
				.setCancelable(true)
				.setView(webView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create();

		// AlertDialog buttons exist only once the dialog is shown, so the positive button's
		// background is set in the show listener.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {

				AlertDialog alertDialog = (AlertDialog) dialog;
				alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackground(UIUtils.getViewSelector());

			}
		});

		// Consuming long presses, together with setLongClickable(false), keeps the WebView from
		// starting text selection or a context menu.
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});

		webView.setLongClickable(false);
		Utilities.DialogUtils.showDialog(dialog);
		Utilities.DialogUtils.stylingDialogButtons(dialog,-2, defaultColorA38);
		Utilities.DialogUtils.stylingDialogButtons(dialog,-1, accentColorMainStore);
		Utilities.DialogUtils.stylingDialogMessage(dialog);
	}


	private void setThemesPreferences() {
		String themePrefKey = getString(R.string.preferences_theme_list_key);
		Preference themePref = findPreference(themePrefKey);
		setThemePrefSummary(themePref);
		themePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				openThemesDialog();

				return false;
			}
		});
	}

	private void openThemesDialog() {
		// A second tap while the theme dialog is open is ignored.
		if (mThemeDialog != null && mThemeDialog.isShowing()) return;

		// sTheme counts from 1 and the list rows count from 0. Theme 2 preselects row 1, and
		// confirming row 0 saves theme 1.
		int defaultThemeType = Utils.sTheme - 1;

		mCheckedThemeIndexTemp = defaultThemeType;

		mThemeDialog = Utilities.DialogUtils.createDialogBuilderWithStyle(mActivity)
				.setTitle(R.string.theme_hint)
				.setCancelable(true)
				.setSingleChoiceItems(Utilities.DialogUtils.prepareDialogSingleChoiceAdapter(mActivity, R.array.themesListArray),
				   defaultThemeType,
				   new DialogInterface.OnClickListener() {
					   @Override
					   public void onClick(DialogInterface dialog, int which) {
						   mCheckedThemeIndexTemp = which;
					   }
				   })
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

									// Cleared first, since the activity is recreated below and
									// this dialog goes away with it.
									mThemeDialog = null;

									Utils.isChanging = true;
									Redemption.getInstance().getColorLoader().saveThemeTypePref(mActivity, mCheckedThemeIndexTemp + 1);

									// Reads the saved theme type back through the color loader
									// after saving it, before the activity is recreated.
									Redemption.getInstance().getColorLoader().getSavedThemeType(mActivity);

									// If music is playing, a flag keyed with this class's simple
									// name is stored before the activity is recreated.
									if (MusicPlaybackService.sMusicService != null && MusicPlaybackService.sMusicService.getMediaPlayer() != null && MusicPlaybackService.sMusicService.getMediaPlayer().isPlaying()) {
										SamPreferencesManager.getInstance().setBooleanValueForKey("extra_param_is_playing" + SettingsFragment.class.getSimpleName(), true, true);
									}
									mActivity.recreate();

									// The Handler is tied to the current thread's looper. The
									// refresh_reload broadcast goes out 100 ms later, after
									// recreate has been requested.
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											AppBroadcastManager.getInstance().sendBroadcast("refresh_reload");
										}
									}, 100);


							}
						}
				)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mThemeDialog = null;
						dialog.dismiss();
					}
				})
				.create();

		Utilities.DialogUtils.showDialog(mThemeDialog);
		Utilities.DialogUtils.stylingDialogButtons(mThemeDialog, -2, defaultColorA38);
		Utilities.DialogUtils.stylingDialogButtons(mThemeDialog, -1, accentColorMainStore);
		Utilities.DialogUtils.stylingDialogMessage(mThemeDialog);
		Utilities.DialogUtils.calculateDialogDimension(mThemeDialog, 0.76f);
	}

	private void openContentDisplayDialog() {
		String prefKey =  getString(R.string.preferences_content_display_key);
		// The stored display choice, defaulting to 0, is used both as the preselected row and as
		// the starting temporary selection.
		int defaultThemeType = SamPreferencesManager.getInstance().getIntValue(prefKey, 0);
		mCheckedThemeIndexTemp = defaultThemeType;

		final AlertDialog dialog = Utilities.DialogUtils.createDialogBuilderWithStyle(mActivity)
				.setTitle(R.string.content_display_header_title)
				.setCancelable(true)
				.setSingleChoiceItems(Utilities.DialogUtils.prepareDialogSingleChoiceAdapter(this.mActivity, R.array.content_display),
						defaultThemeType,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mCheckedThemeIndexTemp = which;
							}
						})
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Compares against the stored value using a default of -1. If nothing is
						// stored yet, no row index matches, so any choice counts as a change.
						boolean isSame = SamPreferencesManager.getInstance()
								.getIntValue(getString(R.string.preferences_content_display_key), -1) == mCheckedThemeIndexTemp;

						if (!isSame) {
							SamPreferencesManager.getInstance().setIntValueForKey(getString(R.string.preferences_content_display_key), mCheckedThemeIndexTemp);
							setContentDisplaySummery(getString(R.string.preferences_content_display_key));
							// The host activity is told only if it implements
							// ContentDisplayChange. It gets true after a new value is stored and
							// false when the same value was confirmed.
							if (mActivity instanceof ContentDisplayChange) {
								((ContentDisplayChange) mActivity).onChange(true);
							}
						} else if (mActivity instanceof ContentDisplayChange) {
							((ContentDisplayChange) mActivity).onChange(false);
						}

					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SettingsFragment.this.mThemeDialog = null;
						dialog.dismiss();
					}
				})
				.create();

		Utilities.DialogUtils.showDialog(dialog);
		Utilities.DialogUtils.stylingDialogButtons(dialog, -2, defaultColorA38);
		Utilities.DialogUtils.stylingDialogButtons(dialog, -1, accentColorMainStore);
		Utilities.DialogUtils.stylingDialogMessage(dialog);
		Utilities.DialogUtils.calculateDialogDimension(dialog, 0.76f);
	}

	private void setThemePrefSummary(Preference themePref) {
		int savedPref = Redemption.getInstance().getColorLoader().loadThemeTypePref(mActivity);
		String themeType = "";
		// Stored type 1 shows the light label and 2 the dark one. Any other value leaves the
		// summary empty.
		if (savedPref == 1) {
			themeType = getResources().getString(R.string.theme_light);
		} else if (savedPref == 2) {
			themeType = getResources().getString(R.string.theme_dark);
		}

		themePref.setSummary(themeType);
	}


	private void setVersionName() {
		String key= getString(R.string.preferences_key_version);
		// The version summary is this fixed literal and is not read from the installed package.
		findPreference(key).setSummary("1.1.37.15");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only passes the change on to the superclass. The dialogs here are not rebuilt on
		// configuration changes.
		super.onConfigurationChanged(newConfig);
	}

}
