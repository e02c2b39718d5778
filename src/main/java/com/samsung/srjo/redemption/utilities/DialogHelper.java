/*
 * Builds and shows the playlist, offline-removal, offline-download, rename and permission dialogs
 * from state that callers set through chained setters, then dispatches on the chosen type constant
 * in show(). A caller obtains an instance, sets the item, group, callback, type, name, id and view
 * mode, and then calls show(). Each show method reads those fields and reports the user's choice
 * through the PlaylistDialogCallBack. The static lastDialogInstance is shared by every instance:
 * most show methods refuse to open while it is still showing, and show() ties a newly tracked
 * dialog to a "dismiss_action" broadcast until it is dismissed. Database counts and size totals
 * for two of the dialogs are gathered in a CustomThread's doInBackground before its onPostExecute
 * builds the dialog.
 */
package com.samsung.srjo.redemption.utilities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.SettingsActivity;
import com.samsung.srjo.redemption.dao.PlaylistDao;
import com.samsung.srjo.redemption.dao.SyncDao;
import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.ListenOfflineStatus;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.enums.UpdateStatus;
import com.samsung.srjo.redemption.interfaces.PlaylistDialogCallBack;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.model.Playlist;
import com.samsung.srjo.redemption.model.UseType;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.themes.Utils;
import com.samsung.srjo.redemption.utilities.ui.DrawableManager;
import com.samsung.srjo.redemption.utilities.ui.TintDrawable;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.view.civ.OfflineDownloader;

import java.util.List;

public class DialogHelper implements DialogInterface.OnDismissListener {
    /**
     * Dialog type codes that setDialogType stores and show() dispatches on. SHOW_DOWNLOAD_DIALOG
     * and SHOW_DOWNLOAD_EXCEED_LIMIT are also passed to onCancelDialog so the callback can tell
     * which dialog was cancelled.
     */
    public static final int SHOW_PLAYLIST = 0;
    public static final int ADD_PLAYLIST = 1;
    public static final int ADD_NEW_PLAYLIST = 2;
    public static final int REMOVE_OFFLINE = 3;
    public static final int SHOW_DOWNLOAD_DIALOG = 4;
    public static final int SHOW_DOWNLOAD_EXCEED_LIMIT = 5;
    public static final int RENAME_PLAYLIST = 6;
    public static final int PERMISSION_NEEDED = 7;
    /**
     * Holds the helper from the latest getInstance call. Each call replaces it.
     */
    private static DialogHelper mDialogHelper;
    /**
     * Static and shared by every helper instance. The visibility guards in the show methods and in
     * dismiss() all read this field, so a dialog opened by one instance blocks or is closed by
     * another.
     */
    private static AlertDialog lastDialogInstance;
    /**
     * Selects the branch in show(). The default value of 0 is SHOW_PLAYLIST.
     */
    private int mDialogType;
    private String mPlaylistName;
    private String mPlaylistId;
    private boolean mIsLocked;
    /**
     * The item being added, downloaded or removed. Most paths dereference it without a null check.
     * Only the download-limit dialog falls back to mItemsGroup when it is null.
     */
    private BaseItem mBaseItem;
    private ItemsGroup mItemsGroup;
    private Context mContext;
    /**
     * A value of 0 means a single item inside a group: the remove dialog uses the item texts and
     * the download dialog offers two options. In the single-summary download dialog, 3 reuses
     * mItemsGroup and 2 loads the playlist named by mPlaylistId.
     */
    private int mPlaylistViewMode;
    private PlaylistDialogCallBack mCallBack;
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that built the
     * helper. It runs the delayed keyboard show and hide runnables.
     */
    private final Handler mHandlerUI = new Handler();
    /**
     * The theme's default text color at several alpha levels. setThemeColor fills these once, in
     * the constructor.
     */
    private int defaultColor;
    private int defaultColor38;
    private int defaultColor54;
    private int defaultColor87;
    /**
     * Shared by the create and rename dialogs. The keyboard runnables act on whichever field the
     * most recent dialog assigned.
     */
    private EditText playlistNameEditText;
    private DismissReceiver dismissReceiver;
    /**
     * The A38 variant dims the Add button when the chosen playlist already holds the item.
     */
    private int accentColorMainStore;
    private int accentColorMainStoreA38;


    private DialogHelper(Context mContext) {
        this.mContext = mContext;
        setThemeColor();
    }

    /**
     * Despite its name, this builds a new helper on every call, so setter values never carry over
     * from an earlier call. Only the static lastDialogInstance is shared. The synchronized keyword
     * guards the write to the static field.
     */
    public static synchronized DialogHelper getInstance(Context context) {
        mDialogHelper = new DialogHelper(context);

        return mDialogHelper;
    }

    /**
     * Like the other setters below, this stores one value without checks and returns this, so
     * calls can be chained before show().
     */
    public DialogHelper setBaseItem(BaseItem mBaseItem) {
        this.mBaseItem = mBaseItem;
        return this;
    }

    public DialogHelper setItemsGroup(ItemsGroup mItemsGroup) {
        this.mItemsGroup = mItemsGroup;
        return this;
    }

    /**
     * This flag alone does not show the offline switch in the create dialog. The item must also
     * not be downloaded already, and the user must be subscribed.
     */
    public DialogHelper isShowToggle(boolean mShowOfflineToggle) {
        this.mShowOfflineToggle = mShowOfflineToggle;
        return this;
    }

    public DialogHelper setPlaylistCallback(PlaylistDialogCallBack mCallBack) {
        this.mCallBack = mCallBack;
        return this;
    }

