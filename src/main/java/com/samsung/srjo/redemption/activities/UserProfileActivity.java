/*
 * Hosts the user profile screen and makes sure a Samsung account login exists before
 * UserProfileFragment is shown. If nobody is logged in, onCreate shows a loading layout and starts
 * a login with saListener. The listener calls startFragment on success and maps error codes to a
 * toast and close, a logout, a terms request or one account verification retry. The receiver
 * closes the screen once a user who was logged in here is no longer logged in. isLoggedIn and
 * allowTry are shared by the listeners, the receiver and onCreate.
 */
package com.samsung.srjo.redemption.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.iap.CheckoutEnvironment;
import com.samsung.srjo.redemption.iap.http.GetCardBillingAvailability;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.SamLogger;
import com.samsung.srjo.redemption.utilities.SamsungAccountManager;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

public class UserProfileActivity extends BaseActivity {

    /**
     * Checked in onActivityResult.
     */
    private static final int IMAGE_CROPPING_REQUEST_CODE = 185;
    /**
     * Allows one account verification for error codes 5 and 6. It is cleared before the first
     * attempt, so a second such error closes the screen.
     */
    private boolean allowTry = true;
    Bundle savedInstanceState;
    /**
     * Set to true when onCreate finds a logged-in user or login succeeds with code 11. The
     * receiver acts only while it is true.
     */
    private boolean isLoggedIn;

