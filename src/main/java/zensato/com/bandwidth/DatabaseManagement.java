/*
 * Wraps a SQLite database holding one account table. Each row stores the billing day, when it was
 * set, a certificate column and mobile usage counters. Callers call open before any query or
 * update and close afterwards; each open builds a new helper and writable handle. Reads filter by
 * email and account number, and writes target a row by integer id, returning the row id or update
 * count, or 0 when a SQLException is caught.
 */
package zensato.com.bandwidth;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

import zensato.com.model.Account;

public class DatabaseManagement {
    private Context mContext;
    private SQLiteDatabase mSQLiteDatabase;
    private DatabaseHelper mDatabaseHelper;
    static final String DATABASE_NAME = "ocs_vpn_database";
    /**
     * Raising this makes onUpgrade drop the table, discarding every stored account.
     */
    static final int DATABASE_VERSION = 3;
    static final String ACCOUNT_TABLE = "account_management";
    static final String ACCOUNT_ID = "_id";
    static final String ACCOUNT_EMAIL = "_email";
    static final String ACCOUNT_OCS_NUMBER = "_ocs_number";
    static final String ACCOUNT_BILLING_DATE = "_billing_date";
    static final String ACCOUNT_SET_BILLING_DATE = "_set_billing_date_time";
    static final String ACCOUNT_CERT = "_certificate";
    static final String ACCOUNT_MOBILEBW = "_mobilebw";
    static final String ACCOUNT_TOTALMOBILEBW = "_totalMobileBw";
    /**
     * The usage counters are text columns, which is why getAll parses them with Long.parseLong.
     */
    static final String CREATE_ACCOUNT_TABLE = "create table " + ACCOUNT_TABLE
            + " (" + ACCOUNT_ID + " integer primary key autoincrement, "
            + ACCOUNT_EMAIL + " text not null," + ACCOUNT_OCS_NUMBER
            + " text not null," + ACCOUNT_BILLING_DATE + " integer default 0,"
            + ACCOUNT_SET_BILLING_DATE + " text not null," + ACCOUNT_CERT
            + " text default 0," + ACCOUNT_MOBILEBW + " text default 0,"
            + ACCOUNT_TOTALMOBILEBW + " text default 0" + ")";

    public DatabaseManagement(Context context) {
        mContext = context;
    }

    public void open() {
        mDatabaseHelper = new DatabaseHelper(mContext, DATABASE_NAME, null,
                DATABASE_VERSION);
        // On first use this runs onCreate to build the table; when the version rises, it runs
        // onUpgrade.
        mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
    }

    public ArrayList<Account> getAll(String email, String ocsNumber) {
        ArrayList<Account> listAccounts = new ArrayList<Account>();
        // An empty projection selects all columns. String.valueOf turns a null email or number
        // into the text "null", which is then matched literally.
        Cursor cursor = mSQLiteDatabase.query(ACCOUNT_TABLE, new String[] {},
                ACCOUNT_EMAIL + "=? AND " + ACCOUNT_OCS_NUMBER + "=?",
                new String[] { String.valueOf(email), String.valueOf(ocsNumber) },
                null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Account account = new Account();
                account.id = cursor.getInt(cursor.getColumnIndex(ACCOUNT_ID));
                account.email = cursor.getString(cursor
                        .getColumnIndex(ACCOUNT_EMAIL));
                account.ocsNumber = cursor.getString(cursor
                        .getColumnIndex(ACCOUNT_OCS_NUMBER));
                account.billingDate = cursor.getInt(cursor
                        .getColumnIndex(ACCOUNT_BILLING_DATE));
                // Long.parseLong throws NumberFormatException if the stored text is not a decimal
                // number.
                account.timeSetBillingDate = Long.parseLong(cursor
                        .getString(cursor
                                .getColumnIndex(ACCOUNT_SET_BILLING_DATE)));
                account.cert = cursor.getString(cursor
                        .getColumnIndex(ACCOUNT_CERT));
                account.mobilebw = Long.parseLong(cursor.getString(cursor
                        .getColumnIndex(ACCOUNT_MOBILEBW)));
                listAccounts.add(account);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return listAccounts;

    }

    public long insert(Account account) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(ACCOUNT_EMAIL, account.email);
        contentValues.put(ACCOUNT_OCS_NUMBER, account.ocsNumber);
        contentValues.put(ACCOUNT_BILLING_DATE, account.billingDate);
        // Stored as a decimal string so getAll can parse it back to a long.
        contentValues
                .put(ACCOUNT_SET_BILLING_DATE, "" + account.timeSetBillingDate);
        // New rows start with zero mobile usage, whatever account.mobilebw holds.
        contentValues.put(ACCOUNT_MOBILEBW, 0);
        long i = 0;
        try {
            i = mSQLiteDatabase.insert(ACCOUNT_TABLE, null, contentValues);
        } catch (SQLException e) {
            Log.d(DatabaseManagement.class.getSimpleName(), e.getMessage());
        }
        return i;
    }

    public long updateMobileBw(int accountId, long mobileBw) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(ACCOUNT_MOBILEBW, "" + mobileBw);
        long i = 0;
        try {
            // The int id is concatenated into the where clause; the return value is the number of
            // rows changed.
            i = mSQLiteDatabase.update(ACCOUNT_TABLE, contentValues, ACCOUNT_ID
                    + "=" + accountId, null);
        } catch (SQLException e) {
            Log.d(DatabaseManagement.class.getSimpleName(), e.getMessage());
        }
        return i;
    }

    public long updateTotalMobileBw(int accountId, long mobileBw) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(ACCOUNT_TOTALMOBILEBW, "" + mobileBw);
        long i = 0;
        try {
            i = mSQLiteDatabase.update(ACCOUNT_TABLE, contentValues, ACCOUNT_ID
                    + "=" + accountId, null);
        } catch (SQLException e) {
            Log.d(DatabaseManagement.class.getSimpleName(), e.getMessage());
        }
        return i;
    }

    public long update(int accountId, int billingDate, long timeSetBillDate) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(ACCOUNT_BILLING_DATE, billingDate);
        // Passed as a long, but the text column's affinity stores it as text, so getAll still
        // parses it.
        contentValues.put(ACCOUNT_SET_BILLING_DATE, timeSetBillDate);
        long i = 0;
        try {
            i = mSQLiteDatabase.update(ACCOUNT_TABLE, contentValues, ACCOUNT_ID
                    + "=" + accountId, null);
        } catch (SQLException e) {
            Log.d(DatabaseManagement.class.getSimpleName(), e.getMessage());
        }
        return i;
    }

    public class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context, String name,
                SQLiteDatabase.CursorFactory factory, int version) {
            // The factory argument is ignored; null is always passed.
            super(context, name, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            sqLiteDatabase.execSQL(CREATE_ACCOUNT_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion,
                int newVersion) {
            Log.w("DATABASE", "Upgrading database from version " + oldVersion
                    + " to " + newVersion
                    + ", which will destroy all old data");
            // Drops and recreates the table, so no rows survive an upgrade.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + ACCOUNT_TABLE);
            onCreate(sqLiteDatabase);
        }
    }

    /**
     * The null checks let close run even if open was never called.
     */
    public void close() {
        if (mSQLiteDatabase != null) {
            mSQLiteDatabase.close();
        }
        if (mDatabaseHelper != null) {
            mDatabaseHelper.close();
        }
    }
}
