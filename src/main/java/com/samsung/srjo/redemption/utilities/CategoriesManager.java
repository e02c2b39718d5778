/*
 * Keeps one shared manager that downloads, caches and shows each store's category list, and drives
 * a toolbar button and a selection dialog from that cache. loadCategoriesOrShowDialog opens the
 * dialog when the selected store has a cached list for the current device language; otherwise it
 * starts a background CategoriesLoader. The loader retries the request, puts a whole-store entry
 * first, caches the list, and then selects a category and updates the button, but only if that
 * store is still selected. The selected store, selected category, anchor button and listener are
 * mutable state shared by all these calls. Button text and visibility change only after
 * setAnchorButton has supplied a view, and reset drops the instance together with its cache.
 */
package com.samsung.srjo.redemption.utilities;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.squareup.okhttp.Headers;
import com.fasterxml.jackson.core.type.TypeReference;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.fragments.CategoriesDialogFragment;
import com.samsung.srjo.redemption.model.APIResponseStatus;
import com.samsung.srjo.redemption.model.Category;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class CategoriesManager {

    /**
     * Prefixed to a store id to form the id of the synthetic whole-store category, so store id 4
     * gives "*4"; isStoreCategory and getMainCategory both rely on this form.
     */
    private static final String SPECIAL_CHAR = "*";
    private static CategoriesManager mCategoriesManager;

    private Context mContext;
    private StoreType selectedStore;
    private Category selectedCategory;

    private TextView btnCategories;
    private CategoriesDialogFragment dialogFragment;
    private CategoriesListener categoriesListener;
    private CategoriesLoader categoriesLoader;

    /**
     * Cached category lists keyed by store id; lists stored by the loader always start with the
     * synthetic whole-store entry, so index 0 is that entry.
     */
    private final SparseArray<ArrayList<Category>> storesCategoriesMap = new SparseArray<>();
    /**
     * Language code recorded when each store's list was cached; getCategories hides a list once
     * the device language no longer matches it.
     */
    private final SparseArray<String> storesCategoriesLanguageMap = new SparseArray<>();

    private CategoriesManager() {
        mContext = Redemption.getInstance();
    }

    public static synchronized CategoriesManager getInstance() {
        if (mCategoriesManager == null) {
            mCategoriesManager = new CategoriesManager();
        }

        return mCategoriesManager;
    }

    /**
     * Replaces the listener on every call, even when the instance already exists, so only the
     * latest caller gets selection callbacks; passing null clears it.
     */
    public static synchronized CategoriesManager getInstance(CategoriesListener categoriesListener) {
        if (mCategoriesManager == null) {
            mCategoriesManager = new CategoriesManager();
        }

        mCategoriesManager.setCategoriesListener(categoriesListener);
        return mCategoriesManager;
    }

    /**
     * categoryId must not be null, since equals is called on it directly.
     */
    public static boolean isStoreCategory(StoreType store, String categoryId) {
        return categoryId.equals(SPECIAL_CHAR + store.getId());
    }

    /**
     * Cancels any pending loader through CustomThread before dropping the instance; the cached
     * lists, selection and listener are discarded with it.
     */
    public static synchronized void reset() {
        if (mCategoriesManager != null) {
            mCategoriesManager.cancelCategoriesLoader();
            mCategoriesManager = null;
        }
    }

    /**
     * True only when a store is selected and its cached list exists for the current language and
     * is non-empty; this gates both the dialog and showing the button.
     */
    public boolean isActive() {
        StoreType selectedStore = getSelectedStore();
        return selectedStore != null && getCategories(selectedStore.getId()) != null && !getCategories(selectedStore.getId()).isEmpty();
    }

    /**
     * The store is set first so that the dialog or loader uses it. If a loader for the same store
     * is already running, the call returns without doing anything, so repeated taps do not start
     * duplicate requests. The dialog is not opened when a load finishes; it opens only when the
     * cache is already valid.
     */
    public void loadCategoriesOrShowDialog(FragmentActivity activity, StoreType storeToLoad) {
        setSelectedStore(storeToLoad);
        if (isStoreCategoriesLoaderRunning(getSelectedStore().getId())) {
            return;
        }
        if (!showCategoriesDialog(activity)) {
            loadCategoriesList(activity, getSelectedStore());
        }
    }

    private void loadCategoriesList(FragmentActivity currentActivity, StoreType storeToLoad) {
        loadCategoriesList(currentActivity, storeToLoad, null);
    }

    /**
     * A new loader starts only when none is running for this store and no valid cache exists. Any
     * loader for another store is cancelled first, so at most one loader is held. With a valid
     * cache, the given category is selected, or entry 0 (the whole-store item) when it is null,
     * and the button is shown. If this store's loader is still running, nothing changes.
     */
    public void loadCategoriesList(FragmentActivity currentActivity, StoreType storeToLoad, Category selectedCategory) {
        setSelectedStore(storeToLoad);
        List<Category> storeCategories = getCategories(getSelectedStore().getId());
        if (!isStoreCategoriesLoaderRunning(getSelectedStore().getId()) && !isActive()) {
            cancelCategoriesLoader();
            categoriesLoader = new CategoriesLoader(currentActivity, getSelectedStore(), selectedCategory);
            categoriesLoader.start();
            return;
        }
        if (isActive()) {
            setSelectedCategory(selectedCategory == null ? storeCategories.get(0) : selectedCategory);
            CategoriesManager.getInstance().showCategoriesButtonInToolbar(currentActivity, true);
        }
    }

    private boolean showCategoriesDialog(FragmentActivity currentActivity) {
        if (!isActive()) {
            return false;
        }

        // The dialog gets the cached list and the current selection; isActive above guarantees
        // that the list is non-null and non-empty.
        dialogFragment = CategoriesDialogFragment.newInstance(getCategories(getSelectedStore().getId()), selectedCategory);
        dialogFragment.setOnItemSelectedListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Category clickedItem = (Category) parent.getAdapter().getItem(position);
                // This comparison must run before setSelectedCategory overwrites the selection;
                // otherwise every click would look like a repeat and the listener would never
                // fire.
                boolean isAlreadySelected = isSameCurrent(getSelectedStore().getId(), clickedItem.getId());
                setSelectedCategory(clickedItem);

                if (categoriesListener != null && !isAlreadySelected) {
                    categoriesListener.onCategoriesSelected(getSelectedStore(), clickedItem);
                }

                // The dialog closes on every click, including a click on the category that was
                // already selected.
                dismissDialog();
            }
        });
        dialogFragment.show(currentActivity.getSupportFragmentManager(), "CategoriesDialogFragment");
        return true;
    }

    /**
     * Any exception thrown by dismiss is caught and not reported.
     */
    public void dismissDialog() {
        try {
            if (dialogFragment != null) {
                dialogFragment.dismiss();
            }
        } catch (Exception e) {
        }
    }

    private void cancelCategoriesLoader() {
        CustomThread.cancelTask(categoriesLoader);
    }

    /**
     * Only a loader for this same store id counts as running, so a loader for another store does
     * not block a load.
     */
    private boolean isStoreCategoriesLoaderRunning(int storeId) {
        return categoriesLoader != null && categoriesLoader.isRunning(storeId);
    }

    /**
     * Builds the synthetic whole-store category from the store's name string resource; its id is
     * "*" followed by the store id.
     */
    private Category getMainCategory(StoreType store) {
        return new Category(SPECIAL_CHAR + store.getId(), mContext.getString(store.name));
    }

    /**
     * Matches only when both the store id and the category id equal the current selection; with no
     * store or no category selected, it returns false.
     */
    private boolean isSameCurrent(int storeId, String categoryId) {
        StoreType currentStore = getSelectedStore();
        return (currentStore != null && selectedCategory != null) && getSelectedStore().getId() == storeId && selectedCategory.getId().equals(categoryId);
    }

    /**
     * Sends the device-info headers to the categories URL. The category JSON in field "r" is
     * parsed only when field "s" maps to SUCCESS. Any other status, and any exception from the
     * network, JSON or mapping, gives null, which the loader counts as a failed attempt.
     */
    private ArrayList<Category> requestCategoriesList() {
        try {
            Headers.Builder requestBuilder = Utilities.HTTPUtils.generateDeviceInfoBuilder(mContext);
            String response = Utilities.HTTPUtils.callExternalURL(SamConstants.ServicesConstants.CATEGORIES_REST_URL, requestBuilder.build());
            JSONObject jsonResponse = new JSONObject(response);
            APIResponseStatus apiResponseStatus = APIResponseStatus.getById(jsonResponse.optString("s"));
            if (apiResponseStatus == APIResponseStatus.SUCCESS) {
                String res = jsonResponse.optString("r");
                return JsonMapper.readData(res, new TypeReference<ArrayList<Category>>() {
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A space is added after the label, or before it in right-to-left layouts, and then the first
     * character is upper-cased. So "music" becomes "Music " left-to-right, but " music"
     * right-to-left, because the space is the character capitalized there. An empty label becomes
     * " ", so substring never fails.
     */
    private void setButtonText(String label) {
        if (getAnchorButton() != null) {
            label = UIUtils.isLayoutDirectionRTL() ? " " + label : label + " ";
            label = label.substring(0, 1).toUpperCase() + label.substring(1);
            getAnchorButton().setText(label);
        }
    }

    /**
     * A null language means this store was never cached, because setCategories always writes both
     * maps together. Example: a list cached under "en" returns null after the device switches to
     * "ar", so isActive fails and the next load fetches it again.
     */
    private ArrayList<Category> getCategories(int storeId) {
        ArrayList<Category> storeCategories = storesCategoriesMap.get(storeId);
        String storeLanguage = storesCategoriesLanguageMap.get(storeId);
        if (storeLanguage == null) {
            return storeCategories;
        }
        return storeLanguage.equals(getCurrentLanguage()) ? storeCategories : null;
    }

    /**
     * Stamps the list with the language in effect at this moment, not the language of the request.
     */
    private void setCategories(int storeId, ArrayList<Category> categories) {
        storesCategoriesMap.put(storeId, categories);
        storesCategoriesLanguageMap.put(storeId, getCurrentLanguage());
    }

    private String getCurrentLanguage() {
        return Locale.getDefault().getLanguage();
    }

    private Category getSelectedCategory() {
        return selectedCategory;
    }

    /**
     * Passing null clears the selection but leaves the button text as it was.
     */
    private void setSelectedCategory(Category selectedCategory) {
        this.selectedCategory = selectedCategory;
        if (selectedCategory != null) {
            setButtonText(selectedCategory.getName());
        }
    }

    private StoreType getSelectedStore() {
        return selectedStore;
    }

    private void setSelectedStore(StoreType selectedStore) {
        this.selectedStore = selectedStore;
    }

    public TextView getAnchorButton() {
        return btnCategories;
    }

    public void setAnchorButton(TextView anchorButton) {
        this.btnCategories = anchorButton;
    }

    public CategoriesListener getCategoriesListener() {
        return categoriesListener;
    }

    private void setCategoriesListener(CategoriesListener categoriesListener) {
        this.categoriesListener = categoriesListener;
    }

    public void showCategoriesButtonInToolbar(FragmentActivity activity, boolean show) {
        showCategoriesButtonInToolbar(activity, show, null, null);
    }

    /**
     * A store is applied only when showing. The button is shown only if isActive holds, but hiding
     * always goes ahead. The action bar title is hidden while the button is visible and shown
     * again when it is hidden, and a given category is applied only when showing.
     */
    public void showCategoriesButtonInToolbar(FragmentActivity activity, boolean show, StoreType storeToLoad, Category selectedCategory) {
        if (show && storeToLoad != null) {
            setSelectedStore(storeToLoad);
        }

        if (!show || isActive()) {
            if (btnCategories != null) {
                btnCategories.setVisibility(show ? View.VISIBLE : View.GONE);
            }
            if (activity instanceof AppCompatActivity) {
                if (((AppCompatActivity) activity).getSupportActionBar() != null) {
                    ((AppCompatActivity) activity).getSupportActionBar().setDisplayShowTitleEnabled(!show);
                }
            }

            if (show && selectedCategory != null) {
                setSelectedCategory(selectedCategory);
            }
        }
    }

    /**
     * Background load for one store. It captures the activity, the store and the category to
     * select at creation, and uses CustomThread's pre, background and post hooks in that order.
     */
    private class CategoriesLoader extends CustomThread {
        private StoreType mStore;
        private ArrayList<Category> categories;
        private boolean success;
        private FragmentActivity activity;
        private Category selectedCategory;

        CategoriesLoader(FragmentActivity activity, StoreType store, Category selectedCategory) {
            this.activity = activity;
            mStore = store;
            this.selectedCategory = selectedCategory;
        }

        @Override
        protected void onPreExecute() {
            // Clears the selection and blanks the button before the request, so no stale category
            // is shown while loading.
            setSelectedCategory(null);
            setButtonText("");
        }

        @Override
        protected void doInBackground() {
            // Makes up to 3 attempts and stops early on success or cancellation. For example,
            // null, null and then a list means success on the third attempt, while three nulls
            // leave success false.
            int counter = 3;
            while (!success && counter > 0 && !isCancelled()) {
                categories = requestCategoriesList();
                success = categories != null;
                counter--;
            }
        }

        @Override
        protected void onPostExecute() {
            if (success) {
                onSuccess(true, categories, selectedCategory);
            } else {
                onSuccess(false, null, selectedCategory);
            }
        }

        /**
         * The argument is compared with the loader's store id, despite its name.
         */
        boolean isRunning(int storeType) {
            return mStore.getId() == storeType && isRunning();
        }

        /**
         * The list is cached even if the user has since switched stores, so a later visit can use
         * it without a new request. The selection and button are updated only while mStore is
         * still the selected store, compared by reference. Exceptions during that update are
         * caught and ignored.
         */
        private void onSuccess(boolean success, ArrayList<Category> categories, Category selectedCategory) {
            if (categories != null) {
                ArrayList<Category> categoriesList = new ArrayList<>();
                categoriesList.add(getMainCategory(mStore));
                categoriesList.addAll(categories);
                setCategories(mStore.getId(), categoriesList);
            }

            try {
                if (getSelectedStore() != mStore) {
                    return;
                }
                if (success) {
                    setSelectedCategory(selectedCategory == null ? getCategories(mStore.getId()).get(0) : selectedCategory);
                    // Shows the button unless the application's current store type is MAIN; in
                    // that case this call hides it instead.
                    CategoriesManager.getInstance().showCategoriesButtonInToolbar(activity, Redemption.getInstance().getStoreType() != StoreType.MAIN);
                } else {
                    setButtonText("");
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Called from the dialog only when the clicked category differs from the current store's
     * selection.
     */
    public interface CategoriesListener {
        void onCategoriesSelected(StoreType storeType, Category category);
    }
}
