/*
 * Lists the user's saved credit cards and lets them add, update or remove one. onCreateView starts
 * a GetPaymentMethods request, and the receiver waits for a payment_methods_result broadcast. That
 * result is either shown as an empty list or passed to handlePaymentMethodsResponse, which parses
 * it off the main path and installs a new CardAdapter. Card registration and removal broadcasts
 * trigger a fresh request, so the list is rebuilt after every change. The receiver is registered
 * in onCreate and unregistered in onDestroy, so it stays live for the whole fragment lifetime, not
 * just the view's.
 */
package com.samsung.srjo.redemption.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.UserProfileActivity;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.iap.dialogs.CreditCardDisclaimerDialog;
import com.samsung.srjo.redemption.iap.dialogs.RemoveCardDialog;
import com.samsung.srjo.redemption.iap.dialogs.UpdateCreditCardDialog;
import com.samsung.srjo.redemption.iap.http.GetPaymentMethods;
import com.samsung.srjo.redemption.iap.model.CardPaymentMethod;
import com.samsung.srjo.redemption.iap.model.PaymentMethod;
import com.samsung.srjo.redemption.iap.model.PaymentMethodResponse;
import com.samsung.srjo.redemption.model.APIResponseStatus;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.CustomThread;
import com.samsung.srjo.redemption.utilities.JsonMapper;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.DrawableManager;
import com.samsung.srjo.redemption.utilities.ui.TintDrawable;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardManagementFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = "CardManagementFragment";

    private RecyclerView recyclerView;
    private ProgressBar progress;
    private TextView txtGeneralTitle;

    private View linearHeader;
    private View contentView;

    /**
     * Handles three actions. A fetch result fills the list, and a registered or removed card
     * starts a new fetch, whose answer comes back here as another payment_methods_result.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (action.equals("com.samsung.srjo.redemption.payment_methods_result")) {

                String returnResult = intent.getStringExtra("result");

                // With no payload the adapter's cards stay null, so getItemCount returns 1 and the
                // list shows only the add-card row.
                if (returnResult == null) {
                    CardAdapter adapter = new CardAdapter();
                    recyclerView.setAdapter(adapter);
                } else {
                    handlePaymentMethodsResponse(returnResult);
                }
            }

            if (action.equals("com.samsung.srjo.redemption.reg_card")) {
                // Refetching rather than editing the adapter in place keeps the list identical to
                // what the server reports after registration.
                getCreditCards();
            }

            if (action.equals("com.samsung.srjo.redemption.remove_card_result")) {
                getCreditCards();
            }
        }
    };

    private int textColor87;
    private int textColor54;
    private int textColorRed;
    private int backgroundA87;
    private int accentColor;

    private Drawable cardDrawable;
    private Drawable addCardDrawable;

    public static CardManagementFragment newInstance() {
        return new CardManagementFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action bar is only shown when the host is a UserProfileActivity; other hosts are
        // left untouched.
        if (getActivity() instanceof UserProfileActivity) ((UserProfileActivity) getActivity()).showActionBar();

        AppBroadcastManager.getInstance().registerReceiver(broadcastReceiver, "com.samsung.srjo.redemption.payment_methods_result");
        AppBroadcastManager.getInstance().registerReceiver(broadcastReceiver, "com.samsung.srjo.redemption.reg_card");
        AppBroadcastManager.getInstance().registerReceiver(broadcastReceiver, "com.samsung.srjo.redemption.remove_card_result");
        // These colors and drawables are read by the view holder constructors, so they must be
        // resolved before any adapter exists; onCreate runs before onCreateView, which guarantees
        // that.
        textColor87 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A87);
        textColor54 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A54);
        textColorRed = android.support.v4.content.ContextCompat.getColor(activity, R.color.red_text_color);

        backgroundA87 = Redemption.getInstance().getColorLoader().getColorID(ColorType.BACKGROUND_COLOR_A87);
        accentColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, StoreType.MAIN);

        // A single Drawable instance is handed to every card row's ImageView, so tinting it here
        // affects all rows at once.
        cardDrawable = new TintDrawable.Builder(R.drawable.ic_visa)
                .color(textColor54)
                .build();
        addCardDrawable = new TintDrawable.Builder(R.drawable.ic_add_circle)
                .color(backgroundA87)
                .build();

    }

    @Override
    public boolean isApplyDefaultTheme() {
        // Views here are colored explicitly from the values fetched in onCreate.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_credit_cards, container, false);


        linearHeader = contentView.findViewById(R.id.linear_header);
        txtGeneralTitle = (TextView) contentView.findViewById(R.id.txt_general_title);


        recyclerView = (RecyclerView) contentView.findViewById(R.id.recyclerView);
        progress = (ProgressBar) contentView.findViewById(R.id.progressBar);

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setHasFixedSize(true);

        txtGeneralTitle.setTextColor(textColor54);

        // Fetching here means each recreation of the view issues a new request tied to that view's
        // progress bar.
        getCreditCards();

        return contentView;
    }

    private void getCreditCards() {
        // Nothing is returned to this call; the receiver above expects the answer as a
        // payment_methods_result broadcast.
        new GetPaymentMethods(getContext(), -1, null, null, null, progress).execute();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(R.string.credit_cards);
        }
        // The layout's header is hidden because the title goes in the action bar instead.
        linearHeader.setVisibility(View.GONE);

        if(UIUtils.isTablet() && getView() != null) {
            // The cast requires the parent to use margin-capable layout params; on tablets it adds
            // an 8dp top margin.
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)getView().getLayoutParams();
            lp.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.general_8_dp);
            getView().setLayoutParams(lp);
        }

        // Also called from onConfigurationChanged, so tablet margins are applied again after
        // rotation.
        handleLayoutChange();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppBroadcastManager.getInstance().unregisterReceiver(broadcastReceiver);
    }

    private void handleLayoutChange() {

        if(UIUtils.isTablet()) {
            UIUtils.modifyViewMargin(getView());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        handleLayoutChange();
    }

    @Override
    public void onClick(View v) {
    }

    private void addCard() {

        // The disclaimer dialog opens only when isConnected reports a connection; otherwise the
        // tap does nothing here.
        if (Utilities.isConnected(activity, true)) {
            CreditCardDisclaimerDialog dialog = new CreditCardDisclaimerDialog();
            dialog.show(activity.getSupportFragmentManager(), "DisclaimerDialog");
        }

    }

    private void updateCard(CardPaymentMethod item) {
        // The list does not change here; any update is picked up only through the broadcasts the
        // receiver handles.
        UpdateCreditCardDialog dialog = UpdateCreditCardDialog.newInstance(item);
        dialog.show(getActivity().getSupportFragmentManager(), "RegisterCreditCardDialog");
    }

    private void removeCard(CardPaymentMethod item) {

        // After a removal, the remove_card_result broadcast makes the receiver refetch the list.
        RemoveCardDialog dialog = RemoveCardDialog.newInstance(item);
        dialog.show(getActivity().getSupportFragmentManager(), "RemoveCardDialog");
    }

    /**
     * Shows one row per card followed by an add-card row, and keeps at most one non-expired card
     * expanded to show its update and remove area.
     */
    private class CardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private LayoutInflater inflater;

        private static final int VIEW_TYPE_CARD = 1;
        private static final int VIEW_TYPE_ADD = 2;

        /**
         * Index of the expanded card, or -1 when none is expanded; every new adapter starts
         * collapsed.
         */
        private int selected = -1;

        private List<CardPaymentMethod> cards;

        CardAdapter() {
            inflater = LayoutInflater.from(activity);
        }

        CardAdapter(List<CardPaymentMethod> cards) {
            inflater = LayoutInflater.from(activity);
            this.cards = cards;
        }

        @Override
        public int getItemViewType(int position) {

            // The last row is always the "add card" entry
            if(position == getItemCount()-1) {
                return VIEW_TYPE_ADD;
            }

            return VIEW_TYPE_CARD;
        }

        @Override
        public int getItemCount() {

            if (cards == null) {
                return 1;
            }

            // The extra row is the add-card entry, e.g. 2 cards give 3 rows, the last at position
            // 2.
            return cards.size() + 1;
        }

        public CardPaymentMethod getItem(int position) {
            return cards.get(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            switch (viewType) {

                case VIEW_TYPE_CARD: {

                    View view = inflater.inflate(R.layout.layout_credit_card, parent, false);
                    CardViewHolder vh = new CardViewHolder(view);
                    return vh;
                }
                case VIEW_TYPE_ADD: {

                    View view2 = inflater.inflate(R.layout.layout_add_credit_card, parent, false);
                    AddCardViewHolder vh = new AddCardViewHolder(view2);
                    return vh;
                }
            }

            // getItemViewType only yields the two types above, so this is reached only for an
            // unexpected viewType.
            return null;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

            if(holder.getItemViewType() == VIEW_TYPE_CARD) {

                final CardViewHolder holder1 = (CardViewHolder) holder;
                // Card rows never include the last position, so position is always below
                // cards.size() and cards is non-null whenever a card row exists.
                final CardPaymentMethod item = cards.get(position);

                holder1.txtCard.setText(item.getLast4());

                // Expired cards always show the update area and a red italic label, whatever the
                // selection is, so they can be updated or removed without expanding.
                if (item.isExpired()) {
                    holder1.updateLayout.setVisibility(View.VISIBLE);
                    holder1.separator.setVisibility(View.VISIBLE);
                    holder1.txtExpiry.setText(Redemption.getInstance().getString(R.string.expired));
                    holder1.txtExpiry.setTypeface(holder1.txtExpiry.getTypeface(), Typeface.ITALIC);
                    holder1.txtExpiry.setTextColor(textColorRed);

                } else if (selected == position) {

                    holder1.updateLayout.setVisibility(View.VISIBLE);
                    holder1.separator.setVisibility(View.VISIBLE);
                    holder1.txtExpiry.setText(item.getMonth() + "/" + item.getYear());
                    // Holders are recycled, so the typeface is reset to normal here; otherwise
                    // italic left over from an expired card would carry into this row.
                    holder1.txtExpiry.setTypeface(Typeface.create(holder1.txtExpiry.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
                    holder1.txtExpiry.setTextColor(textColor54);
                } else {
                    holder1.updateLayout.setVisibility(View.GONE);
                    holder1.separator.setVisibility(View.GONE);
                    holder1.txtExpiry.setText(item.getMonth() + "/" + item.getYear());
                    holder1.txtExpiry.setTypeface(Typeface.create(holder1.txtExpiry.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
                    holder1.txtExpiry.setTextColor(textColor54);


                }

                // Card text is aligned to the end side, which is left in RTL layouts and right
                // otherwise.
                if (UIUtils.isLayoutDirectionRTL()) {
                    holder1.txtCard.setGravity(Gravity.LEFT);
                } else {
                    holder1.txtCard.setGravity(Gravity.RIGHT);
                }

                // Debounce: a click counts only if more than 1000 ms passed since the last
                // accepted one. For example, clicks at 5000, 5600 and 6100 ms accept the first and
                // last (6100−5000=1100), while the first click ever passes because
                // lastAccessedTime starts at 0. A new listener is created on each bind, so
                // rebinding resets the window.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    long lastAccessedTime = 0;

                    @Override
                    public void onClick(View v) {
                        long currentClickTime = System.currentTimeMillis();

                        if (Math.abs(currentClickTime - lastAccessedTime) > 1000) {
                            lastAccessedTime = currentClickTime;
                        } else {
                            return;
                        }

                        // Expired cards ignore row taps because their update area is already open.
                        // Both rows are marked changed before selected is updated, but rebinding
                        // runs on the later layout pass, so both rows see the new value.
                        if (!item.isExpired()) {
                            if (selected != position) {
                                notifyItemChanged(selected);
                                notifyItemChanged(position);
                                selected = position;
                            } else {
                                // A second tap on the same row toggles it: a visible update area
                                // collapses with selected reset to −1, and a hidden one expands
                                // again.
                                if (holder1.updateLayout.getVisibility() == View.VISIBLE) {
                                    selected = -1;
                                } else {
                                    selected = position;
                                }
                                notifyItemChanged(position);
                            }
                        }
                    }
                });

                // Remove taps use the same 1000 ms debounce so a double tap cannot open two
                // removal dialogs.
                holder1.txtRemove.setOnClickListener(new View.OnClickListener() {

                    long lastAccessedTime = 0;
                    @Override
                    public void onClick(View v) {

                        long currentClickTime = System.currentTimeMillis();

                        if (Math.abs(currentClickTime - lastAccessedTime) > 1000) {
                            lastAccessedTime = currentClickTime;
                        } else {
                            return;
                        }

                        removeCard(item);
                    }
                });

                // The open card's update area also offers a new expiry for it.
                holder1.updateLayout.findViewById(R.id.txt_update).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateCard(item);
                    }
                });



            } else if(holder.getItemViewType() == VIEW_TYPE_ADD) {

                // The add row uses the same 1000 ms debounce, so a quick double tap opens the
                // disclaimer dialog only once.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    long lastAccessedTime = 0;

                    @Override
                    public void onClick(View v) {
                        long currentClickTime = System.currentTimeMillis();

                        if (Math.abs(currentClickTime - lastAccessedTime) > 1000) {
                            lastAccessedTime = currentClickTime;
                        } else {
                            return;
                        }
                        addCard();
                    }
                });

            }


        }
    }

    /**
     * Holds one card row's views and colors them once at creation: labels at 87% default color,
     * values at 54%, and the remove action in the accent color.
     */
    private class CardViewHolder extends RecyclerView.ViewHolder {

        View imageLayout;
        ImageView cardImage;

        TextView txtCardStatic;
        TextView txtCard;

        TextView txtExpiryStatic;
        TextView txtExpiry;

        View updateLayout;
        TextView txtRemove;

        View separator;

        CardViewHolder(View view) {

            super(view);

            View rootView = view.findViewById(R.id.rootView);

            rootView.setBackground(new DrawableManager.Builder(Color.TRANSPARENT).fillColor(UIUtils.getSelectorColor()).corner(2).build());


            imageLayout = view.findViewById(R.id.image_layout);
            cardImage = (ImageView) view.findViewById(R.id.img_card);
            imageLayout.setBackgroundColor(UIUtils.getSelectorColor());

            cardImage.setImageDrawable(cardDrawable);

            txtCardStatic = (TextView) view.findViewById(R.id.txt_card_static);
            txtCard = (TextView) view.findViewById(R.id.txt_card);
            txtExpiryStatic = (TextView) view.findViewById(R.id.txt_expiry_static);
            txtExpiry = (TextView) view.findViewById(R.id.txt_expiry);
            txtRemove = (TextView) view.findViewById(R.id.txt_remove);
            txtCardStatic.setTextColor(textColor87);
            txtCard.setTextColor(textColor54);
            txtExpiryStatic.setTextColor(textColor87);
            txtExpiry.setTextColor(textColor54);
            txtRemove.setTextColor(accentColor);

            separator = view.findViewById(R.id.item_separator);
            separator.setBackgroundColor(UIUtils.getSelectorColor());

            // Its visibility is never set here; onBindViewHolder sets it on every bind according
            // to expiry and selection.
            updateLayout = view.findViewById(R.id.update_layout);
        }
    }

    /**
     * Holds the add-card row, with the add icon on an accent-filled rounded background.
     */
    private class AddCardViewHolder extends RecyclerView.ViewHolder {

        View imageLayout;
        ImageView cardImage;

        TextView txtAdd;

        AddCardViewHolder(View view) {
            super(view);

            View rootView = view.findViewById(R.id.rootView);

            rootView.setBackground(new DrawableManager.Builder(Color.TRANSPARENT).fillColor(UIUtils.getSelectorColor()).corner(2).build());

            imageLayout = view.findViewById(R.id.image_layout);
            cardImage = (ImageView) view.findViewById(R.id.img_card);
            imageLayout.setBackground(new DrawableManager.Builder(Color.TRANSPARENT).fillColor(accentColor).corner(2).build());

            cardImage.setImageDrawable(addCardDrawable);

            txtAdd = (TextView) view.findViewById(R.id.txt_add);
            txtAdd.setTextColor(textColor87);
        }


    }

    /**
     * Parses the raw result in doInBackground and then installs a new CardAdapter in
     * onPostExecute. onPostExecute ignores the success flag, so any failure still ends with an
     * adapter holding only the cards gathered so far.
     */
    private void handlePaymentMethodsResponse(final String result) {

        new CustomThread() {

            // Owned by this thread object and handed straight to the adapter, so the adapter holds
            // this same list instance.
            private final List<CardPaymentMethod> cards = new ArrayList<>();
            boolean success = false;

            @Override
            protected void doInBackground() {


                // Parsing happens only for a SUCCESS response; otherwise cards stays empty and the
                // list shows just the add-card row.
                if (Utilities.HTTPUtils.checkServerResponse(result) == APIResponseStatus.SUCCESS) {

                    try {

                        cards.clear();

                        List<PaymentMethodResponse> responses = new ArrayList<PaymentMethodResponse>();

                        JSONObject json = new JSONObject(result);
                        // Expects a top-level array "r", each element wrapping its own "r" object
                        // that maps onto a PaymentMethodResponse.
                        JSONArray array = json.getJSONArray("r");

                        for(int i=0; i<array.length(); i++) {

                            // Each element is parsed in its own try, so one malformed entry is
                            // skipped while the others are kept.
                            try {
                                JSONObject resultObject = array.getJSONObject(i);
                                JSONObject r = resultObject.getJSONObject("r");

                                String strResult = r.toString();

                                PaymentMethodResponse paymentMethodResponse = JsonMapper.getObjectMapper().readValue(strResult, PaymentMethodResponse.class);

                                responses.add(paymentMethodResponse);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                        for (PaymentMethodResponse item : responses) {

                            // Only responses with code OK, type CREDIT_CARD and a non-null
                            // available list contribute cards; comparisons ignore case.
                            if (item != null && "OK".equalsIgnoreCase(item.getCode())) {

                                if (item.getAvailablePM() != null && "CREDIT_CARD".equalsIgnoreCase(item.getType())) {

                                    for (PaymentMethod pm : item.getAvailablePM()) {

                                        // If an element is not a CardPaymentMethod the cast
                                        // throws, the outer catch ends parsing, and cards keeps
                                        // whatever was added before it.
                                        CardPaymentMethod cm = (CardPaymentMethod) pm;
                                        cards.add(cm);
                                    }
                                }
                            }
                        }

                        success = true;

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();

                // A fresh adapter replaces the old one, which also clears any expanded row, since
                // selected starts at −1.
                CardAdapter adapter = new CardAdapter(cards);
                recyclerView.setAdapter(adapter);
            }
        }.start();
    }
}
