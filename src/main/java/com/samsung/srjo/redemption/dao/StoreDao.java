/*
 * Stores and reads the signed-in user's local data in SQLite: library entries in
 * tbl_my_library_info, composer rows in tbl_composer_info, purchase and subscription transactions,
 * and the subscription record with its plans. Callers reach it through getInstance, which keeps
 * one shared DatabaseHelper and a static user id. Many queries append a quoted user_id filter
 * built from that id, so the id must be loaded before they can see the user's rows. The offline
 * screens combine library rows with downloaded playlist rows from PlaylistDao, remove duplicates
 * through a HashSet, sort the result and wrap it in ItemsGroup and GroupsCategory containers for
 * display. Most methods catch their exceptions and return an empty list, null, false or zero
 * instead.
 */
package com.samsung.srjo.redemption.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.enums.DownloadSource;
import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.LayoutMode;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.enums.SubscriptionPeriodType;
import com.samsung.srjo.redemption.enums.SubscriptionType;
import com.samsung.srjo.redemption.enums.TransactionStatus;
import com.samsung.srjo.redemption.enums.TransactionType;
import com.samsung.srjo.redemption.iap.model.PurchaseTransaction;
import com.samsung.srjo.redemption.iap.model.RefundStatus;
import com.samsung.srjo.redemption.iap.model.SubscriptionTransaction;
import com.samsung.srjo.redemption.iap.model.TransactionItem;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.ComposerInfo;
import com.samsung.srjo.redemption.model.GroupInfo;
import com.samsung.srjo.redemption.model.GroupsCategory;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.model.LibraryItem;
import com.samsung.srjo.redemption.model.MagazineItem;
import com.samsung.srjo.redemption.model.MusicItem;
import com.samsung.srjo.redemption.model.RingtoneItem;
import com.samsung.srjo.redemption.model.SubscriptionPlan;
import com.samsung.srjo.redemption.model.UserSubscriptionInfo;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.CustomThread;
import com.samsung.srjo.redemption.utilities.RedDataBaseUtils;
import com.samsung.srjo.redemption.utilities.SamDownloadManager;
import com.samsung.srjo.redemption.utilities.SamLogger;
import com.samsung.srjo.redemption.utilities.SamsungAccountManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.view.PlaylistImage;
import com.samsung.srjo.view.civ.OfflineDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Singleton with a private constructor, so every caller shares the same helper and user id through
 * getInstance.
 */
public class StoreDao {

	private static final String TAG = "StoreDao";

	/**
	 * Created once in getInstance on the application object from Redemption.getInstance(), and
	 * used by every query here to open the database.
	 */
	private static DatabaseHelper mDatabaseHelper;
	private static StoreDao instance;
	/**
	 * Static and shared by all callers; it is concatenated into quoted user_id='...' filters.
	 * While it is null, string concatenation writes the text null into those filters.
	 */
	private static String userId = null;

	/**
	 * Fills userId only when it is unset and the account manager returns a non-empty encrypted
	 * account, so an empty result leaves it null.
	 */
	private StoreDao() {
		if (userId == null) {
			String userSamsungID = SamsungAccountManager.getInstance()
					.getEncryptedSamsungAccount();
			if (!TextUtils.isEmpty(userSamsungID)) {
				userId = userSamsungID;
			}
		}
	}

	/**
	 * Synchronized, so concurrent first calls create only one instance and one DatabaseHelper.
	 * Each call reloads the user id when it is null or empty, so a sign-in after first use takes
	 * effect on the next call; unlike the constructor, this path also stores an empty result.
	 */
	public synchronized static StoreDao getInstance() {
		if (instance == null) {
			instance = new StoreDao();
			mDatabaseHelper = new DatabaseHelper(Redemption.getInstance());
		}
		if (TextUtils.isEmpty(userId)) {
			userId = SamsungAccountManager.getInstance()
					.getEncryptedSamsungAccount();
		}
		return instance;
	}

	/**
	 * After this, the id stays null until the next getInstance call reloads it, so code holding an
	 * earlier reference queries with a null id until then.
	 */
	public static void clearUserId() {
		userId = null;
	}

