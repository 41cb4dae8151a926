package br.com.daldania.ponto.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.app.MainApplication;
import br.com.daldania.ponto.util.Utility;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles all the interactions with Play Store (via Billing library), maintains connection to it
 * through BillingClient and caches temporary states/data if needed
 */
public class BillingManager implements PurchasesUpdatedListener {
    private final Activity activity;
    private final BillingUpdatesListener listener;
    private BillingClient billingClient;

    private boolean connected;

    // Valid purchase stored in cache memory
    private final List<Purchase> purchases = new ArrayList<>();

    private int billingClientResponseCode = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;

    /**
     * Cria o gerenciador e conecta ao serviço de cobrança
     *
     * @param activity current activity
     * @param listener billing updates listener
     */
    public BillingManager(final Activity activity, final BillingUpdatesListener listener) {
        this.activity = activity;
        this.listener = listener;

        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        connectThen(this::queryPurchases);
    }

    /**
     * Verifica se a versão do Google Play Store a qual o app está rodando, suporta
     * subscriptions.
     */
    private boolean isSubscriptionSupported() {
        BillingResult billingResult = billingClient
                .isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        int responseCode = billingResult.getResponseCode();

        return (responseCode == BillingClient.BillingResponseCode.OK);
    }

    /**
     * Run the provided runnable when connected to the Billing Client.
     */
    private void runWhenConnected(Runnable runnable) {
        if (connected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            connectThen(runnable);
        }
    }

