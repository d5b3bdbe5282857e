/*
 * Manages dit.db, an SQLite database with tables for tasks, purchase history, purchased items and
 * widget prices. Fresh installs get the full schema from bootstrapDB, and older versions are
 * upgraded step by step. Each purchase event is written to the history table, and the per-product
 * count is then recomputed into the purchased table, which isWidgetBought reads.
 * getTasksForMigration turns selected rows of the tasks table into Task objects with fresh
 * timestamps and then empties that table. One writable handle, opened in the constructor, serves
 * every instance method until close.
 */
package com.tormevan.android.DoItTomorrow.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.tormevan.android.DoItTomorrow.entity.Task;
import com.tormevan.android.DoItTomorrow.purchase.common.PurchaseState;
import com.tormevan.android.DoItTomorrow.utils.DITUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "dit.db";
    /**
     * Raising this requires a matching step in onUpgrade, while bootstrapDB must always build the
     * newest schema for fresh installs.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";
    private static final String PURCHASE_HISTORY_TABLE_NAME = "history";


    // Column names for the history and purchases tables.
    static final String HISTORY_ORDER_ID_COL = "_id";
    static final String HISTORY_PRODUCT_ID_COL = "productId";
    static final String HISTORY_STATE_COL = "state";
    static final String HISTORY_PURCHASE_TIME_COL = "purchaseTime";
    static final String HISTORY_DEVELOPER_PAYLOAD_COL = "developerPayload";

    public static final String PURCHASED_PRODUCT_ID_COL = "_id";
    static final String PURCHASED_QUANTITY_COL = "quantity";

    private static final String[] HISTORY_COLUMNS = {HISTORY_ORDER_ID_COL,
            HISTORY_PRODUCT_ID_COL, HISTORY_STATE_COL,
            HISTORY_PURCHASE_TIME_COL, HISTORY_DEVELOPER_PAYLOAD_COL};

    private static final String[] PURCHASED_COLUMNS = {PURCHASED_PRODUCT_ID_COL,
            PURCHASED_QUANTITY_COL};
    private SQLiteDatabase mDatabase;

    protected static String TAG = DatabaseHelper.class.getSimpleName();


    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Opening the database here runs onCreate or onUpgrade immediately, and every later query
        // reuses this handle rather than reopening.
        mDatabase = getWritableDatabase();
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        bootstrapDB(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // The steps run in sequence: a version 1 database runs upgradeToV2, its version
            // becomes 2, and upgradeToV3 then runs too; a version 2 database runs only
            // upgradeToV3.
            if (oldVersion == 1) {
                upgradeToV2(db);
                oldVersion++;
            }
            if (oldVersion == 2) {
                upgradeToV3(db);
                oldVersion++;
            }
        } catch (SQLiteException e) {
            // on any error, drop all tables and start over
            dropTables(db);
            // The rebuilt schema is empty, so task rows, purchase records and cached prices are
            // all lost on this path.
            bootstrapDB(db);
        }
    }

    @Override
    public synchronized void close() {
        // The cached handle is closed before the helper's own close, which releases the helper's
        // reference.
        if (mDatabase != null)
            mDatabase.close();
        super.close();
    }

    /**
     * we need a historical record of each purchase, so on each new purchase or
     * refund, we add a new entry to the history table and update the
     * purchased table as needed.
     */
    private void insertOrder(String orderId, String productId,
                             PurchaseState state, long purchaseTime, String developerPayload) {
        ContentValues values = new ContentValues();
        values.put(HISTORY_ORDER_ID_COL, orderId);
        values.put(HISTORY_PRODUCT_ID_COL, productId);
        // The state is stored as its enum ordinal, so the stored integer depends on the
        // declaration order of the PurchaseState constants.
        values.put(HISTORY_STATE_COL, state.ordinal());
        values.put(HISTORY_PURCHASE_TIME_COL, purchaseTime);
        values.put(HISTORY_DEVELOPER_PAYLOAD_COL, developerPayload);
        // replace is INSERT OR REPLACE, and the order id is the primary key, so a later event for
        // the same order overwrites its row instead of adding a second one.
        mDatabase.replace(PURCHASE_HISTORY_TABLE_NAME, null /* nullColumnName */, values);
    }

    private void updatePurchasedItem(String productId, int quantity) {
        if (quantity == 0) {
            // quantity 0 means we removed the last purchase for this product, so
            // remove that row
            mDatabase.delete(PURCHASED_ITEMS_TABLE_NAME,
                    PURCHASED_PRODUCT_ID_COL + "=?",
                    new String[]{productId});
        } else {
            ContentValues values = new ContentValues();
            values.put(PURCHASED_PRODUCT_ID_COL, productId);
            values.put(PURCHASED_QUANTITY_COL, quantity);
            // The product id is the primary key, so the purchased table keeps at most one row per
            // product.
            mDatabase.replace(PURCHASED_ITEMS_TABLE_NAME, null, values);
        }
    }

    /**
     * Updates the database to reflect the fact that the specified product has
     * been purchased. The database maintains quantity purchased by counting the
     * number of refunds and number of purchases. Note that a fully refunded
     * purchase still counts as a "purchase."
     *
     * @param orderId          the orderId (unique per product and user)
     * @param productId        the productId to update
     * @param purchaseState    the state of this purchase (e.g.
     *                         PURCHASED/REFUNDED/etc)
     * @param purchaseTime     the time of purchase
     * @param developerPayload the developer payload or null for no payload
     * @return the number of items currently purchased after this method
     * completes
     */
    public synchronized int updatePurchase(String orderId, String productId,
                                           PurchaseState purchaseState, long purchaseTime,
                                           String developerPayload) {
        // The order is written before the count below, so the recount already includes this event.
        insertOrder(orderId, productId, purchaseState, purchaseTime,
                developerPayload);

        int quantity = 0;
        Cursor cursor = mDatabase.query(PURCHASE_HISTORY_TABLE_NAME,
                HISTORY_COLUMNS, HISTORY_PRODUCT_ID_COL + "=?",
                new String[]{productId}, null, null, null, null);
        if (cursor == null) {
            quantity = 0;
        } else {
            try {
                int stateCol = cursor.getColumnIndexOrThrow(HISTORY_STATE_COL);
                // Only PURCHASED and REFUNDED rows count; for example, history rows PURCHASED,
                // REFUNDED and one of another state give a quantity of 2.
                while (cursor.moveToNext()) {
                    PurchaseState state = PurchaseState.valueOf(cursor
                            .getInt(stateCol));
                    if (state == PurchaseState.PURCHASED
                            || state == PurchaseState.REFUNDED) {
                        quantity++;
                    }
                }
                // This runs only when the query returned a cursor, and a count of 0 removes the
                // product's row.
                updatePurchasedItem(productId, quantity);
            } finally {
                cursor.close();
            }
        }
        return quantity;
    }

    public List<String> queryAllPurchasedItems() {
        // The result stays null if the query gives no cursor; otherwise it is a list that may be
        // empty.
        List<String> purchasedItems = null;
        Cursor cursor = mDatabase.query(PURCHASED_ITEMS_TABLE_NAME,
                PURCHASED_COLUMNS, null, null, null, null, null);
        if (cursor != null) {
            purchasedItems = new ArrayList<String>();
            try {
                int productIdCol = cursor
                        .getColumnIndexOrThrow(PURCHASED_PRODUCT_ID_COL);
                while (cursor.moveToNext()) {
                    String productId = cursor.getString(productIdCol);
                    purchasedItems.add(productId);
                }
            } finally {
                cursor.close();
            }
        }
        return purchasedItems;
    }


    public boolean isWidgetBought(String pid) {
        // The row 'wpack.1' matches whatever pid is passed; otherwise pid is wrapped in %, so any
        // product id containing it anywhere matches, and % or _ inside pid act as wildcards.
        String sql = "SELECT * FROM " + PURCHASED_ITEMS_TABLE_NAME + " WHERE (_id='wpack.1' OR _id like ?) AND quantity > 0 ";
        Cursor cursor = mDatabase.rawQuery(sql, new String[]{"%" + pid + "%"});
        boolean r = false;
        // Any matching row with a positive quantity makes the result true.
        if (cursor != null && cursor.getCount() > 0) {
            r = true;
        }
        if (cursor != null) {
            cursor.close();
        }
        return r;
    }

    public Map<String, String> getPrices() {
        String sql = "SELECT * FROM widget_prices ";
        Cursor cursor = mDatabase.rawQuery(sql, null);
        Map<String, String> prices = new HashMap<String, String>();
        // Builds a widget_id to price map; if two rows share a widget_id, the later row read
        // overwrites the earlier. An empty table yields an empty map, never null.
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    prices.put(cursor.getString(cursor.getColumnIndex("widget_id")), cursor.getString(cursor.getColumnIndex("price")));
                    cursor.moveToNext();
                }
            }
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        Log.i(TAG, "prices" + prices.toString());
        return prices;
    }

    public void updatePrices(Map<String, String> prices) {
        // The table is cleared only when new prices arrive, so passing an empty map keeps the old
        // prices.
        if (prices.size() > 0) {
            mDatabase.execSQL("delete from widget_prices ");
        }
        // One ContentValues is reused, and each pass overwrites both keys, so every replace writes
        // exactly one pair. With no unique key on widget_id, each replace acts as a plain insert.
        ContentValues values = new ContentValues();
        for (Map.Entry<String, String> entry : prices.entrySet()) {
            values.put("widget_id", entry.getKey().toString());
            values.put("price", entry.getValue().toString());
            mDatabase.replace("widget_prices", null, values);
        }

    }

    public List<Task> getTasksForMigration() {
        // created_at is stored in seconds
        long start = DITUtils.getTodayStartTime() / 1000L;
        // two days after the start of today
        long end = start + 172800L;
        // Selects rows whose status is neither 1 nor 2 and that were either created between the
        // start of today and two days later, or are not done and were created before today.
        String sql = "SELECT * FROM tasks " +
                " where status != 1  and status != 2 AND " +
                "(( created_at >= " + start + " AND created_at <= "+end+") " +
                "OR (done = 0 AND created_at < " + start + "))";
        List<Task> tasks = getTaskListFromQuery(sql);
        // Every row of tasks is deleted, including rows the query skipped, so a second call
        // returns an empty list.
        mDatabase.execSQL("delete from tasks ");
        return tasks;
    }

    private List<Task> getTaskListFromQuery(String sql) {
        List<Task> tasks = new ArrayList<Task>();
        Cursor cursor = mDatabase.rawQuery(sql, null);
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                // All migrated tasks share this one timestamp for date, update time and order
                // time; the stored created_at is not copied into the Task.
                long curentTimeStamp = DITUtils.getCurrentTime();
                while (!cursor.isAfterLast()) {
                    Task task = new Task();
                    task.setName(getName(cursor));
                    task.setStatus(getStatus(cursor));
                    task.setOrder(getOrder(cursor));
                    task.setDone(getDone(cursor));
                    task.setDate(curentTimeStamp);
                    long createdAt = getDate(cursor);
                    // The stored seconds are converted to milliseconds, so a created_at of 1000
                    // compares as 1,000,000. Rows later than DITUtils.getExactTomorrowStartTime()
                    // get that value as their delay, and all others get the current time.
                    if (createdAt *1000L > DITUtils.getExactTomorrowStartTime()) {
                      task.setDelay(DITUtils.getExactTomorrowStartTime());
                    } else {
                        task.setDelay(curentTimeStamp);
                    }
                    task.setUpdatedAt(curentTimeStamp);
                    task.setOrderLastModified(curentTimeStamp);
                    String syncId = getSyncId(cursor);
                    // Rows without a sync id get a fresh one, so every migrated task has the id
                    // that Task.equals and hashCode depend on.
                    if (syncId == null || "".equals(syncId)) {
                        syncId = DITUtils.createSyncId();
                    }
                    task.setSyncId(syncId);
                    tasks.add(task);
                    cursor.moveToNext();
                }
            }
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return tasks;
    }


    /**
     * Columns are looked up by name, so these readers work whatever the column order in the query
     * result.
     */
    public String getName(Cursor cursor) {
        return (cursor.getString(cursor.getColumnIndex("content")));
    }

    public int getStatus(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex("status"));
    }

    public int getOrder(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex("task_order"));
    }

    public long getDate(Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndex("created_at"));
    }

    public String getSyncId(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("sync_id"));
    }

    public Boolean getDone(Cursor cursor) {
        // Only a stored 1 means done; 0 or any other value gives false.
        return cursor.getInt(cursor.getColumnIndex("done"))==1? true : false;
    }

    private void dropTables(SQLiteDatabase db) {
        // IF EXISTS lets this run on a database where only some of the tables were ever created.
        db.execSQL("DROP TABLE IF EXISTS tasks;");
        db.execSQL("DROP TABLE IF EXISTS " + PURCHASED_ITEMS_TABLE_NAME + ";");
        db.execSQL("DROP TABLE IF EXISTS " + PURCHASE_HISTORY_TABLE_NAME + ";");
        db.execSQL("DROP TABLE IF EXISTS " + "widget_prices" + ";");
    }

    private void bootstrapDB(SQLiteDatabase db) {

        // Task order is kept in the task_order column, and done defaults to 0, which the migration
        // query's done = 0 test relies on.
        String query = TextUtils.concat("CREATE TABLE tasks (",
                "_id", " INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "sync_id varchar(55),",
                "content TEXT, status INTEGER, ",
                "created_at DATETIME ,",
                "updated_at DATETIME , ",
                "task_order INTEGER,",
                "done INTEGER default '0',",
                "order_last_modified DATETIME , ",
                "advert_link varchar(300),",
                "advert_id INTEGER)").toString();

        db.execSQL(query);

        // The order id is the primary key here, which insertOrder relies on for its replace.
        String historyQuery = "CREATE TABLE " + PURCHASE_HISTORY_TABLE_NAME
                + "(" + HISTORY_ORDER_ID_COL + " TEXT PRIMARY KEY, "
                + HISTORY_STATE_COL + " INTEGER, "
                + HISTORY_PRODUCT_ID_COL + " TEXT, "
                + HISTORY_DEVELOPER_PAYLOAD_COL + " TEXT, "
                + HISTORY_PURCHASE_TIME_COL + " INTEGER)";
        db.execSQL(historyQuery);
        String purchasedQuery = "CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME
                + "(" + PURCHASED_PRODUCT_ID_COL + " TEXT PRIMARY KEY, "
                + PURCHASED_QUANTITY_COL + " INTEGER)";
        db.execSQL(purchasedQuery);


        // This is the same DDL as upgradeToV3, so fresh and upgraded databases end with the same
        // widget_prices table; change both together.
        String pricesQuery = TextUtils.concat("CREATE TABLE widget_prices (",
                "_id", " INTEGER PRIMARY KEY AUTOINCREMENT,",
                "widget_id varchar(30),",
                "price varchar(20))").toString();

        db.execSQL(pricesQuery);
    }


    /**
     * Adds the two purchase tables with the same DDL as bootstrapDB.
     */
    protected void upgradeToV2(SQLiteDatabase db) {
        String historyQuery = "CREATE TABLE " + PURCHASE_HISTORY_TABLE_NAME
                + "(" + HISTORY_ORDER_ID_COL + " TEXT PRIMARY KEY, "
                + HISTORY_STATE_COL + " INTEGER, "
                + HISTORY_PRODUCT_ID_COL + " TEXT, "
                + HISTORY_DEVELOPER_PAYLOAD_COL + " TEXT, "
                + HISTORY_PURCHASE_TIME_COL + " INTEGER)";
        db.execSQL(historyQuery);
        String purchasedQuery = "CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME
                + "(" + PURCHASED_PRODUCT_ID_COL + " TEXT PRIMARY KEY, "
                + PURCHASED_QUANTITY_COL + " INTEGER)";
        db.execSQL(purchasedQuery);

    }


    /**
     * Adds the widget_prices table that getPrices and updatePrices use.
     */
    protected void upgradeToV3(SQLiteDatabase db) {

        String pricesQuery = TextUtils.concat("CREATE TABLE widget_prices (",
                "_id", " INTEGER PRIMARY KEY AUTOINCREMENT,",
                "widget_id varchar(30),",
                "price varchar(20))").toString();

        db.execSQL(pricesQuery);
    }
}
