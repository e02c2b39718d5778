/*
 * Lists the user's magazine subscription transactions in a RecyclerView, either in full mode or as
 * a compact card capped at ten rows. onActivityCreated sets the title and header for the mode and
 * starts a PurchaseHistoryLoader thread. That thread polls the IAP manager until its transaction
 * request completes, keeps priced magazine subscriptions whose status is not COMPLETED, and groups
 * equal transactions into a map. onPostExecute gives the map to PurchaseHistoryAdapter, whose row
 * buttons open subscription plans for the tapped key with its grouped transactions. In card mode
 * an empty result hides the view and its parent, and onDestroy cancels the loader.
 */
package com.samsung.srjo.redemption.fragments;

import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.BaseActivity;
import com.samsung.srjo.redemption.activities.DistributorActivity;
import com.samsung.srjo.redemption.activities.UserProfileActivity;
import com.samsung.srjo.redemption.enums.ImageQuality;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.enums.TransactionStatus;
import com.samsung.srjo.redemption.iap.TransactionsManager;
import com.samsung.srjo.redemption.iap.model.SubscriptionTransaction;
import com.samsung.srjo.redemption.iap.model.TransactionItem;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.CustomThread;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.CircularTransformation;
import com.samsung.srjo.redemption.utilities.ui.DrawableManager;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.view.civ.CircularImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MagazinesSubscriptionFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = "MagazineSubscriptionsFragment";
    /**
     * Row cap used only in card mode (showAllItems false); full mode shows every key.
     */
    private static final int MAX_ITEM_TO_SHOW = 10;
    private static final String SHOW_ALL_ITEMS_KEY = "show_all_items";

    private RecyclerView recyclerView;
    private ProgressBar progress;
    private View contentView, linearMore, linearHeader;
    private TextView txtGeneralTitle;
    private BaseActivity mActivity;
    private Button actionButton;
    private Drawable mPlaceHolder;
    private int textColor87, textColor54, circularImageSize;
    private PurchaseHistoryLoader mPurchaseHistoryLoader;

    /**
     * Full mode is the default when the arguments lack the flag; onCreate overwrites this from the
     * arguments.
     */
    private boolean showAllItems = true;

    public static MagazinesSubscriptionFragment newInstance(boolean showAllItems) {
        Bundle arg = new Bundle();
        arg.putBoolean(SHOW_ALL_ITEMS_KEY, showAllItems);

        MagazinesSubscriptionFragment fragment = new MagazinesSubscriptionFragment();
        fragment.setArguments(arg);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cached host; the cast throws if the hosting activity is not a BaseActivity.
        mActivity = (BaseActivity) getActivity();
        textColor87 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A87, Redemption.getInstance().getStoreType());
        textColor54 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A54, Redemption.getInstance().getStoreType());
        // One pixel diameter serves the placeholder, the cropper URL's width and height, and the
        // Picasso circular transform, so thumbnails and placeholder match in size.
        circularImageSize = (int) mActivity.getResources().getDimension(R.dimen.general_42_dp);
        // Built once and shared by every row as the empty-URL image and the Picasso placeholder.
        mPlaceHolder = new BitmapDrawable(mActivity.getResources(),
                new CircularTransformation(circularImageSize).transform(Redemption.getInstance().getColorLoader().getColorID(ColorType.PLACEHOLDER, Redemption.getInstance().getStoreType())));

        showAllItems = getArguments().getBoolean(SHOW_ALL_ITEMS_KEY, showAllItems);
        // In full mode a UserProfileActivity host shows its action bar again.
        if (showAllItems) {
            if (getActivity() instanceof UserProfileActivity) ((UserProfileActivity) getActivity()).showActionBar();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        contentView = inflater.inflate(R.layout.fr_purchase_history, container, false);
        // Kept hidden until onPostExecute shows it, or leaves it hidden in card mode when no items
        // were found.
        contentView.setVisibility(View.GONE);

        linearHeader = contentView.findViewById(R.id.linear_header);
        txtGeneralTitle = (TextView) contentView.findViewById(R.id.txt_general_title);
        actionButton = (Button) contentView.findViewById(R.id.actionButton);
        recyclerView = (RecyclerView) contentView.findViewById(R.id.recyclerView);
        progress = (ProgressBar) contentView.findViewById(R.id.progressBar);

        linearMore = contentView.findViewById(R.id.linear_more);
        linearMore.setOnClickListener(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.setHasFixedSize(true);

        // Must run after the lookups above, since it colors txtGeneralTitle, linearMore and
        // actionButton through these fields.
        handleViewsColors(contentView);

        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Full mode puts the title in the action bar and hides the in-layout header, more row and
        // button; card mode writes the title into the header instead.
        if (showAllItems) {

            if(mActivity.getSupportActionBar() != null) {
                mActivity.getSupportActionBar().setTitle(R.string.magazines_subscription);
            }
            linearHeader.setVisibility(View.GONE);
            linearMore.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
        } else {

            txtGeneralTitle.setText(R.string.magazines_subscription);
            actionButton.setVisibility(View.GONE);
        }

        // Runs here because it needs getView(), which is set only after onCreateView returns.
        handleLayoutChange();

        // Started after the views exist, since the loader's onPreExecute and onPostExecute use
        // recyclerView, linearMore, progress and getView().
        mPurchaseHistoryLoader = new PurchaseHistoryLoader();
        mPurchaseHistoryLoader.start();
    }

    private void handleLayoutChange() {
        // Only full mode on tablets gets the modified margins; card mode keeps the layout's
        // margins.
        if (showAllItems && UIUtils.isTablet()) {
            UIUtils.modifyViewMargin(getView());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        handleLayoutChange();
    }

    private void handleViewsColors(View rootView) {

        txtGeneralTitle.setTextColor(textColor54);
        ((TextView) rootView.findViewById(R.id.more_text)).setTextColor(textColor87);

        linearMore.setBackground(UIUtils.getViewSelector(UIUtils.getCardSelectorColor()));
        rootView.findViewById(R.id.item_separator).setBackgroundColor(UIUtils.getSelectorColor());
        rootView.findViewById(R.id.more_separator).setBackgroundColor(UIUtils.getSelectorColor());

        actionButton.setTextColor(Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, StoreType.MAIN));

        if (!showAllItems) {
            // Card mode draws itself as a rounded card filled with the selector color; full mode
            // keeps the layout background.
            rootView.setBackground(new DrawableManager.Builder(0).fillColor(UIUtils.getSelectorColor()).corner(2).build());
        }
    }

    @Override
    public boolean isApplyDefaultTheme() {
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v == linearMore) {
            DistributorActivity.startMagazinesSubscriptionFragment(mActivity);
        }
    }

    @Override
    public void onDestroy() {
        // Stops the loader along with the fragment; doInBackground checks isCancelled both while
        // waiting and before it reads the transactions.
        CustomThread.cancelTask(mPurchaseHistoryLoader);
        super.onDestroy();
    }

    private class PurchaseHistoryLoader extends CustomThread {

        /**
         * Written on the background thread and read in onPostExecute; it stays null when the task
         * was cancelled or an exception was thrown, which gives zero items.
         */
        private Map<SubscriptionTransaction, List<SubscriptionTransaction>> transactionListMap;

        @Override
        protected void onPreExecute() {

            // Only the list and the more row are hidden; the progress bar stays visible until
            // onPostExecute.
            recyclerView.setVisibility(View.GONE);
            linearMore.setVisibility(View.GONE);
        }

        @Override
        protected void doInBackground() {

            try {

                // Waits in 30 ms steps with no timeout, so it only leaves once the IAP manager
                // reports the request complete or the task is cancelled.
                while (!isTransactionRequestComplete() && !isCancelled()) {
                    SystemClock.sleep(30);
                }

                // When cancelled, null passes through both filters and leaves the map null.
                List<SubscriptionTransaction> filterList = filterList(!isCancelled() ? TransactionsManager.INSTANCE.getTransactionItemList() : null);
                transactionListMap = filterListToMap(filterList);

            } catch (Exception exp) {
                // the map stays unset and the list shows no items
            }
        }

        @Override
        protected void onPostExecute() {

            // The adapter is built even for a null map, in which case getItemCount returns 0.
            PurchaseHistoryAdapter adapter = new PurchaseHistoryAdapter(transactionListMap, showAllItems);
            recyclerView.setAdapter(adapter);
            progress.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // The fragment's view may already be gone when the background work ends.
            if (getView() != null) {
                // In card mode with nothing to show, the parent container is hidden as well, so no
                // empty card remains on screen.
                if (!showAllItems && getItemsCount() == 0) {

                    getView().setVisibility(View.GONE);
                    if (getView().getParent() instanceof ViewGroup) {
                        ((ViewGroup) getView().getParent()).setVisibility(View.GONE);
                    }
                } else {
                    getView().setVisibility(View.VISIBLE);
                }
            }
        }

        private List<SubscriptionTransaction> filterList(List<TransactionItem> transactionList) {

            if (transactionList == null) {
                return null;
            }

            List<SubscriptionTransaction> purchasedMagazinesList = new ArrayList<>();
            for (TransactionItem transactionItem : transactionList) {

                // Keeps only SubscriptionTransaction items with a non-empty price and MAGAZINE
                // media type; unpriced items and other media are dropped.
                if (transactionItem instanceof SubscriptionTransaction && !TextUtils.isEmpty(transactionItem.getPrice()) && transactionItem.getMediaType() == MediaType.MAGAZINE) {

                    SubscriptionTransaction subscriptionTransaction = ((SubscriptionTransaction) transactionItem);

                    // A priced magazine subscription with status COMPLETED is dropped, while the
                    // same item with any other status is kept.
                    if (subscriptionTransaction.getStatus() != TransactionStatus.COMPLETED) {
                        purchasedMagazinesList.add(subscriptionTransaction);
                    }
                }
            }

            return purchasedMagazinesList;
        }

        private Map<SubscriptionTransaction, List<SubscriptionTransaction>> filterListToMap(List<SubscriptionTransaction> transactionList) {

            if (transactionList == null) {
                return null;
            }

            // HashMap key order is unspecified, so row order follows hash iteration order, not the
            // order of the transaction list.
            Map<SubscriptionTransaction, List<SubscriptionTransaction>> purchasedMagazinesMaps = new HashMap<>();

            for (SubscriptionTransaction subscriptionTransaction : transactionList) {

                // Grouping relies on SubscriptionTransaction's equals and hashCode; for equal
                // transactions A1 then A2, A1 becomes the key mapped to [A1, A2].
                List<SubscriptionTransaction> samePurchases = purchasedMagazinesMaps.get(subscriptionTransaction);
                if (samePurchases == null) {
                    samePurchases = new ArrayList<>();
                    purchasedMagazinesMaps.put(subscriptionTransaction, samePurchases);
                }

                samePurchases.add(subscriptionTransaction);
            }

            return purchasedMagazinesMaps;
        }

        private int getItemsCount() {
            return transactionListMap != null ? transactionListMap.size() : 0;
        }


        private boolean isTransactionRequestComplete() {
            return Redemption.getInstance().getIAPManager().isTransactionRequestComplete();
        }

    }


    private class PurchaseHistoryAdapter extends RecyclerView.Adapter<PurchaseHistoryViewHolder> {

        private Map<SubscriptionTransaction, List<SubscriptionTransaction>> transactionListMap;
        private List<SubscriptionTransaction> purchaseInfoList;
        private LayoutInflater inflater = LayoutInflater.from(mActivity);
        private boolean showAllItems;

        public PurchaseHistoryAdapter(Map<SubscriptionTransaction, List<SubscriptionTransaction>> transactionListMap, boolean showAllItems) {
            this.showAllItems = showAllItems;
            this.transactionListMap = transactionListMap;
            // Keys are copied into a list so rows can be fetched by position; the adapter keeps
            // the map to look up each key's group on click.
            this.purchaseInfoList = transactionListMap == null ? null : new ArrayList<>(transactionListMap.keySet());
        }

        @Override
        public int getItemCount() {

            // For example, 14 keys give 10 rows in card mode and 14 in full mode, while 6 keys
            // give 6 rows in either mode.
            return purchaseInfoList == null ? 0 : (showAllItems || purchaseInfoList.size() <= MAX_ITEM_TO_SHOW) ? purchaseInfoList.size() : MAX_ITEM_TO_SHOW;
        }

        public SubscriptionTransaction getItem(int position) {
            return purchaseInfoList.get(position);
        }

        @Override
        public PurchaseHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PurchaseHistoryViewHolder(inflater.inflate(R.layout.list_item_purchase_subscription_row, parent, false));
        }

        @Override
        public void onBindViewHolder(final PurchaseHistoryViewHolder holder, int position) {

            final SubscriptionTransaction transactionItem = getItem(position);

            holder.txtTitle.setText(Utilities.getProperStringFromLocale(transactionItem.getItemName()));

            String mediaImage = transactionItem.getItemImageUrl();

            // An empty or null URL shows the shared placeholder and makes no network request.
            if (TextUtils.isEmpty(mediaImage)) {
                holder.circularThumb.setImageDrawable(mPlaceHolder);
            } else {

                // The cropper URL takes the circle size as both width and height, followed by the
                // image URL, and then gets low-quality metadata appended.
                String croppedUrl = Utilities.appendImageMetaData(String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL,
                        circularImageSize,
                        circularImageSize,
                        mediaImage),
                        ImageQuality.LOW);

                // The placeholder shows until the download finishes, and the result is cropped to
                // a circle of the same diameter.
                Redemption.getInstance().getPicassoClient()
                        .load(croppedUrl)
                        .placeholder(mPlaceHolder)
                        .transform(new CircularTransformation(circularImageSize))
                        .into(holder.circularThumb);
            }

            // The last visible row hides its separator; in card mode with a capped count, the
            // tenth row counts as last.
            holder.itemSeparator.setVisibility(isLast(position) ? View.GONE : View.VISIBLE);

            holder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The position is read at click time, so a recycled holder resolves to the row
                    // it currently shows.
                    SubscriptionTransaction item = getItem(holder.getAdapterPosition());
                    BaseItem baseItem = Utilities.getBaseItemFromStore(StoreType.MAGAZINE);
                    // The id and the group id both take the transaction's item id as a string.
                    baseItem.setId("" + item.getItemId());
                    baseItem.setGroupId("" + item.getItemId());
                    baseItem.setTitle(Utilities.getProperStringFromLocale(transactionItem.getItemName()));
                    // The plans screen receives every transaction grouped under this key, not just
                    // the clicked one.
                    DistributorActivity.startSubscriptionPlansFragment(mActivity, baseItem, transactionListMap.get(item));
                }
            });
        }

        public boolean isLast(int index) {
            // Compares against the visible count, so the ten-row cap is respected.
            return index + 1 == getItemCount();
        }
    }

    private class PurchaseHistoryViewHolder extends RecyclerView.ViewHolder {

        public CircularImageView circularThumb;
        public TextView txtTitle;
        public Button actionButton;
        public View itemSeparator;

        public PurchaseHistoryViewHolder(View itemView) {
            super(itemView);
            circularThumb = (CircularImageView) itemView.findViewById(R.id.circular_thumb);
            txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
            actionButton = (Button) itemView.findViewById(R.id.actionButton);
            itemSeparator = itemView.findViewById(R.id.item_separator);

            circularThumb.setClickable(false);
            circularThumb.removeProgressMode(8);
            txtTitle.setTextColor(textColor87);

            // The button uses the MAIN store's accent color whatever the current store type is,
            // matching the header button colored in handleViewsColors.
            actionButton.setTextColor(Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, StoreType.MAIN));
            itemSeparator.setBackgroundColor(UIUtils.getSelectorColor());
        }
    }
}
