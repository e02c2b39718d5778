package com.samsung.srjo.redemption.fragments;

import android.Manifest;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.analytics.enums.Scope;
import com.samsung.srjo.redemption.dao.HistoryDao;
import com.samsung.srjo.redemption.dao.PlaylistDao;
import com.samsung.srjo.redemption.dao.StoreDao;
import com.samsung.srjo.redemption.dao.SyncDao;
import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.enums.ImageQuality;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.ListenOfflineStatus;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.interfaces.PlayListInteractionCallBack;
import com.samsung.srjo.redemption.interfaces.PlaylistDialogCallBack;
import com.samsung.srjo.redemption.interfaces.PlaylistImageViewCallBack;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.HistoryItem;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.model.LibraryItem;
import com.samsung.srjo.redemption.model.MusicItem;
import com.samsung.srjo.redemption.model.OfflinePlaylistCounter;
import com.samsung.srjo.redemption.model.PlaylistItem;
import com.samsung.srjo.redemption.model.UseType;
import com.samsung.srjo.redemption.services.MusicPlaybackService;
import com.samsung.srjo.redemption.utilities.ActionHelper;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.CustomThread;
import com.samsung.srjo.redemption.utilities.DialogHelper;
import com.samsung.srjo.redemption.utilities.ItemOptionHelper;
import com.samsung.srjo.redemption.utilities.PermissionsManager;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.SamLogger;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.view.PlaylistImage;
import com.samsung.srjo.redemption.wrappers.PlayerControlsViewHolder;
import com.samsung.srjo.view.civ.MediaPlayerUtils;
import com.samsung.srjo.view.civ.OfflineDownloader;

import java.io.File;
import java.util.ArrayList;

public class MusicPlayerFragment extends MusicPlayerFragmentBase implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		View.OnClickListener, com.google.android.a.a.a_2.a_3,PlayListInteractionCallBack,PlaylistDialogCallBack, PlaylistImageViewCallBack {

