/*
 * Shows a support screen with subscription and one-time donation buttons, using Google Play
 * Billing through the activity's BillingManager. onCreateView binds the buttons, makes this
 * fragment their click listener, then initBilling maps each button to the SKUs that count as
 * owning it, starts two asynchronous SKU-detail queries and disables buttons for purchases the
 * activity already holds. The query callbacks fill two SKU maps and put localized prices on the
 * buttons. Clicks read those maps to start a purchase flow, so a click before the matching query
 * returns only logs an error event.
 */
package br.com.daldania.ponto.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.app.MainApplication;
import br.com.daldania.ponto.billing.BillingManager;
import br.com.daldania.ponto.util.ToastUtil;
import br.com.daldania.ponto.util.Utility;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DonateFragment extends TrackerFragment implements View.OnClickListener {

    /**
     * SKUs queried as one-time products in initBilling. Only the "_90" entries are priced and
     * bought from this screen; the whole-value names still count as owned through buttonSkusMap.
     */
    public static final List<String> INAPP_SKUS = Arrays.asList(
            "donate_5", "donate_10", "donate_15",
            "donate_20", "donate_50",

            "donate_4_90", "donate_9_90", "donate_14_90",
            "donate_19_90", "donate_29_90", "donate_49_90");

    /**
     * Subscription SKUs queried in initBilling; each one belongs to exactly one subscription
     * button in buttonSkusMap, onClick and updateSubsPrices.
     */
    public static final List<String> SUBS_SKUS = Arrays.asList(
            "subscription_2_90", "subscription_4_90", "subscription_29_90");

    private Button subscription3Button;
    private Button subscription5Button;
    private Button subscription30Button;

    private Button manageSubscriptionsButton;

    private Button donate5Button;
    private Button donate10Button;
    private Button donate15Button;
    private Button donate20Button;
    private Button donate30Button;
    private Button donate50Button;

    private View rootView;

    /**
     * SKU to details from the INAPP query; it stays empty until onInappSkuDetailsResult runs, so
     * lookups in startInappPurchase return null before then.
     */
    private Map<String, SkuDetails> inappSkuDetails;

    /**
     * Returns true as soon as one button is disabled for sku, and the || chain stops there, which
     * loses nothing because each SKU appears in at most one button's set. Returns false when no
     * button lists sku or its button is already disabled, as with a repeated report of a known
     * purchase.
     */
    private boolean disableButtonsForSku(String sku){
        return disableButtonIfOwned(sku, subscription3Button)
                || disableButtonIfOwned(sku, subscription5Button)
                || disableButtonIfOwned(sku, subscription30Button)
                || disableButtonIfOwned(sku, donate5Button)
                || disableButtonIfOwned(sku, donate10Button)
                || disableButtonIfOwned(sku, donate15Button)
                || disableButtonIfOwned(sku, donate20Button)
                || disableButtonIfOwned(sku, donate30Button)
                || disableButtonIfOwned(sku, donate50Button);
    }

    /**
     * SKU to details from the SUBS query, filled by onSubsSkuDetailsResult.
     */
    private Map<String, SkuDetails> subsSkuDetails;

    /**
     * Text color applied to a button when it is disabled as owned; resolved in initBilling.
     */
    private int disabledTextColor;

    /**
     * Acts only when sku is in the button's set and the button is still enabled, so a second call
     * for the same SKU returns false; a button with no entry in buttonSkusMap yields a null set
     * and is never touched.
     */
    private boolean disableButtonIfOwned(String sku, Button button) {
        Set<String> buttonSkus = buttonSkusMap.get(button);
        if (buttonSkus != null && buttonSkus.contains(sku) && button.isEnabled()){
            button.setEnabled(false);
            button.setTextColor(disabledTextColor);
            return true;
        }

        return false;
    }

    /**
     * Each purchase button to the SKUs whose ownership disables it; manageSubscriptionsButton has
     * no entry. Keys are the button instances found in bindViews, so the map is rebuilt each time
     * the view is created.
     */
    private Map<Button, Set<String>> buttonSkusMap;
    
    /**
     * Must run before setClickListeners and initBilling, which dereference these fields.
     */
    private void bindViews() {
        subscription3Button = (Button) rootView.findViewById(R.id.btnSubscription3);
        subscription5Button = (Button) rootView.findViewById(R.id.btnSubscription5);
        subscription30Button = (Button) rootView.findViewById(R.id.btnSubscription30);

        manageSubscriptionsButton = (Button) rootView.findViewById(R.id.btnManagerSubscriptions);

        donate5Button = (Button) rootView.findViewById(R.id.btnDonate5);
        donate10Button = (Button) rootView.findViewById(R.id.btnDonate10);
        donate15Button = (Button) rootView.findViewById(R.id.btnDonate15);
        donate20Button = (Button) rootView.findViewById(R.id.btnDonate20);
        donate30Button = (Button) rootView.findViewById(R.id.btnDonate30);
        donate50Button = (Button) rootView.findViewById(R.id.btnDonate50);
    }

    private void initBilling() {
        disabledTextColor = ContextCompat.getColor(mActivity, R.color.black);

        buttonSkusMap = new HashMap<>();
        // donate5Button, for example, is disabled by owning either "donate_5" or "donate_4_90",
        // while donate30Button has only its "_90" SKU.
        buttonSkusMap.put(subscription3Button, new HashSet<String>() {{
            add("subscription_2_90");
        }});
        buttonSkusMap.put(subscription5Button, new HashSet<String>() {{
            add("subscription_4_90");
        }});
        buttonSkusMap.put(subscription30Button, new HashSet<String>() {{
            add("subscription_29_90");
        }});
        buttonSkusMap.put(donate5Button, new HashSet<String>() {{
            add("donate_5");
            add("donate_4_90");
        }});
        buttonSkusMap.put(donate10Button, new HashSet<String>() {{
            add("donate_10");
            add("donate_9_90");
        }});
        buttonSkusMap.put(donate15Button, new HashSet<String>() {{
            add("donate_15");
            add("donate_14_90");
        }});
        buttonSkusMap.put(donate20Button, new HashSet<String>() {{
            add("donate_20");
            add("donate_19_90");
        }});
        buttonSkusMap.put(donate30Button, new HashSet<String>() {{
            add("donate_29_90");
        }});
        buttonSkusMap.put(donate50Button, new HashSet<String>() {{
            add("donate_50");
            add("donate_49_90");
        }});

        // Each map is created before its query starts, so the callback always has a map to fill.
        inappSkuDetails = new HashMap<>();

        BillingManager billingManager = mActivity.getBillingManager();
        billingManager.querySkuDetailsAsync(BillingClient.SkuType.INAPP, INAPP_SKUS, this::onInappSkuDetailsResult);
        
        subsSkuDetails = new HashMap<>();
        billingManager.querySkuDetailsAsync(BillingClient.SkuType.SUBS, SUBS_SKUS, this::onSubsSkuDetailsResult);

        // Existing purchases disable their buttons; a null or empty list leaves every button
        // enabled.
        List<Purchase> purchaseList = mActivity.getPurchases();
        if (purchaseList != null && !purchaseList.isEmpty()){
            for (Purchase purchase : purchaseList) {
                disableButtonsForSku(purchase.getSku());
            }
        }

        // Hide the donation buttons that were not purchased
        if (donate5Button.isEnabled()) {
            donate5Button.setVisibility(View.GONE);
        }
        if (donate10Button.isEnabled()) {
            donate10Button.setVisibility(View.GONE);
        }
        if (donate15Button.isEnabled()) {
            donate15Button.setVisibility(View.GONE);
        }
        if (donate20Button.isEnabled()) {
            donate20Button.setVisibility(View.GONE);
        }
        // Only donate5Button through donate30Button are checked here; donate50Button keeps its
        // visibility whether or not it was disabled.
        if (donate30Button.isEnabled()) {
            donate30Button.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the one-time purchase flow for sku only when its details have arrived and the
     * activity has a BillingManager. Missing details log an error event stamped with the log time
     * instead, and a null manager makes the click do nothing.
     */
    private void startInappPurchase(String sku) {
        SkuDetails skuDetails = inappSkuDetails.get(sku);
        if (skuDetails != null){
            BillingManager billingManager = mActivity.getBillingManager();
            if (billingManager != null){
                MainApplication.sendEvent("SupportApp", "INAPP Request", skuDetails.getSku());
                billingManager.initiatePurchaseFlow(skuDetails);
            }
        } else {
            MainApplication.sendEvent("Billing", "Error INAPP SKU Details", Utility.getLogTime());
        }
    }

    /**
     * Same as startInappPurchase but reads subsSkuDetails and tags its events as SUBS.
     */
    private void startSubsPurchase(String sku) {
        SkuDetails skuDetails = subsSkuDetails.get(sku);
        if (skuDetails != null){
            BillingManager billingManager = mActivity.getBillingManager();
            if (billingManager != null){
                MainApplication.sendEvent("SupportApp", "SUBS Request", skuDetails.getSku());
                billingManager.initiatePurchaseFlow(skuDetails);
            }
        } else {
            MainApplication.sendEvent("Billing", "Error SUBS SKU Details", Utility.getLogTime());
        }
    }

    /**
     * A non-OK code is logged with its readable name and debug message. An OK result with a null
     * or empty list changes nothing, leaving the layout's own button text. Details are keyed by
     * their own SKU, so SKUs with no button are stored but never shown.
     */
    private void onInappSkuDetailsResult(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        int responseCode = billingResult.getResponseCode();

        if (responseCode != BillingClient.BillingResponseCode.OK){
            MainApplication.sendEvent("Billing", "Error INAPP SKU Query",
                    "[" + BillingManager.getResponseCodeText(responseCode) + "] " + billingResult.getDebugMessage());
        } else if (skuDetailsList != null && skuDetailsList.size() > 0) {
            for (SkuDetails details : skuDetailsList) {
                inappSkuDetails.put(details.getSku(), details);
            }
            updateInappPrices();
        }
    }

    /**
     * Same handling as onInappSkuDetailsResult, for the SUBS query.
     */
    private void onSubsSkuDetailsResult(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        int responseCode = billingResult.getResponseCode();

        if (responseCode != BillingClient.BillingResponseCode.OK){
            MainApplication.sendEvent("Billing", "Error SUBS SKU Query",
                    "[" + BillingManager.getResponseCodeText(responseCode) + "] " + billingResult.getDebugMessage());
        } else if (skuDetailsList != null && skuDetailsList.size() > 0) {
            for (SkuDetails details : skuDetailsList) {
                subsSkuDetails.put(details.getSku(), details);
            }
            updateSubsPrices();
        }
    }

    /**
     * This fragment handles every click; onClick tells the buttons apart by reference.
     */
    private void setClickListeners() {
        subscription3Button.setOnClickListener(this);
        subscription5Button.setOnClickListener(this);
        subscription30Button.setOnClickListener(this);

        manageSubscriptionsButton.setOnClickListener(this);

        donate5Button.setOnClickListener(this);
        donate10Button.setOnClickListener(this);
        donate15Button.setOnClickListener(this);
        donate20Button.setOnClickListener(this);
        donate30Button.setOnClickListener(this);
        donate50Button.setOnClickListener(this);
    }

    /**
     * Leaves the button text unchanged when sku has no details, such as when the store returned
     * only part of the requested list.
     */
    private void setButtonPrice(String sku, Button button, Map<String, SkuDetails> skuDetailsMap){
        SkuDetails skuDetails = skuDetailsMap.get(sku);
        if (skuDetails != null) {
            button.setText(skuDetails.getPrice());
        }
    }

    /**
     * Each donate button shows the price of its "_90" SKU, the same SKU onClick buys.
     */
    private void  updateInappPrices(){
        setButtonPrice("donate_4_90", donate5Button, inappSkuDetails);
        setButtonPrice("donate_9_90", donate10Button, inappSkuDetails);
        setButtonPrice("donate_14_90", donate15Button, inappSkuDetails);
        setButtonPrice("donate_19_90", donate20Button, inappSkuDetails);
        setButtonPrice("donate_29_90", donate30Button, inappSkuDetails);
        setButtonPrice("donate_49_90", donate50Button, inappSkuDetails);
    }

    private void updateSubsPrices(){
        setButtonPrice("subscription_2_90", subscription3Button, subsSkuDetails);
        setButtonPrice("subscription_4_90", subscription5Button, subsSkuDetails);
        setButtonPrice("subscription_29_90", subscription30Button, subsSkuDetails);
    }

    /**
     * Called after a purchase completes; needs the view created, since buttonSkusMap is built in
     * onCreateView. The thank-you toast appears only when a button actually changes from enabled
     * to disabled, so a SKU with no button, or one already disabled, shows nothing.
     */
    public void disableNewPurchase(String sku) {
        if (disableButtonsForSku(sku)){
            ToastUtil.show(mActivity, mActivity.getString(R.string.tanksForSupport), R.drawable.ic_ok, R.color.green, Toast.LENGTH_LONG);
        }
    }

    /**
     * Disabled buttons deliver no clicks, so an item already marked as owned cannot be requested
     * again from this screen.
     */
    @Override
    public void onClick(View v) {
        if (v == subscription3Button){
            startSubsPurchase("subscription_2_90");
        } else if (v == subscription5Button){
            startSubsPurchase("subscription_4_90");
        } else if (v == subscription30Button){
            startSubsPurchase("subscription_29_90");
        } else if (v == donate5Button) {
            startInappPurchase("donate_4_90");
        } else if (v == donate10Button) {
            startInappPurchase("donate_9_90");
        } else if (v == donate15Button) {
            startInappPurchase("donate_14_90");
        } else if (v == donate20Button) {
            startInappPurchase("donate_19_90");
        } else if (v == donate30Button) {
            startInappPurchase("donate_29_90");
        } else if (v == donate50Button) {
            startInappPurchase("donate_49_90");
        } else if (v == manageSubscriptionsButton) {
            // Opens the store's subscription management page through any app that handles
            // ACTION_VIEW for the URI.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://play.google.com/store/account/subscriptions"));
            startActivity(i);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The order matters: views are bound first because the listeners and the billing setup
        // both use the bound buttons.
        rootView = inflater.inflate(R.layout.fragment_donate, container, false);

        bindViews();

        setClickListeners();

        initBilling();

        return rootView;
    }

    @Override
    public String getScreenName() {
        // The same label is used as the category of the purchase-request events.
        return "SupportApp";
    }

}
