/*
 * Routes a tap on an item in a group to the screen or dialog that presents it. handleOnItemClick
 * checks the group, position and item, then branches on tablet or phone, the group's item type and
 * the item's class. Most branches build a Bundle with "param_item" and a numeric "fragment_id" and
 * pass it to HomeDistributorActivity.startProperFragment. Ringtone items open a dialog instead,
 * and external generic links open CustomTabsActivity. Internal generic links are routed again on
 * cloned objects, using the item's own type and media type.
 */
package com.samsung.srjo.redemption.utilities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.samsung.srjo.redemption.activities.CustomTabsActivity;
import com.samsung.srjo.redemption.activities.HomeDistributorActivity;
import com.samsung.srjo.redemption.analytics.enums.Scope;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.ListenOfflineStatus;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.fragments.RingtoneItemFragment;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.model.MagazineItem;
import com.samsung.srjo.redemption.model.MusicItem;
import com.samsung.srjo.redemption.model.RingtoneItem;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.view.civ.OfflineDownloader;

import java.util.List;

public class ContentPreviewManager {


    public static void handleOnItemClick(AppCompatActivity activity, ItemsGroup itemsGroup, int position) {
        handleOnItemClick(activity, itemsGroup, position, null);
    }

    /**
     * Callers must pass a position inside the group's item list; only negative positions are
     * rejected here. A null item list or a null item at that position ends the call quietly.
     */
    public static void handleOnItemClick(AppCompatActivity activity, ItemsGroup itemsGroup, int position, Bundle bundle) {
        if (itemsGroup == null || activity == null || position < 0) {
            return;
        }

        List<BaseItem> items = itemsGroup.getItems();
        BaseItem item = items != null ? items.get(position) : null;
        if (item == null) {
            return;
        }

        // UIUtils.isTablet decides which routing table applies; the two tables differ only in the
        // ITEM and GROUP/PLAYLIST branches.
        if (UIUtils.isTablet()) {
            handleTabletItemClicks(activity, itemsGroup, item, bundle);
        } else {
            handlePhoneItemClicks(activity, itemsGroup, item, bundle);
        }
    }

    /**
     * On tablets, ITEM groups send ringtones to the dialog, magazines to fragment 5 and everything
     * else to fragment 2. GROUP and PLAYLIST send ringtones to fragment 7 and every other item to
     * fragment 2. Item types not listed in the switch do nothing.
     */
    private static void handleTabletItemClicks(AppCompatActivity activity, ItemsGroup itemsGroup, BaseItem item, Bundle bundle) {
        switch (itemsGroup.getItemTypeEnum()) {
            case ITEM:
                if (item instanceof RingtoneItem) {
                    showRingtoneDialog(activity, (RingtoneItem) item, bundle);
                } else if (item instanceof MagazineItem) {
                    startProductActivity(activity, item);
                } else {
                    startGroupActivity(activity, itemsGroup, item, 2, bundle);
                }
                break;
            case GROUP:
            case PLAYLIST:
                if (item instanceof RingtoneItem) {
                    startGroupActivity(activity, itemsGroup, item, 7, bundle);
                } else if (item instanceof MusicItem) {
                    startGroupActivity(activity, itemsGroup, item, 2, bundle);
                } else {
                    startGroupActivity(activity, itemsGroup, item, 2, bundle);
                }
                break;
            case COMPOSER:
                startComposerActivity(activity, itemsGroup, item, false);
                break;
            case SINGLE_PAGE:
            case PAGE:
                startPagesActivity(activity, item);
                break;
            case GENERIC:
                startDeepLinkActivity(activity, itemsGroup, item);
                break;
        }
    }