	/**
	 * Null-tolerant close used by checkPlaylistDownloadStatus and isDuplicateRingtoneName; the
	 * other readers use Utilities.IOUtils.closeSilently instead.
	 */
	private void closeResources(Cursor cursor) {
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Builds the detail view for one group (id) from offline data alone. When the app reports an
	 * active subscription, downloaded playlist rows for the group are merged in; otherwise only
	 * library rows are used.
	 */
	public GroupInfo getOfflineGroups(String id, StoreType storeType) {

		List<BaseItem> playlistItems = null;
		// Collapses items that BaseItem's equals and hashCode treat as the same, so a track found
		// both in the library and in a playlist is listed once.
		Set<BaseItem> uniqueItems = new HashSet<>();
		if (Redemption.getInstance().isSubscribed()) {
			playlistItems = PlaylistDao
					.getInstance()
					.getPlaylistItemAsBaseItems(
							"download_status=? AND group_id=?",
							new String[] {
									String.valueOf(DownloadStatus.DOWNLOADED.id),
									id });
			uniqueItems.addAll(playlistItems);
		}

		List<BaseItem> libraryItems = null;
		// The GROUP-type row is the header record of the group; here it supplies the composer id
		// and group name, and is not part of the track list.
		LibraryItem libraryItem = getLibraryItem(
				"group_id=? AND item_type=?", new String[] { id,
						String.valueOf(ItemType.GROUP.getId()) });

		// Returns null only when no GROUP row exists and the playlist branch did not run, which is
		// always the case for a user who is not subscribed and has no GROUP row.
		if (libraryItem == null && playlistItems == null) {
			return null;
		}

		// Start as empty strings so the header is still built when neither source has metadata.
		String composerCoverImageUrl = "";
		String composerId = "";
		String composerName = "";
		String groupName = "";

		// The library row wins over playlist data. Composer details come from tbl_composer_info
		// via its composer id; the group name is still taken from the row even when that lookup
		// returns null.
		if (libraryItem != null) {
			ComposerInfo ci = getComposerInfoById(
					libraryItem.getComposerId());
			if (ci != null) {
				composerCoverImageUrl = ci.getCoverURL();
				composerId = ci.getComposerId();
				composerName = ci.getName();
			}
			groupName = libraryItem.getGroupName();
		} else if (playlistItems != null && playlistItems.size() > 0) {
			composerCoverImageUrl = playlistItems.get(0).getComposerImgURL();
			composerId = playlistItems.get(0).getComposerId();
			composerName = playlistItems.get(0).getComposerName();
			groupName = playlistItems.get(0).getGroupName();
		}

		// Reads the group's ITEM rows. Passing ItemType.GROUP makes getLibraryBaseItems take id
		// and title from item_id and item_name, so each row shows as a track.
		libraryItems = getLibraryBaseItems("group_id=? AND item_type=?",
				new String[] { id,
				String.valueOf(ItemType.ITEM.getId()) }, ItemType.GROUP, null,
				storeType);

		// The list is cleared and refilled from the set, so it ends up holding the union in hash
		// order; the sort afterwards restores a stable display order.
		uniqueItems.addAll(libraryItems);
		libraryItems.clear();
		libraryItems.addAll(uniqueItems);
		Utilities.sort(libraryItems);

		GroupInfo groupInfo = new GroupInfo();

		// The header is always a MusicItem, whatever the store type, and only its group and
		// composer fields are filled.
		BaseItem groupItem = new MusicItem();
		groupItem.setId(id);
		groupItem.setGroupName(groupName);
		groupItem.setTitle(groupName);
		// Counts after duplicates are removed. For example, 3 library tracks plus 2 playlist
		// tracks with 1 in common gives 4.
		groupItem.setItemsCount(libraryItems.size());
		groupItem.setComposerName(composerName);
		groupItem.setComposerId(composerId);
		groupItem.setComposerImgURL(composerCoverImageUrl);

		groupInfo.setGroupInfo(groupItem);

		ItemsGroup mItemsGroup = new ItemsGroup();
		mItemsGroup.setTitle(groupName);
		mItemsGroup.setItemsCount(libraryItems.size());
		mItemsGroup.setItemTypeEnum(ItemType.ITEM);
		mItemsGroup.setLayoutModeEnum(LayoutMode.LIST);
		mItemsGroup.setItems(libraryItems);

		// Store types other than MAGAZINE and RINGTONE, including null, fall through to AUDIO.
		if (storeType == StoreType.MAGAZINE) {
			mItemsGroup.setMediaType(MediaType.MAGAZINE);
		} else if (storeType == StoreType.RINGTONE) {
			mItemsGroup.setMediaType(MediaType.RINGTONE);
		} else {
			mItemsGroup.setMediaType(MediaType.AUDIO);
		}

		List<ItemsGroup> groupList = new ArrayList<>();
		groupList.add(mItemsGroup);

		// Wraps the single track section in a category whose count is always 1.
		GroupsCategory groupsCategory = new GroupsCategory();
		groupsCategory.setItemsCount(1);
		groupsCategory.setItemTypeEnum(ItemType.ITEM);
		groupsCategory.setGroupList(groupList);

		groupInfo.setGroupCategoriesList(groupsCategory);

		return groupInfo;
	}

	/**
	 * Builds a composer page. ALL builds a tracks section and a groups section, ITEM builds only
	 * tracks and GROUP builds only groups. A limit of -1 keeps every entry; otherwise each section
	 * shows at most limit entries but reports its full count. For example, 12 tracks with limit 5
	 * shows 5 and reports 12.
	 */
	public GroupsCategory getOfflineComposerData(String composerId, int limit,
            ItemType itemType, StoreType type) {
		List<ItemsGroup> rootList = new ArrayList<ItemsGroup>();
		List playlistGroups = null;
		List<BaseItem> playlistItems = null;
		Set<BaseItem> uniqueItems = new HashSet<>();

		// Tracks section: downloaded playlist rows are always merged here, whatever the
		// subscription state, unlike getOfflineGroups.
		if ((itemType == ItemType.ALL) || (itemType == ItemType.ITEM)) {
			// Passing ItemType.GROUP means id and title come from item_id and item_name.
			List<BaseItem> itemsLst = getLibraryBaseItems(
					"composer_id=? AND item_type=? ",
					new String[] {
							composerId,
							String.valueOf(ItemType.ITEM.getId()) },
					ItemType.GROUP, null, type);

			uniqueItems.addAll(itemsLst);
			itemsLst.clear();

			playlistItems = PlaylistDao.getInstance()
					.getPlaylistItemAsBaseItems(
							"download_status=? AND composer_id=?",
							new String[] {
									String.valueOf(DownloadStatus.DOWNLOADED.id),
									composerId });
			// Same merge as getOfflineGroups: the set removes repeats, and the playlist list is
			// then refilled with the union and sorted.
			uniqueItems.addAll(playlistItems);
			playlistItems.clear();
			playlistItems.addAll(uniqueItems);

			Utilities.sort(playlistItems);

			int size;
			// Math.min keeps subList within bounds when limit exceeds the list length. For
			// example, 3 items with limit 10 gives size 3.
			if (limit != -1) {
				size = Math.min(playlistItems.size(), limit);
			} else {
				size = playlistItems.size();
			}
			ItemsGroup itemRootList = new ItemsGroup();
			itemRootList.setTitle(Redemption.getInstance().getString(
					R.string.music_item_name));
			itemRootList.setItemsCount(playlistItems.size());
			itemRootList.setItemTypeEnum(ItemType.ITEM);
			itemRootList.setLayoutModeEnum(LayoutMode.LIST);
			// subList returns a view over playlistItems rather than a separate list.
			itemRootList.setItems(playlistItems.subList(0, size));
			rootList.add(itemRootList);

			if (type == StoreType.MAGAZINE) {
				itemRootList.setMediaType(MediaType.MAGAZINE);
			} else if (type == StoreType.RINGTONE) {
				itemRootList.setMediaType(MediaType.RINGTONE);
			} else {
				itemRootList.setMediaType(MediaType.AUDIO);
			}
		}

		// In ITEM mode, a composer with no tracks from either source gives null instead of an
		// empty section.
		if ((itemType == ItemType.ITEM) && (playlistItems.size() <= 0)) {
			return null;
		} else {
			// Groups section, built for ALL and GROUP.
			if ((itemType == ItemType.ALL) || (itemType == ItemType.GROUP)) {
				Set<BaseItem> groupItems = new HashSet<>();

				// GROUP-type rows of the composer, excluding the group_id literal UNKNOWN. Passing
				// ItemType.COMPOSER makes id and title come from group_id and group_name.
				List<BaseItem> dataGroupList = getLibraryBaseItems(
						"composer_id=? AND item_type=? AND group_id<>? ",
						new String[] { composerId,
								String.valueOf(ItemType.GROUP.getId()),
								"UNKNOWN" }, ItemType.COMPOSER,
								null, type);
				groupItems.addAll(dataGroupList);
				dataGroupList.clear();

				playlistGroups = PlaylistDao.getInstance()
						.getPlaylistGroupItems(
								"download_status=? AND composer_id=?",
								new String[] {
										String.valueOf(DownloadStatus.DOWNLOADED.id),
										composerId });
				playlistGroups.size();
				// Same merge and sort as the tracks section, applied to groups.
				groupItems.addAll(playlistGroups);
				playlistGroups.clear();
				playlistGroups.addAll(groupItems);
				Utilities.sort(playlistGroups);

				int size;
				if (limit != -1) {
					size = Math.min(playlistGroups.size(), limit);
				} else {
					size = playlistGroups.size();
				}
				ItemsGroup itemRootList = new ItemsGroup();
				itemRootList.setTitle(Redemption.getInstance().getString(
						R.string.music_group_name));
				itemRootList.setItemsCount(playlistGroups.size());
				itemRootList.setItemTypeEnum(ItemType.GROUP);
				// Groups use horizontal cards, while tracks use a list.
				itemRootList.setLayoutModeEnum(LayoutMode.HORIZONTAL_CARD);
				itemRootList.setItems(playlistGroups.subList(0, size));


				if (type == StoreType.MAGAZINE) {
					itemRootList.setMediaType(MediaType.MAGAZINE);
				} else if (type == StoreType.RINGTONE) {
					itemRootList.setMediaType(MediaType.RINGTONE);
				} else {
					itemRootList.setMediaType(MediaType.AUDIO);
				}
				rootList.add(itemRootList);
			}
		}

		// GROUP mode returns null when there are no groups. ALL returns null only when both
		// sections are empty, so a composer with tracks but no groups still gets a page.
		if ((itemType == ItemType.GROUP) && (playlistGroups.size() <= 0)) {
			return null;
		} else if ((itemType == ItemType.ALL) && (playlistGroups.size() <= 0)
				&& (playlistItems.size() <= 0)) {
			return null;
		}

		// The outer category is marked STREAM and holds one or two ItemsGroup sections.
		GroupsCategory groups = new GroupsCategory();
		groups.setItemsCount(1);
		groups.setItemTypeEnum(ItemType.STREAM);
		groups.setGroupList(rootList);
		return groups;
	}

	/**
	 * Builds one grid section for the library tab. COMPOSER lists composers that have downloaded
	 * tracks. GROUP lists every group row of the store type. ITEM lists only downloaded tracks and
	 * switches the section to a list. For any other itemType, dataList stays null, so the section
	 * gets null items and no count.
	 */
	public GroupsCategory getLibraryData(ItemType itemType,
            StoreType storeType, String sortOrder) {

		ItemsGroup itemRootList = new ItemsGroup();
		// The title is the music item string for every itemType, including the composer and group
		// views.
		itemRootList.setTitle(Redemption.getInstance().getString(
				R.string.music_item_name));
		itemRootList.setItemTypeEnum(itemType);
		itemRootList.setLayoutModeEnum(LayoutMode.GRID);

		List<ItemsGroup> rootList = new ArrayList<>();

		List<BaseItem> dataList = null;
		if (itemType == ItemType.COMPOSER) {
			dataList = getLibraryComposerBaseItems(storeType, null);
		} else if (itemType == ItemType.GROUP) {
			// Only the GROUP and ITEM branches use sortOrder; the composer list keeps the query's
			// natural order.
			dataList = getLibraryBaseItems(
					"item_type=? AND store_type=?",
					new String[] { String.valueOf(itemType.getId()),
							String.valueOf(storeType.getId()) },
					ItemType.COMPOSER, sortOrder, storeType);
		} else if (itemType == ItemType.ITEM) {
			dataList = getLibraryBaseItems(
					"item_type=? AND store_type=? AND download_status=?",
					new String[] { String.valueOf(itemType.getId()),
							String.valueOf(storeType.getId()),
							String.valueOf(DownloadStatus.DOWNLOADED.getId()) },
					ItemType.GROUP, sortOrder, storeType);
			itemRootList.setLayoutModeEnum(LayoutMode.LIST);

		}
		if (dataList != null) {
			itemRootList.setItemsCount(dataList.size());
		}
		itemRootList.setItems(dataList);

		rootList.add(itemRootList);

		GroupsCategory groups = new GroupsCategory();
		groups.setItemsCount(1);
		groups.setItemTypeEnum(ItemType.STREAM);
		groups.setGroupList(rootList);
		return groups;
	}

	/**
	 * Joins tbl_composer_info with library rows on id=composer_id and keeps composers that are not
	 * marked is_various and have at least one downloaded ITEM row for the current user and store
	 * type. DISTINCT over the composer columns makes a composer with many tracks appear once.
	 */
	public List<BaseItem> getLibraryComposerBaseItems(StoreType type,
            String keyword) {

		List<BaseItem> dataList = new ArrayList<BaseItem>();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
			String query = "SELECT DISTINCT _composer_id, id, name,image,cover_photo FROM tbl_composer_info composer "
					+ ",tbl_my_library_info library "
					+ " WHERE "
					+ "user_id='"
					+ userId
					+ "' AND "
					+ "store_type"
					+ "="
					+ type.getId()
					+ " AND id=composer_id AND "
					+ "composer."
					+ "is_various"
					+ "= 0 AND "
					+ "item_type"
					+ "="
					+ ItemType.ITEM.getId()
					+ " AND "
					+ "download_status"
					+ "="
					+ DownloadStatus.DOWNLOADED.getId();

			// An optional keyword adds a substring match on composer_name, written as LIKE with %
			// on both sides after the RedDataBaseUtils helpers prepare the column and the text.
			if (!TextUtils.isEmpty(keyword)) {
				query += " AND "
						+ RedDataBaseUtils.buildSqlReplace(keyword,
								"composer_name") + " LIKE '%"
								+ RedDataBaseUtils.escapeSql(keyword) + "%'";
			}
			cursor = db.rawQuery(query, null);

			if (cursor == null) {
				return dataList;
			}
			while (cursor.moveToNext()) {

				BaseItem item;

				// Magazine composers also get their image as the magazine cover.
				if (type == StoreType.MAGAZINE) {
					item = new MagazineItem();
					((MagazineItem) item).setMagazineCoverURL(cursor
							.getString(cursor
									.getColumnIndex("image")));
				} else {
					item = new MusicItem();
					item.setImageURL(cursor.getString(cursor
							.getColumnIndex("image")));
				}
				item.setId(cursor.getString(cursor
						.getColumnIndex("id")));
				item.setTitle(cursor.getString(cursor
						.getColumnIndex("name")));
				item.setCoverURL(cursor.getString(cursor
						.getColumnIndex("cover_photo")));
				item.setImageURL(cursor.getString(cursor
						.getColumnIndex("image")));

				// Composer id and name mirror the row's own id and title, so composer-based
				// screens can use the same fields as track items.
				item.setComposerId(item.getId());
				item.setComposerName(item.getTitle());
				String imageURL = item.getImageURL();
				// When PlaylistImage has a cached file for the URL, its file: URI replaces the
				// remote URL, so the composer image shows offline.
				File composerImage = PlaylistImage.getInstance().getImagePath(
						imageURL);
				if (composerImage != null) {
					imageURL = composerImage.toURI().toString();
				}
				item.setComposerImgURL(imageURL);
				dataList.add(item);
			}
		} catch (Exception e) {
			SamLogger.error(TAG, "Exception", e);
		} finally {
			Utilities.IOUtils.closeSilently(cursor);
		}
		return dataList;
	}

