/*
 * Runs the in-app purchase and subscription flows for store items. It asks the server whether the
 * signed-in account already owns an item, opens payment dialogs when it does not, sends purchase
 * or subscription requests, and passes owned items to the download manager. Each flow builds one
 * OnServerResponse callback whose onSuccess branches on the request code, so a single callback
 * follows a chain of requests such as group info, then purchase check, then buy. Running server
 * tasks are kept in taskMap under a per-item key, so a new call for the same item cancels the
 * earlier one. The transaction history is fetched from the server, stored in the database and
 * loaded into TransactionsManager, with transactionRequestComplete telling whether that round trip
 * has finished.
 */
package com.samsung.srjo.redemption.iap;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Parcel;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.fasterxml.jackson.core.type.TypeReference;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.BaseActivity;
import com.samsung.srjo.redemption.analytics.enums.Scope;
import com.samsung.srjo.redemption.dao.StoreDao;
import com.samsung.srjo.redemption.dao.SyncManager;
import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.iap.dialogs.PaymentMethodsDialog;
import com.samsung.srjo.redemption.iap.dialogs.SubscribedNotificationDialog;
import com.samsung.srjo.redemption.iap.dialogs.SubscriptionPlansDialog;
import com.samsung.srjo.redemption.iap.dialogs.TermsForAutoRedeemDialog;
import com.samsung.srjo.redemption.iap.http.CancelSubscriptionRequest;
import com.samsung.srjo.redemption.iap.http.CheckAllAccessSubscription;
import com.samsung.srjo.redemption.iap.http.CheckItemIfPaid;
import com.samsung.srjo.redemption.iap.http.CheckItemPurchase;
import com.samsung.srjo.redemption.iap.http.PurchaseRequest;
import com.samsung.srjo.redemption.iap.http.RedeemRequest;
import com.samsung.srjo.redemption.iap.http.RedeemSubscriptionRequest;
import com.samsung.srjo.redemption.iap.http.ServerHit;
import com.samsung.srjo.redemption.iap.http.SubscriptionRequest;
import com.samsung.srjo.redemption.iap.interfaces.OnErrorListener;
import com.samsung.srjo.redemption.iap.interfaces.OnServerResponse;
import com.samsung.srjo.redemption.iap.interfaces.PaymentGateway;
import com.samsung.srjo.redemption.iap.model.PaymentMethod;
import com.samsung.srjo.redemption.iap.model.RedeemCodeInfo;
import com.samsung.srjo.redemption.iap.model.RedeemCodePaymentMethod;
import com.samsung.srjo.redemption.iap.model.TransactionItem;
import com.samsung.srjo.redemption.model.APIResponseStatus;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.ComposerResponseWrapper;
import com.samsung.srjo.redemption.model.ErrorType;
import com.samsung.srjo.redemption.model.GroupsCategory;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.model.JSONResponseWrapper;
import com.samsung.srjo.redemption.model.LibraryItem;
import com.samsung.srjo.redemption.model.MagazineItem;
import com.samsung.srjo.redemption.model.MusicItem;
import com.samsung.srjo.redemption.model.RedeemPlan;
import com.samsung.srjo.redemption.model.ResponseData;
import com.samsung.srjo.redemption.model.SubscriptionPlan;
import com.samsung.srjo.redemption.model.UseType;
import com.samsung.srjo.redemption.utilities.ActionHelper;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.CustomThread;
import com.samsung.srjo.redemption.utilities.DialogHelper;
import com.samsung.srjo.redemption.utilities.ItemInfoRequest;
import com.samsung.srjo.redemption.utilities.JsonMapper;
import com.samsung.srjo.redemption.utilities.PermissionsManager;
import com.samsung.srjo.redemption.utilities.RedeemCodeManager;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.SamDownloadManager;
import com.samsung.srjo.redemption.utilities.SamLogger;
import com.samsung.srjo.redemption.utilities.SamsungAccountManager;
import com.samsung.srjo.redemption.utilities.SubscriptionManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.http.HttpRequest;
import com.samsung.srjo.redemption.utilities.http.HttpTask;
import com.samsung.srjo.redemption.utilities.ui.IdGenerator;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.view.civ.RoundedProgressView;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single process-wide instance reached through getInstance; the private constructor keeps callers
 * from making others, so taskMap, mBuyDialog and the transaction state are shared by every flow.
 */
public class SamIapManager {
    private static final String TAG = "SamIapManager";
    /**
     * Created lazily on the first getInstance call and never replaced afterwards.
     */
    private static SamIapManager instance = null;
    /**
     * Each request code comes from IdGenerator.next() when the class loads, and the callbacks tell
     * requests apart only by comparing against these values with ==.
     */
    public static final int REQ_BUY = IdGenerator.next();
    public static final int REQ_SUBSCRIBE = IdGenerator.next();
    public static final int REQ_CHECK_PAID = IdGenerator.next();
    public static final int REQ_CANCEL_SUB = IdGenerator.next();
    /**
     * Codes used only by this class: REQ_CHECK_PURCHASE for the ownership check and REQ_GROUP_INFO
     * for the item-details lookup that comes before it.
     */
    private static final int REQ_CHECK_PURCHASE = IdGenerator.next();
    private static final int REQ_GROUP_INFO = IdGenerator.next();
    /**
     * Maps a task key to its running request: SamDownloadManager.getUniqueKey(item, type) for item
     * flows and "all_access_task_id" for both All Access flows, so those two flows cancel each
     * other's check.
     */
    private final HashMap<String, ServerHit> taskMap = new HashMap<>();
    /**
     * Application-wide context from Redemption, used for toasts and for requests that do not need
     * an activity.
     */
    private final Context mContext = Redemption.getInstance();

    /**
     * Most recent transaction-history request; each new history request cancels it and puts its
     * own task in its place.
     */
    private HttpTask transactionRequestTask;
    private long transactionLastCallTime = 0;
    /**
     * True when no history request is in flight; it starts true so isTransactionRequestComplete
     * reports done before the first request is made.
     */
    private boolean transactionRequestComplete = true;
    /**
     * Payment dialog currently shown, set whenever PaymentMethodsDialog.showDialog is called and
     * cleared by dismissBuyDialog.
     */
    private DialogFragment mBuyDialog;

    private SamIapManager() {
    }

    /**
     * The outer null check skips the lock once the instance exists; the inner check inside the
     * class lock stops two threads that both saw null from creating two instances.
     */
    public static SamIapManager getInstance() {
        if (instance == null) {
            synchronized (SamIapManager.class) {
                if (instance == null) {
                    instance = new SamIapManager();
                }
            }
        }
        return instance;
    }

    /**
     * A magazine shown as a group goes down the subscription path: the callbacks broadcast
     * "subscribed_to magazine" or cancel the UI instead of starting a download.
     */
    public static boolean isMagazineGroup(BaseItem item, ItemType type) {
        return item instanceof MagazineItem && type == ItemType.GROUP;
    }

    private static boolean isGroupMagazine(BaseItem item, ItemType type) {
        return item instanceof MagazineItem && type == ItemType.GROUP;
    }

