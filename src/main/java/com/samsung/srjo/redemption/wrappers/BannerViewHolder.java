/*
 * Binds the home-store subscription banner: colors from the app's color loader, a rounded layer
 * background, a cloud image that depends on the theme, and close and subscribe buttons. The three
 * labels come from the first redeem code of type SUBSCRIPTION. When there is no such code, they
 * come from string resources queued on a StringResourcesLoader and then executed. The chosen code
 * is kept in redeemCodeInfo, and the subscribe click uses it to pick the automatic subscription
 * call over the plain one. Closing stores a preference flag and asks the adapter to remove the
 * banner.
 */
package com.samsung.srjo.redemption.wrappers;

import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.BaseActivity;
import com.samsung.srjo.redemption.adapters.StoreHomeAdapter;
import com.samsung.srjo.redemption.enums.LayoutMode;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.iap.SamIapManager;
import com.samsung.srjo.redemption.iap.model.RedeemCodeInfo;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.themes.Utils;
import com.samsung.srjo.redemption.utilities.RedeemCodeManager;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.DrawableManager;
import com.samsung.srjo.redemption.utilities.ui.StringResourcesLoader;
import com.samsung.srjo.redemption.utilities.ui.TintDrawable;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

import java.util.List;

public class BannerViewHolder extends GenericViewHolder<ItemsGroup>  {

    private View bannerView;
    private StoreHomeAdapter storeHomeAdapter;
    /**
     * Assigned in onBind only when a SUBSCRIPTION code is found and never cleared here; read when
     * the subscribe button is clicked.
     */
    private RedeemCodeInfo redeemCodeInfo;

    public BannerViewHolder(View itemView, StoreHomeAdapter storeHomeAdapter) {
        super(itemView);
        this.bannerView = itemView;
        this.storeHomeAdapter = storeHomeAdapter;
    }