	/**
	 * Shared reader for tbl_my_library_info that returns display items. The caller's selection is
	 * extended with the user_id filter, storeType picks the item subclass, and type picks the
	 * columns used for id and title: COMPOSER uses group_id and group_name, GROUP uses item_id and
	 * item_name, and any other value leaves them unset.
	 */
	public List<BaseItem> getLibraryBaseItems(String selection,
            String[] selectionArgs, ItemType type, String orderBy,
            StoreType storeType) {
		List<BaseItem> dataList = new ArrayList<BaseItem>();
		Cursor cursor = null;
		try {
			// An empty selection becomes just the user filter, so every row of the user is
			// returned.
			if (TextUtils.isEmpty(selection)) {
				selection = "user_id='" + userId + "'";
			} else {
				selection = selection + " AND user_id='" + userId + "'";
			}
			SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
			cursor = db.query("tbl_my_library_info", null, selection,
					selectionArgs, null, null, orderBy);

			if (cursor == null) {
				return dataList;
			}
			while (cursor.moveToNext()) {
				BaseItem item;
				if (storeType == StoreType.MAGAZINE) {
					item = new MagazineItem();
				} else if (storeType == StoreType.RINGTONE) {
					item = new RingtoneItem();
					String length = cursor.getString(cursor
							.getColumnIndex("item_length"));
					((MusicItem) item).setLength(length);
				} else {
					item = new MusicItem();
					String length = cursor.getString(cursor
							.getColumnIndex("item_length"));
					((MusicItem) item).setLength(length);
				}

				item.setComposerId(cursor.getString(cursor
						.getColumnIndex("composer_id")));
				item.setComposerName(cursor.getString(cursor
						.getColumnIndex("composer_name")));
				item.setGroupId(cursor.getString(cursor
						.getColumnIndex("group_id")));
				item.setGroupName(cursor.getString(cursor
						.getColumnIndex("group_name")));
				item.setCoverURL(cursor.getString(cursor
						.getColumnIndex("group_image")));
				item.setStoreItemId(cursor.getString(cursor
						.getColumnIndex("store_item_id")));

				// The image defaults to the cover taken from group_image; the branches below may
				// replace it.
				item.setImageURL(item.getCoverURL());
				item.setSize(cursor.getLong(cursor.getColumnIndex("item_size")));

				// For magazines, group_image holds a comma-separated list, and only the first
				// entry is used. For example, a,b gives a.
				if (storeType == StoreType.MAGAZINE) {
					String urlList = item.getImageURL();
					item.setImageURL(new ArrayList<>(Arrays
							.asList(urlList.split(","))).get(0));
				}


				// In COMPOSER mode each row stands for a group, and its image becomes the cached
				// local file URI when one exists.
				if (type == ItemType.COMPOSER) {
					item.setId(cursor.getString(cursor
							.getColumnIndex("group_id")));
					item.setTitle(cursor.getString(cursor
							.getColumnIndex("group_name")));
					String imageURL = cursor.getString(cursor
							.getColumnIndex("group_image"));
					File groupImage = PlaylistImage.getInstance().getImagePath(
							imageURL);
					if (groupImage != null) {
						imageURL = groupImage.toURI().toString();
					}
					item.setImageURL(imageURL);

				} else if (type == ItemType.GROUP) {
					item.setId(cursor.getString(cursor
							.getColumnIndex("item_id")));
					item.setTitle(cursor.getString(cursor
							.getColumnIndex("item_name")));
					String imageURL = cursor.getString(cursor
							.getColumnIndex("group_image"));
					item.setImageURL(imageURL);
					File groupImage = PlaylistImage.getInstance().getImagePath(
							imageURL);
					if (groupImage != null) {
						imageURL = groupImage.toURI().toString();
					}
					item.setCoverURL(imageURL);
				}
				// Use types are parsed from the use_type text, and any is_paid value above zero
				// marks the item paid.
				item.setUseTypes(Utilities.createUseType(cursor.getString(cursor.getColumnIndex("use_type"))));
				boolean isPaid = cursor.getInt(cursor.getColumnIndex("is_paid")) > 0;
				item.setPaid(isPaid);
				dataList.add(item);
			}
		} catch (Exception e) {
			SamLogger.error(TAG, "Exception", e);
		} finally {
			Utilities.IOUtils.closeSilently(cursor);
		}
		return dataList;
	}

