/*
 * Stores deals in one SQLite table and exposes it through a content provider that answers a single
 * URI, the authority plus the path "deals". A nested helper creates the table and, when the stored
 * version is older, drops and recreates it. Each write method maps the URI to the table, runs the
 * operation, then notifies observers of that URI. query registers the same URI on its cursor so
 * those notifications reach readers. bulkInsert wipes and refills the whole table inside one
 * transaction.
 */
package com.restaurant.mobile.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import timber.log.Timber;

public class RestaurantContentProvider extends ContentProvider {

    /** Authority of this content provider. */
    public static final String AUTHORITY = "com.restaurant.mobile.provider";

    private static final String TABLE_DEALS = "deals";

    /**
     * Match code that sUriMatcher returns for the deals URI; every CRUD method switches on it to
     * choose the table.
     */
    private static final int DEALS_URI = 0;

    /**
     * Raising this value makes onUpgrade drop and recreate the deals table on existing installs,
     * discarding every stored deal.
     */
    private static final int DATABASE_VERSION = 10;

    private static final UriMatcher sUriMatcher;

    private static final String DATABASE_NAME = "restaurant.db";

    private DatabaseHelper mDbHelper;

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Only the bare table path is registered, so a URI with an id appended does not map to
        // DEALS_URI.
        sUriMatcher.addURI(AUTHORITY, TABLE_DEALS, DEALS_URI);
    }

    /**
     * This class helps open, create, and upgrade the database file.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Because deal_id is UNIQUE, the replace calls in insert and bulkInsert overwrite an
            // existing row with the same deal_id rather than failing. Distance and coordinates are
            // stored as text.
            String sql = "CREATE TABLE " + RestaurantContentProvider.TABLE_DEALS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "deal_id INTEGER UNIQUE,"
                + "deal_name VARCHAR,"
                + "deal_type VARCHAR,"
                + "deal_distance VARCHAR,"
                + "deal_add VARCHAR,"
                + "deal_long VARCHAR,"
                + "deal_lat VARCHAR"
                + ");";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Timber.w("upgrading database: old version = %d, new version = %d", oldVersion, newVersion);
            // There is no migration, so every upgrade loses all stored deals and onCreate rebuilds
            // an empty table.
            db.execSQL("DROP TABLE IF EXISTS " + RestaurantContentProvider.TABLE_DEALS);
            onCreate(db);
        }
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper. The database file is opened or created on the first
        // getWritableDatabase or getReadableDatabase call.
        mDbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri aUri) {
        return null;
    }

    @Override
    public int delete(Uri aUri, String aWhere, String[] aWhereArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        String table = null;
        int count = 0;

        switch (sUriMatcher.match(aUri)) {
            case DEALS_URI:
                table = TABLE_DEALS;
                break;
            default:
                break;
        }

        // A null aWhere deletes every row in the table.
        count = db.delete(table, aWhere, aWhereArgs);
        // Observers are notified even when no row matched, so they re-query after every call.
        getContext().getContentResolver().notifyChange(aUri, null);
        return count;
    }

    @Override
    public int update(Uri aUri, ContentValues aValues, String aWhere, String[] aWhereArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        String table = null;
        int count = 0;

        switch (sUriMatcher.match(aUri)) {
            case DEALS_URI:
                table = TABLE_DEALS;
                break;
            default:
                break;
        }

        // Returns the number of rows changed, and only columns present in aValues are written.
        count = db.update(table, aValues, aWhere, aWhereArgs);
        getContext().getContentResolver().notifyChange(aUri, null);
        return count;
    }

    @Override
    public Uri insert(Uri aUri, ContentValues aValues) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        String table = null;
        switch (sUriMatcher.match(aUri)) {
            case DEALS_URI:
                table = TABLE_DEALS;
                break;
            default:
                break;
        }

        // replace acts as INSERT OR REPLACE: a row with an existing deal_id is deleted and
        // reinserted under a new _id.
        long rowId = db.replace(table, "", aValues);
        // replace returns -1 on failure, and AUTOINCREMENT ids start at 1, so a positive value
        // means a row was written.
        if (rowId > 0) {
            // For example, rowId 5 yields the deals URI with /5 appended. Observers are notified
            // on the base URI, not on this row URI.
            Uri rowUri = ContentUris.withAppendedId(aUri, rowId);
            getContext().getContentResolver().notifyChange(aUri, null);
            return rowUri;
        }

        throw new SQLException("Failed to insert row into " + aUri);
    }

    @Override
    public int bulkInsert(Uri aUri, ContentValues[] aValues) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        String table = null;

        String deleteWhere = null;
        String[] deleteWhereArguments = null;
        boolean doSyncDelete = false;
        boolean deletePending = false;
        int numInserted = 0;

        // The wipe and every replace commit together or not at all. If anything throws,
        // endTransaction in the finally block rolls the whole batch back.
        db.beginTransaction();
        try {
            switch (sUriMatcher.match(aUri)) {
                case DEALS_URI:
                    table = TABLE_DEALS;
                    // delete old data before inserting the full set
                    db.delete(table, null, null);
                    break;
                default:
                    break;
            }

            for (ContentValues value : aValues) {
                // Duplicate deal_ids within aValues leave only the last row, but each element is
                // still counted. For example, three values with two sharing a deal_id store two
                // rows and return 3.
                db.replace(table, "", value);
                numInserted++;
            }

            // one last deletion pass
            if (doSyncDelete && deletePending) {
                db.delete(table, deleteWhere, deleteWhereArguments);
            }
            // Without this call, endTransaction rolls back the delete and every replace.
            db.setTransactionSuccessful();
            getContext().getContentResolver().notifyChange(aUri, null);
        } finally {
            db.endTransaction();
        }

        return numInserted;
    }

    @Override
    public Cursor query(Uri aUri, String[] aProjection, String aSelection, String[] aSelectionArgs, String aSortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        switch (sUriMatcher.match(aUri)) {
            case DEALS_URI: {
                qb.setTables(TABLE_DEALS);
                break;
            }
            default:
                break;
        }

        // No groupBy or having clause is used, and a null projection returns all columns.
        Cursor result = qb.query(db, aProjection, aSelection, aSelectionArgs, null, null, aSortOrder);
        // This ties the cursor to the notifyChange calls that the write methods make on the same
        // URI.
        result.setNotificationUri(getContext().getContentResolver(), aUri);
        return result;
    }

    /**
     * Returns a new array with arg first and the existing arguments shifted one place. For
     * example, {"a","b"} with "x" gives {"x","a","b"}, and a null input gives a one-element array.
     */
    private String[] insertSelectionArg(String[] selectionArgs, String arg) {
        String[] newSelectionArgs;
        if (selectionArgs == null) {
            newSelectionArgs = new String[]{arg};
        } else {
            newSelectionArgs = new String[selectionArgs.length + 1];
            newSelectionArgs[0] = arg;
            System.arraycopy(selectionArgs, 0, newSelectionArgs, 1, selectionArgs.length);
        }
        return newSelectionArgs;
    }

    /**
     * Joins two conditions with AND, so "a=?" and "b=?" give "a=? AND b=?". A null aWhere returns
     * aAppend alone, and no parentheses are added.
     */
    private String appendWhere(String aWhere, String aAppend) {
        if (aWhere != null) {
            return aWhere + " AND " + aAppend;
        } else {
            return aAppend;
        }
    }
}
