package com.samsung.srjo.redemption.fragments;

import android.Manifest;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.interfaces.PlayListInteractionCallBack;
import com.samsung.srjo.redemption.interfaces.PlaylistDialogCallBack;
import com.samsung.srjo.redemption.interfaces.PlaylistImageViewCallBack;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.utilities.DialogHelper;
import com.samsung.srjo.redemption.utilities.PermissionsManager;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.redemption.wrappers.MenuItemViewHolder;
import com.samsung.srjo.redemption.wrappers.PlayerImageViewHolder;
import com.samsung.srjo.redemption.wrappers.PlayerRelativeViewHolder;
import com.samsung.srjo.redemption.wrappers.PlaylistControllerViewHolder;

public class MusicPlayerFragment extends MusicPlayerFragmentBase implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, View.OnClickListener, com.google.android.a.a.a_2.a_3, PlayListInteractionCallBack, PlaylistDialogCallBack, PlaylistImageViewCallBack {

    /**
     * Zero until one of the apply*Layout methods has run. Each of them overwrites it.
     */
    private int mCircularImageSize = 0;

    private View mContentView;

    /**
     * Only read by the phone portrait and phone landscape layouts.
     */
    private boolean smallDevice;

    private PlayerImageViewHolder playerImageViewHolder;
    private PlayerRelativeViewHolder relativeViewHolder;
    private PlaylistControllerViewHolder playlistControllerHolder;
    private MenuItemViewHolder menuItemHolder;