    /**
     * Blocks the calling thread for up to 7 seconds waiting on CheckItemPurchase; it returns null
     * on timeout, on any exception, or when the server status is not SUCCESS.
     */
    public static String getMediaStreamLink(Context context, BaseItem item, ItemType type) {
        // A fresh UUID for each call; it is stored on the item only when the check succeeds, so
        // after a failure the item keeps its previous encryption UUID.
        String uuid = UUID.randomUUID().toString();
        try {
            // Request code 0 and a null callback, because the result is read straight from get()
            // and not through a listener.
            String response = new CheckItemPurchase(context, 0, item, type, uuid, false, null).execute().get(7, TimeUnit.SECONDS);
            APIResponseStatus status = Utilities.HTTPUtils.checkServerResponse(response);
            if (status == APIResponseStatus.SUCCESS) {
                item.setEncryptionUUID(uuid);
                return Utilities.extractDownloadLink(response, item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Checks every link from the info down to the first item of the first group for null or
     * emptiness, so setPurchaseInfoAuthor can index get(0) twice without failing.
     */
    private static boolean isValidResponse(PurchaseInfo info) {
        return info != null && info.getGroupCategoriesList() != null && info.getGroupCategoriesList().getGroupList() != null && info.getGroupCategoriesList().getGroupList().size() > 0
                && info.getGroupCategoriesList().getGroupList().get(0) != null && info.getGroupCategoriesList().getGroupList().get(0).getItems() != null && info.getGroupCategoriesList().getGroupList().get(0).getItems().size() > 0;

    }

    /**
     * Parses a purchase-check response into a PurchaseInfo. It returns null for an empty result,
     * for JSON that fails to map, and for an error response with no error code. On SUCCESS the
     * server's groups are used; on any other status the info keeps an empty GroupsCategory and
     * records "707" or null as its response status.
     */
    public static PurchaseInfo getPurchaseInfo(final String result, final String UUID, final BaseItem item, final ItemType type) {
        if (TextUtils.isEmpty(result)) {
            return null;
        }
        JSONResponseWrapper<ComposerResponseWrapper> wrapper = null;

        // Non-null defaults, so an error response still gives a PurchaseInfo with an empty group
        // list and not a null one.
        GroupsCategory groupCategoriesList = new GroupsCategory();
        PurchaseInfo purchaseInfo = new PurchaseInfo();
        try {
            wrapper = JsonMapper.getObjectMapper().readValue(result, new TypeReference<JSONResponseWrapper<ComposerResponseWrapper>>() {
            });
            APIResponseStatus status = wrapper.status;
            if (status == APIResponseStatus.SUCCESS) {
                groupCategoriesList = wrapper.result;
            } else {
                try {
                    purchaseInfo = new PurchaseInfo();
                    String errorCode = wrapper.errorCode;
                    // A missing errorCode makes equals throw; the inner catch turns that into a
                    // null return. For example, a response with status not SUCCESS and no error
                    // code returns null, while one with "707" returns an info whose response
                    // status is "707".
                    if (errorCode.equals("707")) {
                        purchaseInfo.setResponseStatus("707");
                    } else {
                        purchaseInfo.setResponseStatus(null);
                    }
                } catch (Exception e) {
                    return null;
                }
            }
        } catch (Exception e) {
            SamLogger.error(TAG, "exception", e);
            return null;
        }
        // Reached on SUCCESS and on both error branches; the UUID is kept on the info for the
        // download that follows.
        purchaseInfo.setType(type);
        purchaseInfo.setUUID(UUID);
        purchaseInfo.setGroupCategoriesList(groupCategoriesList);
        // On error paths the group list is empty, so isValidResponse fails and no author fields
        // are set.
        setPurchaseInfoAuthor(purchaseInfo, wrapper);
        return purchaseInfo;
    }

    /**
     * Fills the display fields (id, name, image and cover) from the first item's group for
     * magazines, or from the response's composer info for everything else.
     */
    private static void setPurchaseInfoAuthor(PurchaseInfo purchaseInfo, JSONResponseWrapper<ComposerResponseWrapper> wrapper) {
        // Any exception inside, such as composer info missing from the result, is swallowed, and
        // fields set before it stay as they are.
        try {
            if (isValidResponse(purchaseInfo)) {
                ItemsGroup GROUP = purchaseInfo.getGroupCategoriesList().getGroupList().get(0);
                BaseItem baseItem = GROUP.getItems().get(0);
                if (baseItem instanceof MagazineItem) {
                    purchaseInfo.setComposerId(GROUP.getId());
                    purchaseInfo.setName(GROUP.getTitle());
                    // Magazines use the first item's cover URL for both the image and the cover.
                    purchaseInfo.setImageURL(baseItem.getCoverURL());
                    purchaseInfo.setCoverURL(baseItem.getCoverURL());
                } else {
                    purchaseInfo.setComposerId(wrapper.result.getComposerInfo().getComposerId());
                    purchaseInfo.setName(wrapper.result.getComposerInfo().getName());
                    purchaseInfo.setImageURL(wrapper.result.getComposerInfo().getImageURL());
                    purchaseInfo.setCoverURL(wrapper.result.getComposerInfo().getCoverURL());
                    purchaseInfo.isVarious(wrapper.result.getComposerInfo().getIsVarious());
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Picks the caption shown on an item's action button, tested in this order: downloaded, paid
     * and not purchased, paid and purchased, otherwise free. For example, a paid, unpurchased item
     * whose use types allow download shows Utilities.getPriceText(price, currency), while one that
     * does not allow download shows the listen-only caption.
     */
    public static String getPriceDesc(BaseItem item, ItemType type) {
        Context mContext = Redemption.getInstance();
        String price = "";
        boolean purchased = TransactionsManager.INSTANCE.isPurchased(item, type);

        // Download state is tested first, so a downloaded paid item shows the downloaded caption,
        // not its price or purchased state.
        if (item.getDownloadStatus() == DownloadStatus.DOWNLOADED) {
            if (type == ItemType.GROUP) {
                // Groups use the _male caption variant; single items use the plain one.
                price = mContext.getString(R.string.download_state_caption_downloaded_male);
            } else {
                price = mContext.getString(R.string.download_state_caption_downloaded);
            }
        } else if (item.isPaid() && !purchased) {
            // Single items marked album-only show the album-only caption instead of a price.
            if (type == ItemType.ITEM && UseType.isAlbumOnly(item)) {
                price = mContext.getString(R.string.download_state_caption_album_only);
            } else {
                if (UseType.isDownloadable(item.getUseTypes())) {
                    price = Utilities.getPriceText(item.getPrice(), item.getCurrency());
                } else {
                    price = mContext.getString(R.string.download_state_caption_listen_only);
                }
            }
        } else if (item.isPaid() && purchased) {
            // The _male purchased variant is used only for groups in a right-to-left layout; every
            // other purchased case uses the plain caption.
            if (type == ItemType.GROUP && UIUtils.isLayoutDirectionRTL()) {
                price = mContext.getString(R.string.download_state_caption_purchased_male);
            } else {
                price = mContext.getString(R.string.download_state_caption_purchased);
            }
        } else {
            price = mContext.getString(R.string.download_state_caption_free);
        }
        return price;
    }

    /**
     * Refreshes the local transaction list. With no account it clears the list and reports success
     * at once. With no token it fetches one first and calls itself again. Otherwise it requests
     * the history changed since the stored last-update time, saves it on a background thread,
     * reloads the database into TransactionsManager and only then calls back.
     */
    public void requestTransactionItemListFromServer(final OnServerResponse callback) {
        // No Samsung account ID: nothing can be owned, so the cached list is emptied and the
        // callback gets success with null data.
        if (TextUtils.isEmpty(Utilities.SecurityUtils.getSamsungAccountID(mContext))) {
            TransactionsManager.INSTANCE.clearTransactionItemList();
            transactionRequestComplete = true;
            if (callback != null) {
                callback.onSuccess(0, null);
            }
            return;
        }
        // Marked incomplete before the token check, so a token fetch in progress still counts as
        // an unfinished request.
        transactionRequestComplete = false;
        // Without a token the request would fail, so a token is fetched on a background thread and
        // this method runs again from there.
        if (TextUtils.isEmpty(Redemption.getInstance().getToken())) {
            requestAccessTokenThenCallTransactionsHistoryAgain(callback);
            return;
        }
        HttpTask.TaskListener<List<TransactionItem>> listener = new HttpTask.TaskListener<List<TransactionItem>>() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onPostExecute(final ResponseData<String> responseData, final List<TransactionItem> transactionItemList) {
                // Database writes and reads run off the calling thread; the callback fires in the
                // thread's onPostExecute, after both steps.
                new CustomThread() {
                    @Override
                    protected void doInBackground() {
                        // Only a successful response is written, but the database is reloaded
                        // either way, so after a failed request TransactionsManager still reflects
                        // what is stored.
                        if (responseData != null && responseData.errorType == ErrorType.SUCCESS) {
                            saveTransactionItemListIntoDB(transactionItemList);
                        }
                        loadTransactionItemListFromDB();
                        // Set before the callback runs, so a callback that checks
                        // isTransactionRequestComplete sees true.
                        transactionRequestComplete = true;
                    }

                    @Override
                    protected void onPostExecute() {
                        super.onPostExecute();
                        if (callback != null) {
                            callback.onSuccess(0, null);
                        }
                    }
                }.start();
            }
        };

        // Cancels the previous history request so only the newest listener saves and reloads.
        if (transactionRequestTask != null) {
            transactionRequestTask.cancel();
            transactionRequestTask = null;
        }
        // The last-update time is placed into the URL, so the server is asked only for history
        // newer than what is stored.
        long lastUpdatedTime = StoreDao.getInstance().getLastTransactionUpdateTime();
        String url = String.format(SamConstants.ServicesConstants.TRANSACTION_URL, lastUpdatedTime);
        HttpRequest httpRequest = new HttpRequest.Builder(url).headers(Utilities.HTTPUtils.generateDeviceInfoHeaders(mContext)).build();

        transactionRequestTask = new HttpTask.Builder().httpRequest(httpRequest).typeReference(new TypeReference<List<TransactionItem>>() {
        }).listener(listener).execute();
    }

    /**
     * Runs requestAccessToken on a background thread; if the token is still empty afterwards the
     * request is marked complete and the callback is never called, otherwise the whole history
     * request starts over.
     */
    private void requestAccessTokenThenCallTransactionsHistoryAgain(final OnServerResponse callback) {
        new CustomThread() {
            @Override
            protected void doInBackground() {
                Utilities.HTTPUtils.requestAccessToken(Redemption.getInstance());
                if (TextUtils.isEmpty(Redemption.getInstance().getToken())) {
                    transactionRequestComplete = true;
                } else {
                    requestTransactionItemListFromServer(callback);
                }
            }
        }.start();
    }

    private void saveTransactionItemListIntoDB(List<TransactionItem> transactionItemList) {
        StoreDao.getInstance().insertTransactionItemListToTable(transactionItemList);
    }

    /**
     * Loads the transaction items list from the db.
     */
    public void loadTransactionItemListFromDB() {
        TransactionsManager.INSTANCE.setTransactionItemList(StoreDao.getInstance().getTransactionItemListFromDB());
    }

    /**
     * Entry point for an item's purchase/download button. After logging the action and binding the
     * progress view, it requires storage permission and a connection. A signed-in user then gets
     * an ownership check (ringtones directly, other items after a group-info lookup); a user who
     * is not signed in first gets a check on whether the item is paid. Every ending that does not
     * download calls updateUI with CANCEL to reset the button.
     */
    public void setButtonAction(final BaseItem item, final ItemType itemType, final RoundedProgressView progressView, final AppCompatActivity activity,
            boolean showPurchaseDialog, final OnErrorListener errorListener, final DialogInterface.OnCancelListener... cancelListener) {
        ActionHelper.add(activity, item, "action_purchase", Scope.NOT_SET);
        // Registers the progress view with the download manager under the item or group, so the
        // view follows this item's state while the requests run.
        if (progressView != null) {
            if (itemType == ItemType.ITEM) {
                Redemption.getInstance().getDownloadManager().updateItemDownloadMapAndUI(item, progressView);
            } else if (itemType == ItemType.GROUP) {
                Redemption.getInstance().getDownloadManager().updateGroupDownloadMapAndUI(item, progressView, false);
            }
        }
        // Without write-storage permission, the request result decides: on grant the whole method
        // runs again with the same arguments; on denial the button is reset, and when the system
        // will no longer show a rationale, DialogHelper dialog type 7 is shown.
        if (!PermissionsManager.isGranted(activity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            PermissionsManager.requestPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE", new PermissionsManager.PermissionsCallback() {
                @Override
                public void OnRequestPermissionResult(boolean permissionGranted) {
                    if (permissionGranted) {
                        setButtonAction(item, itemType, progressView, activity, showPurchaseDialog, errorListener, cancelListener);
                    } else {
                        Redemption.getInstance().getDownloadManager().updateUI(item, DownloadStatus.CANCEL, itemType);
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.WRITE_EXTERNAL_STORAGE"))
                            DialogHelper.getInstance(activity).setDialogType(7).show();
                    }
                }
            });
            return;
        }
        // Offline: the button is reset and nothing is sent.
        if (!Utilities.isConnected(mContext, true, new Integer[] {})) {
            Redemption.getInstance().getDownloadManager().updateUI(item, DownloadStatus.CANCEL, itemType);
            return;
        }

        // One UUID is shared by every request in this flow and reaches PurchaseInfo through
        // handleOnSuccessCheckBuyRequest; taskId is the taskMap key for this item and type.
        final String uuid = UUID.randomUUID().toString();
        final String taskId = SamDownloadManager.getUniqueKey(item, itemType);

        // Shared callback for the chain. REQ_GROUP_INFO hands over a BaseItem, and every other
        // code hands over the raw response string, so onSuccess handles group info first and
        // returns before the String cast.
        OnServerResponse callback = new OnServerResponse() {
            @Override
            public void onSuccess(int request, Object data) {
                // The group-info task is finished, so its taskMap entry is dropped before the
                // ownership check starts.
                if (request == REQ_GROUP_INFO) {
                    removeTask(taskId);
                    String oldItemId = item.getId();
                    BaseItem actualItem = (BaseItem) data;
                    // A returned item whose media type is NULL is treated as a failed lookup and
                    // goes to onFailure with status -1.
                    if (actualItem.getMediaType() != MediaType.NULL) {
                        // Album-only items and groups take their id, names, counts, price,
                        // currency and image from the looked-up item, so the purchase check and
                        // the dialog use the group's details.
                        if (UseType.isAlbumOnly(item.getUseTypes()) || itemType == ItemType.GROUP) {
                            item.setId(actualItem.getId());
                            item.setComposerName(actualItem.getComposerName());
                            item.setComposerId(actualItem.getComposerId());
                            item.setGroupName(actualItem.getGroupName());
                            item.setTitle(actualItem.getTitle());
                            item.setItemsCount(actualItem.getItemsCount());
                            item.setPrice(actualItem.getPrice());
                            item.setCurrency(actualItem.getCurrency());
                            item.setImageURL(actualItem.getCoverURL());
                        }
                        // An album-only single item gets its own id back after the copy, so the
                        // check names the track while price and group fields come from the group.
                        if (UseType.isAlbumOnly(item.getUseTypes()) && itemType == ItemType.ITEM) {
                            item.setId(oldItemId);
                        }
                        // Passing this sends the check result back into the same callback under
                        // REQ_CHECK_PURCHASE.
                        new CheckItemPurchase(mContext, REQ_CHECK_PURCHASE, item, itemType, uuid, showPurchaseDialog, this)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        onFailure(request, -1);
                    }
                    return;
                }

                // Every code other than REQ_GROUP_INFO delivers the server response as a String.
                String result = (String) data;
                if (request == REQ_CHECK_PURCHASE) {
                    removeTask(taskId);
                    APIResponseStatus status = Utilities.HTTPUtils.checkServerResponse(result);
                    if (status == APIResponseStatus.SUCCESS) {
                        // isForOwning is true here, which suppresses the already-purchased toast
                        // in handleOnSuccessCheckBuyRequest.
                        handleOnSuccessCheckBuyRequest(activity, this, result, uuid, true, item, itemType, errorListener, cancelListener);
                    } else {
                        try {
                            // Error details sit under "r": code 707 opens the payment dialog, 706
                            // shows the invalid-data toast, and any other code shows the server's
                            // "message" text; each path that does not open a dialog resets the
                            // button.
                            JSONObject r = new JSONObject(result).getJSONObject("r");
                            int errorCode = r.getInt("ei");
                            if (errorCode == 707) {
                                showPurchaseDialog(activity, this, item, itemType, cancelListener);
                            } else if (errorCode == 706) {
                                UIUtils.showToast(mContext, R.string.err_invalid_data);
                                Redemption.getInstance().getDownloadManager().updateUI(item, DownloadStatus.CANCEL, itemType);
                            } else {
                                Redemption.getInstance().getDownloadManager().updateUI(item, DownloadStatus.CANCEL, itemType);
                                UIUtils.showToast(mContext, r.getString("message"));
                            }
                        } catch (JSONException e) {
                            // A body that is not the expected JSON only resets the button, with no
                            // toast.
                            Redemption.getInstance().getDownloadManager().updateUI(item, DownloadStatus.CANCEL, itemType);
                        }
                    }
                } else if (request == REQ_BUY) {
                    // A successful buy shows a toast, syncs, logs the purchase, refreshes the
                    // transaction history and then, if mobile downloading is allowed, reruns the
                    // whole flow so the purchase check is made again for the download.
                    APIResponseStatus status = Utilities.HTTPUtils.checkServerResponse(result);
                    if (status == APIResponseStatus.SUCCESS) {
                        UIUtils.showToast(mContext, R.string.msg_purchased_successfully);
                        SyncManager.getInstance().sync(SyncManager.SyncMode.GET);
                        ActionHelper.add(activity, item, "action_purchase", Scope.NOT_SET);
                        requestTransactionItemListFromServer(null);

                        // When mobile-network downloading is not allowed for this activity, the
                        // purchase stands but no download starts and the button is reset.
                        if (!Utilities.isAllowMobileNetworkDownloading(activity)) {
                            Redemption.getInstance().getDownloadManager().updateUI(item, DownloadStatus.CANCEL, itemType);
                        } else {
                            if (!isMagazineGroup(item, itemType)) {
                                // The rerun passes no cancel listeners, so a dialog opened by it
                                // has none.
                                setButtonAction(item, itemType, progressView, activity, showPurchaseDialog, errorListener);
                            } else {
                                // A magazine group is not downloaded after a buy; this branch
                                // shows the purchase-failed toast and resets the button.
                                UIUtils.showToast(mContext, R.string.msg_purchase_failed);
                                Redemption.getInstance().getDownloadManager().updateUI(item, DownloadStatus.CANCEL, itemType);
                            }
                        }
                    } else {
                        UIUtils.showToast(mContext, R.string.msg_purchase_failed);
                        Redemption.getInstance().getDownloadManager().updateUI(item, DownloadStatus.CANCEL, itemType);
                    }
                } else if (request == REQ_SUBSCRIBE) {
                    // A successful subscription clears the cached redeem codes, asks the server
                    // for them again with the device IMEI, refreshes the history and broadcasts
                    // "subscription_state_changed" before deciding on a download.
                    APIResponseStatus status = Utilities.HTTPUtils.checkServerResponse(result);
                    if (status == APIResponseStatus.SUCCESS) {
                        RedeemCodeManager.getInstance().setRedeemCodeInfoList(null);
                        new RedeemRequest(null, 0, null).execute(Utilities.SecurityUtils.getDeviceIMEI(activity));
                        SamIapManager.getInstance().requestTransactionItemListFromServer(null);
                        AppBroadcastManager.getInstance().sendBroadcast("subscription_state_changed");

                        if (!Utilities.isAllowMobileNetworkDownloading(activity)) {
                            Redemption.getInstance().getDownloadManager().updateUI(item, DownloadStatus.CANCEL, itemType);
                        } else {
                            if (!isMagazineGroup(item, itemType)) {
                                setButtonAction(item, itemType, progressView, activity, showPurchaseDialog, errorListener);
                            } else {
                                // Magazine subscriptions broadcast "subscribed_to magazine" in
                                // place of starting a download.
                                AppBroadcastManager.getInstance().sendBroadcast("subscribed_to magazine");
                                Redemption.getInstance().getDownloadManager().updateUI(item, DownloadStatus.CANCEL, itemType);
                            }
                        }
                    } else {
                        Redemption.getInstance().getDownloadManager().updateUI(item, DownloadStatus.CANCEL, itemType);
                    }
                } else if (request == REQ_CHECK_PAID) {
                    // Reached only from the not-signed-in path. A paid item opens the payment
                    // dialog directly; a free item first requires a Samsung account, and the flow
                    // reruns once sign-in succeeds.
                    APIResponseStatus status = Utilities.HTTPUtils.checkServerResponse(result);
                    if (status == APIResponseStatus.SUCCESS) {
                        try {
                            JSONObject r = new JSONObject(result).getJSONObject("r");
                            if (r.getBoolean("paid")) {
                                showPurchaseDialog(activity, this, item, itemType, cancelListener);
                            } else {
                                // On sign-in success the whole button flow runs again, now on the
                                // signed-in path; on error the button is reset.
                                SamsungAccountManager.SAListener saListener = new SamsungAccountManager.SAListener(activity) {
                                    @Override
                                    public void onError(int errorCode, String message) {
                                        super.onError(errorCode, message);
                                        Redemption.getInstance().getDownloadManager().updateUI(item, DownloadStatus.CANCEL, itemType);
                                    }

                                    @Override
                                    public void onSuccess(int requestCode) {
                                        ActionHelper.add(activity, "", "action_payment", "purchase/payment success", Scope.MONETARY);
                                        setButtonAction(item, itemType, progressView, activity, showPurchaseDialog, errorListener);

                                    }
                                };
                                // Returns true when the account page was shown; BaseActivity is
                                // then told the login happens during a payment.
                                boolean showedSAPage = Utilities.SecurityUtils.showSamsungAccountPageIfUnavailable(activity, saListener);
                                if (showedSAPage && activity instanceof BaseActivity) {
                                    ((BaseActivity) activity).setLoginWhilePayment(true);
                                }
                            }
                        } catch (JSONException e) {
                            Toast.makeText(activity, R.string.try_again_later, Toast.LENGTH_SHORT).show();
                            Redemption.getInstance().getDownloadManager().updateUI(item, DownloadStatus.CANCEL, itemType);
                        }
                    } else {
                        Toast.makeText(activity, R.string.try_again_later, Toast.LENGTH_SHORT).show();
                        Redemption.getInstance().getDownloadManager().updateUI(item, DownloadStatus.CANCEL, itemType);
                    }
                }

            }

            // Every failure resets the button first; only the check-purchase, check-paid and
            // group-info failures add a toast, and only the check-purchase failure removes its
            // task here.
            @Override
            public void onFailure(int request, int serverStatusCode) {
                Redemption.getInstance().getDownloadManager().updateUI(item, DownloadStatus.CANCEL, itemType);
                if (request == REQ_CHECK_PURCHASE) {
                    removeTask(taskId);
                    UIUtils.showToast(mContext, R.string.msg_failed_to_connect_to_server);
                } else if (request == REQ_CHECK_PAID) {
                    UIUtils.showToast(mContext, R.string.msg_failed_to_connect_to_server);
                } else if (request == REQ_GROUP_INFO) {
                    UIUtils.showToast(mContext, R.string.msg_failed_to_connect_to_server);
                }
            }

            // Cancellation also resets the button; only the check-purchase, buy and subscribe
            // cancellations show the cancelled toast.
            @Override
            public void onCancel(int request) {
                Redemption.getInstance().getDownloadManager().updateUI(item, DownloadStatus.CANCEL, itemType);
                if (request == REQ_CHECK_PURCHASE) {
                    removeTask(taskId);
                    UIUtils.showToast(mContext, R.string.cancelled);
                }
                if (request == REQ_BUY) {
                    UIUtils.showToast(mContext, R.string.cancelled);
                }
                if (request == REQ_SUBSCRIBE) {
                    UIUtils.showToast(mContext, R.string.cancelled);
                }
            }

            // Parcelable methods return 0 and write nothing, so a parcelled callback carries no
            // state.
            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
            }
        };

        // A request still running for the same item and type is cancelled before the new one
        // starts; it is flagged to show the offline toast before being cancelled.
        ServerHit currentTask = getTask(taskId);
        if (currentTask != null) {
            currentTask.setShowOfflineToast(true);
            cancelTask(currentTask);
        }
        // The group id is preferred for the lookup, so a track that belongs to a group fetches
        // that group's details.
        if (!TextUtils.isEmpty(Utilities.SecurityUtils.getSamsungAccountID(activity))) {
            String id;
            if (!TextUtils.isEmpty(item.getGroupId())) {
                id = item.getGroupId();
            } else {
                id = item.getId();
            }
            // Ringtones skip the group lookup and go straight to the ownership check.
            if (item.getMediaType() == MediaType.RINGTONE) {
                currentTask = new CheckItemPurchase(mContext, REQ_CHECK_PURCHASE, item, itemType, uuid, showPurchaseDialog, callback);
                currentTask.uniqueItemId = taskId;
                currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                currentTask = new ItemInfoRequest(mContext, REQ_GROUP_INFO, id, ItemType.GROUP, callback);
                currentTask.uniqueItemId = taskId;
                currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            // Tracked under taskId, so the next call for this item or cancelTask(taskId) can stop
            // it; the callbacks remove the entry when a result arrives.
            addTask(taskId, currentTask);
        } else {
            // The not-signed-in check is not stored in taskMap, so a later call does not cancel
            // it.
            new CheckItemIfPaid(activity, REQ_CHECK_PAID, item, itemType, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Turns a successful ownership check into a download. The response is parsed into a
     * PurchaseInfo on a background thread; the rest runs in onPostExecute. There, an item already
     * downloaded and recorded as downloaded in the library reports -1 to errorListener and stops;
     * otherwise a download starts unless mobile downloading is blocked or the item is a magazine
     * group.
     */
    private void handleOnSuccessCheckBuyRequest(final AppCompatActivity activity, final OnServerResponse callback, final String response,
            final String UUID, final boolean isForOwning, final BaseItem item, final ItemType type, final OnErrorListener errorListener,
            final DialogInterface.OnCancelListener... cancelListener) {
        new CustomThread() {

            PurchaseInfo purchaseInfo;

            @Override
            protected void doInBackground() {
                purchaseInfo = getPurchaseInfo(response, UUID, item, type);
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                ActionHelper.add(activity, item.getId(), "action_download", Scope.NOT_SET);

                // Both the item and its library row must say DOWNLOADED, so a stale flag on the
                // item alone still lets the download go ahead.
                if (item.getDownloadStatus() == DownloadStatus.DOWNLOADED) {
                    LibraryItem localItem = StoreDao.getInstance().getLibraryItem("item_id=? AND item_type=?", new String[] { item.getId(), String.valueOf(type.id) });
                    if (localItem != null && localItem.getDownloadStatus() == DownloadStatus.DOWNLOADED) {
                        if (errorListener != null) {
                            errorListener.onError(-1);
                        }
                        Redemption.getInstance().getDownloadManager().updateUI(item, DownloadStatus.CANCEL, type);
                        return;
                    }
                }

                // These toasts show only while SamLogger logging is enabled.
                if (item.isPaid()) {
                    if (SamLogger.isLoggingEnabled && !isForOwning) {
                        UIUtils.showToast(mContext, R.string.msg_already_purchased);
                    }
                } else {
                    if (SamLogger.isLoggingEnabled) {
                        UIUtils.showToast(mContext, R.string.msg_free);
                    }
                }

                // When the item's group is recorded as purchased, the item is cloned as a
                // MusicItem with the group id as its id, so downloadItem downloads the whole
                // group.
                boolean isPurchased = TransactionsManager.INSTANCE.isItemGroupPurchased(item, type);

                if (!Utilities.isAllowMobileNetworkDownloading(activity)) {
                    Redemption.getInstance().getDownloadManager().updateUI(item, DownloadStatus.CANCEL, type);
                } else {
                    if (isPurchased) {
                        // The clone is cast to MusicItem, so this branch expects a music item.
                        MusicItem groupItem = (MusicItem) item.clone();
                        groupItem.setId(item.getGroupId());
                        downloadItem(purchaseInfo, groupItem, type);
                    } else if (!isMagazineGroup(item, type)) {
                        // A single item or an unpurchased group is downloaded with no group id.
                        downloadItem(purchaseInfo, null, type);
                    } else {
                        // Magazine groups end here: a toast when not owning, a broadcast, and a
                        // reset button, with no download.
                        if (!isForOwning) {
                            UIUtils.showToast(mContext, R.string.msg_already_subscribed);
                        }
                        AppBroadcastManager.getInstance().sendBroadcast("subscribed_to magazine");
                        Redemption.getInstance().getDownloadManager().updateUI(item, DownloadStatus.CANCEL, type);
                    }
                }
            }

        }.start();

    }

    /**
     * Any open buy dialog is cancelled first, with its cancel listener notified. A buy and a redeem
     * code use REQ_BUY, a plan subscription REQ_SUBSCRIBE; each result lands in the caller's branch.
     */
    private void showPurchaseDialog(final AppCompatActivity activity, final OnServerResponse callback, final BaseItem item, final ItemType type,
            final DialogInterface.OnCancelListener... cancelListener) {
        // Passing true makes any open payment dialog run its cancel listener before it is
        // replaced.
        dismissBuyDialog(true);
        // Gateway the payment dialog calls when the user confirms; its cancel does nothing, and
        // every request it sends reports to the callback passed in.
        PaymentGateway gateway = new PaymentGateway() {
            @Override
            public void subscribe(final Context context, final String itemId, final ItemType itemType, MediaType mediaType, PaymentMethod method,
                    SubscriptionPlan selectedPlan, final OnServerResponse callback) {
                ActionHelper.add(activity, "", "action_payment",
                        "sending subscribe payment", Scope.MONETARY);
                if (method instanceof RedeemCodePaymentMethod) {
                    new RedeemSubscriptionRequest(activity, REQ_BUY, (RedeemCodePaymentMethod) method, callback).execute();
                } else {
                    new SubscriptionRequest(activity, REQ_SUBSCRIBE, itemId, itemType, method, selectedPlan, mediaType, callback, R.string.sending_payment, R.string.msg_please_wait)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            @Override
            public void buy(final Context context, final String itemId, final ItemType itemType, MediaType mediaType, PaymentMethod method,
                    final OnServerResponse callback) {
                ActionHelper.add(activity, "", "action_payment",
                        "sending purchase payment", Scope.MONETARY);
                new PurchaseRequest(activity, REQ_BUY, itemId, itemType, method, mediaType, callback, R.string.sending_payment, R.string.msg_please_wait)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            // Subscription cancel does nothing in this gateway.
            @Override
            public void cancel(Context activity, String subscriptionId, final OnServerResponse callback) {
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
            }
        };
        // Magazine groups choose a plan first and then see the payment methods for it; cancelling
        // the plan dialog resets the button. Other items open the payment methods dialog directly.
        if (item instanceof MagazineItem && type == ItemType.GROUP) {
            SubscriptionPlansDialog.showDialog(activity, item, new SubscriptionPlansDialog.SubscriptionPlanCallback() {
                @Override
                public void onSubscriptionPlanSelected(Activity activity, BaseItem item, SubscriptionPlan selectedPlan) {
                    mBuyDialog = PaymentMethodsDialog.showDialog((AppCompatActivity) activity, gateway, item, type, selectedPlan, callback);
                }

                @Override
                public void onCancel(Activity activity, BaseItem item) {
                    Redemption.getInstance().getDownloadManager().updateUI(item, DownloadStatus.CANCEL, type);
                }
            });
        } else {
            mBuyDialog = PaymentMethodsDialog.showDialog(activity, gateway, item, type, callback);
        }
    }

    /**
     * Same flow with no redeem code.
     */
    public void subscribeToMusicAllAccess(final Activity activity) {
        subscribeToMusicAllAccess(activity, null);
    }

    /**
     * Starts an All Access subscription for the music catalogue. After checks for a connection,
     * the account page and login, it asks the server whether All Access is already active. An
     * active subscription ends with a toast unless a non-trial redeem code was given; otherwise
     * startSubscriptionProcess opens the plan or payment dialogs, or subscribes with the code
     * directly. The saListener reruns this method once sign-in succeeds.
     */
    public void subscribeToMusicAllAccess(final Activity activity, final RedeemCodeInfo redeemCodeInfo) {
        SamsungAccountManager.SAListener saListener = new SamsungAccountManager.SAListener((BaseActivity) activity) {

            @Override
            public void onSuccess(int requestCode) {
                subscribeToMusicAllAccess(activity, redeemCodeInfo);
            }
        };
        // Offline: nothing is sent.
        if (!Utilities.isConnected(activity, true, new Integer[] {})) {
            return;
        }
        // When the account page had to be shown, the flow stops here and restarts from
        // saListener.onSuccess.
        boolean showedSAPage = Utilities.SecurityUtils.showSamsungAccountPageIfUnavailable(activity, saListener);
        if (showedSAPage) {
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).setLoginWhilePayment(true);
            }
            return;
        }
        // Not logged in: login runs with saListener, and loginHappened is set so a later result
        // sends one user-info update broadcast and clears the flag.
        if (!SamsungAccountManager.getInstance().isLoggedInUser()) {
            SamsungAccountManager.getInstance().loginToSAAndGetUserInfo(activity, saListener, false, true);
            Redemption.getInstance().setLoginHappened(true);
            return;
        }

        // A synthetic AUDIO item titled Music All Access and treated as a group stands for the
        // subscription in the dialogs.
        final BaseItem musicItem = Utilities.getBaseItemFromMediaType(MediaType.AUDIO);
        musicItem.setTitle(activity.getString(R.string.music_all_access));
        final ItemType itemType = ItemType.GROUP;

        // Handles the All Access check (REQ_CHECK_PURCHASE) and the subscription result
        // (REQ_SUBSCRIBE), sent through startSubscriptionProcess with this as the callback.
        OnServerResponse callback = new OnServerResponse() {

            @Override
            public void onSuccess(int request, Object data) {
                String response = (String) data;
                if (request == REQ_CHECK_PURCHASE) {
                    removeTask("all_access_task_id");
                    APIResponseStatus status = Utilities.HTTPUtils.checkServerResponse(response);
                    if (status == APIResponseStatus.SUCCESS) {
                        // SUCCESS with no code or a trial code: the user is treated as subscribed,
                        // so a toast shows and SubscriptionManager applies All Access. A non-trial
                        // code still goes on to subscribe with that code.
                        if (redeemCodeInfo == null || redeemCodeInfo.isTrial()) {
                            if (Redemption.getInstance().isLoginHappened()) {
                                SamsungAccountManager.getInstance().sendUpdateUserInfoBroadcast(false, false, false);
                                Redemption.getInstance().setLoginHappened(false);
                            }
                            UIUtils.showToast(activity, R.string.already_subscribed_all_access);
                            SubscriptionManager.getInstance().subscribeAllAccess(activity);
                        } else {
                            startSubscriptionProcess(activity, redeemCodeInfo, musicItem, itemType, this);
                        }
                    } else {
                        // Any status other than SUCCESS starts the subscription process.
                        startSubscriptionProcess(activity, redeemCodeInfo, musicItem, itemType, this);
                    }
                } else if (request == REQ_SUBSCRIBE) {
                    // The pending user-info broadcast after a login is sent once here, before the
                    // status is read, so it goes out on failure too.
                    if (Redemption.getInstance().isLoginHappened()) {
                        SamsungAccountManager.getInstance().sendUpdateUserInfoBroadcast(false, false, false);
                        Redemption.getInstance().setLoginHappened(false);
                    }
                    APIResponseStatus status = Utilities.HTTPUtils.checkServerResponse(response);
                    if (status == APIResponseStatus.SUCCESS) {
                        requestTransactionItemListFromServer(null);
                        RedeemCodeManager.getInstance().setRedeemCodeInfoList(null);
                        // After a subscription the cached redeem codes are cleared and reloaded
                        // with the device IMEI, a confirmation dialog is shown and the
                        // subscription state is checked again.
                        new RedeemRequest(null, 0, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Utilities.SecurityUtils.getDeviceIMEI(activity));
                        new SubscribedNotificationDialog().show(((AppCompatActivity) activity).getSupportFragmentManager(), "SubscribedNotificationDialog");
                        SubscriptionManager.getInstance().checkAllAccessSubscription(activity, false, true, false);
                    } else {
                        UIUtils.showToast(mContext, R.string.msg_subscription_failed);
                    }
                }
            }

            // Failure and cancel both drop the all-access task; only for REQ_SUBSCRIBE do they
            // also send the pending user-info broadcast.
            @Override
            public void onFailure(int request, int serverStatusCode) {
                UIUtils.showToast(mContext, R.string.msg_failed_to_connect_to_server);
                removeTask("all_access_task_id");
                if (request == REQ_SUBSCRIBE && Redemption.getInstance().isLoginHappened()) {
                    SamsungAccountManager.getInstance().sendUpdateUserInfoBroadcast(false, false, false);
                    Redemption.getInstance().setLoginHappened(false);
                }
            }

            @Override
            public void onCancel(int request) {
                UIUtils.showToast(mContext, R.string.cancelled);
                removeTask("all_access_task_id");
                if (request == REQ_SUBSCRIBE && Redemption.getInstance().isLoginHappened()) {
                    SamsungAccountManager.getInstance().sendUpdateUserInfoBroadcast(false, false, false);
                    Redemption.getInstance().setLoginHappened(false);
                }
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
            }
        };
        // cancelTask accepts null, so this works when no earlier check is running; the key is
        // shared with subscribeAgain.
        ServerHit currentTask = getTask("all_access_task_id");
        cancelTask(currentTask);
        currentTask = new CheckAllAccessSubscription(mContext, REQ_CHECK_PURCHASE, callback);
        currentTask.setShowOfflineToast(true);
        currentTask.uniqueItemId = "all_access_task_id";
        currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        addTask("all_access_task_id", currentTask);
    }

    /**
     * Chooses how to subscribe. A non-trial redeem code subscribes straight away with no dialog. A
     * trial code opens the payment methods dialog with that code. No code opens the plan dialog,
     * where a RedeemPlan hands over to the redeem-code flow and any other plan opens the payment
     * methods.
     */
    private void startSubscriptionProcess(final Activity activity, final RedeemCodeInfo redeemCodeInfo, final BaseItem musicItem, final ItemType itemType,
            final OnServerResponse callback) {
        // The empty item id and the redeem code info identify the subscription here; there is no
        // payment method or plan.
        if (redeemCodeInfo != null && !redeemCodeInfo.isTrial()) {
            new SubscriptionRequest(activity, REQ_SUBSCRIBE, "", itemType, MediaType.AUDIO, redeemCodeInfo, null, callback,
                    R.string.subscribing, R.string.msg_please_wait).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Closes any open payment dialog without notifying its cancel listener before another
            // may be opened.
            dismissBuyDialog();
            PaymentGateway gateway = new PaymentGateway() {

                @Override
                public void subscribe(final Context context, final String itemId, final ItemType itemType, MediaType mediaType, PaymentMethod method,
                        SubscriptionPlan selectedPlan, final OnServerResponse callback) {

                    // Redeem-code payments use REQ_SUBSCRIBE here, so their result reaches the
                    // REQ_SUBSCRIBE branch of the All Access callback.
                    if (method instanceof RedeemCodePaymentMethod) {
                        new RedeemSubscriptionRequest(activity, REQ_SUBSCRIBE, (RedeemCodePaymentMethod) method, callback).execute();
                    } else if (redeemCodeInfo != null) {
                        new SubscriptionRequest(activity, REQ_SUBSCRIBE, itemId, itemType, mediaType, redeemCodeInfo, method, callback, R.string.sending_payment,
                                R.string.msg_please_wait).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new SubscriptionRequest(activity, REQ_SUBSCRIBE, itemId, itemType, method, selectedPlan, mediaType, callback,
                                R.string.sending_payment, R.string.msg_please_wait).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }

                // Buy does nothing, because this dialog only subscribes.
                @Override
                public void buy(Context context, String itemId, ItemType itemType, MediaType mediaType, PaymentMethod method, OnServerResponse callback) {

                }

                @Override
                public void cancel(Context activity, String subscriptionId, OnServerResponse callback) {
                }

                @Override
                public int describeContents() {
                    return 0;
                }

                @Override
                public void writeToParcel(Parcel dest, int flags) {
                }
            };

            // A trial code shows the payment methods with that code and no plan dialog.
            if (redeemCodeInfo != null && redeemCodeInfo.isTrial()) {
                mBuyDialog = PaymentMethodsDialog.showDialog((AppCompatActivity) activity, gateway, musicItem, itemType, redeemCodeInfo, callback);
            } else {
                // Cancelling the plan dialog does nothing here, as there is no item button to
                // reset.
                SubscriptionPlansDialog.showDialog((BaseActivity) activity, musicItem, new SubscriptionPlansDialog.SubscriptionPlanCallback() {
                    @Override
                    public void onSubscriptionPlanSelected(Activity activity, BaseItem item, SubscriptionPlan selectedPlan) {
                        // A RedeemPlan hands over to SubscriptionManager's redeem-code flow; no
                        // payment dialog opens.
                        if (selectedPlan instanceof RedeemPlan) {
                            SubscriptionManager.getInstance().subscribeUsingRedeemCode((BaseActivity) activity);
                        } else {
                            mBuyDialog = PaymentMethodsDialog.showDialog((AppCompatActivity) activity, gateway, item, itemType, selectedPlan, callback);
                        }
                    }

                    @Override
                    public void onCancel(Activity activity, BaseItem item) {
                    }
                });
            }
        }
    }

    /**
     * Offers a given plan again with the caller's title and description. It checks All Access
     * first, and when there is no active subscription it opens the payment methods dialog for that
     * plan. After sign-in through the account page it runs subscribeToMusicAllAccess, not this
     * method.
     */
    public void subscribeAgain(final Activity activity, final SubscriptionPlan plan, final String title, final String description) {
        // On sign-in success the plain All Access flow runs, without the plan, title and
        // description given here.
        SamsungAccountManager.SAListener saListener = new SamsungAccountManager.SAListener((BaseActivity) activity) {

            @Override
            public void onSuccess(int requestCode) {
                subscribeToMusicAllAccess(activity);
            }
        };
        if (!Utilities.isConnected(activity, true, new Integer[] {})) {
            return;
        }
        boolean showedSAPage = Utilities.SecurityUtils.showSamsungAccountPageIfUnavailable(activity, saListener);
        // The login-during-payment flag is set to false here, unlike the All Access flow, which
        // sets it to true.
        if (showedSAPage) {
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).setLoginWhilePayment(false);
            }
            return;
        }

        // The same synthetic All Access item as in subscribeToMusicAllAccess.
        final BaseItem musicItem = Utilities.getBaseItemFromMediaType(MediaType.AUDIO);
        musicItem.setTitle(activity.getString(R.string.music_all_access));
        final ItemType itemType = ItemType.GROUP;

        OnServerResponse callback = new OnServerResponse() {

            @Override
            public void onSuccess(int request, Object data) {
                String response = (String) data;
                // SUCCESS means All Access is treated as active: a toast shows and
                // SubscriptionManager applies it, and no dialog opens.
                if (request == REQ_CHECK_PURCHASE) {
                    removeTask("all_access_task_id");
                    APIResponseStatus status = Utilities.HTTPUtils.checkServerResponse(response);
                    if (status == APIResponseStatus.SUCCESS) {
                        UIUtils.showToast(activity, R.string.already_subscribed_all_access);
                        SubscriptionManager.getInstance().subscribeAllAccess(activity);
                    } else {
                        // Any other status closes an open dialog and shows the payment methods for
                        // the given plan, with this callback for the result.
                        dismissBuyDialog();
                        PaymentGateway gateway = new PaymentGateway() {

                            @Override
                            public void subscribe(Context context, String itemId, ItemType itemType, MediaType mediaType, PaymentMethod method,
                                    SubscriptionPlan selectedPlan, OnServerResponse callback) {

                                // A RedeemPlan goes to the redeem-code flow in place of a payment
                                // request.
                                if (selectedPlan instanceof RedeemPlan) {
                                    SubscriptionManager.getInstance().subscribeUsingRedeemCode((BaseActivity) activity);
                                } else {
                                    new SubscriptionRequest(activity, REQ_SUBSCRIBE, itemId, itemType, method, selectedPlan, mediaType, callback,
                                            R.string.sending_payment, R.string.msg_please_wait).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }

                            @Override
                            public void buy(Context context, String itemId, ItemType itemType, MediaType mediaType, PaymentMethod method, OnServerResponse callback) {

                            }

                            @Override
                            public void cancel(Context activity, String subscriptionId, OnServerResponse callback) {
                                // Sends a cancellation for the synthetic item's group id under
                                // REQ_CANCEL_SUB.
                                new CancelSubscriptionRequest(activity, REQ_CANCEL_SUB, musicItem.getGroupId(), callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }

                            @Override
                            public int describeContents() {
                                return 0;
                            }

                            @Override
                            public void writeToParcel(Parcel dest, int flags) {

                            }
                        };

                        // Shown with the caller's plan, title and description, and with this
                        // callback, so the subscription result comes back to the REQ_SUBSCRIBE
                        // branch below.
                        mBuyDialog = PaymentMethodsDialog.showDialog((AppCompatActivity) activity, gateway, musicItem, itemType, plan, title, description, this);
                    }
                } else if (request == REQ_SUBSCRIBE) {
                    // On success the history is refreshed, All Access is applied and
                    // "subscription_state_changed" is broadcast with a success toast.
                    APIResponseStatus status = Utilities.HTTPUtils.checkServerResponse(response);
                    if (status == APIResponseStatus.SUCCESS) {
                        requestTransactionItemListFromServer(null);
                        SubscriptionManager.getInstance().subscribeAllAccess(activity);
                        AppBroadcastManager.getInstance().sendBroadcast("subscription_state_changed");
                        UIUtils.showToast(mContext, R.string.msg_subscribed_successfully);
                        SamIapManager.getInstance().requestTransactionItemListFromServer(null);
                    } else {
                        UIUtils.showToast(mContext, R.string.msg_subscription_failed);
                    }
                }
            }

            @Override
            public void onFailure(int request, int serverStatusCode) {
                UIUtils.showToast(mContext, R.string.msg_failed_to_connect_to_server);
                removeTask("all_access_task_id");
            }

            @Override
            public void onCancel(int request) {
                UIUtils.showToast(mContext, R.string.cancelled);
                removeTask("all_access_task_id");
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
            }
        };
        ServerHit currentTask = getTask("all_access_task_id");
        cancelTask(currentTask);
        currentTask = new CheckAllAccessSubscription(mContext, REQ_CHECK_PURCHASE, callback);
        currentTask.setShowOfflineToast(true);
        currentTask.uniqueItemId = "all_access_task_id";
        currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        addTask("all_access_task_id", currentTask);
    }

    /**
     * Entry point for a redeem code picked up automatically; redeemCodeInfo must not be null. A
     * trial code subscribes at once, and any other code first shows the terms dialog.
     */
    public void automaticSubscribeToMusicAllAccess(BaseActivity activity, RedeemCodeInfo redeemCodeInfo) {
        if (redeemCodeInfo.isTrial()) {
            subscribeToMusicAllAccess(activity, redeemCodeInfo);
        } else {
            TermsForAutoRedeemDialog.showDialog(activity, redeemCodeInfo);
        }
    }

    /**
     * Closes the payment dialog without running its cancel listener.
     */
    public void dismissBuyDialog() {
        dismissBuyDialog(false);
    }

    /**
     * Acts only when the dialog is present and showing; otherwise mBuyDialog is left as it is. Any
     * exception while closing just drops the reference.
     */
    private void dismissBuyDialog(boolean notify) {
        try {
            if (mBuyDialog != null && mBuyDialog.getDialog() != null && mBuyDialog.getDialog().isShowing()) {
                // With notify, the dialog's onCancel runs before dismiss, so its cancel listeners
                // see a cancel and not a silent close.
                if (notify) {
                    mBuyDialog.onCancel(mBuyDialog.getDialog());
                }
                mBuyDialog.dismiss();
                mBuyDialog = null;
            }
        } catch (Exception e) {
            mBuyDialog = null;
        }
    }

    /**
     * The group id goes to the download manager only for a non-null item of type GROUP; every
     * other case downloads what purchaseInfo lists, with a null group id.
     */
    public void downloadItem(PurchaseInfo purchaseInfo, BaseItem item, ItemType type) {
        if (item != null && type == ItemType.GROUP) {
            Redemption.getInstance().getDownloadManager().downloadAsync(purchaseInfo, item.getId());
        } else {
            Redemption.getInstance().getDownloadManager().downloadAsync(purchaseInfo, null);
        }
    }

    /**
     * False from the moment a history request starts, including a token fetch, until the database
     * has been reloaded or the token fetch fails.
     */
    public boolean isTransactionRequestComplete() {
        return transactionRequestComplete;
    }

    /**
     * True only while the most recent history HTTP task reports running; a token fetch before it
     * does not count.
     */
    public boolean isTransactionRequestRunning() {
        return transactionRequestTask != null && transactionRequestTask.isRunning();
    }

    public void cancelTask(final String taskKey) {
        cancelTask(getTask(taskKey));
    }

    /**
     * A task without uniqueItemId is neither cancelled nor removed; otherwise it is cancelled with
     * interruption unless already cancelled, and its entry is removed from taskMap.
     */
    public void cancelTask(final ServerHit serverHit) {
        if (serverHit != null && !TextUtils.isEmpty(serverHit.uniqueItemId)) {
            if (!serverHit.isCancelled()) {
                serverHit.cancel(true);
            }
            removeTask(serverHit.uniqueItemId);
        }
    }

    /**
     * An empty or null id returns null without touching the map.
     */
    public ServerHit getTask(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        synchronized (taskMap) {
            return taskMap.get(id);
        }
    }

    /**
     * A later task under the same id replaces the earlier entry.
     */
    private void addTask(String id, ServerHit task) {
        synchronized (taskMap) {
            taskMap.put(id, task);
        }
    }

    /**
     * Removing an id that is not present does nothing.
     */
    private void removeTask(String id) {
        taskMap.remove(id);
    }
}