    /**
     * Same as tablet routing, except that in GROUP and PLAYLIST an item that is not a ringtone,
     * music or magazine item is ignored, and in ITEM the magazine check comes before the ringtone
     * check.
     */
    private static void handlePhoneItemClicks(AppCompatActivity activity, ItemsGroup itemsGroup, BaseItem item, Bundle bundle) {
        switch (itemsGroup.getItemTypeEnum()) {
            case ITEM:
                if (item instanceof MagazineItem) {
                    startProductActivity(activity, item);
                } else if (item instanceof RingtoneItem) {
                    showRingtoneDialog(activity, (RingtoneItem) item, bundle);
                } else {
                    startGroupActivity(activity, itemsGroup, item, 2, bundle);
                }
                break;
            case GROUP:
            case PLAYLIST:
                if (item instanceof RingtoneItem) {
                    startGroupActivity(activity, itemsGroup, item, 7, bundle);
                } else if (item instanceof MusicItem || item instanceof MagazineItem) {
                    startGroupActivity(activity, itemsGroup, item, 2, bundle);
                }
                break;
            case COMPOSER:
                startComposerActivity(activity, itemsGroup, item, false);
                break;
            case SINGLE_PAGE:
            case PAGE:
                startPagesActivity(activity, item);
                break;
            case GENERIC:
                startDeepLinkActivity(activity, itemsGroup, item);
                break;
        }
    }

    /**
     * Generic items marked as external open their action link in CustomTabsActivity under the key
     * "deepLink"; an empty link is ignored. Internal links work on clones of the group and the
     * item, so the changes made by handleInternalGenericLink do not touch the originals.
     */
    private static void startDeepLinkActivity(AppCompatActivity activity, ItemsGroup itemsGroup, BaseItem item) {
        if (!item.getExternalLink()) {
            handleInternalGenericLink(activity, itemsGroup.clone(), item.clone(), item.getItemType());
        } else {
            if (!TextUtils.isEmpty(item.getActionLink())) {
                Bundle bundle = new Bundle();
                bundle.putString("deepLink", item.getActionLink());
                Intent intent = new Intent(activity, CustomTabsActivity.class);
                intent.putExtras(bundle);
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Routes by media type rather than by class. The group's item type is overwritten with the
     * item's type, so startGroupActivity records that type as "more_param_click_origin". The
     * RINGTONE branch casts to RingtoneItem, so items with that media type must be RingtoneItem
     * instances.
     */
    private static void handleInternalGenericLink(AppCompatActivity activity, ItemsGroup group, BaseItem item, ItemType itemType) {
        group.setItemTypeEnum(itemType);
        switch (itemType) {
            case ITEM:
                if (item.getMediaType() == MediaType.MAGAZINE) {
                    startProductActivity(activity, item);
                } else if (item.getMediaType() == MediaType.RINGTONE) {
                    showRingtoneDialog(activity, (RingtoneItem) item, null);
                } else {
                    startGroupActivity(activity, group, item, 2, null);
                }
                break;
            case GROUP:
            case PLAYLIST:
                // Clears the group id on the cloned item only.
                item.setGroupId(null);
                if (item.getMediaType() == MediaType.RINGTONE) {
                    startGroupActivity(activity, group, item, 7, null);
                } else if (item.getMediaType() == MediaType.AUDIO || item.getMediaType() == MediaType.MAGAZINE) {
                    startGroupActivity(activity, group, item, 2, null);
                }
                break;
            case COMPOSER:
                // Uses the item's own id as its composer id before opening the composer fragment.
                item.setComposerId(item.getId());
                startComposerActivity(activity, group, item, false);
                break;
            case SINGLE_PAGE:
            case PAGE:
                startPagesActivity(activity, item);
                break;
        }
    }

    /**
     * Modifies the caller's bundle by adding a clone of the item. The dialog opens when the bundle
     * is marked "is_library" or when Utilities.isConnected(activity, true) reports a connection;
     * otherwise nothing is shown.
     */
    public static void showRingtoneDialog(AppCompatActivity activity, RingtoneItem item, Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putParcelable("param_item", item.clone());
        if (bundle.getBoolean("is_library") || Utilities.isConnected(activity, true)) {
            RingtoneItemFragment.newInstance(bundle)
                    .show(activity.getSupportFragmentManager(), "RingtoneItemFragment");
        }
    }

    public static void startComposerActivity(AppCompatActivity activity, ItemsGroup group, BaseItem item, boolean isFavoriteEnabled) {
        startComposerActivity(activity, group, item, isFavoriteEnabled, null);
    }

    /**
     * The store type comes from the group's media type when both are present. The item is stored
     * without cloning, and the fragment id is 3.
     */
    public static void startComposerActivity(AppCompatActivity activity, ItemsGroup group, BaseItem item, boolean isFavoriteEnabled, Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }

        if (group != null) {
            MediaType mediaType = group.getMediaType();
            if (mediaType != null) {
                bundle.putInt("param_store_type", mediaType.getId());
            }
        }

        bundle.putParcelable("param_item", item);
        bundle.putBoolean("param_boolean", isFavoriteEnabled);
        bundle.putInt("fragment_id", 3);
        HomeDistributorActivity.startProperFragment(activity, bundle);
    }

    public static void startGroupActivity(AppCompatActivity activity, ItemsGroup group, BaseItem item) {
        startGroupActivity(activity, group, item, Scope.HOME);
    }

    /**
     * Always creates a new bundle with the scope id and fragment id 2; unlike the private
     * overload, the item is not cloned.
     */
    public static void startGroupActivity(AppCompatActivity activity, ItemsGroup group, BaseItem item, Scope screenScope) {
        Bundle bundle = new Bundle();

        if (group != null) {
            MediaType mediaType = group.getMediaType();
            if (mediaType != null) {
                bundle.putInt("param_store_type", mediaType.getId());
            }
        }

        bundle.putInt("param_scope", screenScope.getId());
        bundle.putParcelable("param_item", item);
        bundle.putInt("fragment_id", 2);

        HomeDistributorActivity.startProperFragment(activity, bundle);
    }

    /**
     * Opens fragment 12 with the item, without cloning it.
     */
    public static void startCuratorFragment(AppCompatActivity activity, BaseItem item) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("param_item", item);
        bundle.putInt("fragment_id", 12);
        HomeDistributorActivity.startProperFragment(activity, bundle);
    }

    /**
     * Opens fragment 9 with a clone of the item; item must not be null.
     */
    public static void startPagesActivity(AppCompatActivity activity, BaseItem item) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("param_item", item.clone());
        bundle.putInt("fragment_id", 9);
        HomeDistributorActivity.startProperFragment(activity, bundle);
    }

