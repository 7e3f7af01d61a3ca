/*
 * Lets the user enter or edit a Wi-Fi access point for an airport and submit it, keeping every
 * form value in static Config.cache_* fields instead of in the activity. When
 * Config.cache_selection and cache_action_id point at a listed row, onCreate copies that row into
 * the cache; it then fills the views from the cache. Listeners write each edit back, and onResume
 * refreshes the airport button after LocChoiceActivity. The save menu item checks the cache and
 * builds a params map. Depending on Config.role and on whether a matching entry exists, it then
 * saves, moderates or asks first. A GO_BACK local broadcast either finishes the screen or, after
 * an admin password approval, runs one more moderation.
 */
package com.peldenex.wifox.wifox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AddLocActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener, TimePicker.OnTimeChangedListener {

    private Button sel_airport;
    private EditText edit_lounge, edit_ssid, edit_details, edit_password;
    private CheckBox cb_free_wifi;
    /**
     * These are static, so they outlive this instance. go_back_disabled marks that the next
     * GO_BACK broadcast should moderate the entry at go_back_idx instead of closing the screen.
     * still_here lets onBackPressed act only once per onCreate.
     */
    private static boolean go_back_disabled, still_here;
    /**
     * The GO_BACK receiver uses this as an index into Config.ap_moderated; it is -1 while no
     * approval is waiting.
     */
    private int go_back_idx = -1;

    private TextView tv_tlimit;
    private TimePicker tp_tlimit;

    public BroadcastReceiver mRegistrationBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.mainTheme);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_loc);

        still_here = true;

        // The receiver stays registered for the activity's whole life and is removed in onDestroy,
        // so it also handles GO_BACK while another screen is on top.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if(intent.getAction().equals(Utils.GO_BACK)) {

                    // Only the admin approval dialog for a SEL_CHKPASS row sets this flag. This
                    // GO_BACK then becomes a second moderation of the entry at go_back_idx. The
                    // flag and index are cleared, so the following GO_BACK closes the screen.
                    if (go_back_disabled) {

                        Config.cache_action_id = go_back_idx;
                        Config.cache_selection = TableActivity.SEL_MODERATED;

                        Config.cache_rating = Config.ap_moderated.get(go_back_idx).get("rating").toString();

                        // The rating is held as a string: it is parsed, raised by 6 and stored
                        // back, so "10" becomes "16". A non-numeric rating throws
                        // NumberFormatException here.
                        Config.cache_rating = String.valueOf(Integer.parseInt(Config.cache_rating) + 6);

                        go_back_disabled = !go_back_disabled;
                        go_back_idx = -1;

                        Utils.moderateAP(AddLocActivity.this, false);
                    }
                    else {
                        Config.Utils.resetCache();
                        finish();
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Utils.GO_BACK);

        // Local broadcasts reach only receivers in this app process.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, intentFilter);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);

        myToolbar.setBackgroundResource(R.drawable.navbarplain);

        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);

            getSupportActionBar().setTitle(getString(R.string.add_location));
        }
        sel_airport = findViewById(R.id.button_sel_airport);
        cb_free_wifi = findViewById(R.id.cb_free_wifi);

        edit_lounge = findViewById(R.id.edit_lounge);
        edit_ssid = findViewById(R.id.edit_ssid);
        edit_password = findViewById(R.id.edit_password);
        edit_details = findViewById(R.id.edit_details);

        tv_tlimit = findViewById(R.id.tv_tlimit_tmp);
        tp_tlimit = findViewById(R.id.tp_sel_tlimit);

        // When both indices are set, an existing row is being edited, and its fields are copied
        // into the cache so the views below start from that row. Otherwise the cache keeps
        // whatever it already holds.
        if(Config.cache_selection > -1 && Config.cache_action_id > -1) {

            ArrayList<Map<String, Object>> list;

            // cache_selection names the list that cache_action_id indexes into. An unknown
            // selection returns before any view is filled or any listener is set.
            switch (Config.cache_selection) {
                case TableActivity.SEL_MODERATED:
                    list = Config.ap_moderated;
                    break;
                case TableActivity.SEL_UNAPPROVED:
                    list = Config.ap_unapproved;
                    break;
                case TableActivity.SEL_CHKPASS:
                    list = Config.ap_chkpass;
                    break;
                default:
                    return;
            }

            Map<String, Object> ap = list.get(Config.cache_action_id);

            // An entry without airport_id leaves cache_airport_idx unchanged. Every key read below
            // is required, because toString on a missing value throws NullPointerException.
            if(ap.get("airport_id") != null)
                Config.cache_airport_idx = Config.Utils.airportIndexByID(ap.get("airport_id").toString());

            // free_wifi is stored as a number and only 1 counts as free, so "0" or "2" both give
            // false.
            Config.cache_free_wifi = Integer.parseInt(ap.get("free_wifi").toString()) == 1;
            Config.cache_lounge = ap.get("lounge").toString();
            Config.cache_ssid = ap.get("ssid").toString();
            Config.cache_password = ap.get("password").toString();
            Config.cache_details = ap.get("details").toString();
            Config.cache_tlimit = ap.get("time_limit").toString();
            Config.cache_rating = ap.get("rating").toString();
        }

        // -1 means no airport has been chosen, so the button keeps its layout text.
        if(Config.cache_airport_idx != -1) {

            Map<String, Object> airport = Config.airports.get(Config.cache_airport_idx);
            sel_airport.setText(getString(R.string.str_airport) + ": " + airport.get("name").toString() + "(" + Config.Utils.airportCode(airport) + ") >>>");
        }
        sel_airport.setOnClickListener(this);

        cb_free_wifi.setChecked(Config.cache_free_wifi);
        cb_free_wifi.setOnClickListener(this);

        // Each text is set before the watcher is attached, so filling the fields does not fire
        // onTextChanged.
        if(Config.cache_lounge.length() > 0) edit_lounge.setText(Config.cache_lounge);
        edit_lounge.setOnFocusChangeListener(this);
        edit_lounge.addTextChangedListener(filterTextWatcher);

        if(Config.cache_ssid.length() > 0) edit_ssid.setText(Config.cache_ssid);
        edit_ssid.setOnFocusChangeListener(this);
        edit_ssid.addTextChangedListener(filterTextWatcher);

        if(Config.cache_password.length() > 0) edit_password.setText(Config.cache_password);
        edit_password.setOnFocusChangeListener(this);
        edit_password.addTextChangedListener(filterTextWatcher);

        if(Config.cache_details.length() > 0) edit_details.setText(Config.cache_details);
        edit_details.setOnFocusChangeListener(this);
        edit_details.addTextChangedListener(filterTextWatcher);

        tp_tlimit.setIs24HourView(true);

        int hours = 0;
        int mins = 0;

        // cache_tlimit is either empty (no limit) or "HH:MM" as written by onTimeChanged; "01:30"
        // gives hours 1 and mins 30. An empty value leaves the picker at 00:00 and the label as
        // laid out.
        if(Config.cache_tlimit.length() > 0) {

            hours = Integer.parseInt(Config.cache_tlimit.split(":")[0]);
            mins = Integer.parseInt(Config.cache_tlimit.split(":")[1]);

            tv_tlimit.setText(getString(R.string.str_tlimit) + ": " + String.format(Locale.ENGLISH, "%02d:%02d", hours, mins) + getString(R.string.hrs));
        }
        // The picker is set before its listener is attached, so this initial value does not run
        // onTimeChanged.
        tp_tlimit.setCurrentHour(hours);
        tp_tlimit.setCurrentMinute(mins);

        tp_tlimit.setOnTimeChangedListener(this);
    }

    @Override
    public void onResume() {

        super.onResume();

        // This is re-read on every resume, so a cache_airport_idx set while LocChoiceActivity
        // (opened by the airport button) was in front is shown on return.
        if(Config.cache_airport_idx != -1) {

            Map<String, Object> airport = Config.airports.get(Config.cache_airport_idx);
            sel_airport.setText(getString(R.string.str_airport) + ": " + airport.get("name").toString() + "(" + Config.Utils.airportCode(airport) + ") >>>");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
    }

    @Override
    public void onBackPressed() {

        // still_here stays true from onCreate until the first back press, so any later press,
        // including one from the toolbar up arrow, is ignored.
        if(!still_here) return;

        super.onBackPressed();

        still_here = false;

        // Only an edit of an existing row resets the cache; a new entry's typed values are left in
        // it.
        if(Config.cache_selection <= -1 && Config.cache_action_id <= -1)
            return;

        Config.Utils.resetCache();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.addloc_menu, menu);

        MenuItemImpl save = (MenuItemImpl) menu.findItem(R.id.action_save);
        
        // Only admins get a different label: "modify" for a moderated row and "approve" for any
        // other selected list. Everyone else keeps the title from addloc_menu.
        if(Config.role == Config.ROLE_ADMIN) {
            
            if(Config.cache_selection == TableActivity.SEL_MODERATED) {
                // moderated entry
                save.setTitle(getString(R.string.modify));
            }
            else
            if (Config.cache_selection > -1) {
                //unapproved/chkpass
                save.setTitle(getString(R.string.approve));
            }    
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // The up arrow goes through onBackPressed, so it gets the same once-only guard and cache
        // reset.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        else
        if (id == R.id.action_save) {

            // The save is refused when no airport is chosen, when lounge and SSID are both empty,
            // or when the network is not free and has no password. For example, a paid network
            // with an SSID but no password shows field_warning.
            if ((Config.cache_airport_idx == -1) || (Config.cache_lounge.length() == 0 && Config.cache_ssid.length() == 0) || (!Config.cache_free_wifi && Config.cache_password.length() == 0)) {

                Toast.makeText(AddLocActivity.this, getString(R.string.field_warning), Toast.LENGTH_SHORT).show();
                
            } else {
                // prepare input data
                final Map<String, Object> params = new HashMap<>();

                // The airport's own id is sent, not its index into Config.airports.
                params.put("airport_id", Config.airports.get(Config.cache_airport_idx).get("id"));

                params.put("lounge", Config.cache_lounge);
                params.put("ssid", Config.cache_ssid);
                params.put("password", Config.cache_password);
                params.put("details", Config.cache_details);
                params.put("free_wifi", Config.cache_free_wifi ? "1" : "0");
                params.put("time_limit", Config.cache_tlimit);

                // apIfPresentIndex is asked twice. With true, a hit shows entry_already_have and
                // nothing is sent. With false, the index it finds decides below between a plain
                // save and a confirm dialog.
                if(Config.Utils.apIfPresentIndex(params, true) != -1) {

                    Toast.makeText(AddLocActivity.this, getString(R.string.entry_already_have), Toast.LENGTH_SHORT).show();
                    
                    return true;
                }

                final int ap_idx = Config.Utils.apIfPresentIndex(params, false);

                if (Config.role != Config.ROLE_ADMIN) {

                    // Non-admins save directly when there is no match. A match first asks whether
                    // to update the password, and only OK saves.
                    if(ap_idx == -1) {
                        
                        Utils.saveAP(AddLocActivity.this, params);
                    }
                    else {
                        
                        new AlertDialog.Builder(AddLocActivity.this)
                                .setTitle(getString(R.string.update_pass))
                                .setMessage(getString(R.string.new_pass_confirm))
                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        Utils.saveAP(AddLocActivity.this, params);
                                    }
                                })
                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                } else {

                    if(ap_idx == -1) {

                        // An admin editing an existing row moderates it with a rating rebuilt from
                        // the fields; a new admin entry is saved like any other.
                        if(Config.cache_selection != -1 && Config.cache_action_id != -1) {

                            // The rating starts at 0 and gains 4 for each of six filled items
                            // (lounge, SSID, password, details, free Wi-Fi, time limit), so it
                            // ranges from 0 to 24. For example, lounge, SSID and free Wi-Fi give
                            // 12.
                            Config.cache_rating = "0";

                            if ( Config.cache_lounge.length()  > 0 ) {
                                Config.cache_rating =  String.valueOf(Integer.parseInt(Config.cache_rating) + 4);
                            }

                            if ( Config.cache_ssid.length() > 0 ) {
                                Config.cache_rating = String.valueOf(Integer.parseInt(Config.cache_rating) + 4);
                            }

                            if ( Config.cache_password.length() > 0) {
                                Config.cache_rating = String.valueOf(Integer.parseInt(Config.cache_rating) + 4);
                            }

                            if ( Config.cache_details.length() > 0 ) {
                                Config.cache_rating = String.valueOf(Integer.parseInt(Config.cache_rating) + 4);
                            }

                            if (Config.cache_free_wifi) {
                                Config.cache_rating =  String.valueOf(Integer.parseInt(Config.cache_rating) + 4);
                            }

                            if ( Config.cache_tlimit.length() > 0 ) {
                                Config.cache_rating = String.valueOf(Integer.parseInt(Config.cache_rating) + 4);
                            }

                            Utils.moderateAP(AddLocActivity.this, false);
                        }
                        else {

                            Utils.saveAP(AddLocActivity.this, params);
                        }
                    }
                    else {
                        
                        // For an admin, a match asks to approve the password change. OK acts only
                        // for a SEL_CHKPASS row with an action id, and Cancel does nothing.
                        new AlertDialog.Builder(AddLocActivity.this)
                                .setTitle(getString(R.string.change_pass))
                                .setMessage(getString(R.string.approve_pass))
                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        if (Config.cache_selection == TableActivity.SEL_CHKPASS && Config.cache_action_id != -1) {

                                            // This arms the GO_BACK receiver, so the next GO_BACK
                                            // moderates the Config.ap_moderated entry at ap_idx
                                            // instead of closing the screen.
                                            go_back_disabled = true;
                                            go_back_idx = ap_idx;

                                            Utils.moderateAP(AddLocActivity.this, true);
                                        }
                                    }
                                })
                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                }

                
            }

            // The save item is consumed whether or not anything was sent.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * One click handler serves both the airport button and the free Wi-Fi checkbox, chosen by view
     * id.
     */
    public void onClick(View v) {

        int id = v.getId();

        switch(id) {

            case R.id.button_sel_airport:

                Intent intent = new Intent(this, LocChoiceActivity.class);
                startActivity(intent);

                break;

            case R.id.cb_free_wifi:

                // The checkbox writes straight to the cache, which the save check and params read.
                Config.cache_free_wifi = cb_free_wifi.isChecked();

                break;

        }
    }

    public void onTimeChanged(TimePicker tpTimeLimit, int hours, int minutes) {

        // Moving the picker hides any keyboard left open by the text fields.
        hideKeyboard(getCurrentFocus());

        // 00:00 means no time limit and is stored as an empty string. Any other value is stored
        // zero-padded, so 2 h 5 min becomes "02:05". Locale.ENGLISH keeps ASCII digits, so
        // onCreate can parse the text back.
        if(hours > 0 || minutes > 0) {

            Config.cache_tlimit = String.format(Locale.ENGLISH, "%02d:%02d", hours, minutes);
            tv_tlimit.setText(getString(R.string.str_tlimit) + ": " + String.format(Locale.ENGLISH, "%02d:%02d", hours, minutes) + getString(R.string.hrs));
        }
        else {

            Config.cache_tlimit = "";
            tv_tlimit.setText(getString(R.string.time_limit_none));
        }
    }

    // OnFocusChangedListener
    public void onFocusChange(View v, boolean hasFocus) {

        if(!hasFocus) {

            hideKeyboard(v);
        }
    }

    /**
     * One watcher serves all four text fields. On any change it re-reads all four into the cache,
     * so it does not matter which field fired.
     */
    private TextWatcher filterTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            Config.cache_lounge = ((EditText)findViewById(R.id.edit_lounge)).getText().toString();
            Config.cache_ssid = ((EditText)findViewById(R.id.edit_ssid)).getText().toString();
            Config.cache_password = ((EditText)findViewById(R.id.edit_password)).getText().toString();
            Config.cache_details = ((EditText)findViewById(R.id.edit_details)).getText().toString();
        }
    };

    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard for the given view's window; flag 0 adds no extra conditions.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
