package com.telvator.purchase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * The local record of purchases, in SQLite. The history table keeps every order as the billing
 * service reported it (_id = order id); the purchased table keeps, per item (_id = product id),
 * how many of its orders stand purchased. Items with no purchased order have no row there.
 */
public class PurchaseDatabase {

  private static final String TAG                       = "PurchaseDatabase";

  private static final String DATABASE_NAME             = "purchase.db";
  private static final int    DATABASE_VERSION          = 1;

  private static final String PURCHASE_HISTORY_TABLE    = "history";
  private static final String HISTORY_ORDER_ID_COL      = "_id";
  private static final String HISTORY_STATE_COL         = "state";
  private static final String HISTORY_PRODUCT_ID_COL    = "productId";
  private static final String HISTORY_PURCHASE_TIME_COL = "purchaseTime";
  private static final String HISTORY_PAYLOAD_COL       = "developerPayload";

  private static final String PURCHASED_ITEMS_TABLE     = "purchased";
  private static final String PURCHASED_PRODUCT_ID_COL  = "_id";
  private static final String PURCHASED_QUANTITY_COL    = "quantity";

  private final DatabaseHelper mDatabaseHelper;
  private final SQLiteDatabase mDb;

  public PurchaseDatabase(Context context) {
    mDatabaseHelper = new DatabaseHelper(context);
    mDb = mDatabaseHelper.getWritableDatabase();
  }

  public void close() {
    mDatabaseHelper.close();
  }

  /**
   * Every purchased item: columns "_id" (product id) and "quantity".
   */
  public Cursor queryAllPurchasedItems() {
    return mDb.query(PURCHASED_ITEMS_TABLE,
        new String[] { PURCHASED_PRODUCT_ID_COL, PURCHASED_QUANTITY_COL },
        null, null, null, null, null);
  }

  /**
   * Records an order (a later report on the same order replaces the earlier one) and recounts the
   * item's purchased orders. Returns the item's new quantity.
   */
  public synchronized int updatePurchase(String orderId, String productId,
      Consts.PurchaseState purchaseState, long purchaseTime, String developerPayload) {
    ContentValues order = new ContentValues();
    order.put(HISTORY_ORDER_ID_COL, orderId);
    order.put(HISTORY_STATE_COL, purchaseState.ordinal());
    order.put(HISTORY_PRODUCT_ID_COL, productId);
    order.put(HISTORY_PURCHASE_TIME_COL, purchaseTime);
    order.put(HISTORY_PAYLOAD_COL, developerPayload);
    mDb.replace(PURCHASE_HISTORY_TABLE, null, order);

    int quantity = (int) DatabaseUtils.queryNumEntries(mDb, PURCHASE_HISTORY_TABLE,
        HISTORY_PRODUCT_ID_COL + "=? AND " + HISTORY_STATE_COL + "=?",
        new String[] { productId, String.valueOf(Consts.PurchaseState.PURCHASED.ordinal()) });

    if (quantity == 0) {
      mDb.delete(PURCHASED_ITEMS_TABLE, PURCHASED_PRODUCT_ID_COL + "=?", new String[] { productId });
    } else {
      ContentValues item = new ContentValues();
      item.put(PURCHASED_PRODUCT_ID_COL, productId);
      item.put(PURCHASED_QUANTITY_COL, quantity);
      mDb.replace(PURCHASED_ITEMS_TABLE, null, item);
    }

    Log.d(TAG, "updatePurchase: " + productId + " quantity " + quantity);
    return quantity;
  }

  private static class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      db.execSQL("CREATE TABLE " + PURCHASE_HISTORY_TABLE + " ("
          + HISTORY_ORDER_ID_COL + " TEXT PRIMARY KEY, "
          + HISTORY_STATE_COL + " INTEGER, "
          + HISTORY_PRODUCT_ID_COL + " TEXT, "
          + HISTORY_PURCHASE_TIME_COL + " INTEGER, "
          + HISTORY_PAYLOAD_COL + " TEXT)");
      db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE + " ("
          + PURCHASED_PRODUCT_ID_COL + " TEXT PRIMARY KEY, "
          + PURCHASED_QUANTITY_COL + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // Only version 1 exists.
    }
  }
}
