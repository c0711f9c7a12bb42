package com.telvator.purchase;

import android.app.Activity;
import android.os.Handler;

/**
 * Receives the answers of the billing service. ResponseHandler hands each answer to the registered
 * observer, which delivers it on its own Handler (the thread that created it, normally the main
 * thread), so the callbacks may touch the UI.
 */
public abstract class PurchaseObserver {

  private final Handler mHandler;

  /**
   * Answers are delivered on handler; the activity is not kept.
   */
  public PurchaseObserver(Activity activity, Handler handler) {
    mHandler = handler;
  }

  /**
   * Called with the answer to BillingService.checkBillingSupported().
   */
  public abstract void onBillingSupported(boolean supported);

  /**
   * Called when an item's purchase state has changed (purchased, canceled, refunded).
   * quantity is the number of purchases of the item now on record.
   */
  public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
      int quantity, long purchaseTime, String developerPayload);

  /**
   * Called with the billing service's answer to a purchase request.
   */
  public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
      Consts.ResponseCode responseCode);

  /**
   * Called with the billing service's answer to a restore-transactions request.
   */
  public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
      Consts.ResponseCode responseCode);

  // Used by ResponseHandler: each answer is posted to the observer's handler.

  void postBillingSupported(final boolean supported) {
    mHandler.post(new Runnable() {
      public void run() {
        onBillingSupported(supported);
      }
    });
  }

  void postRequestPurchaseResponse(final BillingService.RequestPurchase request,
      final Consts.ResponseCode responseCode) {
    mHandler.post(new Runnable() {
      public void run() {
        onRequestPurchaseResponse(request, responseCode);
      }
    });
  }

  void postRestoreTransactionsResponse(final BillingService.RestoreTransactions request,
      final Consts.ResponseCode responseCode) {
    mHandler.post(new Runnable() {
      public void run() {
        onRestoreTransactionsResponse(request, responseCode);
      }
    });
  }
}
