/*
 * Callbacks BillingManager uses to report a purchase: success with its SKU, cancel, or error.
 */
package app.util;

public interface PurchaseListener {
  void onPurchaseSuccess(String sku);

  void onPurchaseCancel();

  void onPurchaseError(String message);
}
