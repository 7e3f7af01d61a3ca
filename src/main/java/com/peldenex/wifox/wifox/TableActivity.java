/*
 * Shows the access-point entries from Config's three shared lists (moderated, unapproved,
 * password-check), one list at a time, filtered by the search box. onCreate copies the lists.
 * runSelection rebuilds the copies from Config and refills the TableAdapter whenever the search
 * text changes, the chosen list changes, or a RESET_ANNOTATIONS broadcast arrives. Tapping a row,
 * or an AP_IDX extra at launch, opens showWidget's dialog. Its buttons copy the password, rate the
 * entry, or fill Config's cache fields and hand over to AddLocActivity. The selection field and
 * the adapter's own selection must be kept equal, since the adapter picks row icons by it.
 */
package com.peldenex.wifox.wifox;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class TableActivity extends BaseActivity implements SearchView.OnQueryTextListener, AdapterView.OnItemClickListener {
    /**
     * List selectors shared with TableAdapter, which compares its own selection against them to
     * choose a row icon; the if-else chains here and in the adapter treat any value other than 0
     * or 1 like SEL_CHKPASS.
     */
    public static final int SEL_CHKPASS = 2;
    public static final int SEL_MODERATED = 0;
    public static final int SEL_UNAPPROVED = 1;
    /**
     * Copies of Config's lists for the current search. They are always new list objects but hold
     * the same entry maps as Config's lists, so changing a map through them changes it in Config
     * too.
     */
    private ArrayList<Map<String, Object>> ap_moderated, ap_unapproved, ap_chkpass;
    private TableAdapter listAdapter;
    private ListView listView;
    /**
     * Registered in onCreate and unregistered in onDestroy through LocalBroadcastManager, so it
     * only hears broadcasts sent inside this app.
     */
    public BroadcastReceiver mRegistrationBroadcastReceiver;
    private int selection = SEL_MODERATED;
    /**
     * Empty means no filter: runSelection then copies Config's lists whole.
     */
    private String searchString = "";
    private GoogleApiClient client;
    /**
     * Admin-only menu items. They stay null until onCreateOptionsMenu stores them, which is why
     * onResume checks them before use.
     */
    private MenuItemImpl btn_moderated = null, btn_unapproved = null, btn_chkpass = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so it applies to the window
        // and the inflated layout.
        setTheme(R.style.mainTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table);

        mRegistrationBroadcastReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                // Rebuilds the lists from Config's current data, keeping the current search text
                // and selection.
                if (intent.getAction().equals(Utils.RESET_ANNOTATIONS)){
                    runSelection();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Utils.RESET_ANNOTATIONS);
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, intentFilter);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        myToolbar.setBackgroundResource(R.drawable.navbarplain);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        // A null Config list is replaced by an empty one so the adapter always gets a list;
        // copying keeps this screen's filtering away from Config's own lists.
        ap_moderated = new ArrayList<>(Config.ap_moderated != null ? Config.ap_moderated : Collections.<Map<String, Object>>emptyList());
        ap_unapproved = new ArrayList<>(Config.ap_unapproved != null ? Config.ap_unapproved : Collections.<Map<String, Object>>emptyList());
        ap_chkpass = new ArrayList<>(Config.ap_chkpass != null ? Config.ap_chkpass : Collections.<Map<String, Object>>emptyList());
        selection = SEL_MODERATED;
        listView = findViewById(R.id.ap_list);
        // ArrayAdapter keeps this very list object as its storage, so clearing the adapter also
        // empties this list object.
        listAdapter = new TableAdapter(this, ap_moderated);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);
        // Must match the field above so the adapter draws the moderated icon.
        listAdapter.selection = selection;
        // App indexing client
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

        // Runs last because showWidget reads the lists and the selection set above.
        checkForApIdx();
    }

    private void checkForApIdx() {
        // AP_IDX is used as a row position in the moderated copy made above, which is still
        // unfiltered here, so it indexes Config.ap_moderated's order; -1 means no extra was given
        // and no dialog opens.
        int ap_idx = getIntent().getIntExtra("AP_IDX", -1);
        if (ap_idx != -1){
            showWidget(ap_idx);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.table_menu, menu);
        final SearchView searchView = (SearchView)menu.findItem(R.id.search).getActionView();
        searchView.setOnQueryTextListener(this);
        searchView.setBackgroundColor(ContextCompat.getColor(this, R.color.AntiqueWhite));
        btn_moderated = (MenuItemImpl)menu.findItem(R.id.action_moderated);
        btn_unapproved = (MenuItemImpl)menu.findItem(R.id.action_unapproved);
        btn_chkpass = (MenuItemImpl)menu.findItem(R.id.action_chkpass);
        // The list switches are offered only to admins; other roles keep the moderated list chosen
        // in onCreate.
        if (Config.role!=Config.ROLE_ADMIN){
            btn_moderated.setVisible(false);
            btn_unapproved.setVisible(false);
            btn_chkpass.setVisible(false);
        } else {
            btn_moderated.setVisible(true);
            btn_unapproved.setVisible(true);
            btn_chkpass.setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each list choice sets both this activity's and the adapter's selection before
        // runSelection, so the refill and the row icons agree; the search text stays as it was.
        switch (item.getItemId()) {
            case R.id.action_update:
                Utils.updateDB(this);
                return false;
            case R.id.action_moderated:
                selection = SEL_MODERATED;
                listAdapter.selection = SEL_MODERATED;
                runSelection();
                return false;
            case R.id.action_unapproved:
                selection = SEL_UNAPPROVED;
                listAdapter.selection = SEL_UNAPPROVED;
                runSelection();
                return false;
            case R.id.action_chkpass:
                selection = SEL_CHKPASS;
                listAdapter.selection = SEL_CHKPASS;
                runSelection();
                return false;
            case R.id.action_info:
                Intent intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
                return false;
            case android.R.id.home:
                // The toolbar's up arrow acts like the back button.
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The role may have changed while the screen was in the background. The null check covers
        // an onResume that runs before onCreateOptionsMenu has stored the items.
        if ((btn_chkpass != null) && (btn_unapproved != null) && (btn_moderated != null)){
            if (Config.role!=Config.ROLE_ADMIN){
                btn_moderated.setVisible(false);
                btn_unapproved.setVisible(false);
                btn_chkpass.setVisible(false);
            } else {
                btn_moderated.setVisible(true);
                btn_unapproved.setVisible(true);
                btn_chkpass.setVisible(true);
            }
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting does the same as typing: it filters by the full text.
        return onQueryTextChange(query);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Every change refilters; clearing the text restores the full lists.
        searchString = newText;
        runSelection();
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter's rows, which come from the filtered list for the
        // current selection, the same list showWidget picks.
        showWidget(position);
    }

    private void showWidget(int position){
        final ArrayList<Map<String, Object>> ap_list;
        final ArrayList<Map<String, Object>> fullSource;
        final Map<String, Object> ap_entry;
        final Map<String, Object> airport;
        final Dialog widgetView;
        TextView tv_lounge;
        TextView tv_ssid;
        TextView tv_pwd;
        TextView tv_details;
        TextView tv_freewifi;
        TextView tv_rating;
        TextView tv_tlimit;

        // ap_list is the filtered list that the position refers to. fullSource is Config's
        // unfiltered list, where the admin actions look the entry up by id, because positions
        // differ once a search is active. Example: with a search showing one airport, row 0 may be
        // the tenth entry of Config.ap_moderated.
        if (selection==SEL_CHKPASS){
            ap_list = ap_chkpass;
            fullSource = Config.ap_chkpass;
        } else if (selection==SEL_UNAPPROVED){
            ap_list = ap_unapproved;
            fullSource = Config.ap_unapproved;
        } else {
            ap_list = ap_moderated;
            fullSource = Config.ap_moderated;
        }
        ap_entry = ap_list.get(position);
        // The entry's airport_id is turned into an index into Config.airports; the airport found
        // is used for the dialog title.
        airport = Config.airports.get(Config.Utils.airportIndexByID(ap_entry.get("airport_id").toString()));
        widgetView = new Dialog(this, R.style.CustomDialog);
        widgetView.setContentView(R.layout.table_widget_layout);
        tv_lounge = widgetView.findViewById(R.id.tv_lounge);
        tv_ssid = widgetView.findViewById(R.id.tv_ssid);
        tv_pwd = widgetView.findViewById(R.id.tv_pwd);
        tv_details = widgetView.findViewById(R.id.tv_details);
        tv_freewifi = widgetView.findViewById(R.id.tv_freewifi);
        tv_rating = widgetView.findViewById(R.id.tv_rating);
        tv_tlimit = widgetView.findViewById(R.id.tv_tlimit);

        // Approve button
        Button btn_approve = widgetView.findViewById(R.id.button_approve);
        btn_approve.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Save cache to pass-on to AddLocActivity
                Config.Utils.resetCache();
                // Only the selection and the entry's index in Config's full list are cached. The
                // index is found from the id, not from the position, so it stays correct while the
                // list is filtered.
                Config.cache_selection = selection;
                Config.cache_action_id = Config.Utils.apIndexByID(fullSource, ap_entry.get("id").toString());
                // Dismiss original dialog
                widgetView.dismiss();
                // Call AddLocActivity and finish TableActivity
                finish();
                Intent myIntent = new Intent(TableActivity.this, AddLocActivity.class);
                startActivity(myIntent);
            }
        });
        // Modify button
        Button btn_modify = widgetView.findViewById(R.id.button_modify);
        btn_modify.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Save cache to pass-on to AddLocActivity
                Config.Utils.resetCache();
                // Fills the same cache as Approve and also opens AddLocActivity. The checks at the
                // end of this method decide which of the two buttons is shown.
                Config.cache_selection = selection;
                Config.cache_action_id = Config.Utils.apIndexByID(fullSource, ap_entry.get("id").toString());
                // Dismiss original dialog
                widgetView.dismiss();
                // Call AddLocActivity and finish TableActivity
                finish();
                Intent myIntent = new Intent(TableActivity.this, AddLocActivity.class);
                startActivity(myIntent);
            }
        });
        // Delete button
        Button btn_delete = widgetView.findViewById(R.id.button_delete);
        btn_delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Save cache to pass-on to the moderation call
                Config.Utils.resetCache();
                // The cache is filled before moderateAP is called, in the same form as for Approve
                // and Modify.
                Config.cache_selection = selection;
                Config.cache_action_id = Config.Utils.apIndexByID(fullSource, ap_entry.get("id").toString());
                // Dismiss original dialog
                widgetView.dismiss();
                Utils.moderateAP(TableActivity.this, true);
            }
        });
        // Copy-paste button
        Button button = widgetView.findViewById(R.id.button_copypaste);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty password string means there is nothing to copy, so only a different
                // toast is shown; the dialog closes in both cases.
                if (ap_entry.get("password").toString().length() > 0) {
                    ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(getString(R.string.copy_password), ap_entry.get("password").toString());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(TableActivity.this, getString(R.string.password_clipboard), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(TableActivity.this, getString(R.string.pass_not_needed), Toast.LENGTH_SHORT).show();
                }
                widgetView.dismiss();
            }
        });
        // Update password button
        Button btn_pwd_update = widgetView.findViewById(R.id.button_pwd_update);
        btn_pwd_update.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Non-admins may start a password update only ADDLOC_EXPIRATION (120) seconds after
                // Config.addloc_timer. Example: timer at 1000, now 1090 gives 90 < 120, refused.
                if ((Config.role!=Config.ROLE_ADMIN) && ((int)(System.currentTimeMillis() / 1000L) - Config.addloc_timer < Config.ADDLOC_EXPIRATION)){ //Admins skip the time limit
                    Toast.makeText(TableActivity.this, getString(R.string.pass_once_every) + "2" + getString(R.string.sorry_try_again), Toast.LENGTH_SHORT).show();
                    widgetView.dismiss();
                    return;
                }
                // Save cache to pass-on to AddLocActivity
                Config.Utils.resetCache();
                Config.cache_selection = selection;
                // Unlike the admin actions, every field of the entry is cached. free_wifi becomes
                // a boolean that is true only for 1, and parseInt throws if the field is not a
                // number.
                Config.cache_airport_idx = Config.Utils.airportIndexByID(ap_entry.get("airport_id").toString());
                Config.cache_free_wifi = (Integer.parseInt(ap_entry.get("free_wifi").toString()) == 1);
                Config.cache_lounge = ap_entry.get("lounge").toString();
                Config.cache_ssid = ap_entry.get("ssid").toString();
                Config.cache_password = ap_entry.get("password").toString();
                Config.cache_details = ap_entry.get("details").toString();
                Config.cache_tlimit = ap_entry.get("time_limit").toString();
                Config.cache_rating = ap_entry.get("rating").toString();
                // Dismiss original dialog
                widgetView.dismiss();
                // Call AddLocActivity and finish TableActivity
                finish();
                Intent myIntent = new Intent(TableActivity.this, AddLocActivity.class);
                startActivity(myIntent);
            }
        });
        // Rate-up button
        Button btn_rateup = widgetView.findViewById(R.id.button_rateup);
        btn_rateup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int diff = 0, retries = 0;
                // Ensure daily limit
                if (Config.role==Config.ROLE_USER) {
                    // Only ROLE_USER is limited. A rating is allowed when at least
                    // RATE_MAX_EXPIRATION seconds have passed since rate_timer, or when ratings
                    // are left in the window (retries above 0). Example: with a limit of 5 and
                    // rate_retries at 5, retries is 0, so the rating is refused until diff reaches
                    // RATE_MAX_EXPIRATION.
                    diff = (int) (System.currentTimeMillis() / 1000L) - Config.rate_timer;
                    retries = Config.RATE_MAX_RATINGS - Config.rate_retries;
                    if (!((diff >= Config.RATE_MAX_EXPIRATION) || (retries > 0))){
                        Toast.makeText(TableActivity.this, getString(R.string.rate_only) + "5" + getString(R.string.times_per) + "24" + getString(R.string.sorry_try_again), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // Update local list
                Config.ap_moderated.get(Config.Utils.apIndexByID(Config.ap_moderated, ap_entry.get("id").toString())).put("rating", String.valueOf(MapsActivity.is_subscribed ? Integer.parseInt(ap_entry.get("rating").toString()) + 3 : Integer.parseInt(ap_entry.get("rating").toString()) + 1));
                // Send rating
                if (MapsActivity.is_subscribed){
                    // The entry in Config.ap_moderated, found by id, has just had its rating
                    // string raised by the same amount sent here: 3 for subscribers, 1 otherwise.
                    // When the dialog came from the moderated list, ap_entry is that same map
                    // object, so it changes as well.
                    Utils.rateAP(TableActivity.this, ap_entry.get("id").toString(), "3");
                } else {
                    Utils.rateAP(TableActivity.this, ap_entry.get("id").toString(), "1");
                }
                // Store results locally
                if (Config.role==Config.ROLE_USER) {
                    // A rating inside the current window adds to the count. The first rating
                    // (rate_timer 0), or one made after the window has passed, starts a new window
                    // at the current time with a count of 1. Example: rate_timer 1000 and now
                    // 1500, with a window longer than 500 seconds, raises rate_retries by one.
                    if ((Config.rate_timer != 0) && (diff < Config.RATE_MAX_EXPIRATION)) {
                        Config.rate_retries++;
                    } else {
                        Config.rate_timer = (int) (System.currentTimeMillis() / 1000L);
                        Config.rate_retries = 1;
                    }
                    // A failed save is only logged; the new timer and count still hold in Config
                    // for this run.
                    try {
                        Config.Utils.savePermissions();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Dismiss
                widgetView.dismiss();
            }
        });
        // Rate-down button
        Button btn_ratedown = widgetView.findViewById(R.id.button_ratedown);
        btn_ratedown.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same limit, window and bookkeeping as Rate-up, but the rating is lowered by 3
                // for subscribers and by 1 otherwise.
                int diff = 0, retries = 0;
                // Ensure daily limit
                if (Config.role==Config.ROLE_USER) {
                    diff = (int) (System.currentTimeMillis() / 1000L) - Config.rate_timer;
                    retries = Config.RATE_MAX_RATINGS - Config.rate_retries;
                    if (!((diff >= Config.RATE_MAX_EXPIRATION) || (retries > 0))){
                        Toast.makeText(TableActivity.this, getString(R.string.rate_only) + "5" + getString(R.string.times_per) + "24" + getString(R.string.sorry_try_again), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // Update local list
                Config.ap_moderated.get(Config.Utils.apIndexByID(Config.ap_moderated, ap_entry.get("id").toString())).put("rating", String.valueOf(MapsActivity.is_subscribed ? Integer.parseInt(ap_entry.get("rating").toString()) - 3 : Integer.parseInt(ap_entry.get("rating").toString()) - 1));
                // Send rating
                if (MapsActivity.is_subscribed){
                    Utils.rateAP(TableActivity.this, ap_entry.get("id").toString(), "-3");
                } else {
                    Utils.rateAP(TableActivity.this, ap_entry.get("id").toString(), "-1");
                }
                // Store results locally
                if (Config.role==Config.ROLE_USER) {
                    if (( Config.rate_timer != 0 ) && (diff < Config.RATE_MAX_EXPIRATION)) {
                        Config.rate_retries++;
                    } else {
                        Config.rate_timer = (int) (System.currentTimeMillis() / 1000L);
                        Config.rate_retries = 1;
                    }
                    try {
                        Config.Utils.savePermissions();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Dismiss
                widgetView.dismiss();
            }
        });
        // OK button
        button = widgetView.findViewById(R.id.button_ok);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                widgetView.dismiss();
            }
        });
        //Set text
        tv_lounge.setText(getString(R.string.str_loc_lounge) + ": " + ap_entry.get("lounge"));
        tv_ssid.setText(getString(R.string.str_network) + ": " + ap_entry.get("ssid"));
        // An empty password is shown as "(no password)" instead of a bare label.
        if (ap_entry.get("password").toString().length()>0){
            tv_pwd.setText(getString(R.string.str_password) + ": " + ap_entry.get("password"));
        } else {
            tv_pwd.setText(getString(R.string.str_password) + ": (no password)");
        }
        tv_details.setText(getString(R.string.str_details) + ": " + ap_entry.get("details"));
        // free_wifi is parsed as an integer, and only 1 shows yes.
        if (Integer.parseInt(ap_entry.get("free_wifi").toString())==1){
            tv_freewifi.setText(getString(R.string.str_free_wifi) + ": " + getString(R.string.str_yes));
        } else {
            tv_freewifi.setText(getString(R.string.str_free_wifi) + ": " + getString(R.string.str_no));
        }
        // An empty time_limit shows no; any other value is shown with the hours suffix.
        if (ap_entry.get("time_limit").toString().length()>0){
            tv_tlimit.setText(getString(R.string.str_tlimit) + ": " + ap_entry.get("time_limit").toString() + getString(R.string.hrs));
        } else {
            tv_tlimit.setText(getString(R.string.str_tlimit) + ": " + getString(R.string.str_no));
        }
        // Only admins and subscribers see the rating, shown as the stored rating minus
        // ratingMonthsCorrection of the entry's ts. Example: stored 10 with a correction of 2
        // shows 8. For everyone else the view is made invisible and emptied, so it still keeps its
        // space.
        if (Config.role==Config.ROLE_ADMIN){
            tv_rating.setVisibility(View.VISIBLE);
            tv_rating.setText(getString(R.string.str_rating) + ": " + (Integer.parseInt(ap_entry.get("rating").toString()) - Config.Utils.ratingMonthsCorrection(ap_entry.get("ts").toString())));
        } else if (MapsActivity.is_subscribed) {
            tv_rating.setVisibility(View.VISIBLE);
            tv_rating.setText(getString(R.string.str_rating) + ": " + (Integer.parseInt(ap_entry.get("rating").toString()) - Config.Utils.ratingMonthsCorrection(ap_entry.get("ts").toString())));
        } else {
            tv_rating.setVisibility(View.INVISIBLE);
            tv_rating.setText("");
        }
        // Show/hide applicable buttons
        if (Config.role!=Config.ROLE_ADMIN) { //If not admin...
            ((ViewManager)btn_approve.getParent()).removeView(btn_approve); // remove the button from its parent
            ((ViewManager)btn_modify.getParent()).removeView(btn_modify);
            ((ViewManager)btn_delete.getParent()).removeView(btn_delete);
        } else {
            ((ViewManager)btn_pwd_update.getParent()).removeView(btn_pwd_update); // remove the button from its parent
            // Admins keep Approve only for unapproved and password-check entries, and keep Modify
            // and the rating buttons only for moderated ones. Non-admins lose Approve, Modify and
            // Delete but keep Update password. Removing a view, unlike hiding it, leaves no gap in
            // the dialog.
            if (selection!=SEL_MODERATED){
                ((ViewManager)btn_modify.getParent()).removeView(btn_modify);
                ((ViewManager)btn_rateup.getParent()).removeView(btn_rateup);
                ((ViewManager)btn_ratedown.getParent()).removeView(btn_ratedown);
            } else {
                ((ViewManager)btn_approve.getParent()).removeView(btn_approve); // remove the button from its parent
            }
        }
        // The title shows the airport name and code; the dialog is shown only after every listener
        // and text has been set.
        widgetView.setTitle(getString(R.string.str_airport) + ": " + airport.get("name").toString() + "(" + Config.Utils.airportCode(airport) + ")");
        widgetView.show();
    }

    /**
     * Rebuilds the three filtered lists from Config, then refills the adapter with the list for
     * the current selection. If Config.airports is empty, the lists are left as they are and only
     * the refill runs.
     */
    private void runSelection() {
        if (Config.airports.size()>0) {
            if (searchString.length() != 0) {
                // Clear list
                ap_chkpass = new ArrayList<>();
                ap_unapproved = new ArrayList<>();
                ap_moderated = new ArrayList<>();
                // Find airport DBID related to search string
                ArrayList<Integer> airports = new ArrayList<>();
                // Matching ignores case and checks name, city, IATA_FAA and ICAO. Prefix matches
                // collect ids in Config.airports order, but an exact match on any field replaces
                // them all with that one id and ends the scan. Example: text "ab" collects every
                // airport whose code, name or city starts with "ab", unless an airport with a
                // field exactly "ab" is reached, which leaves only that airport.
                for (Map<String, Object> entry : Config.airports) {
                    if (searchString.toLowerCase().equals(entry.get("name").toString().toLowerCase()) || searchString.toLowerCase().equals(entry.get("city").toString().toLowerCase()) || searchString.toLowerCase().equals(entry.get("IATA_FAA").toString().toLowerCase()) || searchString.toLowerCase().equals(entry.get("ICAO").toString().toLowerCase())) {
                        airports.clear();
                        airports.add(Integer.parseInt(entry.get("id").toString()));
                        break;
                    }
                    if (entry.get("IATA_FAA").toString().toLowerCase().startsWith(searchString.toLowerCase()) || entry.get("ICAO").toString().toLowerCase().startsWith(searchString.toLowerCase()) || entry.get("name").toString().toLowerCase().startsWith(searchString.toLowerCase()) || entry.get("city").toString().toLowerCase().startsWith(searchString.toLowerCase())) {
                        airports.add(Integer.parseInt(entry.get("id").toString()));
                    }
                }

                // Fill the lists with entries of the matching airports
                for (Integer airport : airports) {
                    // Moderated list
                    for (Map<String, Object> entry : Config.ap_moderated) {
                        // Entries are grouped by matched airport, in the order the airports were
                        // found, and keep Config's order within each airport.
                        if (Integer.parseInt(entry.get("airport_id").toString()) == airport) {
                            ap_moderated.add(entry);
                        }
                    }
                    // Unapproved list
                    for (Map<String, Object> entry : Config.ap_unapproved) {
                        if (Integer.parseInt(entry.get("airport_id").toString()) == airport) {
                            ap_unapproved.add(entry);
                        }
                    }
                    // Check password list
                    for (Map<String, Object> entry : Config.ap_chkpass) {
                        if (Integer.parseInt(entry.get("airport_id").toString()) == airport) {
                            ap_chkpass.add(entry);
                        }
                    }
                }
            } else { //Full list
                // Without search text, the lists become whole copies of Config's lists.
                ap_chkpass = new ArrayList<>(Config.ap_chkpass);
                ap_unapproved = new ArrayList<>(Config.ap_unapproved);
                ap_moderated = new ArrayList<>(Config.ap_moderated);
            }
        }
        // Add to listAdapter
        this.runOnUiThread(new Runnable(){
            @Override
            public void run(){
                // The adapter stores the list it was built with, and clear() empties that list
                // object. One of these fields can still be that object, either ap_moderated before
                // the first refill or any list left in place when Config.airports is empty.
                // Copying first keeps the contents. The fresh lists assigned below are never the
                // adapter's storage, so addAll copies entries into the storage instead of sharing
                // a list.
                ArrayList<Map<String, Object>> ap_chkpass_tmp = new ArrayList<>(ap_chkpass);
                ArrayList<Map<String, Object>> ap_unapproved_tmp = new ArrayList<>(ap_unapproved);
                ArrayList<Map<String, Object>> ap_moderated_tmp = new ArrayList<>(ap_moderated);
                listAdapter.clear();
                ap_chkpass = new ArrayList<>(ap_chkpass_tmp);
                ap_unapproved = new ArrayList<>(ap_unapproved_tmp);
                ap_moderated = new ArrayList<>(ap_moderated_tmp);
                if (selection==SEL_MODERATED) {
                    listAdapter.addAll(ap_moderated);
                } else if (selection==SEL_UNAPPROVED){
                    listAdapter.addAll(ap_unapproved);
                } else {
                    listAdapter.addAll(ap_chkpass);
                }
                listAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Describes this screen to the app-indexing API as a completed view action; onStart and onStop
     * each build a fresh copy of it.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("Table Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The client is connected before the view is reported, and onStop ends the view before
        // disconnecting, so both calls use a connected client.
        client.connect();
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    @Override
    public void onStop() {
        super.onStop();
        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver no longer calls runSelection on
        // a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
    }
}
