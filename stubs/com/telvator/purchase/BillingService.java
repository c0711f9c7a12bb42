/*
 * Stand-in for the store's in-app billing service (on a device, the market app's service that the
 * game binds to). This is a plain stand-in with no store behind it: it answers unpaid. Billing is
 * unsupported and every purchase or restore request fails with RESULT_BILLING_UNAVAILABLE. Its
 * answers reach the registered PurchaseObserver through ResponseHandler, as the store's would.
 */
package com.telvator.purchase;

import android.content.Context;
import android.util.Log;

public class BillingService {

  private static final String TAG = "BillingService";

  /**
   * A purchase request for one item.
   */
  public static class RequestPurchase {
    public final String mProductId;

    public RequestPurchase(String productId) {
      mProductId = productId;
    }
  }

  /**
   * A request to restore the transactions of the store account.
   */
  public static class RestoreTransactions {
  }

  /**
   * With no store to bind to, the context is not needed.
   */
  public void setContext(Context context) {
  }

  /**
   * Billing is unsupported here: reports false to ResponseHandler and returns false.
   */
  public boolean checkBillingSupported() {
    Log.d(TAG, "checkBillingSupported: billing unsupported");
    ResponseHandler.checkBillingSupportedResponse(false);
    return false;
  }

  /**
   * Every purchase request fails: reports RESULT_BILLING_UNAVAILABLE to ResponseHandler and
   * returns false.
   */
  public boolean requestPurchase(String productId, String developerPayload) {
    Log.d(TAG, "requestPurchase " + productId + ": billing unavailable");
    ResponseHandler.responseCodeReceived(new RequestPurchase(productId),
        Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE);
    return false;
  }

  /**
   * There is nothing to restore: reports RESULT_BILLING_UNAVAILABLE to ResponseHandler and
   * returns false.
   */
  public boolean restoreTransactions() {
    Log.d(TAG, "restoreTransactions: billing unavailable");
    ResponseHandler.responseCodeReceived(new RestoreTransactions(),
        Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE);
    return false;
  }

  public void unbind() {
    Log.d(TAG, "unbind");
  }
}
