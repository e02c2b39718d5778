/*
 * Shows the signed-in user's name, login ID and birth date on a colored card, and opens account
 * editing when the password link is tapped. onCreate builds an account listener and starts a
 * country update task. onCreateView binds and colors the views, and onActivityCreated fills them
 * once the activity exists. When the profile is not ready, the fields stay blank or show only the
 * account name, and a missing GET_ACCOUNTS permission is requested, with the fill retried on
 * grant. The listener refreshes the same three fields after an edit, and onDestroy releases the
 * shared account manager.
 */
package com.samsung.srjo.redemption.fragments;

import android.Manifest;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.BaseActivity;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.model.UserProfile;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.DialogHelper;
import com.samsung.srjo.redemption.utilities.PermissionsManager;
import com.samsung.srjo.redemption.utilities.SamsungAccountManager;
import com.samsung.srjo.redemption.utilities.UpdateUserCountry;
import com.samsung.srjo.redemption.utilities.ui.DrawableManager;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

public class UserInfoFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = UserInfoFragment.class.getSimpleName();

    /**
     * Host activity, cast once in onCreate; a host that is not a BaseActivity fails there with a
     * ClassCastException.
     */
    private BaseActivity mActivity;

    private TextView txtGeneralTitle;
    private Button actionButton;
    private TextView userEmail;
    private TextView passwordText;
    private TextView userName;
    private TextView userBirthdate;

    /**
     * Created in onCreate and handed to the edit-info call on a password tap; its callback writes
     * into the text view fields, which are bound only in onCreateView.
     */
    private SamsungAccountManager.SAListener saListener;

    /**
     * Attaches an empty argument bundle, so getArguments() returns a bundle rather than null.
     */
    public static UserInfoFragment newInstance() {
        Bundle bundle = new Bundle();

        UserInfoFragment fragment = new UserInfoFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = (BaseActivity) getActivity();

        // Built before any view exists, so the callback must not run until onCreateView has bound
        // userName, userEmail and userBirthdate.
        saListener = new SamsungAccountManager.SAListener(mActivity) {
            @Override
            public void onSuccess(int requestCode) {
                // Only request code 11 refreshes the fields, and only when the profile is ready;
                // any other code leaves them as they were.
                if (requestCode == 11) {
                    SamsungAccountManager saManager = SamsungAccountManager.getInstance();

                    if (saManager.isUserProfileReady()) {
                        UserProfile userInfo = UserProfile.getUserInfo();
                        userName.setText(userInfo.getFullName());
                        userEmail.setText(userInfo.getLoginId());
                        userBirthdate.setText(userInfo.getReadableBirthDate());
                    }
                }
            }
        };

        // reset() is called before each new execute(), so every creation of this fragment starts
        // the update task again.
        UpdateUserCountry.reset();
        new UpdateUserCountry().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_user_info, container, false);

        txtGeneralTitle = (TextView) view.findViewById(R.id.txt_general_title);
        actionButton = (Button) view.findViewById(R.id.actionButton);
        userEmail = (TextView) view.findViewById(R.id.user_email);
        passwordText = (TextView) view.findViewById(R.id.passwordText);
        userName = (TextView) view.findViewById(R.id.user_name);
        userBirthdate = (TextView) view.findViewById(R.id.user_birthdate);

        // Only the action button and the password link receive clicks, and both are routed to
        // onClick.
        txtGeneralTitle.setText(R.string.my_info_title);
        actionButton.setOnClickListener(this);
        passwordText.setOnClickListener(this);

        // Must follow the findViewById calls above, since handleViewsColors colors the bound
        // fields as well as the fixed labels.
        handleViewsColors(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after the activity is created, so mActivity and getContext() are ready for the
        // permission check and the dialog.
        initViews();
    }

    /**
     * This method is called to init the views details with the user's account info.
     */
    private void initViews() {
        SamsungAccountManager samsungAccountManager = SamsungAccountManager.getInstance();

        // A ready profile fills all three fields; otherwise name and birth date are cleared and
        // the email shows the account name only when the permission is held.
        if (samsungAccountManager.isUserProfileReady()) {
            UserProfile userInfo = UserProfile.getUserInfo();
            userName.setText(userInfo.getFullName());
            userEmail.setText(userInfo.getLoginId());
            userBirthdate.setText(userInfo.getReadableBirthDate());

        } else {
            boolean isGetAccountsPermissionGranted = PermissionsManager.isGranted(mActivity, Manifest.permission.GET_ACCOUNTS);

            userName.setText("");
            userEmail.setText(isGetAccountsPermissionGranted ? samsungAccountManager.getSamsungAccount() : "");
            userBirthdate.setText("");

            if(!isGetAccountsPermissionGranted){
                // On grant the whole method runs again, so the account name, or a profile that has
                // become ready, is shown. On denial with the rationale flag false, which the
                // platform reports after the user chose not to be asked again, a dialog of type 7
                // is shown.
                PermissionsManager.requestPermission(mActivity, Manifest.permission.GET_ACCOUNTS,
                        new PermissionsManager.PermissionsCallback() {
                            @Override
                            public void OnRequestPermissionResult(boolean isGranted) {
                                if(isGranted){
                                    initViews();
                                }else{
                                    if(!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.GET_ACCOUNTS)){
                                        DialogHelper.getInstance(getContext()).setDialogType(7).show();
                                    }
                                }
                            }
                        });
            }
        }
    }

    /**
     * This method is called to handle the content color of the page.
     *
     * @param view the view holding the views layout.
     */
    private void handleViewsColors(final View view) {
        // primaryColor goes to every label and value, and accentColor only to the title; both
        // depend on the current store type, while the password link alone uses the MAIN store's
        // accent color.
        int primaryColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A87, Redemption.getInstance().getStoreType());
        int accentColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A54, Redemption.getInstance().getStoreType());
        txtGeneralTitle.setTextColor(accentColor);

        TextView userEmailFixedText = (TextView) view.findViewById(R.id.user_email_fixed);
        userEmailFixedText.setTextColor(primaryColor);

        userEmail.setTextColor(primaryColor);

        TextView passFixedText = (TextView) view.findViewById(R.id.password_fixed);
        passFixedText.setTextColor(primaryColor);

        passwordText.setTextColor(Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, StoreType.MAIN));

        TextView userNameFixedText = (TextView) view.findViewById(R.id.user_name_fixed);
        userNameFixedText.setTextColor(primaryColor);

        userName.setTextColor(primaryColor);

        TextView userBirthdateFixedText = (TextView) view.findViewById(R.id.user_birthdate_fixed);
        userBirthdateFixedText.setTextColor(primaryColor);

        userBirthdate.setTextColor(primaryColor);

        // The separator and the card background share the selector color; the background is a
        // filled drawable with corner 2, set on the root view.
        View separatorItemView = view.findViewById(R.id.item_separator);
        separatorItemView.setBackgroundColor(UIUtils.getSelectorColor());

        DrawableManager.Builder builder = new DrawableManager.Builder(0);
        builder.fillColor(UIUtils.getSelectorColor()).corner(2);
        view.setBackground(builder.build());
    }

    @Override
    public boolean isApplyDefaultTheme() {
        return false;
    }

    @Override
    public void onClick(View view) {
        // The action button only shows a toast; editing goes through the password link, whose
        // result returns to saListener.
        if (view == actionButton) {
            UIUtils.showToast(mActivity, R.string.edit_word);
        } else if (view == passwordText) {
            SamsungAccountManager samsungAccountManager = SamsungAccountManager.getInstance();

            samsungAccountManager.editUserInfo(mActivity, saListener);
        }
    }

    @Override
    public void onDestroy() {
        // Releases the shared account manager singleton before the base cleanup, once this
        // fragment no longer needs the edit request started from onClick.
        SamsungAccountManager.getInstance().release();

        super.onDestroy();
    }
}
