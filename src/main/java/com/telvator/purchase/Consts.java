package com.telvator.purchase;

/**
 * Constants shared by the purchase classes: the states a purchased item can be in and the answers
 * the billing service gives to a request.
 */
public class Consts {

  /**
   * The state of an order as the billing service reports it.
   */
  public enum PurchaseState {
    PURCHASED,
    CANCELED,
    REFUNDED
  }

  /**
   * The answer of the billing service to a request (purchase, restore).
   */
  public enum ResponseCode {
    RESULT_OK,
    RESULT_USER_CANCELED,
    RESULT_SERVICE_UNAVAILABLE,
    RESULT_BILLING_UNAVAILABLE,
    RESULT_ITEM_UNAVAILABLE,
    RESULT_DEVELOPER_ERROR,
    RESULT_ERROR
  }
}
