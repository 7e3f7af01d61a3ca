/*
 * Robolectric tests of the table screen. They cover its detail dialog, the AddLocActivity form it
 * starts, and moderator approval, modification and deletion. Each check is made on the local
 * Config lists, on the server's stored entries, or on both. openTable loads the seed through
 * startMap before building the screen. open finds a row by its entry id and taps it. saveForm
 * builds the form from the intent the table started, checks the title of the save item and then
 * saves. moderator switches Config to the moderator role, whose password signs the commands.
 */
package com.peldenex.wifox.wifox;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TableActivityTest extends AppTestBase {

    /**
     * startMap runs first so that the Config lists hold the seed before the table reads them.
     */
    private static TableActivity openTable(Intent intent) throws Exception {
        startMap();
        return Robolectric.buildActivity(TableActivity.class, intent).setup().get();
    }

    private static ListView list(TableActivity table) {
        return table.findViewById(R.id.ap_list);
    }

    /** Taps the row of the entry with that id and returns the detail dialog. */
    private static Dialog open(TableActivity table, String id) {
        // Rows are looked up by the "id" of each adapter item rather than by position, because the
        // search filter and list switches change positions; an entry that is filtered out raises
        // AssertionError.
        ListView list = list(table);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Map<?, ?>) list.getAdapter().getItem(i)).get("id").equals(id)) {
                // The tap is expected to show the detail dialog, which getLatestDialog returns.
                list.performItemClick(null, i, 0);
                return ShadowDialog.getLatestDialog();
            }
        }
        throw new AssertionError("no row for " + id);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Saves the form that the table opened, as the moderator's menu item titled as given. */
    private static ActivityController<AddLocActivity> saveForm(TableActivity table, String title) throws Exception {
        // Checking the save item's title shows which mode the form opened in, such as approve or
        // modify.
        ActivityController<AddLocActivity> form = Robolectric.buildActivity(AddLocActivity.class, started(table)).setup();
        assertEquals(title, ((Toolbar) form.get().findViewById(R.id.my_toolbar)).getMenu().findItem(R.id.action_save).getTitle().toString());
        shadowOf(form.get()).clickMenuItem(R.id.action_save);
        return form;
    }

    private static void moderator() {
        // Role 1 with the moderator password, the one signRequest's signature is accepted with.
        Config.role = 1;
        Config.adm_password = MODERATOR_PASSWORD;
    }

    @Test
    public void tableListsModeratedEntriesFiltersThemAndItsDetailCopiesAndRates() throws Exception {
        TableActivity table = openTable(null);
        // The seed has five moderated entries, and a user who is not a moderator does not see the
        // unapproved-list menu item.
        assertEquals(5, list(table).getAdapter().getCount());
        assertFalse(((Toolbar) table.findViewById(R.id.my_toolbar)).getMenu().findItem(R.id.action_unapproved).isVisible());
        ((SearchView) ((Toolbar) table.findViewById(R.id.my_toolbar)).getMenu().findItem(R.id.search).getActionView()).setQuery("London", false);
        // The search "London" leaves one row, entry 3.
        assertEquals(1, list(table).getAdapter().getCount());

        Dialog detail = open(table, "3");
        // The title joins the airport's name with its code in brackets.
        assertEquals("Airport: London Heathrow Airport(LHR)", shadowOf(detail).getTitle().toString());
        assertEquals("Password: welcome1", text(detail, R.id.tv_pwd));
        assertEquals("Time limit: 02:30 hrs", text(detail, R.id.tv_tlimit));
        // Users who are not moderators get no approve button.
        assertNull(detail.findViewById(R.id.button_approve));
        // Copying puts the password on the clipboard and dismisses the dialog.
        detail.findViewById(R.id.button_copypaste).performClick();
        assertEquals("welcome1", ((ClipboardManager) table.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(detail.isShowing());

        open(table, "3").findViewById(R.id.button_rateup).performClick();
        awaitCommand();
        // An unsubscribed rate-up leaves the stored rating at -19.
        assertEquals("-19", serverEntry("ap_moderated", "3").get("rating").getAsString());
        MapsActivity.is_subscribed = true;
        detail = open(table, "3");
        assertEquals("Rating: -19", text(detail, R.id.tv_rating));
        detail.findViewById(R.id.button_ratedown).performClick();
        awaitCommand();
        // A subscribed rate-down moves it from -19 to -22, three points.
        assertEquals("-22", serverEntry("ap_moderated", "3").get("rating").getAsString());
        // After these two ratings rate_retries stands at 2.
        assertEquals(2, Config.rate_retries);
    }

    @Test
    public void aClosedTableNoLongerListensForUpdates() throws Exception {
        startMap();
        ActivityController<TableActivity> table = Robolectric.buildActivity(TableActivity.class).setup();
        table.pause().stop().destroy();
        // Reads LocalBroadcastManager's private receiver map; after destroy, the table's receiver
        // must no longer be a key.
        Map<?, ?> receivers = (Map<?, ?>) field(LocalBroadcastManager.class, LocalBroadcastManager.getInstance(table.get()), "mReceivers");
        assertFalse(receivers.containsKey(table.get().mRegistrationBroadcastReceiver));
    }

    @Test
    public void anIndexFromTheMapOpensThatEntrysDetail() throws Exception {
        startMap();
        // AP_IDX is a position in Config.ap_moderated, not an id, so index turns id 5 into its
        // position; the dialog opens during setup.
        Intent intent = new Intent().putExtra("AP_IDX", index(Config.ap_moderated, "5"));
        ActivityController<TableActivity> table = Robolectric.buildActivity(TableActivity.class, intent).setup();
        assertEquals("Lounge: Centurion Lounge", text(ShadowDialog.getLatestDialog(), R.id.tv_lounge));
        table.pause().stop().destroy();
    }

    @Test
    public void updatePasswordOpensThePrefilledFormOnceEveryTwoMinutes() throws Exception {
        TableActivity table = openTable(null);
        open(table, "1").findViewById(R.id.button_pwd_update).performClick();
        // The password-update form is filled in from entry 1.
        AddLocActivity form = Robolectric.buildActivity(AddLocActivity.class, started(table)).setup().get();
        assertEquals("skyhigh2024", ((EditText) form.findViewById(R.id.edit_password)).getText().toString());
        assertEquals("United Club", ((EditText) form.findViewById(R.id.edit_lounge)).getText().toString());

        table = Robolectric.buildActivity(TableActivity.class).setup().get();
        // addloc_timer holds seconds; setting it to now leaves the two-minute gap unmet.
        Config.addloc_timer = (int) (System.currentTimeMillis() / 1000);
        open(table, "1").findViewById(R.id.button_pwd_update).performClick();
        assertEquals("Minutes required between two additions: 2. Sorry, please try again later.", ShadowToast.getTextOfLatestToast());
        // When refused, the table starts no form.
        assertNull(started(table));
    }

    @Test
    public void moderatorApprovesAnUnapprovedEntryThenAcceptsAPasswordCheck() throws Exception {
        TableActivity table = openTable(null);
        moderator();
        shadowOf(table).clickMenuItem(R.id.action_unapproved);
        // Only entry 6 is listed, because entry 7 sits in the password-check list.
        assertEquals(1, list(table).getAdapter().getCount());
        open(table, "6").findViewById(R.id.button_approve).performClick();
        ActivityController<AddLocActivity> approved = saveForm(table, table.getString(R.string.approve));
        awaitCommand();
        assertEquals("Access point successfully approved.", ShadowToast.getTextOfLatestToast());
        // Approval moves entry 6 on the server from ap_unapproved to ap_moderated with approved
        // "1".
        assertEquals("1", serverEntry("ap_moderated", "6").get("approved").getAsString());
        assertNull(serverEntry("ap_unapproved", "6"));
        // Locally the entry is appended at the end of ap_moderated, and the form finishes.
        assertEquals("6", Config.ap_moderated.get(Config.ap_moderated.size() - 1).get("id"));
        assertTrue(approved.get().isFinishing());
        approved.pause().stop().destroy();

        shadowOf(table).clickMenuItem(R.id.action_chkpass);
        open(table, "7").findViewById(R.id.button_approve).performClick();
        saveForm(table, table.getString(R.string.approve));
        // Approving a password check first asks for confirmation.
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting writes the checked password into entry 1; the test waits for that before
        // awaiting the rest of the command.
        waitFor(() -> "newpass99".equals(serverEntry("ap_moderated", "1").get("password").getAsString()));
        awaitCommand();
        assertNull(serverEntry("ap_unapproved", "7"));
        // The check entry is removed, and entry 1's rating becomes 18.
        assertEquals("18", serverEntry("ap_moderated", "1").get("rating").getAsString());
    }

    @Test
    public void moderatorModifiesAnEntrysDetailsAndTimeLimitAndDeletesAnother() throws Exception {
        TableActivity table = openTable(null);
        moderator();
        open(table, "2").findViewById(R.id.button_modify).performClick();
        AddLocActivity form = Robolectric.buildActivity(AddLocActivity.class, started(table)).setup().get();
        assertEquals(table.getString(R.string.modify), ((Toolbar) form.findViewById(R.id.my_toolbar)).getMenu().findItem(R.id.action_save).getTitle().toString());
        type(form, R.id.edit_details, "Gates 60 to 90");
        ((android.widget.TimePicker) form.findViewById(R.id.tp_sel_tlimit)).setHour(1);
        shadowOf(form).clickMenuItem(R.id.action_save);
        awaitCommand();
        assertEquals("Access point successfully approved.", ShadowToast.getTextOfLatestToast());
        assertEquals("Gates 60 to 90", serverEntry("ap_moderated", "2").get("details").getAsString());
        assertEquals("01:00", serverEntry("ap_moderated", "2").get("time_limit").getAsString());
        // The modify path keeps entry 2 at rating 16 and airport 1 on the server, and updates the
        // local list to match.
        assertEquals("16", serverEntry("ap_moderated", "2").get("rating").getAsString());
        assertEquals("1", serverEntry("ap_moderated", "2").get("airport_id").getAsString());
        assertEquals("1", Config.ap_moderated.get(index(Config.ap_moderated, "2")).get("airport_id"));

        // A fresh table is built for the delete.
        table = Robolectric.buildActivity(TableActivity.class).setup().get();
        open(table, "5").findViewById(R.id.button_delete).performClick();
        awaitCommand();
        assertEquals("Access point successfully deleted.", ShadowToast.getTextOfLatestToast());
        assertNull(serverEntry("ap_moderated", "5"));
        // Deleting entry 5 removes it from the server and drops the table's rows from five to
        // four.
        assertEquals(4, list(table).getAdapter().getCount());
    }
}
