/*
 * Keeps the app's local SQLite store. It holds a one-row context table (device id, selected
 * vehicle index, user id and password) and tables for vehicles, contacts, messages, maintenance
 * entries and services. Every setter is an upsert: it queries for the key, updates the matching
 * rows if any exist, and otherwise inserts with the key added. Readers take cursor columns by
 * position in the matching TABLE_*_FIELDS array, so each array must keep the same order as the
 * model constructor arguments built from it. New installs get the full schema from onCreate, while
 * existing stores are brought forward column by column in onUpgrade.
 */
package com.sytavel.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sytavel.models.Contact;
import com.sytavel.models.Maintenance;
import com.sytavel.models.Message;
import com.sytavel.models.Service;
import com.sytavel.models.Vehicle;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "driver";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing stores. A new column must
     * therefore be added in three places: the CREATE string, the fields array, and a new onUpgrade
     * step.
     */
    private static final int DATABASE_VERSION = 10;

    private static final String TABLE_CONTEXT = "context";
    private static final String FIELD_DEVICE_ID = "device_id";
    private static final String FIELD_VEHICLE_INDEX = "vehicle_index";
    private static final String FIELD_USER_ID = "user_id";
    private static final String FIELD_USER_PASSWORD = "pwd";
    /**
     * The order fixes the cursor indexes the getters use: 0 is the device id, 1 the vehicle index,
     * 2 the user id and 3 the password.
     */
    private static final String[] TABLE_CONTEXT_FIELDS = new String[]{FIELD_DEVICE_ID, FIELD_VEHICLE_INDEX, FIELD_USER_ID, FIELD_USER_PASSWORD};
    /**
     * The table has no key. It is kept to one row because setContext and setVehicleIndex update
     * with a null where clause, which touches every row, and insert only when the table is empty.
     */
    private static final String CREATE_TABLE_CONTEXT = "CREATE TABLE " + TABLE_CONTEXT + " (" + FIELD_DEVICE_ID + " TEXT, " + FIELD_VEHICLE_INDEX + " INTEGER, " + FIELD_USER_ID + " TEXT, " + FIELD_USER_PASSWORD + " TEXT);";

    private static final String TABLE_VEHICLE = "vehicle";
    private static final String FIELD_VEHICLE_ID = "id";
    private static final String FIELD_VEHICLE_ORDER = "sortOrder";
    private static final String FIELD_VEHICLE_CAPTION = "caption";
    private static final String FIELD_VEHICLE_BRAND = "brand";
    private static final String FIELD_VEHICLE_DESC = "desc";
    private static final String FIELD_VEHICLE_LICENCE = "licence";
    private static final String FIELD_VEHICLE_SHOP_ADDRESS = "shopAddress";
    private static final String FIELD_VEHICLE_FEEDBACK_LINK = "feedbackLink";
    private static final String FIELD_VEHICLE_URL_PLANNING_CONCESSION = "urlPlanningConcession";
    private static final String FIELD_VEHICLE_ANNUAL_MILEAGE = "annualMileage";
    private static final String FIELD_VEHICLE_DEPART_MILEAGE = "departMileage";
    private static final String FIELD_VEHICLE_ACTUEL_MILEAGE = "actuelMileage";
    private static final String FIELD_VEHICLE_VERSION = "versionId";
    private static final String FIELD_VEHICLE_INSURANCE_POLICY = "insurancePolicy";
    private static final String FIELD_VEHICLE_MISE_EN_CIRCULATION = "miseEnCirculation";
    /**
     * The id column has no unique constraint. Uniqueness comes only from setVehicle looking the id
     * up before deciding whether to insert.
     */
    private static final String CREATE_TABLE_VEHICLE = "CREATE TABLE " + TABLE_VEHICLE + " (" + FIELD_VEHICLE_ID + " TEXT, " + FIELD_VEHICLE_CAPTION + " TEXT, " +
            FIELD_VEHICLE_BRAND + " TEXT, " + FIELD_VEHICLE_DESC + " TEXT, " + FIELD_VEHICLE_LICENCE + " TEXT, " +
            FIELD_VEHICLE_SHOP_ADDRESS + " TEXT, " + FIELD_VEHICLE_ORDER + " INTEGER, " + FIELD_VEHICLE_FEEDBACK_LINK + " TEXT, " +
            FIELD_VEHICLE_URL_PLANNING_CONCESSION + " TEXT, " + FIELD_VEHICLE_ANNUAL_MILEAGE + " INTEGER ," +
            FIELD_VEHICLE_DEPART_MILEAGE + " INTEGER, " + FIELD_VEHICLE_ACTUEL_MILEAGE + " INTEGER, " + FIELD_VEHICLE_VERSION + " TEXT," +
            FIELD_VEHICLE_INSURANCE_POLICY + " TEXT, " + FIELD_VEHICLE_MISE_EN_CIRCULATION + " TEXT);";
    /**
     * getVehicle and getVehicles read by these positions: index 6 (sort order) and 9 to 11
     * (mileages) as ints, and the rest as strings. Reordering the array shifts every value passed
     * to the Vehicle constructor.
     */
    private static final String[] TABLE_VEHICLE_FIELDS = new String[]{FIELD_VEHICLE_ID, FIELD_VEHICLE_CAPTION, FIELD_VEHICLE_BRAND, FIELD_VEHICLE_DESC, FIELD_VEHICLE_LICENCE,
            FIELD_VEHICLE_SHOP_ADDRESS, FIELD_VEHICLE_ORDER, FIELD_VEHICLE_FEEDBACK_LINK, FIELD_VEHICLE_URL_PLANNING_CONCESSION, FIELD_VEHICLE_ANNUAL_MILEAGE,
            FIELD_VEHICLE_DEPART_MILEAGE, FIELD_VEHICLE_ACTUEL_MILEAGE, FIELD_VEHICLE_VERSION, FIELD_VEHICLE_INSURANCE_POLICY, FIELD_VEHICLE_MISE_EN_CIRCULATION};

    private static final String TABLE_CONTACT = "contact";
    private static final String FIELD_CONTACT_ID = "id";
    private static final String FIELD_CONTACT_CAPTION = "caption";
    private static final String FIELD_CONTACT_LINK = "link";
    private static final String FIELD_CONTACT_CALLBACK = "callback";
    private static final String FIELD_CONTACT_NAME = "name";
    private static final String FIELD_CONTACT_TYPE = "type";
    private static final String FIELD_CONTACT_VEHICLE = "vehicle";
    /**
     * Contact rows are matched on both id and vehicle, so the same contact id can be stored once
     * for each vehicle.
     */
    private static final String CREATE_TABLE_CONTACT = "CREATE TABLE " + TABLE_CONTACT + " (" + FIELD_CONTACT_ID + " TEXT, " + FIELD_CONTACT_VEHICLE + " TEXT, " +
            FIELD_CONTACT_TYPE + " TEXT, " + FIELD_CONTACT_CAPTION + " TEXT, " + FIELD_CONTACT_LINK + " TEXT, " + FIELD_CONTACT_CALLBACK + " INTEGER, " +
            FIELD_CONTACT_NAME + " TEXT);";
    /**
     * Index 1 (vehicle) is read back by no getter, because getContacts already filters on it.
     */
    private static final String[] TABLE_CONTACT_FIELDS = new String[]{FIELD_CONTACT_ID, FIELD_CONTACT_VEHICLE, FIELD_CONTACT_TYPE, FIELD_CONTACT_CAPTION, FIELD_CONTACT_LINK,
            FIELD_CONTACT_CALLBACK, FIELD_CONTACT_NAME};

    private static final String TABLE_MESSAGE = "message";
    private static final String FIELD_MESSAGE_ID = "id";
    private static final String FIELD_MESSAGE_VEHICLE = "vehicle";
    private static final String FIELD_MESSAGE_MAINTENANCE = "maintenance";
    private static final String FIELD_MESSAGE_DATE = "date";
    private static final String FIELD_MESSAGE_CAPTION = "caption";
    private static final String FIELD_MESSAGE_CONTENT = "content";
    private static final String FIELD_MESSAGE_STATUS = "status";
    private static final String FIELD_MESSAGE_LINK = "link";
    /**
     * The date is stored as TEXT and returned unchanged as a string.
     */
    private static final String CREATE_TABLE_MESSAGE = "CREATE TABLE " + TABLE_MESSAGE + " (" + FIELD_MESSAGE_ID + " TEXT, " + FIELD_MESSAGE_VEHICLE + " TEXT, " +
            FIELD_MESSAGE_MAINTENANCE + " TEXT, " + FIELD_MESSAGE_DATE + " TEXT, " + FIELD_MESSAGE_CAPTION + " TEXT, " + FIELD_MESSAGE_CONTENT + " TEXT, " +
            FIELD_MESSAGE_STATUS + " TEXT, " + FIELD_MESSAGE_LINK + " TEXT);";
    /**
     * getMessages reads all eight positions as strings, in this order, into the Message
     * constructor.
     */
    private static final String[] TABLE_MESSAGE_FIELDS = new String[]{FIELD_MESSAGE_ID, FIELD_MESSAGE_VEHICLE, FIELD_MESSAGE_MAINTENANCE, FIELD_MESSAGE_DATE, FIELD_MESSAGE_CAPTION,
            FIELD_MESSAGE_CONTENT, FIELD_MESSAGE_STATUS, FIELD_MESSAGE_LINK};

    private static final String TABLE_MAINTENANCE = "maintenance";
    private static final String FIELD_MAINTENANCE_ID = "id";
    private static final String FIELD_MAINTENANCE_VEHICLE = "vehicle";
    private static final String FIELD_MAINTENANCE_TYPE = "type";
    private static final String FIELD_MAINTENANCE_LEVEL = "level";
    private static final String FIELD_MAINTENANCE_DATE = "date";
    private static final String FIELD_MAINTENANCE_CAPTION = "caption";
    private static final String FIELD_MAINTENANCE_CONTENT = "content";
    private static final String FIELD_MAINTENANCE_PRICE = "price";
    private static final String FIELD_MAINTENANCE_ODOMETER = "odometer";
    private static final String FIELD_MAINTENANCE_INVOICE = "invoice";
    /**
     * Price is REAL and is read with getDouble; odometer is INTEGER and is read with getInt.
     */
    private static final String CREATE_TABLE_MAINTENANCE = "CREATE TABLE " + TABLE_MAINTENANCE + " (" + FIELD_MAINTENANCE_ID + " TEXT, " + FIELD_MAINTENANCE_VEHICLE + " TEXT, " + FIELD_MAINTENANCE_DATE +
            " TEXT, " + FIELD_MAINTENANCE_TYPE + " TEXT, " + FIELD_MAINTENANCE_LEVEL + " TEXT, " + FIELD_MAINTENANCE_CAPTION + " TEXT, " + FIELD_MAINTENANCE_CONTENT + " TEXT, " +
            FIELD_MAINTENANCE_PRICE + " REAL, " + FIELD_MAINTENANCE_ODOMETER + " INTEGER, " + FIELD_MAINTENANCE_INVOICE + " TEXT);";
    /**
     * getMaintenances skips index 1 (vehicle) and passes the other nine positions to the
     * Maintenance constructor.
     */
    private static final String[] TABLE_MAINTENANCE_FIELDS = new String[]{FIELD_MAINTENANCE_ID, FIELD_MAINTENANCE_VEHICLE, FIELD_MAINTENANCE_DATE, FIELD_MAINTENANCE_TYPE,
            FIELD_MAINTENANCE_LEVEL, FIELD_MAINTENANCE_CAPTION, FIELD_MAINTENANCE_CONTENT, FIELD_MAINTENANCE_PRICE, FIELD_MAINTENANCE_ODOMETER, FIELD_MAINTENANCE_INVOICE};

    private static final String TABLE_SERVICE = "service";
    private static final String FIELD_SERVICE_ID = "id";
    private static final String FIELD_SERVICE_VEHICLE = "vehicle";
    private static final String FIELD_SERVICE_CAPTION = "caption";
    private static final String CREATE_TABLE_SERVICE = "CREATE TABLE " + TABLE_SERVICE + " (" + FIELD_SERVICE_ID + " TEXT, " + FIELD_SERVICE_VEHICLE + " TEXT, " +
            FIELD_SERVICE_CAPTION + " TEXT);";
    /**
     * getServices reads only positions 0 and 2.
     */
    private static final String[] TABLE_SERVICE_FIELDS = new String[]{FIELD_SERVICE_ID, FIELD_SERVICE_VEHICLE, FIELD_SERVICE_CAPTION};

    public DatabaseHelper(Context context) {
        // Nothing is opened here. The file is created or upgraded on the first getReadableDatabase
        // or getWritableDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when no store exists yet. It builds all six tables at the current schema, so
        // none of the onUpgrade steps apply to them.
        db.execSQL(CREATE_TABLE_CONTEXT);
        db.execSQL(CREATE_TABLE_VEHICLE);
        db.execSQL(CREATE_TABLE_CONTACT);
        db.execSQL(CREATE_TABLE_MESSAGE);
        db.execSQL(CREATE_TABLE_MAINTENANCE);
        db.execSQL(CREATE_TABLE_SERVICE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps are cumulative: each later block tests oldVersion with <=, so a store at
        // version 1 runs every block in order up to the last. This first block runs only when
        // upgrading from version 1.
        if (oldVersion == 1) {
            db.execSQL("alter table " + TABLE_VEHICLE + " add column " + FIELD_VEHICLE_FEEDBACK_LINK + " TEXT;");
        }
        if (oldVersion <= 2) {
            db.execSQL("alter table " + TABLE_MAINTENANCE + " add column " + FIELD_MAINTENANCE_INVOICE + " TEXT;");
            // The service table is created here rather than altered, because the CREATE in
            // onCreate is the only other place it comes from.
            db.execSQL(CREATE_TABLE_SERVICE);
        }
        if (oldVersion <= 3)
            db.execSQL("alter table " + TABLE_MESSAGE + " add column " + FIELD_MESSAGE_LINK + " TEXT;");
        if (oldVersion <= 4)
            db.execSQL("alter table " + TABLE_CONTEXT + " add column " + FIELD_USER_ID + " TEXT;");
        if (oldVersion <= 5)
            db.execSQL("alter table " + TABLE_CONTEXT + " add column " + FIELD_USER_PASSWORD + " TEXT;");
        if (oldVersion <= 6) {
            db.execSQL("alter table " + TABLE_VEHICLE + " add column " + FIELD_VEHICLE_ANNUAL_MILEAGE + " INTEGER;");
            db.execSQL("alter table " + TABLE_VEHICLE + " add column " + FIELD_VEHICLE_INSURANCE_POLICY + " TEXT;");
        }
        if (oldVersion <= 7) {
            // From this block on, each ALTER is guarded. SQLite rejects adding a column that
            // already exists, and the guard lets these steps run on stores that already have the
            // column.
            if (!isFieldExist(db, TABLE_VEHICLE, FIELD_VEHICLE_URL_PLANNING_CONCESSION))
                db.execSQL("alter table " + TABLE_VEHICLE + " add column " + FIELD_VEHICLE_URL_PLANNING_CONCESSION + " TEXT;");
            if (!isFieldExist(db, TABLE_VEHICLE, FIELD_VEHICLE_MISE_EN_CIRCULATION))
                db.execSQL("alter table " + TABLE_VEHICLE + " add column " + FIELD_VEHICLE_MISE_EN_CIRCULATION + " TEXT;");
        }
        if (oldVersion <= 8) {
            if (!isFieldExist(db, TABLE_VEHICLE, FIELD_VEHICLE_DEPART_MILEAGE))
                db.execSQL("alter table " + TABLE_VEHICLE + " add column " + FIELD_VEHICLE_DEPART_MILEAGE + " INTEGER;");
            if (!isFieldExist(db, TABLE_VEHICLE, FIELD_VEHICLE_VERSION))
                db.execSQL("alter table " + TABLE_VEHICLE + " add column " + FIELD_VEHICLE_VERSION + " TEXT;");
        }
        // Repeats the version-8 checks for departMileage and versionId and adds actuelMileage.
        // Example: from version 8, the previous block adds departMileage and versionId, then this
        // block finds both and only adds actuelMileage.
        if (oldVersion <= 9) {
            if (!isFieldExist(db, TABLE_VEHICLE, FIELD_VEHICLE_DEPART_MILEAGE))
                db.execSQL("alter table " + TABLE_VEHICLE + " add column " + FIELD_VEHICLE_DEPART_MILEAGE + " INTEGER;");
            if (!isFieldExist(db, TABLE_VEHICLE, FIELD_VEHICLE_ACTUEL_MILEAGE))
                db.execSQL("alter table " + TABLE_VEHICLE + " add column " + FIELD_VEHICLE_ACTUEL_MILEAGE + " INTEGER;");
            if (!isFieldExist(db, TABLE_VEHICLE, FIELD_VEHICLE_VERSION))
                db.execSQL("alter table " + TABLE_VEHICLE + " add column " + FIELD_VEHICLE_VERSION + " TEXT;");
        }
    }

    /**
     * Empty means no context row, or a context row whose device id is NULL; both make getDeviceId
     * return null.
     */
    public boolean isEmpty() {
        return getDeviceId() == null;
    }

    /**
     * Reads only the first context row and returns null when there is none.
     */
    public String getDeviceId() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_CONTEXT, TABLE_CONTEXT_FIELDS, null, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Returns -1 when no context row exists, which callers can tell apart from a stored index.
     */
    public int getVehicleIndex() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_CONTEXT, TABLE_CONTEXT_FIELDS, null, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getInt(1);
            }
        } finally {
            cursor.close();
        }
        return -1;
    }

    /**
     * Only updates an existing row. Without a context row it writes nothing and returns false, so
     * setContext must have stored a row first.
     */
    public boolean setVehicleIndex(int index) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query(TABLE_CONTEXT, TABLE_CONTEXT_FIELDS, null, null, null, null, null);
        ContentValues cv = new ContentValues();
        cv.put(FIELD_VEHICLE_INDEX, index);
        // The cursor only checks that a row exists. The update has no where clause and sets the
        // index on every context row.
        if (cursor.moveToNext()) {
            db.update(TABLE_CONTEXT, cv, null, null);
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    public String getUserId() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_CONTEXT, TABLE_CONTEXT_FIELDS, null, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getString(2);
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    public String getUserPassword() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_CONTEXT, TABLE_CONTEXT_FIELDS, null, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getString(3);
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Writes all four values at once, updating every existing row or inserting the first one, and
     * always returns true.
     */
    public boolean setContext(String deviceId, int index, String userId, String userPassword) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query(TABLE_CONTEXT, TABLE_CONTEXT_FIELDS, null, null, null, null, null);
        ContentValues cv = new ContentValues();
        cv.put(FIELD_DEVICE_ID, deviceId);
        cv.put(FIELD_VEHICLE_INDEX, index);
        cv.put(FIELD_USER_ID, userId);
        cv.put(FIELD_USER_PASSWORD, userPassword);
        // The update or insert result is not checked, so the true returned below says nothing
        // about whether the write succeeded.
        if (cursor.moveToNext()) {
            db.update(TABLE_CONTEXT, cv, null, null);
        } else {
            db.insert(TABLE_CONTEXT, null, cv);
        }
        cursor.close();
        return true;
    }

    /**
     * Returns the first row with this id, or null if none matches. Unlike getVehicles, it loads
     * contacts only, does not sort them, and loads no maintenance entries.
     */
    public Vehicle getVehicle(String vehicleId) {
        SQLiteDatabase db = getReadableDatabase();
        Vehicle vehicle;

        Cursor cursor = db.query(TABLE_VEHICLE, TABLE_VEHICLE_FIELDS, "id=?", new String[]{vehicleId}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                vehicle = new Vehicle(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5),
                        cursor.getInt(6), cursor.getString(7), cursor.getString(8), cursor.getInt(9), cursor.getInt(10), cursor.getInt(11), cursor.getString(12),
                        cursor.getString(13), cursor.getString(14));
                // Each vehicle lookup runs a second query for its contacts while this cursor is
                // still open.
                vehicle.contactList.addAll(getContacts(vehicle));

                return vehicle;
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Upsert keyed on id alone. The id is put into the values only for an insert, because the
     * update's where clause already pins it.
     */
    public boolean setVehicle(Vehicle vehicle) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query(TABLE_VEHICLE, TABLE_VEHICLE_FIELDS, "id=?", new String[]{vehicle.id}, null, null, null);
        ContentValues cv = new ContentValues();
        cv.put(FIELD_VEHICLE_CAPTION, vehicle.caption);
        cv.put(FIELD_VEHICLE_BRAND, vehicle.brand);
        cv.put(FIELD_VEHICLE_DESC, vehicle.desc);
        cv.put(FIELD_VEHICLE_LICENCE, vehicle.licence);
        cv.put(FIELD_VEHICLE_SHOP_ADDRESS, vehicle.shopAddress);
        cv.put(FIELD_VEHICLE_ORDER, vehicle.order);
        cv.put(FIELD_VEHICLE_FEEDBACK_LINK, vehicle.feedbackLink);
        cv.put(FIELD_VEHICLE_URL_PLANNING_CONCESSION, vehicle.urlPlanningConcession);
        cv.put(FIELD_VEHICLE_ANNUAL_MILEAGE, vehicle.annualMileage);
        cv.put(FIELD_VEHICLE_DEPART_MILEAGE, vehicle.departMileage);
        cv.put(FIELD_VEHICLE_ACTUEL_MILEAGE, vehicle.actuelMileage);
        cv.put(FIELD_VEHICLE_VERSION, vehicle.versionId);
        cv.put(FIELD_VEHICLE_INSURANCE_POLICY, vehicle.insurancePolicy);
        cv.put(FIELD_VEHICLE_MISE_EN_CIRCULATION, vehicle.miseEnCirculation);
        // Always returns true; the update or insert result is ignored.
        if (cursor.moveToNext()) {
            db.update(TABLE_VEHICLE, cv, "id=?", new String[]{vehicle.id});
        } else {
            cv.put(FIELD_VEHICLE_ID, vehicle.id);
            db.insert(TABLE_VEHICLE, null, cv);
        }
        cursor.close();
        return true;
    }

    /**
     * Loads every vehicle in whatever order SQLite returns rows, since the query has no ORDER BY
     * on sortOrder. Each vehicle gets its contacts and maintenance entries, which costs two more
     * queries per vehicle, and both lists are sorted through the Vehicle methods.
     */
    public List<Vehicle> getVehicles() {
        SQLiteDatabase db = getReadableDatabase();
        Vehicle vehicle;
        Cursor cursor = db.query(TABLE_VEHICLE, TABLE_VEHICLE_FIELDS, null, null, null, null, null);
        List<Vehicle> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            vehicle = new Vehicle(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5),
                    cursor.getInt(6), cursor.getString(7), cursor.getString(8), cursor.getInt(9), cursor.getInt(10), cursor.getInt(11), cursor.getString(12),
                    cursor.getString(13), cursor.getString(14));
            vehicle.contactList.addAll(getContacts(vehicle));
            vehicle.sortContactList();
            vehicle.maintenanceList.addAll(getMaintenances(vehicle));
            vehicle.sortMaintenanceList();
            list.add(vehicle);
        }
        cursor.close();
        return list;
    }

    /**
     * Upsert keyed on the contact id together with the vehicle id, so the same contact stored for
     * two vehicles gives two rows.
     */
    public boolean setContact(Vehicle vehicle, Contact contact) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query(TABLE_CONTACT, TABLE_CONTACT_FIELDS, "id=? and vehicle=?", new String[]{contact.id, vehicle.id}, null, null, null);
        ContentValues cv = new ContentValues();
        cv.put(FIELD_CONTACT_VEHICLE, vehicle.id);
        cv.put(FIELD_CONTACT_TYPE, contact.type);
        cv.put(FIELD_CONTACT_CAPTION, contact.caption);
        cv.put(FIELD_CONTACT_LINK, contact.link);
        cv.put(FIELD_CONTACT_CALLBACK, contact.callback);
        cv.put(FIELD_CONTACT_NAME, contact.name);
        if (cursor.moveToNext()) {
            db.update(TABLE_CONTACT, cv, "id=? and vehicle=?", new String[]{contact.id, vehicle.id});
        } else {
            // The id is added only on insert; an update keeps the id already matched by the where
            // clause.
            cv.put(FIELD_CONTACT_ID, contact.id);
            db.insert(TABLE_CONTACT, null, cv);
        }
        cursor.close();
        return true;
    }

    /**
     * Returns contacts in storage order. Sorting happens only in getVehicles.
     */
    public List<Contact> getContacts(Vehicle vehicle) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_CONTACT, TABLE_CONTACT_FIELDS, "vehicle=?", new String[]{vehicle.id}, null, null, null);
        List<Contact> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Passes id, type, caption, link, callback as an int, and name; position 1 (vehicle)
            // is skipped.
            list.add(new Contact(cursor.getString(0), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getInt(5), cursor.getString(6)));
        }
        cursor.close();
        return list;
    }

    /**
     * Messages are keyed by id alone, and the vehicle id comes from the message itself. Storing a
     * message again with a different vehicle id moves it rather than duplicating it.
     */
    public boolean setMessage(Message message) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query(TABLE_MESSAGE, TABLE_MESSAGE_FIELDS, "id=?", new String[]{message.id}, null, null, null);
        ContentValues cv = new ContentValues();
        cv.put(FIELD_MESSAGE_VEHICLE, message.vehicleId);
        cv.put(FIELD_MESSAGE_MAINTENANCE, message.maintenanceId);
        cv.put(FIELD_MESSAGE_DATE, message.date);
        cv.put(FIELD_MESSAGE_CAPTION, message.caption);
        cv.put(FIELD_MESSAGE_CONTENT, message.content);
        cv.put(FIELD_MESSAGE_STATUS, message.status);
        cv.put(FIELD_MESSAGE_LINK, message.link);
        if (cursor.moveToNext()) {
            db.update(TABLE_MESSAGE, cv, "id=?", new String[]{message.id});
        } else {
            cv.put(FIELD_MESSAGE_ID, message.id);
            db.insert(TABLE_MESSAGE, null, cv);
        }
        cursor.close();
        return true;
    }

    /**
     * A null vehicle returns every stored message; otherwise only rows whose vehicle column equals
     * the vehicle's id.
     */
    public List<Message> getMessages(Vehicle vehicle) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor;

        if (vehicle == null)
            cursor = db.query(TABLE_MESSAGE, TABLE_MESSAGE_FIELDS, null, null, null, null, null);
        else
            cursor = db.query(TABLE_MESSAGE, TABLE_MESSAGE_FIELDS, "vehicle=?", new String[]{vehicle.id}, null, null, null);

        List<Message> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            list.add(new Message(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5),
                    cursor.getString(6), cursor.getString(7)));
        }
        cursor.close();
        return list;
    }

    public boolean setMaintenance(Vehicle vehicle, Maintenance maintenance) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query(TABLE_MAINTENANCE, TABLE_MAINTENANCE_FIELDS, "id=?", new String[]{maintenance.id}, null, null, null);
        ContentValues cv = new ContentValues();
        // A null vehicle stores a NULL vehicle column. Such rows never match the "vehicle=?"
        // filter in getMaintenances, because NULL is not equal to any value in SQL.
        cv.put(FIELD_MAINTENANCE_VEHICLE, vehicle == null ? null : vehicle.id);
        cv.put(FIELD_MAINTENANCE_DATE, maintenance.date);
        cv.put(FIELD_MAINTENANCE_TYPE, maintenance.type);
        cv.put(FIELD_MAINTENANCE_LEVEL, maintenance.level);
        cv.put(FIELD_MAINTENANCE_CAPTION, maintenance.caption);
        cv.put(FIELD_MAINTENANCE_CONTENT, maintenance.content);
        cv.put(FIELD_MAINTENANCE_PRICE, maintenance.price);
        cv.put(FIELD_MAINTENANCE_ODOMETER, maintenance.odometer);
        cv.put(FIELD_MAINTENANCE_INVOICE, maintenance.invoice);
        // Keyed on the maintenance id alone, so saving an existing id under another vehicle
        // reassigns the row.
        if (cursor.moveToNext()) {
            db.update(TABLE_MAINTENANCE, cv, "id=?", new String[]{maintenance.id});
        } else {
            cv.put(FIELD_MAINTENANCE_ID, maintenance.id);
            db.insert(TABLE_MAINTENANCE, null, cv);
        }
        cursor.close();
        return true;
    }

    /**
     * Dereferences vehicle, so it must be non-null. The rows are returned unsorted; getVehicles
     * sorts them afterwards.
     */
    public List<Maintenance> getMaintenances(Vehicle vehicle) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_MAINTENANCE, TABLE_MAINTENANCE_FIELDS, "vehicle=?", new String[]{vehicle.id}, null, null, null);
        List<Maintenance> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            list.add(new Maintenance(cursor.getString(0), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6),
                    cursor.getDouble(7), cursor.getInt(8), cursor.getString(9)));
        }
        cursor.close();
        return list;
    }


    /**
     * Same scheme as setMaintenance: keyed on service id alone, with a NULL vehicle column when
     * vehicle is null, and it always returns true.
     */
    public boolean setService(Vehicle vehicle, Service service) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query(TABLE_SERVICE, TABLE_SERVICE_FIELDS, "id=?", new String[]{service.id}, null, null, null);
        ContentValues cv = new ContentValues();
        cv.put(FIELD_SERVICE_VEHICLE, vehicle == null ? null : vehicle.id);
        cv.put(FIELD_SERVICE_CAPTION, service.caption);
        if (cursor.moveToNext()) {
            db.update(TABLE_SERVICE, cv, "id=?", new String[]{service.id});
        } else {
            cv.put(FIELD_SERVICE_ID, service.id);
            db.insert(TABLE_SERVICE, null, cv);
        }
        cursor.close();
        return true;
    }

    public List<Service> getServices(Vehicle vehicle) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_SERVICE, TABLE_SERVICE_FIELDS, "vehicle=?", new String[]{vehicle.id}, null, null, null);
        List<Service> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            // The third constructor argument is always false on load, because that flag has no
            // column and is not stored.
            list.add(new Service(cursor.getString(0), cursor.getString(2), false));
        }
        cursor.close();
        return list;
    }


    /**
     * Detects a column by reading the column names of a one-row select. This works on an empty
     * table, since a cursor reports its columns even with no rows. The table name is concatenated
     * into the SQL, so it must be a plain table name, such as the constants onUpgrade passes.
     */
    public boolean isFieldExist(SQLiteDatabase db, String tableName, String fieldName) {
        boolean isExist = false;
        Cursor res = null;
        try {
            res = db.rawQuery("Select * from " + tableName + " limit 1", null);
            int colIndex = res.getColumnIndex(fieldName);
            if (colIndex != -1) {
                isExist = true;
            }
        } catch (Exception e) {
        } finally {
            if (res != null) {
                try {
                    // An error while closing is also ignored, so the method only reports through
                    // its boolean result.
                    res.close();
                } catch (Exception e2) {
                }
            }
        }

        return isExist;
    }
}
