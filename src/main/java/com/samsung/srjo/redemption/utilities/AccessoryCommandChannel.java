/*
 * Turns text commands from a connected accessory into JSON replies and sends them back as local
 * broadcasts. readCommand matches the message against fixed command names: the associated-user
 * command returns the user profile, query commands carry an id after a question mark and return
 * items filtered by it, and library commands return whole-library lists. Item lists are read from
 * StoreDao and PlaylistDao, merged, serialized with Jackson, wrapped by writeResponse together
 * with the command they answer, and handed to AppBroadcastManager.sendAccessoryBroadcast.
 * writeCommand builds outgoing commands in the same envelope, tagged with a random UUID.
 */
package com.samsung.srjo.redemption.utilities;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.samsung.srjo.redemption.dao.PlaylistDao;
import com.samsung.srjo.redemption.dao.StoreDao;
import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.model.AccessoryCommand;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.UserProfile;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class AccessoryCommandChannel {
    private static final String TAG = "AccessoryCommandChannel";
    private static final String GET_ASSOCIATED_USER = "get_associated_user";
    private static final String GET_USER_LIBRARY_SONGS = "get_user_library_songs";
    private static final String GET_USER_LIBRARY_ALBUMS = "get_user_library_albums";
    private static final String GET_USER_LIBRARY_COMPOSER = "get_user_library_composer";
    private static final String GET_USER_LIBRARY = "get_user_library";
    private static final String GET_USER_LIBRARY_PLAYLIST = "get_user_library_playlist";
    private static final String QUERY = "query";
    /**
     * These constants end with a question mark, so a message matches them only when the question
     * mark that separates the id is present.
     */
    private static final String QUERY_SONGS_BY_PLAYLIST = "query_songs_by_playlist?";
    private static final String QUERY_SONGS_BY_ALBUM = "query_songs_by_album?";
    private static final String QUERY_SONGS_BY_ARTIST = "query_songs_by_artist?";
    private static final String QUERY_ALBUM_BY_ARTIST = "query_album_by_artist?";
    public static final String START = "start";
    public static final String USER_LOGOUT = "user_logout";

    /**
     * Each call gets a fresh random UUID as its id, even for identical command and params. Returns
     * the JSON text, or an empty string if Jackson fails, so callers should treat an empty result
     * as failure.
     */
    public static String writeCommand(String command, String params) {
        AccessoryCommand accessoryCommand = new AccessoryCommand(UUID.randomUUID().toString(), command, params);
        // Create new object mapper instance
        ObjectMapper mapper = new ObjectMapper();

        try {
            return mapper.writeValueAsString(accessoryCommand);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Wraps an already-serialized payload with the command it answers; on error it returns an
     * empty string, which readCommand still broadcasts.
     */
    private static String writeResponse(String message, String command) {
        AccessoryCommand accessoryCommand = new AccessoryCommand(message, command);
        // Create new object mapper instance
        ObjectMapper mapper = new ObjectMapper();

        try {
            return mapper.writeValueAsString(accessoryCommand);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";

    }

    /**
     * The checks are independent ifs, not else-ifs, so every matching branch runs. The user
     * command needs an exact case-insensitive match, while the query and library branches begin
     * with case-sensitive contains tests. Null or empty messages are ignored.
     */
    public static void readCommand(Context context, String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        if (msg.equalsIgnoreCase(GET_ASSOCIATED_USER)) {
            UserProfile userProfile = UserProfile.getUserInfo();
            ObjectMapper mapper = new ObjectMapper();
            try {
                // The same millisecond timestamp builds the encrypted user name and is stored on
                // the profile, so the receiver gets the value the name was built from.
                String timestamp = String.valueOf(System.currentTimeMillis());
                String userName = Utilities.SecurityUtils.buildEncryptedEmail(context, timestamp);
                userProfile.setTimestamp(timestamp);
                userProfile.setUserName(userName);
                // Lets Jackson write the profile even if it exposes no serializable properties,
                // instead of throwing; this applies only to this mapper.
                mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
                String message = AccessoryCommandChannel.writeResponse(mapper.writeValueAsString(userProfile), msg);
                AppBroadcastManager.getInstance().sendAccessoryBroadcast(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (msg.contains(QUERY)) {
            // Example: query_songs_by_album?param_id=42 splits into query_songs_by_album and
            // param_id=42, giving the id 42. Without a question mark the id stays null and nothing
            // is sent. Only the part after the first question mark is used.
            String[] queries = msg.split("\\?");
            String queryId = null;
            if (queries.length > 1) {
                queryId = queries[1].replace("param_id=", "");
            }
            List<BaseItem> songs = null;
            if (queryId != null) {
                if (msg.contains(QUERY_ALBUM_BY_ARTIST)) {
                    // Store albums and downloaded playlist group items go into a HashSet, so items
                    // that compare equal appear once, but the result order is not the DAO order.
                    Set<BaseItem> artistAlbumsSet = new HashSet<>();
                    List<BaseItem> baseItems = StoreDao.getInstance().getLibraryItems("item_type=? AND store_type=? AND composer_id=?", new String[]{String.valueOf(ItemType.GROUP.id), String.valueOf(StoreType.MUSIC.id), queryId}, ItemType.COMPOSER, StoreType.MUSIC);
                    artistAlbumsSet.addAll(baseItems);
                    // The DAO list is emptied once copied, and the second list becomes the
                    // container for the merged result, so both DAO methods must return mutable
                    // lists.
                    baseItems.clear();

                    baseItems = PlaylistDao.getInstance().getGroupPlaylistItemAsBaseItems("playlist_id=? AND download_status=? AND composer_id=?", new String[]{"00000000-0000-0000-0000-000000000000", String.valueOf(DownloadStatus.DOWNLOADED.id), queryId});
                    artistAlbumsSet.addAll(baseItems);
                    baseItems.clear();

                    if (!artistAlbumsSet.isEmpty()) {
                        baseItems.addAll(artistAlbumsSet);
                    }
                    songs = baseItems;
                }
                if (msg.contains(QUERY_SONGS_BY_ARTIST)) {
                    Set<BaseItem> songsSet = new HashSet<>();
                    List<BaseItem> baseItems = StoreDao.getInstance().getLibraryItems("item_type=? AND store_type=? AND download_status=? AND composer_id=?", new String[]{String.valueOf(ItemType.ITEM.id), String.valueOf(StoreType.MUSIC.id), String.valueOf(DownloadStatus.DOWNLOADED.getId()), queryId}, ItemType.GROUP, StoreType.MUSIC);
                    songsSet.addAll(baseItems);
                    baseItems.clear();

                    baseItems = PlaylistDao.getInstance().getPlaylistItemAsBaseItems("playlist_id=? AND download_status=? AND composer_id=?", new String[]{"00000000-0000-0000-0000-000000000000", String.valueOf(DownloadStatus.DOWNLOADED.id), queryId});
                    songsSet.addAll(baseItems);
                    baseItems.clear();

                    if (!songsSet.isEmpty()) {
                        baseItems.addAll(songsSet);
                    }
                    songs = baseItems;
                }
                // Same merge as the artist case, but songs are matched by group id.
                if (msg.contains(QUERY_SONGS_BY_ALBUM)) {
                    Set<BaseItem> songsSet = new HashSet<>();
                    List<BaseItem> baseItems = StoreDao.getInstance().getLibraryItems("item_type=? AND store_type=? AND download_status=? AND group_id=?", new String[]{String.valueOf(ItemType.ITEM.id), String.valueOf(StoreType.MUSIC.id), String.valueOf(DownloadStatus.DOWNLOADED.getId()), queryId}, ItemType.GROUP, StoreType.MUSIC);
                    songsSet.addAll(baseItems);
                    baseItems.clear();

                    baseItems = PlaylistDao.getInstance().getPlaylistItemAsBaseItems("playlist_id=? AND download_status=? AND group_id=?", new String[]{"00000000-0000-0000-0000-000000000000", String.valueOf(DownloadStatus.DOWNLOADED.id), queryId});
                    songsSet.addAll(baseItems);
                    baseItems.clear();
                    if (!songsSet.isEmpty()) {
                        baseItems.addAll(songsSet);
                    }
                    songs = baseItems;
                }
                // One playlist query with no download-status filter and no merge.
                if (msg.contains(QUERY_SONGS_BY_PLAYLIST)) {
                    songs = PlaylistDao.getInstance().getPlaylistItemAsBaseItems("playlist_id=?", new String[]{queryId});
                }
                // songs stays null when the message has an id but names none of the four query
                // commands, and then nothing is sent. If several query names appear, the last
                // matching branch wins.
                if (songs != null) {
                    ObjectMapper mapper = new ObjectMapper();
                    try {
                        String song = writeResponse(mapper.writeValueAsString(songs), msg);
                        AppBroadcastManager.getInstance().sendAccessoryBroadcast(song);
                    } catch (Exception e) {
                        SamLogger.error(TAG, e.getMessage(), e);
                    }
                }
            }
        }
        // The prefix uses contains but each command uses equalsIgnoreCase, so a message holding
        // the prefix yet equal to none of the four names leaves arrayList null; Jackson writes it
        // as null and the reply is still broadcast.
        List<BaseItem> arrayList = null;
        if (msg.contains(GET_USER_LIBRARY)) {
            if (msg.equalsIgnoreCase(GET_USER_LIBRARY_SONGS)) {
                arrayList = StoreDao.getInstance().getLibraryItems("item_type=? AND store_type=? AND download_status=?", new String[]{String.valueOf(ItemType.ITEM.id), String.valueOf(StoreType.MUSIC.id), String.valueOf(DownloadStatus.DOWNLOADED.getId())}, ItemType.GROUP, StoreType.MUSIC);
                // Songs are concatenated without a set, so an item in both sources may appear
                // twice.
                arrayList.addAll(PlaylistDao.getInstance().getPlaylistItemAsBaseItems("playlist_id=? AND download_status=?", new String[]{"00000000-0000-0000-0000-000000000000", String.valueOf(DownloadStatus.DOWNLOADED.id)}));
            }
            if (msg.equalsIgnoreCase(GET_USER_LIBRARY_ALBUMS)) {
                Set<BaseItem> artistAlbumsSet = new HashSet<>();
                arrayList = StoreDao.getInstance().getLibraryItems("item_type=? AND store_type=?", new String[]{String.valueOf(ItemType.GROUP.id), String.valueOf(StoreType.MUSIC.id)}, ItemType.COMPOSER, StoreType.MUSIC);
                artistAlbumsSet.addAll(arrayList);
                arrayList.clear();
                List<BaseItem> baseItems = PlaylistDao.getInstance().getPlaylistGroupItems("playlist_id=? AND download_status=?", new String[]{"00000000-0000-0000-0000-000000000000", String.valueOf(DownloadStatus.DOWNLOADED.id)});
                artistAlbumsSet.addAll(baseItems);
                baseItems.clear();
                if (!artistAlbumsSet.isEmpty()) {
                    arrayList.addAll(artistAlbumsSet);
                }
            }
            if (msg.equalsIgnoreCase(GET_USER_LIBRARY_COMPOSER)) {
                Set<BaseItem> artistAlbumsSet = new HashSet<>();
                arrayList = StoreDao.getInstance().getLibraryComposerBaseItems(StoreType.MUSIC, null);
                artistAlbumsSet.addAll(arrayList);
                arrayList.clear();
                List<BaseItem> baseItems = PlaylistDao.getInstance().getPlaylistComposerItems("playlist_id=? AND download_status=?", new String[]{"00000000-0000-0000-0000-000000000000", String.valueOf(DownloadStatus.DOWNLOADED.id)});
                artistAlbumsSet.addAll(baseItems);
                baseItems.clear();

                if (!artistAlbumsSet.isEmpty()) {
                    arrayList.addAll(artistAlbumsSet);
                }
            }
            if (msg.equalsIgnoreCase(GET_USER_LIBRARY_PLAYLIST)) {
                arrayList = PlaylistDao.getInstance().getPlaylistAsBaseItem("type=?", new String[]{String.valueOf(0)}, true);
                List<BaseItem> baseItems = PlaylistDao.getInstance().getPlaylistAsBaseItem("type=?", new String[]{String.valueOf(2)}, true);
                // Type 2 playlists are inserted at index 0, ahead of the type 0 playlists.
                arrayList.addAll(0, baseItems);
            }
            ObjectMapper mapper = new ObjectMapper();
            try {
                String library = writeResponse(mapper.writeValueAsString(arrayList), msg);
                AppBroadcastManager.getInstance().sendAccessoryBroadcast(library);
            } catch (Exception e) {
                SamLogger.error(TAG, e.getMessage(), e);
            }
        }
    }
}
