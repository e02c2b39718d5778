/*
 * Shows one ringtone in a dialog fragment with a square cover, a circular sample thumbnail, title,
 * length and an action button that buys, downloads, cancels or opens more options. onCreate reads
 * the item, group id and store type from the arguments, looks up the matching library record,
 * computes the square size and registers the "refresh_action" receiver. If the item arrives with a
 * zero sample length, a background request fetches its details and then broadcasts
 * "refresh_action", which re-syncs the button and price. Views are bound in onCreateView and
 * filled in onViewCreated, so the colours and size from onCreate must already exist. Tapping the
 * thumbnail resolves a local file or remote sample on a worker thread before toggling playback;
 * pausing or dismissing stops a running sample, and onDestroy unregisters the receiver.
 */
package com.samsung.srjo.redemption.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.dao.HistoryDao;
import com.samsung.srjo.redemption.dao.StoreDao;
import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.enums.ImageQuality;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.enums.MusicItemType;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.enums.StreamLayoutType;
import com.samsung.srjo.redemption.iap.SamIapManager;
import com.samsung.srjo.redemption.interfaces.ActionCallBack;
import com.samsung.srjo.redemption.interfaces.StreamCallBack;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.HistoryItem;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.model.LibraryItem;
import com.samsung.srjo.redemption.model.RingtoneItem;
import com.samsung.srjo.redemption.services.MusicPlaybackService;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.themes.Utils;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.CustomThread;
import com.samsung.srjo.redemption.utilities.ItemOptionHelper;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.SamDownloadManager;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.CircularTransformation;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.redemption.view.PlaylistImage;
import com.samsung.srjo.view.civ.CircularImageView;
import com.samsung.srjo.view.civ.MediaPlayerUtils;
import com.samsung.srjo.view.civ.RoundedProgressView;

import java.io.File;

import org.json.JSONObject;

/**
 * Click handling covers only the sample thumbnail and the action button; the ActionCallBack and
 * StreamCallBack methods at the end are empty.
 */
public class RingtoneItemFragment extends BaseFragment implements View.OnClickListener, ActionCallBack, StreamCallBack {

