/*
 * Tracks in-app purchases for a game as a lazily created singleton, and reports purchase, restore
 * and product-information events to listeners by posting to NSNotificationCenter. Most entry
 * points lowercase the product id before using it, and each no-argument overload falls back to the
 * default id from settings. The caller obtains the instance, calls setupService with an Activity,
 * then startUsingService, which registers the inner observer and loads owned ids from the purchase
 * database; stopUsingService and cleanupService undo those steps. A purchase runs from
 * beginPurchase, which posts an ask-user notification, to completePurchase, which sends the
 * billing request; the billing results come back through the inner observer. isPurchased compares
 * a stored setting with an MD5 of the id, and reportPurchaseCompletedSuccessfully logs an event
 * and sends an HTTP report whose listener callbacks drop the connection reference.
 */
package com.telvator.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgReporting;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgURLConnection;
import com.telvator.bfglib.bfgURLConnectionInterface;
import com.telvator.bfglib.bfgURLConnectionListener;
import com.telvator.bfglib.bfgUtils;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

public class bfgPurchase implements bfgURLConnectionListener {

  private static final String   TAG                       = "bfgPurchase";
  
  public static final String    NOTIFICATION_PURCHASE_FAILED                =           "NOTIFICATION_PURCHASE_FAILED";
  public static final String    NOTIFICATION_PURCHASE_STARTED               =           "NOTIFICATION_PURCHASE_STARTED";
  public static final String    NOTIFICATION_PURCHASE_VALIDATION_FAILED     =           "NOTIFICATION_PURCHASE_VALIDATION_FAILED";
  public static final String    NOTIFICATION_PURCHASE_VALIDATION_SUCCEEDED  =           "NOTIFICATION_PURCHASE_VALIDATION_SUCCEEDED";
  public static final String    NOTIFICATION_PURCHASE_NOTALLOWED            =           "NOTIFICATION_PURCHASE_NOTALLOWED";
  public static final String    NOTIFICATION_PURCHASE_ASKUSER               =           "NOTIFICATION_PURCHASE_ASKUSER";
  
  public static final String    NOTIFICATION_PURCHASE_SUCCEEDED             =           "NOTIFICATION_PURCHASE_SUCCEEDED";
  
  public static final String    NOTIFICATION_RESTORE_FAILED                 =           "NOTIFICATION_RESTORE_FAILED";
  public static final String    NOTIFICATION_RESTORE_SUCCEEDED              =           "NOTIFICATION_RESTORE_SUCCEEDED";
  
  public static final String    NOTIFICATION_PURCHASE_PRODUCTINFORMATION    =           "NOTIFICATION_PURCHASE_PRODUCTINFORMATION";
  
  public static final String    BFGSETTING_FULLGAMEPURCHASE_KEY             =           "BFGSETTING_FULLGAMEPURCHASE_KEY";
  
  /**
   * Lowercase ids whose request completePurchase has sent; it blocks a second request for the same
   * id, and cancelPurchase is the only method here that removes an entry.
   */
  private Vector<String>        m_active_purchases;
  /**
   * Lowercase ids for which restorePurchase has started a restore; an id already present makes
   * restorePurchase do nothing.
   */
  private Vector<String>        m_active_restores;
  
  /**
   * Lowercased value of the "iap_default_product_id" setting; when it is null the no-argument
   * overloads log an error and return false or null.
   */
  private String                m_default_product_id;

  /**
   * Maps a lowercase product id to a Hashtable of details, from which
   * reportPurchaseCompletedSuccessfully reads the "price" entry as a String.
   */
  private Hashtable<String, Object>        m_product_information;
  
  private static bfgPurchase                z_sharedInstance          = null;
  
  /**
   * Keys are lowercase product ids and values are the hash strings that genKeyForProductId
   * returns.
   */
  private Hashtable<String, Object>        m_genkey_cache;          // md5 calculation is cached to improve performance

  /**
   * Created by the no-argument constructor in setupService, so it is bound to the Looper of the
   * thread that calls setupService.
   */
  private Handler                         mHandler;

  private BillingService                  mBillingService;
  private PurchaseDatabase                mPurchaseDatabase;
  /**
   * Null until startUsingService runs, so acquireProductInformation must not be called before
   * then; it holds ids read from the database plus ids the observer reports as PURCHASED.
   */
  private Set<String>                     mOwnedItems;
  /**
   * Handed to the Activity by startManagingCursor and requeried after every purchase state change.
   */
  private Cursor                          mOwnedItemsCursor;
  private IABPurchaseObserver             mIABPurchaseObserver;

