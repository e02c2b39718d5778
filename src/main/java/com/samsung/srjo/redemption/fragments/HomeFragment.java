/*
 * Hosts a navigation drawer and swaps one content fragment into R.id.fragment_container according
 * to an integer page id: 2 store home, 3 music, 6 magazines, 9 ringtones, 20 library, and 50,
 * which opens the music player and then the music page. The current id lives in mCurrentSelectedId
 * and is mirrored into the fragment arguments, which also carry one-shot navigation extras that
 * are read and then removed. On view creation it builds a themed toolbar and search view, attaches
 * the drawer fragment and wires the categories button to CategoriesManager, and drawer selections
 * then reach selectItem through onNavigationDrawerItemSelected. After the activity is created it
 * handles any external navigation request, may reopen the recent playlist in the bottom sheet
 * player after a one second delay, and starts the integrity check service. While resumed, a
 * receiver reacts to new-version and termination broadcasts.
 */
package com.samsung.srjo.redemption.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.HomeDistributorActivity;
import com.samsung.srjo.redemption.activities.IntegrityCheckActivity;
import com.samsung.srjo.redemption.activities.TerminationActivity;
import com.samsung.srjo.redemption.analytics.enums.Scope;
import com.samsung.srjo.redemption.dao.PlaylistDao;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.LibraryType;
import com.samsung.srjo.redemption.enums.NotificationType;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.enums.StreamLayoutType;
import com.samsung.srjo.redemption.iap.SamIapManager;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.Category;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.model.PlayingOptionsBuilder;
import com.samsung.srjo.redemption.model.Playlist;
import com.samsung.srjo.redemption.searchview.BaseSearchView;
import com.samsung.srjo.redemption.services.IntegrityCheckService;
import com.samsung.srjo.redemption.services.MusicPlaybackService;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.CategoriesManager;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.view.civ.MediaPlayerUtils;

import java.util.ArrayList;

/**
 * Fragment holding the navigation drawer and the content pages: StoreHome, other stores and MyLibrary.
 */
public class HomeFragment extends SearchBaseFragment implements NavigationDrawerFragment.NavigationDrawer {

  /**
   * Argument key for the selected page id, used both for saved state and by callers that open a
   * given page.
   */
  public static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
  public static final String TAG = "HomeFragment";
  private TextView spinnerNavigation;
  private NavigationDrawerFragment mNavigationDrawerFragment;
  private DrawerLayout mDrawerLayout;
  private FrameLayout mFragmentContainerView;
  private boolean goToOfflinePage;
  private HomeDistributorActivity activity;
  private View separator;
  /**
   * Starts at 2, the store home page in selectItem; onCreate may replace it.
   */
  private int mCurrentSelectedId = 2;
  /**
   * False only when the drawer fragment already existed at view creation, which makes
   * onNavigationDrawerItemSelected drop the next callback.
   */
  private boolean isSetupCallback = true;

  private Toolbar mToolbar;

  /**
   * Copies the caller's extras into a fresh Bundle, so the fragment always has non-null arguments
   * even when bundle is null.
   */
  public static HomeFragment newInstance(Bundle bundle) {
    Bundle arguments = new Bundle();
    if (bundle != null) {
      arguments.putAll(bundle);
    }
    HomeFragment fragment = new HomeFragment();
    fragment.setArguments(arguments);
    return fragment;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The id goes into the arguments rather than outState because onCreate reads it back from
    // getArguments() when the fragment is recreated.
    getArguments().putInt(STATE_SELECTED_POSITION, mCurrentSelectedId);
  }

