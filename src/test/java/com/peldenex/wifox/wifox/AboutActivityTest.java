/*
 * Drives the about screen's list and the other-apps list through Robolectric against the test
 * server. Each row is tapped through the list's item-click path, and the test then checks the
 * activity intent, dialog or toast that results. Rows are addressed by position, so the tests
 * depend on the fourteen-row order: row 0 is the subscription row, rows 1 to 11 open pages or
 * screens, row 12 restores purchases and row 13 is the moderator log-in. The log-in role, the
 * lockout timer and the subscription flag are statics in Config and MapsActivity, which the base
 * class puts back after each test.
 */
package com.peldenex.wifox.wifox;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AboutActivityTest extends AppTestBase {

    /**
     * Passes a null view and an id of 0, so only the position reaches the list's click listener.
     */
    private static void tapRow(AboutActivity about, int row) {
        ((ListView) about.findViewById(R.id.ap_list)).performItemClick(null, row, 0);
    }

    /**
     * Searches the view tree depth first and returns the first EditText it meets. The log-in
     * dialog's field can only be reached through the dialog window's views, which is why this
     * search is needed; returns null when the tree holds no EditText.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the last row, types the password and taps the dialog's log-in button. */
    private static void logIn(AboutActivity about, String password) throws Exception {
        tapRow(about, 13);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the log-in request to finish and its progress dialog to close, so the toast
        // and Config.role read afterwards show the server's answer.
        awaitCommand();
    }

    @Test
    public void rowsOpenTheirPagesAndScreens() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ListView list = about.findViewById(R.id.ap_list);
        // Fourteen rows are expected; the first row's label is the subscribe string.
        assertEquals(14, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(about.getString(R.string.subscribe), ((TextView) row.findViewById(R.id.tv_itemname)).getText().toString());

        // pages[i] is text expected in the link that row i + 1 opens. pages[6] is null because row
        // 7 opens a screen rather than a page, and that row is checked after the loop.
        String[] pages = {"about-wifox", "details?id=com.peldenex.wifox.wifox", "unlock-unlimited-wifi", "wifox-faq", "youtube.com", "shop",
                null, "wifox-feedback", "wifox-report-bug", "wifox-terms-use", "wifox-privacy-policy"};
        for (int i = 0; i < pages.length; i++) {
            if (pages[i] == null) continue;
            tapRow(about, i + 1);
            // started skips permission-request intents, so this is the intent the row itself
            // started.
            Intent page = started(about);
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertTrue(page.getDataString(), page.getDataString().contains(pages[i]));
        }
        tapRow(about, 0);
        assertEquals(SubscriptionActivity.class.getName(), started(about).getComponent().getClassName());
        tapRow(about, 7);
        assertEquals(OtherAppsActivity.class.getName(), started(about).getComponent().getClassName());
        // Once the user is subscribed, the same row starts nothing and shows the premium dialog
        // instead, with OK as its only visible button.
        MapsActivity.is_subscribed = true;
        tapRow(about, 0);
        assertNull(started(about));
        AlertDialog premium = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(about.getString(R.string.you_are_premium), ((TextView) premium.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("OK", premium.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.GONE, premium.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void restorePurchasesAsksTheStoreThenAnswersAsTheSubscriptionRow() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        tapRow(about, 12);
        // The one-element array lets the lambda keep the intent it polled. With no purchase owned,
        // the restore ends by opening the subscription screen, as row 0 does.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = started(about)) != null);
        assertEquals(SubscriptionActivity.class.getName(), next[0].getComponent().getClassName());

        // Test code alone makes the store's account paid; the stand-in itself never does
        List<Purchase> owned = (List<Purchase>) field(BillingClient.class, null, "OWNED");
        // OWNED is reached by reflection. Adding this purchase makes the next restore report
        // premium for the device id that the base class set to test-device.
        owned.add(new Purchase("{\"orderId\":\"GPA.2\",\"purchaseToken\":\"token-2\",\"purchaseState\":0,\"acknowledged\":true}", "signature"));
        try {
            tapRow(about, 12);
            waitFor(() -> "premium".equals(server.userStatus().get("test-device")));
            assertTrue(MapsActivity.is_subscribed);
            assertNull(started(about));
            AlertDialog premium = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(about.getString(R.string.you_are_premium), ((TextView) premium.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        } finally {
            // OWNED is static and outlives the test, so it is emptied even when an assertion
            // fails.
            owned.clear();
        }
    }

    @Test
    public void otherAppsRowsOpenTheirStorePages() {
        OtherAppsActivity apps = Robolectric.buildActivity(OtherAppsActivity.class).setup().get();
        String[] ids = {"dronemate", "faucetsafe", "grassfox", "tipfox"};
        for (int i = 0; i < ids.length; i++) {
            ((ListView) apps.findViewById(R.id.ap_list)).performItemClick(null, i, 0);
            assertTrue(shadowOf(apps).getNextStartedActivity().getDataString().endsWith(ids[i] + "." + ids[i]));
        }
    }

    @Test
    public void theModeratorPasswordLogsIn() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        logIn(about, MODERATOR_PASSWORD);
        assertEquals("Moderator logged in", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Config.role);
    }

    @Test
    public void theThirdWrongPasswordLocksTheLoginForFiveDaysAcrossRestarts() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Each wrong guess counts. The first guess is answered with wrong_pass; the third is
        // answered with invalid_pass and leaves role at 0.
        logIn(about, "guess1");
        assertEquals(about.getString(R.string.wrong_pass), ShadowToast.getTextOfLatestToast());
        logIn(about, "guess2");
        logIn(about, MODERATOR_PASSWORD + "x");
        assertEquals(about.getString(R.string.invalid_pass), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Config.role);

        // The timer is zeroed in memory and then reloaded from storage, which shows the lockout
        // was saved as a restarted process would read it.
        int lockedUntil = Config.pass_timer;
        Config.pass_timer = 0;
        Config.Utils.loadPermissions();
        assertEquals(lockedUntil, Config.pass_timer);
        // 5 * 24 * 3600 is 432000 seconds; the 60-second margin allows for time passed since the
        // lock was set.
        assertTrue(lockedUntil - System.currentTimeMillis() / 1000 > 5 * 24 * 3600 - 60);
        // Clears the recorded dialogs so the null check below proves that the locked row opened no
        // dialog.
        ShadowDialog.reset();
        tapRow(about, 13);
        assertEquals(about.getString(R.string.password_lockout), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // A lock end one second in the past lets the next log-in through.
        Config.pass_timer = (int) (System.currentTimeMillis() / 1000) - 1;
        logIn(about, MODERATOR_PASSWORD);
        assertEquals(1, Config.role);
    }
}