  /**
   * SharedPreferences flag that is set once a restore of transactions returns RESULT_OK, so
   * restoreDatabase stops requesting restores after that.
   */
  private static final String             DB_INITIALIZED = "db_initialized";
  
  private Activity mActivity;
  
  //******************************************************************************
  
  private bfgURLConnection      m_reporting_connection;
  
  //******************************************************************************
  
  /**
   * Singleton handler for default instance.
   */
  public static bfgPurchase sharedInstance() {
    // Created on first use; after destroy the next call builds a fresh instance.
    if (z_sharedInstance == null) 
      z_sharedInstance = new bfgPurchase();
      
    return z_sharedInstance;
  }
  
  /**
   * Private constructor; use sharedInstance() to obtain the instance.
   */
  private bfgPurchase() {
    
    m_active_purchases        = new Vector<String>();
    m_active_restores         = new Vector<String>();
    m_product_information     = new Hashtable<String, Object>();
    m_default_product_id      = bfgSettings.getString("iap_default_product_id", null);
    
    // Lowercased once here, so every lookup that uses the default id matches keys stored in
    // lowercase.
    if (m_default_product_id != null)
      m_default_product_id = m_default_product_id.toLowerCase();

    m_genkey_cache = new Hashtable<String, Object>();
  }
  
  public static void initialize() {
    // Only forces creation of the singleton; the billing service still needs setupService.
    sharedInstance();
  }
  
  /**
   * Must run before startUsingService, which uses the database, activity and billing service set
   * here.
   */
  public void setupService(Activity activity) {
    mHandler = new Handler();
    mIABPurchaseObserver = new IABPurchaseObserver(mHandler);
    mBillingService = new BillingService();
    mBillingService.setContext(activity);
    
    mActivity = activity;
    
    mPurchaseDatabase = new PurchaseDatabase(activity);
  }

  /**
   * Returns false when billing is not supported; the observer stays registered and the managed
   * cursor stays open, but mOwnedItems remains empty.
   */
  public boolean startUsingService() {
    mOwnedItems = new HashSet<String>();
    
    // This cursor is kept for requery; a second query below is read once and closed.
    mOwnedItemsCursor = mPurchaseDatabase.queryAllPurchasedItems();
    mActivity.startManagingCursor(mOwnedItemsCursor);
    
    ResponseHandler.register(mIABPurchaseObserver);
    
    if (!mBillingService.checkBillingSupported()) {
      return false;
    }
    
    Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
    if (cursor != null) {
      Set<String> ownedItems = new HashSet<String>();
      try {
          // getColumnIndexOrThrow throws IllegalArgumentException if the "_id" column is missing,
          // and the finally block still closes the cursor.
          int productIdCol = cursor.getColumnIndexOrThrow("_id");
          while (cursor.moveToNext()) {
              String productId = cursor.getString(productIdCol);
              ownedItems.add(productId);
          }
      } finally {
          cursor.close();
      }
      // Ids are collected in a local set first and merged only after the whole cursor has been
      // read.
      mOwnedItems.addAll(ownedItems);
    }
    
    return true;
  }

  public void resumeUsingService() {
  }


  /**
   * Pairs with startUsingService; it cancels only the report connection stored last, because
   * earlier ones were overwritten.
   */
  public void stopUsingService() {
    
    // Cancel reporting connection
    if (m_reporting_connection != null) {
      m_reporting_connection.cancelConnection();
      m_reporting_connection = null;
    }
    
    ResponseHandler.unregister(mIABPurchaseObserver);
  }
  
  /**
   * Call after stopUsingService; it does not unregister the observer itself.
   */
  public void cleanupService() {
    mPurchaseDatabase.close();
    mBillingService.unbind();
  }
  
  /**
   * Static recycler for singleton - releases the instance if it was ever allocated.
   */
  public static void destroy() {
    
    // Releases only the collections and the default id; the database and billing service are left
    // to cleanupService, which should run first.
    if (z_sharedInstance != null) {
      
      z_sharedInstance.m_active_purchases.clear();
      z_sharedInstance.m_active_purchases = null;
      
      z_sharedInstance.m_active_restores.clear();
      z_sharedInstance.m_active_restores = null;
      
      z_sharedInstance.m_product_information.clear();
      z_sharedInstance.m_product_information = null;
      
      z_sharedInstance.m_default_product_id = null;
      
      z_sharedInstance.m_genkey_cache.clear();
      z_sharedInstance.m_genkey_cache = null;
      
      z_sharedInstance = null;
    }
  }
  
