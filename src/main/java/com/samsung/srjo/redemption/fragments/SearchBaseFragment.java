package com.samsung.srjo.redemption.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.BaseActivity;
import com.samsung.srjo.redemption.analytics.enums.Scope;
import com.samsung.srjo.redemption.scroll.utilities.ScrollUtils;
import com.samsung.srjo.redemption.searchview.BaseSearchView;
import com.samsung.srjo.redemption.searchview.SearchViewHolderActivity;
import com.samsung.srjo.redemption.searchview.SearchViewListener;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.ActionHelper;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.TintDrawable;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

/**
 * Search base fragment.
 * Is responsible for changing android action bar Search actions.
 * All screens with action bar with search shall extend this base fragment.
 */
public abstract class SearchBaseFragment extends BaseFragment implements View.OnClickListener, BaseSearchView.VoiceSearchGateway, SearchViewHolderActivity, SearchViewListener {
    /**
     * Search action view.
     */
    private View mSearchAction;
    /**
     * Current search view instance.
     */
    protected BaseSearchView mSearchView;
    /**
     * Toolbar
     */
    protected Toolbar mToolbar;
    /**
     * Toolbar container
     */
    protected ViewGroup mToolbarContainer;
    /**
     * Toolbar separator
     */
    protected View mToolbarSeparator;

    /**
     * Generate ringtone action view.
     */
    protected View mGenerateRingtone;

    /**
     * Background tint colorID This value is used to get the tint color for actionbar menu items
     */
    private int backgroundColor;

