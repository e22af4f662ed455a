/*
 * Singleton around the Play Billing client. The constructor connects, and once setup succeeds it
 * restores owned purchases into Settings. purchase first checks Settings, then queries SKU details
 * asynchronously and launches the billing flow. The final result arrives in the
 * PurchasesUpdatedListener, which records it in Settings and notifies the one stored listener.
 * Every entry point overwrites that shared listener field, so only the most recent caller hears
 * results. Calls made before the connection is ready get an error callback.
 */
package app.util;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.alnolor.base.model.Settings;

import java.util.ArrayList;
import java.util.List;

import app.concurrent.TaskRunner;
import app.util.Logger;

public class BillingManager {
    private static BillingManager instance;

    /**
     * The first call needs BaseApplication.onCreate to have stored its instance, because the
     * context comes from ScreenUtils.getAppContext.
     */
    public static BillingManager getInstance() {
        if (instance == null)
            instance = new BillingManager(ScreenUtils.getAppContext());
        return instance;
    }

    private BillingClient billingClient;
    /**
     * The last listener passed to purchase or launchBillingFlow. All callbacks read it, so a later
     * purchase call changes who is told about an earlier one.
     */
    private PurchaseListener listener;

    public BillingManager(Context context) {
        BillingClient.Builder billingClientBuilder = BillingClient.newBuilder(context);
        billingClientBuilder.enablePendingPurchases();
        billingClientBuilder.setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult result, List<Purchase> list) {
                // response code 0: OK, 1: user canceled
                if (result.getResponseCode() == 0 && list != null && list.size() > 0) {
                    for (Purchase purchase : list) {
                        Settings.getInstance().setPurchase(purchase.getSkus().get(0), true);
                        if (listener != null)
                            listener.onPurchaseSuccess(purchase.getSkus().get(0));
                    }
                } else if (result.getResponseCode() == 1) {
                    Logger.info("user cancel purchase");
                    if (listener != null) listener.onPurchaseCancel();
                } else {
                    Logger.error("error purchase");
                    if (listener != null) listener.onPurchaseError(result.getDebugMessage());
                }
            }
        });
        billingClient = billingClientBuilder.build();
        // The connection is asynchronous: isReady stays false until onBillingSetupFinished, so
        // purchase calls before then report an error.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == 0) {
                    Logger.info("The billing client is ready");
                    // Restoring right after setup makes Settings reflect items bought earlier or
                    // on another device.
                    restorePurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Logger.error("onBillingServiceDisconnected");
            }
        });
    }

    /**
     * A zero code here only means the purchase screen opened. The purchase's outcome comes later
     * through the PurchasesUpdatedListener, so only an immediate failure is reported from this
     * method.
     */
    private void launchBillingFlow(Activity activity, SkuDetails skuDetailsTmp, PurchaseListener listener) {
        BillingManager.this.listener = listener;
        if (billingClient == null || !billingClient.isReady()) {
            if (BillingManager.this.listener != null)
                BillingManager.this.listener.onPurchaseError("billingClient null hoặc chưa ready");
            return;
        }
        BillingFlowParams.Builder billingBuilder = BillingFlowParams.newBuilder();
        billingBuilder.setSkuDetails(skuDetailsTmp);
        BillingFlowParams billingParams = billingBuilder.build();
        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingParams);
        Logger.debug("purchase " + skuDetailsTmp.getSku() + " responseCode: " + billingResult.getResponseCode());
        if (billingResult.getResponseCode() != 0) {
            Logger.error("purchase: " + billingResult.getResponseCode());
            if (BillingManager.this.listener != null)
                BillingManager.this.listener.onPurchaseError(billingResult.getDebugMessage());
        }
    }

    /**
     * An SKU that Settings already marks as purchased succeeds at once, without contacting
     * billing. Otherwise the SKU is queried as a one-time "inapp" product.
     */
    public void purchase(final Activity activity, final String skuId, final PurchaseListener listener) {
        this.listener = listener;
        if (Settings.getInstance().isPurChase(skuId)) {
            if (listener != null)
                listener.onPurchaseSuccess(skuId);
            return;
        }
        if (billingClient == null || !billingClient.isReady()) {
            if (this.listener != null)
                BillingManager.this.listener.onPurchaseError("billingClient null hoặc chưa ready");
            return;
        }
        List<String> skuList = new ArrayList<>();
        skuList.add(skuId);
        SkuDetailsParams.Builder queryBuilder = SkuDetailsParams.newBuilder();
        queryBuilder.setSkusList(skuList);
        queryBuilder.setType("inapp");

        billingClient.querySkuDetailsAsync(queryBuilder.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                // Picks the returned detail whose SKU equals skuId. If the query failed or nothing
                // matches, the error goes to the stored listener, which a later purchase call may
                // already have replaced. launchBillingFlow instead gets the listener captured by
                // this call.
                SkuDetails skuDetailsTmp = null;
                if (result.getResponseCode() == 0 && skuDetailsList != null && skuDetailsList.size() > 0) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        Logger.debug("sku name: " + skuDetails.getSku() + " price: " + skuDetails.getPrice());
                        if (skuDetails.getSku().equals(skuId)) {
                            skuDetailsTmp = skuDetails;
                            break;
                        }
                    }
                }

                if (skuDetailsTmp != null) {
                    launchBillingFlow(activity, skuDetailsTmp, listener);
                } else if (BillingManager.this.listener != null)
                    BillingManager.this.listener.onPurchaseError("skuDetailsTmp null");
            }
        });
    }

    public void restorePurchases() {
        if (billingClient == null || !billingClient.isReady()) {
            return;
        }
        // The query runs through TaskRunner rather than on the caller's thread; any exception is
        // logged and leaves the earlier Settings values in place.
        TaskRunner.INSTANCE.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Purchase.PurchasesResult purchaseResult = billingClient.queryPurchases("inapp");
                    // upgrade_premium is cleared first and set again only if the query still
                    // returns it, so a premium purchase that is no longer listed ends up false.
                    // Other SKUs are only ever set to true here.
                    Settings.getInstance().setPurchase("upgrade_premium", false);
                    if (purchaseResult.getPurchasesList() != null && purchaseResult.getPurchasesList().size() > 0) {
                        for (Purchase purchase : purchaseResult.getPurchasesList()) {
                            Settings.getInstance().setPurchase(purchase.getSkus().get(0), true);
                        }
                    }
                } catch (final Exception e) {
                    Logger.error("update purchase", e);
                }
            }
        });
    }
}
