/*
 * Shows the user's in-app purchase and subscription transactions either as a full scrollable list
 * or as a compact card with a button that opens the full list, chosen by the boolean passed to
 * newInstance. onCreate resolves theme colors and a circular placeholder, onCreateView inflates
 * the layout and starts a PurchaseHistoryLoader, and onActivityCreated sets header, button and
 * list visibility for the chosen mode. The loader waits in the background until the IAP manager
 * reports the transaction request complete, keeps transactions with a non-empty price, then fills
 * PurchaseHistoryAdapter or, in compact mode with nothing to show, hides the card and its parent.
 * Rows offer a detail screen on tap in full mode and media-specific actions from an overflow
 * button, and onDestroy cancels the loader.
 */
package com.samsung.srjo.redemption.fragments;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.UserProfileActivity;
import com.samsung.srjo.redemption.enums.ImageQuality;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.iap.TransactionsManager;
import com.samsung.srjo.redemption.iap.model.PurchaseTransaction;
import com.samsung.srjo.redemption.iap.model.RefundStatus;
import com.samsung.srjo.redemption.iap.model.SubscriptionTransaction;
import com.samsung.srjo.redemption.iap.model.TransactionItem;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.model.MagazineItem;
import com.samsung.srjo.redemption.model.MusicItem;
import com.samsung.srjo.redemption.model.RingtoneItem;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.themes.Utils;
import com.samsung.srjo.redemption.utilities.CustomThread;
import com.samsung.srjo.redemption.utilities.FragmentHelper;
import com.samsung.srjo.redemption.utilities.FragmentsHelper;
import com.samsung.srjo.redemption.utilities.ItemOptionHelper;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.CircularTransformation;
import com.samsung.srjo.redemption.utilities.ui.DrawableManager;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.view.civ.CircularImageView;
import com.samsung.srjo.view.civ.RoundedProgressView;

import java.util.ArrayList;
import java.util.List;

