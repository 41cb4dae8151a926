package br.com.daldania.ponto.billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Listener to the updates that happen when purchases list was updated or billing is unavailable
 */
public interface BillingUpdatesListener {
    void onBillingUnavailable();

    void onPurchasesUpdated(List<Purchase> purchases);
}
