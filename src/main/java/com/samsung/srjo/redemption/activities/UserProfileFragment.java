/*
 * Builds the top-level profile screen: a back button, logout, the user's name, and containers for
 * user info, purchase history, cards, music and magazine subscriptions, each filled with a child
 * fragment. After the view is inflated, handleOnCreate requires the GET_ACCOUNTS permission unless
 * Utilities.isOreo is true. It then removes any existing section fragments, hides the containers
 * in setLayout and shows and fills them in initFragments. checkoutReceiver shows or hides the
 * cards container when a checkout status broadcast arrives. Section fragments go through the
 * manager captured in onCreate, which is the manager that holds this fragment.
 */
package com.samsung.srjo.redemption.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.fragments.BaseFragment;
import com.samsung.srjo.redemption.fragments.CardManagementFragment;
import com.samsung.srjo.redemption.fragments.MagazinesSubscriptionFragment;
import com.samsung.srjo.redemption.fragments.MusicSubscriptionFragment;
import com.samsung.srjo.redemption.fragments.PurchaseHistoryFragment;
import com.samsung.srjo.redemption.fragments.UserInfoFragment;
import com.samsung.srjo.redemption.iap.CheckoutEnvironment;
import com.samsung.srjo.redemption.model.UserProfile;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.DialogHelper;
import com.samsung.srjo.redemption.utilities.PermissionsManager;
import com.samsung.srjo.redemption.utilities.SamsungAccountManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.DrawableManager;
import com.samsung.srjo.redemption.utilities.ui.TintDrawable;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

public class UserProfileFragment extends BaseFragment {

    /**
     * Checked in onActivityResult.
     */
    private static final int IMAGE_CROPPING_REQUEST_CODE = 185;

    public static final String TAG = "UserProfileFragment";

    //Redemption UI items
    View rootView;
    /**
     * Computed in onCreate and used for the logout text and the cards title.
     */
    int textColor54;
    /**
     * Captured in onCreate, so the section fragments are added to the same manager that holds this
     * fragment.
     */
    private FragmentManager mFragmentManager;

