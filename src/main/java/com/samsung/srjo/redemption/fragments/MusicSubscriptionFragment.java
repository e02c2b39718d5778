/*
 * Shows a single card with the music subscription title and a manage button, hidden until a
 * background loader finds the user's current music subscription. PurchaseHistoryLoader polls the
 * IAP manager until its transaction request is complete, keeps the first current music
 * subscription, groups it into a map and, on the UI side, stores the result in the fragment's
 * fields and reveals the card. Clicking the button opens SubscriptionPlansFragment with that
 * subscription's transaction list. When nothing is found, the card and its parent view stay
 * hidden.
 */
package com.samsung.srjo.redemption.fragments;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.iap.TransactionsManager;
import com.samsung.srjo.redemption.iap.model.SubscriptionTransaction;
import com.samsung.srjo.redemption.iap.model.TransactionItem;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.CustomThread;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.DrawableManager;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles all music subscriptions related options.
 */
public class MusicSubscriptionFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "MusicSubscriptionsFragment";

    private SubscriptionTransaction mTransactionItem;
    /**
     * Maps the current subscription transaction to its grouped list; onClick passes the list for
     * mTransactionItem to the plans screen.
     */
    private Map<SubscriptionTransaction, List<SubscriptionTransaction>> mTransactionsMap;
    private PurchaseHistoryLoader mPurchaseHistoryLoader;

    private TextView txtGeneralTitle;
    private Button actionButton;
    private ProgressBar progress;
    private View separatorView;
    private int textColor54;

    public static MusicSubscriptionFragment newInstance() {
        Bundle args = new Bundle();
        MusicSubscriptionFragment instance = new MusicSubscriptionFragment();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The color comes from the store type that is active when the fragment is created.
        textColor54 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A54, Redemption.getInstance().getStoreType());
        // Needed so onOptionsItemSelected receives the home (Up) item.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean isApplyDefaultTheme() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.fr_purchase_history, container, false);
        /* Hidden until the subscription info has been loaded */
        inflatedView.setVisibility(View.GONE);
        txtGeneralTitle = (TextView) inflatedView.findViewById(R.id.txt_general_title);
        actionButton = (Button) inflatedView.findViewById(R.id.actionButton);
        separatorView = inflatedView.findViewById(R.id.item_separator);
        progress = (ProgressBar) inflatedView.findViewById(R.id.progressBar);

        // The list and "more" sections are hidden, leaving the title, separator, progress bar and
        // action button for this card.
        inflatedView.findViewById(R.id.recyclerView).setVisibility(View.GONE);
        inflatedView.findViewById(R.id.linear_more).setVisibility(View.GONE);

        actionButton.setOnClickListener(this);
        handleViewsColors(inflatedView);
        return inflatedView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        txtGeneralTitle.setText(R.string.music_subscription);
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setText(R.string.manage);
        separatorView.setVisibility(View.GONE);

        // Started after the views are bound, since the loader's onPreExecute and onPostExecute use
        // actionButton, progress and getView().
        mPurchaseHistoryLoader = new PurchaseHistoryLoader();
        mPurchaseHistoryLoader.start();
    }

    private void handleViewsColors(View inflatedView) {
        txtGeneralTitle.setTextColor(textColor54);
        actionButton.setTextColor(Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, StoreType.MAIN));
        inflatedView.setBackground(new DrawableManager.Builder(0)
                .fillColor(UIUtils.getSelectorColor())
                .corner(2)
                .build());
    }

    @Override
    public void onClick(View v) {
        // mTransactionItem is set by the time this runs, because the loader disables the button
        // and enables it again only after setting that field; with no connection it returns
        // without navigating.
        if (v == actionButton) {
            if (!Utilities.isConnected(activity, true)) return;

            String itemName = Redemption.getInstance().getString(R.string.music_subscription);
            mTransactionItem.setItemName(Utilities.createStringHashMapWithLocale(itemName));
            BaseItem item = Utilities.getBaseItemFromStore(StoreType.MUSIC);
            item.setTitle(itemName);
            // The plans screen replaces root_view and is added to the back stack, so Back returns
            // to this screen.
            SubscriptionPlansFragment fragment = SubscriptionPlansFragment.newInstance(item,
                    mTransactionsMap.get(mTransactionItem));
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.root_view, fragment, MusicSubscriptionFragment.TAG)
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            activity.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Cancelling ends the polling loop in doInBackground, which checks isCancelled on every
        // pass.
        CustomThread.cancelTask(mPurchaseHistoryLoader);
        super.onDestroy();
    }

    /**
     * Keeps at most one element: the first item for which isCurrentMusicSubscription is true, cast
     * to SubscriptionTransaction. No match gives an empty list, and null input gives null.
     */
    public static List<SubscriptionTransaction> filterList(List<TransactionItem> transactionItemList) {
        if (transactionItemList == null) return null;

        List<SubscriptionTransaction> tempList = new ArrayList<>();
        for (final TransactionItem transactionItem : transactionItemList) {
            if (Utilities.isCurrentMusicSubscription(transactionItem)) {
                tempList.add((SubscriptionTransaction) transactionItem);
                break;
            }
        }
        return tempList;
    }

    /**
     * A Task which responsible for getting subscription info
     */
    private class PurchaseHistoryLoader extends CustomThread {
        private Map<SubscriptionTransaction, List<SubscriptionTransaction>> transactionListMap;
        private SubscriptionTransaction transaction;

        @Override
        protected void onPreExecute() {
            // Disabled while loading, so onClick cannot run before mTransactionItem is set.
            actionButton.setEnabled(false);
        }

        @Override
        protected void doInBackground() {
            try {

                // Checks every 30 ms until the IAP manager reports the transaction request
                // complete or the task is cancelled.
                if (!isTransactionRequestComplete()) {
                    while (!isCancelled() && !isTransactionRequestComplete()) {
                        SystemClock.sleep(30);
                    }
                }

                // If cancelled, null passes through filterList and filterListToMap, which leaves
                // the item count at 0.
                final List<SubscriptionTransaction> transactionItemList
                        = MusicSubscriptionFragment.filterList(!isCancelled() ? TransactionsManager.INSTANCE.getTransactionItemList() : null);
                transactionListMap = filterListToMap(transactionItemList);

                if (transactionListMap != null && !transactionListMap.isEmpty()) {
                    // filterList returns at most one element, so the map has at most one key, and
                    // that key becomes the subscription shown.
                    transaction = new ArrayList<>(transactionListMap.keySet()).get(0);
                }
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPostExecute() {
            // The spinner is hidden whether or not a subscription was found.
            progress.setVisibility(View.GONE);
            // getView() is null if the view was destroyed during loading, and then nothing else is
            // touched.
            if (getView() != null) {
                if (getItemsCount() > 0) {
                    // The fields are set only when an item was found, and this is also the only
                    // place the button is enabled again.
                    mTransactionItem = transaction;
                    mTransactionsMap = transactionListMap;
                    actionButton.setEnabled(true);
                    getView().setVisibility(View.VISIBLE);
                } else {
                    getView().setVisibility(View.GONE);
                    /* Hide the holderView that contain its parent as well */
                    if (getView().getParent() instanceof ViewGroup)
                        ((ViewGroup) getView().getParent()).setVisibility(View.GONE);
                }
            }
        }

        /**
         * Groups transactions by map-key equality, so an input of [A] gives {A: [A]}; null input
         * returns null.
         */
        private Map<SubscriptionTransaction, List<SubscriptionTransaction>> filterListToMap(List<SubscriptionTransaction> transactionItemList) {
            if (transactionItemList == null) return null;

            Map<SubscriptionTransaction, List<SubscriptionTransaction>> map = new HashMap<>();
            for (SubscriptionTransaction subscriptionTransaction : transactionItemList) {
                List<SubscriptionTransaction> tempList = map.get(subscriptionTransaction);
                if (tempList == null) {
                    map.put(subscriptionTransaction, tempList = new ArrayList<>());
                }
                tempList.add(subscriptionTransaction);
            }

            return map;
        }

        private int getItemsCount() {
            return transactionListMap != null ? transactionListMap.size() : 0;
        }

        /**
         * Delegates to the IAP manager and is read on every pass of the polling loop.
         */
        private boolean isTransactionRequestComplete() {
            return Redemption.getInstance().getIAPManager().isTransactionRequestComplete();
        }
    }
}