	/**
	 * Same shape as getLibraryBaseItems, without ordering. It also reads is_various for music
	 * rows, takes magazine thumbnails from group_thumb and fills sample links.
	 */
	public List<BaseItem> getLibraryItems(String selection,
            String[] selectionArgs, ItemType type, StoreType storeType) {
		List<BaseItem> dataList = new ArrayList<BaseItem>();
		Cursor cursor = null;
		try {

			if (TextUtils.isEmpty(selection)) {
				selection = "user_id='" + userId + "'";
			} else {
				selection = selection + " AND user_id='" + userId + "'";
			}

			SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

			cursor = db.query("tbl_my_library_info", null, selection,
					selectionArgs, null, null, null);

			if (cursor == null) {
				return dataList;
			}
			while (cursor.moveToNext()) {
				BaseItem item;
				if (storeType == StoreType.MAGAZINE) {
					item = new MagazineItem();
				} else if (storeType == StoreType.RINGTONE) {
					item = new RingtoneItem();
					String length = cursor.getString(cursor
							.getColumnIndex("item_length"));
					((MusicItem) item).setLength(length);
				} else {
					item = new MusicItem();
					String length = cursor.getString(cursor
							.getColumnIndex("item_length"));

					((MusicItem) item).setLength(length);
					// Any is_various value above zero marks the track as by various artists.
					boolean isCompilation = cursor.getInt(cursor
							.getColumnIndex("is_various")) > 0;

					((MusicItem) item).setVariousArtist(isCompilation);
				}

				item.setComposerId(cursor.getString(cursor
						.getColumnIndex("composer_id")));
				item.setComposerName(cursor.getString(cursor
						.getColumnIndex("composer_name")));
				item.setGroupId(cursor.getString(cursor
						.getColumnIndex("group_id")));
				item.setGroupName(cursor.getString(cursor
						.getColumnIndex("group_name")));
				item.setCoverURL(cursor.getString(cursor
						.getColumnIndex("group_image")));
				item.setStoreItemId(cursor.getString(cursor
						.getColumnIndex("store_item_id")));
				item.setSize(cursor.getLong(cursor.getColumnIndex("item_size")));

				// Magazines take image and cover from the first entry of the comma-separated
				// group_thumb. For example, t1,t2 gives t1. An empty value leaves the image empty.
				if (storeType == StoreType.MAGAZINE) {
					item.setImageURL(cursor.getString(cursor
							.getColumnIndex("group_thumb")));
					if (!TextUtils.isEmpty(item.getImageURL())) {
						List thumbLinkList = new ArrayList<>(Arrays.asList(item
								.getImageURL().split(",")));
						item.setImageURL((String) thumbLinkList.get(0));
						((MagazineItem) item).setMagazineCoverURL((String) thumbLinkList.get(0));
					}
				} else {
					String imageURL = cursor.getString(cursor
							.getColumnIndex("group_image"));
					File groupImage = PlaylistImage.getInstance().getImagePath(
							imageURL);
					if (groupImage != null) {
						imageURL = groupImage.toURI().toString();
					}
					item.setImageURL(imageURL);
				}

				// Unlike getLibraryBaseItems, COMPOSER mode keeps the image chosen above and sets
				// only id and title.
				if (type == ItemType.COMPOSER) {
					item.setId(cursor.getString(cursor
							.getColumnIndex("group_id")));
					item.setTitle(cursor.getString(cursor
							.getColumnIndex("group_name")));
				} else if (type == ItemType.GROUP) {
					item.setId(cursor.getString(cursor
							.getColumnIndex("item_id")));
					item.setTitle(cursor.getString(cursor
							.getColumnIndex("item_name")));
					String imageUrl = cursor.getString(cursor
							.getColumnIndex("group_image"));
					item.setImageURL(imageUrl);
					File groupImage = PlaylistImage.getInstance().getImagePath(
							imageUrl);
					if (groupImage != null) {
						imageUrl = groupImage.toURI().toString();
					}
					item.setCoverURL(imageUrl);
				}

				// group_thumb is split on commas into the sample link list for every store type.
				// For example, x,y gives two links.
				String thumbLink = cursor.getString(cursor
						.getColumnIndex("group_thumb"));
				if (!TextUtils.isEmpty(thumbLink)) {
					ArrayList<String> thumbLinkList = new ArrayList<>(
							Arrays.asList(thumbLink.split(",")));
					item.setSampleLink(thumbLinkList);
				}
				item.setUseTypes(Utilities.createUseType(cursor.getString(cursor.getColumnIndex("use_type"))));
				boolean isPaid = cursor.getInt(cursor.getColumnIndex("is_paid")) > 0;
				item.setPaid(isPaid);
				dataList.add(item);
			}
		} catch (Exception e) {
			SamLogger.error(TAG, "Exception", e);
		} finally {
			Utilities.IOUtils.closeSilently(cursor);
		}
		return dataList;
	}

	/**
	 * Returns the first row of the user-filtered query, or null when nothing matches. No ordering
	 * is given, so with several matches the row returned is whichever SQLite yields first.
	 */
	public LibraryItem getLibraryItem(String selection,
            String[] selectionArgs) {
		List<LibraryItem> list = getLibraryItems(selection, selectionArgs, null);
		if (list != null && !list.isEmpty()) {
			return list.get(0);
		}
		return null;
	}

