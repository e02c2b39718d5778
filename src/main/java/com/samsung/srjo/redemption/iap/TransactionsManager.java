/*
 * Keeps the user's purchase transactions in one process-wide enum instance and answers whether
 * items or groups count as purchased. Incoming transactions are split into a main list and an
 * internal list of entries flagged to show as purchased; queries scan these lists in order and
 * treat a transaction whose refund status is APPROVED as not purchased. setTransactionItemList
 * replaces both lists at once.
 */
package com.samsung.srjo.redemption.iap;

import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.iap.model.RefundStatus;
import com.samsung.srjo.redemption.iap.model.TransactionItem;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.MagazineItem;

import java.util.ArrayList;
import java.util.List;

public enum TransactionsManager {
    INSTANCE;
    /**
     * Transactions not flagged show-as-purchased; getTransactionItemList hands out this same list
     * object, so changes made by callers alter the manager's state.
     */
    private final List<TransactionItem> mTransactionItemList = new ArrayList<TransactionItem>();
    /**
     * Transactions flagged show-as-purchased, consulted only by group lookups.
     */
    private final List<TransactionItem> mInternalTransactionItemList = new ArrayList<TransactionItem>();

    public List<TransactionItem> getTransactionItemList() {
        return mTransactionItemList;
    }

    public void setTransactionItemList(List<TransactionItem> operations) {
        // Both lists are emptied first, so a null or empty input leaves nothing purchased; null
        // entries are skipped during the refill.
        mTransactionItemList.clear();
        mInternalTransactionItemList.clear();
        if (operations == null) {
            return;
        }
        for (TransactionItem transactionItem : operations) {
            addTransactionToProperList(transactionItem);
        }
    }

    public void clearTransactionItemList() {
        if (mTransactionItemList != null) {
            mTransactionItemList.clear();
        }
        if (mInternalTransactionItemList != null) {
            mInternalTransactionItemList.clear();
        }
    }

    private void addTransactionToProperList(TransactionItem transactionItem) {
        if (transactionItem == null) {
            return;
        }
        if (transactionItem.isShowAsPurchased()) {
            mInternalTransactionItemList.add(transactionItem);
        } else {
            mTransactionItemList.add(transactionItem);
        }
    }

    public boolean isPurchased(BaseItem baseItem, ItemType type) {
        TransactionItem transactionItem = getTransactionItem(baseItem, type);
        // True only if a matching transaction exists and its refund is not APPROVED; a found
        // transaction with an approved refund yields false.
        return !(transactionItem == null || transactionItem.getRefundStatus() == RefundStatus.APPROVED);
    }

    /**
     * Use it to check actual purchase state of the item
     * {@link #isGroupPurchased(BaseItem)} can return true if specific item in the group have been purchased
     */
    public boolean isGroupActuallyPurchased(BaseItem baseItem) {
        // Searches the main list only, matching by id regardless of item type.
        for (TransactionItem transactionItem : mTransactionItemList) {
            if (baseItem.getId() != null
                    && baseItem.getId().equals(String.valueOf(transactionItem.getItemId()))
                    && transactionItem.getRefundStatus() != RefundStatus.APPROVED) {

                return true;
            }
        }
        return false;
    }

    public boolean isGroupPurchased(BaseItem baseItem) {

        //
        //check if the group has been purchased
        //
        for (TransactionItem transactionItem : mTransactionItemList) {
            if (baseItem.getId() != null
                    && baseItem.getId().equals(String.valueOf(transactionItem.getItemId()))
                    && transactionItem.getRefundStatus() != RefundStatus.APPROVED) {

                return true;
            }
        }

        //
        //check if any specific item in the group has been purchased
        //
        for (TransactionItem transactionItem : mInternalTransactionItemList) {
            // A match in the internal list also counts, so a group can read as purchased here
            // while isGroupActuallyPurchased returns false.
            if (baseItem.getId() != null
                    && baseItem.getId().equals(String.valueOf(transactionItem.getItemId()))
                    && transactionItem.getRefundStatus() != RefundStatus.APPROVED) {

                return true;
            }
        }
        return false;
    }

    public boolean isPurchaseDone(BaseItem baseItem, ItemType type) {
        return isPurchased(baseItem, type);
    }

    public boolean isItemGroupPurchased(BaseItem baseItem, ItemType type) {
        TransactionItem transactionItem = getTransactionItem(baseItem, type);
        // True when an ITEM lookup resolved to a GROUP transaction, meaning the item is covered by
        // its group's purchase, and that purchase is not refunded.
        return (transactionItem != null && transactionItem.getItemType() == ItemType.GROUP &&
                type == ItemType.ITEM && transactionItem.getRefundStatus() != RefundStatus.APPROVED);
    }

    private TransactionItem getTransactionItem(BaseItem baseItem, ItemType type) {
        // For GROUP lookups the internal list is searched first by id only, so a flagged entry
        // wins over any entry in the main list.
        if (type == ItemType.GROUP) {
            //
            //check in hidden transactions list.
            //
            for (TransactionItem transactionItem : mInternalTransactionItemList) {
                if (baseItem.getId() != null
                        && baseItem.getId().equals(String.valueOf(transactionItem.getItemId()))) {
                    return transactionItem;
                }
            }
        }
        //
        //check in the actual list
        //
        for (TransactionItem transactionItem : mTransactionItemList) {
            String itemId = String.valueOf(transactionItem.getItemId());
            // The first main-list entry in order wins: an exact id and type match, or, for an ITEM
            // that is not a MagazineItem, a GROUP transaction whose id equals the item's group id.
            // Example: an ITEM with group id 7 finds a GROUP transaction with item id 7.
            if (itemId.equals(baseItem.getId()) && type == transactionItem.getItemType()) {
                return transactionItem;
            } else if (type == ItemType.ITEM && itemId.equals(baseItem.getGroupId()) &&
                    transactionItem.getItemType() == ItemType.GROUP && !(baseItem instanceof MagazineItem)) {
                return transactionItem;
            }
        }
        return null;
    }
}