	private boolean fetchData = false ;
	private ItemsGroup mPlaylistGroup = null ;
	private BaseItem mBaseItem = null ;
	private String streamingURL = null ;
	private boolean sampleOnly = false;
	private PlayerControlsViewHolder playerControlsHolder;
	private CachedMediaItems mCachedMediaItems = null ;
	private boolean preparePlaylistInProgress = false;
	private int mCircularImageSize = 0;
	private long streamURLTime = 0 ;
	private RefreshBroadcastReceiver mForceRefreshBroadcastReceiver = new RefreshBroadcastReceiver();
	private BaseItem lastBaseItem = null ;
	private boolean fromRestore = false ;
	@Override
	public void onClick(View v) {
		// Taps are ignored while a playlist is being prepared.
		if(preparePlaylistInProgress)
			return;
		switch(v.getId())
		{
			case R.id.more_option: {
				ItemOptionHelper.getInstance(activity)
						.setItemGroup(mPlaylistGroup)
						.setBaseItem(mBaseItem)
						.setHeaderType(2)
						.showOfflineToggle(showOfflineToggle(mPlaylistGroup, mBaseItem))
                        .addItemOption(2)
                        .addItemOption(25)
                        .addItemOption(26)
						.addItemOption(42)
						.setPlaylistDialogCallBack(this)
						.show();
				break;
			}
			case R.id.download_offline:
			{
				syncDownloadOffline();
				// The status is read off the UI thread. Dialog 3 gets a clone of the item, dialog
				// 4 gets the group, and any other status shows nothing.
				new CustomThread(){

					ListenOfflineStatus offlineStatus ;
					@Override
					protected void doInBackground() {
						offlineStatus = OfflineDownloader.getInstance().getDownloadStatus(mBaseItem.getId());
					}

					@Override
					protected void onPostExecute() {
						super.onPostExecute();
						if(offlineStatus == ListenOfflineStatus.DOWNLOADED)
							DialogHelper.getInstance(activity)
									.setBaseItem(mBaseItem.clone())
									.setViewMode(mPlaylistFragment.getViewMode())
									.setPlaylistCallback(MusicPlayerFragment.this)
									.setDialogType(3)
									.show();
						else  if(offlineStatus == ListenOfflineStatus.NORMAL)
							DialogHelper.getInstance(activity)
									.setBaseItem(mBaseItem)
									.setPlaylistCallback(MusicPlayerFragment.this)
									.setDialogType(4)
									.setViewMode(mPlaylistFragment.getViewMode())
									.setItemsGroup(mPlaylistGroup)
									.show();
					}
				}.start();

				break;
			}
			case R.id.play_compat:
			case R.id.play_full:
			{
				playItem();
				break;
			}
			case R.id.next_full:
			case R.id.next_compat:
			case R.id.previous_full:
			case R.id.previous_compat:
			{
				PlayNextPreviousSong(v.getId());
				break;
			}
			case R.id.show_playlist: {
				showPlaylistsView(1,null,null);
				ActionHelper.add(activity,mPlaylistGroup,"Show playlist", Scope.MUSIC_PLAYER);
				break;
			}
			case R.id.show_queue: {
				showPlaylistsView(3, mPlaylistGroup,mBaseItem.getId());
				ActionHelper.add(activity,mPlaylistGroup,"Show queue",Scope.MUSIC_PLAYER);
				break;
			}
		}
	}
	private void showPlaylistsView(int mode, ItemsGroup playlistGroup, String currentItem) {
		// Validity is checked on mPlaylistGroup even when null is passed in as the group.
		if(isPlaylistGroupValid(mPlaylistGroup) && mPlaylistFragment !=null){
			mPlaylistFragment.setViewMode(mode);
			syncPlaylistView();
			mPlaylistFragment.startPlaylistFragment(this, playlistGroup, currentItem);
			applyLayout();
		}
	}
	private void playItem() {
		// Nothing plays once the activity is dismissing.
		if(activity != null && activity.isDismissing())
			return ;
		if(mForceRefreshBroadcastReceiver !=null)
		mForceRefreshBroadcastReceiver.reset();
		// A non-streamable item plays only in sample mode.
		if(!UseType.isStreamAble(mBaseItem) && !sampleOnly)
			return ;

		// A fresh start needs an empty link, a controls holder and a player that is not paused.
		// When offline, the cached stream link is tried first.
		if(TextUtils.isEmpty(streamingURL) && playerControlsHolder!=null && !MediaPlayerUtils.isPaused())
		{
			String url = "";
			if(TextUtils.isEmpty(streamingURL) && !Utilities.isConnected(getProperContext()))
			{
				url = mCachedMediaItems.getCacheManager().getItemStreamLink(mBaseItem);
			}

			// With no usable link, the player is released and the shown duration reset before the
			// fetch below.
			if(TextUtils.isEmpty(url)){
				MediaPlayerUtils.getInstance(activity, playerControlsHolder.playerProgressView).release(false);
				playerControlsHolder.playerProgressView.setCurrentDuration(0);
			}else{
				streamingURL = url;
			}
			// Sample mode replaces the link only when the item has sample links.
			if(sampleOnly){
				ArrayList<String> samplesLinks = mBaseItem.getSampleLink();
				if(samplesLinks!=null && !samplesLinks.isEmpty())
					streamingURL = Utilities.constructSampleLink(mBaseItem);
			}
		}
		else{
			// Play again
			if(serviceContext !=null){
				MediaPlayerUtils.getInstance(activity, null).release(false);
			}
			if(!Utilities.isConnected(getProperContext()) && MusicPlaybackService.sMusicService !=null
					&& MusicPlaybackService.sMusicService.bufferPercentage() > 0 && TextUtils.isEmpty(streamingURL)){
				streamingURL = MusicPlaybackService.sMusicService.getCurrentItemPath();
				fromRestore = true ;
			}
		}
		// Offline copies take precedence over streaming. This call may also clear streamingURL
		// when the file has vanished.
		if(checkOfflineItem(this.mBaseItem.getId()))
		{
            Log.d("MusicPlayerFragment", "playItem() called checkOfflineItem ["+mBaseItem.getId()+"]");
			if(PermissionsManager.isGranted(getProperContext(), "android.permission.WRITE_EXTERNAL_STORAGE") == false)
			{
				if (activity != null)
					PermissionsManager.requestPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE",
						new PermissionsManager.PermissionsCallback() {
							@Override
							public void OnRequestPermissionResult(final boolean isSuccess) {
								// On grant, playback is retried. On denial, dialog 7 appears only
								// when Android will no longer show a rationale.
								if (isSuccess)
									playItem();
								else {
									if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE))
										DialogHelper.getInstance(activity)
												.setDialogType(7)
												.show();
								}
							}
						});
			}else {
				new CustomThread() {
					boolean playItem = false;

					@Override
					protected void doInBackground() {
						boolean isDownloded = StoreDao.getInstance().checkDownloadedItem(mBaseItem.getId());
						// History records code 2 for items downloaded to the store and 1
						// otherwise.
						int historyActionCode = isDownloded ? 2:1;
						HistoryDao.getInstance().addHistoryItem(new HistoryItem(mBaseItem,MediaType.AUDIO, historyActionCode));
						if(isDownloded)
						{
							LibraryItem libraryItem = StoreDao.getInstance().getLibraryItem("item_id=? AND item_type=?",new String[]{mBaseItem.getId(),String.valueOf(ItemType.ITEM.getId())});
							streamingURL = libraryItem!=null? libraryItem.getLocalStoredURL():null;
						}else
						{
							streamingURL = Utilities.buildFileOfflinePath(mBaseItem.getId());
						}
                        Log.d("MusicPlayerFragment", "playItem() called streamingURL [" + streamingURL + "]");
						// Encryption fields are reloaded only when the service is not already
						// prepared on this path.
						if (MusicPlaybackService.sMusicService == null || !MusicPlaybackService.sMusicService.isPrepared(streamingURL,true))
						{
							// Store downloads play without encryption fields. Other offline copies
							// take theirs from a DOWNLOADED playlist row outside the excluded
							// playlist id.
							if(StoreDao.getInstance().checkDownloadedItem(mBaseItem.getId())) {
								mBaseItem.setEncryptionUUID(null);
								mBaseItem.setEncryptionKey(null);
								mBaseItem.setEncryptionIV(null);
							}
							else {
								PlaylistItem playlistItem = PlaylistDao.getInstance().getPlaylistItem("item_id=? AND download_status=? AND playlist_id!=?", new String[]{mBaseItem.getId(), String.valueOf(DownloadStatus.DOWNLOADED.id), "11111111-1111-1111-1111-111111111111"});
								if (playlistItem == null) {
									// With no such row, the link is cleared and playItem runs
									// again on the UI thread.
									streamingURL = null ;
									playItem = true;
									return ;
								}
								mBaseItem.setEncryptionUUID(playlistItem.getEncryptionUUID());
								mBaseItem.setEncryptionKey(playlistItem.getEncryptionKey());
								mBaseItem.setEncryptionIV(playlistItem.getEncryptionIV());
							}
								// Skipped while the same path is still preparing, so repeated taps
								// are not counted twice.
								if (MusicPlaybackService.sMusicService == null || !MusicPlaybackService.sMusicService.isPreparing(streamingURL,true))
									setOfflinePlayerCount(mBaseItem.getId());
						}
                    }

					@Override
					protected void onPostExecute() {
						super.onPostExecute();
                        // handleOnPostGetUrl runs even when playItem was just re-run.
                        if (playItem) playItem();
                        handleOnPostGetUrl();
					}
				}.start();
			}
		}
		else if(TextUtils.isEmpty(streamingURL))
		{
			boolean isDownloaded = StoreDao.getInstance().checkDownloadedItem(mBaseItem.getId());
			int historyActionCode = isDownloaded ? 2:1;
			HistoryDao.getInstance().addHistoryItem(new HistoryItem(mBaseItem,MediaType.AUDIO, historyActionCode));
			if(!Utilities.isConnected(getProperContext()))
			{
				SamLogger.appendLog3("MusicPlayerFragment","unable to connect :: 2184");
			}
			else
			{
				// A second tap on the same item while its fetch is still running cancels the fetch
				// and resets the progress views. lastBaseItem is cleared so the next tap starts a
				// new fetch.
				if(mCachedMediaItems.getCacheManager().isFetchingCurrentItem(mBaseItem) && mBaseItem.equals(lastBaseItem))
				{
					Log.d("MusicPlayerFragment", "playItem() called isFetchingCurrentItem ["+mBaseItem.getId()+"]");
					lastBaseItem = null ;
					mCachedMediaItems.getCacheManager().cancelFetchingData(mBaseItem,true);
					if(playerControlsHolder!=null)
					playerControlsHolder.playerProgressView.resetViews(false);
					return ;
				}
				if(mCachedMediaItems.getCacheManager().isUnFetchedItem(mBaseItem) && playerControlsHolder !=null) {
					Log.d("MusicPlayerFragment", "playItem() called isUnFetchedItem ["+mBaseItem.getId()+"]");
					if(playerControlsHolder !=null)
					playerControlsHolder.playerProgressView.enableSeekBar(false);
				}
				// Recorded so that a repeated tap can be recognised as a cancel.
				lastBaseItem = mBaseItem ;
				mCachedMediaItems.getCacheManager().fetchData(mBaseItem, false, new MediaCacheManager.FetcherCallback() {
					@Override
					public void onFinished(boolean success, BaseItem item) {
						// Results for any item other than the current one are ignored. On failure,
						// a one-item playlist stops; longer playlists skip to the next item.
						if( success && mBaseItem.equals(item)) {
							cacheNextAndPrevSongs();
							mBaseItem.setEncryptionUUID(item.getEncryptionUUID());
							mBaseItem.setEncryptionKey(item.getEncryptionKey());
							mBaseItem.setEncryptionIV(item.getEncryptionIV());
							streamingURL = item.getDownloadLink();
							// Stamps the link's age for the stale-link check below.
							streamURLTime = System.currentTimeMillis();
							handleOnPostGetUrl();
						}else if(!success){
							if(mPlaylistGroup.getItems().size() == 1){
								MediaPlayerUtils.getInstance().onStopped();
								if(playerControlsHolder!=null)
									playerControlsHolder.roundedProgressViewProgressBar.setVisibility(View.GONE);
							}else{
								PlayNextPreviousSong(R.id.next_full, false);
							}
						}
					}
				});
			}
		}
		else
		{
			// The stream link is refetched once it is older than 1.8 times the track length
			if(!sampleOnly && !fromRestore && System.currentTimeMillis() - streamURLTime > Long.parseLong(((MusicItem)mBaseItem).getLength()) * 1.8f){


				// Before the link is dropped, the player's d() value is stored under
				// "extra_current_progress", replacing any earlier value.
				if (MusicPlaybackService.sMusicService != null && MusicPlaybackService.sMusicService.getMediaPlayer()!=null){
					if(SamPreferencesManager.getInstance().isKeyExist("extra_current_progress"))
						SamPreferencesManager.getInstance().removeKey("extra_current_progress");
					SamPreferencesManager.getInstance().setLongForKey("extra_current_progress", MusicPlaybackService.sMusicService.getMediaPlayer().d(), true);
				}
				// Clearing the link and its timestamp sends the recursive call into the fetch
				// branch. The return avoids a second sendNotifyAction, because the recursive call
				// sends its own.
				streamingURL = null;
				streamURLTime = 0 ;
				playItem();
				return ;
			}
			handleOnPostGetUrl();
		}

		// Runs on every path that does not return early.
		if(activity!=null)
			sendNotifyAction();
	}

	/**
	 * Returns true only when a local file for the item exists. A DOWNLOADED status whose file is
	 * gone is reset, its playlist rows removed, and the library told to refresh. Every false
	 * result also calls syncDownloadOffline.
	 */
	public boolean checkOfflineItem(String itemId) {
		ListenOfflineStatus downloadStatus = OfflineDownloader.getInstance().getDownloadStatus(itemId);
		if (downloadStatus == ListenOfflineStatus.DOWNLOADED) {
			if(!new File(Utilities.buildFileOfflinePath(itemId)).exists())
			{
				OfflineDownloader.getInstance().removeDownloadStatus(itemId);
				streamingURL = null;
				streamURLTime = 0 ;
				SyncDao.getInstance().updateItem("tbl_playlist_item_info", "download_status=" + DownloadStatus.NORMAL.id, "item_id='"+itemId+"'");
				SyncDao.getInstance().deleteItem("tbl_playlist_item_info", "item_id='"+itemId+"'");
				PlaylistDao.getInstance().removeOfflinePlaylist();
				Bundle b = new Bundle();
				b.putString("param_id", "00000000-0000-0000-0000-000000000000");
				AppBroadcastManager.getInstance().sendBroadcast("refresh_library",b);
			}
			else
			{
				return true;
			}
		}
		// An ON_DEVICE item needs a DOWNLOADED library row whose stored path exists. Otherwise its
		// status is removed.
		if(downloadStatus == ListenOfflineStatus.ON_DEVICE)
		{
			LibraryItem dao = StoreDao.getInstance().getLibraryItem("item_id=? AND item_type=?", new String[]{itemId,String.valueOf(ItemType.ITEM.getId())});
			if(dao != null && dao.getDownloadStatus() == DownloadStatus.DOWNLOADED
					&& !TextUtils.isEmpty(dao.getLocalStoredURL())
					&& new File(dao.getLocalStoredURL()).exists())
				return true;
			OfflineDownloader.getInstance().removeDownloadStatus(itemId);
		}
		syncDownloadOffline();
		return false;
	}

	private void setOfflinePlayerCount(String itemId) {
		ListenOfflineStatus downloadStatus = OfflineDownloader.getInstance().getDownloadStatus(itemId);
		OfflinePlaylistCounter counterItem = new OfflinePlaylistCounter();
		counterItem.setItemId(itemId);
		// The streaming flag is set exactly when the status is DOWNLOADED.
		counterItem.isStreamingItem(downloadStatus == ListenOfflineStatus.DOWNLOADED);
		counterItem.setPlayedTime(System.currentTimeMillis());
		PlaylistDao.getInstance().addOfflinePlaylistCounter(counterItem);
	}

	/**
	 * Prefetches the next item and its image. This needs at least two items and a connection.
	 * Failures while looking up the item are logged and swallowed.
	 */
	private void cacheNextAndPrevSongs() {
		if(mPlaylistGroup == null || mPlaylistGroup.getItems() == null || mPlaylistGroup.getItems().isEmpty())
			return ;
		if(mPlaylistGroup.getItems().size() <=1 || !Utilities.isConnected(activity) )
			return ;
		if(mPlaylistGroup.getItems().size() == 1){
			mCachedMediaItems.setNextItem(null);
			return ;
		}
			int nextIndex = getNextItemIndex(true,null);
			try{
				BaseItem item = (BaseItem) mPlaylistGroup.getItems().get(nextIndex);
                Log.d("MusicPlayerFragment", "playItem() called nextItem [" + item + "]");
				// Images are not cached for locked groups.
				if(!mPlaylistGroup.isLocked())
					cacheImage(item.getImageURL());
				mCachedMediaItems.setNextItem(item);
			}catch (Exception e)
			{
                Log.d("MusicPlayerFragment", "playItem() called Exception nextItem [" + e + "]");
			}
	}

	private void cacheImage(String displayPicURL) {
		String SplayPicURL = displayPicURL;
		// Crops to a square of mCircularImageSize on each side at very low quality. The uncropped
		// URL is passed along too.
		displayPicURL = String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL,mCircularImageSize,mCircularImageSize,displayPicURL);
		displayPicURL = Utilities.appendImageMetaData(displayPicURL, ImageQuality.VERY_VERY_LOW);
		PlaylistImage.getInstance().createImage(displayPicURL,SplayPicURL,mCircularImageSize, 1);
	}

	/**
	 * Uses true for the second argument.
	 */
	public void PlayNextPreviousSong(int v) {
		PlayNextPreviousSong(v,true);
	}
}
