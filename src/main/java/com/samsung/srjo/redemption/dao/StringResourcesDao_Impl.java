/*
 * Implements StringResourcesDao over a Room database with SQL on string_resources_tbl, whose
 * columns are resourceId, locale and resourceValue. Inserts go through an insertion adapter using
 * INSERT OR REPLACE, so a row that violates a uniqueness constraint replaces the existing one.
 * Both writes run in their own transaction, and delete reuses one shared prepared statement. Both
 * queries bind their arguments into a RoomSQLiteQuery, map rows to StringResources and release
 * cursor and statement in finally.
 */
package com.samsung.srjo.redemption.dao;

import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.samsung.srjo.redemption.model.StringResources;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class StringResourcesDao_Impl implements StringResourcesDao {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter __insertionAdapterOfStringResources;
    private final SharedSQLiteStatement __preparedStmtOfDelete;

    /**
     * The adapter and the delete statement are built once here and reused by every later call.
     */
    public StringResourcesDao_Impl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfStringResources = new EntityInsertionAdapter<StringResources>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `string_resources_tbl`(`resourceId`,`locale`,`resourceValue`) VALUES (?,?,?)";
            }

            @Override
            public void bind(android.arch.persistence.db.SupportSQLiteStatement stmt, final StringResources value) {
                // Positions follow the column list of the INSERT: 1 resourceId, 2 locale, 3
                // resourceValue; a null string is bound as SQL NULL.
                stmt.bindLong(1, value.getResourceId());
                if (value.getLocale() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getLocale());
                }
                if (value.getResourceValue() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getResourceValue());
                }
            }
        };
        this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM string_resources_tbl";
                return _query;
            }
        };
    }

    @Override
    public void insert(final StringResources... stringResources) {
        // The whole varargs batch commits together: setTransactionSuccessful is reached only if no
        // insert throws, and otherwise endTransaction rolls the batch back.
        __db.beginTransaction();
        try {
            __insertionAdapterOfStringResources.insert(stringResources);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete() {
        // The acquired statement is released in finally so it can be reused even after a failed
        // delete.
        final android.arch.persistence.db.SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        __db.beginTransaction();
        try {
            // No WHERE clause, so every row of the table is removed.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDelete.release(_stmt);
        }
    }

    @Override
    public List<StringResources> find(final int resourceId) {
        final String _sql = "SELECT * FROM string_resources_tbl WHERE resourceId = ?";
        // The second argument is the number of parameters; release in finally returns the query
        // object for reuse.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, resourceId);
        final Cursor _cursor = __db.query(_statement);
        try {
            // getColumnIndexOrThrow throws if the column is absent from the result instead of
            // yielding -1.
            final int _cursorIndexOfResourceId = _cursor.getColumnIndexOrThrow("resourceId");
            final int _cursorIndexOfLocale = _cursor.getColumnIndexOrThrow("locale");
            final int _cursorIndexOfResourceValue = _cursor.getColumnIndexOrThrow("resourceValue");
            final List<StringResources> _result = new ArrayList<StringResources>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final StringResources item;
                item = new StringResources();
                final int _tmpResourceId;
                _tmpResourceId = _cursor.getInt(_cursorIndexOfResourceId);
                item.setResourceId(_tmpResourceId);
                final String _tmpLocale;
                _tmpLocale = _cursor.getString(_cursorIndexOfLocale);
                item.setLocale(_tmpLocale);
                final String _tmpResourceValue;
                _tmpResourceValue = _cursor.getString(_cursorIndexOfResourceValue);
                item.setResourceValue(_tmpResourceValue);
                _result.add(item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public StringResources find(final int resourceId, final String locale) {
        final String _sql = "SELECT * FROM string_resources_tbl WHERE resourceId = ? AND locale  = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, resourceId);
        _argIndex = 2;
        if (locale == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, locale);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfResourceId = _cursor.getColumnIndexOrThrow("resourceId");
            final int _cursorIndexOfLocale = _cursor.getColumnIndexOrThrow("locale");
            final int _cursorIndexOfResourceValue = _cursor.getColumnIndexOrThrow("resourceValue");
            final StringResources _result;
            if (_cursor.moveToFirst()) {
                _result = new StringResources();
                final int _tmpResourceId;
                _tmpResourceId = _cursor.getInt(_cursorIndexOfResourceId);
                _result.setResourceId(_tmpResourceId);
                final String _tmpLocale;
                _tmpLocale = _cursor.getString(_cursorIndexOfLocale);
                _result.setLocale(_tmpLocale);
                final String _tmpResourceValue;
                _tmpResourceValue = _cursor.getString(_cursorIndexOfResourceValue);
                _result.setResourceValue(_tmpResourceValue);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
