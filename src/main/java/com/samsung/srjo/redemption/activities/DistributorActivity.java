/*
 * Hosts one of several purchase and subscription fragments, chosen by an integer id. The static
 * starters put the id and up to two Parcelable extras into an intent aimed at this class. onCreate
 * reads them back from the saved state when there is one and from the intent otherwise, and
 * onSaveInstanceState writes the same keys so a recreated activity rebuilds the same fragment.
 * getFragment and getTag map the id to the fragment instance and its tag, and an unknown id gives
 * null for both.
 */
package com.samsung.srjo.redemption.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import com.samsung.srjo.redemption.fragments.CardManagementFragment;
import com.samsung.srjo.redemption.fragments.MagazinesSubscriptionFragment;
import com.samsung.srjo.redemption.fragments.PurchaseHistoryFragment;
import com.samsung.srjo.redemption.fragments.SubscriptionPlansFragment;
import com.samsung.srjo.redemption.fragments.TransactionInfoFrag;
import com.samsung.srjo.redemption.iap.model.SubscriptionTransaction;
import com.samsung.srjo.redemption.iap.model.TransactionItem;
import com.samsung.srjo.redemption.model.BaseItem;

import java.util.ArrayList;
import java.util.List;

public class DistributorActivity extends GenericActivity {

    /**
     * Ids stored under fragment_id. getFragment and getTag both switch on them, so each id needs a
     * case in both.
     */
    private static final int MAGAZINES_SUBSCRIPTION_FRAGMENT_ID = 3;
    private static final int SUBSCRIPTION_PLANS_FRAGMENT_ID = 4;
    private static final int PURCHASE_HISTORY_FRAGMENT_ID = 1;
    private static final int TRANSACTION_INFO_FRAGMENT_ID = 2;
    private static final int CARD_MANAGEMENT_FRAGMENT_ID = 5;

    /**
     * Keys shared by the intent extras, the saved state and handleExtra.
     */
    private static final String FRAGMENT_ID = "fragment_id";
    private static final String EXTRA_1 = "extra_1";
    private static final String EXTRA_2 = "extra_2";

    /**
     * used to open {@link MagazinesSubscriptionFragment}
     */
    public static void startMagazinesSubscriptionFragment(Activity caller) {

        Intent intent = new Intent();
        intent.putExtra(FRAGMENT_ID, MAGAZINES_SUBSCRIPTION_FRAGMENT_ID);
        startFragment(caller, intent);
    }

    /**
     * used to open {@link SubscriptionPlansFragment}
     */
    public static void startSubscriptionPlansFragment(Activity caller, BaseItem baseItem, List<SubscriptionTransaction> subscriptionTransactions) {

        Intent intent = new Intent();
        intent.putExtra(FRAGMENT_ID, SUBSCRIPTION_PLANS_FRAGMENT_ID);
        // The item goes under extra_1 and a copy of the transaction list under extra_2;
        // getFragment casts them back to BaseItem and the list type.
        intent.putExtra(EXTRA_1, baseItem);
        intent.putExtra(EXTRA_2, new ArrayList<>(subscriptionTransactions));
        startFragment(caller, intent);
    }

    /**
     * Points the intent at this class and starts it from the caller.
     */
    private static void startFragment(Activity caller, Intent intent) {

        intent.setClass(caller, DistributorActivity.class);
        caller.startActivity(intent);
    }

    /**
     * Copies of the extras, kept so onSaveInstanceState can write them back.
     */
    private Parcelable firstExtra;
    private ArrayList<? extends Parcelable> secondExtra;
    private int fragmentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Saved state takes priority over the intent, so after recreation the values written by
        // onSaveInstanceState are used.
        handleExtra(savedInstanceState == null ? getIntent().getExtras() : savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putInt(FRAGMENT_ID, fragmentId);
        outState.putParcelable(EXTRA_1, firstExtra);
        outState.putParcelableArrayList(EXTRA_2, secondExtra == null ? null : new ArrayList<>(secondExtra));
    }

    /**
     * A null bundle leaves the fields unchanged; a bundle without fragment_id gives id 0, which
     * maps to no fragment.
     */
    private void handleExtra(Bundle parameters) {

        if (parameters != null) {
            fragmentId = parameters.getInt(FRAGMENT_ID);
            firstExtra = parameters.getParcelable(EXTRA_1);
            secondExtra = parameters.getParcelableArrayList(EXTRA_2);
        }
    }

    /**
     * The extras are cast according to the id: firstExtra must be a TransactionItem for id 2 and a
     * BaseItem for id 4, and secondExtra the transaction list for id 4. Ids 1, 3 and 5 ignore the
     * extras.
     */
    @Override
    public Fragment getFragment() {

        switch (fragmentId) {
            case PURCHASE_HISTORY_FRAGMENT_ID:
                return PurchaseHistoryFragment.newInstance(true);
            case TRANSACTION_INFO_FRAGMENT_ID:
                return TransactionInfoFrag.newInstance((TransactionItem) firstExtra);
            case MAGAZINES_SUBSCRIPTION_FRAGMENT_ID:
                return MagazinesSubscriptionFragment.newInstance(true);
            case SUBSCRIPTION_PLANS_FRAGMENT_ID:
                return SubscriptionPlansFragment.newInstance((BaseItem) firstExtra, (List<SubscriptionTransaction>) secondExtra);
            case CARD_MANAGEMENT_FRAGMENT_ID:
                return CardManagementFragment.newInstance();
            default:
                return null;
        }
    }

    /**
     * Returns the tag for the same id that getFragment switches on, so lookups by tag must use
     * exactly these strings; for example, id 3 maps to "MagazineSubscriptionsFragment".
     */
    @Override
    public String getTag() {

        switch (fragmentId) {
            case PURCHASE_HISTORY_FRAGMENT_ID:
                return "PurchaseHistoryFragment";
            case TRANSACTION_INFO_FRAGMENT_ID:
                return "TransactionInfoFrag";
            case MAGAZINES_SUBSCRIPTION_FRAGMENT_ID:
                return "MagazineSubscriptionsFragment";
            case SUBSCRIPTION_PLANS_FRAGMENT_ID:
                return "SubscriptionPlansFragment";
            case CARD_MANAGEMENT_FRAGMENT_ID:
                return "CardManagementFragment";
            default:
                return null;
        }
    }
}
