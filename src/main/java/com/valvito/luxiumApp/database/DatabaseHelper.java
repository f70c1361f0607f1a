/*
 * Creates and manages a SQLite database with four tables, named for groups, devices, sequences and
 * sequence items, and offers read, upsert and delete operations on the group and device tables. A
 * caller builds the helper, calls openDatabase to keep one writable connection in the database
 * field, runs the CRUD methods and finally calls closeDatabase. Every CRUD method checks that
 * field for null: when the database is not open it returns its default (-1, null or an empty list)
 * or does nothing, rather than failing. All CRUD methods run inside one class-wide lock, and each
 * logs and swallows any SQLException instead of throwing it.
 */
package com.valvito.luxiumApp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * File name handed to SQLiteOpenHelper; Android keeps the file under this name in the app's
     * private databases directory.
     */
    private static final String DATABASE_NAME = "luxium.db";

    private final String TAG = "DatabaseHelper";
    /**
     * Schema version; raising it makes SQLiteOpenHelper call onUpgrade, which drops every table
     * and its data before recreating them.
     */
    private static final int DATABASE_VERSION = 1;


    private static final String TABLE_GROUP = "GroupTable";
    private static final String COL_GROUP_ID = "group_id";
    private static final String COL_GROUP_NAME = "group_name";

    private static final String TABLE_DEVICE = "DeviceTable";
    private static final String COL_DEVICE_ID = "device_id";
    private static final String COL_DEVICE_NAME = "device_name";
    private static final String COL_DEVICE_ADDRESS = "device_address";
    /**
     * Holds a group id that ties a device to a GroupTable row. The schema declares no foreign key,
     * so deleting a group leaves its devices in place unless deleteDeviceByGroupId is also called.
     */
    private static final String COL_DEVICE_GROUP_ID = "device_group_id";

    private static final String TABLE_SEQUENCE = "SequenceTable";
    private static final String COL_SEQUENCE_ID = "sequence_id";
    private static final String COL_SEQUENCE_NAME = "sequence_name";

    private static final String TABLE_SEQUENCE_ITEM = "SequenceItemTable";
    private static final String COL_SEQUENCE_ITEM_ID = "sequence_item_id";
    private static final String COL_SEQUENCE_ITEM_COLOR = "sequence_item_color";
    private static final String COL_SEQUENCE_ITEM_DURATION = "sequence_item_duration";
    private static final String COL_SEQUENCE_ITEM_TRANSITION = "sequence_item_transition";
    /**
     * Ties an item to a SequenceTable row by id, also without a declared constraint.
     */
    private static final String COL_SEQUENCE_ITEM_SEQUENCE_ID = "sequence_item_sequence_id";


    /**
     * Single writable connection set by openDatabase. It is null until then, and every CRUD method
     * checks it before touching the database.
     */
    private SQLiteDatabase database;
    /**
     * Static, so this one lock is shared by all helper instances even though each instance has its
     * own connection field. It keeps the query-then-write steps of the upsert methods from
     * interleaving with other calls.
     */
    private static Object DB_LOCK = new Object();

    /**
     * Only records the name and version. The file and tables are created later, on the first
     * getWritableDatabase call made by openDatabase.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * SQLiteOpenHelper calls this once, when the database file does not exist yet. The tables are
     * created in the order written, and if any CREATE throws SQLException, the exception is logged
     * and the statements after it are skipped, leaving the schema partly built.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        Log.d(TAG, "onCreate");

        try {
            // Each id column is INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite assigns increasing
            // ids that are not reused after deletes, unless an insert supplies its own id value.
            String sql_create_group_table = "CREATE TABLE " + TABLE_GROUP + " (" + COL_GROUP_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_GROUP_NAME + " VARCHAR);";
            db.execSQL(sql_create_group_table);

            String sql_create_device_table = "CREATE TABLE " + TABLE_DEVICE + " (" + COL_DEVICE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_DEVICE_NAME + " VARCHAR, " + COL_DEVICE_ADDRESS + " VARCHAR, " + COL_DEVICE_GROUP_ID + " INTEGER);";
            db.execSQL(sql_create_device_table);

            String sql_create_sequence_table = "CREATE TABLE " + TABLE_SEQUENCE + " (" + COL_SEQUENCE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_SEQUENCE_NAME + " VARCHAR);";
            db.execSQL(sql_create_sequence_table);

            String sql_create_sequence_item_table = "CREATE TABLE " + TABLE_SEQUENCE_ITEM + " (" + COL_SEQUENCE_ITEM_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_SEQUENCE_ITEM_COLOR + " VARCHAR, " + COL_SEQUENCE_ITEM_DURATION + " INTEGER, " + COL_SEQUENCE_ITEM_TRANSITION + " DOUBLE, " + COL_SEQUENCE_ITEM_SEQUENCE_ID + " INTEGER);";
            db.execSQL(sql_create_sequence_item_table);

        } catch (SQLException ex) {
            Log.e(TAG, ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Runs when DATABASE_VERSION is higher than the stored version. Nothing is migrated, so every
     * stored group, device and sequence is lost, and exceptions here are not caught. IF EXISTS
     * keeps each drop from failing when a table is missing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUP);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEVICE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SEQUENCE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SEQUENCE_ITEM);

        // Reuses onCreate so that the rebuilt schema always matches the current CREATE statements.
        onCreate(db);
    }

    /**
     * Must run before any CRUD method. getWritableDatabase may first trigger onCreate or
     * onUpgrade, and it throws if the file cannot be opened.
     */
    public void openDatabase() throws SQLException {
        this.database = this.getWritableDatabase();
    }

    /**
     * Requires a prior openDatabase call, because the field is dereferenced here without a null
     * check.
     */
    public void closeDatabase() {
        database.close();
    }

    // Group CRUD
    public int getGroupCount() {

        // -1 means the database was not open or the query failed. This keeps those cases apart
        // from an empty table, which yields 0.
        int count = -1;

        synchronized (DB_LOCK) {
            try {
                if (database != null) {
                    // Counts by fetching every row and reading the cursor's size, not by running
                    // COUNT(*).
                    String sql = "SELECT * FROM " + TABLE_GROUP;
                    Cursor cursor = database.rawQuery(sql, null);
                    if (cursor != null) {
                        count = cursor.getCount();
                        cursor.close();
                    }
                }
            } catch (SQLException ex) {
                Log.e(TAG, ex.getMessage());
                ex.printStackTrace();
            }
        }

        return count;
    }

    /**
     * Builds a fresh list on each call. The list is empty when the table is empty, the database is
     * not open or the query fails.
     */
    public ArrayList<Group> getAllGroupList() {

        synchronized (DB_LOCK) {
            ArrayList<Group> list = new ArrayList<>();

            try {
                if (database != null) {
                    String sql = "SELECT * FROM " + TABLE_GROUP;
                    Cursor cursor = database.rawQuery(sql, null);
                    if (cursor != null) {
                        // The do-while reads the current row before advancing, so it needs this
                        // check: on an empty cursor moveToFirst fails, and reading a column would
                        // throw.
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            do {
                                Group group = new Group();
                                // Columns are looked up by name, so the mapping does not depend on
                                // the column order that SELECT * returns.
                                group.groupId = cursor.getInt(cursor.getColumnIndex(COL_GROUP_ID));
                                group.groupName = cursor.getString(cursor.getColumnIndex(COL_GROUP_NAME));
                                list.add(group);
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    }
                }
            } catch (SQLException ex) {
                Log.e(TAG, ex.getMessage());
                ex.printStackTrace();
            }

            return list;
        }
    }

    /**
     * The name is bound as a parameter, and String.valueOf turns a null name into the text "null".
     * The name column is not unique, so only the first row the cursor returns is used. The method
     * returns null when nothing matches, when the database is not open or when the query fails.
     */
    public Group getGroupByName(String name) {

        synchronized (DB_LOCK) {
            Group group = null;

            try {
                if (database != null) {
                    String sql = "SELECT * FROM " + TABLE_GROUP + " WHERE " + COL_GROUP_NAME + "=?";
                    Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(name)});
                    if (cursor != null) {
                        if (cursor.getCount() == 0) {
                            cursor.close();
                            // Returning from inside the synchronized block still releases the
                            // lock.
                            return null;
                        } else {
                            cursor.moveToFirst();
                            group = new Group();
                            group.groupId  = cursor.getInt(cursor.getColumnIndex(COL_GROUP_ID));
                            group.groupName = cursor.getString(cursor.getColumnIndex(COL_GROUP_NAME));
                        }
                        cursor.close();
                    }
                }
            } catch (SQLException ex) {
                Log.e(TAG, ex.getMessage());
                ex.printStackTrace();
            }

            return group;
        }
    }

    /**
     * Upserts by group id: it updates the row with that id if one exists and inserts otherwise.
     * The result is the new row id (or -1) from insert, but the number of changed rows from
     * update, so the two outcomes cannot be read the same way. The result is also -1 when the
     * database is not open.
     */
    public int insertOrUpdateGroup(Group group) {

        synchronized (DB_LOCK) {
            ContentValues values = new ContentValues();
            // Putting the id into the values makes an insert store exactly that id instead of
            // letting AUTOINCREMENT choose one. For example, a Group with groupId 7 that is not
            // yet stored is inserted as row 7.
            values.put(COL_GROUP_ID, group.groupId);
            values.put(COL_GROUP_NAME, group.groupName);

            int result = -1;

            try {
                if (database != null) {
                    String selectQuery = "SELECT * FROM " + TABLE_GROUP + " WHERE " + COL_GROUP_ID + "=" + group.groupId;
                    Cursor cursor = database.rawQuery(selectQuery, null);
                    if (cursor != null) {
                        if (cursor.getCount() == 0) {
                            // insert returns a long row id, and the cast keeps it intact for ids
                            // up to Integer.MAX_VALUE.
                            result = (int) database.insert(TABLE_GROUP, null, values);
                        } else {
                            result = database.update(TABLE_GROUP, values, COL_GROUP_ID + "=" + group.groupId, null);
                        }
                        cursor.close();
                    }
                }
            } catch (SQLException ex) {
                Log.e(TAG, ex.getMessage());
                ex.printStackTrace();
            }

            return result;
        }
    }

    /**
     * Removes only the group row. Deleting an id that does not exist changes nothing.
     */
    public void deleteGroupById(int groupId) {

        synchronized (DB_LOCK) {
            try {
                if (database != null) {
                    String deleteQuery = "DELETE FROM " + TABLE_GROUP + " WHERE " + COL_GROUP_ID + "=" + groupId;
                    database.execSQL(deleteQuery);
                }
            } catch (SQLException ex) {
                Log.e(TAG, ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    public void deleteAllGroupList() {

        synchronized (DB_LOCK) {
            try {
                if (database != null) {
                    // Removes every row whose id is zero or greater, which covers all ids
                    // AUTOINCREMENT generates, since those start at 1.
                    String deleteQuery = "DELETE FROM " + TABLE_GROUP + " WHERE " + COL_GROUP_ID + " >= 0";
                    database.execSQL(deleteQuery);
                }
            } catch (SQLException ex) {
                Log.e(TAG, ex.getMessage());
                ex.printStackTrace();
            }
        }
    }




    // Device CRUD
    public int getDeviceCount() {

        // Uses the same -1 convention as getGroupCount for a database that is not open or a failed
        // query.
        int count = -1;

        synchronized (DB_LOCK) {
            try {
                if (database != null) {
                    String sql = "SELECT * FROM " + TABLE_DEVICE;
                    Cursor cursor = database.rawQuery(sql, null);
                    if (cursor != null) {
                        count = cursor.getCount();
                        cursor.close();
                    }
                }
            } catch (SQLException ex) {
                Log.e(TAG, ex.getMessage());
                ex.printStackTrace();
            }
        }

        return count;
    }

    /**
     * Same empty-list convention as getAllGroupList, with the same guard before the do-while.
     */
    public ArrayList<Device> getAllDeviceList() {

        synchronized (DB_LOCK) {
            ArrayList<Device> list = new ArrayList<>();

            try {
                if (database != null) {
                    String sql = "SELECT * FROM " + TABLE_DEVICE;
                    Cursor cursor = database.rawQuery(sql, null);
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            do {
                                Device device = new Device();
                                device.deviceId = cursor.getInt(cursor.getColumnIndex(COL_DEVICE_ID));
                                device.deviceName = cursor.getString(cursor.getColumnIndex(COL_DEVICE_NAME));
                                device.deviceAddress = cursor.getString(cursor.getColumnIndex(COL_DEVICE_ADDRESS));
                                device.deviceGroupId = cursor.getInt(cursor.getColumnIndex(COL_DEVICE_GROUP_ID));
                                list.add(device);
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    }
                }
            } catch (SQLException ex) {
                Log.e(TAG, ex.getMessage());
                ex.printStackTrace();
            }

            return list;
        }
    }

    /**
     * Returns the devices whose group column equals groupId. An id that no device carries yields
     * an empty list.
     */
    public ArrayList<Device> getDeviceListByGroupId(int groupId) {

        synchronized (DB_LOCK) {
            ArrayList<Device> list = new ArrayList<>();

            try {
                if (database != null) {
                    String sql = "SELECT * FROM " + TABLE_DEVICE + " WHERE " + COL_DEVICE_GROUP_ID + "=" + groupId;
                    Cursor cursor = database.rawQuery(sql, null);
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            do {
                                Device device = new Device();
                                device.deviceId = cursor.getInt(cursor.getColumnIndex(COL_DEVICE_ID));
                                device.deviceName = cursor.getString(cursor.getColumnIndex(COL_DEVICE_NAME));
                                device.deviceAddress = cursor.getString(cursor.getColumnIndex(COL_DEVICE_ADDRESS));
                                device.deviceGroupId = cursor.getInt(cursor.getColumnIndex(COL_DEVICE_GROUP_ID));
                                list.add(device);
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    }
                }
            } catch (SQLException ex) {
                Log.e(TAG, ex.getMessage());
                ex.printStackTrace();
            }

            return list;
        }
    }

    /**
     * Upserts keyed by address, not by id: if any row has this address, every such row is updated;
     * otherwise a new row is inserted. The device id is left out of the values, so an insert gets
     * an AUTOINCREMENT id and an update keeps the existing id. The result is the insert's row id
     * (or -1) or the count of updated rows.
     */
    public int insertOrUpdateDevice(Device device) {

        synchronized (DB_LOCK) {
            ContentValues values = new ContentValues();
            values.put(COL_DEVICE_NAME, device.deviceName);
            values.put(COL_DEVICE_ADDRESS, device.deviceAddress);
            values.put(COL_DEVICE_GROUP_ID, device.deviceGroupId);

            int result = -1;

            try {
                if (database != null) {
                    // The same argument array serves both the lookup and the update's where
                    // clause, so both match exactly the same rows. A null address becomes the text
                    // "null".
                    String[] addressArgs = new String[]{String.valueOf(device.deviceAddress)};
                    String selectQuery = "SELECT * FROM " + TABLE_DEVICE + " WHERE " + COL_DEVICE_ADDRESS + "=?";
                    Cursor cursor = database.rawQuery(selectQuery, addressArgs);
                    if (cursor != null) {
                        if (cursor.getCount() == 0) {
                            result = (int) database.insert(TABLE_DEVICE, null, values);
                        } else {
                            result = database.update(TABLE_DEVICE, values, COL_DEVICE_ADDRESS + "=?", addressArgs);
                        }
                        cursor.close();
                    }
                }
            } catch (SQLException ex) {
                Log.e(TAG, ex.getMessage());
                ex.printStackTrace();
            }

            return result;
        }
    }

    /**
     * Removes every device carrying this group id. This is the counterpart to deleteGroupById,
     * which leaves devices in place.
     */
    public void deleteDeviceByGroupId(int groupId) {

        synchronized (DB_LOCK) {
            try {
                if (database != null) {
                    String deleteQuery = "DELETE FROM " + TABLE_DEVICE + " WHERE " + COL_DEVICE_GROUP_ID + "=" + groupId;
                    database.execSQL(deleteQuery);
                }
            } catch (SQLException ex) {
                Log.e(TAG, ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    /**
     * The address is bound as a parameter, and a null address is turned into the text "null"
     * before matching.
     */
    public void deleteDeviceByAddress(String address) {

        synchronized (DB_LOCK) {
            try {
                if (database != null) {
                    String deleteQuery = "DELETE FROM " + TABLE_DEVICE + " WHERE " + COL_DEVICE_ADDRESS + "=?";
                    database.execSQL(deleteQuery, new Object[]{String.valueOf(address)});
                }
            } catch (SQLException ex) {
                Log.e(TAG, ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    public void deleteAllDeviceList() {

        synchronized (DB_LOCK) {
            try {
                if (database != null) {
                    // Like deleteAllGroupList, this clears every row whose id is zero or greater.
                    String deleteQuery = "DELETE FROM " + TABLE_DEVICE + " WHERE " + COL_DEVICE_ID + " >= 0";
                    database.execSQL(deleteQuery);
                }
            } catch (SQLException ex) {
                Log.e(TAG, ex.getMessage());
                ex.printStackTrace();
            }
        }
    }
}