    /**
     * This is registered in onCreate, so it can fire before onCreateView; the rootView check then
     * does nothing, and initFragments reads the checkout state on its own.
     */
    private BroadcastReceiver checkoutReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (rootView != null) {
                if (CheckoutEnvironment.INSTANCE.isEnabled()) {
                    rootView.findViewById(R.id.cards_container).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.cards_container).setVisibility(View.GONE);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        textColor54 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A54, Redemption.getInstance().getStoreType());
        mFragmentManager = getFragmentManager();
        AppBroadcastManager.getInstance().registerReceiver(checkoutReceiver, "action_checkout_status_received");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ((UserProfileActivity)getActivity()).hideActionBar();
        rootView = inflater.inflate(R.layout.fragment_user_profile, container, false);
        int logoColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A87);

        ImageView ivBack = (ImageView) rootView.findViewById(R.id.iv_back);
        // The back icon is mirrored for right-to-left layouts.
        ivBack.setImageDrawable(new TintDrawable
                .Builder(R.drawable.ic_back_material, getContext())
                .mirrored(UIUtils.isLayoutDirectionRTL())
                .color(logoColor).build());
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((UserProfileActivity)activity).finishActivity();
            }
        });

        TextView txtLogout = (TextView) rootView.findViewById(R.id.txt_logout);
        txtLogout.setTextColor(textColor54);
        txtLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout order: dismiss the player, release the account manager, log out, then
                // close the activity.
                AppBroadcastManager.getInstance().sendBroadcast("com.samsung.srjo.redemption.dismiss_player");
                SamsungAccountManager.getInstance().release();
                Redemption.getInstance().logout();
                getActivity().finish();
            }
        });

        TextView txtName = (TextView) rootView.findViewById(R.id.txt_user_name);
        UserProfile info = UserProfile.getUserInfo();
        String email;
        // Name fallback: full name, else login ID, else account email, else empty. For example, an
        // empty full name and a login ID of "abc" shows "abc".
        if (!TextUtils.isEmpty(info.getFullName())) {
            txtName.setText(info.getFullName());
        } else if (!TextUtils.isEmpty(info.getLoginId())) {
            txtName.setText(info.getLoginId());
        } else {
            email = SamsungAccountManager.getInstance().getSamsungAccount();
            txtName.setText(TextUtils.isEmpty(email) ? "" : email);
        }
        if(UIUtils.isLayoutDirectionRTL()) {
            txtName.setGravity(Gravity.RIGHT);
        }
        txtName.setTextColor(logoColor);
        View separator = rootView.findViewById(R.id.separator);
        separator.setBackgroundColor(UIUtils.getSelectorColor());
        // This must run after rootView is inflated, because setLayout finds its views through it.
        handleOnCreate();
        return rootView;
    }

    private void handleOnCreate() {
        // If the permission is granted in the callback, handleOnCreate runs again and takes this
        // first branch. If it is denied, dialog type 7 is shown when no rationale should be shown,
        // and the activity closes either way.
        if (PermissionsManager.isGranted(getContext(), Manifest.permission.GET_ACCOUNTS) || Utilities.isOreo()) {
            // Section fragments left from an earlier instance are removed before fresh ones are
            // added.
            removeFragments();
            setLayout();

        } else {
            PermissionsManager.requestPermission(getActivity(), Manifest.permission.GET_ACCOUNTS, new PermissionsManager.PermissionsCallback() {
                @Override
                public void OnRequestPermissionResult(boolean isGranted) {
                    if (isGranted) {
                        handleOnCreate();
                    } else {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.GET_ACCOUNTS)) {
                            DialogHelper.getInstance(activity).setDialogType(7).show();
                        }
                        getActivity().finish();
                    }
                }
            });
        }
    }


    private void removeFragments() {
        if (mFragmentManager != null) {
            // Each section is found by its container ID and removed in its own transaction. The
            // commits are asynchronous.
            Fragment userInfoFragment = mFragmentManager.findFragmentById(R.id.user_info_container);
            if (userInfoFragment != null) {
                mFragmentManager.beginTransaction().remove(userInfoFragment).commit();
            }
            Fragment purchaseHistoryFragment = mFragmentManager.findFragmentById(R.id.purchase_history_container);
            if (purchaseHistoryFragment != null) {
                mFragmentManager.beginTransaction().remove(purchaseHistoryFragment).commit();
            }
            Fragment musicSubscriptionFragment = mFragmentManager.findFragmentById(R.id.music_subscription_container);
            if (musicSubscriptionFragment != null) {
                mFragmentManager.beginTransaction().remove(musicSubscriptionFragment).commit();
            }
            Fragment magazineSubscriptionFragment = mFragmentManager.findFragmentById(R.id.magazines_subscription_container);
            if (magazineSubscriptionFragment != null) {
                mFragmentManager.beginTransaction().remove(magazineSubscriptionFragment).commit();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == IMAGE_CROPPING_REQUEST_CODE) {
            UIUtils.showToast(getContext(), "TODO");
        }
    };

    private void setLayout() {
        //Init Views
        rootView.findViewById(R.id.user_info_container).setVisibility(View.GONE);
        rootView.findViewById(R.id.purchase_history_container).setVisibility(View.GONE);
        View cardsContainer = rootView.findViewById(R.id.cards_container);
        if (UIUtils.isTablet()) {
            UIUtils.modifyViewMargin(cardsContainer);
        }
        cardsContainer.setVisibility(View.GONE);
        // setBackground replaces the color set on the line above with a drawable that has corners
        // and is filled with the selector color.
        cardsContainer.setBackgroundColor(UIUtils.getCardSelectorColor());
        cardsContainer.setBackground(new DrawableManager.Builder(Color.TRANSPARENT).fillColor(UIUtils.getSelectorColor()).corner(2).build());
        ((TextView)rootView.findViewById(R.id.cards_title)).setTextColor(textColor54);
        Button manageButton = ((Button)rootView.findViewById(R.id.manage_cards));
        // The accent color always comes from the MAIN store type, whatever the current store is.
        manageButton.setTextColor(Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, StoreType.MAIN));
        manageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Card management replaces the whole root_view and is added to the back stack, so
                // back returns to this profile through the activity's default back handling.
                if(Utilities.isConnected(activity,true)) {
                    CardManagementFragment fragmentContent = new CardManagementFragment();
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.root_view,fragmentContent,"CardManagementFragment").addToBackStack((String) null).commit();
                }

            }
        });
        rootView.findViewById(R.id.music_subscription_container).setVisibility(View.GONE);
        rootView.findViewById(R.id.magazines_subscription_container).setVisibility(View.GONE);
        initFragments();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void initFragments() {
        // When this runs from the permission callback, the fragment may already be detached; the
        // method then returns without touching any views.
        if (!isAdded()) {
            return;
        }
        rootView.findViewById(R.id.progress).setVisibility(View.GONE);
        rootView.findViewById(R.id.user_info_container).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.purchase_history_container).setVisibility(View.VISIBLE);
        // The cards container follows the checkout state at this moment; checkoutReceiver changes
        // it later.
        if (CheckoutEnvironment.INSTANCE.isEnabled()) {
            rootView.findViewById(R.id.cards_container).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.cards_container).setVisibility(View.GONE);
        }
        rootView.findViewById(R.id.music_subscription_container).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.magazines_subscription_container).setVisibility(View.VISIBLE);

        // Each section commits its own transaction.
        initUserInfoView();
        initPurchaseHistoryView();
        initMusicSubscriptionsView();
        initMagazineSubscriptionsView();
    }

    private void initUserInfoView() {
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        // commitAllowingStateLoss lets the commit go ahead after state is saved; the change may
        // then be lost if the state is restored.
        ft.replace(R.id.user_info_container, UserInfoFragment.newInstance(), UserInfoFragment.TAG).commitAllowingStateLoss();
        if (UIUtils.isTablet()) {
            UIUtils.modifyViewMargin(rootView.findViewById(R.id.user_info_container));
        }
    }

    private void initPurchaseHistoryView() {
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        ft.replace(R.id.purchase_history_container, PurchaseHistoryFragment.newInstance(false), "PurchaseHistoryFragment").commitAllowingStateLoss();
        if (UIUtils.isTablet()) {
            UIUtils.modifyViewMargin(rootView.findViewById(R.id.purchase_history_container));
        }

    }

    private void initMusicSubscriptionsView() {
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        ft.replace(R.id.music_subscription_container, MusicSubscriptionFragment.newInstance(), "MusicSubscriptionsFragment").commitAllowingStateLoss();
        if (UIUtils.isTablet()) {
            UIUtils.modifyViewMargin(rootView.findViewById(R.id.music_subscription_container));
        }
    }

    private void initMagazineSubscriptionsView() {
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        ft.replace(R.id.magazines_subscription_container, MagazinesSubscriptionFragment.newInstance(false), "MagazineSubscriptionsFragment").commitAllowingStateLoss();

        if (UIUtils.isTablet()) {
            UIUtils.modifyViewMargin(rootView.findViewById(R.id.magazines_subscription_container));
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver stays registered until the fragment is destroyed, not just until its view
        // is.
        AppBroadcastManager.getInstance().unregisterReceiver(checkoutReceiver);
    }
}