  public boolean acquireProductInformation() {
    if (m_default_product_id == null) {
      Log.e(TAG, "iap_default_product_id not defined in bfg_default_settings.json");
      return false;
    }
    
    return acquireProductInformation(m_default_product_id);
  }
  
  /**
   * Returns true only when a connection is present and the lowercased id is already in
   * mOwnedItems; for example "Sword" becomes "sword", and if that id is owned the notification is
   * posted before this method returns.
   */
  public boolean acquireProductInformation(String product_id) {
    
    boolean    result    = false;
    
    if (bfgManager.sharedInstance().checkForInternetConnection(/*b_show_alert*/false)) {
      
      product_id = product_id.toLowerCase();

      if (mOwnedItems.contains(product_id)) {
        // send notification that we have the information available locally (synchronously)
        NSNotification    notification        = NSNotification.notificationWithName(
                                                    bfgPurchase.NOTIFICATION_PURCHASE_PRODUCTINFORMATION, 
                                                    product_id);
        
        NSNotificationCenter.defaultCenter().postNotification(notification, 0);        
        result                                    = true;
      }
    }
    return result;
  }
  
  @SuppressWarnings("unchecked")
  public Hashtable<String, Object> productInformation() {
    
    Hashtable<String, Object>      result      = null;
    
    if (m_default_product_id == null)
      Log.e(TAG, "iap_default_product_id not defined in bfg_default_settings.json");
    else
      result = (Hashtable<String, Object>)m_product_information.get(m_default_product_id);
      
    return result;
  }
  
  @SuppressWarnings("unchecked")
  public Hashtable<String, Object> productInformation(String product_id) {
    
    Hashtable<String, Object>      result      = null;
    
    // A null id gives null; the lowercased lookup makes "Gold" and "gold" the same key.
    if (product_id != null)
      result = (Hashtable<String, Object>)m_product_information.get(product_id.toLowerCase());
    
    return result;
  }
  
  public boolean isPurchased() {
    
    boolean     result      = false;
    
    if (m_default_product_id == null)
      Log.e(TAG, "iap_default_product_id not defined in bfg_default_settings.json");
    else
      result = isPurchased(m_default_product_id);
      
    return result;
  }
  
  /**
   * For "Gold" the setting read is "PURCHASEKEY-gold" with a default of "", and the result is true
   * only when that stored string equals the hash of "gold" exactly; a null id throws
   * NullPointerException.
   */
  public boolean isPurchased(String product_id) {
    String          genkey      = product_id.toLowerCase();
    String          desc        = bfgSettings.getString("PURCHASEKEY-" + genkey, "");
    
    genkey = genKeyForProductId(genkey);
    return (genkey.compareTo(desc) == 0);
  }
  
  public boolean beginPurchase() {
    
    boolean     result      = false;
      
    if (m_default_product_id == null)
      Log.e(TAG, "iap_default_product_id not defined in bfg_default_settings.json");
    else
      result = beginPurchase(m_default_product_id);
      
    return result;
  }
  
  /**
   * Posts the ask-user notification and returns true when a connection is present; no billing
   * request is made here, since completePurchase sends it.
   */
  public boolean beginPurchase(String product_id) {
    
    boolean                 result          = false;
    NSNotification          notification;
    
    if (bfgManager.sharedInstance().checkForInternetConnection(/*b_show_alert*/false)) {
      
      product_id                        = product_id.toLowerCase();
      // Removes any leftover active entry for this id so that the following completePurchase is
      // not stopped by its duplicate check.
      cancelPurchase(product_id);
      
      // send the notification that we are asking the user if they want to make the purchase
      notification                      = NSNotification.notificationWithName(
                                                  bfgPurchase.NOTIFICATION_PURCHASE_ASKUSER, 
                                                  product_id);
      
      NSNotificationCenter.defaultCenter().postNotification(notification, 0);        
      result                            = true;
    }
    
    return result;
  }
  
  public boolean isPurchaseActive() {
    
    boolean        result      = false;
        
    if (m_default_product_id == null)
      Log.e(TAG, "iap_default_product_id not defined in bfg_default_settings.json");
    else
      result = isPurchaseActive(m_default_product_id);
      
    return result;
  }
  
  public boolean isPurchaseActive(String product_id) {
    
    product_id = product_id.toLowerCase();
    return m_active_purchases.contains(product_id);
    
  }
  