	/**
	 * Reads full LibraryItem rows, including download state, local path, encryption fields and
	 * retry count. DownloadManager-style callers use it for the raw records rather than display
	 * items.
	 */
	public List<LibraryItem> getLibraryItems(String selection,
            String[] selectionArgs, String orderBy) {
		List<LibraryItem> dataList = new ArrayList<LibraryItem>();
		Cursor cursor = null;
		try {
			if (TextUtils.isEmpty(selection)) {
				selection = "user_id='" + userId + "'";
			} else {
				selection = selection + " AND user_id='" + userId + "'";
			}
			SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

			cursor = db.query("tbl_my_library_info", null, selection, selectionArgs,
					null, null, orderBy);

			if (cursor == null) {
				return dataList;
			}
			while (cursor.moveToNext()) {
				LibraryItem item = new LibraryItem();
				item.setId(cursor.getInt(cursor
						.getColumnIndex("_id")));
				item.setStoreType(StoreType.getById(cursor.getInt(cursor
						.getColumnIndex("store_type"))));
				item.setComposerId(cursor.getString(cursor
						.getColumnIndex("composer_id")));
				item.setComposerName(cursor.getString(cursor
						.getColumnIndex("composer_name")));
				item.setDownlandURL(cursor.getString(cursor
						.getColumnIndex("item_download_url")));
				item.setDownloadStatus(DownloadStatus.getById(cursor
						.getInt(cursor
								.getColumnIndex("download_status"))));
				item.setDownloadId(cursor.getLong(cursor
						.getColumnIndex("download_id")));
				item.setLocalStoredURL(cursor.getString(cursor
						.getColumnIndex("item_local_store_url")));
				item.setDownloadSource(DownloadSource.getById(cursor.getInt(cursor
								.getColumnIndex("download_source"))));
				item.setStoreItemId(cursor.getString(cursor
						.getColumnIndex("store_item_id")));
				item.setEncryptionKey(cursor.getString(cursor
						.getColumnIndex("encryption_key")));
				item.setEncryptionIV(cursor.getString(cursor
						.getColumnIndex("encryption_iv")));
				item.setEncryptionUUID(cursor.getString(cursor
						.getColumnIndex("encryption_uuid")));
				item.setGroupId(cursor.getString(cursor
						.getColumnIndex("group_id")));
				item.setGroupName(cursor.getString(cursor
						.getColumnIndex("group_name")));
				item.setGroupImageURL(cursor.getString(cursor
						.getColumnIndex("group_image")));
				item.setGroupThumbURL(cursor.getString(cursor
						.getColumnIndex("group_thumb")));
				item.setItemId(cursor.getString(cursor
						.getColumnIndex("item_id")));
				item.setItemName(cursor.getString(cursor
						.getColumnIndex("item_name")));
				item.setItemType(cursor.getInt(cursor
						.getColumnIndex("item_type")));
				item.setItemLength(cursor.getString(cursor
						.getColumnIndex("item_length")));
				boolean isPaid = cursor
						.getInt(cursor
								.getColumnIndex("is_paid")) > 0;
				item.setPaid(isPaid);
				item.setItemSize(cursor.getInt(cursor
						.getColumnIndex("item_size")));
				item.setCount(cursor.getInt(cursor
						.getColumnIndex("item_count")));
				item.setPassword(cursor.getString(cursor
						.getColumnIndex("password")));
				// Only an is_rtl value of exactly 1 counts as right-to-left.
				item.setRTL(cursor.getInt(cursor
						.getColumnIndex("is_rtl")) == 1);
				item.setFileExtension(cursor.getString(cursor
						.getColumnIndex("file_name_extension")));
				item.setRetryCount(cursor.getInt(cursor
						.getColumnIndex("retry_count")));
				item.setUseTypes(Utilities.createUseType(cursor.getString(cursor.getColumnIndex("use_type"))));
				dataList.add(item);
			}
		} catch (Exception e) {
			SamLogger.error(TAG, "Exception", e);
		} finally {
			Utilities.IOUtils.closeSilently(cursor);
		}
		return dataList;
	}

