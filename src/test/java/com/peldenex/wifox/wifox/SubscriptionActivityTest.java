/*
 * Robolectric tests of the subscription screen and of the push-message service. The screen's
 * price, its cancelled purchase flow and an acknowledged purchase are driven through the
 * BillingClient on the test classpath. That client lists owned purchases from a static OWNED list,
 * which the paid test fills by reflection and clears afterwards. Pushes are delivered as
 * MESSAGING_EVENT intents to MyFirebaseMessagingService, and the test checks what reaches the
 * NotificationManager shadow.
 */
package com.peldenex.wifox.wifox;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.peldenex.wifox.wifox.service.MyFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SubscriptionActivityTest extends AppTestBase {

    @Test
    public void theScreenShowsTheStorePriceAndTheCancelledFlowBringsTheButtonBack() throws Exception {
        // The price is filled in only after the product-details query answers on the main looper,
        // so the test waits for the text to appear.
        SubscriptionActivity screen = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        TextView price = screen.findViewById(R.id.subscription_price_tv);
        waitFor(() -> price.getText().length() > 0);
        // The amount comes from billing_catalogue.json and is set into the screen's own sentence.
        assertEquals("Then $4.99 per year. Cancel anytime", price.getText().toString());

        View subscribe = screen.findViewById(R.id.subscribe_btn);
        // The click shows the progress bar and hides the button at once. The flow then ends as
        // cancelled on the main looper, after which the button returns, the screen stays open and
        // the user is not subscribed.
        subscribe.performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.prog).getVisibility());
        assertEquals(View.GONE, subscribe.getVisibility());
        waitFor(() -> subscribe.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.prog).getVisibility());
        assertTrue(!MapsActivity.is_subscribed && !screen.isFinishing());

        screen.findViewById(R.id.term_condition_tv).performClick();
        // The terms and privacy links each start an intent whose data ends in the matching page
        // path.
        assertTrue(started(screen).getDataString().endsWith("wifox-terms-use/"));
        screen.findViewById(R.id.privacy_policy_tv).performClick();
        assertTrue(started(screen).getDataString().endsWith("wifox-privacy-policy/"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aPaidSubscriptionIsAcknowledgedAndReported() throws Exception {
        // Test code alone makes the store's account paid; the stand-in itself never does
        List<Purchase> owned = (List<Purchase>) field(BillingClient.class, null, "OWNED");
        // An unacknowledged purchase with purchaseState 0; the screen is expected to acknowledge
        // it.
        owned.add(new Purchase("{\"orderId\":\"GPA.1\",\"purchaseToken\":\"token-1\",\"purchaseState\":0,\"acknowledged\":false}", "signature"));
        try {
            SubscriptionActivity screen = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
            // The screen finishes itself once the purchase is handled.
            waitFor(screen::isFinishing);
            assertEquals("You are premium now.", ShadowToast.getTextOfLatestToast());
            assertTrue(MapsActivity.is_subscribed);
            assertTrue(owned.get(0).isAcknowledged());
            // The server now records the device "test-device" as premium.
            assertEquals("premium", server.userStatus().get("test-device"));
        } finally {
            // Clearing the list in finally keeps the static purchase from reaching later tests.
            owned.clear();
        }
    }

    @Test
    public void aDeliveredPushPostsItsNotificationThatOpensTheMap() {
        // The title and body travel as gcm.notification extras, the form a notification message
        // takes when it reaches the service.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("gcm.notification.title", "New lounge Wi-Fi")
                .putExtra("gcm.notification.body", "Heathrow has a new access point.");
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("New lounge Wi-Fi", shadowOf(notification).getContentTitle().toString());
        assertEquals("Heathrow has a new access point.", shadowOf(notification).getContentText().toString());
        // Tapping the notification opens MapsActivity.
        assertEquals(MapsActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // A data-only message posts no notification, so the count stays at one.
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("key", "data only")).create().startCommand(0, 2);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }
}
