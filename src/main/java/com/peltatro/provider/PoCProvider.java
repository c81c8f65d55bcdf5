package com.peltatro.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.peltatro.provider.PoCContent.DbPerson;

import java.util.ArrayList;

/**
 * Stores the VPN server list in the dbPerson table. Every change is notified on the table's URI,
 * so loaders reading it reload; a batch is applied in one transaction and notified once, after
 * it, so no load sees part of a list.
 */
public class PoCProvider extends ContentProvider {

    private static final String DATABASE_NAME = "PoCProvider.db";
    private static final int DATABASE_VERSION = 1;

    private static final int DBPERSON = 1;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(PoCContent.CONTENT_URI.getAuthority(), DbPerson.TABLE_NAME, DBPERSON);
    }

    private SQLiteOpenHelper mDatabaseHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            DbPerson.createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            DbPerson.upgradeTable(db, oldVersion, newVersion);
        }
    }

    @Override
    public boolean onCreate() {
        mDatabaseHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        checkUri(uri);
        return DbPerson.TYPE_DIR_TYPE;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        checkUri(uri);
        Cursor cursor = mDatabaseHelper.getReadableDatabase().query(DbPerson.TABLE_NAME,
                projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), DbPerson.CONTENT_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkUri(uri);
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        long id = db.insert(DbPerson.TABLE_NAME, null, values);
        // A failed insert gives null, which applyBatch turns into OperationApplicationException.
        if (id < 0) {
            return null;
        }
        notifyChangeOutsideBatch(db);
        return ContentUris.withAppendedId(DbPerson.CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        checkUri(uri);
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        int count = db.delete(DbPerson.TABLE_NAME, selection, selectionArgs);
        notifyChangeOutsideBatch(db);
        return count;
    }

    /** Applies the whole batch or none of it, then notifies the change once. */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        ContentProviderResult[] results;
        db.beginTransaction();
        try {
            results = super.applyBatch(operations);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        getContext().getContentResolver().notifyChange(DbPerson.CONTENT_URI, null);
        return results;
    }

    /** Inside a batch's transaction (on this thread) the batch notifies once, when it ends. */
    private void notifyChangeOutsideBatch(SQLiteDatabase db) {
        if (!db.inTransaction()) {
            getContext().getContentResolver().notifyChange(DbPerson.CONTENT_URI, null);
        }
    }

    /** Rows are only replaced as a whole list (delete, then insert), never updated. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update is not supported");
    }

    /** Only the whole table is served: the app never asks for a single row. */
    private static void checkUri(Uri uri) {
        if (sUriMatcher.match(uri) != DBPERSON) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }
}
