/*
 * Shows payment methods in a RecyclerView, giving card and operator methods single-choice
 * checkboxes and passing clicks on other entries straight to the listener. Tinted icons are built
 * once in the constructor; selectedIndex records the chosen row position, and each click updates
 * it, notifies the listener and rebinds every row so only one box stays checked. setData must be
 * called, directly or through the three-argument constructor, before the list is laid out, since
 * getItemCount reads the list's size.
 */
package com.samsung.srjo.redemption.iap.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.iap.interfaces.OnPaymentMethodSelected;
import com.samsung.srjo.redemption.iap.model.CardPaymentMethod;
import com.samsung.srjo.redemption.iap.model.OperatorPaymentMethod;
import com.samsung.srjo.redemption.iap.model.PaymentMethod;
import com.samsung.srjo.redemption.iap.wrappers.PaymentMethodViewHolder;
import com.samsung.srjo.redemption.themes.ColorLoader;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.ui.TintDrawable;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

import java.util.List;

public class PaymentMethodAdapter extends RecyclerView.Adapter<PaymentMethodViewHolder> {
    /**
     * Row position of the chosen method, INVALID_INDEX (-1) for none; because it is a position,
     * setData neither resets nor remaps it.
     */
    private int selectedIndex = -1;
    public static final int INVALID_INDEX = -1;

    private LayoutInflater mInflater;
    private OnPaymentMethodSelected selectListener;

    private List<PaymentMethod> data;

    private int accentColor;
    private int grey;

    private Drawable plus;
    private Drawable gift;
    private Drawable card;
    private Drawable operator;
    private Drawable checked;
    private Drawable unchecked;

    public PaymentMethodAdapter(Context context, OnPaymentMethodSelected selectListener) {
        mInflater = LayoutInflater.from(context);
        this.selectListener = selectListener;
        ColorLoader colorLoader = Redemption.getInstance().getColorLoader();
        // Accent color always comes from the MAIN store type, while grey follows the current store
        // type.
        accentColor = colorLoader.getColorID(ColorType.ACCENT_COLOR_A0, StoreType.MAIN);
        grey = colorLoader.getColorID(ColorType.DEFAULT_COLOR_A54, Redemption.getInstance().getStoreType());

        plus = new TintDrawable.Builder(R.drawable.ic_addcircle)
                .color(accentColor).build();
        gift = new TintDrawable.Builder(R.drawable.ic_redeem_black)
                .color(accentColor).build();
        card = new TintDrawable.Builder(R.drawable.ic_visa)
                .color(grey).build();
        operator = new TintDrawable.Builder(R.drawable.ic_mobile)
                .color(grey).build();
        checked = new TintDrawable.Builder(R.drawable.ic_check_box_checked)
                .color(accentColor).build();
        unchecked = new TintDrawable.Builder(R.drawable.ic_unchecked)
                .color(grey).build();
    }

    public PaymentMethodAdapter(Context context, OnPaymentMethodSelected selectListener, List<PaymentMethod> data) {
        this(context, selectListener);
        setData(data);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public void onBindViewHolder(PaymentMethodViewHolder holder, final int position) {
        holder.separator.setBackgroundColor(UIUtils.getSelectorColor());
        final PaymentMethod method = getItem(position);
        // Card rows overwrite this label further down with the card hint appended.
        holder.name.setText(method.getNetworkName());
        holder.name.setTextColor(grey);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (method instanceof CardPaymentMethod || method instanceof OperatorPaymentMethod) {
                    // Clicking the selected row again clears the selection and reports null;
                    // clicking another row selects it and reports the method.
                    if (selectedIndex == position) {
                        selectedIndex = INVALID_INDEX; //unselect
                        if (selectListener != null) selectListener.onPaymentMethodSelected(null);
                    } else {
                        //save position
                        selectedIndex = position;
                        if (selectListener != null) selectListener.onPaymentMethodSelected(method);
                    }
                    // Rebinding every row clears the checkmark on the previously selected row.
                    notifyDataSetChanged();
                } else {
                    // Other entries leave the selection unchanged and are reported to the listener
                    // on every click.
                    selectListener.onPaymentMethodSelected(method);
                }
            }
        });

        boolean isCard = false;
        if (method instanceof CardPaymentMethod) {
            isCard = true;
            holder.icon.setImageDrawable(card);
            // For network name N and hint 1234 the label reads N xxx_1234.
            String name = method.getNetworkName() + " xxx_" + ((CardPaymentMethod) method).getHint();
            holder.name.setText(name);
        } else if (method instanceof OperatorPaymentMethod) {
            holder.icon.setImageDrawable(operator);
        } else {
            // Non-selectable rows hide the checkbox; utility id -2 shows the plus icon and -3 the
            // gift icon, and any other id sets no icon, so a recycled row keeps its earlier one.
            holder.check.setVisibility(View.GONE);
            if (method.getUtilityId() == -2) {
                holder.icon.setImageDrawable(plus);
            } else if (method.getUtilityId() == -3) {
                holder.icon.setImageDrawable(gift);
            }
        }

        if (isCard || method instanceof OperatorPaymentMethod) {
            holder.check.setVisibility(View.VISIBLE);
            // The check state is reset before the checked or unchecked styling is chosen, since
            // holders are reused across positions.
            holder.check.setChecked(false);
            if (position == selectedIndex) {
                holder.check.setChecked(true);
                holder.check.setButtonDrawable(checked);
                holder.name.setTextColor(accentColor);
            } else {
                holder.check.setChecked(false);
                holder.check.setButtonDrawable(unchecked);
                holder.name.setTextColor(grey);
            }
        }
        // Rows never show the expired marker; it is hidden on each bind.
        holder.expired.setVisibility(View.GONE);
    }

    @Override
    public PaymentMethodViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.row_payment_method, parent, false);
        PaymentMethodViewHolder holder = new PaymentMethodViewHolder(view);
        return holder;
    }

    public PaymentMethod getItem(int position) { return data.get(position); }

    public void setSelectedIndex(int index) {
        // Does not redraw; callers must notify the adapter for rows to reflect the new index.
        this.selectedIndex = index;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public PaymentMethod getSelectedPaymentMethod() {
        // Bounds-checked: with three methods, index 3 or -1 returns null.
        if (data != null && selectedIndex >= 0 && selectedIndex <= data.size() - 1) return data.get(selectedIndex);
        else return null;
    }

    public void setData(List<PaymentMethod> data) {
        // Replaces the list without notifying the adapter or clearing selectedIndex.
        this.data = data;
    }

    public List<PaymentMethod> getData() {
        return data;
    }
}
