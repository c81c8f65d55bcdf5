/*
 * Defines the schema and URIs of the content provider whose authority is declared at the bottom:
 * the dbPerson table, its column names and SQL types, and the SQL used to create, upgrade and
 * bulk-insert into it. The Columns enum supplies every name, and PROJECTION, the CREATE TABLE
 * statement and the INSERT statement all list the columns in the enum's declared order. The rows
 * hold the server entries written by VPNServer.toContentValues.
 */
package com.peltatro.provider;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.util.Log;

import com.peltatro.provider.util.ColumnMetadata;

/**
 * Table definitions and URIs for the com.peltatro.provider.PoCProvider content provider.
 */
public abstract class PoCContent {

    public static final class DbPerson extends PoCContent {
        /** The name of this table in the database. */
        public static final String TABLE_NAME = "dbPerson";
        /** MIME type for lists of entries. */
        public static final String TYPE_DIR_TYPE = "vnd.android.cursor.dir/poc-dbperson";
        /** MIME type for an individual entry. */
        public static final String TYPE_ELEM_TYPE = "vnd.android.cursor.item/poc-dbperson";

        private static final String LOG_TAG = DbPerson.class.getSimpleName();

        /** The path for getting a list of all entries. */
        public static final Uri CONTENT_URI = Uri.parse(PoCContent.CONTENT_URI + "/" + TABLE_NAME);
        /** The list of columns to be returned. */
        public static final String[] PROJECTION = new String[]{
                Columns.ID.getName(),
                Columns.COUNTRY.getName(),
                Columns.DEFAULT.getName(),
                Columns.IP.getName(),
                Columns.IPWITHOUTECNRYPT.getName()
        };

        /**
         * getIndex returns ordinal(), which equals the column's position in PROJECTION only while
         * the enum order and the PROJECTION order agree, so reordering the constants shifts every
         * index.
         */
        public static enum Columns implements ColumnMetadata {
            ID("_id", "integer"),
            COUNTRY("country", "text"),
            DEFAULT("defaultt", "integer"),
            IP("ip", "text"),
            IPWITHOUTECNRYPT("ipwithoutencrypt", "text");

            private final String mName;
            private final String mType;

            Columns(String name, String type) {
                mName = name;
                mType = type;
            }

            @Override
            public int getIndex() {
                return ordinal();
            }

            @Override
            public String getName() {
                return mName;
            }

            @Override
            public String getType() {
                return mType;
            }
        }

        private DbPerson() {
        }

        public static void createTable(SQLiteDatabase db) {
            // Builds "CREATE TABLE dbPerson (_id integer, country text, defaultt integer, ip text,
            // ipwithoutencrypt text, PRIMARY KEY (_id));". Because _id is an integer column and
            // the only primary key, SQLite treats it as the rowid and assigns it when an insert
            // leaves it out.
            db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                    + Columns.ID.getName() + " " + Columns.ID.getType() + ", "
                    + Columns.COUNTRY.getName() + " " + Columns.COUNTRY.getType() + ", "
                    + Columns.DEFAULT.getName() + " " + Columns.DEFAULT.getType() + ", "
                    + Columns.IP.getName() + " " + Columns.IP.getType() + ", "
                    + Columns.IPWITHOUTECNRYPT.getName() + " " + Columns.IPWITHOUTECNRYPT.getType() + ", "
                    + "PRIMARY KEY (" + Columns.ID.getName() + ")"
                    + ");");
            // The index is named dbPerson_lastName but covers the default column, which speeds up
            // queries that filter on the flag.
            db.execSQL("CREATE INDEX " + TABLE_NAME + "_lastName on " + TABLE_NAME + "("
                    + Columns.DEFAULT.getName() + ");");
        }

        /**
         * Only an old version below 1 drops and recreates the table, which loses every row. Equal
         * versions do nothing, and any other change throws, so raising the database version needs
         * a new branch here first.
         */
        public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 1) {
                Log.i(LOG_TAG, "Upgrading from version " + oldVersion + " to "
                        + newVersion + ", data will be lost!");
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                createTable(db);
            } else if (oldVersion != newVersion) {
                throw new IllegalStateException("Error upgrading the database to version "
                        + newVersion);
            }
        }

        /** Creates the SQL query for inserting several rows at once. */
        static String getBulkInsertString() {
            // The placeholders follow the same column order in which bindValuesInBulkInsert binds
            // them.
            return "INSERT INTO " + TABLE_NAME + " ( "
                    + Columns.ID.getName() + ", "
                    + Columns.COUNTRY.getName() + ", "
                    + Columns.DEFAULT.getName() + ", "
                    + Columns.IP.getName() + ", "
                    + Columns.IPWITHOUTECNRYPT.getName()
                    + " ) VALUES (?, ?, ?, ?, ?)";
        }

        /** Binds the values in the SQL string used for bulk insert. */
        static void bindValuesInBulkInsert(SQLiteStatement stmt, ContentValues values) {
            // SQLiteStatement bind indexes start at 1, not 0.
            int index = 1;
            // getAsLong returns null for an absent or non-numeric value, and unboxing that into
            // bindLong throws, so bulk-insert values must hold numeric _id and default entries.
            stmt.bindLong(index++, values.getAsLong(Columns.ID.getName()));
            String temp = values.getAsString(Columns.COUNTRY.getName());
            // A missing string is bound as an empty string rather than SQL NULL. The same rule
            // applies to both address columns.
            stmt.bindString(index++, temp == null ? "" : temp);
            stmt.bindLong(index++, values.getAsLong(Columns.DEFAULT.getName()));
            temp = values.getAsString(Columns.IP.getName());
            stmt.bindString(index++, temp == null ? "" : temp);
            temp = values.getAsString(Columns.IPWITHOUTECNRYPT.getName());
            stmt.bindString(index++, temp == null ? "" : temp);
        }
    }

    /** The authority for this provider. */
    private static final String AUTHORITY = "com.peltatro.provider.PoCProvider";

    /** The content:// style URL for this provider. */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    private PoCContent() {
        // Non-instantiable class
    }

}