    private void handlePurchase(Purchase purchase) {
        if (!verifyPurchase(purchase)) {
            if (purchase.getOrderId().startsWith("GPA")) {
                MainApplication.sendEvent("Billing", "Invalid", purchase.getOriginalJson() + " / " + purchase.getSignature());
            }
            return;
        }

        // An explicit response to Google Play backend is required
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                    String response = getResponseCodeText(billingResult.getResponseCode());
                    MainApplication.sendEvent("Billing", "Acknowledge", purchase.getOrderId() + " [" + purchase.getSku() + "] (response: " + response + ")");
                });
            }
        }

        // Update Purchases inventory with new purchase
        purchases.add(purchase);
    }

    public static String getResponseCodeText(int responseCode) {
        switch (responseCode) {
            case -3:
                return "SERVICE_TIMEOUT";
            case -2:
                return "FEATURE_NOT_SUPPORTED";
            case -1:
                return "SERVICE_DISCONNECTED";
            case 0:
                return "OK";
            case 1:
                return "USER_CANCELED";
            case 2:
                return "SERVICE_UNAVAILABLE";
            case 3:
                return "BILLING_UNAVAILABLE";
            case 4:
                return "ITEM_UNAVAILABLE";
            case 5:
                return "DEVELOPER_ERROR";
            case 6:
                return "ERROR";
            case 7:
                return "ITEM_ALREADY_OWNED";
            case 8:
                return "ITEM_NOT_OWNED";
        }
        return String.valueOf(responseCode);
    }

    /**
     * Start a purchase flow
     */
    private void launchPurchaseFlow(SkuDetails skuDetails) {
        BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();

        billingClient.launchBillingFlow(activity, purchaseParams);
    }

    /**
     * Query purchases across various use cases and deliver the result in a formalized way through
     * a listener
     */
    private void queryAllPurchases() {
        if (billingClient != null) {
            Purchase.PurchasesResult purchasesSkusResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

            // Se a assinatura for suportada, continuar
            if (isSubscriptionSupported()) {
                Purchase.PurchasesResult subscriptionResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                if (subscriptionResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    List<Purchase> skuList = purchasesSkusResult.getPurchasesList();
                    List<Purchase> subsList = subscriptionResult.getPurchasesList();

                    if (skuList != null && subsList != null) {
                        skuList.addAll(subsList);
                    }
                }
            }
            processPurchasesResult(purchasesSkusResult);
        } else {
            MainApplication.sendEvent("Billing", "Null", Utility.getLogTime());
        }
    }

    /**
     * Query SKU details
     */
    private void querySkuDetails(List skuList, String skuType, SkuDetailsResponseListener listener) {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

        // Query the SKU details async
        params.setSkusList(skuList).setType(skuType);
        billingClient.querySkuDetailsAsync(params.build(), listener);
    }

    /**
     * Handle a result from querying of purchases and report an updated list to the listener
     */
    private void processPurchasesResult(Purchase.PurchasesResult result) {
        int responseCode = result.getResponseCode();

        if (responseCode != BillingClient.BillingResponseCode.OK) {
            BillingResult billingResult = result.getBillingResult();

            String respostaCompleta = "[" + getResponseCodeText(responseCode) + "] " + billingResult.getDebugMessage();
            MainApplication.sendEvent("Billing", "Error Purchases Query", respostaCompleta);
        } else {
            // Transfer the purchases list to the main inventory
            purchases.clear();
            onPurchasesUpdated(result.getBillingResult(), result.getPurchasesList());
        }
    }

    /**
     * Connect to the Billing Client and run the given task once connected
     */
    private void connectThen(final Runnable runnable) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                connected = false;
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();

                // The billing client is ready. You can query purchases here.
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    connected = true;

                    if (runnable != null) {
                        runnable.run();
                    }
                } else if (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                    listener.onBillingUnavailable();
                } else {
                    String respostaCompleta = "[" + getResponseCodeText(responseCode) + "] " + billingResult.getDebugMessage();
                    MainApplication.sendEvent("Billing", "Error Start Connection", respostaCompleta);
                }

                billingClientResponseCode = responseCode;
            }
        });
    }

    /**
     * Verify the validity of the purchase.
     *
     * @param purchase Purchase to be verified
     * @return true if valid purchase or if the verification cannot run on this device
     */
    private boolean verifyPurchase(Purchase purchase) {
        try {
            String signedData = purchase.getOriginalJson();
            String signature = purchase.getSignature();

            boolean validPurchaseSignature = SignatureVerifier.verify(getActivity().getString(R.string.base64PublicKey_part1) + getActivity().getString(R.string.base64PublicKey_part3) + getActivity().getString(R.string.base64PublicKey_part2) + getActivity().getString(R.string.base64PublicKey_part4),
                    signedData,
                    signature);

            return validPurchaseSignature;
        } catch (SecurityException sex) {
            String respostaCompleta = "[" + sex.getCode() + "] " + purchase.getOriginalJson() + " / " + purchase.getSignature() + " [" + sex.getMessage() + "]";
            MainApplication.sendEvent("Billing", "Error Verify Signature", respostaCompleta);

            return sex.getResult();
        }
    }

    /**
     * Clear the resources
     */
    public void destroy() {
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    public Context getActivity() {
        return activity;
    }

    public int getBillingClientResponseCode() {
        return billingClientResponseCode;
    }

    /**
     * Start a purchase flow
     */
    public void initiatePurchaseFlow(final SkuDetails skuDetails) {
        runWhenConnected(() -> launchPurchaseFlow(skuDetails));
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        String respostaCompleta;

        if (responseCode == BillingClient.BillingResponseCode.OK) {
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            }

            listener.onPurchasesUpdated(this.purchases);
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            respostaCompleta = "[" + getResponseCodeText(responseCode) + "] " + billingResult.getDebugMessage();
            MainApplication.sendEvent("Billing", "Canceled", respostaCompleta);
        } else {
            respostaCompleta = "[" + getResponseCodeText(responseCode) + "] " + billingResult.getDebugMessage();
            MainApplication.sendEvent("Billing", "Error Purchases Update", respostaCompleta);
        }
    }

    /**
     * Query the purchases once connected
     */
    public void queryPurchases() {
        runWhenConnected(this::queryAllPurchases);
    }

    /**
     * Query SKU details once connected and deliver the result through a listener
     *
     * @param skuType     the type do sku (inapp / subscription)
     * @param skuList     list of skus to find details for
     * @param listener    listener to retrieved details
     */
    public void querySkuDetailsAsync(final String skuType, final List<String> skuList,
                                     final SkuDetailsResponseListener listener) {
        runWhenConnected(() -> querySkuDetails(skuList, skuType, listener));
    }
}