    @Override
    public void onStartDownloadProcess(final BaseItem baseItem, final boolean isSingleItem) {
        // The download starts at once only when write storage access is already granted. Otherwise
        // it waits for the permission callback with the same item and flag.
        if (PermissionsManager.isGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            startOfflineDownload(baseItem, isSingleItem);
        } else {

            PermissionsManager.requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    new PermissionsManager.PermissionsCallback() {
                        @Override
                        public void OnRequestPermissionResult(boolean granted) {
                            // A denial with no rationale to show means the system will not ask
                            // again, so the settings dialog is shown instead.
                            if (granted) {
                                startOfflineDownload(baseItem, isSingleItem);
                            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                //User do not want to ask again! display settings page.
                                DialogHelper.getInstance(activity).setDialogType(7).show();
                            } else {
                                // When the user merely declined, no dialog appears. Only the
                                // offline button's rounded progress view is animated with false.
                                animateRoundedProgressView(false, menuItemHolder.downloadOffline, R.id.listen_offline);
                            }
                        }
                    });
        }
    }


    /**
     * Picks one of four layouts from orientation and tablet state. Each one rebuilds the params of
     * every row and recomputes mCircularImageSize, so it can be called again after a configuration
     * change.
     */
    private void applyLayout() {
        if (UIUtils.isLandscape()) {
            if (UIUtils.isTablet()) {
                applyTabletLandscapeLayout();
            } else {
                applyLandscapeLayout();
            }
        } else {
            if (UIUtils.isTablet()) {
                applyTabletPortraitLayout();
            } else {
                applyPortraitLayout();
            }
        }
        // new Handler() binds to the calling thread's Looper, so applyLayout must run on a thread
        // that has one, normally the main thread.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {

                // The fragment can be detached or its view dropped within the 400 ms delay. Both
                // checks keep the invalidate off a view that is no longer shown.
                if (mContentView != null && MusicPlayerFragment.this.isAdded()) {
                    mContentView.invalidate();
                }
            }
        }, 400);
    }

    private void applyPortraitLayout() {

        int separatorHeight = getResources().getDimensionPixelSize(R.dimen.general_1_dp);
        int generalMargin = getResources().getDimensionPixelSize(R.dimen.general_24_dp);
        int doubleGeneralMargin = generalMargin * 2;
        int fabSize = UIUtils.convertDpToPixel(getResources(), 64f);
        int availableHeight;

        mCircularImageSize = UIUtils.getScreenWidth(activity) - doubleGeneralMargin;

        // A small device shrinks the image by the 64 dp FAB size. availableHeight is computed
        // afterwards, so the freed height goes to the rows below.
        if (smallDevice) {
            mCircularImageSize -= fabSize;
        }

        // Space left for the rows below the square image: screen height minus status bar, minus
        // the image, minus one margin above and one below it. For example, with a 1920 px screen,
        // a 72 px status bar, 1080 px width and a 72 px margin, the image is 1080 - 144 = 936 and
        // this is 1920 - 72 - 936 - 144 = 768.
        availableHeight = (UIUtils.getScreenHeight(getContext()) - UIUtils.getStatusBarHeight(getContext())) - mCircularImageSize - generalMargin - generalMargin;

        //Set size to the image.
        ViewGroup.LayoutParams imageParams = playerImageViewHolder.circularImage.getLayoutParams();
        imageParams.height = mCircularImageSize;
        imageParams.width = mCircularImageSize;
        playerImageViewHolder.circularImage.setLayoutParams(imageParams);

        ViewGroup.LayoutParams imageBgParams = playerImageViewHolder.circularImageBackground.getLayoutParams();
        imageBgParams.height = mCircularImageSize;
        imageBgParams.width = mCircularImageSize;
        playerImageViewHolder.circularImageBackground.setLayoutParams(imageBgParams);

        RelativeLayout.LayoutParams lp;
        // The rows are chained bottom-up. The controller is pinned to the parent bottom and each
        // following view sits ABOVE the previous one's id. Renaming or reordering an anchor breaks
        // the stack, and the views need ids for getId() to work as an anchor.
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.ALIGN_PARENT_START);
        lp.addRule(RelativeLayout.ALIGN_PARENT_END);
        lp.setMargins(generalMargin, generalMargin, generalMargin, 0);
        relativeViewHolder.playerControllerContainer.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, separatorHeight);
        lp.addRule(RelativeLayout.ABOVE, relativeViewHolder.playerControllerContainer.getId());
        lp.addRule(RelativeLayout.ALIGN_PARENT_START);
        lp.addRule(RelativeLayout.ALIGN_PARENT_END);
        lp.setMargins(generalMargin, 0, generalMargin, 0);
        relativeViewHolder.separator2.setLayoutParams(lp);

        // 30% of the leftover height for the file controller and 20% for the titles (144). The int
        // cast truncates: 768 gives 230 and 153.
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (availableHeight * 0.3));
        lp.addRule(RelativeLayout.ABOVE, relativeViewHolder.separator2.getId());
        lp.addRule(RelativeLayout.ALIGN_PARENT_START);
        lp.addRule(RelativeLayout.ALIGN_PARENT_END);
        lp.setMargins(generalMargin, 0, generalMargin, 0);
        relativeViewHolder.fileControllerContainer.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, separatorHeight);
        lp.addRule(RelativeLayout.ABOVE, relativeViewHolder.fileControllerContainer.getId());
        lp.addRule(RelativeLayout.ALIGN_PARENT_START);
        lp.addRule(RelativeLayout.ALIGN_PARENT_END);
        lp.setMargins(generalMargin, 0, generalMargin, 0);
        relativeViewHolder.separator1.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (availableHeight * 0.2));
        lp.addRule(RelativeLayout.ABOVE, relativeViewHolder.separator1.getId());
        lp.addRule(RelativeLayout.ALIGN_PARENT_START);
        lp.addRule(RelativeLayout.ALIGN_PARENT_END);
        lp.setMargins(generalMargin, 0, generalMargin, 0);
        relativeViewHolder.playerTitlesContainer.setLayoutParams(lp);


        RelativeLayout.LayoutParams props = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        props.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        props.addRule(RelativeLayout.ALIGN_PARENT_START);
        props.addRule(RelativeLayout.ALIGN_PARENT_END);
        props.setMargins(generalMargin, generalMargin, generalMargin, generalMargin);
        relativeViewHolder.imageContainer.setLayoutParams(props);

        props = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, doubleGeneralMargin);
        props.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        props.addRule(RelativeLayout.ALIGN_PARENT_START);
        props.addRule(RelativeLayout.ALIGN_PARENT_END);
        props.addRule(RelativeLayout.ABOVE, relativeViewHolder.playerControllerContainer.getId());
        relativeViewHolder.playlistContainer.setLayoutParams(props);

        // Portrait hides separator3 and landscape shows it. Each layout sets the visibility
        // explicitly because applyLayout may run again after a rotation.
        relativeViewHolder.separator3.setVisibility(View.GONE);

        // relativeLayout's parent must be a LinearLayout, since these params are a LinearLayout
        // type. Portrait resets it to MATCH_PARENT, undoing the fixed height the landscape methods
        // set in place.
        relativeViewHolder.relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));


        // Matches the start and end margins given to the rows above. It is not reduced by the FAB
        // size even on a small device.
        int targetWidth = UIUtils.getScreenWidth(getContext()) - doubleGeneralMargin;
        playlistControllerHolder.calculateControllerWidth(targetWidth);
    }

    private void applyTabletPortraitLayout() {
        int separatorHeight = getResources().getDimensionPixelSize(R.dimen.general_1_dp);
        int generalMargin = getResources().getDimensionPixelSize(R.dimen.general_24_dp);
        int doubleGeneralMargin = generalMargin * 2;
        int quadMargin = doubleGeneralMargin * 2;
        int availableHeight;

        // Tablet portrait image: screen width minus two quadMargins, that is eight margins. With
        // 1600 px width and a 48 px margin, that is 1600 - 384 = 1216.
        mCircularImageSize = UIUtils.getScreenWidth(activity);
        mCircularImageSize -= (quadMargin * 2);

        // Only two margins are taken off here, not the four used in phone portrait.
        availableHeight = (UIUtils.getScreenHeight(getContext()) - UIUtils.getStatusBarHeight(getContext())) - mCircularImageSize - doubleGeneralMargin;


        //Set size to the image.
        ViewGroup.LayoutParams imageParams = playerImageViewHolder.circularImage.getLayoutParams();
        imageParams.height = mCircularImageSize;
        imageParams.width = mCircularImageSize;
        playerImageViewHolder.circularImage.setLayoutParams(imageParams);

        ViewGroup.LayoutParams imageBgParams = playerImageViewHolder.circularImageBackground.getLayoutParams();
        imageBgParams.height = mCircularImageSize;
        imageBgParams.width = mCircularImageSize;
        playerImageViewHolder.circularImageBackground.setLayoutParams(imageBgParams);

        RelativeLayout.LayoutParams lp;
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.ALIGN_PARENT_START);
        lp.addRule(RelativeLayout.ALIGN_PARENT_END);
        lp.setMargins(quadMargin, doubleGeneralMargin, quadMargin, generalMargin);
        relativeViewHolder.playerControllerContainer.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, separatorHeight);
        lp.addRule(RelativeLayout.ABOVE, relativeViewHolder.playerControllerContainer.getId());
        lp.addRule(RelativeLayout.ALIGN_PARENT_START);
        lp.addRule(RelativeLayout.ALIGN_PARENT_END);
        lp.setMargins(quadMargin, 0, quadMargin, 0);
        relativeViewHolder.separator2.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (availableHeight * 0.3));
        lp.addRule(RelativeLayout.ABOVE, relativeViewHolder.separator2.getId());
        lp.addRule(RelativeLayout.ALIGN_PARENT_START);
        lp.addRule(RelativeLayout.ALIGN_PARENT_END);
        lp.setMargins(quadMargin, 0, quadMargin, 0);
        relativeViewHolder.fileControllerContainer.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, separatorHeight);
        lp.addRule(RelativeLayout.ABOVE, relativeViewHolder.fileControllerContainer.getId());
        lp.addRule(RelativeLayout.ALIGN_PARENT_START);
        lp.addRule(RelativeLayout.ALIGN_PARENT_END);
        lp.setMargins(quadMargin, 0, quadMargin, 0);
        relativeViewHolder.separator1.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (availableHeight * 0.2));
        lp.addRule(RelativeLayout.ABOVE, relativeViewHolder.separator1.getId());
        lp.addRule(RelativeLayout.ALIGN_PARENT_START);
        lp.addRule(RelativeLayout.ALIGN_PARENT_END);
        lp.setMargins(quadMargin, 0, quadMargin, 0);
        relativeViewHolder.playerTitlesContainer.setLayoutParams(lp);


        RelativeLayout.LayoutParams props = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        props.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        props.addRule(RelativeLayout.ALIGN_PARENT_START);
        props.addRule(RelativeLayout.ALIGN_PARENT_END);
        props.setMargins(quadMargin, generalMargin, quadMargin, generalMargin);
        relativeViewHolder.imageContainer.setLayoutParams(props);

        props = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        props.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        props.addRule(RelativeLayout.ALIGN_PARENT_START);
        props.addRule(RelativeLayout.ALIGN_PARENT_END);
        props.addRule(RelativeLayout.ABOVE, relativeViewHolder.playerControllerContainer.getId());
        relativeViewHolder.playlistContainer.setLayoutParams(props);

        relativeViewHolder.separator3.setVisibility(View.GONE);

        relativeViewHolder.relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));


        // Matches the quadMargin start and end margins used by every row in tablet portrait.
        int targetWidth = UIUtils.getScreenWidth(getContext()) - quadMargin - (quadMargin);
        playlistControllerHolder.calculateControllerWidth(targetWidth);
    }


    private void applyLandscapeLayout() {
        int separatorHeight = getResources().getDimensionPixelSize(R.dimen.general_1_dp);
        int generalMargin = getResources().getDimensionPixelSize(R.dimen.general_24_dp);
        int doubleGeneralMargin = generalMargin * 2;
        int topMargin = generalMargin;
        int bottomMargin = 0;
        int availableHeight;
        int physicalScreenHeight;

        availableHeight = UIUtils.getScreenHeight(getContext()) - UIUtils.getStatusBarHeight(getContext());

        physicalScreenHeight = UIUtils.getScreenHeight(getContext());

        // Phone landscape: the image is the available height minus two margins. A small device
        // loses two more margins and doubles the top margin, so image plus margins still equals
        // availableHeight. With avail 1008 and margin 72: 864 normally, 720 on a small device.
        mCircularImageSize = availableHeight - doubleGeneralMargin;

        if (smallDevice) {
            mCircularImageSize -= (doubleGeneralMargin);
            topMargin = generalMargin + generalMargin;
            bottomMargin = generalMargin;
        }

        //Set size to the image.
        ViewGroup.LayoutParams imageParams = playerImageViewHolder.circularImage.getLayoutParams();
        imageParams.height = mCircularImageSize;
        imageParams.width = mCircularImageSize;
        playerImageViewHolder.circularImage.setLayoutParams(imageParams);

        ViewGroup.LayoutParams imageBgParams = playerImageViewHolder.circularImageBackground.getLayoutParams();
        imageBgParams.height = mCircularImageSize;
        imageBgParams.width = mCircularImageSize;
        playerImageViewHolder.circularImageBackground.setLayoutParams(imageBgParams);

        RelativeLayout.LayoutParams lp;
        // The image container is a square of the image size, pinned to the start, with the margins
        // that keep image plus margins equal to availableHeight.
        lp = new RelativeLayout.LayoutParams(mCircularImageSize, mCircularImageSize);
        lp.addRule(RelativeLayout.ALIGN_PARENT_START);
        lp.setMargins(generalMargin, topMargin, generalMargin, topMargin);
        relativeViewHolder.imageContainer.setLayoutParams(lp);

        // A vertical separator, one separator height wide, between the image and the right-hand
        // column that every later row is END_OF.
        lp = new RelativeLayout.LayoutParams(separatorHeight, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.END_OF, relativeViewHolder.imageContainer.getId());
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.topMargin = generalMargin;
        lp.bottomMargin = generalMargin;
        lp.setMarginEnd(generalMargin);
        lp.setMarginStart(0);

        relativeViewHolder.separator1.setLayoutParams(lp);


        lp = new RelativeLayout.LayoutParams(physicalScreenHeight, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.END_OF, relativeViewHolder.separator1.getId());
        lp.topMargin = 0;
        lp.bottomMargin = bottomMargin;
        lp.setMarginEnd(generalMargin);
        lp.setMarginStart(0);

        relativeViewHolder.playerControllerContainer.setLayoutParams(lp);

        // Landscape row heights follow the image size rather than the screen: 24% for titles and
        // 34% for the file controller. An 864 px image gives 207 and 293.
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (mCircularImageSize * 0.24));
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_END);
        lp.addRule(RelativeLayout.END_OF, relativeViewHolder.separator1.getId());
        lp.topMargin = generalMargin;
        lp.bottomMargin = 0;
        lp.setMarginEnd(generalMargin);
        lp.setMarginStart(0);

        relativeViewHolder.playerTitlesContainer.setLayoutParams(lp);

        relativeViewHolder.separator3.setVisibility(View.VISIBLE);
        lp = new RelativeLayout.LayoutParams(physicalScreenHeight, separatorHeight);
        lp.addRule(RelativeLayout.BELOW, relativeViewHolder.playerTitlesContainer.getId());
        lp.addRule(RelativeLayout.END_OF, relativeViewHolder.separator1.getId());
        lp.topMargin = 0;
        lp.bottomMargin = 0;
        lp.setMarginEnd(generalMargin);
        lp.setMarginStart(0);

        relativeViewHolder.separator3.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(physicalScreenHeight, (int) (mCircularImageSize * 0.34));
        lp.addRule(RelativeLayout.BELOW, relativeViewHolder.separator3.getId());
        lp.addRule(RelativeLayout.END_OF, relativeViewHolder.separator1.getId());
        lp.topMargin = 0;
        lp.bottomMargin = 0;
        lp.setMarginEnd(generalMargin);
        lp.setMarginStart(0);

        relativeViewHolder.fileControllerContainer.setLayoutParams(lp);


        lp = new RelativeLayout.LayoutParams(physicalScreenHeight, separatorHeight);
        lp.addRule(RelativeLayout.BELOW, relativeViewHolder.fileControllerContainer.getId());
        lp.addRule(RelativeLayout.END_OF, relativeViewHolder.separator1.getId());
        lp.topMargin = 0;
        lp.bottomMargin = 0;
        lp.setMarginEnd(generalMargin);
        lp.setMarginStart(0);

        relativeViewHolder.separator2.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, availableHeight);
        relativeViewHolder.playlistContainer.setLayoutParams(lp);
        relativeViewHolder.relativeLayout.getLayoutParams().height = availableHeight;

        // In view modes 1 and 3 the container is shortened by peek_player_height. Otherwise it
        // takes all of availableHeight. The same rule is repeated in the tablet landscape method.
        if (mPlaylistFragment != null && (mPlaylistFragment.getViewMode() == 3 || mPlaylistFragment.getViewMode() == 1)) {
            relativeViewHolder.relativeLayout.getLayoutParams().height = availableHeight - getResources().getDimensionPixelSize(R.dimen.peek_player_height);
        } else {
            relativeViewHolder.relativeLayout.getLayoutParams().height = availableHeight;
        }


        // Width to the right of the image: screen width minus the image, its start and end
        // margins, the separator end margin and the controller end margin. With 1920 wide, image
        // 864 and margin 72: 1920 - 864 - 288 = 768.
        int targetWidth = UIUtils.getScreenWidth(getContext()) - mCircularImageSize - doubleGeneralMargin - (doubleGeneralMargin);
        playlistControllerHolder.calculateControllerWidth(targetWidth);
    }

    private void applyTabletLandscapeLayout() {
        int separatorHeight = getResources().getDimensionPixelSize(R.dimen.general_1_dp);
        int generalMargin = getResources().getDimensionPixelSize(R.dimen.general_24_dp);
        int doubleGeneralMargin = generalMargin * 2;
        int topMargin;
        int bottomMargin;
        int availableHeight;
        int physicalScreenHeight;

        availableHeight = UIUtils.getScreenHeight(getContext()) - UIUtils.getStatusBarHeight(getContext());

        physicalScreenHeight = UIUtils.getScreenHeight(getContext());

        // In every landscape branch the square image plus its top and bottom margins fills
        // availableHeight exactly. Here it is avail - 6 margins with 3 margins above and below.
        // With avail 1152 and margin 48: image 864, margins 144, and 144 + 864 + 144 = 1152.
        // Change the size and the margins together.
        mCircularImageSize = availableHeight - doubleGeneralMargin;


        if (UIUtils.isTablet()) {
            mCircularImageSize -= (doubleGeneralMargin * 2);
            // Three margins above and below, matching the six taken off the image.
            topMargin = bottomMargin = generalMargin + doubleGeneralMargin;
        } else {
            topMargin = bottomMargin = generalMargin;
        }


        //Set size to the image.
        ViewGroup.LayoutParams imageParams = playerImageViewHolder.circularImage.getLayoutParams();
        imageParams.height = mCircularImageSize;
        imageParams.width = mCircularImageSize;
        playerImageViewHolder.circularImage.setLayoutParams(imageParams);

        ViewGroup.LayoutParams imageBgParams = playerImageViewHolder.circularImageBackground.getLayoutParams();
        imageBgParams.height = mCircularImageSize;
        imageBgParams.width = mCircularImageSize;
        playerImageViewHolder.circularImageBackground.setLayoutParams(imageBgParams);

        RelativeLayout.LayoutParams lp;
        lp = new RelativeLayout.LayoutParams(mCircularImageSize, mCircularImageSize);
        lp.addRule(RelativeLayout.ALIGN_PARENT_START);
        lp.setMargins(generalMargin, topMargin, generalMargin, topMargin);
        relativeViewHolder.imageContainer.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(separatorHeight, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.END_OF, relativeViewHolder.imageContainer.getId());
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.setMarginStart(0);
        lp.setMarginEnd(generalMargin);
        lp.topMargin = topMargin;
        lp.bottomMargin = bottomMargin;
        relativeViewHolder.separator1.setLayoutParams(lp);


        // Tablet landscape anchors everything on the file controller, which is centered.
        // separator3 and the titles hang above it, and separator2 and the player controller sit
        // below it.
        lp = new RelativeLayout.LayoutParams(physicalScreenHeight, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, relativeViewHolder.separator3.getId());
        lp.addRule(RelativeLayout.END_OF, relativeViewHolder.separator1.getId());
        lp.topMargin = doubleGeneralMargin;
        lp.bottomMargin = doubleGeneralMargin;

        relativeViewHolder.fileControllerContainer.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(physicalScreenHeight, separatorHeight);
        lp.addRule(RelativeLayout.BELOW, relativeViewHolder.fileControllerContainer.getId());
        lp.addRule(RelativeLayout.END_OF, relativeViewHolder.separator1.getId());
        lp.setMarginEnd(generalMargin);
        lp.bottomMargin = doubleGeneralMargin;
        relativeViewHolder.separator2.setLayoutParams(lp);

        relativeViewHolder.separator3.setVisibility(View.VISIBLE);
        lp = new RelativeLayout.LayoutParams(physicalScreenHeight, separatorHeight);
        lp.addRule(RelativeLayout.ABOVE, relativeViewHolder.fileControllerContainer.getId());
        lp.addRule(RelativeLayout.END_OF, relativeViewHolder.separator1.getId());
        lp.setMarginEnd(generalMargin);
        relativeViewHolder.separator3.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ABOVE, relativeViewHolder.separator3.getId());
        lp.addRule(RelativeLayout.END_OF, relativeViewHolder.separator1.getId());
        lp.bottomMargin = doubleGeneralMargin;
        lp.setMarginEnd(generalMargin);
        relativeViewHolder.playerTitlesContainer.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(physicalScreenHeight, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, relativeViewHolder.separator2.getId());
        lp.addRule(RelativeLayout.END_OF, relativeViewHolder.separator1.getId());
        lp.setMarginEnd(generalMargin);
        relativeViewHolder.playerControllerContainer.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, availableHeight);
        relativeViewHolder.playlistContainer.setLayoutParams(lp);

        if (mPlaylistFragment != null && (mPlaylistFragment.getViewMode() == 3 || mPlaylistFragment.getViewMode() == 1)) {
            relativeViewHolder.relativeLayout.getLayoutParams().height = availableHeight - getResources().getDimensionPixelSize(R.dimen.peek_player_height);
        } else {
            relativeViewHolder.relativeLayout.getLayoutParams().height = availableHeight;
        }


        int targetWidth = UIUtils.getScreenWidth(getContext()) - mCircularImageSize - doubleGeneralMargin - (doubleGeneralMargin);
        playlistControllerHolder.calculateControllerWidth(targetWidth);
    }



}
