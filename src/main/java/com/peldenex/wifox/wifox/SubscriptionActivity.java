/*
 * Sells a yearly subscription through the Play Billing library and marks the user as premium.
 * onCreate wires up the two link texts and builds the billing client on a background thread. Once
 * connected, showProducts fetches the one subscription product, shows its price and arms the
 * subscribe button, which launches the purchase flow. Purchases reported by the listener or found
 * by the onResume query are acknowledged if purchased but not yet acknowledged. On success a
 * static flag is set and UpdateUser posts the premium state; its callback hides the progress bar
 * and closes the screen when the error code is 0. closeProgress brings the button back when a flow
 * ends without a purchase.
 */
package com.peldenex.wifox.wifox;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.peldenex.wifox.wifox.updateUser.UpdateUser;
import com.peldenex.wifox.wifox.updateUser.UpdateUserCallback;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONException;

public class SubscriptionActivity extends AppCompatActivity implements UpdateUserCallback {
    /**
     * Replaced each time initializeBillingClient runs (in onCreate and in every onResume), so
     * later calls use the latest client.
     */
    private BillingClient billingClient;
    private Button subscribeButton;

    private ProgressBar progressBar;

    private TextView subscriptionPriceTv;
    private TextView termsAndConditionsTv;
    private TextView privacyPolicyTv;
    private PurchasesUpdatedListener purchasesUpdatedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);
        subscribeButton = findViewById(R.id.subscribe_btn);
        progressBar = findViewById(R.id.prog);
        subscriptionPriceTv = findViewById(R.id.subscription_price_tv);
        termsAndConditionsTv = findViewById(R.id.term_condition_tv);
        privacyPolicyTv = findViewById(R.id.privacy_policy_tv);

        // Only the link texts get listeners here; the subscribe button gets its listener after
        // product details arrive.
        btnClick();

        // Client setup runs on a single background thread; UI changes in showProducts are posted
        // back with runOnUiThread.
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                initializeBillingClient();
            }
        });
    }

    private void btnClick(){
        termsAndConditionsTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://northwind.example/wifox-terms-use/"));
                startActivity(browserIntent);
            }
        });

        privacyPolicyTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://northwind.example/wifox-privacy-policy/"));
                startActivity(browserIntent);
            }
        });
    }
    private void initializeBillingClient() {
        // Receives the result of the purchase flow. A completed purchase that is not yet
        // acknowledged is sent to verifySubPurchase. Pending and unknown states show a toast and
        // bring the button back.
        purchasesUpdatedListener = (billingResult, purchases) -> {
            // purchases can be null even on a response, so both are checked before looping.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()){
                        verifySubPurchase(purchase);
                    }else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING){
                        Toast.makeText(getApplicationContext(), "Purchase is Pending. Please complete Transaction", Toast.LENGTH_SHORT).show();
                        closeProgress();
                    }else if(purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE){
                        Toast.makeText(getApplicationContext(), "Purchase Status Unknown", Toast.LENGTH_SHORT).show();
                        closeProgress();
                    }
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                closeProgress();
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                closeProgress();
            }
        };

        // The builder needs enablePendingPurchases before build.
        billingClient = BillingClient.newBuilder(getApplicationContext())
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        connectToGooglePlay();
    }

    private void connectToGooglePlay() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // Starts a new connection each time the billing service drops.
                connectToGooglePlay();
            }

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {

                // Products are queried only after a successful setup; otherwise the subscribe
                // button never gets a listener.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    showProducts();
                }
            }
        });
    }

    private void showProducts() {
        // Asks for exactly one product ID, as a subscription type.
        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("com.peldenex.wifox.yearlysubscription")
                        .setProductType(BillingClient.SkuType.SUBS)
                        .build());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         List<ProductDetails> productDetailsList) {
                        // process returned productDetailsList
                        if (productDetailsList.size() == 1 && productDetailsList.get(0).getProductId().equals("com.peldenex.wifox.yearlysubscription")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Each offer with pricing phases writes its first phase price
                                    // to the same text view, so the last such offer decides the
                                    // text shown. Example: with two offers, the second offer's
                                    // first phase price is shown.
                                    for (ProductDetails.SubscriptionOfferDetails offerDetails : productDetailsList.get(0).getSubscriptionOfferDetails()) {
                                        ProductDetails.PricingPhases pricingPhases = offerDetails.getPricingPhases();
                                        if (!pricingPhases.getPricingPhaseList().isEmpty()) {
                                            ProductDetails.PricingPhase pricingPhase = pricingPhases.getPricingPhaseList().get(0);
                                            subscriptionPriceTv.setText("Then " + pricingPhase.getFormattedPrice() + " per year. Cancel anytime");
                                        }
                                    }
                                    // Taps before this point do nothing, because the listener
                                    // exists only once details have loaded.
                                    subscribeButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // The button stays hidden and the progress bar shown
                                            // until closeProgress or a finish.
                                            progressBar.setVisibility(View.VISIBLE);
                                            subscribeButton.setVisibility(View.GONE);
                                            launchPurchaseFlow(productDetailsList.get(0));
                                        }
                                    });
                                }
                            });
                        }

                    }
                }
        );
    }

    private void launchPurchaseFlow(ProductDetails productDetails) {

        // Uses the offer token of the first offer in the product's offer list.
        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                .setProductDetails(productDetails)
                                .setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken())
                                .build()
                );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // The result of the flow comes back through purchasesUpdatedListener, not as a return
        // value.
        billingClient.launchBillingFlow(SubscriptionActivity.this, billingFlowParams);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the client on every resume, then queries the subscriptions the account already
        // owns, so completed purchases still unacknowledged get processed.
        initializeBillingClient();

        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.SkuType.SUBS)
                        .build(),
                (billingResult, list) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Subscriptions already acknowledged are skipped, so each purchase goes to
                        // verifySubPurchase at most once per query.
                        for (Purchase purchase : list) {
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                                verifySubPurchase(purchase);
                            }
                        }
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                        closeProgress();
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                        closeProgress();
                    }
                }
        );
    }

    private void verifySubPurchase(Purchase purchases) {

        // The order ID is read but not used.
        purchases.getOrderId();
        // Acknowledgement is keyed by the purchase token.
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchases.getPurchaseToken()).build();
        AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = billingResult -> {
            // The user is marked premium only after the acknowledgement succeeds; a failure just
            // brings the button back.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // mark the user as premium
                MapsActivity.is_subscribed = true;
                // The device's Android ID serves as the user ID sent to UpdateUser.
                String user_id = CommonUtils.getAndroidId(getApplicationContext());
                // The activity serves as both the context and the callback that receives
                // onUpdateUserResponse or onUpdateUserError.
                UpdateUser updateUser = new UpdateUser(SubscriptionActivity.this, user_id, "premium", SubscriptionActivity.this);
                try {
                    updateUser.sendPostRequest();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                closeProgress();
            }
        };
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
    }

    /**
     * Undoes the button-click state: shows the button and hides the progress bar.
     */
    private void closeProgress() {
        subscribeButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onUpdateUserResponse(int error_code) {
        closeProgress();
        // Only error code 0 counts as success and closes the screen; any other code brings the
        // button back with no message.
        if(error_code == 0) {
            Toast.makeText(getApplicationContext(), "You are premium now.", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onUpdateUserError(String error) {
        closeProgress();
        // The error text is only logged; the user sees the button come back.
        Log.d("Request error===>", error);
    }
}