    public static final String TAG = RingtoneItemFragment.class.getSimpleName();
    /**
     * Registered in onCreate and unregistered in onDestroy; it ignores every action except
     * "refresh_action", compared case-insensitively, which RingtoneDetailRequest sends when it
     * finishes.
     */
    private BroadcastReceiver mForceRefreshBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null || !(action.equalsIgnoreCase("refresh_action"))) {
                return;
            }

            // The receiver is live from onCreate, before onCreateView binds the views, so a null
            // button means the views aren't bound yet and the refresh is skipped.
            if (mBuyButton != null) {
                mItem.setDownloadStatus(SamDownloadManager.getInstance().getItemDownloadStatus(mItem));
                UIUtils.syncButtonStatus(mBuyButton, mItem, ItemType.ITEM, StreamLayoutType.UNSET);
                // This sets the price text but leaves its visibility alone, so after
                // setRingtoneInfo hides the price it stays hidden.
                mPrice.setText(SamIapManager.getPriceDesc(mItem, ItemType.ITEM));
            }
        }
    };
    /**
     * The local library record for this ringtone, or null when it is not in the library; onClick
     * queries it again on every click.
     */
    private LibraryItem libraryItem;
    /**
     * Local file path passed to the player together with mSampleURL; the sample thread sets it
     * before playback starts.
     */
    private String mFilePath;
    private CircularImageView mSampleButton;
    private TextView mPrice;
    private RoundedProgressView mBuyButton;
    private ImageView mCoverImage;
    private TextView mItemName;
    private TextView mGroupName;
    private RingtoneItem mItem;
    private String itemGroupId;
    private int imageDimension;
    /**
     * True when the library file already existed in onCreate; it lets the sample thumbnail work
     * without a network connection.
     */
    private boolean availableOffline = false;
    /**
     * Set in onDismiss so that a sample thread that finishes later does not start playback in a
     * closed dialog.
     */
    private boolean dismissed = false;
    private CustomThread customThread;
    /**
     * Null until the first play resolves it; onPause and onDismiss also use it to ask the player
     * whether this sample is running.
     */
    private String mSampleURL;
    private StoreType storeType;

    private int accentColor;
    private int defaultColorA70;
    private int defaultColorA87;
    private int accentColorA30;
    private int backgroundColor;
    private int placeHolderColor;

    /**
     * The style is set here, before the framework builds the dialog, so the theme takes effect.
     */
    public static RingtoneItemFragment newInstance(Bundle args) {
        RingtoneItemFragment fragment = new RingtoneItemFragment();
        fragment.setArguments(args);
        fragment.setTheme();
        return fragment;
    }

    /**
     * Returns the square side in pixels, based on the shorter screen side. A tablet gets 40%, e.g.
     * 1600x2560 gives 640. A phone in portrait gets the shorter side minus general_32_dp. A phone
     * in landscape gets 80% of it minus item_height, e.g. 1080 * 80 / 100 = 864, minus 144 gives
     * 720.
     */
    public int calculateDialogDimension() {
        int[] dim = UIUtils.getScreenSize(getContext());
        int width = dim[0];
        int height = dim[1];

        if (UIUtils.isTablet()) {
            return (int) (Math.min(width, height) * 0.4f); // take 40% of the min
            // value
        } else {
            int tempWidth = (int) (Math.min(width, height) * 1f); // take the whole min value

            if (UIUtils.isLandscape()) {
                int playerDimension = getResources().getDimensionPixelSize(R.dimen.item_height);
                tempWidth = Math.min(width, height) * 80 / 100 - playerDimension;
            } else {
                tempWidth -= getContext().getResources().getDimensionPixelOffset(R.dimen.general_32_dp);
            }

            return tempWidth;
        }

    }

    /**
     * Utils.sTheme equal to 1 selects the light dialog style; any other value keeps the dark one.
     */
    private void setTheme() {
        int style = R.style.AppThemeDialogDark;

        if (Utils.sTheme == 1) {
            style = R.style.AppThemeDialogLight;
        }
        setStyle(STYLE_NO_TITLE, style);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must carry "param_item", because the library lookup below calls
        // mItem.getId() without a null check.
        mItem = getArguments().getParcelable("param_item");
        itemGroupId = getArguments().getString("param_id");

        // A zero sample length starts a details request by id; its result replaces mItem and ends
        // in a refresh broadcast.
        if (mItem != null && mItem.getSampleLength() == 0) {
            new RingtoneDetailRequest().execute(mItem.getId());
        }

        // Falls back to the app's current store type when the argument is absent; storeType drives
        // the colours and the button background.
        int storeTypeId = getArguments().getInt("param_store_type", Redemption.getInstance().getStoreType().id);

        storeType = StoreType.getById(storeTypeId);

        // The lookup always filters on the RINGTONE store type, whatever storeType was passed.
        libraryItem = StoreDao.getInstance().getLibraryItem(
                "item_id=? AND item_type=? AND store_type=?",
                new String[]{mItem.getId(), String.valueOf(ItemType.ITEM.id), String.valueOf(StoreType.RINGTONE.id)});
        if (libraryItem != null) {
            availableOffline = Utilities.FileUtils.checkFileExistence(libraryItem.getLocalStoredURL());
        }
        // Colours and the square size are computed before any view exists because setupViewsInner,
        // setRingtoneCoverImage and setupDialogHeight read them.
        setThemeColor();
        imageDimension = calculateDialogDimension();
        registerBroadcastReceiver();
        Utilities.DialogUtils.dismissDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ringtone_single_item_dialog, container, false);

        setupViewsInner(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view exists by now, so setupDialogHeight's getView() check passes and the layout
        // params can be applied.
        handleOnActivityCreated();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        if (dialog.getWindow() != null) {
            // A transparent window background leaves only container_layout's own background colour
            // visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        }
        return dialog;
    }

    /**
     * Does nothing without a cover URL. Otherwise it sizes the cover to imageDimension square,
     * loads a cached file from PlaylistImage if one exists, or else requests a cropped remote
     * image at that size with low-quality metadata.
     */
    private void setRingtoneCoverImage() {
        if (mCoverImage != null && !TextUtils.isEmpty(mItem.getCoverURL())) {
            UIUtils.isLandscape();

            ViewGroup.LayoutParams imageLayout = mCoverImage.getLayoutParams();
            imageLayout.width = imageDimension;
            imageLayout.height = imageDimension;

            File imgFile = PlaylistImage.getInstance().getImagePath(mItem.getImageURL());
            if (imgFile != null)
                Redemption.getInstance().getPicassoClient().load(imgFile).into(mCoverImage);
            else {
                // The cropper format takes width, height and the source URL, in that order; both
                // sides use imageDimension, so the image is square.
                String newURL = String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL, imageDimension, imageDimension, mItem.getCoverURL());
                newURL = Utilities.appendImageMetaData(newURL, ImageQuality.LOW);

                Redemption.getInstance().getPicassoClient().load(newURL).into(mCoverImage);
            }
        }
    }

    /**
     * Background, accent and text colours follow storeType; the placeholder colour is fetched
     * without a store type.
     */
    private void setThemeColor() {
        backgroundColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.BACKGROUND_COLOR_A0, storeType);
        accentColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, storeType);
        accentColorA30 = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A30, storeType);
        defaultColorA70 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A70, storeType);
        defaultColorA87 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A87, storeType);
        placeHolderColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.PLACEHOLDER);
    }

    /**
     * Binds the views and applies the colours. The sample thumbnail is loaded through a circular
     * transformation, with a circular placeholder made from the ringtone placeholder colour, from
     * a cached file or a very-low-quality cropped URL.
     */
    private void setupViewsInner(View rowView) {
        LinearLayout container_layout = rowView.findViewById(R.id.container_layout);
        container_layout.setBackgroundColor(backgroundColor);

        mCoverImage = rowView.findViewById(R.id.ringtone_cover);
        mCoverImage.setBackgroundColor(placeHolderColor);
        mItemName = rowView.findViewById(R.id.title);
        mItemName.setTextColor(defaultColorA87);
        mGroupName = rowView.findViewById(R.id.subtitle);
        mGroupName.setTextColor(defaultColorA70);
        mPrice = rowView.findViewById(R.id.price);
        mPrice.setTextColor(accentColor);
        mSampleButton = rowView.findViewById(R.id.circular_thumb);

        File imgFile = PlaylistImage.getInstance().getImagePath(mItem.getImageURL());
        int circularThumbWidth = this.getResources().getDimensionPixelSize(R.dimen.circular_image_size);
        // The placeholder is the ringtone placeholder colour passed through the same circular
        // transformation, sized to circular_image_size, so it matches the loaded image.
        BitmapDrawable holderDrawable = new BitmapDrawable(getResources(), new CircularTransformation(circularThumbWidth).transform(Redemption.getInstance().getColorLoader().getColorID(ColorType.PLACEHOLDER, StoreType.RINGTONE)));

        if (imgFile != null)
            Redemption.getInstance().getPicassoClient().load(imgFile).placeholder(holderDrawable).transform(new CircularTransformation(circularThumbWidth)).into(mSampleButton);
        else {
            String newURL = String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL, circularThumbWidth, circularThumbWidth, mItem.getCoverURL());
            newURL = Utilities.appendImageMetaData(newURL, ImageQuality.VERY_VERY_LOW);
            Redemption.getInstance().getPicassoClient().load(newURL).placeholder(holderDrawable).transform(new CircularTransformation(circularThumbWidth)).into(mSampleButton);
        }

        // The play icon and click listener are attached only when a local file exists or the
        // device is online; otherwise tapping the thumbnail does nothing.
        if (availableOffline || Utilities.isConnected(activity)) {
            mSampleButton.setSecondImageResource(R.drawable.ic_play);
            mSampleButton.setOnClickListener(this);
        }

        mBuyButton = rowView.findViewById(R.id.action_button);
        mBuyButton.setOutlineColor(accentColorA30);

        TextView tvPercentage = rowView.findViewById(R.id.download_percentage);
        // Attaching the percent view lets the button show download progress in that text.
        mBuyButton.attachPercentView(tvPercentage);
        mBuyButton.setOnClickListener(this);
        UIUtils.setButtonBackground(mBuyButton, ColorType.ACCENT_COLOR_A0, storeType, false, 0);

    }

    private void handleOnActivityCreated() {
        setRingtoneInfo(mItem);
        setupDialogHeight();
    }

    /**
     * After rotation the square size is recomputed, then the cover and the dialog width are
     * resized to it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        imageDimension = calculateDialogDimension();
        setRingtoneCoverImage();
        setupDialogHeight();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterRefreshBroadcastReceiver();
    }

    /**
     * A null item or id hides the action button and leaves the other fields as inflated. Otherwise
     * it shows title and length, hides the price, syncs the button with the current download
     * status and loads the cover.
     */
    private void setRingtoneInfo(RingtoneItem item) {
        if (item == null || item.getId() == null) {
            mBuyButton.setVisibility(View.GONE);
            return;
        }

        if (!TextUtils.isEmpty(item.getTitle()))
            mItemName.setText(item.getTitle());

        // The first pattern is for lengths shown as two fields and the second for lengths that
        // need three fields.
        mGroupName.setText(Utilities.getFormattedLength(item.getLength(), "%02d:%02d", "%02d:%02d:%02d"));

        mPrice.setVisibility(View.GONE);

        mItem.setDownloadStatus(SamDownloadManager.getInstance().getItemDownloadStatus(mItem));
        UIUtils.syncButtonStatus(mBuyButton, mItem, ItemType.ITEM, StreamLayoutType.UNSET);
        setRingtoneCoverImage();
    }

    /**
     * set the dialog height
     */
    private void setupDialogHeight() {

        // Does nothing until the fragment has a view.
        if (getView() == null)
            return;

        ViewGroup.LayoutParams lp;
        // When the view already has layout params, only the width changes and the height stays as
        // laid out.
        if (getView().getLayoutParams() != null) {
            lp = getView().getLayoutParams();
            lp.width = imageDimension;
        } else {
            int dialogInfoHeight = getResources().getDimensionPixelSize(R.dimen.album_card_height);
            int dialogBandHeight = getResources().getDimensionPixelSize(R.dimen.dialog_scrollable_height);

            // The height is the square image plus the info and band heights, e.g. 720 + 200 + 100
            // = 1020.
            int dialog_height = imageDimension + dialogInfoHeight + dialogBandHeight;

            lp = new ViewGroup.LayoutParams(imageDimension, dialog_height);
        }

        getView().setLayoutParams(lp);
    }

    /**
     * A sample URL that is already resolved and not a ".mp3.temp" path is toggled right away.
     * Otherwise main playback is paused, its position is saved, a spinner is shown and a worker
     * thread resolves the source.
     */
    private void playStopSample() {
        if (!TextUtils.isEmpty(mSampleURL) && !mSampleURL.contains(".mp3.temp")) {
            MediaPlayerUtils.getInstance(activity, mSampleButton, new int[]{R.drawable.ic_play, R.drawable.ic_stop}).playStopUri(mItem, mSampleURL, mFilePath, MusicItemType.SAMPLE);
            return;
        }
        if (MusicPlaybackService.sMusicService != null && MusicPlaybackService.sMusicService.getMediaPlayer() != null && MusicPlaybackService.sMusicService.getMediaPlayer().isPlaying()) {
            long currentPosition = MusicPlaybackService.sMusicService.getMediaPlayer().getTimeOffset();
            // The main player's position is stored under "extra_current_progress" before pausing
            // it.
            SamPreferencesManager.getInstance().setLongForKey("extra_current_progress", currentPosition, true);
            MediaPlayerUtils.getInstance().pauseWithUiReflection(activity);
        }
        MediaPlayerUtils.getInstance(activity, mSampleButton, new int[0]).showIndeterminateProgress();

        customThread = new CustomThread() {
            boolean isLocalFileReady = false;

            @Override
            protected void doInBackground() {
                // Sleeps in 100 ms steps until the main player stops playing, so the sample does
                // not start over audio that is still playing.
                while (MusicPlaybackService.sMusicService != null && MusicPlaybackService.sMusicService.getMediaPlayer() != null && MusicPlaybackService.sMusicService.getMediaPlayer().isPlaying()) {
                    SystemClock.sleep(100);
                }
                // The local copy is used only when the library record says DOWNLOADED and the file
                // exists on disk; otherwise a remote sample link is built.
                if (libraryItem != null && libraryItem.getDownloadStatus() == DownloadStatus.DOWNLOADED) {
                    isLocalFileReady = Utilities.FileUtils.checkFileExistence(libraryItem.getLocalStoredURL());
                }

                if (isLocalFileReady) {
                    mSampleURL = libraryItem.getLocalStoredURL();
                } else {
                    mSampleURL = Utilities.constructSampleLink(mItem);
                }
            }

            @Override
            protected void onPostExecute() {
                // For a local file the encryption fields are cleared and the sample length is set
                // to the full length, so the whole downloaded file plays as the sample.
                if (isLocalFileReady) {
                    mFilePath = libraryItem.getLocalStoredURL();
                    mItem.setEncryptionKey("");
                    mItem.setEncryptionIV("");
                    mItem.setEncryptionUUID("");
                    mItem.setSampleLength(Long.parseLong(mItem.getLength()));
                } else {
                    // Remote samples get a path derived from the title joined with the id.
                    mFilePath = Utilities.getSampleFilePath(mItem.getTitle() + mItem.getId());
                }

                // If the dialog was dismissed while the source was being resolved, playback is
                // skipped.
                if (!dismissed)
                    MediaPlayerUtils.getInstance(activity, mSampleButton, new int[]{R.drawable.ic_play, R.drawable.ic_stop}).playStopUri(mItem, mSampleURL, mFilePath, MusicItemType.SAMPLE);
            }
        };
        customThread.start();
    }

    private void registerBroadcastReceiver() {
        AppBroadcastManager.getInstance().registerBroadcastReceiver(mForceRefreshBroadcastReceiver);
    }

    private void unregisterRefreshBroadcastReceiver() {
        AppBroadcastManager.getInstance().unregisterBroadcastReceiver(mForceRefreshBroadcastReceiver);
    }

    @Override
    public void onClick(View view) {
        // The record is read again on every click, so a purchase or download finished since the
        // dialog opened is taken into account.
        libraryItem = StoreDao.getInstance().getLibraryItem(
                "item_id=? AND item_type=? AND store_type=?",
                new String[]{mItem.getId(), String.valueOf(ItemType.ITEM.id), String.valueOf(StoreType.RINGTONE.id)});
        int id = view.getId();
        if (id == R.id.action_button) {
            // A running download is cancelled. An item not in the library goes to the IAP manager.
            // An item in the library with its file present opens the options menu. An item in the
            // library without its file is reset to NORMAL, saved and reloaded into the download
            // map, then goes to the IAP manager like a new item.
            if (Utilities.isRunningStatus(libraryItem, mItem, ItemType.ITEM)) {
                SamDownloadManager.getInstance().cancelItemDownload(mItem);
            } else {
                if (libraryItem == null) {
                    Redemption.getInstance().getIAPManager().setButtonAction(mItem, ItemType.ITEM, mBuyButton, activity, true, null);
                } else {
                    if (Utilities.FileUtils.checkFileExistence(libraryItem.getLocalStoredURL())) {
                        ItemOptionHelper itemOptionHelper = ItemOptionHelper.getInstance(activity);
                        itemOptionHelper.setLibraryItem(libraryItem)
                                .setBaseItem(mItem)
                                .setHeaderType(0)
                                .setTitle(R.string.more_options)
                                .addItemOption(20)
                                .addItemOption(21)
                                .addItemOption(22)
                                .addItemOption(23)
                        ;

                        // One extra option is added depending on whether the dialog came from the
                        // library group or the recently-played group; any other group id adds
                        // none.
                        if (!TextUtils.isEmpty(itemGroupId)) {
                            if (itemGroupId.equals(getString(R.string.library_ringtone_id)))
                                itemOptionHelper.addItemOption(29);
                            else if (itemGroupId.equals(getString(R.string.recently_played_ringtone_id)))
                                itemOptionHelper.addItemOption(27);
                        }
                        itemOptionHelper.show();
                    } else {
                        libraryItem.setDownloadStatus(DownloadStatus.NORMAL);
                        StoreDao.getInstance().updateLibraryItem(libraryItem);
                        SamDownloadManager.getInstance().initLibraryItemsMap();
                        Redemption.getInstance().getIAPManager().setButtonAction(mItem, ItemType.ITEM, mBuyButton, activity, true, null);
                    }
                }
            }
        } else if (id == R.id.circular_thumb) {
            // Playback is allowed offline when a local file exists, or when a sample is already
            // playing or paused, so it can still be stopped without a network connection.
            boolean streamRunning = MusicPlaybackService.sMusicService != null && MusicPlaybackService.isPlayingOrPausedSampleItem();
            boolean isOnline = Utilities.isConnected(activity);
            if (availableOffline || isOnline || streamRunning) {
                // A history entry is recorded on every tap, before the sample is toggled.
                HistoryDao.getInstance().addHistoryItem(new HistoryItem(mItem, MediaType.RINGTONE, 2));
                playStopSample();
            } else {
                UIUtils.showToast(Redemption.getInstance(), R.string.no_network_connection_toast);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The flag is set first so the worker thread's onPostExecute sees it. The thread is then
        // cancelled, and a running sample is stopped by toggling it once more.
        dismissed = true;
        if (customThread != null) {
            customThread.cancel();
        }
        if (MediaPlayerUtils.getInstance().isRunning(mSampleURL)) {
            MediaPlayerUtils.getInstance(activity, mSampleButton, new int[0]).playStopUri(mItem, mSampleURL, mFilePath, MusicItemType.SAMPLE);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen stops this sample in the same way as dismissing the dialog.
        if (MediaPlayerUtils.getInstance().isRunning(mSampleURL)) {
            MediaPlayerUtils.getInstance(activity, mSampleButton, new int[0]).playStopUri(mItem, mSampleURL, mFilePath, MusicItemType.SAMPLE);
        }
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    /**
     * Fetches the item's details by id, reads the "r" object with Jackson as a BaseItem, casts it
     * to RingtoneItem and replaces mItem. Any exception is printed and ignored, and the refresh
     * broadcast is sent either way.
     */
    private class RingtoneDetailRequest extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {

            // With no id nothing is fetched, but onPostExecute still broadcasts the refresh.
            if (params.length < 1)
                return null;

            try {

                String url = String.format(SamConstants.ServicesConstants.ITEM_INFO_URL, String.valueOf(params[0]), ItemType.ITEM);
                url = String.format(url, params[0]);

                final String response = Utilities.HTTPUtils.callExternalURL(url, Utilities.HTTPUtils.generateDeviceInfoHeaders(getContext()));

                JSONObject responseObj = new JSONObject(response);
                JSONObject mJSONObject = responseObj.getJSONObject("r");
                ObjectMapper mObjectMapper = new ObjectMapper();
                mItem = (RingtoneItem) mObjectMapper.readValue(mJSONObject.toString(), new TypeReference<BaseItem>() {
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Sent whether or not the request succeeded, so the receiver re-syncs the button and
            // price with whatever mItem now holds.
            AppBroadcastManager.getInstance().sendBroadcast("refresh_action");
        }
    }

    // callback methods that are not used here, so they are left empty

    @Override
    public void onActionClick(View view) {
    }

    @Override
    public void onHeaderMoreClick(ItemsGroup itemsGroup) {
    }

    @Override
    public void onItemClick(ItemsGroup itemsGroup, int sectionNumber, boolean isPlay, String extra) {
    }

    @Override
    public void onItemLongClick(ItemsGroup itemsGroup, int sectionNumber) {
    }
}
