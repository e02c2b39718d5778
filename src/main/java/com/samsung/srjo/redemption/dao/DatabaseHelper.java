/*
 * Defines the schema of the local SQLite database, migrates older copies of it, and hands out one
 * shared writable connection. SQLiteOpenHelper decides which callback runs. On a database with no
 * stored version, onCreate builds every table. On a lower stored version, onUpgrade enters a
 * fall-through switch at the stored number and runs each later step. fieldExistsInTable lets those
 * steps add a column only when it is missing. getData runs a raw query through the cached
 * connection from getWritableDatabaseInternal and reports the outcome as a pair of cursors.
 */
package com.samsung.srjo.redemption.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.samsung.srjo.redemption.utilities.SamLogger;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

/**
 * SQLiteOpenHelper subclass. The table definitions in onCreate and the recreate statements in
 * onUpgrade repeat the same SQL text. A column change made in only one of them makes fresh
 * installs and upgraded databases differ.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * The file name the helper opens in the app's database directory. Changing it makes the helper
     * open a different, empty file, which then goes through onCreate.
     */
    private static final String DATABASE_NAME = "nova.db";
    /**
     * Static, so every DatabaseHelper instance shares one connection, whatever Context it was
     * built with. The field is only ever set from null to the first database opened.
     */
    private static SQLiteDatabase writableDatabaseInstance;


    /**
     * The helper stores this number in the database file. A file holding a lower number triggers
     * onUpgrade with that number as oldVersion, so each raised value needs matching steps in the
     * switch.
     */
    private static final int DATABASE_VERSION = 135;


    /**
     * Constructing the helper opens nothing. The file is opened, and created or upgraded, on the
     * first getWritableDatabase call.
     */
    public DatabaseHelper(Context context) {
        // A null cursor factory makes rawQuery return the platform's default cursor type.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Lazily opens the database once and then returns the cached object on every later call from
     * any instance.
     */
    public SQLiteDatabase getWritableDatabaseInternal() {
        if (writableDatabaseInstance == null) {
            // The superclass call is where onCreate or onUpgrade actually runs, so the first call
            // can be slow. It also throws if an upgrade step throws, and in that case the field
            // stays null.
            writableDatabaseInstance = super.getWritableDatabase();
        }

        return writableDatabaseInstance;
    }

    /**
     * Called by SQLiteOpenHelper inside its own transaction, only when the file has no stored
     * version. After this returns, the helper records DATABASE_VERSION.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // One try block covers every statement. The first CREATE that throws skips all later
        // tables and indexes in this method.
        try {


            // The composer rows carry their own autoincrement key, _composer_id, separate from the
            // id column.
            db.execSQL("CREATE TABLE tbl_composer_info"
                    + "(_composer_id INTEGER PRIMARY KEY AUTOINCREMENT "
                    + ",id INTEGER" + ",name TEXT" + ",cover_photo TEXT"
                    + ",is_various INTEGER" + ",image TEXT" + ");");

            // AUTOINCREMENT makes SQLite hand out ever-increasing _id values that are not reused
            // after deletes. tbl_queue and tbl_playlist_item_info repeat most of these item
            // columns.
            db.execSQL("CREATE TABLE tbl_my_library_info"
                    + "(_id INTEGER PRIMARY KEY AUTOINCREMENT "
                    + ",user_id TEXT" + ",composer_name TEXT" + ",group_id TEXT"
                    + ",group_name TEXT" + ",group_image TEXT"
                    + ",store_item_id TEXT" + ",item_id TEXT"
                    + ",item_name TEXT" + ",encryption_iv TEXT"
                    + ",encryption_key TEXT" + ",encryption_uuid TEXT"
                    + ",is_paid INTEGER" + ",item_size INTEGER"
                    + ",item_length TEXT" + ",download_status INTEGER"
                    + ",download_source INTEGER" + ",is_various INTEGER"
                    + ",composer_id TEXT" + ",group_thumb TEXT"
                    + ",item_download_url TEXT" + ",item_local_store_url TEXT"
                    + ",file_name_extension TEXT" + ",media_url TEXT,item_type INTEGER"
                    + ",store_type INTEGER" + ",download_id INTEGER ,"
                    + "is_rtl INTEGER" + ",item_count INTEGER" + ",consume_type INTEGER" + ",retry_count INTEGER" + ",use_type TEXT" + ",password TEXT" + ");");

            // No key and no unique constraint, so the same (type_id, item_id) pair can be stored
            // more than once. Both columns are NOT NULL, so an insert with either missing fails.
            db.execSQL("CREATE TABLE tbl_notifications (type_id INT NOT NULL,"
                    + "item_id TEXT NOT NULL)");


            // The 106 upgrade step recreates this table with the same statement. A column added
            // here must also reach upgraded databases through a new step.
            db.execSQL("CREATE TABLE transactions"
                    + "(_id INTEGER  PRIMARY KEY  AUTOINCREMENT  NOT NULL, "
                    + "user_id TEXT, "
                    + "transaction_type INTEGER, "
                    + "item_id INTEGER, "
                    + "item_group_id INTEGER, "
                    + "trans_id INTEGER, "
                    + "item_name_ar TEXT, "
                    + "item_name_en TEXT, "
                    + "item_name_fr TEXT, "
                    + "item_image_url TEXT, "
                    + "item_type INTEGER, "
                    + "media_type INTEGER, " + "price TEXT, " + "currency TEXT, " + "fundedWith TEXT, "
                    + "refund_status INTEGER, " + "refund_approve_date INTEGER, " + "reject_reason_ar TEXT, "
                    + "reject_reason_en TEXT, " + "reject_reason_fr TEXT, " + "show_as_purchased INTEGER, "
                    + "last_update_time INTEGER, "
                    + "period_type INTEGER, "
                    + "period_multiplier INTEGER, "
                    + "status INTEGER, "
                    + "start_date INTEGER, "
                    + "end_date INTEGER, "
                    + "sub_type INTEGER, "
                    + "group_name_ar Text, "
                    + "group_name_en Text, "
                    + "group_name_fr Text, "
                    + "due_date INTEGER"
                    + ");");


            // The 106 upgrade step rebuilds this table with this exact column list and copies the
            // old rows into it.
            db.execSQL("CREATE TABLE tbl_playlist_info"
                    + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "user_id Text, " + "update_status INTEGER, " + "is_synced INTEGER,"
                    + "server_id TEXT,"
                    + "playlist_id TEXT,"
                    + "name TEXT,"
                    + "display_name TEXT,"
                    + "group_name TEXT,"
                    + "composer_name TEXT,"
                    + "type INTEGER,"
                    + "item_hash TEXT,"
                    + "group_id TEXT,"
                    + "price TEXT,"
                    + "currency TEXT,"
                    + "last_played_item TEXT,"
                    + "item_type INTEGER,"
                    + "is_locked INTEGER,"
                    + "use_type TEXT,"
                    + "playlist_image TEXT,"
                    + "start_date INTEGER,"
                    + "end_date INTEGER);");

            // Same column list as tbl_queue. Each row links to a playlist through the playlist_id
            // text value, not through a foreign key.
            db.execSQL("CREATE TABLE tbl_playlist_item_info"
                    + "(playlist_id TEXT,"
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT "
                    + ",user_id TEXT"
                    + ",composer_name TEXT"
                    + ",group_id TEXT"
                    + ",group_name TEXT"
                    + ",group_image TEXT"
                    + ",store_item_id TEXT"
                    + ",item_id TEXT"
                    + ",item_name TEXT"
                    + ",encryption_iv TEXT"
                    + ",encryption_key TEXT"
                    + ",encryption_uuid TEXT"
                    + ",is_paid INTEGER"
                    + ",item_size INTEGER"
                    + ",item_length TEXT"
                    + ",download_status INTEGER"
                    + ",download_source INTEGER"
                    + ",is_various INTEGER"
                    + ",item_action INTEGER"
                    + ",is_synced INTEGER,"
                    + "item_type INTEGER,"
                    + "item_price TEXT,"
                    + "item_currency TEXT,"
                    + "playlist_use_type TEXT,"
                    + "playlist_start_date INTEGER,"
                    + "playlist_end_date INTEGER,"
                    + "composer_id TEXT,"
                    + "composer_image_url TEXT,"
                    + "item_order INTEGER);");

            // The 107 upgrade step adds played_time and streaming_item only when missing, since
            // older databases can lack them.
            db.execSQL("CREATE TABLE tbl_offline_playlist_counter"
                    + "(_id INTEGER PRIMARY KEY AUTOINCREMENT "
                    + ",item_id TEXT"
                    + ",played_count INTEGER"
                    + ",streaming_item INTEGER"
                    + ",played_time INTEGER" + ");");

            // This statement must run before both indexes below, which name this table.
            db
                    .execSQL("CREATE TABLE search_history "
                            + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + "user_id Text, "
                            + "update_status INTEGER, "
                            + "is_synced INTEGER,server_id TEXT,"
                            + "type TEXT, action_id TEXT, "
                            + "search_pattern TEXT NOT NULL, "
                            + "time_stamp INTEGER NOT NULL);");

            // A unique index on time_stamp alone: two rows with the same time_stamp value conflict
            // even when they belong to different users.
            db
                    .execSQL("CREATE UNIQUE INDEX search_history_time_index ON search_history (time_stamp);");
            // The same pattern stored twice for one user violates this index. SQLite treats NULLs
            // as distinct in unique indexes, so rows with a null user_id never conflict with each
            // other.
            db
                    .execSQL("CREATE UNIQUE INDEX search_history_pattern_index ON search_history (search_pattern,user_id);");

            // No key or unique constraint, so nothing limits a user to one row.
            db.execSQL("CREATE TABLE subscription_info("
                    + "col_user_id TEXT,"
                    + " col_active_plan INTEGER,"
                    + " col_renewal_plan INTEGER,"
                    + " col_start_date INTEGER,"
                    + " col_end_date INTEGER,"
                    + " col_funded_with TEXT,"
                    + " col_description TEXT,"
                    + " col_canceled INTEGER"
                    + ");");

            // Plans are stored per row with the user id, and duplicates are not prevented.
            db.execSQL("CREATE TABLE subscription_plan("
                    + "col_user_id TEXT,"
                    + " col_id INTEGER,"
                    + " col_multiplier INTEGER,"
                    + " col_period_type INTEGER,"
                    + " col_price TEXT,"
                    + " col_description TEXT,"
                    + " col_currency TEXT"
                    + ");");

            // No key or constraint, so several rows for the same item, type and language code can
            // coexist.
            db.execSQL("CREATE TABLE tbl_translation"
                    + "(item_id TEXT "
                            + ",item_type INTEGER"
                            + ",language_code TEXT"
                            + ",translation TEXT" + ");"
            );


            // The 106 step recreates this table with the same columns, which already include
            // follower_count.
            db.execSQL("CREATE TABLE tbl_follow_list"
                    + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "user_id Text, "
                    + "update_status INTEGER, "
                    + "is_synced INTEGER,"
                    + "server_id TEXT,"
                    + "follow_id TEXT,"
                    + "follow_type TEXT,"
                    + "follow_image TEXT,"
                    + "item_count INTEGER,"
                    + "follower_count INTEGER,"
                    + "last_update_time INTEGER,"
                    + "new_update INTEGER,"
                    + "duration INTEGER,"
                    + "allow_notification INTEGER"
                    + ");");

            // Recreated with these columns by the 106 step. The 133 step adds reading_dir only
            // when it is missing.
            db.execSQL("CREATE TABLE tbl_history_item_info"
                    + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "user_id Text, "
                    + "update_status INTEGER, "
                    + "is_synced INTEGER,"
                    + "server_id TEXT,"
                    + "composer_name TEXT,"
                    + "group_id TEXT,"
                    + "group_name TEXT,"
                    + "group_image TEXT,"
                    + "item_id TEXT,"
                    + "item_name TEXT,"
                    + "is_paid INTEGER,"
                    + "item_size INTEGER,"
                    + "item_length TEXT,"
                    + "item_type INTEGER,"
                    + "item_price TEXT,"
                    + "item_currency TEXT,"
                    + "use_type TEXT,"
                    + "access_type INTEGER,"
                    + "access_time INTEGER,"
                    + "composer_id TEXT,"
                    + "composer_image_url TEXT,"
                    + "cover_url TEXT,"
                    + "sample_link TEXT,"
                    + "is_various INTEGER,"
                    + "reading_dir INTEGER," +
                    "media_type INTEGER," +
                    "track_number INTEGER"
                    + ");");

            // Recreated with these columns by the 106 step, so upgrades through 106 lose its
            // existing rows.
            db.execSQL("CREATE TABLE tbl_purchased_item_info"
                    + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "user_id Text, "
                    + "update_status INTEGER, "
                    + "is_synced INTEGER,"
                    + "server_id TEXT,"
                    + "composer_name TEXT,"
                    + "group_id TEXT,"
                    + "group_name TEXT,"
                    + "group_image TEXT,"
                    + "item_id TEXT,"
                    + "item_name TEXT,"
                    + "is_paid INTEGER,"
                    + "item_size INTEGER,"
                    + "item_length TEXT,"
                    + "item_type INTEGER,"
                    + "item_price TEXT,"
                    + "item_currency TEXT,"
                    + "playlist_use_type TEXT,"
                    + "group_use_type TEXT,"
                    + "composer_id TEXT,"
                    + "composer_image_url TEXT,"
                    + "cover_url TEXT,"
                    + "sample_link TEXT,"
                    + "download_status INTEGER,"
                    + "group_deleted INTEGER,"
                    + "is_various INTEGER,"
                    + "media_type INTEGER"
                    + ");");

            // Holds one time per user_id by usage, but no constraint enforces a single row per
            // user.
            db.execSQL("CREATE TABLE last_update_time(" +
                    "user_id TEXT," +
                    "time INTEGER" +
                    ");");

            // The 107 step drops and recreates this table with the same columns.
            db.execSQL("CREATE TABLE tbl_favorite_item" +
                    "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "user_id Text, " +
                    "update_status INTEGER, " +
                    "is_synced INTEGER," +
                    "server_id TEXT," +
                    "composer_id TEXT," +
                    "composer_name TEXT," +
                    "composer_image_url TEXT," +
                    "is_various INTEGER," +
                    "group_id TEXT," +
                    "group_name TEXT," +
                    "group_image TEXT," +
                    "item_id TEXT," +
                    "item_name TEXT," +
                    "item_size INTEGER," +
                    "item_length TEXT," +
                    "item_type INTEGER," +
                    "is_paid INTEGER," +
                    "item_price TEXT," +
                    "item_currency TEXT," +
                    "playlist_use_type TEXT" +
                    ");");

            // Column list identical to tbl_playlist_item_info. The 107 step drops and recreates
            // it.
            db.execSQL("CREATE TABLE tbl_queue"
                    + "(playlist_id TEXT,"
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT "
                    + ",user_id TEXT"
                    + ",composer_name TEXT"
                    + ",group_id TEXT"
                    + ",group_name TEXT"
                    + ",group_image TEXT"
                    + ",store_item_id TEXT"
                    + ",item_id TEXT"
                    + ",item_name TEXT"
                    + ",encryption_iv TEXT"
                    + ",encryption_key TEXT"
                    + ",encryption_uuid TEXT"
                    + ",is_paid INTEGER"
                    + ",item_size INTEGER"
                    + ",item_length TEXT"
                    + ",download_status INTEGER"
                    + ",download_source INTEGER"
                    + ",is_various INTEGER"
                    + ",item_action INTEGER"
                    + ",is_synced INTEGER,"
                    + "item_type INTEGER,"
                    + "item_price TEXT,"
                    + "item_currency TEXT,"
                    + "playlist_use_type TEXT,"
                    + "playlist_start_date INTEGER,"
                    + "playlist_end_date INTEGER,"
                    + "composer_id TEXT,"
                    + "composer_image_url TEXT,"
                    + "item_order INTEGER);");
            // The cache table keeps each entry's web URL, local file name and URL, completion
            // flag, offset and lengths.
            db.execSQL("CREATE TABLE disk_cache_tbl" +
                    "(_id INTEGER PRIMARY KEY AUTOINCREMENT" +
                    ",col_web_url TEXT" +
                    ",file_name TEXT" +
                    ",file_url TEXT" +
                    ",is_complete INTEGER" +
                    ",offset_value INTEGER" +
                    ",full_length INTEGER" +
                    ",length INTEGER" +
                    ");");

        } catch (SQLException ex) {
            StringWriter stringWriter = null;
            stringWriter = new StringWriter();
            ex.printStackTrace(new PrintWriter(stringWriter));

            // The exception is handed to the SearchHistoryDAO handler and not rethrown. The helper
            // therefore commits its transaction and stores DATABASE_VERSION: tables created before
            // the failure remain, and onCreate is not called again for this file.
            SearchHistoryDAO.getInstance().handleCreationSQLException(ex);
        }
    }

    /**
     * No catch here, so a failing statement propagates out of getWritableDatabase. The helper's
     * transaction then rolls back the schema changes, and the stored version stays unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No case ends with break, so execution enters at the label equal to oldVersion and runs
        // every later block. Example: oldVersion 107 runs the 107, 132, 133 and 135 blocks, while
        // 132 runs only 132, 133 and 135. A stored version with no label, such as 120 or 134, runs
        // no step, and the helper still records 135.
        switch (oldVersion) {
            // The earliest version handled. Besides column additions, this step discards all rows
            // of transactions, last_update_time, tbl_purchased_item_info, tbl_follow_list and
            // tbl_history_item_info by dropping and recreating them. It keeps playlist rows
            // through a copy.
            case 106:
                // Removes the values stored under the two follow_list_json keys and flags, under
                // database_upgrade_106, that this step has run.
                SamPreferencesManager.getInstance().removeKey("follow_list_json_0");
                SamPreferencesManager.getInstance().removeKey("follow_list_json_1");
                SamPreferencesManager.getInstance().setBooleanValueForKey("database_upgrade_106", true);
                // ALTER TABLE ADD COLUMN without a DEFAULT leaves these columns NULL in every
                // existing row.
                db.execSQL("ALTER TABLE tbl_playlist_item_info ADD COLUMN composer_id TEXT");
                db.execSQL("ALTER TABLE tbl_playlist_item_info ADD COLUMN composer_image_url TEXT");
                db.execSQL("ALTER TABLE tbl_my_library_info ADD COLUMN use_type TEXT");
                // IF EXISTS lets the drop succeed even when the table is absent, so the CREATE
                // that follows starts from nothing.
                db.execSQL("DROP TABLE IF EXISTS transactions");
                db.execSQL("CREATE TABLE transactions"
                        + "(_id INTEGER  PRIMARY KEY  AUTOINCREMENT  NOT NULL, "
                        + "user_id TEXT, "
                        + "transaction_type INTEGER, "
                        + "item_id INTEGER, "
                        + "item_group_id INTEGER, "
                        + "trans_id INTEGER, "
                        + "item_name_ar TEXT, "
                        + "item_name_en TEXT, "
                        + "item_name_fr TEXT, "
                        + "item_image_url TEXT, "
                        + "item_type INTEGER, "
                        + "media_type INTEGER, " + "price TEXT, " + "currency TEXT, " + "fundedWith TEXT, "
                        + "refund_status INTEGER, " + "refund_approve_date INTEGER, " + "reject_reason_ar TEXT, "
                        + "reject_reason_en TEXT, " + "reject_reason_fr TEXT, " + "show_as_purchased INTEGER, "
                        + "last_update_time INTEGER, "
                        + "period_type INTEGER, "
                        + "period_multiplier INTEGER, "
                        + "status INTEGER, "
                        + "start_date INTEGER, "
                        + "end_date INTEGER, "
                        + "sub_type INTEGER, "
                        + "group_name_ar Text, "
                        + "group_name_en Text, "
                        + "group_name_fr Text, "
                        + "due_date INTEGER"
                        + ");");
                // Dropped and recreated, so every stored update time is lost and must be rebuilt
                // from scratch.
                db.execSQL("DROP TABLE IF EXISTS last_update_time");
                db.execSQL("CREATE TABLE last_update_time(" +
                        "user_id TEXT," +
                        "time INTEGER" +
                        ");");

                // Purchased-item rows are discarded here. Only the new column layout survives.
                db.execSQL("DROP TABLE IF EXISTS tbl_purchased_item_info");
                db.execSQL("CREATE TABLE tbl_purchased_item_info"
                        + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "user_id Text, "
                        + "update_status INTEGER, "
                        + "is_synced INTEGER,"
                        + "server_id TEXT,"
                        + "composer_name TEXT,"
                        + "group_id TEXT,"
                        + "group_name TEXT,"
                        + "group_image TEXT,"
                        + "item_id TEXT,"
                        + "item_name TEXT,"
                        + "is_paid INTEGER,"
                        + "item_size INTEGER,"
                        + "item_length TEXT,"
                        + "item_type INTEGER,"
                        + "item_price TEXT,"
                        + "item_currency TEXT,"
                        + "playlist_use_type TEXT,"
                        + "group_use_type TEXT,"
                        + "composer_id TEXT,"
                        + "composer_image_url TEXT,"
                        + "cover_url TEXT,"
                        + "sample_link TEXT,"
                        + "download_status INTEGER,"
                        + "group_deleted INTEGER,"
                        + "is_various INTEGER,"
                        + "media_type INTEGER"
                        + ");");

                // The recreated table already has follower_count, which is why the 107 check for
                // that column finds it after a fall-through.
                db.execSQL("DROP TABLE IF EXISTS tbl_follow_list");
                db.execSQL("CREATE TABLE tbl_follow_list" +
                        "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "user_id Text, " +
                        "update_status INTEGER, " +
                        "is_synced INTEGER," +
                        "server_id TEXT," +
                        "follow_id TEXT," +
                        "follow_type TEXT," +
                        "follow_image TEXT," +
                        "item_count INTEGER," +
                        "follower_count INTEGER," +
                        "last_update_time INTEGER," +
                        "new_update INTEGER," +
                        "duration INTEGER," +
                        "allow_notification INTEGER" +
                        ");");


                // The recreated table includes is_various and reading_dir, so the guarded ALTERs
                // in the 107 and 133 steps skip them after this step ran.
                db.execSQL("DROP TABLE IF EXISTS tbl_history_item_info");
                db.execSQL("CREATE TABLE tbl_history_item_info"
                        + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "user_id Text, "
                        + "update_status INTEGER, "
                        + "is_synced INTEGER,"
                        + "server_id TEXT,"
                        + "composer_name TEXT,"
                        + "group_id TEXT,"
                        + "group_name TEXT,"
                        + "group_image TEXT,"
                        + "item_id TEXT,"
                        + "item_name TEXT,"
                        + "is_paid INTEGER,"
                        + "item_size INTEGER,"
                        + "item_length TEXT,"
                        + "item_type INTEGER,"
                        + "item_price TEXT,"
                        + "item_currency TEXT,"
                        + "use_type TEXT,"
                        + "access_type INTEGER,"
                        + "access_time INTEGER,"
                        + "composer_id TEXT,"
                        + "composer_image_url TEXT,"
                        + "cover_url TEXT,"
                        + "sample_link TEXT,"
                        + "is_various INTEGER,"
                        + "reading_dir INTEGER," +
                        "media_type INTEGER," +
                        "track_number INTEGER"
                        + ");");


                // rebuild the playlist table with the new columns and copy the old rows over
                db.execSQL("ALTER TABLE tbl_playlist_info RENAME TO tbl_playlist_info_ori");
                // The RENAME above must come first, because this CREATE reuses the same table
                // name.
                db.execSQL("CREATE TABLE tbl_playlist_info"
                        + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "user_id Text, " + "update_status INTEGER, " + "is_synced INTEGER,"
                        + "server_id TEXT," +
                        "playlist_id TEXT," +
                        "name TEXT," +
                        "display_name TEXT," +
                        "group_name TEXT," +
                        "composer_name TEXT," +
                        "type INTEGER," +
                        "item_hash TEXT," +
                        "group_id TEXT," +
                        "price TEXT," +
                        "currency TEXT," +
                        "last_played_item TEXT," +
                        "item_type INTEGER," +
                        "is_locked INTEGER," +
                        "use_type TEXT," +
                        "playlist_image TEXT," +
                        "start_date INTEGER," +
                        "end_date INTEGER);");

                // Columns are matched by position between the two lists. Old playlist_action goes
                // to update_status, playlist_name to name, playlist_type to type, and each other
                // playlist_-prefixed column to its unprefixed name. _id is copied, so row ids stay
                // the same. server_id, display_name and playlist_image are not listed, so copied
                // rows get NULL there. If the old table lacks any named source column, this throws
                // and the whole upgrade rolls back.
                db.execSQL("INSERT INTO tbl_playlist_info ( " +
                        "_id," +
                        "user_id," +
                        "update_status," +
                        "is_synced," +
                        "playlist_id," +
                        "name," +
                        "group_name," +
                        "group_id," +
                        "item_hash," +
                        "last_played_item," +
                        "is_locked," +
                        "type," +
                        "price," +
                        "currency," +
                        "item_type," +
                        "composer_name," +
                        "use_type," +
                        "start_date," +
                        "end_date" +
                        " ) " +
                        "SELECT " +
                        "_id," +
                        "user_id," +
                        "playlist_action," +
                        "is_synced," +
                        "playlist_id," +
                        "playlist_name," +
                        "playlist_group_name," +
                        "playlist_group_id," +
                        "playlist_item_hash," +
                        "last_played_item," +
                        "is_locked," +
                        "playlist_type," +
                        "playlist_price," +
                        "playlist_currency," +
                        "playlist_item_type," +
                        "playlist_composer_name," +
                        "playlist_use_type," +
                        "playlist_start_date," +
                        "playlist_end_date" +
                        " FROM tbl_playlist_info_ori"
                );
                // Drops the renamed copy only after the INSERT succeeded. A failure earlier aborts
                // onUpgrade before this line.
                db.execSQL("DROP TABLE IF EXISTS tbl_playlist_info_ori");
            // Reached directly from version 107 or by falling through from 106. The
            // fieldExistsInTable guards matter on fall-through: ADD COLUMN with a name that
            // already exists throws, and the 106 step has just created several of these columns.
            case 107:
                SamPreferencesManager.getInstance().setBooleanValueForKey("database_upgrade_107", true);
                // DEFAULT 0 makes existing rows read 0 here instead of NULL.
                db.execSQL("ALTER TABLE tbl_composer_info ADD COLUMN is_various INTEGER DEFAULT 0");
                // Each guarded ALTER adds its column only when a zero-row query of the table lacks
                // it.
                if (!fieldExistsInTable(db, "tbl_follow_list", "follower_count")) {
                    db.execSQL("ALTER TABLE tbl_follow_list ADD COLUMN follower_count INTEGER DEFAULT 0");
                }
                if (!fieldExistsInTable(db, "tbl_purchased_item_info", "is_various")) {
                    db.execSQL("ALTER TABLE tbl_purchased_item_info ADD COLUMN is_various INTEGER DEFAULT 0");
                }
                if (!fieldExistsInTable(db, "tbl_history_item_info", "is_various")) {
                    db.execSQL("ALTER TABLE tbl_history_item_info ADD COLUMN is_various INTEGER DEFAULT 0");
                }
                if (!fieldExistsInTable(db, "subscription_plan", "col_description")) {
                    db.execSQL("ALTER TABLE subscription_plan ADD COLUMN col_description TEXT");
                }
                if (!fieldExistsInTable(db, "tbl_playlist_info", "display_name")) {
                    db.execSQL("ALTER TABLE tbl_playlist_info ADD COLUMN display_name TEXT");
                }

                if (!fieldExistsInTable(db, "tbl_playlist_info", "playlist_image")) {
                    db.execSQL("ALTER TABLE tbl_playlist_info ADD COLUMN playlist_image TEXT");
                }

                if (!fieldExistsInTable(db, "tbl_offline_playlist_counter", "played_time")) {
                    db.execSQL("ALTER TABLE tbl_offline_playlist_counter ADD COLUMN played_time INTEGER DEFAULT 0");
                }

                if (!fieldExistsInTable(db, "tbl_offline_playlist_counter", "streaming_item")) {
                    db.execSQL("ALTER TABLE tbl_offline_playlist_counter ADD COLUMN streaming_item INTEGER DEFAULT 0");
                }

                if (!fieldExistsInTable(db, "subscription_info", "col_description")) {
                    db.execSQL("ALTER TABLE subscription_info ADD COLUMN col_description TEXT");
                }
                // Favourite rows are discarded. The table is recreated with the same columns as in
                // onCreate.
                db.execSQL("DROP TABLE IF EXISTS tbl_favorite_item");
                db.execSQL("CREATE TABLE tbl_favorite_item" +
                        "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "user_id Text, " +
                        "update_status INTEGER, " +
                        "is_synced INTEGER," +
                        "server_id TEXT," +
                        "composer_id TEXT," +
                        "composer_name TEXT," +
                        "composer_image_url TEXT," +
                        "is_various INTEGER," +
                        "group_id TEXT," +
                        "group_name TEXT," +
                        "group_image TEXT," +
                        "item_id TEXT," +
                        "item_name TEXT," +
                        "item_size INTEGER," +
                        "item_length TEXT," +
                        "item_type INTEGER," +
                        "is_paid INTEGER," +
                        "item_price TEXT," +
                        "item_currency TEXT," +
                        "playlist_use_type TEXT" +
                        ");");

                // The queue is emptied and recreated with the column list onCreate uses.
                db.execSQL("DROP TABLE IF EXISTS tbl_queue");
                db.execSQL("CREATE TABLE tbl_queue"
                        + "(playlist_id TEXT,"
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT "
                        + ",user_id TEXT"
                        + ",composer_name TEXT"
                        + ",group_id TEXT"
                        + ",group_name TEXT"
                        + ",group_image TEXT"
                        + ",store_item_id TEXT"
                        + ",item_id TEXT"
                        + ",item_name TEXT"
                        + ",encryption_iv TEXT"
                        + ",encryption_key TEXT"
                        + ",encryption_uuid TEXT"
                        + ",is_paid INTEGER"
                        + ",item_size INTEGER"
                        + ",item_length TEXT"
                        + ",download_status INTEGER"
                        + ",download_source INTEGER"
                        + ",is_various INTEGER"
                        + ",item_action INTEGER"
                        + ",is_synced INTEGER,"
                        + "item_type INTEGER,"
                        + "item_price TEXT,"
                        + "item_currency TEXT,"
                        + "playlist_use_type TEXT,"
                        + "playlist_start_date INTEGER,"
                        + "playlist_end_date INTEGER,"
                        + "composer_id TEXT,"
                        + "composer_image_url TEXT,"
                        + "item_order INTEGER);");

                // No DEFAULT here, so existing playlist item and library rows get NULL for
                // is_various.
                if (!fieldExistsInTable(db, "tbl_playlist_item_info", "is_various")) {
                    db.execSQL("ALTER TABLE tbl_playlist_item_info ADD COLUMN is_various INTEGER");
                }

                if (!fieldExistsInTable(db, "tbl_my_library_info", "is_various")) {
                    db.execSQL("ALTER TABLE tbl_my_library_info ADD COLUMN is_various INTEGER");
                }
                // Removes three tables that onCreate does not create. IF EXISTS keeps this from
                // failing when they are absent.
                db.execSQL("DROP TABLE IF EXISTS analytic");
                db.execSQL("DROP TABLE IF EXISTS stream_data");
                db.execSQL("DROP TABLE IF EXISTS tbl_user_info");
            // Reached directly from 132 or by falling through from 106 and 107. Either way it sets
            // both earlier upgrade flags to true.
            case 132:
                SamPreferencesManager.getInstance().setBooleanValueForKey("database_upgrade_106", true);
                SamPreferencesManager.getInstance().setBooleanValueForKey("database_upgrade_107", true);
                SamPreferencesManager.getInstance().setBooleanValueForKey("preference_sync_in_progress", false, true);
                // Drops the table named search_history_table, then creates search_history with the
                // columns and unique indexes onCreate uses.
                db.execSQL("DROP TABLE IF EXISTS search_history_table");
                db.execSQL("CREATE TABLE search_history "
                        + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "user_id Text, "
                        + "update_status INTEGER, "
                        + "is_synced INTEGER,server_id TEXT,"
                        + "type TEXT, action_id TEXT, "
                        + "search_pattern TEXT NOT NULL, "
                        + "time_stamp INTEGER NOT NULL);");

                // The indexes are created after the table they name, in the same order as in
                // onCreate.
                db
                        .execSQL("CREATE UNIQUE INDEX search_history_time_index ON search_history (time_stamp);");
                db
                        .execSQL("CREATE UNIQUE INDEX search_history_pattern_index ON search_history (search_pattern,user_id);");

            // Adds reading_dir to the history table only when missing. After a fall-through from
            // 106, the recreated table already has it, so the guard skips the ALTER.
            case 133:
                if (!fieldExistsInTable(db, "tbl_history_item_info", "reading_dir")) {
                    db.execSQL("ALTER TABLE tbl_history_item_info ADD COLUMN reading_dir INTEGER");
                }
                if (!fieldExistsInTable(db, "tbl_history_item_info", "reading_dir")) {
                    db.execSQL("ALTER TABLE tbl_history_item_info ADD COLUMN reading_dir INTEGER");
                }
            // Last label in the chain, so every entry path from 106 on ends by setting this flag.
            case 135:
                // Stores true under the clear_notification_channel key in preferences.
                SamPreferencesManager.getInstance().setBooleanValueForKey("clear_notification_channel", true);
        }

    }

    /**
     * Runs the given SQL and returns a two-element list. Index 0 holds the open result cursor,
     * positioned on its first row, or null when there were no rows or an error occurred. Index 1
     * holds a one-column "message" cursor with "Success" or the exception message.
     */
    ArrayList<Cursor> getData(String Query) {
        //get writable database
        SQLiteDatabase sqlDB = this.getWritableDatabaseInternal();
        // The status cursor has a single column named message, and each branch adds exactly one
        // row to it.
        String[] columns = new String[]{"message"};
        // Both slots are pre-filled with null, because set needs an existing index and callers
        // always get a list of size 2.
        ArrayList<Cursor> alc = new ArrayList<Cursor>(2);
        MatrixCursor Cursor2 = new MatrixCursor(columns);
        alc.add(null);
        alc.add(null);

        try {
            //execute query
            String maxQuery = Query;
            // The query text runs as given, with no bound arguments. getCount, used below, steps
            // through the rows, so errors can surface there too and are caught by the same
            // handlers.
            Cursor c = sqlDB.rawQuery(maxQuery, null);
            //add value to cursor2
            Cursor2.addRow(new Object[]{"Success"});

            // The status is set before the row count is checked, so a query that succeeds with
            // zero rows still reports "Success".
            alc.set(1, Cursor2);
            if (null != c && c.getCount() > 0) {

                // The returned cursor is left open. The caller owns it and must close it.
                alc.set(0, c);
                // Places the cursor on its first row, so the caller can read it without a move
                // call.
                c.moveToFirst();

                return alc;
            }
            // An empty result is closed here because it is not returned. Example: a SELECT on an
            // empty table yields [null, cursor with "Success"].
            if (null != c) {
                c.close();
            }
            return alc;
        } catch (SQLException sqlEx) {
            // Logs the SQL error message under the tag "printing exception" before building the
            // status row.
            SamLogger.debug("printing exception", sqlEx.getMessage());
            //add exception to cursor2
            Cursor2.addRow(new Object[]{"" + sqlEx.getMessage()});
            // Concatenating with "" turns a null message into the text "null" instead of storing a
            // null cell.
            alc.set(1, Cursor2);
            return alc;
        } catch (Exception ex) {
            // Any other exception produces the same list shape: index 0 null, index 1 holding the
            // message.
            SamLogger.debug("printing exception", ex.getMessage());
            //add exception to cursor2
            Cursor2.addRow(new Object[]{"" + ex.getMessage()});
            alc.set(1, Cursor2);
            return alc;
        }
    }

    /**
     * Reports whether a table has a column by running a zero-row SELECT * and looking the name up
     * in the result's column list. A missing table or any other error returns false. The table
     * name is pasted into the SQL text, so it must be a bare table name, as every call here passes
     * a literal. A false caused by an error leads callers to issue ALTER TABLE, which then throws
     * on its own.
     */
    private boolean fieldExistsInTable(SQLiteDatabase db, String inTable, String columnToCheck) {
        Cursor cursor = null;
        try {
            // Query no rows, only the column layout
            cursor = db.rawQuery("SELECT * FROM " + inTable + " LIMIT 0", null);

            // getColumnIndex() gives us the index (0 to ...) of the column - otherwise we get a -1
            if (cursor.getColumnIndex(columnToCheck) != -1) {
                return true;
            } else {
                return false;
            }

        } catch (Exception Exp) {
            // Something went wrong. Missing the database table?
            return false;
        } finally {
            // The finally block closes the cursor on the found, not-found and error paths alike.
            // It runs after the return value has been chosen.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