    /**
     * Written on every state save and read in onCreate to tell a recreation from a fresh start.
     */
    private static final String IS_RECREATE = "is_recreate";
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This path closes with a plain finish. The update-info path below uses finishActivity
            // and so plays the fade. Both require that the user was logged in here and the account
            // manager now reports no login.
            if ("com.samsung.srjo.redemption.finish_profile_activity".equals(action) &&
                    isLoggedIn && !SamsungAccountManager.getInstance().isLoggedInUser()) {
                finish();
            }
            if (SamsungAccountManager.getInstance().isUpdateUserInfoAction(action) &&
                    isLoggedIn && !SamsungAccountManager.getInstance().isLoggedInUser()) {
                finishActivity();
            }
        }
    };

    private SamsungAccountManager.SAListener saListener = new SamsungAccountManager.SAListener(this) {
        @Override
        public void onSuccess(int responseCode) {
            SamLogger.debug("##", "## UserProfileActivity :: onSuccess :: " + responseCode);
            // Callbacks that arrive while isActive is false are dropped, so no layout is swapped
            // on an inactive screen.
            if (!isActive) {
                return;
            }
            // Both branches show the profile; only code 11 marks the user as logged in. For
            // example, code 11 sets isLoggedIn to true and starts the fragment, while code 3
            // starts the fragment and leaves isLoggedIn as it was.
            if (responseCode != 11) {
                startFragment();
            } else {
                isLoggedIn = true;
                SamLogger.debug("##", "## UserProfileActivity :: calling startFragment");
                startFragment();
            }
        }

        @Override
        public void onError(int responseCode, String errorMessage) {
            switch (responseCode) {
                // Code 1 shows a no-connection toast and closes the screen.
                case 1:
                    UIUtils.showToast(UserProfileActivity.this, R.string.no_connection_message);
                    finishActivity();
                    break;
                case 2:
                    // Code 2 logs out and shows the server's message, or a generic failure text
                    // when that message is empty.
                    Redemption.getInstance().logout(true);
                    if (TextUtils.isEmpty(errorMessage)) {
                        UIUtils.showToast(UserProfileActivity.this, R.string.failed_word);
                    } else {
                        UIUtils.showToast(UserProfileActivity.this, errorMessage, true);
                    }
                    finishActivity();
                    break;
                case 4:
                    // If the terms request succeeds, the profile is shown. If it fails,
                    // saListener.onError handles the error, so its codes get the same treatment as
                    // a login error.
                    SamsungAccountManager.getInstance().requestTNC(UserProfileActivity.this, new SamsungAccountManager.SAListener(activity) {
                        @Override
                        public void onSuccess(int responseCode) {
                            if (isActive) {
                                startFragment();
                            }
                        }

                        @Override
                        public void onError(int responseCode, String errorMessage) {
                            saListener.onError(responseCode, errorMessage);
                        }
                    });
                    break;
                case 5:
                case 6:
                    // On the first code 5 or 6, a successful verification resets isLoggedIn, shows
                    // the loading layout and restarts login with saListener. A failed verification
                    // still shows the profile.
                    if (!allowTry) {
                        finishActivity();
                        break;
                    }

                    allowTry = false;
                    SamsungAccountManager.getInstance().verifySamsungAccount(UserProfileActivity.this, new SamsungAccountManager.SAListener(activity) {
                        @Override
                        public void onSuccess(int responseCode) {
                            isLoggedIn = false;
                            setContentView(R.layout.fragment_loading);
                            SamsungAccountManager.getInstance().loginToSAAndGetUserInfo(UserProfileActivity.this, saListener);
                        }

                        @Override
                        public void onError(int responseCode, String errorMessage) {
                            startFragment();
                        }
                    });
                    break;
                default:
                    // Any other code closes the screen.
                    finishActivity();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.savedInstanceState = savedInstanceState;

        // The background color depends on the current store type.
        int backgroundColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.BACKGROUND_COLOR_A0, Redemption.getInstance().getStoreType());
        getWindow().getDecorView().setBackgroundColor(backgroundColor);

        if (!CheckoutEnvironment.INSTANCE.isInitialized()) {
            // The card billing availability request starts only while CheckoutEnvironment is not
            // initialized.
            new GetCardBillingAvailability(this, GetCardBillingAvailability.REQ_ID, null).execute();
        }

        // Receivers are registered before login starts, so a logout that happens during loading is
        // still seen.
        SamsungAccountManager.getInstance().registerUpdateInfoReceiver(this, receiver);
        AppBroadcastManager.getInstance().registerReceiver(receiver, "com.samsung.srjo.redemption.HANDLE_INVALID_TOKEN_ACTION");
        AppBroadcastManager.getInstance().registerReceiver(receiver, "com.samsung.srjo.redemption.finish_profile_activity");
        if (!SamsungAccountManager.getInstance().isLoggedInUser()) {
            isLoggedIn = false;
            setContentView(R.layout.fragment_loading);
            SamsungAccountManager.getInstance().loginToSAAndGetUserInfo(this, saListener);
        } else {
            isLoggedIn = true;
            // On a recreation, every back stack entry is popped before the fresh fragment is
            // added. With two entries the loop calls popBackStack twice. Each pop is asynchronous.
            if (savedInstanceState != null && savedInstanceState.getBoolean(IS_RECREATE, false)) {
                FragmentManager fm = getSupportFragmentManager();
                for (int i = 0; i < fm.getBackStackEntryCount() ; i++) {
                    fm.popBackStack();
                }
            }
            startFragment();
        }
    }

    public void startFragment() {
        // The whole content view is replaced, so the loading layout is discarded. The toolbar is
        // built and then hidden, because the fragment draws its own back button.
        SamsungAccountManager.getInstance().release();
        //Content Layout
        setContentView(R.layout.ac_user_profile);

        setUpActionBar((ViewStub) findViewById(R.id.toolbar_stub));
        setupToolbarBottomSeparator(findViewById(R.id.item_separator));
        hideActionBar();
        //Add the fragment inside the RootView
        UserProfileFragment fragmentContent = new UserProfileFragment();
        // onBackPressed looks for this fragment in root_view to decide whether back closes the
        // screen.
        getSupportFragmentManager().beginTransaction()
                    .replace(R.id.root_view,fragmentContent,"UserProfileFragment").commit();
    }


    public void hideActionBar()
    {
        // The null check lets layouts without a toolbar layout pass through.
        if(findViewById(R.id.activity_toolbar_layout) != null) {
            findViewById(R.id.activity_toolbar_layout).setVisibility(View.GONE);
        }
    }

    public void showActionBar()
    {
        if(findViewById(R.id.activity_toolbar_layout) != null) {
            findViewById(R.id.activity_toolbar_layout).setVisibility(View.VISIBLE);
        }
    }

    public Toolbar setUpActionBar(ViewStub stubToolBar) {
       Toolbar toolbar = setUpToolbarFromStub(stubToolBar);
        if(getSupportActionBar()!= null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        View searchIndicator = (View) findViewById(R.id.search_container);
        if (searchIndicator != null) {
            searchIndicator.setVisibility(View.GONE);
        }

        return toolbar;
    }

    public void setupToolbarBottomSeparator(View separatorView)
    {
        // separatorView must not be null; startFragment passes the item_separator view.
        separatorView.setBackgroundColor(UIUtils.getSelectorColor());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == IMAGE_CROPPING_REQUEST_CODE) {
            UIUtils.showToast(UserProfileActivity.this, "TODO");
        }
    }

    @Override
    public void onDestroy() {
        AppBroadcastManager.getInstance().unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This key makes the next onCreate clear the back stack.
        outState.putBoolean(IS_RECREATE, true);
    }

    @Override
    public void onBackPressed() {
        // Back on the top-level profile closes the screen with the fade. On a pushed screen such
        // as card management, the default handling pops the back stack.
        Fragment fragmentToPop = getSupportFragmentManager().findFragmentById(R.id.root_view);
        if (fragmentToPop != null && fragmentToPop instanceof UserProfileFragment) {
            finishActivity();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Also called by the fragment's back button and the listeners, so every exit plays the same
     * fade.
     */
    public void finishActivity() {
        finish();
        overridePendingTransition(R.anim.fade_in_activity, R.anim.fade_out_activity);
    }
}