  public void restorePurchase() {
    
    if (m_default_product_id == null)
      Log.e(TAG, "iap_default_product_id not defined in bfg_default_settings.json");
    else
      restorePurchase(m_default_product_id);
      
  }
  
  /**
   * The billing service restores all transactions, whatever the id; the id is used only for the
   * duplicate check and as the notification object, and the notification posted is
   * NOTIFICATION_PURCHASE_STARTED.
   */
  public void restorePurchase(String product_id) {
    
    NSNotification          notification;
    
    product_id = product_id.toLowerCase();
    
    if (!m_active_restores.contains(product_id)) {
      
      m_active_restores.add(product_id);
      mBillingService.restoreTransactions();
      
      // send the notification that we are starting the restore operation
      notification = NSNotification.notificationWithName(
                                  bfgPurchase.NOTIFICATION_PURCHASE_STARTED, 
                                  product_id);
      
      NSNotificationCenter.defaultCenter().postNotification(notification, 0);
    }
    
  }
  
  public void completePurchase(String product_id) {
    
    NSNotification          notification;
    
    // A null id falls back to the default, and if that is also null the toLowerCase call throws
    // NullPointerException.
    if (product_id == null)
      product_id = m_default_product_id;
    
    product_id = product_id.toLowerCase();
    
    // The duplicate check means at most one entry per id is ever in m_active_purchases.
    if (!m_active_purchases.contains(product_id)) {
      
      // initialize purchase process
      m_active_purchases.add(product_id);
      
      // The id stays in m_active_purchases even when this returns false, so a retry must clear it
      // through cancelPurchase or beginPurchase first.
      if (mBillingService.requestPurchase(product_id, /*developer payload*/ null)) {
        // send the notification that we are starting the purchase operation
        notification = NSNotification.notificationWithName(
                                    bfgPurchase.NOTIFICATION_PURCHASE_STARTED, 
                                    product_id);
        
      } else {
        // send notification that request purchase failed
        notification = NSNotification.notificationWithName(
                                    bfgPurchase.NOTIFICATION_PURCHASE_FAILED, 
                                    product_id);
      }
      
      NSNotificationCenter.defaultCenter().postNotification(notification, 0);
    }
    
  }
  
  public void cancelPurchase(String product_id) {
    
    int index;
    
    product_id = product_id.toLowerCase();
    // Removes the single entry that completePurchase may have added; an id that is absent is
    // ignored.
    index = m_active_purchases.indexOf(product_id);
    
    if (index != -1)
      m_active_purchases.removeElementAt(index);
    
  }
  
  private String genKeyForProductId(String product_id) {
    
    String newKey;
    
    product_id  = product_id.toLowerCase();
    // The hash is computed once per lowercase id and then served from the cache.
    newKey      = (String)m_genkey_cache.get(product_id);
    
    if (newKey == null) {
      newKey = bfgUtils.calculateMD5(product_id);
      m_genkey_cache.put(product_id, newKey);
    }
    return newKey;
  }
  
  public void reportPurchaseCompletedSuccessfully() {
    if (m_default_product_id == null)
      Log.e(TAG, "iap_default_product_id not defined in bfg_default_settings.json");
    else
      reportPurchaseCompletedSuccessfully(m_default_product_id);
  }
  
  @SuppressWarnings("unchecked")
  public void reportPurchaseCompletedSuccessfully(String product_id) {
    // If productInfo exists but has no "price" entry, price becomes null and Hashtable.put throws
    // NullPointerException.
    product_id = product_id.toLowerCase();
    
    Hashtable<String, Object> productInfo = (Hashtable<String, Object>)m_product_information.get(product_id);
    String price = "";
    if (productInfo != null) {
      price = (String)productInfo.get("price");
    }

    float playtime = bfgManager.sharedInstance().currentPlaytime();
    String playtimeStr = Float.toString(playtime);

    Hashtable<String, String> parameters = new Hashtable<String, String>();
    parameters.put("productId", product_id);
    parameters.put("price", price);
    parameters.put("playtime", playtimeStr);

    bfgReporting.sharedInstance().logEvent("purchase_successful", parameters);
    
    String          urlString       = "VAR_SERVER/iap_notification.php?bfgudid=VAR_UDID&" +
        "id=VAR_PROD_ID&bfglib=VAR_BFG_VER&datetime=VAR_TIMESTAMP_PST";
    
    // replaceAll treats the id as a replacement pattern, so "$" or "\" in an id is read as a group
    // reference or escape rather than as literal text.
    urlString = urlString.replaceAll("VAR_PROD_ID", product_id);
    
    // The remaining VAR_ placeholders are filled by bfgUtils.replaceURLKeywords.
    urlString                 = bfgUtils.replaceURLKeywords(urlString);
    // Overwrites any earlier connection reference without cancelling it.
    m_reporting_connection    = new bfgURLConnection(urlString, this);
    
    m_reporting_connection.start();
  }
  
  
  /**
   * Restores the purchase transactions if the local database has not been initialized yet.
   */
  private void restoreDatabase() {
    // Calls restoreTransactions on each billing-supported callback until a RESULT_OK restore
    // response sets the flag.
    SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
    boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
    if (!initialized) {
        mBillingService.restoreTransactions();
    }
  }
  
