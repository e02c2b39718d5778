/*
 * Hosts the app's main screens by choosing one content fragment from an integer id in the launch
 * extras, a base64 deep-link URL or a search intent, with a music player fragment in a bottom
 * sheet below it. Static helpers either swap fragments inside a running instance or start a new
 * one with the extras. onCreate parses the intent, onPostCreate installs the first fragment, and
 * onNewIntent sends later intents through the same replaceFragment(Bundle) path. Every
 * bottom-sheet state change goes through updateBottomSheetWithState, which defers it by 250 ms;
 * swipe-to-dismiss fades the playback volume, and dismissPlayer releases the playback service and
 * removes the player fragment.
 */
package com.samsung.srjo.redemption.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.NestedScrollView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.analytics.ActionDatabaseAccess;
import com.samsung.srjo.redemption.dao.PlaylistDao;
import com.samsung.srjo.redemption.dao.StoreDao;
import com.samsung.srjo.redemption.dao.SyncManager;
import com.samsung.srjo.redemption.dao.SyncObserver;
import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.ListenOfflineStatus;
import com.samsung.srjo.redemption.enums.NotificationType;
import com.samsung.srjo.redemption.fragments.BaseFragment;
import com.samsung.srjo.redemption.fragments.ComposerFragment;
import com.samsung.srjo.redemption.fragments.CuratorFragment;
import com.samsung.srjo.redemption.fragments.GroupFragment;
import com.samsung.srjo.redemption.fragments.HomeFragment;
import com.samsung.srjo.redemption.fragments.IssueFragment;
import com.samsung.srjo.redemption.fragments.LibraryItemFragment;
import com.samsung.srjo.redemption.fragments.LibraryTabsFragment;
import com.samsung.srjo.redemption.fragments.MoreFragment;
import com.samsung.srjo.redemption.fragments.MusicPlayerFragment;
import com.samsung.srjo.redemption.fragments.OfflineDownloadingFragment;
import com.samsung.srjo.redemption.fragments.PagesFragment;
import com.samsung.srjo.redemption.fragments.PlaylistFragment;
import com.samsung.srjo.redemption.fragments.RingtoneGroupBaseFragment;
import com.samsung.srjo.redemption.fragments.SearchTabsFragment;
import com.samsung.srjo.redemption.gcm.GcmHelper;
import com.samsung.srjo.redemption.iap.interfaces.FragmentsTransaction;
import com.samsung.srjo.redemption.interfaces.GenericActivityInterface;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.model.MagazineItem;
import com.samsung.srjo.redemption.model.MusicItem;
import com.samsung.srjo.redemption.model.NullItem;
import com.samsung.srjo.redemption.model.PlayingOptionsBuilder;
import com.samsung.srjo.redemption.model.RingtoneItem;
import com.samsung.srjo.redemption.services.MusicPlaybackService;
import com.samsung.srjo.redemption.themes.Utils;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.ContentPreviewManager;
import com.samsung.srjo.redemption.utilities.DialogHelper;
import com.samsung.srjo.redemption.utilities.FragmentsHelper;
import com.samsung.srjo.redemption.utilities.SamLogger;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.redemption.utilities.SamsungAccessoryConnector;
import com.samsung.srjo.redemption.utilities.SamsungAccountManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.SwipeDismissTouchListener;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.view.civ.MediaPlayerUtils;
import com.samsung.srjo.view.civ.OfflineDownloader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Will handle distribution as decision maker to what will be the final screen after
 * activity created.
 * Usage :
 * Intent intent = new Intent(getActivity(), HomeDistributorActivity.class);
 * intent.putExtra(HomeDistributorActivity.FRAGMENT_ID_EXTRA, HomeDistributorActivity.APP_HOME_FRAGMENT_ID);
 * startActivity(intent);
 */

public class HomeDistributorActivity extends BaseActivity implements FragmentsTransaction, GenericActivityInterface {