    /**
     * The caller supplies the fragment id (2 or 7 in this class) and may supply a bundle to
     * extend. group must not be null. Its item type is recorded as the click origin, and a null
     * item simply leaves "param_item" out.
     */
    private static void startGroupActivity(AppCompatActivity activity, ItemsGroup group, BaseItem item, int fragmentId, Bundle bundle) {
        ItemType groupItemType = group.getItemTypeEnum();

        if (bundle == null) {
            bundle = new Bundle();
        }

        if (groupItemType != null) {
            bundle.putInt("more_param_click_origin", groupItemType.getId());
        }

        if (item != null) {
            bundle.putParcelable("param_item", item.clone());
        }
        bundle.putInt("fragment_id", fragmentId);
        HomeDistributorActivity.startProperFragment(activity, bundle);
    }

    /**
     * Opens fragment 5 with a cloned item, adding "is_library" when OfflineDownloader reports that
     * item's id as ON_DEVICE.
     */
    public static void startProductActivity(AppCompatActivity activity, BaseItem item) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("param_item", item.clone());
        bundle.putInt("fragment_id", 5);

        if (OfflineDownloader.getInstance().getDownloadStatus(item.getId()) == ListenOfflineStatus.ON_DEVICE) {
            bundle.putBoolean("is_library", true);
        }

        HomeDistributorActivity.startProperFragment(activity, bundle);
    }
}