  @Override
  public void onResume() {
    super.onResume();

    AppBroadcastManager.getInstance()
        .registerReceiver(mNewVersionBroadcastReceiver, "new_version");
    AppBroadcastManager.getInstance()
        .registerReceiver(mNewVersionBroadcastReceiver, "termination_notify");
    AppBroadcastManager.getInstance().registerReceiver(mNewVersionBroadcastReceiver, "termination");
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    activity = (HomeDistributorActivity) getActivity();
    // Subscribed users default to the music store page (3) instead of store home (2).
    if (Redemption.getInstance().isSubscribed()) {
      mCurrentSelectedId = 3;
    }
    // A position stored in the arguments, by a caller or by onSaveInstanceState, overrides the
    // default picked above.
    mCurrentSelectedId = getArguments().getInt(STATE_SELECTED_POSITION, mCurrentSelectedId);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    View view = inflater.inflate(R.layout.activity_drawer, container, false);

    mDrawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout);
    mFragmentContainerView = (FrameLayout) view.findViewById(R.id.navigation_drawer);
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    setUpActionBar(view);
    // Must run before the lookup below, because addDrawerFragment runs the pending transaction so
    // the new drawer fragment can be found by tag at once.
    isSetupCallback = addDrawerFragment();
    mNavigationDrawerFragment = (NavigationDrawerFragment) fragmentManager.findFragmentByTag(NavigationDrawerFragment.TAG);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Runs after onViewCreated, so mNavigationDrawerFragment is already set when the goto_offline
    // branch uses it.
    checkForExternalCall();
    openPlayerWithLastItemPlayed();
    IntegrityCheckService.start(activity);
  }

  /**
   * Read inside the delayed runnable, so its value is the one in place when the runnable runs one
   * second later.
   */
  boolean forceOpenPLayer;

  private void openPlayerWithLastItemPlayed() {
    // Opening from a notification with this flag skips reopening the recent playlist entirely.
    if (getArguments() != null && getArguments().getBoolean("extra_navigation_from_notification")) {
      return;
    }
    // The notification origin forces the player open only when it equals the STREAMING id; the key
    // is removed so a later call does not force it again.
    forceOpenPLayer = getArguments().getInt("notification_origin", 0) == NotificationType.STREAMING.getId();
    getArguments().remove("notification_origin");
    if (forceOpenPLayer || SamPreferencesManager.getInstance().getBooleanValueForKey("open_player_with_recent")) {
      Fragment musicPlayerFrag = activity.getSupportFragmentManager().findFragmentByTag("MusicPlayerFragment");
      // If a player fragment already exists and the service has a media player, nothing needs to
      // be reopened.
      if (musicPlayerFrag != null && MusicPlaybackService.sMusicService != null && MusicPlaybackService.sMusicService.getMediaPlayer() != null) {
        return;
      }
      // Without a forced open or player fragment, a service that is still playing also counts as
      // forced, so the builder marks the sheet as reopened from the player.
      if (!forceOpenPLayer && musicPlayerFrag == null && MusicPlaybackService.sMusicService != null &&
              MusicPlaybackService.sMusicService.getMediaPlayer() != null && MusicPlaybackService.sMusicService.getMediaPlayer().isPlaying()) {
        forceOpenPLayer = true;
      }
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          PlaylistDao playlistDao = PlaylistDao.getInstance();
          // Loads the playlist stored with type 1, the same query startMusicPlayerFragment uses to
          // resume the last playlist.
          Playlist playlist = playlistDao.getPlaylist("type=?",
                  new String[]{String.valueOf(1)});
          if (playlist != null) {
            ItemsGroup itemsGroup = Playlist.convertToItemGroup(playlist);
            if (itemsGroup.getItems() != null && !itemsGroup.getItems().isEmpty()) {
              int position = 0;
              // Position stays 0 when no last played id is stored or none matches; the loop does
              // not break, so with repeated ids the last match wins, e.g. matches at 2 and 5 give
              // 5.
              if (!TextUtils.isEmpty(playlist.getLastPlayedItemId())) {
                for (int itemIndex = 0; itemIndex < itemsGroup.getItems().size(); itemIndex++) {
                  if (itemsGroup.getItems().get(itemIndex).getId().equals(playlist.getLastPlayedItemId())) {
                    position = itemIndex;
                  }
                }
              }
              PlayingOptionsBuilder bottomSheetPlayer = new PlayingOptionsBuilder()
                      .itemsGroup(itemsGroup)
                      .setSelectedItem(position)
                      .setRecentOpenedFromPlayer(forceOpenPLayer)
                      .setShowFullMode(itemsGroup.getItemTypeEnum() == ItemType.GROUP)
                      .setStreamLayoutType(itemsGroup.getItemTypeEnum() == ItemType.GROUP ? StreamLayoutType.GROUP : StreamLayoutType.HOME)
                      .setSkipPlayingItem(true);
              activity.handleBottomSheetPlayer(bottomSheetPlayer);
            }
          }
        }
      }, 1000);

    }
  }

  /**
   * Returns true only when it has just added the drawer fragment; false means one was already
   * attached, for example after recreation.
   */
  private boolean addDrawerFragment() {
    if (fragmentManager.findFragmentByTag(NavigationDrawerFragment.TAG) == null) {
      fragmentManager.beginTransaction().replace(R.id.navigation_drawer_fragment, NavigationDrawerFragment.newInstance(),
          NavigationDrawerFragment.TAG).commitAllowingStateLoss();
      try {
        // Runs the replace at once so the caller's findFragmentByTag sees the drawer; any
        // exception here is ignored and the method still returns true.
        fragmentManager.executePendingTransactions();
      } catch (Exception e) {

      }
      return true;
    }
    return false;
  }

  @Override
  public void setUpActionBar(final View view) {

    ViewGroup toolbarContainer = (ViewGroup) view.findViewById(R.id.toolbar_container);
    ViewGroup coordinatorLayout = (ViewGroup) view.findViewById(R.id.coordinatorLayout);

    // Removing the previous toolbar and search view lets this method be called again without
    // stacking duplicate views.
    if (mToolbar != null) {
      toolbarContainer.removeView(mToolbar);
    }
    if (mSearchView != null) {
      coordinatorLayout.removeView(mSearchView);
    }

    int layout_home = R.layout.toolbar_home_phone_light;
    int theme = Redemption.getInstance().getColorLoader().loadThemeTypePref(activity);
    // theme type 2 is the dark theme
    if (2 == theme) {
      layout_home = R.layout.toolbar_home_phone_dark;
    }

    // Inflated against toolbarContainer with attachToRoot false so it gets the container's layout
    // params before addView.
    mToolbar = (Toolbar) getLayoutInflater().inflate(layout_home, toolbarContainer, false);
    toolbarContainer.addView(mToolbar);


    UIUtils.setUpActionBar(activity, mToolbar);

    mSearchView = (BaseSearchView) getLayoutInflater().inflate(R.layout.search_layout, coordinatorLayout, false);
    mSearchView.setScope(Scope.HOME);
    coordinatorLayout.addView(mSearchView);

    setupCategoriesButton();
    setUpActionBarWithSearch(view, mToolbar);

    setToolbarTitle();

    separator = view.findViewById(R.id.item_separator);

    // The separator color comes from the color loader for the current store type, keeping it in
    // line with the active theme.
    separator.setBackgroundColor(Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A12,
        Redemption.getInstance().getStoreType()));
  }

  private void setToolbarTitle() {

    if (activity.getSupportActionBar() != null) {
      String title;
      // Uses the same id-to-title mapping as selectItem; any unknown id, 50 included, falls back
      // to the store home title.
      switch (mCurrentSelectedId) {
        case 9:
          title = getString(R.string.title_ringtone_store);
          break;

        case 3:
          title = getString(R.string.title_music_store);
          break;

        case 6:
          title = getString(R.string.title_magazines_store);
          break;

        case 20:
          title = getString(R.string.title_my_library);
          break;

        case 2:
        default:
          title = getString(R.string.title_store_home);
      }

      activity.getSupportActionBar().setTitle(title);
    }
  }

  /**
   * Only the first matching key in this else-if chain is handled per call, and each branch removes
   * its key so the request acts once.
   */
  private void checkForExternalCall() {
    Bundle mArgument = getArguments();
    // A selected position takes priority: when it is present, the other navigation extras are left
    // for a later call.
    if (mArgument != null && mArgument.containsKey(STATE_SELECTED_POSITION)) {
      int storeType = mArgument.getInt(STATE_SELECTED_POSITION);
      getArguments().remove(STATE_SELECTED_POSITION);
      mCurrentSelectedId = storeType;
    } else if (mArgument != null && mArgument.containsKey("extra_navigation_dest")) {
      String showMyLibrary = mArgument.getString("extra_navigation_dest", "");
      if (!TextUtils.isEmpty(showMyLibrary) && showMyLibrary.equals("show_my_library")) {
        // The library store id defaults to music and is written back so selectItem case 20 can
        // read it from the arguments.
        int id = mArgument.getInt("extra_navigation_store", LibraryType.MUSIC.id);
        getArguments().putInt("extra_navigation_store", id);
        // Only records page 20; the page itself is shown later when the drawer selects the current
        // id.
        setCurrentSelectedId(20);
      }
      getArguments().remove("extra_navigation_dest");
    } else if (mArgument != null && mArgument.containsKey("extra_open_papergarden_dialog")) {
      Utilities.showPapergardenDialog(activity);
      getArguments().remove("extra_open_papergarden_dialog");
    } else if (mArgument != null && mArgument.getBoolean("goto_offline")) {
      goToOfflinePage = true;
      mNavigationDrawerFragment.selectItem(20, true);
      getArguments().remove("goto_offline");
    } else if (mArgument != null && mArgument.containsKey("extra_open_message_dialog")) {
      // The whole argument bundle, with this flag set to true, is handed to the dialog helper
      // before the key is removed.
      mArgument.putBoolean("extra_open_message_dialog", true);
      Utilities.showSubscriptionErrorDialog(activity, mArgument);
      getArguments().remove("extra_open_message_dialog");
    }
  }

  public int getCurrentSelectedId() {
    return mCurrentSelectedId;
  }

  /**
   * Also writes the id into the arguments so onCreate restores it if the fragment is recreated.
   */
  public void setCurrentSelectedId(int mCurrentSelectedId) {
    this.mCurrentSelectedId = mCurrentSelectedId;
    getArguments().putInt(HomeFragment.STATE_SELECTED_POSITION, this.mCurrentSelectedId);
  }

  public DrawerLayout getDrawerLayout() {
    return mDrawerLayout;
  }

  public FrameLayout getFragmentContainerView() {
    return mFragmentContainerView;
  }

  private void setupCategoriesButton() {
    if (getView() != null) {
      spinnerNavigation = (TextView) getView().findViewById(R.id.spinner_nav);
      // Places the arrow drawable at the end side, which follows layout direction in right-to-left
      // locales.
      spinnerNavigation.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.spinner_arrow, 0);
      spinnerNavigation.setBackground(UIUtils.getViewSelector());
      spinnerNavigation.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          //load categories or show categories dialog
          CategoriesManager.getInstance().loadCategoriesOrShowDialog(activity, Redemption.getInstance().getStoreType());
        }
      });
    }

    // Registers this fragment's listener with the shared CategoriesManager; picking the store's
    // own category reloads the current page, any other opens a filtered store page.
    CategoriesManager.getInstance(new CategoriesManager.CategoriesListener() {
      @Override
      public void onCategoriesSelected(StoreType storeType, Category category) {
        // If the dialog helper says the dialog should be dismissed now, the selection is ignored.
        if (CategoriesDialogFragment.shouldDismissDialogNow(activity)) {
          return;
        }
        if (CategoriesManager.isStoreCategory(storeType, category.getId())) {
          selectItem(mCurrentSelectedId);
        } else {
          showCategoryItemsFrag(storeType, category);
        }
      }
    });
    // selectItem checks this anchor and re-runs setup when it is null, for example after
    // CategoriesManager.reset in onStop.
    CategoriesManager.getInstance().setAnchorButton(spinnerNavigation);
  }

  /**
   * Does nothing for StoreType.MAIN; every other store loads its category list.
   */
  public void loadCategories(FragmentActivity fragmentManager, StoreType storeType, Category category) {
    //show categories if needed
    if (storeType != StoreType.MAIN) {
      CategoriesManager.getInstance().loadCategoriesList(fragmentManager, storeType, category);
    }
  }

  private void showCategoryItemsFrag(StoreType storeType, Category selectedCategory) {
    StoreHomeFragment storeHomeFragment = StoreHomeFragment.newInstance(storeType, selectedCategory);
    // The category tag is what onBackPressed looks for to return from a category to the store
    // page.
    beginTransaction().replace(R.id.fragment_container, storeHomeFragment, "store_home_category_tag")
        .commitAllowingStateLoss();
  }

  @Override
  public void onNavigationDrawerItemSelected(int position) {
    // update the main content by replacing fragments
    if (!isSetupCallback) {
      isSetupCallback = true;
      return;
    }

    selectItem(position);
  }

  /**
   * Builds the page for the given id, sets the action bar title and replaces the content container
   * while removing any loading fragment; unknown ids return with nothing changed.
   */
  protected void selectItem(int position) {
    if (CategoriesManager.getInstance().getAnchorButton() == null) {
      setupCategoriesButton();
    }

    if (separator != null) {
      separator.setVisibility(View.VISIBLE);
    }

    BaseFragment fragment;
    String title;
    String tag;
    switch (position) {
      case 2:
        title = Redemption.getInstance().getString(R.string.title_store_home);
        tag = "store_home_tag";

        fragment = StoreHomeFragment.newInstance(StoreType.MAIN);

        break;

      // Page 50 opens the player first and then, when online, falls through to the music store
      // page; offline it shows the library page instead.
      case 50:
        // With param_boolean the single item in param_item is played; otherwise an existing player
        // sheet is restored to default or a new one is started after one second.
        if (getArguments().getBoolean("param_boolean")) {
          startMusicPlayer(getArguments());
        } else {
          MusicPlayerFragment musicPlayerFrag = (MusicPlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("MusicPlayerFragment");
          if (musicPlayerFrag != null) {
            activity.adjustBottomSheetToDefault(true);
          } else {
            new Handler().postDelayed(new Runnable() {
              @Override
              public void run() {
                startMusicPlayerFragment();
              }
            }, 1000);
          }
        }
        if (!Utilities.isConnected()) {
          selectItem(20);
          return;
        }
        // continues with the music store page
      case 3:
        title = getString(R.string.title_music_store);
        // Each store gets its own tag by appending its store id, so stores are told apart in the
        // fragment manager.
        tag = "other_stores_tag" + StoreType.MUSIC.getId();
        fragment = StoreHomeFragment.newInstance(StoreType.MUSIC);
        break;

      case 9:
        title = getString(R.string.title_ringtone_store);
        tag = "other_stores_tag" + StoreType.RINGTONE.getId();
        fragment = StoreHomeFragment.newInstance(StoreType.RINGTONE);
        break;

      case 6:

        title = getString(R.string.title_magazines_store);
        tag = "other_stores_tag" + StoreType.MAGAZINE.getId();
        fragment = StoreHomeFragment.newInstance(StoreType.MAGAZINE);
        break;

      case 20:

        Bundle bundle = new Bundle();
        // Library extras are copied into a new bundle; a missing store id reads as 0 and missing
        // strings as null.
        bundle.putInt("extra_navigation_store", getArguments().getInt("extra_navigation_store"));
        bundle.putString("param_id", getArguments().getString("param_id"));
        bundle.putString("extra_title", getArguments().getString("extra_title"));
        bundle.putBoolean("extra_show_set_as", getArguments().getBoolean("extra_show_set_as"));

        title = getString(R.string.title_my_library);
        tag = LibraryFragment.TAG;

        // The transaction list is loaded from the database only when an offline library page was
        // requested.
        if (goToOfflinePage) {
          SamIapManager.getInstance().loadTransactionItemListFromDB();
        }
        bundle.putBoolean("goto_offline", goToOfflinePage);
        bundle.putBoolean("open_offline", getArguments().getBoolean("open_offline"));
        fragment = LibraryFragment.newInstance(bundle);

        // Cleared after use so only the first library page shown after a goto_offline request
        // opens offline.
        goToOfflinePage = false;
        // the consumed arguments are removed
        getArguments().remove("extra_show_set_as");
        getArguments().remove("open_offline");
        getArguments().remove("extra_navigation_store");
        getArguments().remove("param_id");
        getArguments().remove("extra_title");
        activity.adjustBottomSheetToDefault(false);
        break;

      default:
        return;
    }

    if (activity.getSupportActionBar() != null) {
      activity.getSupportActionBar().setTitle(title);
    }
    // Uses commitAllowingStateLoss, so the switch also goes through when called after state has
    // been saved.
    beginTransaction().replace(R.id.fragment_container, fragment, tag).commitAllowingStateLoss();
  }

  /**
   * Wraps the item from param_item in a one-item ITEM group and opens it in the bottom sheet
   * player after one second, passing a clone of the group.
   */
  private void startMusicPlayer(Bundle extras) {
    BaseItem item = extras.getParcelable("param_item");
    ArrayList<BaseItem> itemList = new ArrayList<>();
    itemList.add(item);
    final ItemsGroup itemsGroup = new ItemsGroup();
    itemsGroup.setItemsCount(1);
    itemsGroup.setTitle(item.getGroupName());
    itemsGroup.setItemTypeEnum(ItemType.ITEM);
    itemsGroup.setItems(itemList);

    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        int selectedItem = 0;
        PlayingOptionsBuilder bottomSheetPlayer = new PlayingOptionsBuilder()
                .itemsGroup(itemsGroup.clone())
                .setSelectedItem(selectedItem);
        activity.handleBottomSheetPlayer(bottomSheetPlayer);
      }
    }, 1000);
  }

  /**
   * Opens the player for the recent playlist, or, when offline and nothing is playing, for the
   * playlist stored under a fixed id; toasts when there is nothing to open.
   */
  private void startMusicPlayerFragment() {
    MusicPlayerFragment f = (MusicPlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("MusicPlayerFragment");
    if (f != null) {
      activity.adjustBottomSheetToDefault(true);
    } else {
      boolean isConnected = Utilities.isConnected(activity);
      // Network access or a player already playing allows the recent playlist path; otherwise the
      // locally stored playlist is used.
      if (isConnected || MediaPlayerUtils.getInstance().isPlaying()) {
        PlaylistDao playlistDao = PlaylistDao.getInstance();
        Playlist playlist = playlistDao.getPlaylist("type=?",
                new String[]{String.valueOf(1)});
        if (playlist != null) {
          ItemsGroup itemsGroup = Playlist.convertToItemGroup(playlist);
          if (itemsGroup.getItems() != null && !itemsGroup.getItems().isEmpty()) {
            int position = 0;
            if (!TextUtils.isEmpty(playlist.getLastPlayedItemId())) {
              // Same lookup as in openPlayerWithLastItemPlayed: default 0, and the last matching
              // index wins.
              for (int itemIndex = 0; itemIndex < itemsGroup.getItems().size(); itemIndex++) {
                if (itemsGroup.getItems().get(itemIndex).getId().equals(playlist.getLastPlayedItemId())) {
                  position = itemIndex;
                }
              }
            }
            PlayingOptionsBuilder bottomSheetPlayer = new PlayingOptionsBuilder()
                    .itemsGroup(itemsGroup)
                    .setSelectedItem(position)
                    .setStreamLayoutType(StreamLayoutType.LIBRARY)
                    .setShowFullMode(true)
                    .setFetchData(itemsGroup.getItemTypeEnum() == ItemType.GROUP)
                    .setStreamLayoutType(itemsGroup.getItemTypeEnum() == ItemType.GROUP ? StreamLayoutType.GROUP : StreamLayoutType.HOME);
            activity.handleBottomSheetPlayer(bottomSheetPlayer);

          } else {
            UIUtils.showToast(activity, R.string.no_data_found);
          }
        } else {
          UIUtils.showToast(activity, R.string.no_data_found);
        }
      } else {
        ItemsGroup itemsGroup = PlaylistDao.getInstance().getPlaylistGroup("playlist_id=?",
                new String[]{"00000000-0000-0000-0000-000000000000"});
        if (itemsGroup != null && itemsGroup.getItemsCount() > 0) {
          // The stored playlist is always opened as a GROUP starting at its first item.
          itemsGroup.setItemTypeEnum(ItemType.GROUP);
          PlayingOptionsBuilder bottomSheetPlayer = new PlayingOptionsBuilder()
                  .itemsGroup(itemsGroup)
                  .setSelectedItem(0)
                  .setStreamLayoutType(StreamLayoutType.HOME);
          activity.handleBottomSheetPlayer(bottomSheetPlayer);
        } else {
          UIUtils.showToast(activity, R.string.no_network_connection_toast);
        }
      }
    }
  }

  /**
   * Each content transaction also removes the loading fragment, so replacing the page clears any
   * loading screen in one commit.
   */
  private FragmentTransaction beginTransaction() {
    Fragment loadingFragment = fragmentManager.findFragmentByTag("LoadingFragment");
    FragmentTransaction fragTrans = fragmentManager.beginTransaction();
    if (loadingFragment != null) {
      fragTrans.remove(loadingFragment);
    }

    return fragTrans;
  }

  /**
   * True when the store home fragment is attached, or when the container shows an ErrorFragment
   * while page 2 is selected.
   */
  private boolean isStoreHomeVisible() {
    if (fragmentManager.findFragmentByTag("store_home_tag") != null) {
      return true;
    } else {
      return ((fragmentManager.findFragmentById(R.id.fragment_container)) instanceof ErrorFragment)
          && mCurrentSelectedId == 2;
    }
  }

  public void lockDrawerLayout(boolean lock) {
    if (mDrawerLayout != null) {
      if (lock) {
        // LOCK_MODE_LOCKED_CLOSED keeps the drawer shut and blocks opening it by swipe.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
      } else {
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
      }
    }
  }

  @Override
  public boolean onBackPressed() {
    // Back first closes an open drawer; otherwise it leaves the app from a store page, or returns
    // to a store page from the library or a category.
    if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
      mDrawerLayout.closeDrawer(GravityCompat.START);
    } else {
      Fragment storeHomeFragment = fragmentManager.findFragmentByTag("store_home_category_tag");
      Fragment libraryFragment = fragmentManager.findFragmentByTag(LibraryFragment.TAG);
      if (libraryFragment == null && storeHomeFragment == null) {
        // With neither a library nor a category page shown, finishAffinity finishes this activity
        // and the ones below it in the task.
        activity.finishAffinity();
      } else {
        // when the library or a category is opened, go back to the store page
        if (libraryFragment != null) {
          // Leaving the library goes to the default page for the subscription state; leaving a
          // category keeps the current id, which reloads that store page.
          if (Redemption.getInstance().isSubscribed()) {
            mCurrentSelectedId = 3;
          } else {
            mCurrentSelectedId = 2;
          }
        }
        mNavigationDrawerFragment.selectItem(mCurrentSelectedId);
      }
    }

    // Always returns true, so the activity never handles back on its own.
    return true;
  }

  @Override
  public void onStop() {
    // CategoriesManager is reset only when the activity is finishing, so a configuration change
    // keeps its state.
    if (activity.isFinishing()) {
      CategoriesManager.reset();
    }
    super.onStop();
  }

  @Override
  public void onDestroy() {
    CategoriesManager.getInstance().dismissDialog();
    super.onDestroy();
  }

  public void rebuildNavigation() {
  }

  @Override
  public void onPause() {
    // Pairs with registration in onResume, so the receiver only gets broadcasts while the fragment
    // is resumed.
    AppBroadcastManager.getInstance().unregisterReceiver(mNewVersionBroadcastReceiver);
    super.onPause();
  }

  @Override
  protected boolean openSearch() {
    super.openSearch();
    // Always returns false, whatever the base class returns.
    return false;
  }

  /**
   * Receiver handling the new version and termination broadcasts.
   */
  private BroadcastReceiver mNewVersionBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, final Intent intent) {
      String action = intent.getAction();
      // The three actions are checked independently and compared case-insensitively.
      if (action.equalsIgnoreCase("new_version")) {
        // Adds the obsolete-version extras to the received intent before it is passed to the
        // new-version dialog.
        intent.putExtras(IntegrityCheckService.prepareObsoleteVersionExtras());
        IntegrityCheckActivity.showNewVersionDialog(activity, intent);
      }

      if (action.equalsIgnoreCase("termination_notify") && intent.getExtras() != null &&
          !SamPreferencesManager.getInstance().getBooleanValueForKey("EXTRA_TERMINATION_NOTIFIED", false)) {
        String extraItemsTitle = intent.getExtras().getString("extra_item_path", null);
        UIUtils.showTerminationDialog(activity, extraItemsTitle);
      }

      if (action.equalsIgnoreCase("termination")) {
        // Termination opens the termination screen and finishes the hosting activity.
        getActivity().startActivity(new Intent(getActivity(), TerminationActivity.class));
        getActivity().finish();
      }
    }
  };

}
