/*
 * Shows a full-width notice dialog that is built entirely in onCreateView from an inflated layout
 * and styled with the music store's accent colour. Its colours come from the app's colour loader,
 * and the current theme value picks the circular image and the cloud background. The single button
 * only dismisses the dialog, so nothing is returned to the code that opened it.
 */
package com.samsung.srjo.redemption.iap.dialogs;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.content.res.AppCompatResources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.fragments.RemotelyDismissedDialog;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.themes.Utils;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.DrawableManager;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.view.civ.CircularImageView;

public class SubscribedNotificationDialog extends RemotelyDismissedDialog {
    public static final String TAG = "SubscribedNotificationDialog";

    @Override
    public void onStart() {
        super.onStart();
        // This runs after the MATCH_PARENT layout set in onCreateView, so the helper, called here
        // with a factor of 0.95, sets the last size applied by this class.
        Utilities.DialogUtils.calculateDialogDimension(getDialog(), 0.95f);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.subscription_notif_dialg, container, false);

        // The title feature has to be requested before the dialog's content view is installed,
        // which the fragment does only after onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The accent colour below is looked up for the music store no matter which item or screen
        // opened the dialog.
        StoreType storeType = StoreType.MUSIC;

        int onPrimaryColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.BACKGROUND_COLOR_A0);
        int selectorColor = UIUtils.getSelectorColor();
        int primaryColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, storeType);
        int contentTextColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A87);

        // The base is transparent, filled with the selector colour, with corner radius 2 and no
        // ripple; it becomes the background of the layer view.
        Drawable layerDrawable = new DrawableManager.Builder(Color.TRANSPARENT)
                .fillColor(selectorColor).corner(2)
                .withRipple(false)
                .build();

        CircularImageView image = (CircularImageView) root.findViewById(R.id.image);
        image.setStrokeWidth(2);
        image.removeProgressMode(8);
        // Theme value 2 picks the plain drawable, and any other value picks the white variant.
        image.setImageResource(Utils.sTheme == 2 ? R.drawable.music_subscription : R.drawable.music_subscription_white);

        root.findViewById(R.id.layer).setBackground(layerDrawable);

        TextView title = (TextView) root.findViewById(R.id.title);
        title.setTextColor(primaryColor);

        TextView message = (TextView) root.findViewById(R.id.message);
        message.setTextColor(contentTextColor);

        // Here theme value 1 picks the dark-theme cloud drawable, and every other value, including
        // 2, gets the light one.
        if (Utils.sTheme == 1) {
            root.findViewById(R.id.cloud).setBackground(AppCompatResources.getDrawable(getContext(), R.drawable.cloud_home_store_dark_theme));
        } else {
            root.findViewById(R.id.cloud).setBackground(AppCompatResources.getDrawable(getContext(), R.drawable.cloud_home_store_light_theme));
        }

        Button subscribeButton = (Button) root.findViewById(R.id.subscribe_button);
        // The button gets a rounded accent-filled background with corner 18, and its text uses the
        // colour read into onPrimaryColor.
        subscribeButton.setBackground(new DrawableManager.Builder(Color.TRANSPARENT).
                fillColor(primaryColor).
                corner(18).withRipple(false).
                build());
        subscribeButton.setTextColor(onPrimaryColor);
        // The click only closes the dialog and reports no result.
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return root;
    }

}
