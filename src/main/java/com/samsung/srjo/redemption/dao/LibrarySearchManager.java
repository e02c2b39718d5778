/*
 * Builds the library search results, which are shown as grouped sections. Each get method runs one
 * or more local database queries for the keyword and merges the rows into a HashSet, so repeats
 * across sources collapse. It then trims the result to resultCount and wraps it in an ItemsGroup
 * with a fixed media type, item type, layout, resource-based id and an English and Arabic title.
 * Several methods query a first source and fall back to the next one only while fewer than
 * resultCount items have been gathered. searchInLibrabry calls the section methods in a fixed
 * order through the shared singleton and packs the sections into a GroupsCategory.
 */
package com.samsung.srjo.redemption.dao;

import android.content.Context;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.LayoutMode;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.enums.UpdateStatus;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.GroupsCategory;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.utilities.RedDataBaseUtils;
import com.samsung.srjo.redemption.utilities.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class LibrarySearchManager {

    /**
     * Lazily created singleton; only getInstance assigns it, and it does so under the class lock.
     */
    private static LibrarySearchManager instance = null;
    /**
     * Shared by every caller through the static field. It is built by initDbHelper from the object
     * returned by Redemption.getInstance(), not from any Context passed to the search methods.
     */
    private static DatabaseHelper mDatabaseHelper;

    /**
     * Keys of the title maps; each section title is looked up once in each of these two locales.
     */
    private static final String LOCALE_EN = "en";
    private static final String LOCALE_AR = "ar";

    private LibrarySearchManager(){
        initDbHelper();
    }

    /**
     * Synchronized so two threads cannot both see null and build two managers. initDbHelper runs
     * again on every call, so a helper that is still null gets created here even when the instance
     * already exists.
     */
    public static synchronized LibrarySearchManager getInstance() {
        if (null == instance) {
            instance = new LibrarySearchManager();
        }
        initDbHelper();
        return instance;
    }

    /**
     * Creates the helper only when the static field is null; later calls keep the existing helper.
     */
    protected static void initDbHelper() {
        if(mDatabaseHelper == null) mDatabaseHelper = new DatabaseHelper(Redemption.getInstance());
    }

    /**
     * Songs section, tried in the order playlist items, purchased audio, then downloaded music
     * library items. Each fallback runs only while the set holds fewer than resultCount items, and
     * every source adds all of its matches, so the set can exceed resultCount before trimming.
     * Example with resultCount 10: 4 playlist matches trigger the purchased query; if that brings
     * the set to 12, the library query is skipped, 10 items are kept and the count reports 12.
     */
    public ItemsGroup getSongs(Context context,String keyword,int resultCount){
        ItemsGroup itemsGrp = new ItemsGroup(MediaType.AUDIO);

        itemsGrp.setItemTypeEnum(ItemType.ITEM);
        itemsGrp.setLayoutModeEnum(LayoutMode.LIST);

        // newKeyword is the pattern text placed between the % wildcards, while the raw keyword
        // goes to buildSqlReplace to form the left side of each like.
        String newKeyword = RedDataBaseUtils.escapeAndSplit(keyword);

        HashSet<BaseItem> itemsHashSet = new HashSet<>();
        String wherePlaylistItems = RedDataBaseUtils.buildSqlReplace(keyword,"(item_name || ' ' || composer_name || ' ' || item_name)");
        // Rows whose playlist_id equals this fixed value are left out of the playlist source.
        wherePlaylistItems = wherePlaylistItems + " like '%"+newKeyword+"%'"+" AND playlist_id <> '" + "11111111-1111-1111-1111-111111111111'";
        itemsHashSet.addAll(PlaylistDao.getInstance().getPlaylistItemAsBaseItems(wherePlaylistItems, null));

        //Purchased Item
        if (itemsHashSet.size() < resultCount) {
            String wherePurchased = RedDataBaseUtils.buildSqlReplace(keyword,"(item_name || ' ' || composer_name || ' ' || item_name)");
            wherePurchased = wherePurchased + " like '%"+newKeyword+"%'"+ "";

            itemsHashSet.addAll(PurchasedDao.getInstance().getPurchasedItems(wherePurchased, null,MediaType.AUDIO,0,0));

            //Library Items MUSIC Songs
            if (itemsHashSet.size() < resultCount) {
                String whereItems = RedDataBaseUtils.buildSqlReplace(keyword,"(item_name || ' ' || composer_name|| ' ' || item_name)");
                whereItems = whereItems + " like '%"+newKeyword+"%'"+" AND item_type=? AND store_type=? AND download_status=?";
                // Restricted to single items from the music store whose download status is
                // DOWNLOADED; the three values bind to the ? placeholders in that order.
                itemsHashSet.addAll(StoreDao.getInstance().getLibraryItems(whereItems,new String[] {String.valueOf(ItemType.ITEM.id),String.valueOf(StoreType.MUSIC.id),String.valueOf(DownloadStatus.DOWNLOADED.getId())}, ItemType.GROUP,StoreType.MUSIC));
            }
        }

        // HashSet iteration order is not defined, so which matches land in the first resultCount
        // positions can differ between runs. A negative resultCount makes subList throw.
        List<BaseItem> mainList = new ArrayList<>(itemsHashSet);
        mainList = mainList.subList(0, Math.min(mainList.size(),resultCount));
        itemsGrp.setItems(mainList);
        // Count and stream size use the whole merged set, not the trimmed list, so a caller can
        // tell that more matches exist than are shown.
        itemsGrp.setItemsCount(itemsHashSet.size());
        itemsGrp.setStreamSize(itemsHashSet.size());
        itemsGrp.setId(context.getString(R.string.library_search_song_id));

        // The same resource string is fetched under each locale and keyed by locale code.
        HashMap<String, String> titile = new HashMap<>();
        titile.put(LOCALE_EN,Utilities.getLocalizedResourceString(context,LOCALE_EN,R.string.song_title));
        titile.put(LOCALE_AR,Utilities.getLocalizedResourceString(context,LOCALE_AR,R.string.song_title));
        itemsGrp.setTitle(titile);

        return itemsGrp;
    }

    /**
     * Artists section: composers found in the music library come first, and followed composers
     * whose names match are added only while the set is below resultCount. A library composer and
     * a followed one collapse only if BaseItem equality treats them as the same.
     */
    public ItemsGroup getArtists(Context context,String keyword,int resultCount){
        ItemsGroup itemsGrp = new ItemsGroup(MediaType.AUDIO);

        itemsGrp.setItemTypeEnum(ItemType.COMPOSER);
        itemsGrp.setLayoutModeEnum(LayoutMode.HORIZONTAL_CARD);

        HashSet<BaseItem> itemsHashSet = new HashSet<>();
        itemsHashSet.addAll(StoreDao.getInstance().getLibraryComposerBaseItems(StoreType.MUSIC,keyword));

        if(itemsHashSet.size()<resultCount){
            //Search in Follow
            List<String> followIds = FollowDao.getInstance().getFollowIdsByName(ItemType.COMPOSER,keyword);
            itemsHashSet.addAll(FollowDao.getInstance().getFollowLists(ItemType.COMPOSER,followIds));
        }

        List<BaseItem> mainList = new ArrayList<>(itemsHashSet);
        mainList = mainList.subList(0,Math.min(mainList.size(),resultCount));
        itemsGrp.setItems(mainList);
        itemsGrp.setItemsCount(itemsHashSet.size());
        itemsGrp.setStreamSize(itemsHashSet.size());
        itemsGrp.setId(context.getString(R.string.library_search_artist_id));

        HashMap<String, String> title = new HashMap<>();
        title.put(LOCALE_EN,Utilities.getLocalizedResourceString(context,LOCALE_EN,R.string.artists_title));
        title.put(LOCALE_AR,Utilities.getLocalizedResourceString(context,LOCALE_AR,R.string.artists_title));
        itemsGrp.setTitle(title);

        return itemsGrp;
    }

    /**
     * Albums section: music library groups matching on group_name come first, then purchased audio
     * groups are added as a fallback while the set is below resultCount.
     */
    public ItemsGroup getAlbums(Context context,String keyword,int resultCount){
        ItemsGroup itemsGrp = new ItemsGroup(MediaType.AUDIO);

        itemsGrp.setItemTypeEnum(ItemType.GROUP);
        itemsGrp.setLayoutModeEnum(LayoutMode.HORIZONTAL_CARD);

        String newKeyword = RedDataBaseUtils.escapeAndSplit(keyword);
        HashSet<BaseItem> itemsHashSet = new HashSet<>();
        String whereLibrary = RedDataBaseUtils.buildSqlReplace(keyword,"group_name");

        String groupJoinSelection = whereLibrary + " like '%"+newKeyword+"%' AND item_type=? AND store_type=?";
        itemsHashSet.addAll(StoreDao.getInstance().getLibraryItems(groupJoinSelection,new String[] {String.valueOf(ItemType.GROUP.id),String.valueOf(StoreType.MUSIC.id)}, ItemType.COMPOSER,StoreType.MUSIC));

        //Search in Purchased Group Items
        if (itemsHashSet.size() < resultCount) {
            String whereGroup = RedDataBaseUtils.buildSqlReplace(keyword,"group_name");
            // The purchased fallback keeps groups that are not DOWNLOADED, have update status ADD,
            // are audio and have group_deleted equal to 0; the values bind to the placeholders in
            // that order.
            whereGroup = whereGroup+" like '%"+newKeyword+"%' AND download_status<>? AND update_status=? AND media_type=? AND group_deleted=?";
            itemsHashSet.addAll(PurchasedDao.getInstance().getPurchasedGroupItems(whereGroup, new String[] {String.valueOf(DownloadStatus.DOWNLOADED.id),String.valueOf(UpdateStatus.ADD.id),String.valueOf(MediaType.AUDIO.id),"0"}));
        }

        List<BaseItem> mainList = new ArrayList<>(itemsHashSet);
        mainList = mainList.subList(0,Math.min(mainList.size(),resultCount));
        itemsGrp.setItems(mainList);
        itemsGrp.setItemsCount(itemsHashSet.size());
        itemsGrp.setStreamSize(itemsHashSet.size());
        itemsGrp.setId(context.getString(R.string.library_search_album_id));

        HashMap<String, String> title = new HashMap<>();
        title.put(LOCALE_EN,Utilities.getLocalizedResourceString(context,LOCALE_EN,R.string.albums_title));
        title.put(LOCALE_AR,Utilities.getLocalizedResourceString(context,LOCALE_AR,R.string.albums_title));
        itemsGrp.setTitle(title);

        return itemsGrp;
    }

    /**
     * Curators section, built only from followed curators whose names match. There is no second
     * source, so the set is trimmed straight away.
     */
    public ItemsGroup getCurators(Context context,String keyword,int resultCount){

        ItemsGroup itemsGrp = new ItemsGroup(MediaType.AUDIO);

        itemsGrp.setItemTypeEnum(ItemType.CURATOR);
        itemsGrp.setLayoutModeEnum(LayoutMode.HORIZONTAL_CARD);

        HashSet<BaseItem> itemsHashSet = new HashSet<>();
        List<String> curatorFollowIds = FollowDao.getInstance().getFollowIdsByName(ItemType.CURATOR,keyword);
        itemsHashSet.addAll(FollowDao.getInstance().getFollowLists(ItemType.CURATOR,curatorFollowIds));

        List<BaseItem> mainList = new ArrayList<>(itemsHashSet);
        mainList = mainList.subList(0, Math.min(mainList.size(),resultCount));
        itemsGrp.setItems(mainList);
        itemsGrp.setItemsCount(itemsHashSet.size());
        itemsGrp.setStreamSize(itemsHashSet.size());
        itemsGrp.setId(context.getString(R.string.library_search_curator_id));

        HashMap<String, String> title = new HashMap<>();
        title.put(LOCALE_EN,Utilities.getLocalizedResourceString(context,LOCALE_EN,R.string.curators_title));
        title.put(LOCALE_AR,Utilities.getLocalizedResourceString(context,LOCALE_AR,R.string.curators_title));
        itemsGrp.setTitle(title);

        return itemsGrp;
    }

    /**
     * Playlists section: followed playlists come first, then stored playlists are added as a
     * fallback while the set is below resultCount.
     */
    public ItemsGroup getPlaylists(Context context,String keyword,int resultCount){
        ItemsGroup itemsGrp = new ItemsGroup(MediaType.AUDIO);

        itemsGrp.setItemTypeEnum(ItemType.PLAYLIST);
        itemsGrp.setLayoutModeEnum(LayoutMode.HORIZONTAL_CARD);

        HashSet<BaseItem> itemsHashSet = new HashSet<>();

        //Follow Playlist
        String newKeyword = RedDataBaseUtils.escapeAndSplit(keyword);

        List<String> followPlaylistId = FollowDao.getInstance().getFollowIdsByName(ItemType.PLAYLIST,keyword);
        itemsHashSet.addAll(FollowDao.getInstance().getFollowLists(ItemType.PLAYLIST,followPlaylistId));

        //Stored Playlists
        if (itemsHashSet.size() < resultCount) {
            String wherePlaylist = RedDataBaseUtils.buildSqlReplace(keyword,"name");
            wherePlaylist = wherePlaylist + " like '%"+newKeyword+"%' AND update_status=? AND type=?";
            // Binds update status ADD and type 0 to the two placeholders; the final true is passed
            // through to getPlaylistAsBaseItem.
            itemsHashSet.addAll(PlaylistDao.getInstance().getPlaylistAsBaseItem(wherePlaylist, new String[] {String.valueOf(UpdateStatus.ADD.id),String.valueOf(0)},true));
        }

        List<BaseItem> mainList = new ArrayList<BaseItem>(itemsHashSet);
        mainList = mainList.subList(0, Math.min(mainList.size(),resultCount));

        // The id comes from library_playlist_created rather than from a library_search_* resource
        // as in the other sections.
        itemsGrp.setId(context.getString(R.string.library_playlist_created));
        itemsGrp.setItems(mainList);
        itemsGrp.setItemsCount(itemsHashSet.size());
        itemsGrp.setStreamSize(itemsHashSet.size());

        HashMap<String, String> title = new HashMap<>();
        title.put(LOCALE_EN,Utilities.getLocalizedResourceString(context,LOCALE_EN,R.string.playlists_title));
        title.put(LOCALE_AR,Utilities.getLocalizedResourceString(context,LOCALE_AR,R.string.playlists_title));
        itemsGrp.setTitle(title);

        return itemsGrp;

    }

    /**
     * Magazines section from a single source: magazine store groups whose group name or item name
     * matches.
     */
    public ItemsGroup getMagazines(Context context,String keyword,int resultCount){
        ItemsGroup itemsGrp = new ItemsGroup(MediaType.MAGAZINE);

        itemsGrp.setItemTypeEnum(ItemType.GROUP);
        itemsGrp.setLayoutModeEnum(LayoutMode.HORIZONTAL_CARD);
        String newKeyword = RedDataBaseUtils.escapeAndSplit(keyword);

        HashSet<BaseItem> itemsHashSet = new HashSet<>();
        // The two like tests are wrapped in parentheses so the AND filters added next apply to
        // both. Without them, SQL precedence would bind the AND filters only to the item_name
        // test.
        String whereLibraryMag = "(" + RedDataBaseUtils.buildSqlReplace(keyword,"group_name") + " like '%"+newKeyword+"%'" + " OR " + RedDataBaseUtils.buildSqlReplace(keyword,"item_name")+ " like '%"+newKeyword+"%')";
        whereLibraryMag += " AND item_type=? AND store_type=?";

        String groupJoinSelectionMag = whereLibraryMag;
        itemsHashSet.addAll(StoreDao.getInstance().getLibraryItems(groupJoinSelectionMag,new String[] {String.valueOf(ItemType.GROUP.id),String.valueOf(StoreType.MAGAZINE.id)}, ItemType.COMPOSER,StoreType.MAGAZINE));

        List<BaseItem> mainList = new ArrayList<>(itemsHashSet);
        mainList = mainList.subList(0, Math.min(mainList.size(),resultCount));
        itemsGrp.setItems(mainList);
        itemsGrp.setItemsCount(itemsHashSet.size());
        itemsGrp.setStreamSize(itemsHashSet.size());
        itemsGrp.setId(context.getString(R.string.library_search_magazine_id));

        HashMap<String, String> title = new HashMap<>();
        title.put(LOCALE_EN,Utilities.getLocalizedResourceString(context,LOCALE_EN,R.string.magazines_title));
        title.put(LOCALE_AR,Utilities.getLocalizedResourceString(context,LOCALE_AR,R.string.magazines_title));
        itemsGrp.setTitle(title);

        return itemsGrp;
    }

    /**
     * Issues section: the same group-name-or-item-name test as magazines, but for single items of
     * the magazine store, from a single source.
     */
    public ItemsGroup getIssues(Context context,String keyword,int resultCount){
        ItemsGroup itemsGrp = new ItemsGroup(MediaType.MAGAZINE);

        itemsGrp.setItemTypeEnum(ItemType.ITEM);
        itemsGrp.setLayoutModeEnum(LayoutMode.HORIZONTAL_CARD);
        String newKeyword = RedDataBaseUtils.escapeAndSplit(keyword);

        HashSet<BaseItem> itemsHashSet = new HashSet<>();
        itemsHashSet.addAll(StoreDao.getInstance().getLibraryItems("("+ RedDataBaseUtils.buildSqlReplace(keyword,"group_name") + " like '%"+newKeyword+"%' OR "+RedDataBaseUtils.buildSqlReplace(keyword,"item_name")+" like '%"+newKeyword+"%') AND item_type=? AND store_type=?",new String[] {String.valueOf(ItemType.ITEM.id),String.valueOf(StoreType.MAGAZINE.id)}, ItemType.GROUP,StoreType.MAGAZINE));

        List<BaseItem> mainList = new ArrayList<>(itemsHashSet);
        mainList = mainList.subList(0, Math.min(mainList.size(),resultCount));
        itemsGrp.setItems(mainList);
        itemsGrp.setItemsCount(itemsHashSet.size());
        itemsGrp.setStreamSize(itemsHashSet.size());
        itemsGrp.setId(context.getString(R.string.library_search_issue_id));

        HashMap<String, String> title = new HashMap<>();
        title.put(LOCALE_EN,Utilities.getLocalizedResourceString(context,LOCALE_EN,R.string.issues_title));
        title.put(LOCALE_AR,Utilities.getLocalizedResourceString(context,LOCALE_AR,R.string.issues_title));
        itemsGrp.setTitle(title);

        return itemsGrp;
    }

    public ItemsGroup getRingtones(Context context,String keyword,int resultCount){
        ItemsGroup itemsGrp = new ItemsGroup(MediaType.RINGTONE);

        itemsGrp.setItemTypeEnum(ItemType.ITEM);
        itemsGrp.setLayoutModeEnum(LayoutMode.HORIZONTAL_CARD);
        String newKeyword = RedDataBaseUtils.escapeAndSplit(keyword);

        HashSet<BaseItem> itemsHashSet = new HashSet<>();
        // On a fresh, empty set this test reduces to resultCount > 0. With resultCount 0 the query
        // is skipped and an empty section is returned.
        if (itemsHashSet.size() < resultCount) {
            String selection = RedDataBaseUtils.buildSqlReplace(keyword,"item_name")+ " like '%" + newKeyword + "%'" + " AND item_type=? AND store_type=?";
            itemsHashSet.addAll(StoreDao.getInstance().getLibraryItems(selection,new String[] {String.valueOf(ItemType.ITEM.id),String.valueOf(StoreType.RINGTONE.id)}, ItemType.GROUP, StoreType.RINGTONE));
        }

        List<BaseItem> mainList = new ArrayList<>(itemsHashSet);
        mainList = mainList.subList(0, Math.min(mainList.size(),resultCount));
        itemsGrp.setItems(mainList);
        itemsGrp.setItemsCount(itemsHashSet.size());
        itemsGrp.setStreamSize(itemsHashSet.size());
        itemsGrp.setId(context.getString(R.string.library_search_ringtone_id));

        HashMap<String, String> title = new HashMap<>();
        title.put(LOCALE_EN,Utilities.getLocalizedResourceString(context,LOCALE_EN,R.string.ringtones_title));
        title.put(LOCALE_AR,Utilities.getLocalizedResourceString(context,LOCALE_AR,R.string.ringtones_title));
        itemsGrp.setTitle(title);

        return itemsGrp;
    }

    /**
     * Builds the full library search result. Playlists and curators are included only for a
     * subscribed user, so the category holds 7 sections when subscribed and 5 otherwise, in the
     * order added here. Each section runs its own queries, and no results are shared between them.
     */
    public GroupsCategory searchInLibrabry(Context context,String keyword,int resultCount){
        GroupsCategory groupCategory = new GroupsCategory();
        ArrayList<ItemsGroup> groupList = new ArrayList<>();

        if(Redemption.getInstance().isSubscribed()){
            groupList.add(LibrarySearchManager.getInstance().getPlaylists(context,keyword,resultCount));
            groupList.add(LibrarySearchManager.getInstance().getCurators(context,keyword,resultCount));
        }
        groupList.add(LibrarySearchManager.getInstance().getArtists(context,keyword,resultCount));
        groupList.add(LibrarySearchManager.getInstance().getAlbums(context,keyword,resultCount));
        groupList.add(LibrarySearchManager.getInstance().getSongs(context,keyword,resultCount));
        groupList.add(LibrarySearchManager.getInstance().getRingtones(context,keyword,resultCount));
        groupList.add(LibrarySearchManager.getInstance().getIssues(context,keyword,resultCount));

        groupCategory.setGroupList(groupList);
        // The category's items count is the number of sections, not the number of matched items.
        groupCategory.setItemsCount(groupList.size());
        return groupCategory;
    }
}