	/**
	 * The distinct flag in query returns each item_id once, even when several downloaded music
	 * rows of the user share it. Empty ids are dropped.
	 */
	public List<String> getDownloadedMusicItemIds() {
		List<String> ids = new ArrayList<>();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
			cursor = db.query(true, "tbl_my_library_info",
					new String[] { "item_id" },
					"user_id='" + userId + "' AND "
							+ "download_status=" + DownloadStatus.DOWNLOADED.id
							+ " AND store_type=" + StoreType.MUSIC.id,
					null, null, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String itemId = cursor.getString(cursor
							.getColumnIndex("item_id"));
					if (!TextUtils.isEmpty(itemId)) {
						ids.add(itemId);
					}
				}
			}
		} catch (Exception e) {
			SamLogger.error(TAG, "Exception", e);
		} finally {
			Utilities.IOUtils.closeSilently(cursor);
		}
		return ids;
	}

	/**
	 * Counts by running the full row query and reading the cursor's row count. Errors give 0.
	 */
	public int getLibraryItemCount(String selection, String[] selectionArgs) {
		Cursor cursor = null;
		int count = 0;
		try {
			if (TextUtils.isEmpty(selection)) {
				selection = "user_id='" + userId + "'";
			} else {
				selection = selection + " AND user_id='" + userId + "'";
			}

			SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
			cursor = db.query("tbl_my_library_info",
					null, selection, selectionArgs, null, null, null);
			if (cursor != null) {
				count = cursor.getCount();
			}
		} catch (Exception e) {
			SamLogger.error(TAG, "Exception", e);
		} finally {
			Utilities.IOUtils.closeSilently(cursor);
		}
		return count;
	}

	/**
	 * The library is checked first; PlaylistDao is queried only when the library has no downloaded
	 * ITEM rows for the group.
	 */
	public boolean hasGroupOfflineItem(String groupId) {
		int count = StoreDao
				.getInstance()
				.getLibraryItemCount(
						"item_type=? AND group_id=? AND download_status=?",
						new String[] { String.valueOf(ItemType.ITEM.id),
								groupId,
								String.valueOf(DownloadStatus.DOWNLOADED.id) });
		if (count == 0) {
			count = PlaylistDao
					.getInstance()
					.getPlaylistItemCount(
							"download_status=? AND group_id=?",
							new String[] {
									String.valueOf(DownloadStatus.DOWNLOADED.id),
									groupId });
		}

		return count > 0;
	}

	/**
	 * Same two-step check as hasGroupOfflineItem, keyed by composer_id.
	 */
	public boolean hasComposerOfflineItem(String composerId) {
		int count = StoreDao
				.getInstance()
				.getLibraryItemCount(
						"item_type=? AND composer_id=? AND download_status=?",
						new String[] { String.valueOf(ItemType.ITEM.id),
								composerId,
								String.valueOf(DownloadStatus.DOWNLOADED.id) });
		if (count == 0) {
			count = PlaylistDao
					.getInstance()
					.getPlaylistItemCount(
							"download_status=? AND composer_id=?",
							new String[] {
									String.valueOf(DownloadStatus.DOWNLOADED.id),
									composerId });
		}
		return count > 0;
	}

	/**
	 * Ignores the stored download_status. It returns DOWNLOADED only when the row's local path is
	 * set and the file exists on disk, and NORMAL otherwise, including when no row is found.
	 */
	public DownloadStatus getItemDownloadStatus(String itemId) {
		LibraryItem libraryItem = StoreDao.getInstance().getLibraryItem(
				"item_id=? AND item_type=?",
				new String[] { itemId, String.valueOf(ItemType.ITEM.getId()) });
		if (libraryItem != null
				&& !TextUtils.isEmpty(libraryItem.getLocalStoredURL())) {
			return (new File(libraryItem.getLocalStoredURL())).exists() ? DownloadStatus.DOWNLOADED
					: DownloadStatus.NORMAL;
		}
		return DownloadStatus.NORMAL;
	}

	/**
	 * Counts how many of the given items are in each download state, using one query. Each item
	 * adds a ? placeholder, so 3 items give in ( ?,?,? ) with their ids as arguments.
	 */
	public Map<DownloadStatus, Integer> checkPlaylistDownloadStatus(List<BaseItem> items) {
		Map<DownloadStatus, Integer> allItemStatus = new HashMap<>();
		Cursor cursor = null;

		try {
			SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
			StringBuilder ids = new StringBuilder();
			String[] idArgs = new String[items.size()];
			int index = 0;
			for (BaseItem item : items) {
				if (index > 0) {
					ids.append(",");
				}
				ids.append("?");
				idArgs[index++] = String.valueOf(item.getId());
			}
			cursor = db.rawQuery("SELECT COUNT(download_status) , download_status FROM tbl_my_library_info WHERE item_id in ( "
					+ ids + " )"
					+ " AND item_type=" + ItemType.ITEM.id
					+ " GROUP BY download_status", idArgs);
			if (cursor == null) {
				return allItemStatus;
			}

			// The map is seeded with zero for the six statuses after the query returns a cursor,
			// so statuses absent from the result read as 0. A failure before this point leaves the
			// map empty.
			allItemStatus.put(DownloadStatus.CANCEL, 0);
			allItemStatus.put(DownloadStatus.NORMAL, 0);
			allItemStatus.put(DownloadStatus.STREAMING, 0);
			allItemStatus.put(DownloadStatus.QUEUED, 0);
			allItemStatus.put(DownloadStatus.DOWNLOADED, 0);
			allItemStatus.put(DownloadStatus.DOWNLOADING, 0);

			while (cursor.moveToNext()) {
				int count = cursor.getInt(0);
				// Column 0 is the count and column 1 the status id, matching the order in the
				// SELECT.
				DownloadStatus status = DownloadStatus.getById(cursor.getInt(1));
				allItemStatus.put(status, count);
			}
		} catch (Exception e) {
			SamLogger.error(TAG, "Exception", e);
		} finally {
			closeResources(cursor);
		}
		return allItemStatus;
	}

	/**
	 * Stricter than getItemDownloadStatus: the stored status must be DOWNLOADED, the path must be
	 * set and the file must exist.
	 */
	public boolean checkDownloadedItem(String itemId) {
		LibraryItem libraryItem = StoreDao.getInstance().getLibraryItem(
				"item_id=? AND item_type=?",
				new String[] { itemId, String.valueOf(ItemType.ITEM.getId()) });
		if (libraryItem != null
				&& libraryItem.getDownloadStatus() == DownloadStatus.DOWNLOADED
				&& !TextUtils.isEmpty(libraryItem.getLocalStoredURL())) {
			return (new File(libraryItem.getLocalStoredURL())).exists();
		}
		return false;
	}

	/**
	 * Deletes matching rows of the current user. It returns true when at least one row was
	 * removed, and false when none matched or an error was caught.
	 */
	public boolean deleteLibraryItem(String selection, String[] selectionArgs) {

		try {
			boolean deleted = false;
			if (TextUtils.isEmpty(selection)) {
				selection = "user_id='" + userId + "'";
			} else {
				selection = selection + " AND user_id='" + userId + "'";
			}
			SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
			deleted = db.delete("tbl_my_library_info", selection, selectionArgs) > 0;

			return deleted;

		} catch (Exception e) {
			SamLogger.error(TAG, "Exception", e);
		}
		return false;
	}

	/**
	 * Compares names without regard to case: Java lowercases the input and SQL LOWER the stored
	 * name. Single quotes are doubled, so a name like O'Neil stays one literal. It checks every
	 * ringtone row regardless of user_id.
	 */
	public boolean isDuplicateRingtoneName(String ringName) {
		boolean isExist = false;
		Cursor cursor = null;

		try {
			SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

			String query = "SELECT item_name FROM tbl_my_library_info WHERE LOWER(item_name) = '"
					+ ringName.toLowerCase().replaceAll("'", "''")
					+ "' AND store_type="
					+ String.valueOf(StoreType.RINGTONE.id);

			cursor = db.rawQuery(query, null);
			if (cursor != null && cursor.moveToFirst()) {
				if (cursor.getCount() > 0) {
					isExist = true;
				}
			}

		} catch (Exception e) {
			SamLogger.error(TAG, "Exception", e);
		} finally {
			closeResources(cursor);
		}
		return isExist;
	}

	/**
	 * Returns true when insert gives a row id rather than -1. A null ContentValues from the item
	 * returns false without writing.
	 */
	public boolean addLibraryItem(LibraryItem item) {
		boolean insertResult = false;
		try {
			SQLiteDatabase sqlDB = mDatabaseHelper.getWritableDatabaseInternal();
			ContentValues values = item.getContentValues();

			if (values == null) {
				return false;
			}
			insertResult = sqlDB.insert("tbl_my_library_info", null, values) != -1;
		} catch (Exception e) {
			SamLogger.error(TAG, "Exception::addMyLibrary", e);
		}
		return insertResult;
	}

	/**
	 * GROUP rows are matched by group id and type; ITEM rows by item id, group id and type, always
	 * within the current user. The result only shows whether an exception was caught, so it is
	 * true even when no row matched.
	 */
	public boolean updateLibraryItem(LibraryItem item) {
		boolean updated = true;
		try {
			String condition = null;
			String[] conditionArgs = null;
			if (item.getItemType() == ItemType.GROUP.getId()) {
				condition = "group_id=? AND item_type=? AND user_id='" + userId
						+ "'";
				conditionArgs = SamDownloadManager.getSelectionArgs(
						item.getGroupId(), item.getItemType());
			} else if (item.getItemType() == ItemType.ITEM.getId()) {
				condition = "item_id=? AND group_id=? AND item_type=? AND user_id='" + userId
						+ "'";
				conditionArgs = SamDownloadManager.getSelectionForItem(item);
			}

			SQLiteDatabase sqlDB = mDatabaseHelper.getWritableDatabaseInternal();
			ContentValues values = item.getContentValues();
			if (values == null) {
				return false;
			}
			sqlDB.update("tbl_my_library_info", values, condition,
					conditionArgs);

		} catch (Exception e) {
			SamLogger.error(TAG, "Exception::addMyLibrary", e);
			updated = false;
		}
		return updated;
	}

	/**
	 * Inserts only when the composer gives ContentValues; failures are logged and not reported to
	 * the caller.
	 */
	public void addComposerInfo(ComposerInfo composerInfo) {

		try {
			SQLiteDatabase sqlDB = mDatabaseHelper.getWritableDatabaseInternal();
			ContentValues values = composerInfo.getContentValues();
			if (values != null) {
				sqlDB.insert("tbl_composer_info", null, values);
			}
		} catch (Exception e) {
			SamLogger.error(TAG, "Exception::addComposerInfo", e);
		}
	}

	/**
	 * Looks up a composer by its id column, not the _composer_id key. It reads only the first
	 * match and returns null when none is found.
	 */
	public ComposerInfo getComposerInfoById(String id) {
		ComposerInfo composerInfo = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

			cursor = db.query("tbl_composer_info", null,
					"id=?", new String[] { id }, null,
					null, null);
			if (cursor != null && cursor.moveToFirst()) {

				composerInfo = new ComposerInfo();
				composerInfo
						.setId(cursor.getInt(cursor
								.getColumnIndex("_composer_id")));
				composerInfo
						.setComposerId(cursor.getString(cursor
								.getColumnIndex("id")));
				composerInfo
						.setCoverURL(cursor.getString(cursor
								.getColumnIndex("cover_photo")));
				composerInfo
						.setImageURL(cursor.getString(cursor
								.getColumnIndex("image")));
				composerInfo.setName(cursor.getString(cursor
						.getColumnIndex("name")));
			}
		} catch (Exception e) {
			SamLogger.error(TAG, "Exception", e);
		} finally {
			Utilities.IOUtils.closeSilently(cursor);
		}
		return composerInfo;
	}

	/**
	 * Deletes a library track or a whole group's downloaded tracks on a CustomThread, then
	 * refreshes download caches in doInBackground and sends refresh broadcasts in onPostExecute.
	 */
	public void deleteItem(final Context context, final BaseItem item,
			final ItemType type) {
		new CustomThread() {

			@Override
			protected void doInBackground() {
				LibraryItem libraryItem = null;
				boolean deleted = false;
				if (type == ItemType.ITEM) {
					// The lookup is by item_id alone, so the row is deleted only when the first
					// match is an ITEM row; the delete then targets that row's _id.
					libraryItem = StoreDao.getInstance().getLibraryItem(
							"item_id=?",
							new String[] { item.getId() });
					if (libraryItem != null
							&& libraryItem.getItemType() == ItemType.ITEM
							.getId()) {
						deleted = StoreDao.getInstance()
								.deleteLibraryItem(
										"_id=?",
										SamDownloadManager
										.getSelectionArgs(libraryItem
												.getId()));
						// Listeners of the delete_library broadcast receive the original item
						// under param_item.
						if (deleted) {
							Bundle extras = new Bundle();
							extras.putParcelable(
									"param_item", item);
							AppBroadcastManager
							.getInstance()
							.sendBroadcast(
									"com.samsung.srjo.redemption.delete_library",
									extras);
						}
					}
				} else if (type == ItemType.GROUP) {
					// For a group, the GROUP row must exist, but the delete removes only its
					// downloaded ITEM rows; the GROUP row itself is left in place.
					libraryItem = StoreDao
							.getInstance()
							.getLibraryItem(
									"group_id=? AND item_type=?",
											new String[] {
													item.getId(),
													String.valueOf(ItemType.GROUP.id) });
					if (libraryItem != null
							&& libraryItem.getItemType() == ItemType.GROUP
							.getId()) {
						deleted = StoreDao
								.getInstance()
								.deleteLibraryItem(
										"group_id=? AND item_type=? AND download_status=?",
												SamDownloadManager
												.getSelectionArgs(
														libraryItem
																.getGroupId(),
																ItemType.ITEM.getId(),
																DownloadStatus.DOWNLOADED
																.getId()));
					}
				}
				// libraryItem is non-null whenever deleted is true, because deletions only happen
				// inside the non-null branches.
				if (deleted) {
					if (libraryItem.getItemType() == ItemType.ITEM.getId()) {

						// The purchased record goes back to NORMAL, so the item shows as
						// downloadable again, and the local file is then removed.
						String updateQuery = "download_status="
								+ DownloadStatus.NORMAL.id;
						String condition = "item_id='"
								+ libraryItem.getItemId() + "'";
						SyncDao.getInstance().updateItem(
								"tbl_purchased_item_info", updateQuery,
								condition);
						String localStoragePath = libraryItem
								.getLocalStoredURL();
						if (!TextUtils.isEmpty(localStoragePath)) {
							Utilities.deleteFiles(new File(localStoragePath));
						}
					} else if (libraryItem.getItemType() == ItemType.GROUP
							.getId()) {
						// For groups, every purchased record of the group is reset and the whole
						// group download directory is deleted.
						String updateQuery = "download_status="
								+ DownloadStatus.NORMAL.id;
						String condition = "group_id='"
								+ libraryItem.getGroupId() + "'";
						SyncDao.getInstance().updateItem(
								"tbl_purchased_item_info", updateQuery,
								condition);
						File groupDirectory = Utilities.FileUtils
								.getGroupDownloadPath(Redemption.getInstance(),
										libraryItem);
						Utilities.deleteFiles(groupDirectory);
					}
				}

				// Caches are rebuilt even when nothing was deleted, so they match the table after
				// any attempt.
				SamDownloadManager.getInstance().clearGroupCancelItem();
				SamDownloadManager.getInstance().initLibraryItemsMap();
				OfflineDownloader.getInstance().initItemDownloadStatus();
				// A group whose tracks were removed is then passed to removeEmptyGroup.
				if (libraryItem != null
						&& libraryItem.getItemType() == ItemType.GROUP.getId()) {
					SamDownloadManager.getInstance().removeEmptyGroup(
							libraryItem.getGroupId());
				}
			}

			@Override
			protected void onPostExecute() {
				// Only track deletions close the ringtone dialog. refresh_action goes out only for
				// users who are not subscribed; refresh_library always goes out.
				if (type == ItemType.ITEM) {
					Utilities.DialogUtils.closeRingtoneDialog(context);
				}
				if (!Redemption.getInstance().isSubscribed()) {
					AppBroadcastManager
					.getInstance()
					.sendBroadcast(
							"refresh_action");
				}
				AppBroadcastManager.getInstance().sendBroadcast(
						"refresh_library");
			}
		}.start();
	}

	/**
	 * Applies a batch of server transaction changes inside one database transaction. ADD replaces
	 * any row with the same trans_id and item_id; DELETE removes the item's rows that are not
	 * shown as purchased; other statuses and null entries are skipped. The helpers swallow their
	 * own errors, so one failed statement does not stop the batch.
	 */
	public boolean insertTransactionItemListToTable(
            List<TransactionItem> transactionItemList) {
		if (transactionItemList == null) {
			return false;
		}
		SQLiteDatabase database = null;
		try {
			database = mDatabaseHelper.getWritableDatabaseInternal();
			database.beginTransaction();
			for (TransactionItem transactionItem : transactionItemList) {
				if (transactionItem != null) {
					ContentValues values = transactionItem.getContentValues();
					if (values == null) {
						// Returning here skips setTransactionSuccessful, so the finally block ends
						// the transaction and every write from this call is rolled back.
						return false;
					}
					if ("ADD".equals(transactionItem
							.getUpdateStatus())) {
						deleteTransactionById(database, transactionItem);
						insertDataToTable(database, values,
								"transactions");

					} else if ("DELETE"
							.equals(transactionItem.getUpdateStatus())) {
						deleteTransaction(database, transactionItem);
					}
				}
			}
			database.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// inTransaction guards endTransaction in case getWritableDatabaseInternal or
			// beginTransaction threw before a transaction began.
			if (database != null && database.inTransaction()) {
				database.endTransaction();
			}
		}
		return false;
	}

	/**
	 * Returns the user's transactions, newest due_date first. Rows whose transaction_type gives no
	 * TransactionItem are skipped. Purchase and subscription rows each add their own fields.
	 */
	public List<TransactionItem> getTransactionItemListFromDB() {
		List<TransactionItem> transactionItems = new ArrayList<>();

		Cursor cursor = null;
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabaseInternal();
		try {
			cursor = db.rawQuery("select * from transactions WHERE user_id='"
					+ userId + "' ORDER BY due_date DESC", null);
			if (cursor == null) {
				return transactionItems;
			}

			while (cursor.moveToNext()) {
				TransactionItem item = TransactionItem
						.createInstance(TransactionType.from(cursor
								.getInt(cursor
										.getColumnIndex("transaction_type"))));

				if (item == null) {
					continue;
				}

				item.setItemId(cursor.getLong(cursor
						.getColumnIndex("item_id")));

				item.setItemGroupId(cursor.getLong(cursor
						.getColumnIndex("item_group_id")));
				item.setId(cursor
						.getLong(cursor
								.getColumnIndex("trans_id")));

				// Item name per language
				HashMap<String, String> nameJson = new HashMap<>();

				nameJson.put(
						"ar",
						cursor.getString(cursor
								.getColumnIndex("item_name_ar")));
				nameJson.put(
						"en",
						cursor.getString(cursor
								.getColumnIndex("item_name_en")));
				nameJson.put(
						"fr",
						cursor.getString(cursor
								.getColumnIndex("item_name_fr")));
				item.setItemName(nameJson);

				item.setItemImageUrl(cursor.getString(cursor
						.getColumnIndex("item_image_url")));
				item.setItemType(ItemType.getById(cursor.getInt(cursor
						.getColumnIndex("item_type"))));

				item.setMediaType(MediaType.from(cursor.getInt(cursor
						.getColumnIndex("media_type"))));

				item.setPrice(cursor.getString(cursor
						.getColumnIndex("price")));

				item.setCurrency(cursor.getString(cursor
						.getColumnIndex("currency")));

				item.setPaymentMethod(cursor.getString(cursor
						.getColumnIndex("fundedWith")));

				item.setRefundStatus(RefundStatus.from(cursor.getInt(cursor
						.getColumnIndex("refund_status"))));

				item.setRefundApproveDate(cursor.getLong(cursor
						.getColumnIndex("refund_approve_date")));

				// Reject reason per language
				HashMap<String, String> reasonJson = new HashMap<>();

				reasonJson.put(
						"ar",
						cursor.getString(cursor
								.getColumnIndex("reject_reason_ar")));
				reasonJson.put(
						"en",
						cursor.getString(cursor
								.getColumnIndex("reject_reason_en")));
				reasonJson.put(
						"fr",
						cursor.getString(cursor
								.getColumnIndex("reject_reason_fr")));
				item.setRejectReason(reasonJson);

				// Any nonzero show_as_purchased value means true.
				if (cursor.getInt(cursor
						.getColumnIndex("show_as_purchased")) != 0) {
					item.setShowAsPurchased(true);
				} else {
					item.setShowAsPurchased(false);
				}

				// Purchases add a due date and group names in ar, en and fr; subscriptions add
				// period, status, start and end dates and subscription type.
				if (item instanceof PurchaseTransaction) {
					PurchaseTransaction purchaseItem = (PurchaseTransaction) item;
					purchaseItem.setDueDate(cursor.getLong(cursor
							.getColumnIndex("due_date")));

					// Group name per language
					HashMap<String, String> groupJson = new HashMap<>();

					groupJson.put(
							"ar",
							cursor.getString(cursor
									.getColumnIndex("group_name_ar")));
					groupJson.put(
							"en",
							cursor.getString(cursor
									.getColumnIndex("group_name_en")));
					groupJson.put(
							"fr",
							cursor.getString(cursor
									.getColumnIndex("group_name_fr")));
					purchaseItem.setGroupName(groupJson);

				} else if (item instanceof SubscriptionTransaction) {
					SubscriptionTransaction subscription = (SubscriptionTransaction) item;
					subscription.setPeriodType(SubscriptionPeriodType
							.from(cursor.getInt(cursor
									.getColumnIndex("period_type"))));

					subscription
							.setPeriodMultiplier(cursor.getInt(cursor
									.getColumnIndex("period_multiplier")));

					subscription.setStatus(TransactionStatus.from(cursor
							.getInt(cursor
									.getColumnIndex("status"))));

					subscription
							.setStartDate(cursor.getLong(cursor
									.getColumnIndex("start_date")));

					subscription.setEndDate(cursor.getLong(cursor
							.getColumnIndex("end_date")));

					subscription.setSubscriptionType(SubscriptionType
							.from(cursor.getInt(cursor
									.getColumnIndex("sub_type"))));
				}
				transactionItems.add(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Utilities.IOUtils.closeSilently(cursor);
		}
		return transactionItems;
	}

	/**
	 * Removes every row of the item for the current user where show_as_purchased is 0, whatever
	 * its trans_id. Errors are swallowed and give false.
	 */
	private boolean deleteTransaction(SQLiteDatabase database,
                                      TransactionItem transactionItem) {
		try {
			long itemId = transactionItem.getItemId();
			database.delete("transactions",
					"user_id = '" + userId + "' AND item_id = " + itemId
							+ " AND show_as_purchased = 0", null);
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Matches on both trans_id and item_id. Called before each ADD insert, so a resent transaction
	 * replaces its old row instead of duplicating it.
	 */
	private boolean deleteTransactionById(SQLiteDatabase database,
                                          TransactionItem transactionItem) {
		try {
			database.delete("transactions",
					"user_id = '" + userId + "' AND trans_id = "
							+ transactionItem.getId() + " AND item_id = "
							+ transactionItem.getItemId(), null);
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Takes last_update_time from the user's row with the latest due_date. It returns 0 when the
	 * user has no transactions or the query fails.
	 */
	public long getLastTransactionUpdateTime() {
		long lastUpdateTime = 0L;
		Cursor cursor = null;
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabaseInternal();
		String query = "SELECT last_update_time FROM transactions WHERE user_id='"
				+ userId + "'"
				+ " ORDER BY due_date DESC LIMIT 1";
		try {
			cursor = db.rawQuery(query, null);
			if (cursor != null && cursor.moveToFirst()) {
				lastUpdateTime = cursor.getLong(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Utilities.IOUtils.closeSilently(cursor);
		}
		return lastUpdateTime;
	}

	/**
	 * Returns the new row id, or -1 when the insert fails or throws.
	 */
	private long insertDataToTable(SQLiteDatabase database,
                                   ContentValues values, String tableName) {
		long result = -1;
		try {
			result = database.insert(tableName, null, values);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Reads all plan rows stored for the current user. Only getSubscriptionInfo calls it, to
	 * attach the plans to the subscription record.
	 */
	private List<SubscriptionPlan> getSubscriptionPlans() {
		List<SubscriptionPlan> subscriptionPlans = new ArrayList<>();

		Cursor cursor = null;
		try {
			SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

			cursor = db.rawQuery("SELECT * FROM subscription_plan WHERE col_user_id='"
					+ userId + "'", null);

			if (cursor == null) {
				return subscriptionPlans;
			}

			while (cursor.moveToNext()) {
				SubscriptionPlan subscriptionPlan = new SubscriptionPlan();
				subscriptionPlan.id=cursor.getInt(cursor.getColumnIndex("col_id"));
				subscriptionPlan.periodType = SubscriptionPeriodType.from(cursor.getInt(cursor.getColumnIndex("col_period_type")));
				subscriptionPlan.currency=cursor.getString(cursor.getColumnIndex("col_currency"));
				subscriptionPlan.multiplier=cursor.getInt(cursor.getColumnIndex("col_multiplier"));
				subscriptionPlan.price=cursor.getString(cursor.getColumnIndex("col_price"));
				subscriptionPlans.add(subscriptionPlan);
			}
		} catch (Exception e) {
			SamLogger.error(TAG, "Exception", e);
		} finally {
			Utilities.IOUtils.closeSilently(cursor);
		}
		return subscriptionPlans;
	}

	/**
	 * Returns null when the user has no subscription row. With several rows, each pass replaces
	 * the object, so the last row wins; all rows share the plan list loaded once before the loop.
	 */
	public UserSubscriptionInfo getSubscriptionInfo() {
		UserSubscriptionInfo userSubscriptionInfo = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

			cursor = db.rawQuery("SELECT * FROM subscription_info WHERE col_user_id='"
					+ userId + "'", null);

			if (cursor == null) {
				return null;
			}
			List<SubscriptionPlan> subscriptionPlans = getSubscriptionPlans();

			while (cursor.moveToNext()) {
				userSubscriptionInfo = new UserSubscriptionInfo();
				userSubscriptionInfo.setActivePlan(cursor.getInt(cursor.getColumnIndex("col_active_plan")));
				userSubscriptionInfo.setFundedWith(cursor.getString(cursor.getColumnIndex("col_funded_with")));
				userSubscriptionInfo.setCanceled(cursor.getInt(cursor.getColumnIndex("col_funded_with")) == 1);
				userSubscriptionInfo.setStartDate(cursor.getLong(cursor.getColumnIndex("col_start_date")));
				userSubscriptionInfo.setEndDate(cursor.getLong(cursor.getColumnIndex("col_end_date")));
				userSubscriptionInfo.setRenewalPlan(cursor.getInt(cursor.getColumnIndex("col_renewal_plan")));
				userSubscriptionInfo.setPlans(subscriptionPlans);
			}
		} catch (Exception e) {
			SamLogger.error(TAG, "Exception", e);
		} finally {
			Utilities.IOUtils.closeSilently(cursor);
		}
		return userSubscriptionInfo;
	}

	/**
	 * Replaces all stored plans. The clear runs before the inserts, and a null list leaves the
	 * existing plans as they are.
	 */
	private void saveSubscriptionPlans(List<SubscriptionPlan> subscriptionPlans) {
		if (subscriptionPlans == null) {
			return;
		}
		deleteSubscriptionPlans();
		try {
			SQLiteDatabase sqlDB = mDatabaseHelper.getWritableDatabaseInternal();

			for (SubscriptionPlan subscriptionPlan:subscriptionPlans) {
				sqlDB.insert("subscription_plan", null, subscriptionPlan.getContentValues());
			}
		} catch (Exception e) {
			SamLogger.error(TAG, "Exception::addMyLibrary", e);
		}
	}
	/**
	 * Replace semantics: the subscription table is cleared, the new record inserted and its plans
	 * saved. A null argument leaves the stored data untouched.
	 */
	public void saveSubscriptionInfo(UserSubscriptionInfo userSubscriptionInfo) {
		if (userSubscriptionInfo == null) {
			return;
		}
		deleteSubscriptionInfo();
		try {
			SQLiteDatabase sqlDB = mDatabaseHelper.getWritableDatabaseInternal();

			sqlDB.insert("subscription_info", null, userSubscriptionInfo.getContentValues());
			saveSubscriptionPlans(userSubscriptionInfo.getPlans());

		} catch (Exception e) {
			SamLogger.error(TAG, "Exception::addMyLibrary", e);
		}
	}

	/**
	 * A null where clause removes every row in subscription_plan, for all users.
	 */
	private void deleteSubscriptionPlans() {
		try {
			SQLiteDatabase db = mDatabaseHelper.getWritableDatabaseInternal();
			db.delete("subscription_plan", null, null);
		} catch (Exception e) {
			SamLogger.error(TAG, "Exception", e);
		}
	}
	/**
	 * A null where clause removes every row in subscription_info, for all users.
	 */
	private void deleteSubscriptionInfo() {
		try {
			SQLiteDatabase db = mDatabaseHelper.getWritableDatabaseInternal();
			db.delete("subscription_info", null, null);
		} catch (Exception e) {
			SamLogger.error(TAG, "Exception", e);
		}
	}
}