    public DialogHelper setDialogType(int mDialogType) {
        this.mDialogType = mDialogType;
        return this;
    }

    /**
     * Passed through unchanged to onCreateNewPlaylist.
     */
    public DialogHelper isLockedPlaylist(boolean mIsLocked) {
        this.mIsLocked = mIsLocked;
        return this;
    }

    public DialogHelper setName(String mPlaylistName) {
        this.mPlaylistName = mPlaylistName;
        return this;
    }

    public DialogHelper setPlaylistId(String mPlaylistId) {
        this.mPlaylistId = mPlaylistId;
        return this;
    }

    public DialogHelper setViewMode(int mPlaylistViewMode) {
        this.mPlaylistViewMode = mPlaylistViewMode;
        return this;
    }

    /**
     * Reads the colors from the application's color loader when the helper is constructed. A theme
     * change after getInstance is therefore seen only by the next instance.
     */
    private void setThemeColor() {
        defaultColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A0);
        defaultColor38 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A38);
        defaultColor54 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A54);
        defaultColor87 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A87);
        accentColorMainStore = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, StoreType.MAIN);
        accentColorMainStoreA38 = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A38, StoreType.MAIN);
    }

    /**
     * Decides between the picker and the create form. If at least one playlist with update_status
     * ADD and type 0 exists, the picker opens. With zero such playlists, the create form opens
     * directly, pre-filled with the item's title.
     */
    private void showPlaylistDialog() {
        new CustomThread() {
            int count = 0;

            protected void doInBackground() {
                // The filter values are bound to the ? placeholders as strings. The filter is the
                // same one showAddPlayListDialog uses to list the playlists, so the count matches
                // the rows it shows.
                count = PlaylistDao.getInstance().getPlaylistCount("update_status=? AND type=?", new String[]{String.valueOf(UpdateStatus.ADD.id), String.valueOf(0)});
            }

            protected void onPostExecute() {
                super.onPostExecute();
                if (count > 0) {
                    showAddPlayListDialog();
                } else {
                    // Overwrites any name given through setName, so on this path the form always
                    // starts with the item's title.
                    mPlaylistName = mBaseItem.getTitle();
                    showAddNewPlaylistDialog();
                }
            }
        }.start();
    }

    /**
     * Lists the existing playlists as radio buttons under a "create new" row. It reports the
     * chosen playlist id through onAddToExistPlaylist, or switches to the create form.
     */
    private void showAddPlayListDialog() {
        // Returns without showing anything while the tracked dialog is visible.
        if (lastDialogInstance != null && lastDialogInstance.isShowing())
            return;

        final View dialog = View.inflate(mContext, R.layout.add_playlist_dilaog, null);

        final LinearLayout mainContainer = dialog.findViewById(R.id.main_container);
        Drawable addCircleImage = new TintDrawable.Builder(R.drawable.ic_add_circle).color(ContextCompat.getColor(mContext, R.color.app_main_accent_light_color)).build();
        Drawable selectorDrawable = new DrawableManager.Builder(0).accentColor(UIUtils.getCardSelectorColor()).fillColor(0, UIUtils.getCardSelectorColor()).build();

        TextView createNewPlaylistText = mainContainer.findViewById(R.id.create_playlist);
        createNewPlaylistText.setTextColor(defaultColor);
        createNewPlaylistText.setCompoundDrawablesRelativeWithIntrinsicBounds(addCircleImage, null, null, null);
        createNewPlaylistText.setBackground(selectorDrawable);
        createNewPlaylistText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker is dismissed before showAddNewPlaylistDialog runs, because that
                // method returns early while the tracked dialog is still showing.
                Utilities.DialogUtils.dismissDialog(lastDialogInstance);
                mPlaylistName = mBaseItem.getTitle();
                showAddNewPlaylistDialog();
            }
        });

        // This query builds its filter by concatenating numeric enum ids. It runs on the calling
        // thread, unlike the count in showPlaylistDialog.
        final List<Playlist> mPlayList = PlaylistDao.getInstance().getPlayListsWithoutItem("_id,playlist_id,name,display_name", "update_status=" + UpdateStatus.ADD.id + " AND type=" + 0);

        // With no playlists, only the "create new" row remains, so the separator under it is
        // hidden.
        if (mPlayList.size() == 0)
            dialog.findViewById(R.id.seprator).setVisibility(View.GONE);
        else
            dialog.findViewById(R.id.seprator).setBackgroundColor(UIUtils.getSelectorColor());

        Utilities.sortPlaylist(mPlayList);
        int padding = mContext.getResources().getDimensionPixelOffset(R.dimen.general_12_dp);
        final RadioGroup addPlaylistRadioGroup = dialog.findViewById(R.id.add_play_list_radio_group);

        // Adds one radio button and one divider per playlist. Only the last divider gets padding /
        // 3 in its second spacing argument; for example, a 36 px padding gives 12, and every other
        // divider gets 0.
        for (int i = 0; i < mPlayList.size(); i++) {
            Playlist playlist = mPlayList.get(i);
            RadioButton radioButton = (RadioButton) View.inflate(mContext, R.layout.play_list_item_dialog, null);
            // A generated unique id lets the RadioGroup track the checked button. The Add handler
            // also finds it again through getCheckedRadioButtonId.
            radioButton.setId(View.generateViewId());
            // Shows the display name, which can carry a duplicate suffix such as " (2)". When the
            // display name is empty, the plain name is shown instead.
            radioButton.setText(TextUtils.isEmpty(playlist.getDisplayName()) ? playlist.getName() : playlist.getDisplayName());
            radioButton.setTextColor(defaultColor);
            UIUtils.tintView(radioButton, ContextCompat.getColor(mContext, R.color.playlist_radio_color), ContextCompat.getColor(mContext, R.color.app_main_accent_light_color));
            radioButton.setPadding(padding, padding, padding, padding);
            // The playlist id is kept in the tag under R.id.radio_button. Both the check listener
            // and the Add handler read it back from there.
            radioButton.setTag(R.id.radio_button, playlist.getPlaylistId());
            addPlaylistRadioGroup.addView(radioButton, LinearLayout.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            addPlaylistRadioGroup.addView(UIUtils.getLineView(mContext, padding, i == mPlayList.size() - 1 ? padding / 3 : 0, padding, 0));
            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton smilePlaylist, boolean b) {
                    // Uncheck events are ignored so that only the newly selected playlist is
                    // checked against the database.
                    if (!b)
                        return;
                    String playListId = String.valueOf(smilePlaylist.getTag(R.id.radio_button));
                    // When the item is already in the selected playlist, this shows a toast and
                    // dims the Add button to the A38 accent. Otherwise it restores the full
                    // accent. Only the color changes, so the Add handler repeats the same lookup
                    // before acting.
                    if (PlaylistDao.getInstance().getPlaylistItem("playlist_id=? AND item_id=? AND item_action=?", new String[]{playListId, mBaseItem.getId(), String.valueOf(UpdateStatus.ADD.id)}) != null) {
                        UIUtils.showToast(mContext, R.string.already_exist);
                        Utilities.DialogUtils.stylingDialogButtons(lastDialogInstance, DialogInterface.BUTTON_POSITIVE, accentColorMainStoreA38);
                    } else {
                        Utilities.DialogUtils.stylingDialogButtons(lastDialogInstance, DialogInterface.BUTTON_POSITIVE, accentColorMainStore);
                    }
                    Utilities.DialogUtils.stylingDialogMessage(lastDialogInstance);
                }
            });

        }

        // The positive button gets a null listener here. The real handler is attached in onShow
        // because getButton has a button only after the dialog is shown. A listener set on the
        // button itself does not auto-dismiss, so the dialog stays open when validation fails.
        lastDialogInstance = Utilities.DialogUtils.createDialogBuilderWithStyle(mContext)
                .setView(dialog)
                .setTitle(R.string.add_to_playlist_title)
                .setPositiveButton(R.string.add_word, null)
                .setNegativeButton(R.string.cancel, null)
                .create();

        lastDialogInstance.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                Button addToPlayListButton = lastDialogInstance.getButton(AlertDialog.BUTTON_POSITIVE);
                addToPlayListButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View onClick) {
                        // -1 means no radio button is checked, so the user is asked to choose one.
                        if (addPlaylistRadioGroup.getCheckedRadioButtonId() != -1) {
                            String playListId = String.valueOf(((RadioButton) addPlaylistRadioGroup.findViewById(addPlaylistRadioGroup.getCheckedRadioButtonId())).getTag(R.id.radio_button));
                            if (PlaylistDao.getInstance().getPlaylistItem("playlist_id=? AND item_id=? AND item_action=?", new String[]{playListId, mBaseItem.getId(), String.valueOf(UpdateStatus.ADD.id)}) != null) {
                                UIUtils.showToast(mContext, R.string.already_exist);
                            } else {
                                // The dialog is dismissed only on success, before the callback
                                // receives the item and the chosen playlist id.
                                Utilities.DialogUtils.dismissDialog(dialog);
                                mCallBack.onAddToExistPlaylist(mBaseItem, playListId);
                            }
                        } else {
                            UIUtils.showToast(mContext, R.string.playlist_choose_at_least_one);
                        }
                    }
                });
            }
        });

        // Button and message styling runs after showDialog, because the dialog's buttons do not
        // exist before it is shown.
        Utilities.DialogUtils.showDialog(lastDialogInstance);
        Utilities.DialogUtils.stylingDialogButtons(lastDialogInstance, DialogInterface.BUTTON_NEGATIVE, defaultColor38);
        Utilities.DialogUtils.stylingDialogButtons(lastDialogInstance, DialogInterface.BUTTON_POSITIVE, accentColorMainStore);
        Utilities.DialogUtils.calculateDialogDimension(lastDialogInstance, 0.76f);
        Utilities.DialogUtils.stylingDialogMessage(lastDialogInstance);

    }

    /**
     * Set by isShowToggle and read only by showAddNewPlaylistDialog.
     */
    private boolean mShowOfflineToggle;

    /**
     * Shows a name field, pre-filled from mPlaylistName, and an optional offline switch. The
     * dialog has no AlertDialog buttons; the layout's own Create and Cancel buttons handle the
     * actions, so a validation error leaves the dialog open.
     */
    private void showAddNewPlaylistDialog() {
        if (lastDialogInstance != null && lastDialogInstance.isShowing())
            return;

        View view = View.inflate(mContext, R.layout.create_playlist_dilaog, null);
        final TextInputLayout textInputLayout = view.findViewById(R.id.input_layout_playlist);
        textInputLayout.setErrorEnabled(true);
        textInputLayout.setHintTextAppearance(Utils.sTheme == 2 ? R.style.PlayListHintAppearance : R.style.PlayListHintLightAppearance);
        playlistNameEditText = view.findViewById(R.id.input_playlist);
        playlistNameEditText.setTextColor(defaultColor);
        playlistNameEditText.setHintTextColor(defaultColor);
        // Selecting all the text on focus lets typing replace the pre-filled title at once.
        playlistNameEditText.setSelectAllOnFocus(true);
        playlistNameEditText.setText(mPlaylistName);

        final SwitchCompat switchOffline = view.findViewById(R.id.switch_offline);
        // INVISIBLE, unlike GONE, keeps the switch's space in the layout. The switch becomes
        // visible only when the item is not yet downloaded, the toggle was requested and the user
        // is subscribed.
        if (SamDownloadManager.getInstance().getItemDownloadStatus(mBaseItem.getId(), mBaseItem.getGroupId()) == DownloadStatus.DOWNLOADED)
            switchOffline.setVisibility(View.INVISIBLE);
        else {
            if (mShowOfflineToggle && Redemption.getInstance().isSubscribed()) {
                switchOffline.setVisibility(View.VISIBLE);
                switchOffline.setTextColor(defaultColor54);
                UIUtils.tintSwitchView(switchOffline);
            } else switchOffline.setVisibility(View.INVISIBLE);
        }

        final Button cancelButton = view.findViewById(R.id.cancel);
        cancelButton.setTextColor(defaultColor38);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utilities.DialogUtils.dismissDialog(lastDialogInstance);
                // The keyboard is hidden 250 ms after the dialog is dismissed, through the UI
                // handler.
                mHandlerUI.postDelayed(mHideKeyboardRunnable, 250);
            }
        });

        final Button createButton = view.findViewById(R.id.create);
        createButton.setTextColor(accentColorMainStore);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The name is trimmed before validation. An empty name or one over 100 characters
                // sets an error on the input layout and keeps the dialog open. For example, "
                // Road Trip  " becomes "Road Trip", which has 9 characters and passes.
                String playListName = playlistNameEditText.getText().toString().trim();
                if (!TextUtils.isEmpty(playListName)) {
                    if (playListName.length() > 100) {
                        textInputLayout.setError(mContext.getString(R.string.playlist_length_message));
                    } else {
                        Utilities.DialogUtils.dismissDialog(lastDialogInstance);
                        mHandlerUI.postDelayed(mHideKeyboardRunnable, 250);
                        // The offline flag is true only when the switch is both visible and
                        // checked, so a checked state on a hidden switch is ignored. The callback
                        // receives mBaseItem.clone() rather than the field itself.
                        mCallBack.onCreateNewPlaylist(mBaseItem.clone(), playListName, mIsLocked, ((switchOffline.getVisibility() == View.VISIBLE) && switchOffline.isChecked()));
                    }
                } else {
                    textInputLayout.setError(mContext.getString(R.string.playlist_title_empty_message));
                }
            }
        });
        lastDialogInstance = Utilities.DialogUtils.createDialogBuilderWithStyle(mContext)
                .setView(view)
                .setTitle(R.string.create_playlist_title)
                .create();

        // Posted before the dialog is shown. The 250 ms delay gives the dialog below time to
        // appear before the keyboard is requested for the field.
        mHandlerUI.postDelayed(mShowKeyboardRunnable, 250);

        Utilities.DialogUtils.showDialog(lastDialogInstance);
        Utilities.DialogUtils.calculateDialogDimension(lastDialogInstance, 0.76f);
    }

    /**
     * Asks the user to confirm an offline removal. The view mode picks the texts and what OK
     * passes on: in mode 0, OK sends the item's id; in any other mode it calls onRemoveOfflineItem
     * with null.
     */
    private void showRemoveDialog() {
        if (lastDialogInstance != null && lastDialogInstance.isShowing())
            return;

        int title = mPlaylistViewMode == 0 ? R.string.remove_item_from_offline_title : R.string.remove_playlist_from_offline_title;
        int message = mPlaylistViewMode == 0 ? R.string.remove_item_from_offline_message : R.string.remove_playlist_from_offline_message;

        lastDialogInstance = Utilities.DialogUtils.createDialogBuilderWithStyle(mContext)
                .setMessage(message)
                .setTitle(title)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (mPlaylistViewMode == 0)
                            mCallBack.onRemoveOfflineItem(mBaseItem.getId());
                        else
                            mCallBack.onRemoveOfflineItem(null);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        Utilities.DialogUtils.showDialog(lastDialogInstance);

        Utilities.DialogUtils.stylingDialogButtons(lastDialogInstance, DialogInterface.BUTTON_NEGATIVE, defaultColor38);
        Utilities.DialogUtils.stylingDialogButtons(lastDialogInstance, DialogInterface.BUTTON_POSITIVE, accentColorMainStore);
        Utilities.DialogUtils.stylingDialogMessage(lastDialogInstance);
        Utilities.DialogUtils.calculateDialogDimension(lastDialogInstance, 0.76f);
    }

    /**
     * Tells the user that the download would exceed the offline size cap. Settings, Cancel and a
     * back-cancel all report SHOW_DOWNLOAD_EXCEED_LIMIT to the callback.
     */
    private void showDownloadLimitExceedDialog() {
        if (lastDialogInstance != null && lastDialogInstance.isShowing())
            return;

        String albumName;
        // The name comes from the group when no item is set, and from the item otherwise.
        if (mBaseItem == null)
            albumName = mItemsGroup.getTitle();
        else
            albumName = mBaseItem.getTitle();

        String message = mContext.getString(R.string.offline_playlist_exceed_message, albumName);
        // Both offsets are taken before "##" is removed. For example, with name X and the message
        // "X is too big ##Note", start is 0 and the marker is at 13. After removal, "Note" begins
        // at 13, so the italic span covers exactly "Note", while the bold span covers the first
        // occurrence of the name.
        int start = message.indexOf(albumName);
        // the text after the "##" marker is shown as a styled note
        int boldStart = message.indexOf("##");
        message = message.replace("##", "");
        SpannableString name = new SpannableString(message);
        name.setSpan(new StyleSpan(Typeface.BOLD), start, start + albumName.length(), 0);

        // The italic, dimmed note style is applied only in left-to-right layouts. Right-to-left
        // layouts keep just the bold name.
        if (!UIUtils.isLayoutDirectionRTL()) {
            name.setSpan(new StyleSpan(Typeface.ITALIC), boldStart, name.length(), 0);
            name.setSpan(new ForegroundColorSpan(defaultColor54), boldStart, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        lastDialogInstance = Utilities.DialogUtils.createDialogBuilderWithStyle(mContext)
                .setTitle(R.string.offline_playlist_exceed_title)
                .setMessage(name)
                .setPositiveButton(R.string.action_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Settings reports the cancel code first and then opens SettingsActivity
                        // from mContext.
                        mCallBack.onCancelDialog(SHOW_DOWNLOAD_EXCEED_LIMIT);
                        Intent intent = new Intent(mContext, SettingsActivity.class);
                        mContext.startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mCallBack.onCancelDialog(SHOW_DOWNLOAD_EXCEED_LIMIT);
                    }
                })
                .create();
        // Covers back presses and outside taps. Button clicks dismiss the dialog rather than
        // cancel it, so this listener and the button handlers do not both fire for the same
        // action.
        lastDialogInstance.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mCallBack.onCancelDialog(SHOW_DOWNLOAD_EXCEED_LIMIT);
            }
        });

        Utilities.DialogUtils.showDialog(lastDialogInstance);

        Utilities.DialogUtils.stylingDialogButtons(lastDialogInstance, DialogInterface.BUTTON_NEGATIVE,  defaultColor38);
        Utilities.DialogUtils.stylingDialogButtons(lastDialogInstance, DialogInterface.BUTTON_POSITIVE, accentColorMainStore);
        Utilities.DialogUtils.stylingDialogMessage(lastDialogInstance);
        Utilities.DialogUtils.calculateDialogDimension(lastDialogInstance, 0.76f);
    }


    /**
     * Offers to save an item or a group offline. The OK handler checks that the already stored
     * size plus the new size stays within the cap before calling onStartDownloadProcess; otherwise
     * it opens the limit dialog.
     */
    private void showDownloadDialog() {

        // The connectivity check comes before the visibility guard, so without a connection a
        // toast appears even while another dialog is open.
        if (!Utilities.isConnected(mContext)) {
            UIUtils.showToast(mContext, R.string.no_connection_message);
            return;
        }

        if (lastDialogInstance != null && lastDialogInstance.isShowing())
            return;

        // Nothing is shown unless mobile-network downloading is allowed and a group is set. Mode 0
        // inflates the two-option layout; any other mode inflates the single-summary layout.
        if (Utilities.isAllowMobileNetworkDownloading(mContext) && mItemsGroup != null) {
            final View dialogView = (mPlaylistViewMode == 0) ? View.inflate(mContext, R.layout.download_multiple_item_dilaog, null) : View.inflate(mContext, R.layout.download_item_dilaog, null);
            new CustomThread() {
                long offlineSizeCap;
                long offlineDirSize;
                RadioButton itemRadioButton;
                RadioButton listRadioButton;
                private TextView downloadException;
                private String exceptionText = "";
                private boolean multipleItemOptions;

                @Override
                protected void doInBackground() {
                    multipleItemOptions = (mPlaylistViewMode == 0);
                    // The fallback cap is 80% of free storage, halved. For example, 10 GB free
                    // gives 8 GB, and the default cap is then 4 GB. A value stored in preferences
                    // under the offline-size key takes precedence.
                    final long defaultOfflineCap = (long) (Utilities.FileUtils.getStorageAvailableSize() * 0.8f);
                    String offlineSizeCap = mContext.getString(R.string.preferences_offline_data_size_key);
                    this.offlineSizeCap = SamPreferencesManager.getInstance().getLongValue(offlineSizeCap, defaultOfflineCap / 2);
                    offlineDirSize = PlaylistDao.getInstance().getOfflineItemSize();

                    downloadException = dialogView.findViewById(R.id.download_exception);
                    int count = 0;
                    long itemSize = 0;
                    if (multipleItemOptions) {
                        itemRadioButton = dialogView.findViewById(R.id.item_radio_button);
                        listRadioButton = dialogView.findViewById(R.id.list_radio_button);
                        // Tapping either row checks its radio button and unchecks the other one.
                        // This code keeps the two buttons exclusive on its own.
                        dialogView.findViewById(R.id.item_download_container).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                itemRadioButton.setChecked(true);
                                listRadioButton.setChecked(false);
                            }
                        });
                        dialogView.findViewById(R.id.list_download_container).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                listRadioButton.setChecked(true);
                                itemRadioButton.setChecked(false);
                            }
                        });

                        UIUtils.tintView(itemRadioButton, ContextCompat.getColor(mContext, R.color.playlist_radio_color), ContextCompat.getColor(mContext, R.color.app_main_accent_light_color));
                        UIUtils.tintView(listRadioButton, ContextCompat.getColor(mContext, R.color.playlist_radio_color), ContextCompat.getColor(mContext, R.color.app_main_accent_light_color));

                        // Each check listener sets the other button to the opposite state. The
                        // chain stops because setChecked notifies only when the state actually
                        // changes. For example, checking the item button sets list to false, and
                        // list's listener then sets item to true, which it already is, so no
                        // further event fires.
                        itemRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                listRadioButton.setChecked(!isChecked);
                            }
                        });
                        listRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                itemRadioButton.setChecked(!isChecked);
                            }
                        });
                        dialogView.findViewById(R.id.seprator).setBackgroundColor(UIUtils.getSelectorColor());

                        TextView itemTitle = dialogView.findViewById(R.id.item_title);
                        TextView listTitle = dialogView.findViewById(R.id.list_title);
                        itemTitle.setTextColor(defaultColor87);
                        itemTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                        listTitle.setTextColor(defaultColor87);
                        listTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);

                        itemTitle.setText(mBaseItem.getTitle());
                        if (mItemsGroup != null)
                            listTitle.setText(mItemsGroup.getTitle());

                        if (UIUtils.isLayoutDirectionRTL()) {
                            itemTitle.setGravity(Gravity.RIGHT);
                            listTitle.setGravity(Gravity.RIGHT);
                        }

                        TextView itemSubtitle = dialogView.findViewById(R.id.item_subtitle);
                        TextView listSubtitle = dialogView.findViewById(R.id.list_subtitle);
                        itemSubtitle.setTextColor(defaultColor54);
                        listSubtitle.setTextColor(defaultColor54);

                        itemSubtitle.setText(mBaseItem.getComposerName());
                        // A locked group with a composer name is labelled as the album word, a
                        // slash and the composer. Any other group uses the playlist title.
                        if (mItemsGroup.isLocked() && !TextUtils.isEmpty(mItemsGroup.getComposerName()))
                            listSubtitle.setText(mContext.getString(R.string.album_word) + " / " + mItemsGroup.getComposerName());
                        else
                            listSubtitle.setText(mContext.getString(R.string.playlist_title));

                        TextView itemSizeTextView = dialogView.findViewById(R.id.item_size);
                        TextView listSize = dialogView.findViewById(R.id.list_size);
                        itemSizeTextView.setTextColor(defaultColor54);
                        listSize.setTextColor(defaultColor54);

                        itemSizeTextView.setText(Formatter.formatFileSize(mContext, mBaseItem.getSize()));

                        // Adds up the sizes of items that are neither downloaded nor on the
                        // device. Items among them that cannot be used offline are appended to
                        // exceptionText instead. For example, A (5 MB, new), B (downloaded) and C
                        // (not offline-able) give 5 MB and "C , ".
                        for (BaseItem item : mItemsGroup.getItems()) {
                            ListenOfflineStatus downloadStatus = OfflineDownloader.getInstance().getDownloadStatus(item.getId());
                            if (!(downloadStatus == ListenOfflineStatus.DOWNLOADED || downloadStatus == ListenOfflineStatus.ON_DEVICE))
                                if (UseType.isOfflineAble(item.getUseTypes()))
                                    itemSize += item.getSize();
                                else exceptionText += item.getTitle() + " , ";
                        }

                        listSize.setText(Formatter.formatFileSize(mContext, itemSize));

                    } else {
                        // Mode 3 refreshes each item's download status from the database and
                        // reuses mItemsGroup. Mode 2 loads the playlist group by mPlaylistId.
                        // Other modes keep an empty group.
                        ItemsGroup itemsGroup = new ItemsGroup();
                        if (mPlaylistViewMode == 3) {
                            for (BaseItem item : mItemsGroup.getItems()) {
                                item.setDownloadStatus(PlaylistDao.getInstance().getItemDownloadStatus(item.getId()));
                            }
                            itemsGroup = mItemsGroup;
                        } else if (mPlaylistViewMode == 2) {
                            itemsGroup = PlaylistDao.getInstance().getPlaylistGroup("playlist_id=?", new String[]{mPlaylistId});
                        }

                        itemRadioButton = null;
                        TextView titleTextView = dialogView.findViewById(R.id.title);
                        titleTextView.setTextColor(defaultColor87);
                        if (itemsGroup != null)
                            titleTextView.setText(itemsGroup.getTitle());

                        if (UIUtils.isLayoutDirectionRTL())
                            titleTextView.setGravity(Gravity.RIGHT);

                        TextView subtitleTextView = dialogView.findViewById(R.id.subtitle);
                        subtitleTextView.setTextColor(defaultColor54);

                        TextView sizeTextView = dialogView.findViewById(R.id.file_size);
                        sizeTextView.setTextColor(defaultColor54);

                        for (BaseItem item : itemsGroup.getItems()) {
                            ListenOfflineStatus downloadStatus = OfflineDownloader.getInstance().getDownloadStatus(item.getId());
                            if (!(downloadStatus == ListenOfflineStatus.DOWNLOADED || downloadStatus == ListenOfflineStatus.ON_DEVICE)) {
                                if (UseType.isOfflineAble(item.getUseTypes())) {
                                    itemSize += item.getSize();
                                    count++;
                                } else exceptionText += item.getTitle() + " , ";
                            }
                            // This runs inside the loop, so the text is rewritten for every item
                            // and ends with the full total.
                            sizeTextView.setText(Formatter.formatFileSize(mContext, itemSize));
                        }

                        // The count includes only the offline-able items that still need
                        // downloading, matching the size shown.
                        subtitleTextView.setText(Utilities.StringFormatter.applyNewNumberFormatter(mContext, count, StoreType.MUSIC, ItemType.ITEM));
                    }
                }

                protected void onPostExecute() {
                    // The exception line appears only when some item was left out. The anchored
                    // regex strips the final " , ", so "C , D , " becomes "C , D", and the leading
                    // "except" word is bolded.
                    if (!TextUtils.isEmpty(exceptionText)) {

                        String exceptWord = mContext.getString(R.string.except_word);
                        exceptionText = exceptionText.replaceAll(" , $", "");
                        SpannableStringBuilder builder = new SpannableStringBuilder(mContext.getString(R.string.except_word) + " " + exceptionText);
                        builder.setSpan(new StyleSpan(Typeface.BOLD), 0, exceptWord.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        downloadException.setVisibility(View.VISIBLE);
                        downloadException.setTextColor(defaultColor54);
                        downloadException.setText(builder);
                    }

                    lastDialogInstance = Utilities.DialogUtils.createDialogBuilderWithStyle(mContext).setView(dialogView).setTitle(R.string.save_offline_title)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The dialog is dismissed first, which is what lets
                                    // showDownloadLimitExceedDialog pass its visibility guard if
                                    // the cap is hit. For example, 3.9 GB stored plus 200 MB
                                    // requested exceeds a 4 GB cap, so the limit dialog replaces
                                    // the callback.
                                    dialogInterface.dismiss();
                                    if (multipleItemOptions) {
                                        long totalSize = 0;
                                        boolean ifDownloadItem = false;
                                        // The item option uses only this item's size and sets the
                                        // flag that onStartDownloadProcess receives. The group
                                        // option sums every item in mItemsGroup.
                                        if (itemRadioButton.isChecked()) {
                                            totalSize = mBaseItem.getSize();
                                            ifDownloadItem = true;
                                        } else {
                                            for (BaseItem item : mItemsGroup.getItems()) {
                                                totalSize += item.getSize();
                                            }
                                        }

                                        if (offlineDirSize + totalSize > offlineSizeCap) {
                                            showDownloadLimitExceedDialog();
                                            return;
                                        }

                                        mCallBack.onStartDownloadProcess(mBaseItem, ifDownloadItem);
                                    } else {
                                        long totalSize = 0;
                                        for (BaseItem item : mItemsGroup.getItems()) {
                                            totalSize += item.getSize();
                                        }

                                        if (offlineDirSize + totalSize > offlineSizeCap) {
                                            showDownloadLimitExceedDialog();
                                            return;
                                        }

                                        mCallBack.onStartDownloadProcess(mBaseItem, false);
                                    }

                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    mCallBack.onCancelDialog(SHOW_DOWNLOAD_DIALOG);
                                }
                            }).create();
                    lastDialogInstance.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            mCallBack.onCancelDialog(SHOW_DOWNLOAD_DIALOG);
                        }
                    });
                    // Only the single-summary dialog can be cancelled by touching outside it. That
                    // cancel reaches the listener above and is reported as SHOW_DOWNLOAD_DIALOG.
                    if (!multipleItemOptions)
                        lastDialogInstance.setCanceledOnTouchOutside(true);
                    Utilities.DialogUtils.showDialog(lastDialogInstance);
                    Utilities.DialogUtils.stylingDialogButtons(lastDialogInstance, DialogInterface.BUTTON_NEGATIVE, defaultColor38);
                    Utilities.DialogUtils.stylingDialogButtons(lastDialogInstance, DialogInterface.BUTTON_POSITIVE, accentColorMainStore);
                    Utilities.DialogUtils.stylingDialogMessage(lastDialogInstance);
                    Utilities.DialogUtils.calculateDialogDimension(lastDialogInstance, 0.76f);
                }
            }.start();

        }
    }

    /**
     * Reads playlistNameEditText when it runs, not when it is posted.
     */
    private Runnable mHideKeyboardRunnable = new Runnable() {
        @Override
        public void run() {
            Utilities.hideKeyboard(playlistNameEditText);
        }
    };

    private Runnable mShowKeyboardRunnable = new Runnable() {
        @Override
        public void run() {
            Utilities.showKeyboard(playlistNameEditText);
        }
    };

    /**
     * Reuses the create layout with the offline switch hidden. The dialog is kept in a local
     * variable instead of lastDialogInstance, so no visibility guard applies and show() registers
     * no dismiss receiver for it.
     */
    private void showRenamePlaylistDialog(final String playlistId, final String playlist) {
        View view = View.inflate(mContext, R.layout.create_playlist_dilaog, null);
        final View toggloView = view.findViewById(R.id.switch_offline);
        toggloView.setVisibility(View.INVISIBLE);
        final AlertDialog dialog = Utilities.DialogUtils.createDialogBuilderWithStyle(mContext)
                .setView(view)
                .setTitle(R.string.rename_playlist_title)
                .create();

        final Button buttonCreate = view.findViewById(R.id.create);
        buttonCreate.setText(R.string.rename_word);
        playlistNameEditText = view.findViewById(R.id.input_playlist);
        playlistNameEditText.setTextColor(defaultColor);
        playlistNameEditText.setHintTextColor(defaultColor);
        playlistNameEditText.setText(playlist);
        playlistNameEditText.setSelectAllOnFocus(true);

        mHandlerUI.postDelayed(mShowKeyboardRunnable, 250);

        final TextInputLayout textInputLayout = view.findViewById(R.id.input_layout_playlist);
        textInputLayout.setHintTextAppearance(Utils.sTheme == 2 ? R.style.PlayListHintAppearance : R.style.PlayListHintLightAppearance);
        textInputLayout.setErrorEnabled(true);
        Button buttonCancel = view.findViewById(R.id.cancel);
        buttonCancel.setTextColor(Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A38));
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandlerUI.postDelayed(mHideKeyboardRunnable, 250);
                Utilities.DialogUtils.dismissDialog(dialog);
            }
        });

        buttonCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newPlayList = playlistNameEditText.getText().toString().trim();
                // An empty or unchanged name does nothing and shows no error, so the dialog stays
                // open. A name longer than 100 characters sets the length error.
                if (!TextUtils.isEmpty(newPlayList) && !newPlayList.equals(playlist)) {
                    if (newPlayList.length() > 100) {
                        textInputLayout.setError(mContext.getString(R.string.playlist_length_message));
                    } else {
                        // Only the display name gets the duplicate suffix. For example, a count of
                        // 2 for "Mix" stores name "Mix" and display_name "Mix (2)".
                        int count = PlaylistDao.getInstance().getDuplicateCount(newPlayList);
                        String displayName = count > 0 ? newPlayList + " (" + count + ")" : newPlayList;
                        Utilities.DialogUtils.dismissDialog(dialog);
                        // Every value is escaped with sqlEscapeString because the update clauses
                        // are built by concatenation. The row is marked unsynced, so the next sync
                        // sends the new name.
                        SyncDao.getInstance().updateItem("tbl_playlist_info", "name=" + DatabaseUtils.sqlEscapeString(newPlayList) + ",display_name=" + DatabaseUtils.sqlEscapeString(displayName) + ",is_synced=0", "playlist_id=" + DatabaseUtils.sqlEscapeString(playlistId));
                        PlaylistDao.getInstance().updatePlaylistLockedStatus(playlistId);
                        mHandlerUI.postDelayed(mHideKeyboardRunnable, 250);
                        UIUtils.showToast(mContext, R.string.playlist_rename_success_message);
                        // Listeners for "refresh_library" are told the library changed, after the
                        // toast.
                        AppBroadcastManager.getInstance().sendBroadcast("refresh_library");
                    }
                }
            }
        });

        Utilities.DialogUtils.showDialog(dialog);
        Utilities.DialogUtils.calculateDialogDimension(dialog, 0.76f);
    }

    /**
     * Uses a plain AlertDialog.Builder rather than the styled helper and is not tracked in
     * lastDialogInstance. OK opens the system app-details screen for this package through a
     * "package:" URI. Cancel has an empty handler, so the button's default dismissal is all it
     * does.
     */
    public void showPermissionNeeded() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.permission_check_dialog_title);
        builder.setMessage(R.string.permission_check_dialog_message);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", mContext.getPackageName(), null));
                mContext.startActivity(intent);
            }
        });
        builder.show();
    }

    public void show() {
        // Captured before dispatch so the check below can tell whether this call assigned a new
        // tracked dialog. An unknown type matches no branch and shows nothing.
        AlertDialog previousDialog = lastDialogInstance;
        if (mDialogType == SHOW_PLAYLIST)
            showPlaylistDialog();
        else if (mDialogType == ADD_PLAYLIST)
            showAddPlayListDialog();
        else if (mDialogType == ADD_NEW_PLAYLIST)
            showAddNewPlaylistDialog();
        else if (mDialogType == REMOVE_OFFLINE)
            showRemoveDialog();
        else if (mDialogType == SHOW_DOWNLOAD_EXCEED_LIMIT)
            showDownloadLimitExceedDialog();
        else if (mDialogType == SHOW_DOWNLOAD_DIALOG)
            showDownloadDialog();
        else if (mDialogType == RENAME_PLAYLIST)
            showRenamePlaylistDialog(mPlaylistId, mPlaylistName);
        else if (mDialogType == PERMISSION_NEEDED)
            showPermissionNeeded();

        // Ties the current tracked dialog to a "dismiss_action" broadcast so other code can close
        // it, but only when this call created it. The receiver is released again when that dialog
        // is dismissed.
        if (lastDialogInstance != null && lastDialogInstance != previousDialog) {
            dismissReceiver = new DismissReceiver(lastDialogInstance);
            AppBroadcastManager.getInstance().registerReceiver(dismissReceiver, "dismiss_action");
            lastDialogInstance.setOnDismissListener(this);
        }
    }

    /**
     * Unregisters and releases the receiver, then clears the field, so a second call does nothing.
     */
    private void unregisterReceiver() {
        if (dismissReceiver != null) {
            AppBroadcastManager.getInstance().unregisterReceiver(dismissReceiver);
            dismissReceiver.release();
            dismissReceiver = null;
        }
    }

    /**
     * Registered in show() only for tracked dialogs. Any dismissal, whether by button, back press,
     * broadcast or dismiss(), releases this helper's receiver.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        unregisterReceiver();
    }

    /**
     * Closes the tracked dialog only if it is showing, whichever instance opened it, and clears
     * the static field. Dismissing it also triggers the onDismiss listener that show() set, if
     * any.
     */
    public void dismiss() {
        if (lastDialogInstance != null && lastDialogInstance.isShowing()) {
            lastDialogInstance.hide();
            lastDialogInstance.dismiss();
            lastDialogInstance = null;
        }
    }

}
