package com.telvator.purchase;

import android.util.Log;

/**
 * Carries the billing service's answers to the registered PurchaseObserver. BillingService calls
 * the static methods here; each answer is posted to the observer's handler. Answers that arrive
 * while no observer is registered are only logged.
 */
public class ResponseHandler {

  private static final String     TAG = "ResponseHandler";

  private static PurchaseObserver sPurchaseObserver;

  /**
   * Registers the observer that receives the answers from now on.
   */
  public static synchronized void register(PurchaseObserver observer) {
    sPurchaseObserver = observer;
  }

  /**
   * Unregisters the observer; later answers go nowhere until the next register.
   */
  public static synchronized void unregister(PurchaseObserver observer) {
    sPurchaseObserver = null;
  }

  /**
   * The answer to BillingService.checkBillingSupported().
   */
  public static synchronized void checkBillingSupportedResponse(boolean supported) {
    Log.d(TAG, "checkBillingSupportedResponse: " + supported);
    if (sPurchaseObserver != null) {
      sPurchaseObserver.postBillingSupported(supported);
    }
  }

  /**
   * The answer to a purchase request.
   */
  public static synchronized void responseCodeReceived(BillingService.RequestPurchase request,
      Consts.ResponseCode responseCode) {
    Log.d(TAG, "purchase request for " + request.mProductId + ": " + responseCode);
    if (sPurchaseObserver != null) {
      sPurchaseObserver.postRequestPurchaseResponse(request, responseCode);
    }
  }

  /**
   * The answer to a restore-transactions request.
   */
  public static synchronized void responseCodeReceived(BillingService.RestoreTransactions request,
      Consts.ResponseCode responseCode) {
    Log.d(TAG, "restore transactions: " + responseCode);
    if (sPurchaseObserver != null) {
      sPurchaseObserver.postRestoreTransactionsResponse(request, responseCode);
    }
  }
}
