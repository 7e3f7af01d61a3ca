/*
 * Covers adding an access point from start to end. The map's add button opens the form,
 * LocChoiceActivity picks a country, then a city, then an airport, and a save from the menu sends
 * the entry to the test server's ap_unapproved list. The tests read the chooser's rows as adapter
 * strings. They check the form's validation messages, the paths for a duplicate entry and a
 * changed password, back navigation in the chooser, and a form opened to edit an existing entry.
 * Fields are filled through the base class's type helper, which also tells Robolectric which field
 * has focus.
 */
package com.peldenex.wifox.wifox;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddLocActivityTest extends AppTestBase {

    private static List<String> rows(LocChoiceActivity activity) {
        ListView list = activity.findViewById(R.id.ap_list);
        List<String> rows = new ArrayList<>();
        // Each adapter item is read as the String shown in its row.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add((String) list.getAdapter().getItem(i));
        return rows;
    }

    private static void choose(LocChoiceActivity activity, String row) {
        ListView list = activity.findViewById(R.id.ap_list);
        list.performItemClick(null, rows(activity).indexOf(row), 0);
        // Runs the work posted by the click, so the list shows the next level before the next
        // choose call reads it.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    private static JsonObject unapproved(String lounge) {
        // Scans the server's ap_unapproved list by lounge name and returns null when no entry has
        // that name.
        for (JsonElement e : server.list("ap_unapproved")) if (e.getAsJsonObject().get("lounge").getAsString().equals(lounge)) return e.getAsJsonObject();
        return null;
    }

    @Test
    public void addButtonOpensTheFormWhoseSaveSendsANewEntryAndCloses() throws Exception {
        MapsActivity map = startMap();
        map.findViewById(R.id.button_add_location).performClick();
        Intent add = started(map);
        // The form is built from the intent the map started, so it opens as the app itself would
        // launch it.
        ActivityController<AddLocActivity> controller = Robolectric.buildActivity(AddLocActivity.class, add).setup();
        AddLocActivity form = controller.get();

        form.findViewById(R.id.button_sel_airport).performClick();
        LocChoiceActivity chooser = Robolectric.buildActivity(LocChoiceActivity.class, started(form)).setup().get();
        // Countries come first. Each choose call moves one level down, and choosing an airport
        // closes the chooser.
        assertEquals(List.of("Germany", "United Kingdom", "United States"), rows(chooser));
        choose(chooser, "United States");
        choose(chooser, "San Francisco");
        choose(chooser, "San Francisco International Airport(SFO)");
        assertTrue(chooser.isFinishing());
        // Pausing and resuming the form makes it read the chosen airport back into its button
        // text.
        controller.pause().resume();
        assertEquals("Airport: San Francisco International Airport(SFO) >>>", ((Button) form.findViewById(R.id.button_sel_airport)).getText().toString());

        type(form, R.id.edit_lounge, "Centurion Lounge");
        type(form, R.id.edit_ssid, "Centurion");
        type(form, R.id.edit_password, "amex-sfo");
        TimePicker picker = form.findViewById(R.id.tp_sel_tlimit);
        // One hour and five minutes appears in the label as 01:05, with two digits each, and is
        // sent as time_limit 01:05.
        picker.setHour(1);
        picker.setMinute(5);
        assertEquals("Time limit: 01:05 hrs", ((TextView) form.findViewById(R.id.tv_tlimit_tmp)).getText().toString());
        shadowOf(form).clickMenuItem(R.id.action_save);
        awaitCommand();

        assertEquals(form.getString(R.string.ios_pass_sent_for_mod), ShadowToast.getTextOfLatestToast());
        JsonObject sent = unapproved("Centurion Lounge");
        // airport_id 1 is the id of the San Francisco airport picked above.
        assertEquals("1", sent.get("airport_id").getAsString());
        assertEquals("amex-sfo", sent.get("password").getAsString());
        assertEquals("01:05", sent.get("time_limit").getAsString());
        assertTrue(form.isFinishing());

        // A second addition right after the first is refused with the two-minute wait message, and
        // no form is started.
        map.findViewById(R.id.button_add_location).performClick();
        assertEquals("Minutes required between two additions: 2. Sorry, please try again later.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, started(map));
    }

    @Test
    public void saveChecksTheFieldsAndEntriesAlreadyListed() throws Exception {
        startMap();
        AddLocActivity form = Robolectric.buildActivity(AddLocActivity.class).setup().get();
        String warning = form.getString(R.string.field_warning);
        // An empty form is refused with field_warning before anything is sent.
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertEquals(warning, ShadowToast.getTextOfLatestToast());

        // Sets the chosen airport directly to the one with id 1, which skips the chooser.
        Config.cache_airport_idx = Config.Utils.airportIndexByID("1");
        type(form, R.id.edit_password, "secret");
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertEquals("no lounge or SSID", warning, ShadowToast.getTextOfLatestToast());

        // Cleared so that this check cannot pass on the text of the previous toast.
        ShadowToast.reset();
        type(form, R.id.edit_password, "");
        type(form, R.id.edit_lounge, "United Club");
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertEquals("no password without free Wi-Fi", warning, ShadowToast.getTextOfLatestToast());

        // United Club with this password matches an entry already listed at that airport, so the
        // save is refused with entry_already_have.
        type(form, R.id.edit_password, "SKYHIGH2024");
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertEquals(form.getString(R.string.entry_already_have), ShadowToast.getTextOfLatestToast());

        // The same lounge with a different password asks for confirmation first. Only the positive
        // button sends the entry, which becomes the last one in ap_unapproved.
        type(form, R.id.edit_password, "changed-pass");
        shadowOf(form).clickMenuItem(R.id.action_save);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitCommand();
        JsonArray sent = server.list("ap_unapproved");
        assertEquals("changed-pass", sent.get(sent.size() - 1).getAsJsonObject().get("password").getAsString());
    }

    @Test
    public void goingBackFromTheAirportsShowsTheChosenCountrysCities() throws Exception {
        startMap();
        LocChoiceActivity chooser = Robolectric.buildActivity(LocChoiceActivity.class).setup().get();
        // Each back press goes up one level: from airports to the chosen country's cities, then to
        // the countries, and a third press closes the chooser.
        choose(chooser, "United States");
        choose(chooser, "San Francisco");
        assertEquals(List.of("San Francisco International Airport(SFO)"), rows(chooser));
        chooser.onBackPressed();
        assertEquals(List.of("New York", "San Francisco", "San Jose"), rows(chooser));
        chooser.onBackPressed();
        assertEquals(List.of("Germany", "United Kingdom", "United States"), rows(chooser));
        chooser.onBackPressed();
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void editingAnEntryWithATimeLimitLabelsItAsThePickerDoes() throws Exception {
        startMap();
        // With these two cached values, the form opens filled from entry 3 of ap_moderated. Its
        // 02:30 limit is labelled the same way the picker labels a chosen time.
        Config.cache_selection = 0;
        Config.cache_action_id = index(Config.ap_moderated, "3");
        AddLocActivity form = Robolectric.buildActivity(AddLocActivity.class).setup().get();
        assertEquals("Time limit: 02:30 hrs", ((TextView) form.findViewById(R.id.tv_tlimit_tmp)).getText().toString());
        assertEquals("Plaza Premium", ((EditText) form.findViewById(R.id.edit_lounge)).getText().toString());
    }
}