public class PurchaseHistoryFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = "PurchaseHistoryFragment";
    /**
     * Argument key read in onCreate; a missing key falls back to the field's initial value of
     * true.
     */
    private static final String SHOW_ALL_ITEMS_KEY = "show_all_items";
    /**
     * Row cap applied by PurchaseHistoryAdapter.getItemCount when the adapter is built with
     * showAllItems false; for example 10 transactions give 4 rows.
     */
    private static final int MAX_ITEM_TO_SHOW = 4;
    /**
     * True selects the full-list mode with action bar title, options menu and progress bar; false
     * selects the compact card that stays hidden until loading finds at least one transaction.
     */
    private boolean showAllItems = true;
    /**
     * Kept so onDestroy can cancel the background wait; the loader's polling loop checks
     * isCancelled on each pass.
     */
    private PurchaseHistoryLoader mPurchaseHistoryLoader;
    private FragmentHelper mFragmentHelper;
    private RecyclerView recyclerView;
    private Drawable mPlaceHolder;
    /**
     * Thumbnail edge in pixels, from the 42dp dimension; used for the placeholder, the image
     * cropper URL and every CircularTransformation so all thumbnails match.
     */
    private int circularImageSize;
    private PurchaseHistoryAdapter mPurchaseHistoryAdapter;
    private Button actionButton;
    private TextView txtGeneralTitle;
    private View linearMore, linearHeader;
    private ProgressBar progress;
    private View contentView;
    private int accentColor;
    private int textColor87;
    private int textColor54;
    private int accentColorGreen;
    private Drawable musicSubImage;
    private int defaultColorA12Dark;

    /**
     * Factory used both by callers and by onClick; the fragment expects its arguments to come from
     * here, because onCreate calls getArguments().getBoolean without a null check.
     */
    public static PurchaseHistoryFragment newInstance(boolean showAllItems) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(SHOW_ALL_ITEMS_KEY, showAllItems);
        PurchaseHistoryFragment fragment = new PurchaseHistoryFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Colors are resolved once here and reused by every row and view holder; accentColorGreen
        // marks approved refunds and textColor87 is the normal price color.
        textColor87 = Redemption.getInstance().getColorLoader()
                .getColorID(ColorType.DEFAULT_COLOR_A87, Redemption.getInstance().getStoreType());
        textColor54 = Redemption.getInstance().getColorLoader()
                .getColorID(ColorType.DEFAULT_COLOR_A54, Redemption.getInstance().getStoreType());
        accentColorGreen = ContextCompat.getColor(activity, R.color.green_text_color);
        defaultColorA12Dark = Redemption.getInstance().getColorLoader().getColorIdByTheme(ColorType.BORDER_LESS, StoreType.MAIN,
                2);
        accentColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, StoreType.MAIN);
        circularImageSize = (int) activity.getResources().getDimension(R.dimen.general_42_dp);
        // The placeholder is a circular bitmap built from the store's placeholder color at
        // circularImageSize, so rows show a round shape of the final size while an image loads or
        // when an item has no image URL.
        mPlaceHolder = new BitmapDrawable(activity.getResources(),
                new CircularTransformation(circularImageSize).transform(
                        Redemption.getInstance().getColorLoader().getColorID(ColorType.PLACEHOLDER,
                                Redemption.getInstance().getStoreType())));

        showAllItems = getArguments().getBoolean(SHOW_ALL_ITEMS_KEY, showAllItems);

        // Only full mode claims the action bar and enables the options menu, which
        // onOptionsItemSelected needs for the home button to navigate back.
        if (showAllItems) {
            if (getActivity() instanceof UserProfileActivity) ((UserProfileActivity) getActivity()).showActionBar();
            setHasOptionsMenu(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // In compact mode the root starts hidden so an empty card never flashes; onPostExecute
        // reveals it only when there are transactions.
        contentView = inflater.inflate(R.layout.fr_purchase_history, container, false);
        if (!showAllItems) {
            contentView.setVisibility(View.GONE);
        }
        linearHeader = contentView.findViewById(R.id.linear_header);
        txtGeneralTitle = (TextView) contentView.findViewById(R.id.txt_general_title);
        actionButton = (Button) contentView.findViewById(R.id.actionButton);
        recyclerView = (RecyclerView) contentView.findViewById(R.id.recyclerView);
        progress = (ProgressBar) contentView.findViewById(R.id.progressBar);
        linearMore = contentView.findViewById(R.id.linear_more);

        linearMore.setOnClickListener(this);
        actionButton.setOnClickListener(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setHasFixedSize(true);

        handleViewsColors(contentView);
        // The helper manages error screens inside items_container; the loader clears them before
        // loading and shows no_data_found when the full list is empty.
        mFragmentHelper = new FragmentHelper(fragmentManager, R.id.items_container);
        // Loading starts here rather than in onCreate because onPreExecute and onPostExecute touch
        // the views found just above.
        startDataFetcherTask();
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Full mode hides the compact header, the more link and the View button and lets the list
        // fill the screen; on tablets it adds an 8dp top margin.
        if (showAllItems) {
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().setTitle(R.string.purchase_history_title);
            }
            linearHeader.setVisibility(View.GONE);
            linearMore.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);

            if (UIUtils.isTablet() && getView() != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getView().getLayoutParams();
                params.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.general_8_dp);
                getView().setLayoutParams(params);
            }
        } else {
            // Compact mode keeps only the title and the View button; list, progress, separator and
            // more link stay hidden, and the loader only decides whether the whole card is
            // visible.
            txtGeneralTitle.setText(R.string.purchase_history_title);
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText(R.string.view);
            contentView.findViewById(R.id.item_separator).setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
            linearMore.setVisibility(View.GONE);
        }

        handleLayoutChange();
    }

    /**
     * Called from onActivityCreated and again from onConfigurationChanged so tablet margins in
     * full mode are recomputed after rotation or resize.
     */
    private void handleLayoutChange() {
        if (showAllItems && UIUtils.isTablet()) {
            UIUtils.modifyViewMargin(getView());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        handleLayoutChange();
    }

    @Override
    public boolean isApplyDefaultTheme() {
        return false;
    }

    private void handleViewsColors(View v) {

        txtGeneralTitle.setTextColor(textColor54);
        ((TextView) v.findViewById(R.id.more_text)).setTextColor(textColor87);

        linearMore.setBackground(UIUtils.getViewSelector(UIUtils.getCardSelectorColor()));
        v.findViewById(R.id.item_separator).setBackgroundColor(UIUtils.getSelectorColor());
        v.findViewById(R.id.more_separator).setBackgroundColor(UIUtils.getSelectorColor());

        actionButton.setTextColor(Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, StoreType.MAIN));
        // The compact card gets a rounded filled background; in full mode only tablets get the
        // card shape, and phones keep the layout's own background.
        if (!showAllItems) {
            v.setBackground(new DrawableManager.Builder(Color.TRANSPARENT).fillColor(UIUtils.getSelectorColor()).corner(2).build());
        } else {
            if (UIUtils.isTablet()) {
                UIUtils.cardShapeView(v, UIUtils.getCardSelectorColor(), UIUtils.getSelectorColor());
            }
        }
    }

    private void startDataFetcherTask() {
        mPurchaseHistoryLoader = new PurchaseHistoryLoader();
        mPurchaseHistoryLoader.start();
    }

    @Override
    public void onClick(View v) {
        PurchaseHistoryFragment fragment = null;
        // Both the more link and the View button open a new full-list instance in root_view under
        // TAG and add the transaction to the back stack, so Back returns to the screen that held
        // the card.
        if (v == linearMore) {
            fragment = PurchaseHistoryFragment.newInstance(true);
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.root_view, fragment, TAG)
                    .addToBackStack(null).commit();
        } else if (v == actionButton) {
            fragment = PurchaseHistoryFragment.newInstance(true);
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.root_view, fragment, TAG)
                    .addToBackStack(null).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button is handled as Back, which pops the back-stack entry added by onClick.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        CustomThread.cancelTask(mPurchaseHistoryLoader);
        super.onDestroy();
    }

    /**
     * Background loader built on CustomThread: onPreExecute resets the views, doInBackground waits
     * for and filters the transactions, and onPostExecute shows them; the result travels between
     * the hooks in mTransactionsList.
     */
    private class PurchaseHistoryLoader extends CustomThread {

        private List<TransactionItem> mTransactionsList;

        @Override
        protected void onPreExecute() {
            // Clears a previous no-data screen and hides the list while loading; the progress bar
            // is shown only in full mode because the compact card has none visible.
            mFragmentHelper.removeErrorFragment();
            if (showAllItems) {
                progress.setVisibility(View.VISIBLE);
            }
            recyclerView.setVisibility(View.GONE);
            linearMore.setVisibility(View.GONE);
        }

        @Override
        protected void doInBackground() {
            try {
                // Polls every 30 ms until the IAP manager reports the transaction request
                // complete; checking isCancelled on every pass lets onDestroy stop the wait
                // instead of leaving the thread sleeping.
                while (!isCancelled() && !isTransactionRequestComplete()) {
                    SystemClock.sleep(30);
                }
                if (isCancelled()) {
                    return;
                }
                // Any exception is swallowed, leaving mTransactionsList null, which getItemsCount
                // and the adapter both treat as zero items.
                mTransactionsList = filterList(TransactionsManager.INSTANCE.getTransactionItemList());
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPostExecute() {

            // The fragment's view can be gone by the time loading ends, so nothing is touched
            // without it.
            if (getView() == null) {
                return;
            }
            if (showAllItems) {
                getView().setVisibility(View.VISIBLE);
                // The adapter is built only in full mode, which therefore always shows every
                // transaction; compact mode only uses the count to decide whether the card appears
                // at all.
                mPurchaseHistoryAdapter = new PurchaseHistoryAdapter(mTransactionsList, showAllItems);
                recyclerView.setAdapter(mPurchaseHistoryAdapter);
                progress.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                if (getItemsCount() == 0) {
                    mFragmentHelper.showErrorFragment(R.string.no_data_found, noDataFoundResource, false);
                }
            } else {
                // An empty compact card hides both itself and its parent ViewGroup so the hosting
                // screen keeps no blank slot.
                if (getItemsCount() == 0) {
                    getView().setVisibility(View.GONE);
                    if (getView().getParent() instanceof ViewGroup) {
                        ((ViewGroup) getView().getParent()).setVisibility(View.GONE);
                    }
                    return;
                }
                getView().setVisibility(View.VISIBLE);
            }
        }

        /**
         * Filter List and remove transactions whose price is empty
         */
        private List<TransactionItem> filterList(List<TransactionItem> transactionItems) {
            // A null source list stays null rather than becoming empty; getItemsCount maps both to
            // zero.
            if (transactionItems == null) {
                return null;
            }

            List<TransactionItem> filtered = new ArrayList<>();
            for (TransactionItem item : transactionItems) {
                if (!TextUtils.isEmpty(item.getPrice())) {
                    filtered.add(item);
                }
            }
            return filtered;
        }

        private int getItemsCount() {
            return mTransactionsList != null ? mTransactionsList.size() : 0;
        }

        private boolean isTransactionRequestComplete() {
            return Redemption.getInstance().getIAPManager().isTransactionRequestComplete();
        }

    }

    /**
     * The adapter keeps its own showAllItems copy, which decides both the row cap and whether
     * tapping a row opens the detail screen.
     */
    private class PurchaseHistoryAdapter extends RecyclerView.Adapter<PurchaseHistoryViewHolder> {

        private LayoutInflater inflater = LayoutInflater.from(activity);
        private List<TransactionItem> transactions;

        private boolean showAllItems;

        PurchaseHistoryAdapter(List<TransactionItem> transactions, boolean showAllItems) {
            this.transactions = transactions;
            this.showAllItems = showAllItems;
        }

        @Override
        public int getItemCount() {
            if (transactions == null) {
                return 0;
            }
            // With showAllItems false and more than MAX_ITEM_TO_SHOW transactions the count is
            // capped; otherwise it is the full size, and a null list gives zero.
            if (!showAllItems && transactions.size() > MAX_ITEM_TO_SHOW) {
                return MAX_ITEM_TO_SHOW;
            }
            return transactions.size();
        }

        public TransactionItem getItem(int position) {
            return transactions.get(position);
        }

        @Override
        public PurchaseHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = inflater.inflate(R.layout.list_item_purchase_history_row, parent, false);
            return new PurchaseHistoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final PurchaseHistoryViewHolder holder, int position) {

            final TransactionItem transactionItem = getItem(position);
            // Items are expected to be either PurchaseTransaction or SubscriptionTransaction; the
            // date lookup below casts every non-purchase item to SubscriptionTransaction.
            boolean isPurchase = transactionItem instanceof PurchaseTransaction;
            if (isPurchase) {
                holder.txtTitle.setText(Utilities.getProperStringFromLocale(transactionItem.getItemName()));

                // The subtitle is a type label taken from the media type, with the group wording
                // for ItemType.GROUP and the item wording otherwise.
                String name = transactionItem.getItemType() == ItemType.GROUP ?
                        Utilities.getGroupText(activity, Utilities.getBaseItemFromMediaType(transactionItem.getMediaType())) :
                        Utilities.getItemText(activity, Utilities.getBaseItemFromMediaType(transactionItem.getMediaType()));

                PurchaseTransaction purchaseTransaction = (PurchaseTransaction) transactionItem;
                // A magazine with a non-empty localized group name gets that name prepended, for
                // example group "X" and label "Issue" give "X Issue".
                if (transactionItem.getMediaType() == MediaType.MAGAZINE && !TextUtils.isEmpty(
                        Utilities.getProperStringFromLocale(purchaseTransaction.getGroupName()))) {
                    name = Utilities.getProperStringFromLocale(purchaseTransaction.getGroupName()) + " " + name;
                }
                holder.txtSubtitle.setText(name);

            } else if (transactionItem instanceof SubscriptionTransaction) {

                SubscriptionTransaction subscriptionTransaction = (SubscriptionTransaction) transactionItem;
                // A subscription's title comes from its own toString(Context); audio subscriptions
                // get a fixed music-subscription subtitle, and the others show the item name.
                holder.txtTitle.setText(subscriptionTransaction.toString(getContext()));
                if (subscriptionTransaction.getMediaType() == MediaType.AUDIO) {
                    holder.txtSubtitle.setText(Redemption.getInstance().getString(R.string.music_subscription));
                } else {
                    holder.txtSubtitle.setText(Utilities.getProperStringFromLocale(transactionItem.getItemName()));
                }
            }

            // Purchases are dated by due date and subscriptions by start date; a value of 0 means
            // no date, and the date view is then hidden.
            long transactionDate = isPurchase ? ((PurchaseTransaction) transactionItem).getDueDate() : ((SubscriptionTransaction) transactionItem)
                    .getStartDate();

            if (transactionDate == 0) {
                holder.txtDate.setVisibility(View.GONE);
            } else {
                holder.txtDate.setVisibility(View.VISIBLE);
                holder.txtDate.setText(Utilities.getShortFormattedDate(transactionDate));
            }

            // The refund checks below replace this text, so the refund status shows instead of the
            // price for the two refund states.
            String priceOrStatusText = Utilities.getPriceText(transactionItem);

            // If refund is approved then Status should be shown instead of
            // Price
            if (transactionItem.getRefundStatus() == RefundStatus.APPROVED) {
                priceOrStatusText = transactionItem.getRefundStatus().toString();
            }

            if (transactionItem.getRefundStatus() == RefundStatus.IN_PROGRESS) {
                priceOrStatusText = activity.getString(R.string.refund_request_in_progress);
            }

            // The color is set on every bind, so a recycled row that showed an approved refund in
            // green returns to the normal color.
            final int textColor = transactionItem.getRefundStatus() == RefundStatus.APPROVED ? accentColorGreen : textColor87;

            holder.txtPrice.setTextColor(textColor);
            // The price is hidden when its text is empty, and the zero-price check after this
            // overrides the visibility even when a refund status text is present.
            holder.txtPrice.setVisibility(TextUtils.isEmpty(priceOrStatusText) ? View.GONE : View.VISIBLE);
            if (Utilities.isZeroPriced(transactionItem)) {
                holder.txtPrice.setVisibility(View.GONE);
            }

            // Text is written only when non-empty; an empty result leaves the old text, but the
            // view is already hidden in that case.
            if (!TextUtils.isEmpty(priceOrStatusText)) {
                holder.txtPrice.setText(priceOrStatusText);
            }

            // Music subscriptions use one of two bundled drawables picked from Utils.sTheme; other
            // items load a cropped remote image, or the placeholder when they have no image URL.
            if (Utilities.isMusicSubscription(transactionItem)) {

                int drawableRes = (Utils.sTheme == 2) ? R.drawable.music_subscription : R.drawable.music_subscription_white;
                Redemption.getInstance().getPicassoClient().load(drawableRes).placeholder(mPlaceHolder)
                        .transform(new CircularTransformation(circularImageSize)).into(holder.circularThumb);
            } else {
                final String thumbUrl = transactionItem.getItemImageUrl();
                if (TextUtils.isEmpty(thumbUrl)) {
                    holder.circularThumb.setImageDrawable(mPlaceHolder);
                } else {
                    // The cropper URL template receives the thumbnail size twice as width and
                    // height, then the item's image URL, and low-quality metadata is appended
                    // before Picasso loads it.
                    final String imageUrl = String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL, circularImageSize, circularImageSize,
                            thumbUrl);
                    String finalImageUrl = Utilities.appendImageMetaData(imageUrl, ImageQuality.LOW);
                    Redemption.getInstance().getPicassoClient().load(finalImageUrl).placeholder(mPlaceHolder)
                            .transform(new CircularTransformation(circularImageSize)).into(holder.circularThumb);
                }
            }
            // The separator is hidden only under the last row, for example with 3 rows only
            // position 2.
            holder.itemSeparator.setVisibility(isLast(position) ? View.GONE : View.VISIBLE);

            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The position is read at click time with getAdapterPosition, not captured at
                    // bind time, so the item stays correct after list changes; taps do nothing
                    // unless showAllItems is set.
                    TransactionItem item = getItem(holder.getAdapterPosition());
                    if (showAllItems) {
                        new FragmentsHelper(activity.getSupportFragmentManager(), R.id.root_view).replaceFragment(
                                TransactionInfoFrag.newInstance(item),
                                "TransactionInfoFrag",
                                true
                        );
                        return;
                    }
                }
            });

            holder.overflowItemContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The option sheet is built from the transactionItem captured at bind time;
                    // media types other than audio, magazine and ringtone get a sheet with only
                    // its header and title.
                    ItemOptionHelper itemOptionHelper = ItemOptionHelper.getInstance(getContext());
                    itemOptionHelper.setHeaderType(1).setTitle(R.string.overflow_more_option);
                    // Check for music items
                    if (transactionItem.getMediaType() == MediaType.AUDIO) {
                        MusicItem musicItem = new MusicItem(transactionItem);
                        itemOptionHelper.setBaseItem(musicItem);
                        itemOptionHelper.setItemGroup(new ItemsGroup(MediaType.AUDIO));
                        // A music subscription's sheet receives the active subscriptions that
                        // MusicSubscriptionFragment.filterList picks out of this adapter's whole
                        // transaction list, not only the tapped row.
                        if (Utilities.isMusicSubscription(transactionItem)) {
                            itemOptionHelper.setActiveSubscription(MusicSubscriptionFragment.filterList(transactions));
                            itemOptionHelper.addItemOption(73);
                        } else if (transactionItem.getItemType() == ItemType.ITEM) { // Song
                            itemOptionHelper.addItemOption(70);
                        } else if (transactionItem.getItemType() == ItemType.GROUP) { // Album
                            // For an album the MusicItem's group id is set to its own id before
                            // the album option is added.
                            musicItem.setGroupId(musicItem.getId());
                            itemOptionHelper.addItemOption(25);
                        }
                        // This option is added to every audio transaction, whichever branch ran
                        // above.
                        itemOptionHelper.addItemOption(42);
                    } else if (transactionItem.getMediaType() == MediaType.MAGAZINE) {
                        itemOptionHelper.setBaseItem(new MagazineItem(transactionItem));
                        itemOptionHelper.setItemGroup(new ItemsGroup(MediaType.MAGAZINE));
                        // Magazine subscriptions and magazine groups get no extra option; only
                        // single magazine items do.
                        if (!Utilities.isMagazineSubscription(transactionItem) && transactionItem.getItemType() == ItemType.ITEM) {
                            itemOptionHelper.addItemOption(71);
                        }
                    } else if (transactionItem.getMediaType() == MediaType.RINGTONE) {
                        itemOptionHelper.setBaseItem(new RingtoneItem(transactionItem));
                        itemOptionHelper.setItemGroup(new ItemsGroup(MediaType.RINGTONE));
                        itemOptionHelper.addItemOption(72);
                    }
                    itemOptionHelper.show();
                }
            });
        }

        /**
         * Compares against getItemCount, so with the row cap the fourth row counts as last even
         * when more transactions exist.
         */
        boolean isLast(int position) {
            return position + 1 == getItemCount();
        }
    }

    private class PurchaseHistoryViewHolder extends RecyclerView.ViewHolder {

        TextView txtTitle;
        TextView txtSubtitle;
        TextView txtDate;
        TextView txtPrice;
        CircularImageView circularThumb;
        RoundedProgressView overflowItem;
        View overflowItemContainer;
        View itemSeparator;

        /**
         * Colors that do not depend on the item are set once per holder; onBindViewHolder changes
         * only the price color.
         */
        PurchaseHistoryViewHolder(View itemView) {
            super(itemView);
            txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
            txtSubtitle = (TextView) itemView.findViewById(R.id.txtSubtitle);
            txtDate = (TextView) itemView.findViewById(R.id.txtDate);
            txtPrice = (TextView) itemView.findViewById(R.id.txtPrice);
            circularThumb = (CircularImageView) itemView.findViewById(R.id.circular_thumb);
            itemSeparator = itemView.findViewById(R.id.item_separator);

            circularThumb.setClickable(false);
            circularThumb.removeProgressMode(8);

            txtTitle.setTextColor(textColor87);
            txtPrice.setTextColor(textColor87);
            txtSubtitle.setTextColor(textColor54);
            txtDate.setTextColor(textColor54);
            itemSeparator.setBackgroundColor(UIUtils.getSelectorColor());

            itemView.setBackground(UIUtils.getViewSelector(UIUtils.getCardSelectorColor()));
            overflowItem = (RoundedProgressView) itemView.findViewById(R.id.item_option);
            overflowItemContainer = itemView.findViewById(R.id.linear_action);
            // The item_option view is null-checked before use, while every other view looked up
            // here is used without a check.
            if (overflowItem != null) {
                overflowItem.setSecondaryDrawable(R.drawable.ic_overflow);
                UIUtils.setButtonBackground(overflowItem, ColorType.ACCENT_COLOR_A0, StoreType.MAIN, false, 0);
            }
        }
    }


}