    /**
     * Stores in the arguments whether the search view is open, together with its query.
     *
     * @param outState
     */
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The state goes into the fragment arguments rather than outState, and only while the
        // search is open. Nothing is written when the arguments are null.
        if (mSearchView != null && mSearchView.isOpen()) {
            if (getArguments() != null) {
                getArguments().putBoolean("extra_search_open", true);
                getArguments().putString("extra_search_query", mSearchView.getSearchQuery());
            }
        }
    }

    /**
     * Get background tint clor from colorloader
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tint color ID is resolved once here. setUpActionBarWithSearch reads it, so it must
        // be set before the action bar is built.
        backgroundColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A0, Redemption.getInstance().getStoreType());
    }

    /**
     * Broadcasts a dismiss action once the view is created.
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        AppBroadcastManager.getInstance().sendBroadcast("dismiss_action");
        return v;
    }

    /**
     * Passes a successful voice search result to the search view.
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for the voice request is forwarded; a cancelled recognition is
        // ignored.
        if (requestCode == BaseSearchView.REQ_VOICE_SEARCH && resultCode == Activity.RESULT_OK) {
            if (mSearchView != null) {
                mSearchView.handleVoiceSearch(data);
            }
        }
    }

    /**
     * Returns true only when an open search was closed, so back is consumed by the search first.
     */
    public boolean onBackPressed() {
        return closeSearch();
    }


    /**
     * Closes current action bar search.
     */
    protected boolean closeSearch() {
        if (mSearchView != null && mSearchView.isOpen()) {
            mSearchView.closeSearch();
            return true;
        }
        return false;
    }

    @Override
    public void onSearchViewClosed() {

    }

    @Override
    public void onSearchViewOpened() {

    }

    /**
     * Opens current action bar view.
     */
    protected boolean openSearch() {
        // Returns true only when this call actually opened the search.
        final boolean searchOpen = mSearchView != null && mSearchView.isOpen();
        if (mSearchView != null && !searchOpen) {
            mSearchView.openSearch();
            return true;
        }
        return false;
    }

    /**
     * Setup action bar view item
     *
     * @param view
     * @param actionBar
     */
    protected void setUpActionBarWithSearch(final View view, Toolbar actionBar) {
        setSearchView(view);
        // The search view is bound even when no toolbar is given; only the toolbar actions are
        // skipped.
        if (actionBar == null) return;
        mGenerateRingtone = actionBar.findViewById(R.id.generate_ringtone);
        if (mGenerateRingtone != null) {
            mGenerateRingtone.setOnClickListener(this);
            // The cast requires generate_ringtone to be an ImageButton. The tint wraps whatever
            // drawable it currently shows.
            setProperTintedDrawable((ImageButton) mGenerateRingtone, backgroundColor);
        }
        mSearchAction = actionBar.findViewById(R.id.ivSearchAction);
        if (mSearchAction != null) {
            mSearchAction.setVisibility(View.VISIBLE);
            mSearchAction.setOnClickListener(this);
            setProperTintedDrawable((ImageButton) mSearchAction, backgroundColor);
            // Toolbar setup and item coloring run only when the layout has a search action.
            UIUtils.setUpActionBar(activity, mToolbar);
            activity.colorToolbarItemsColor(actionBar);
        }
    }

    /**
     * Assign search view so it can be used in activity.
     *
     * @param view
     */
    protected void setSearchView(final View view) {
        mSearchView = (BaseSearchView) view.findViewById(R.id.svSearchView);
        if (mSearchView != null) {
            mSearchView.setScope(Scope.SEARCH);
            mSearchView.setSearchViewListener(this);
            mSearchView.setVoiceSearchGateway(this);
        }
    }

    @Override
    public void closeSearchView() {
        closeSearch();
    }

    /**
     * Set color filter for item of the actionbar
     * This method applies the tint to the current drawable of the image view
     *
     * @param imageView
     * @param color
     */
    private void setProperTintedDrawable(ImageView imageView, int color) {
        Drawable currentDrawable;
        currentDrawable = imageView.getDrawable();
        imageView.setImageDrawable(new TintDrawable.Builder(currentDrawable).color(color).build());

    }

    @Override
    public void onClick(final View v) {
        // Only the search action is handled here. Clicks on mGenerateRingtone do nothing unless a
        // subclass overrides onClick.
        if (v == mSearchAction) {
            openSearch();
        }
    }

    protected void setUpActionBar(View view) {
        setUpActionBar(view, Scope.NOT_SET);
    }

    /**
     * Setup search view properly, attach toolbar view to container.
     */
    protected void setUpActionBar(View view, Scope scope) {
        if (view == null) return;

        mToolbarContainer = (ViewGroup) view.findViewById(R.id.toolbar_container);
        mToolbarSeparator = view.findViewById(R.id.toolbar_separator);
        final ViewGroup searchContainer = (ViewGroup) (view.findViewById(R.id.search_container));

        // The previous toolbar and search view are removed first, so repeated calls swap views
        // instead of stacking duplicates in the containers.
        if (mToolbar != null) {
            mToolbarContainer.removeView(mToolbar);
        }

        if (mSearchView != null) {
            searchContainer.removeView(mSearchView);
        }

        final int currentThemeType = Redemption.getInstance().getColorLoader().loadThemeTypePref(activity);

        // theme type 2 uses the dark toolbar layout
        int toobarLayout = (currentThemeType == 2) ? R.layout.toolbar : R.layout.toolbar_light;
        // The toolbar is inflated without attaching, so it takes layout params from the container,
        // then is added explicitly.
        mToolbar = (Toolbar) getLayoutInflater().inflate(toobarLayout, mToolbarContainer, false);
        mToolbarContainer.addView(mToolbar);
        View menuItems = mToolbar.findViewById(R.id.menuItemsContainer);
        // When useDefaultToolbarTitle is true the menu items wrap their content; otherwise they
        // fill the toolbar width.
        if (menuItems != null) menuItems.getLayoutParams().width = useDefaultToolbarTitle() ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;

        // This replaces mSearchView with a fresh inflation, so the old instance's open state and
        // query are not carried over.
        mSearchView = (BaseSearchView) getLayoutInflater().inflate(R.layout.search_layout, searchContainer, false);
        mSearchView.setScope(scope);
        if (searchContainer != null) {
            searchContainer.addView(mSearchView);
        }
        // setSearchView looks up R.id.svSearchView again. When found, it sets the scope to SEARCH,
        // so a specific scope from the caller is applied again afterwards.
        setUpActionBarWithSearch(view, mToolbar);
        if (mSearchView != null && scope != Scope.NOT_SET) mSearchView.setScope(scope);

        // The base color with alpha 0 leaves the toolbar fully transparent after each setup.
        if (mToolbar != null)
            mToolbar.setBackgroundColor(ScrollUtils.getColorWithAlpha(0f, BaseActivity.getBaseColor()));

        // Height is applied last, after the new toolbar has been added to the container.
        setUpActionBarHeight();
    }

    protected void setUpActionBarHeight() {
        if (mToolbar != null)
            mToolbar.getLayoutParams().height = UIUtils.getActionBarSize(getContext());

        if (mToolbarContainer != null)
            mToolbarContainer.getLayoutParams().height = UIUtils.getActionBarSize(getContext());

        setActionBarSize(UIUtils.getActionBarSize(activity));
    }


    @Override
    public void onResume() {
        super.onResume();
        // The height is reapplied on resume only once a view exists, because the toolbar is built
        // from it.
        if (getView() != null) setUpActionBarHeight();
    }

    /**
     * Resizes the action bar and hides the keyboard after a configuration change.
     *
     * @param newConfig
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Resizing is skipped for layouts without a toolbar container. The action bar size may
        // differ after the change.
        if (getView() != null && getView().findViewById(R.id.toolbar_container) != null) {
            setUpActionBarHeight();
            Utilities.hideKeyboard(getView());
        }
    }

    @Override
    public void startVoiceSearch() {
        final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "free_form");
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getActivity().getString(R.string.speak_now));
        // The result comes back through onActivityResult with this same request code.
        startActivityForResult(intent, BaseSearchView.REQ_VOICE_SEARCH);
    }

    /**
     * Logs a view action when the bundle carries a visit origin.
     *
     * @param appData
     * @param action
     * @param screen
     */
    public void logVisitAction(final Bundle appData, final String action, Scope screen) {
        String hosts = appData.getString("visit_origin", null);
        // A missing or empty visit_origin logs nothing. appData itself must not be null.
        if (!TextUtils.isEmpty(hosts)) {
            ActionHelper.add(activity, action, "action_view", hosts, screen);
        }
    }

    /**
     * Whether the menu items container wraps its content instead of filling the toolbar width.
     *
     * @return
     */
    protected boolean useDefaultToolbarTitle() {
        return true;
    }

}