    @Override
    public void onBind(ItemsGroup itemsGroup, boolean hasExpand) {
        int backgroundColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.BACKGROUND_COLOR_A0);
        int layerColor = UIUtils.getSelectorColor();
        // The title and the button fill use the music store accent, while the button text uses the
        // page background color.
        int titleColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, StoreType.MUSIC);
        int messageColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A87);

            StringResourcesLoader stringResourcesLoader = new StringResourcesLoader();
            Drawable shape = new DrawableManager.Builder(0)
                    .fillColor(layerColor)
                    .corner(2)
                    .withRipple(false)
                    .build();
            List<RedeemCodeInfo> redeemCodeInfoList = RedeemCodeManager.getInstance().getRedeemCodeInfoList();
            // A null list counts as disabled, the same as an empty one.
            boolean isRedeemCodeEnabled = redeemCodeInfoList != null && redeemCodeInfoList.size() > 0 ? true : false;
            bannerView.findViewById(R.id.layer).setBackground(shape);
            //main text title
            TextView message = ((TextView) bannerView.findViewById(R.id.message));
            message.setTextColor(messageColor);
            // Default strings are queued here only when there are no codes; otherwise the loop below
            // sets the texts, or defaults are loaded after it when no SUBSCRIPTION code matches.
            if (!isRedeemCodeEnabled) {
                stringResourcesLoader.add(R.string.banner_big_title, message);
            }

            //sub text
            TextView title = ((TextView) bannerView.findViewById(R.id.title));
            title.setTextColor(titleColor);
            if (!isRedeemCodeEnabled) {
                stringResourcesLoader.add(R.string.download_state_caption_subscribe_now, title);
            }
            //close button to close Banner
            ImageButton closeButton = ((ImageButton) bannerView.findViewById(R.id.close));
            closeButton.setImageDrawable(new TintDrawable.Builder(R.drawable.ic_close).color(messageColor).build());
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saves the dismissal under music_big_banner_key, then the adapter drops the
                    // banner row.
                    SamPreferencesManager.getInstance().setBooleanValueForKey("music_big_banner_key", true, true);
                    storeHomeAdapter.removeShowSubscriptionBanner();
                }
            });
            //cloud background
            if (Utils.sTheme  == 1) {
                bannerView.findViewById(R.id.cloud).setBackground(AppCompatResources.getDrawable(bannerView.getContext(), R.drawable.cloud_home_store_dark_theme));
            } else {
                bannerView.findViewById(R.id.cloud).setBackground(AppCompatResources.getDrawable(bannerView.getContext(), R.drawable.cloud_home_store_light_theme));
            }
            //Subscribe button in the banner
            Button subscribeButton = (Button) bannerView.findViewById(R.id.subscribe_button);
            if (!isRedeemCodeEnabled) {
                stringResourcesLoader.add(R.string.download_state_caption_subscribe, subscribeButton);
                // With no codes at all, all three defaults are queued by now and loaded with one
                // execute call.
                stringResourcesLoader.execute();
            }
            Drawable background = new DrawableManager.Builder(0)
                    .fillColor(titleColor)
                    .corner(18)
                    .withRipple(false)
                    .build();
            subscribeButton.setBackground(background);
            subscribeButton.setTextColor(backgroundColor);
            subscribeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The context is cast, so the banner must be shown inside a BaseActivity.
                    BaseActivity activity = (BaseActivity) bannerView.getContext();
                    // The field is read at click time, so the code from the latest bind decides
                    // which call runs.
                    if(redeemCodeInfo == null) {
                        SamIapManager.getInstance().subscribeToMusicAllAccess(activity);
                    } else {
                        SamIapManager.getInstance().automaticSubscribeToMusicAllAccess(activity, redeemCodeInfo);
                    }
                }
            });
            boolean subscriptionCodeFound = false;
            if (redeemCodeInfoList != null) {
                // Only the first SUBSCRIPTION code is used; its title, description and button text
                // replace the three labels.
                for (RedeemCodeInfo redeemCodeInfo : redeemCodeInfoList) {
                    if ("SUBSCRIPTION".equals(redeemCodeInfo.getType())) {
                        this.redeemCodeInfo = redeemCodeInfo;
                        subscriptionCodeFound = true;
                        title.setText(Utilities.getStringWithDefault(redeemCodeInfo.getTitle1()));
                        message.setText(Utilities.getStringWithDefault(redeemCodeInfo.getDescription1()));
                        subscribeButton.setText(Utilities.getStringWithDefault(redeemCodeInfo.getButtonText1()));
                        break;
                    }
                }
            }
            // Codes exist but none is a subscription, so the defaults skipped earlier are queued
            // and loaded now, the same as when there are no codes.
            if (isRedeemCodeEnabled && !subscriptionCodeFound) {
                stringResourcesLoader.add(R.string.banner_big_title, message);
                stringResourcesLoader.add(R.string.download_state_caption_subscribe_now, title);
                stringResourcesLoader.add(R.string.download_state_caption_subscribe, subscribeButton);
                stringResourcesLoader.execute();
            }
            // On tablets the grid margin is added to 3dp at the start and 7dp at the end; if those
            // convert to 6px and 14px and the grid margin is 16px, the margins are 22px and 30px.
            if (UIUtils.isTablet()) {
                int bigMargin = UIUtils.getLayoutMargin(LayoutMode.GRID);
                int leftMargin = UIUtils.convertDpToPixel(Redemption.getInstance().getResources(), 3.0F);
                int rightMargin = UIUtils.convertDpToPixel(Redemption.getInstance().getResources(), 7.0F);
                // The cast assumes the holder lives in a RecyclerView, whose layout params carry
                // the margins.
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) bannerView.getLayoutParams();
                params.setMarginStart(leftMargin + bigMargin);
                params.setMarginEnd(rightMargin + bigMargin);
                bannerView.setLayoutParams(params);
            }
    }
}