    private static final String TAG = "HomeDistributorActivity";
    /**
     * Key that names the screen in every extras bundle; its value is matched against the
     * *_FRAGMENT_ID constants below. A bundle without the key reads as 0, and both getFragment and
     * getTag send 0 to the home screen through their default branch.
     */
    public static final String FRAGMENT_ID_EXTRA = "fragment_id";
    /**
     * Screen ids understood by getFragment and getTag; any id without a case of its own falls back
     * to the home fragment and the "HomeFragment" tag.
     */
    public static final int APP_HOME_FRAGMENT_ID = 1;
    public static final int GROUP_FRAGMENT_ID = 2;
    public static final int COMPOSER_FRAGMENT_ID = 3;
    public static final int MORE_FRAGMENT_ID = 4;
    public static final int ISSUE_FRAGMENT_ID = 5;
    public static final int SEARCH_FRAGMENT_ID = 6;
    public static final int RINGTONE_GROUP_FRAGMENT_ID = 7;
    public static final int PLAYLIST_FRAGMENT_ID = 8;
    public static final int PAGES_FRAGMENT_ID = 9;
    public static final int STORE_FRAGMENT_ID = 10;
    public static final int LIBRARY_ITEM_FRAGMENT_ID = 11;
    public static final int CURATOR_FRAGMENT_ID = 12;
    public static final int LIBRARY_TABS_FRAGMENT_ID = 13;
    public static final int OFFLINE_DOWNLOADING_FRAGMENT_ID = 14;
    /**
     * Content screens are placed in the base container, and the music player goes only into the
     * bottom-sheet container.
     */
    public static final int BASE_CONTAINER_ID = R.id.fragmentBaseContainer;
    public static final int BOTTOM_SHEET_CONTAINER_ID = R.id.bottomSheetContainer;
    /**
     * Set only in onCreate's plain-launch branch and read by the no-argument
     * getFragment()/getTag(); after a deep link or search launch it stays 0, so the first fragment
     * added is the home screen.
     */
    private int fragmentId;
    private Bundle extra;
    /**
     * Bundle built from a VIEW URL during onCreate; when it is non-null, initContentFragment
     * replaces the freshly added home screen with the deep-linked screen.
     */
    private Bundle bundleDeepLink;
    /**
     * Created only on API 26 and above, so it stays null on older devices; onDestroy checks for
     * null before removing it.
     */
    private OnAccountsUpdateListener onAccountsUpdateListener;
    private CoordinatorLayout coordinatorLayout;
    private NestedScrollView bottomSheetView;
    private BottomSheetBehavior bottomSheetBehavior;
    private BottomSheetBehavior.BottomSheetCallback mSheetCallback;
    /**
     * Latest offset reported by onSlide, where values above 0 mean the sheet is between collapsed
     * and expanded. canDismiss reads it to refuse a swipe-dismiss while the sheet is being dragged
     * upward, and hideBottomSheet resets it to 0.
     */
    private float mSlideOffset;
    /**
     * Raised by the account listener when the account disappears and consumed once in onResume,
     * which performs the logout while the activity is in the foreground.
     */
    private boolean userRemoved;
    /**
     * True from dismissPlayer until handleBottomSheetPlayer opens a player again; exposed through
     * isDismissing().
     */
    private boolean isDismissing = false;
    private SyncObserver mSyncObserver;
    /**
     * One receiver handles every local broadcast this activity registers for: it recreates the
     * activity, re-checks mobile-data permission, drops the player when the subscription is gone
     * or on request, or forwards a message to the accessory connector.
     */
    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("refresh_reload".equals(action)) {
                recreate();
            } else if ("data_connection_check".equals(action)) {
                Utilities.isAllowMobileNetworkDownloading(HomeDistributorActivity.this);
            } else if ("com.samsung.srjo.redemption.update_user_info".equals(action) || "subscription_state_changed".equals(action)) {
                // while the subscription is still valid the player is kept
                if (!Redemption.getInstance().isSubscribed()) {
                    dismissPlayer();
                }
            } else if ("com.samsung.srjo.redemption.dismiss_player".equals(action)) {
                dismissPlayer();
            } else if ("action_accessory_send".equals(action)) {
                // The connector exists only after a plain launch (it is not created on the
                // deep-link or search path), so a null connector or a missing extra_message means
                // the broadcast is ignored.
                if (samsungAccessoryConnector != null && intent.hasExtra("extra_message")) {
                    Bundle data = intent.getExtras();
                    if (data != null) {
                        samsungAccessoryConnector.send(data.getString("extra_message"));
                    }
                }
            }
        }
    };
    private SamsungAccessoryConnector samsungAccessoryConnector;

    /**
     * -1 means no volume has been captured yet. The first onDismissing call of a swipe stores the
     * player's volume here, and it goes back to -1 after a completed dismiss or a restore in
     * onSlide.
     */
    float originalStreamVolume = -1;
    /**
     * True while a swipe-dismiss is in progress; onSlide uses it to restore the volume when the
     * sheet moves again instead of being dismissed.
     */
    boolean inDismissProcess = false;

    /**
     * If the caller is already this activity, the screen is swapped in place, which needs either a
     * library request (is_library) or a connection; offline non-library requests do nothing at
     * all. From any other activity the extras are copied into a new intent and this activity is
     * started, with no connectivity check.
     */
    public static void startProperFragment(Activity activity, Bundle extra) {
        if (activity instanceof HomeDistributorActivity) {
            boolean isLibrary = extra != null && extra.getBoolean("is_library");
            boolean isInternetConnected = isLibrary || Utilities.isConnected(activity, true);
            if (isLibrary || isInternetConnected) {
                ((HomeDistributorActivity) activity).replaceFragment(extra);
            }
        } else {
            Intent intent = new Intent();
            if (extra != null) {
                intent.putExtras(extra);
            }
            HomeDistributorActivity.startFragment(activity, intent);
        }
    }

    /**
     * Sets the target class on the prepared intent so the caller's extras travel with it
     * unchanged.
     */
    private static void startFragment(Activity activity, Intent intent) {
        intent.setClass(activity, HomeDistributorActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Builds a new fragment for the id, passing the whole extras bundle to its newInstance;
     * APP_HOME_FRAGMENT_ID shares the default branch, so an id of 0 or any unknown id yields a
     * HomeFragment.
     */
    private static Fragment getFragment(int id, Bundle extra) {
        Fragment fragment;
        switch (id) {
            case APP_HOME_FRAGMENT_ID:
            default:
                fragment = HomeFragment.newInstance(extra);
                break;
            case GROUP_FRAGMENT_ID:
                fragment = GroupFragment.newInstance(extra);
                break;
            case COMPOSER_FRAGMENT_ID:
                fragment = ComposerFragment.newInstance(extra);
                break;
            case MORE_FRAGMENT_ID:
                fragment = MoreFragment.newInstance(extra);
                break;
            case ISSUE_FRAGMENT_ID:
                fragment = IssueFragment.newInstance(extra);
                break;
            case SEARCH_FRAGMENT_ID:
                fragment = SearchTabsFragment.newInstance(extra);
                break;
            case RINGTONE_GROUP_FRAGMENT_ID:
                fragment = RingtoneGroupBaseFragment.newInstance(extra);
                break;
            case PLAYLIST_FRAGMENT_ID:
                fragment = PlaylistFragment.newInstance(extra);
                break;
            case PAGES_FRAGMENT_ID:
                fragment = PagesFragment.newInstance(extra);
                break;
            case LIBRARY_ITEM_FRAGMENT_ID:
                fragment = LibraryItemFragment.newInstance(extra);
                break;
            case CURATOR_FRAGMENT_ID:
                fragment = CuratorFragment.newInstance(extra);
                break;
            case LIBRARY_TABS_FRAGMENT_ID:
                fragment = LibraryTabsFragment.newInstance(extra);
                break;
            case OFFLINE_DOWNLOADING_FRAGMENT_ID:
                fragment = OfflineDownloadingFragment.newInstance(extra);
                break;
        }

        return fragment;
    }

    /**
     * Tag used when a screen is committed; it has to stay in step with getFragment, because
     * lookups such as findFragmentByTag("HomeFragment") in replaceFragment(Bundle) depend on these
     * exact strings.
     */
    private static String getTag(int id) {
        String tag;
        switch (id) {
            case APP_HOME_FRAGMENT_ID:
            default:
                tag = "HomeFragment";
                break;
            case GROUP_FRAGMENT_ID:
                tag = "GroupFragment";
                break;
            case COMPOSER_FRAGMENT_ID:
                tag = "ComposerFragment";
                break;
            case MORE_FRAGMENT_ID:
                tag = "MoreFragment";
                break;
            case ISSUE_FRAGMENT_ID:
                tag = "IssueFragment";
                break;
            case SEARCH_FRAGMENT_ID:
                tag = "SEARCH_TAB_FRAGMENT";
                break;
            case RINGTONE_GROUP_FRAGMENT_ID:
                tag = "RingtoneGroupBaseFragment";
                break;
            case PLAYLIST_FRAGMENT_ID:
                tag = PlaylistFragment.TAG;
                break;
            case PAGES_FRAGMENT_ID:
                tag = "PagesFragment";
                break;
            case STORE_FRAGMENT_ID:
                tag = "store_home_tag";
                break;
            case LIBRARY_ITEM_FRAGMENT_ID:
                tag = LibraryItemFragment.TAG;
                break;
            case CURATOR_FRAGMENT_ID:
                tag = "CuratorFragment";
                break;
            case LIBRARY_TABS_FRAGMENT_ID:
                tag = "LIBRARY_TABS_FRAGMENT";
                break;
            case OFFLINE_DOWNLOADING_FRAGMENT_ID:
                tag = OfflineDownloadingFragment.TAG;
                break;
        }

        return tag;
    }

    /**
     * Starts the home screen with no extras, so FRAGMENT_ID_EXTRA is absent and the default home
     * fragment is chosen.
     */
    public static void launchHomeActivity(Activity activity) {
        launchHomeActivity(activity, null);
    }

    /**
     * ACTION_MAIN plus NEW_TASK|CLEAR_TOP lets callers outside an activity stack start it, and
     * CLEAR_TOP removes any activities above an existing instance in the task.
     */
    public static void launchHomeActivity(Activity activity, Bundle extras) {
        Intent intent = new Intent(activity, HomeDistributorActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.setAction(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * These redirects start nothing themselves; each only sends the store_selection broadcast with
     * a fixed destination id, and the listener of that broadcast acts on it.
     */
    public static void redirectToHome() {
        redirectToStore(2);
    }

    public static void redirectToMusicStore() {
        redirectToStore(3);
    }

    public static void redirectToMagazineStore() {
        redirectToStore(6);
    }

    public static void redirectToRingtoneStore() {
        redirectToStore(9);
    }

    /**
     * Wraps the destination id as extra_navigation_dest and broadcasts it as store_selection; the
     * id is passed on unchanged, with no range check.
     */
    public static void redirectToStore(int shownOptionId) {
        Bundle need = new Bundle();
        need.putInt("extra_navigation_dest", shownOptionId);
        AppBroadcastManager.getInstance().sendBroadcast("store_selection", need);

    }

    /**
     * Order matters: the bottom sheet view, its behavior and the swipe listener must exist before
     * handleOnRestoreInstance or hideBottomSheet touch them, and both intent parsers run with
     * replaceFragment false because no content fragment has been added yet.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        checkPermissionIfChanged();
        setContentView(R.layout.activity_home_generic);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        coordinatorLayout.setBackgroundColor(getBaseColor());

        bottomSheetView = (NestedScrollView) findViewById(R.id.bottomSheetScroller);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetView);

        configureSwipeToDismissBottomSheet();

        // On restore the player fragment is kept and the sheet is hidden for now; onPostCreate
        // re-shows it through adjustBottomSheetToDefault. A fresh start hides the sheet with peek
        // height 0.
        if (savedInstanceState != null) {
            handleOnRestoreInstance(false);
        } else {
            hideBottomSheet();
        }

        GcmHelper.startGcmServiceAndUpdateServer(getApplicationContext());


        // Parsed only; the resulting bundle is applied later by initContentFragment once the home
        // fragment is in place.
        bundleDeepLink = handleIntentIfViewFromUrl(false);

        Bundle bundleSearch = handleIntentIfSearch(false);

        // A deep link wins over a search intent when both produce a bundle, and in either case the
        // receivers, listeners and observers below are not registered.
        if ((bundleDeepLink != null || bundleSearch != null)) {
            extra = bundleDeepLink != null ? bundleDeepLink : bundleSearch;
        } else {

            // Saved state is preferred over the intent extras. After a restore the fragment
            // manager already holds the content fragment, so initContentFragment adds nothing and
            // fragmentId only matters on first creation.
            extra = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
            if (extra != null) {
                fragmentId = extra.getInt(FRAGMENT_ID_EXTRA);
                setIntent(getIntent());
            }
            // The receiver is registered once through the generic call and then for four actions
            // by name; onDestroy unregisters it.
            AppBroadcastManager.getInstance().registerBroadcastReceiver(mLocalBroadcastReceiver);
            AppBroadcastManager.getInstance().
                    registerReceiver(mLocalBroadcastReceiver, "com.samsung.srjo.redemption.update_user_info");
            AppBroadcastManager.getInstance().
                    registerReceiver(mLocalBroadcastReceiver, "data_connection_check");
            AppBroadcastManager.getInstance().
                    registerReceiver(mLocalBroadcastReceiver, "action_accessory_send");
            AppBroadcastManager.getInstance().
                    registerReceiver(mLocalBroadcastReceiver, "com.samsung.srjo.redemption.dismiss_player");


            listenToSystemUiVisibility();
            resetMusicPlayBackServiceKillStrategy();
            listenToAccountChange();

            // The connector receives the lifecycle and is also added as its observer, so it
            // follows this activity's lifecycle events after being enabled.
            samsungAccessoryConnector = new SamsungAccessoryConnector(this, getLifecycle());
            samsungAccessoryConnector.enable();
            getLifecycle().addObserver(samsungAccessoryConnector);

            mSyncObserver = new SyncObserver(getLifecycle());
            getLifecycle().addObserver(mSyncObserver);
        }
    }

    /**
     * Watches the account type given below on API 26 and above; the listener runs on a Handler
     * created on the calling thread. Passing true makes the account manager call it straight away
     * with the current accounts, so a signed-out user, whose list is empty and who has no stored
     * account, produces no action.
     */
    private void listenToAccountChange() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            AccountManager mAccountManager = AccountManager.get(this);
            onAccountsUpdateListener = new OnAccountsUpdateListener() {
                @Override
                public void onAccountsUpdated(Account[] accounts) {
                    // Only a transition to zero accounts while the app still holds an account id
                    // counts as removal; the logout itself waits for onResume through userRemoved.
                    if (accounts != null && accounts.length == 0) {
                        if (TextUtils.isEmpty(SamsungAccountManager.getInstance().getSamsungAccount())) {
                            return;
                        }
                        // close the profile screen
                        AppBroadcastManager.getInstance().sendBroadcast("com.samsung.srjo.redemption.finish_profile_activity");
                        SamPreferencesManager.getInstance().removeKey("oreo_account_email", true);
                        userRemoved = true;
                        SamLogger.debug(TAG, "onAccountsUpdated() called with: accounts = [" + Arrays.toString(accounts) + "]");
                    }
                }
            };
            mAccountManager.addOnAccountsUpdatedListener(onAccountsUpdateListener, new Handler(), true, new String[]{"com.osp.app.signin"});
        }
    }

    /**
     * The static service reference is null when playback is not running, and in that case nothing
     * is changed.
     */
    private void resetMusicPlayBackServiceKillStrategy() {
        if (MusicPlaybackService.sMusicService != null) {
            MusicPlaybackService.sMusicService.setStopBackgroundServiceOn();
        }
    }

    /**
     * Turns an extras bundle into a screen change. With a param_item and an existing screen, it
     * replaces only when the target class differs or isSameInstance says the item differs, so
     * reopening the same item adds no duplicate. Without one, a streaming notification is ignored
     * if the home screen already exists and the target is home. An already showing
     * OfflineDownloadingFragment is also kept when param_item_position is set. In every path that
     * does not return early, an expanded sheet is collapsed.
     */
    private void replaceFragment(Bundle extra) {
        SamLogger.debug(TAG, "fragmentId :: " + (extra != null ? extra.getInt(FRAGMENT_ID_EXTRA) : 0));

        // A null bundle gives id 0, which means the home screen.
        int fragmentId = extra != null ? extra.getInt(FRAGMENT_ID_EXTRA) : 0;
        BaseFragment currentFragment = (BaseFragment) mFragmentManager.findFragmentById(BASE_CONTAINER_ID);
        // The target is built up front because its class is needed for the comparisons, even when
        // it ends up unused.
        Fragment targetFragment = getFragment(fragmentId, extra);
        if (currentFragment != null && extra != null &&
                extra.getParcelable("param_item") != null) {
            if (!currentFragment.getClass().equals(targetFragment.getClass()) ||
                    !currentFragment.isSameInstance(extra.getParcelable("param_item"))) {
                replaceFragment(targetFragment, getTag(fragmentId), true);
            }
            if (bottomSheetBehavior != null && bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                updateBottomSheetWithState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        } else {
            if (extra != null && extra.containsKey("notification_origin")
                    && extra.getInt("notification_origin") == NotificationType.STREAMING.getId() && mFragmentManager.findFragmentByTag("HomeFragment") != null
                    && targetFragment instanceof HomeFragment) {
                return;
            }

            if (bottomSheetBehavior != null && bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                updateBottomSheetWithState(BottomSheetBehavior.STATE_COLLAPSED);
            }
            boolean excludeFromReplacement = false;
            // Example: OfflineDownloadingFragment is showing, and a bundle with id 14 and a
            // param_item_position string arrives; the classes match, so the screen is left in
            // place rather than pushed again.
            if (currentFragment != null && extra != null && !TextUtils.isEmpty(extra.getString("param_item_position"))) {
                excludeFromReplacement = targetFragment instanceof OfflineDownloadingFragment
                        && currentFragment.getClass().equals(targetFragment.getClass());
            }

            if (!excludeFromReplacement) {
                replaceFragment(targetFragment, getTag(fragmentId), true);
            }
        }
    }

    /**
     * Re-applies the sheet's height, first as a fixed value and then as MATCH_PARENT, on every
     * system UI visibility change, the same as onConfigurationChanged does.
     */
    private void listenToSystemUiVisibility() {

        final View decorView = getWindow().getDecorView();
        if (decorView != null) {
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if (bottomSheetView != null) {
                        bottomSheetView.getLayoutParams().height = 3000;
                        bottomSheetView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                    }
                }
            });
        }
    }

    /**
     * Runs only while mSheetCallback is null, so the touch listener and the callback are created
     * once per activity instance. The slide callback is not attached to the behavior here; it is
     * handed out through getSheetCallback.
     */
    private void configureSwipeToDismissBottomSheet() {

        if (mSheetCallback == null) {

            final SwipeDismissTouchListener swipeDismissTouchListener = new SwipeDismissTouchListener(bottomSheetView, null, new SwipeDismissTouchListener.DismissCallbacks() {
                @Override
                public boolean canDismiss(Object token) {
                    // A swipe-dismiss is refused while the sheet is expanded or being dragged
                    // above its collapsed position (offset greater than 0), so only the collapsed
                    // mini player can be swiped away.
                    return !(bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED || (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_DRAGGING && mSlideOffset > 0));
                }

                @Override
                public void onStartDismiss(View view, Object token) {
                    updateBottomSheetWithState(BottomSheetBehavior.STATE_COLLAPSED);
                }

                // Volume bookkeeping is reset before the player is torn down, because
                // dismissPlayer releases the service that holds the faded volume.
                @Override
                public void onDismiss(View view, Object token) {
                    originalStreamVolume = -1;
                    inDismissProcess = false;
                    dismissPlayer();

                }

                @Override
                public void onDismissing(float fraction, int progress) {
                    inDismissProcess = true;
                    // downscale playing audio
                    if (MusicPlaybackService.sMusicService != null && MusicPlaybackService.sMusicService.getMediaPlayer() != null) {
                        // Captured only on the first callback of a swipe, so the later scaled
                        // values always start from the real volume and not from one already faded.
                        if (originalStreamVolume == -1) {
                            originalStreamVolume = MusicPlaybackService.sMusicService.getMediaPlayer().getVolume();
                        }
                        if (progress == 100) {
                            MusicPlaybackService.sMusicService.getMediaPlayer().setVolume(originalStreamVolume);
                        } else {
                            double dropIndex = ((float) progress / 100f) * originalStreamVolume;
                            float newVolume = (float) dropIndex - (float)0.2;
                            MusicPlaybackService.sMusicService.getMediaPlayer().setVolume(newVolume);
                        }
                    }
                }
            });
            bottomSheetView.setOnTouchListener(swipeDismissTouchListener);

            mSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                }

                @Override
                public void onSlide(View bottomSheet, float slideOffset) {
                    mSlideOffset = slideOffset;
                    // Movement of the sheet while a dismiss is marked in progress means the swipe
                    // was abandoned: the captured volume is restored once and both markers are
                    // cleared, so the next swipe captures again.
                    if (inDismissProcess) {
                        // restore original volume
                        if (MusicPlaybackService.sMusicService != null && MusicPlaybackService.sMusicService.getMediaPlayer() != null &&
                                originalStreamVolume != -1) {
                            MusicPlaybackService.sMusicService.getMediaPlayer().setVolume(originalStreamVolume);
                            originalStreamVolume = -1;
                            inDismissProcess = false;
                        }
                    }
                }
            };
        }
    }

    public boolean isDismissing() {
        return isDismissing;
    }

    /**
     * Stops playback and removes the player. The service hides its notification, and when it has
     * an item it broadcasts song_changed with that item's id and param_mode 3 before being
     * released. handleOnRestoreInstance(true) then removes the player fragment and any non-library
     * playlist fragment and hides the sheet. Open dialogs are closed last.
     */
    private void dismissPlayer() {
        isDismissing = true;
        Bundle data = new Bundle();
        data.putString("param_id", "");
        if (MusicPlaybackService.sMusicService != null) {
            MusicPlaybackService.sMusicService.setStopBackgroundServiceOn();
            MusicPlaybackService.sMusicService.hideNotification();
            if (MusicPlaybackService.sMusicService.getItem() != null) {
                data.putString("param_id", MusicPlaybackService.sMusicService.getItem().getId());
                MusicPlaybackService.sMusicService.setStopBackgroundServiceOn();
                MusicPlaybackService.sMusicService.release();
                data.putInt("param_mode", 3);
                AppBroadcastManager.getInstance().sendBroadcast("com.samsung.srjo.redemption.song_changed", data);
            }
        }

        handleOnRestoreInstance(true);
        SamPreferencesManager.getInstance().setBooleanValueForKey("open_player_with_recent", false);
        DialogHelper.getInstance(this).dismiss();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * setIntent must come first because both parsers read getIntent(). A URL or search intent is
     * applied by its parser, and anything else goes through replaceFragment(Bundle) with the new
     * extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        boolean isUrl = handleIntentIfViewFromUrl(true) != null;
        if (!isUrl && handleIntentIfSearch(true) == null) {
            replaceFragment(getIntent().getExtras());
        }
    }

    /**
     * Reads any intent that carries a data URI. The query is base64-decoded and re-parsed under
     * the original scheme and authority so that its parameters can be read. Each recognised
     * parameter builds its own bundle and, when replaceFragment is true, applies it at once. When
     * several are present, the last one in the order m/g, c, i, p, st, page is the screen left
     * showing and the bundle returned. The result is null when decoding fails or when only r or
     * tagtt are present.
     */
    private Bundle handleIntentIfViewFromUrl(boolean replaceFragment) {

        Intent intent = getIntent();
        Uri data;
        Bundle bundle = null;

        if (intent != null && (data = intent.getData()) != null) {

            String decodeBase64;
            try {
                decodeBase64 = Utilities.SecurityUtils.decodeBase64(data.getQuery());
            } catch (Exception e) {
                return null;
            }
            Uri uri = Uri.parse(data.getScheme() + "://" + data.getAuthority() + "?" + decodeBase64);
            String songId = uri.getQueryParameter("s");
            String albumId = uri.getQueryParameter("g");
            String magazineId = uri.getQueryParameter("m");
            String composerId = uri.getQueryParameter("c");
            String issueId = uri.getQueryParameter("i");
            String playlistId = uri.getQueryParameter("p");
            String ringtoneId = uri.getQueryParameter("r");
            String personalId = uri.getQueryParameter("st");
            String pageId = uri.getQueryParameter("page");


            BaseItem item = null;
            ItemType clickOrigin = null;
            // group
            if (magazineId != null) {
                clickOrigin = ItemType.GROUP;
                item = new MagazineItem();
                item.setId(magazineId);
            } else if (albumId != null) {

                // Example: s=A with g=B gives a MusicItem with id A, group id B and origin ITEM,
                // while g=B alone gives id B with origin GROUP.
                clickOrigin = songId != null ? ItemType.ITEM : ItemType.GROUP;
                item = new MusicItem();
                item.setId(songId != null ? songId : albumId);
                ((MusicItem) item).setGroupId(albumId);
            }

            if (item != null) {
                bundle = new Bundle();
                bundle.putInt(FRAGMENT_ID_EXTRA, GROUP_FRAGMENT_ID);
                bundle.putBoolean("is_app_source_extra", false);
                bundle.putParcelable("param_item", item.clone());
                bundle.putInt("more_param_click_origin", clickOrigin.getId());
                bundle.putBoolean("extra_navigation_from_deeplink", false);
                if (replaceFragment) {
                    replaceFragment(bundle);
                }
            }
            // composer
            if (composerId != null) {
                NullItem composerItem = new NullItem();
                composerItem.setComposerId(composerId);
                bundle = new Bundle();
                bundle.putParcelable("param_item", composerItem);
                bundle.putBoolean("param_boolean", false);
                bundle.putInt(FRAGMENT_ID_EXTRA, COMPOSER_FRAGMENT_ID);
                if (replaceFragment) {
                    replaceFragment(bundle);
                }
            }
            // issue
            if (issueId != null) {
                MagazineItem issueItem = new MagazineItem();
                issueItem.setId(issueId);
                bundle = new Bundle();
                bundle.putParcelable("param_item", issueItem.clone());
                bundle.putInt(FRAGMENT_ID_EXTRA, ISSUE_FRAGMENT_ID);
                if (replaceFragment) {
                    replaceFragment(bundle);
                }
            }
            // playlist
            if (playlistId != null) {
                MusicItem playlistItem = new MusicItem();
                playlistItem.setId(playlistId);
                bundle = new Bundle();
                bundle.putInt("more_param_click_origin", ItemType.PLAYLIST.getId());
                bundle.putParcelable("param_item", playlistItem.clone());
                bundle.putInt(FRAGMENT_ID_EXTRA, GROUP_FRAGMENT_ID);
                if (replaceFragment) {
                    replaceFragment(bundle);
                }
            }
            // ringtone
            if (ringtoneId != null) {
                RingtoneItem ringtoneItem = new RingtoneItem();
                ringtoneItem.setId(ringtoneId);
                ContentPreviewManager.showRingtoneDialog(this, ringtoneItem, null);
            }
            // personal
            if (personalId != null) {
                bundle = new Bundle();
                ItemsGroup group = new ItemsGroup();
                group.setId(personalId);
                bundle.putParcelable("param_group", group);
                bundle.putInt("more_param_click_origin", 1);
                bundle.putInt(FRAGMENT_ID_EXTRA, MORE_FRAGMENT_ID);
                if (replaceFragment) {
                    replaceFragment(bundle);
                }
            }
            // pages
            if (pageId != null) {
                bundle = new Bundle();
                BaseItem page = new MusicItem();
                page.setId(pageId);
                bundle.putParcelable("param_item", page);
                bundle.putInt("more_param_click_origin", 1);
                bundle.putInt(FRAGMENT_ID_EXTRA, PAGES_FRAGMENT_ID);
                if (replaceFragment) {
                    replaceFragment(bundle);
                }
            }

            // handle affiliate program
            if (!TextUtils.isEmpty(uri.getQueryParameter("tagtt"))) {
                String exp = uri.getQueryParameter("tagtt");
                try {
                    long expirationPeriod = Long.parseLong(exp);
                    if (expirationPeriod > 0) {
                        SamPreferencesManager.getInstance().setLongForKey("affiliate_program_tag_exp", expirationPeriod);
                    }
                } catch (NumberFormatException ignored) {
                }
            }
            // The whole decoded URI is stored after every successful decode, even when it carries
            // no affiliate parameter.
            SamPreferencesManager.getInstance().setStringValueForKey("affiliate_program_tag", uri.toString());
        }

        return bundle;
    }

    /**
     * Handles ACTION_SEARCH by tagging the intent's own extras with SEARCH_FRAGMENT_ID. When it is
     * applying changes and a SearchTabsFragment is already showing and accepts the extras through
     * onNewExtra, only its search text is set from "query"; otherwise the bundle is passed to
     * replaceFragment, and a null bundle there leads to the home screen.
     */
    private Bundle handleIntentIfSearch(boolean replaceFragment) {

        Intent intent = getIntent();
        Bundle bundle = null;
        if (intent != null && Intent.ACTION_SEARCH.equals(intent.getAction())) {
            bundle = intent.getExtras();
            if (bundle != null) {
                bundle.putInt(FRAGMENT_ID_EXTRA, SEARCH_FRAGMENT_ID);
            }
            if (replaceFragment) {
                if (mFragmentManager.findFragmentById(R.id.fragmentBaseContainer) instanceof SearchTabsFragment
                        && ((SearchTabsFragment) mFragmentManager.findFragmentById(R.id.fragmentBaseContainer)).onNewExtra(bundle)) {
                    if (bundle != null) {
                        ((SearchTabsFragment) mFragmentManager.findFragmentById(R.id.fragmentBaseContainer)).setSearchText(bundle.getString("query"));
                    }
                } else {
                    replaceFragment(bundle);
                }
            }
        }
        return bundle;
    }

    /**
     * Used by initContentFragment for the first screen, built from the fragmentId and extra chosen
     * in onCreate.
     */
    @Override
    public Fragment getFragment() {
        return getFragment(fragmentId, extra);
    }

    @Override
    public String getTag() {
        return getTag(fragmentId);
    }

    /**
     * A pending account removal is acted on only here, so the logout happens while the activity is
     * visible. When online a normal logout runs; when offline, logout(true) runs and a
     * store_selection broadcast with destination 20 is sent.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (userRemoved) {
            userRemoved = false;
            if (Utilities.isConnected(this)) {
                Redemption.getInstance().logout();
            } else {
                Redemption.getInstance().logout(true);
                Bundle bundle = new Bundle();
                bundle.putInt("extra_navigation_dest", 20);
                AppBroadcastManager.getInstance().sendBroadcast("store_selection", bundle);
            }
        }
    }

    /**
     * Runs after onCreate, when restored fragments are attached. On a restore, the sheet is
     * brought back collapsed if a player fragment survived; otherwise the content margin is reset.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        initContentFragment();
        if (savedInstanceState != null) {
            adjustBottomSheetToDefault(false);
        }
    }

    /**
     * Acts only while the base container is empty, that is, on first creation. The first screen is
     * committed allowing state loss, and a deep link then pushes its screen on top with addToStack
     * true, so going back returns to home.
     */
    private void initContentFragment() {
        // add the initial fragment if no fragment was added yet
        if (mFragmentManager.findFragmentById(BASE_CONTAINER_ID) == null) {
            Fragment initProperFragment = getFragment();
            if (initProperFragment != null) {
                FragmentTransaction transaction = mFragmentManager.beginTransaction();
                transaction.setReorderingAllowed(true);
                transaction.replace(BASE_CONTAINER_ID, initProperFragment, getTag()).commitAllowingStateLoss();
            }
            if (bundleDeepLink != null) {
                replaceFragment(extra);
            }
        }
    }

    /**
     * With dismiss true, an existing player fragment is removed; otherwise the sheet is hidden and
     * the player fragment is kept. A playlist fragment not opened from the library is removed in
     * both cases. executePendingTransactions applies the removals before returning, and failures
     * are only logged. On dismiss, the sheet is hidden after the removal.
     */
    private void handleOnRestoreInstance(boolean dismiss) {

        MusicPlayerFragment musicPlayerFragment = (MusicPlayerFragment) mFragmentManager.findFragmentByTag("MusicPlayerFragment");
        Fragment playlistFragment = mFragmentManager.findFragmentByTag(PlaylistFragment.TAG);
        try {
            FragmentTransaction transaction = mFragmentManager.beginTransaction();
            if (musicPlayerFragment != null && dismiss) {
                transaction.remove(musicPlayerFragment);
            } else {
                hideBottomSheet();
            }
            if (playlistFragment != null && !((PlaylistFragment) playlistFragment).isFromLibrary()) {
                transaction.remove(playlistFragment);
            }
            transaction.commitAllowingStateLoss();
            mFragmentManager.executePendingTransactions();
        } catch (Exception e) {
            Log.d(TAG, "handleOnRestoreInstance() called with: removeMusicFragment = [" + dismiss + "]");
        }
        if (dismiss) {
            hideBottomSheet();
        }
    }

    /**
     * A peek height of 0 in the collapsed state makes the sheet take no visible space, and the
     * zero margin lets the content reach the bottom; exceptions are ignored.
     */
    private void hideBottomSheet() {


        try {
            bottomSheetBehavior.setPeekHeight(0);
            updateBottomSheetWithState(BottomSheetBehavior.STATE_COLLAPSED);
            resetBottomSheetMargin();
            mSlideOffset = 0;
        } catch (Exception ignored) {
        }
    }

    /**
     * Every state change is posted to the sheet view and runs 250 ms later on the UI thread. Only
     * COLLAPSED, EXPANDED, or HIDDEN on a hideable sheet are applied; any other state is ignored.
     * Because the behavior's state changes only when the runnable runs, a getState() check made
     * right after this call still sees the old state.
     */
    private synchronized void updateBottomSheetWithState(final int state) {

        bottomSheetView.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (state == BottomSheetBehavior.STATE_HIDDEN && !bottomSheetBehavior.isHideable()) {
                        return;
                    }
                    if (state == BottomSheetBehavior.STATE_COLLAPSED || state == BottomSheetBehavior.STATE_EXPANDED ||
                            (bottomSheetBehavior.isHideable() && state == BottomSheetBehavior.STATE_HIDDEN)) {
                        bottomSheetBehavior.setState(state);
                    }
                } catch (Exception ignored) {

                }

            }
        }, 250L);
    }

    public CoordinatorLayout getCoordinatorLayout() {
        return coordinatorLayout;
    }

    public NestedScrollView getBottomSheetView() {
        return bottomSheetView;
    }

    public BottomSheetBehavior getBottomSheetBehavior() {
        return bottomSheetBehavior;
    }

    /**
     * The slide callback that keeps mSlideOffset current and restores the volume after an
     * abandoned swipe; it takes effect only once attached to a sheet behavior.
     */
    public BottomSheetBehavior.BottomSheetCallback getSheetCallback() {
        return mSheetCallback;
    }

    /**
     * Plays a library group offline. An empty group returns at once, selectedItem must be a valid
     * index into the items, and a null selection returns. The filtered clone is played with
     * fetchData off.
     */
    public void handleBottomSheetPlayerForLibrary(final PlayingOptionsBuilder playingOptionsBuilder) {

        if (playingOptionsBuilder.itemsGroup().getItems().isEmpty()) {
            return;
        }
        ItemsGroup itemsGroup = playingOptionsBuilder.itemsGroup().clone();

        BaseItem selectedItem = itemsGroup.getItems().get(playingOptionsBuilder.selectedItem());
        if (selectedItem == null) {
            return;
        }
        // Only items on the device or downloaded are kept, and the selection is remapped into the
        // filtered list. Example: items A, B, C with C selected and B not downloaded give A, C
        // with selection 1. A selected item that is not downloaded gives 0, the first kept item.
        List<BaseItem> list = new ArrayList<>();
        for (BaseItem item : itemsGroup.getItems()) {

            ListenOfflineStatus listenOfflineStatus = OfflineDownloader.getInstance().getDownloadStatus(item.getId());

            if (listenOfflineStatus == ListenOfflineStatus.ON_DEVICE || listenOfflineStatus == ListenOfflineStatus.DOWNLOADED) {
                list.add(item);
            }
        }
        playingOptionsBuilder.setFetchData(false);

        playingOptionsBuilder.setSelectedItem(Math.max(0, list.indexOf(selectedItem)));
        itemsGroup.setItems(list);
        itemsGroup.setItemsCount(list.size());
        playingOptionsBuilder.itemsGroup(itemsGroup);
        handleBottomSheetPlayer(playingOptionsBuilder);

    }

    /**
     * Opens or updates the bottom-sheet player. Any sample preview is released first. Unless
     * skipPlayingItem is set, the saved progress is cleared. When offline and not reopened from
     * recent, the request proceeds only if something downloaded is available. A missing player
     * fragment is created, while an existing one is retargeted with startGroupPlaying.
     */
    public void handleBottomSheetPlayer(PlayingOptionsBuilder playingOptionsBuilder) {

        if (MusicPlaybackService.isPlayingSampleItem()) {
            MediaPlayerUtils.getInstance().release();
        }

        if (!playingOptionsBuilder.skipPlayingItem() && SamPreferencesManager.getInstance().isKeyExist("extra_current_progress"))
            SamPreferencesManager.getInstance().removeKey("extra_current_progress");

        // Offline availability: for ITEM, the selected item must be downloaded or on the device.
        // For GROUP, downloaded rows with the group id (or the item id when there is no group id)
        // are counted in the fixed playlist id and in the library. Any other item type leaves the
        // count at 0, so it is rejected while offline.
        if (!playingOptionsBuilder.isRecentOpenedFromPlayer() && !Utilities.isConnected(this)) {
            int availableCount = 0;
            if (playingOptionsBuilder.itemsGroup().getItemTypeEnum() == ItemType.ITEM) {
                ListenOfflineStatus listenOfflineStatus = OfflineDownloader.getInstance().getDownloadStatus(playingOptionsBuilder.itemsGroup().getItems().get(playingOptionsBuilder.selectedItem()).getId());

                if (listenOfflineStatus == ListenOfflineStatus.DOWNLOADED || listenOfflineStatus == ListenOfflineStatus.ON_DEVICE) {
                    availableCount = 1;
                }
            } else if (playingOptionsBuilder.itemsGroup().getItemTypeEnum() == ItemType.GROUP) {
                // count the downloaded items of the group in playlists and in the library
                String groupId = playingOptionsBuilder.itemsGroup().getItems().get(playingOptionsBuilder.selectedItem()).getGroupId();
                if (TextUtils.isEmpty(groupId))
                    groupId = playingOptionsBuilder.itemsGroup().getItems().get(playingOptionsBuilder.selectedItem()).getId();
                availableCount = PlaylistDao.getInstance().getPlaylistItemCount("group_id=? AND download_status=? AND playlist_id=?", new String[]{groupId, String.valueOf(DownloadStatus.DOWNLOADED.id),
                        "00000000-0000-0000-0000-000000000000"}) + StoreDao.getInstance().getLibraryItemCount("item_type=? AND download_status=? AND group_id=?", new String[]{String.valueOf(ItemType.ITEM.id),
                        String.valueOf(DownloadStatus.DOWNLOADED.getId()), groupId});
            }
            // Nothing available means the player is not opened; the toast is shown only when the
            // request did not ask to skip playing.
            if (availableCount == 0) {
                if (!playingOptionsBuilder.skipPlayingItem()) {
                    UIUtils.showToast(this, R.string.no_network_connection_toast);
                }
                return;
            }
        }

        MusicPlayerFragment musicPlayerFragment = (MusicPlayerFragment) mFragmentManager.findFragmentByTag("MusicPlayerFragment");

        isDismissing = false;

        if (musicPlayerFragment == null) {
            // commitNow makes the player fragment findable by tag right away, which
            // adjustBottomSheetToDefault needs on the next line; with an asynchronous commit it
            // would only reset the margin and return.
            mFragmentManager.beginTransaction().replace(BOTTOM_SHEET_CONTAINER_ID, MusicPlayerFragment.newInstance(playingOptionsBuilder.itemsGroup(), playingOptionsBuilder.selectedItem(), playingOptionsBuilder.streamLayoutType(), false, playingOptionsBuilder.fetchData(),
                    playingOptionsBuilder.skipPlayingItem(), playingOptionsBuilder.isSampleOnly()), "MusicPlayerFragment").commitNow();
            final boolean finalFullMode = playingOptionsBuilder.showFullMode();
            adjustBottomSheetToDefault(finalFullMode);
        } else {
            // An existing player is made non-hideable and moved to expanded or collapsed, then
            // given the new group, selection and queue choice.
            if (playingOptionsBuilder.showFullMode()) {
                bottomSheetBehavior.setHideable(false);
                updateBottomSheetWithState(BottomSheetBehavior.STATE_EXPANDED);
            } else {
                bottomSheetBehavior.setHideable(false);
                updateBottomSheetWithState(BottomSheetBehavior.STATE_COLLAPSED);
            }
            final boolean finalAddToQueue = playingOptionsBuilder.addToQueue();
            musicPlayerFragment.startGroupPlaying(playingOptionsBuilder.itemsGroup(), playingOptionsBuilder.selectedItem(), playingOptionsBuilder.streamLayoutType(),
                    playingOptionsBuilder.fetchData(), finalAddToQueue);
        }

        SamPreferencesManager.getInstance().setBooleanValueForKey("open_player_with_recent", false);
    }

    /**
     * Without a player fragment it only resets the content margin. Otherwise the sheet is made
     * hideable and asked to hide, and 150 ms later it becomes non-hideable, gets the player's peek
     * height, moves to expanded or collapsed, and gains the content margin. Because of the 250 ms
     * deferral, the final state lands about 400 ms after the call.
     */
    public void adjustBottomSheetToDefault(final boolean isFullMode) {
        if (mFragmentManager.findFragmentByTag("MusicPlayerFragment") == null) {
            resetBottomSheetMargin();
            return;
        }

        bottomSheetBehavior.setHideable(true);
        updateBottomSheetWithState(BottomSheetBehavior.STATE_HIDDEN);
        bottomSheetView.postDelayed(new Runnable() {
            @Override
            public void run() {
                bottomSheetBehavior.setHideable(false);
                bottomSheetBehavior.setPeekHeight(getResources().
                        getDimensionPixelSize(R.dimen.peek_player_height));
                updateBottomSheetWithState(isFullMode ? BottomSheetBehavior.STATE_EXPANDED
                        : BottomSheetBehavior.STATE_COLLAPSED);
                setBottomSheetMargin();
            }
        }, 150L);
    }

    /**
     * The sheet is made visible, and the content container gets a 58 dp bottom margin so that its
     * bottom edge is not covered by the peeking player.
     */
    private void setBottomSheetMargin() {
        bottomSheetView.setVisibility(View.VISIBLE);
        ViewGroup.MarginLayoutParams fragmentContainer = (ViewGroup.MarginLayoutParams)
                coordinatorLayout.findViewById(R.id.fragmentBaseContainer).getLayoutParams();
        fragmentContainer.bottomMargin = UIUtils.convertDpToPixel(getResources(),
                58.0F);
    }

    /**
     * A zero bottom margin lets the content fill the screen again when no player is shown.
     */
    private void resetBottomSheetMargin() {
        ViewGroup.MarginLayoutParams fragmentContainer = (ViewGroup.MarginLayoutParams)
                coordinatorLayout.findViewById(R.id.fragmentBaseContainer).getLayoutParams();
        fragmentContainer.bottomMargin = 0;
    }

    @Override
    public void startFragment(Fragment fragment, String tag) {
        startFragment(fragment, tag, false);
    }

    /**
     * Every call builds a fresh FragmentsHelper bound to the base container, so content fragments
     * never land in the bottom-sheet container.
     */
    @Override
    public void startFragment(Fragment fragment, String tag, boolean addToStack) {
        FragmentsHelper fragmentsHelper = new FragmentsHelper(mFragmentManager, R.id.fragmentBaseContainer);
        fragmentsHelper.startFragment(fragment, tag, addToStack);
    }

    @Override
    public void replaceFragment(Fragment fragment, String tag) {
        replaceFragment(fragment, tag, false);
    }

    /**
     * After the swap, a sheet that is not expanded is asked to collapse. This keeps the mini
     * player at its peek height, and when the peek height is 0 the sheet stays invisible.
     */
    @Override
    public void replaceFragment(Fragment fragment, String tag, boolean addToStack) {
        FragmentsHelper fragmentsHelper = new FragmentsHelper(mFragmentManager, R.id.fragmentBaseContainer);
        fragmentsHelper.replaceFragment(fragment, tag, addToStack);
        if (bottomSheetBehavior != null && bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
            updateBottomSheetWithState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    /**
     * Configuration changes that reach this method do not recreate the activity, so the sheet's
     * height is re-applied by hand, first as a fixed value and then as MATCH_PARENT.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        bottomSheetView.getLayoutParams().height = 3000;
        bottomSheetView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
    }

    /**
     * Local changes are pushed through SyncManager every time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        SyncManager.getInstance().sync(SyncManager.SyncMode.PUSH);
    }

    /**
     * The receiver is kept registered while Utils.isChanging is set and unregistered otherwise.
     * The account listener exists only on API 26 and above, hence the null check. A new
     * ActionDatabaseAccess is created just to call release, and super.onDestroy runs last.
     */
    @Override
    public void onDestroy() {
        SamPreferencesManager.getInstance().removeKey("EXTRA_TERMINATION_NOTIFICATION_THIS_RUN", true);

        if (mLocalBroadcastReceiver != null && !Utils.isChanging) {
            AppBroadcastManager.getInstance().unregisterReceiver(mLocalBroadcastReceiver);
        }
        if (onAccountsUpdateListener != null) {
            AccountManager.get(this).removeOnAccountsUpdatedListener(onAccountsUpdateListener);
        }
        new ActionDatabaseAccess(this).release();
        super.onDestroy();
    }
}