  /**
   * This is used for logging what is happening to a purchase at the product level 
   */
  private void logProductActivity(String product, String activity) {
      Log.d(TAG, "Activity '" + activity + "' logged for product '" + product + "'");
  }

  /**
   * A {@link PurchaseObserver} that receives the billing callbacks for this class.
   */
  private class IABPurchaseObserver extends PurchaseObserver {
      public IABPurchaseObserver(Handler handler) {
          // The observer is tied to bfgManager's parent view controller, not to the Activity
          // passed to setupService.
          super(bfgManager.sharedInstance().getParentViewController(), handler);
      }

      @Override
      public void onBillingSupported(boolean supported) {
          // Both branches post a notification with a null object; only the supported branch may
          // also start a restore.
          if (supported) {
              restoreDatabase();
              
              NSNotification          notification;
              
              notification = NSNotification.notificationWithName(
                                          bfgPurchase.NOTIFICATION_RESTORE_SUCCEEDED, 
                                          null);
              
              NSNotificationCenter.defaultCenter().postNotification(notification, 0);    
          } else {
              NSNotification          notification;
              
              notification = NSNotification.notificationWithName(
                                          bfgPurchase.NOTIFICATION_RESTORE_FAILED, 
                                          null);
              
              NSNotificationCenter.defaultCenter().postNotification(notification, 0);    
          }
      }

      @Override
      public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
              int quantity, long purchaseTime, String developerPayload) {
          if (developerPayload == null) {
              logProductActivity(itemId, purchaseState.toString());
          } else {
              logProductActivity(itemId, purchaseState + "\n\t" + developerPayload);
          }

          // Only PURCHASED adds an id, and no state removes one; the id is added as received,
          // without lowercasing.
          if (purchaseState == Consts.PurchaseState.PURCHASED) {
            mOwnedItems.add(itemId);
          }
          
          // Refreshes the managed cursor so it reflects the database after the change.
          mOwnedItemsCursor.requery();
      }

      @Override
      public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
              Consts.ResponseCode responseCode) {
          // These responses are only logged; m_active_purchases is not changed here.
          if (responseCode == Consts.ResponseCode.RESULT_OK) {
              logProductActivity(request.mProductId, "sending purchase request");
          } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
              logProductActivity(request.mProductId, "dismissed purchase dialog");
          } else {
              logProductActivity(request.mProductId, "request purchase returned " + responseCode);
          }
      }

      @Override
      public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
              Consts.ResponseCode responseCode) {
          // Any other response code leaves the flag unset, so restoreDatabase asks for a restore
          // again on the next billing-supported callback.
          if (responseCode == Consts.ResponseCode.RESULT_OK) {
              // Update the shared preferences so that we don't perform
              // a RestoreTransactions again.
              SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
              SharedPreferences.Editor edit = prefs.edit();
              edit.putBoolean(DB_INITIALIZED, true);
              edit.commit();
          }
      }
  }  

  //**********************************************************************************
  // Protocol bfgURLConnectionListener
  //**********************************************************************************
  
  /**
   * Called when the connection has finished loading.
   */
  public void connectionDidFinishLoading(bfgURLConnectionInterface connection) {
    
    // Dropping the reference means stopUsingService will not cancel a connection that has already
    // finished.
    m_reporting_connection      = null;
    
  }

  /**
   * Handles connection data.
   */
  public void connection(bfgURLConnectionInterface connection, byte[] data) {
    
    // Ignore result
  }

  /**
   * Handles connection response.
   */
  public void connection(bfgURLConnectionInterface connection, String response) {
    
    // Also clears the reference once a response string arrives, with the same effect as on finish.
    m_reporting_connection      = null;
    
  }

  /**
   * Do nothing.
   */
  public void connection(bfgURLConnectionInterface connection, int httpStatusCode) { }
  
}
