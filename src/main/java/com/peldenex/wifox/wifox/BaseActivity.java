/*
 * checkSubscription builds a new BillingClient into the billingClient field, connects, queries
 * subscription purchases and passes the result to handlePurchaseUpdate. That method sets the
 * static MapsActivity.is_subscribed and reports premium or non_premium to the user server through
 * updateUserPremium. A purchase that is bought but not yet acknowledged goes to verifySubPurchase,
 * which relies on the same billingClient field.
 */
package com.peldenex.wifox.wifox;

import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.peldenex.wifox.wifox.updateUser.UpdateUser;
import com.peldenex.wifox.wifox.updateUser.UpdateUserCallback;

import java.util.List;

import org.json.JSONException;

/**
 * Dismisses any dialog tracked by Utils whenever a subclass screen stops, and checks the
 * subscription for the map screen at start and for About's "Restore purchases" row.
 */
abstract class BaseActivity extends AppCompatActivity implements UpdateUserCallback {
    private BillingClient billingClient;

    @Override
    public void onStop() {
        super.onStop();

        Utils.dismissDialogIfShowing();
    }

    /**
     * Asks the store for the account's subscriptions and applies the answer to
     * MapsActivity.is_subscribed and the user server; then, when given, runs after that.
     */
    public void checkSubscription(final Runnable then) {
        // Initialize the billingClient
        BillingClient finalBillingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
                        handlePurchaseUpdate(billingResult, purchases);
                    }
                }).build();

        // The client is kept in a field because verifySubPurchase acknowledges through it; each
        // call replaces the previous client.
        billingClient = finalBillingClient;

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // then runs only after a successful query. If setup fails, neither the purchase
                // handling nor then runs.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    finalBillingClient.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder()
                                    .setProductType(BillingClient.ProductType.SUBS)
                                    .build(),
                            new PurchasesResponseListener() {
                                @Override
                                public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                                    handlePurchaseUpdate(billingResult, list);
                                    if (then != null) then.run();
                                }
                            });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }


    /**
     * The checks run in order. An unacknowledged purchase is verified first, and pending or
     * unknown states show a toast. An acknowledged purchase sets is_subscribed to true and breaks
     * the loop, so later entries cannot clear it. A failed result or an empty list clears the flag
     * and reports non_premium.
     */
    private void handlePurchaseUpdate(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (purchases.size() > 0) {
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                        // The flag stays false during acknowledgement; in this class only the
                        // acknowledged-purchase branch below sets it true.
                        MapsActivity.is_subscribed = false;
                        verifySubPurchase(purchase);
                    } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        MapsActivity.is_subscribed = false;
                        Toast.makeText(getApplicationContext(), "Purchase is Pending. Please complete Transaction", Toast.LENGTH_SHORT).show();
                    } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                        MapsActivity.is_subscribed = false;
                        Toast.makeText(getApplicationContext(), "Purchase Status Unknown", Toast.LENGTH_SHORT).show();
                    } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchase.isAcknowledged()) {
                        MapsActivity.is_subscribed = true;
                        updateUserPremium(purchase.getOrderId(), "premium");
                        break;

                    }  else if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                        MapsActivity.is_subscribed = false;
                        updateUserPremium(purchase.getOrderId(), "non_premium");
                    }
                }
            } else {
                // No purchase found
                MapsActivity.is_subscribed = false;
                updateUserPremium("","non_premium");
            }
        } else {
            // Handle error
            MapsActivity.is_subscribed = false;
            updateUserPremium("","non_premium");
        }
    }

    public void verifySubPurchase(Purchase purchases) {
        // Acknowledges the purchase by its token. On success the server is told premium and a
        // toast confirms it; any other response does nothing.
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchases.getPurchaseToken())
                        .build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    updateUserPremium(purchases.getOrderId(), "premium");
                    Toast.makeText(BaseActivity.this, "You are a premium user now", Toast.LENGTH_SHORT).show();

                }
            }
        });

        Log.d("Purchase Time", String.valueOf(purchases.getPurchaseTime()));
        Log.d("Purchase OrderID", purchases.getOrderId());
    }

    private void updateUserPremium(String ordered_id, String inApp) {
        // The user is identified to the server by this device's ANDROID_ID. Each call builds a new
        // UpdateUser that reports back to this activity through UpdateUserCallback.
        String androidId = CommonUtils.getAndroidId(getApplicationContext());
        UpdateUser updateUser = new UpdateUser(BaseActivity.this, androidId, inApp, BaseActivity.this);

        try {
            updateUser.sendPostRequest();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    // The user server's answer to UpdateUser: only the map screen acts on it.
    @Override
    public void onUpdateUserResponse(int response) {
    }

    @Override
    public void onUpdateUserError(String error) {
    }
}
