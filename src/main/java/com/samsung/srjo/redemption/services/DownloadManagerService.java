/*
 * Keeps two download managers running while the service is started. One is the system-backed
 * SamDownloadManager and the other is OfflineDownloader, and each either resumes pending work or
 * restarts its UI timer when a download is already running. Connectivity changes arrive through a
 * NetworkCallback on Nougat and later, or through a broadcast otherwise. Both paths lead to
 * handleConnectivityChanged, which schedules a delayed network check that starts or stops pending
 * downloads. A download-complete receiver passes each finished system download id to
 * SamDownloadManager. onDestroy undoes every registration and the pending check.
 */
package com.samsung.srjo.redemption.services;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.enums.LibraryViewType;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.CustomThread;
import com.samsung.srjo.redemption.utilities.SamDownloadManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.view.civ.OfflineDownloader;

public class DownloadManagerService extends Service {
    private final Handler mHandler = new Handler();
    public static final String TAG = DownloadManagerService.class.getSimpleName();
    /**
     * Delay in milliseconds between the last connectivity event and the network check.
     */
    private static final int CHECK_NETWORK_DELAY = 3000;
    private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {

        public void onReceive(final Context context, final Intent baseIntent) {
            handleConnectivityChanged();
        }
    };

    @Override
    public void onDestroy() {
        stopDownload();
        unRegisterReceivers();
        mHandler.removeCallbacks(checkNetworkRunnable);
        // Release runs without a null check, so onCreate must have run first.
        mOfflineDownloader.release();
    }

    private SamDownloadManager mSamDownloadManager;
    private OfflineDownloader mOfflineDownloader;
    private NetworkCallback mNetworkCallback;

    @Override
    public void onCreate() {
        super.onCreate();
        mSamDownloadManager = SamDownloadManager.getInstance();
        mOfflineDownloader = OfflineDownloader.getInstance();
        registerReceivers();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An id of -1L means no system download is active. Statuses are checked first, then
        // pending downloads are started on a worker thread. With an active download, only the
        // progress timer is restarted.
        if (mSamDownloadManager.getActiveDownloadId() == -1L) {
            checkDownloadsStatus();
            startDownload();
        } else {
            mSamDownloadManager.startUpdateUiTimer();
        }
        // The offline downloader is handled on its own thread. It mirrors the system branch and
        // additionally broadcasts "refresh_downloader" for the all-playlist view.
        new CustomThread() {
            @Override
            protected void doInBackground() {
                if (!mOfflineDownloader.isRunning()) {
                    mOfflineDownloader.checkDownloadingStatus();
                    mOfflineDownloader.startPendingDownload();
                    Bundle extras = new Bundle();
                    extras.putInt("param_id", LibraryViewType.ALL_PLAYLIST.id);
                    AppBroadcastManager.getInstance().sendBroadcast("refresh_downloader", extras);
                } else {
                    mOfflineDownloader.startUpdateUiTimer();
                }
            }
        }.start();
        return START_FLAG_REDELIVERY;
    }

    private void checkDownloadsStatus() {
        mSamDownloadManager.checkDownloadStatus();
    }

    private void startDownload() {
        new CustomThread() {
            @Override
            protected void doInBackground() {
                mSamDownloadManager.startPendingDownload();
            }
        }.start();

    }

    private void stopDownload() {
        // Stopping runs asynchronously. onDestroy can therefore return before pending downloads
        // are actually stopped.
        new CustomThread() {
            @Override
            protected void doInBackground() {
                if (mSamDownloadManager != null) {
                    mSamDownloadManager.stopPendingDownloads();
                }
            }
        }.start();

    }

    private void registerReceivers() {
        // The callback only tracks networks with internet capability. mNetworkCallback is kept so
        // unRegisterReceivers can remove the same instance.
        if (Utilities.isNougat()) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            mNetworkCallback = new NetworkCallback();
            connectivityManager.registerNetworkCallback(builder.build(), mNetworkCallback);
        } else {
            try {
                registerReceiver(this.mConnectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
            } catch (Exception ignored) {
            }
        }
        try {
            // Registration failures are swallowed, so downloads may then never be reported
            // complete.
            registerReceiver(mDownloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        } catch (Exception ignored) {
        }
    }

    private void unRegisterReceivers() {
        if (Utilities.isNougat()) {
            // A null callback means registration never happened, so there is nothing to remove.
            if (mNetworkCallback != null) {
                ConnectivityManager connectivityManager = (ConnectivityManager)
                        getSystemService(Context.CONNECTIVITY_SERVICE);
                connectivityManager.unregisterNetworkCallback(mNetworkCallback);
            }
        } else {
            try {
                unregisterReceiver(this.mConnectivityReceiver);
            } catch (Exception ignored) {
            }
        }
        try {
            unregisterReceiver(mDownloadCompleteReceiver);
        } catch (Exception ignored) {
        }
    }

    private void handleConnectivityChanged() {
        if (Utilities.isConnected(this)) {
            Redemption.getInstance().sendOfflinePlaylistCount();
        }

        // Removing before posting debounces bursts of events. Three changes within 3000 ms lead to
        // a single check 3000 ms after the last one.
        mHandler.removeCallbacks(this.checkNetworkRunnable);
        this.mHandler.postDelayed(this.checkNetworkRunnable, CHECK_NETWORK_DELAY);
    }

    private final Runnable checkNetworkRunnable = new Runnable() {

        public void run() {
            // Despite its name, this flag is true when the device is on mobile data while mobile
            // downloading is disabled. For example, with that setting off and on mobile data, the
            // flag is true and downloads stop. On Wi-Fi the flag is false, so a connected device
            // starts downloads.
            final boolean downloadAllowed = !Utilities.isAllowMobileNetworkDownloadingEnabled(Redemption.getInstance())
                    && Utilities.isConnected(Redemption.getInstance(), ConnectivityManager.TYPE_MOBILE);
            if (Utilities.isConnected() && !downloadAllowed) {
                startDownload();
            } else {
                stopDownload();
            }
        }
    };
    private final BroadcastReceiver mDownloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without extras are ignored. Otherwise getLong returns 0 when the id extra is
            // absent.
            if (intent != null && intent.getExtras() != null) {
                long downId = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
                mSamDownloadManager.onDownloadCompleted(downId);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class NetworkCallback extends android.net.ConnectivityManager.NetworkCallback {

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            handleConnectivityChanged();
        }

        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            handleConnectivityChanged();
        }

    }
}
