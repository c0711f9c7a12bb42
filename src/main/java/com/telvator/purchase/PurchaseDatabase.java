/*
 * Keeps purchased items in a SQLite file with one table, keyed by product id with a quantity per
 * item, and returns a cursor over all of its rows. The constructor opens the database for writing
 * at once, and close releases it through the helper.
 */
package com.telvator.purchase;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local record of purchased items, in SQLite: per item (_id = product id), how many of its
 * orders stand purchased.
 */
public class PurchaseDatabase {

  private static final String DATABASE_NAME             = "purchase.db";
  /**
   * Raising this makes SQLiteOpenHelper call onUpgrade, which changes nothing here.
   */
  private static final int    DATABASE_VERSION          = 1;

  private static final String PURCHASED_ITEMS_TABLE     = "purchased";
  private static final String PURCHASED_PRODUCT_ID_COL  = "_id";
  private static final String PURCHASED_QUANTITY_COL    = "quantity";

  private final DatabaseHelper mDatabaseHelper;
  private final SQLiteDatabase mDb;

  public PurchaseDatabase(Context context) {
    mDatabaseHelper = new DatabaseHelper(context);
    // On the first run SQLiteOpenHelper creates the file and calls onCreate before this returns.
    mDb = mDatabaseHelper.getWritableDatabase();
  }

  public void close() {
    mDatabaseHelper.close();
  }

  /**
   * Every purchased item: columns "_id" (product id) and "quantity".
   */
  public Cursor queryAllPurchasedItems() {
    // No selection, grouping or order, so this returns every row; the caller closes the cursor.
    return mDb.query(PURCHASED_ITEMS_TABLE,
        new String[] { PURCHASED_PRODUCT_ID_COL, PURCHASED_QUANTITY_COL },
        null, null, null, null, null);
  }

  private static class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      // The product id is the primary key, so each item has at most one row.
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
