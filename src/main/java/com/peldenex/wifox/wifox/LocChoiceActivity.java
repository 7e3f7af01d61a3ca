/*
 * Lets the user pick an airport in three drill-down steps (country, then a city in that country,
 * then an airport in that city), all drawn from the maps in Config.airports. The mode field holds
 * the current step. A list click stores the chosen text and moves forward one step; back clears
 * the last choice and moves back one step. Every step change and every search edit calls
 * runSelection, which rebuilds a sorted, de-duplicated list from the airports that match the
 * chosen country, the chosen city and a case-insensitive prefix. Picking an airport stores its
 * index in Config.cache_airport_idx and leaves through the superclass back handling.
 */
package com.peldenex.wifox.wifox;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

public class LocChoiceActivity extends BaseActivity implements SearchView.OnQueryTextListener,
        AdapterView.OnItemClickListener {
    /**
     * The step constants are consecutive, so ++mode and --mode move exactly one step forward or
     * back.
     */
    private final static int MODE_COUNTRY = 0;
    private final static int MODE_CITY = 1;
    private final static int MODE_AIRPORT = 2;
    /**
     * Being static, the step is shared by all instances of this activity; onCreate resets it to
     * the country step.
     */
    private static int mode;

    private ArrayAdapter<String> listAdapter;
    /**
     * Rows in display order; onItemClick reads the clicked text from here by position, so it must
     * stay in step with the adapter contents.
     */
    private ArrayList<String> dataSource;
    private ListView listView;

    private MenuItem searchItem;

    /**
     * An empty string means no filter: no search text, and no country or city chosen yet.
     */
    private String searchString = "";
    private String country = "";
    private String city = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate so that views inflated afterwards use it.
        setTheme(R.style.mainTheme);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_loc_choice);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setBackgroundResource(R.drawable.navbarplain);
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

        mode = MODE_COUNTRY;
        dataSource = new ArrayList<>();
        listView = findViewById(R.id.ap_list);
        listAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_list_item_1, dataSource);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);

        runSelection();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.search_menu, menu);

        searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);

        searchView.setBackgroundColor(ContextCompat.getColor(this, R.color.AntiqueWhite));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem){
        int id = menuItem.getItemId();

        if(id == android.R.id.home){
            onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onBackPressed() {
        // At the first step back leaves the screen. Otherwise it clears the choice that led into
        // the current step and drops the search text. Example: at the airport step with country
        // France and city Paris, back clears the city and lists every city of France.
        if(mode == MODE_COUNTRY) super.onBackPressed();
        else {
            if(mode == MODE_AIRPORT) city = "";
            else country = "";
            --mode;
            searchString = "";

            runSelection();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting is handled the same way as typing.
        return onQueryTextChange(query);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        searchString = newText;
        runSelection();
        // Returning false lets the SearchView carry on with its default handling.
        return false;
    }

    private void runSelection(){
        if(getSupportActionBar() != null){
            switch(mode){
                case MODE_COUNTRY:
                    getSupportActionBar().setTitle(getString(R.string.country));
                    break;
                case MODE_CITY:
                    getSupportActionBar().setTitle(getString(R.string.city));
                    break;
                case MODE_AIRPORT:
                    getSupportActionBar().setTitle(getString(R.string.str_airport));
                    break;
                default:
                    break;
            }
        }

        // With no airports loaded, only the title changes and the list keeps its old rows.
        if(Config.airports.size() == 0) return;

        // The airport map key whose value is listed at this step.
        String keyName = "";
        switch(mode){
            case MODE_COUNTRY:
                keyName = "country";
                break;
            case MODE_CITY:
                keyName = "city";
                break;
            case MODE_AIRPORT:
                keyName = "name";
                break;
            default:
                break;
        }

        dataSource = new ArrayList<>();
        for (Map<String, Object> el : Config.airports) {
            // Many airports share a country or city, so each value is added only once.
            if (dataSource.contains(el.get(keyName).toString())) continue;
            // Prefix match that ignores case. Example: the search "par" keeps Paris and drops
            // Sparta.
            if (searchString.length() != 0
                    && !el.get(keyName).toString().toLowerCase().startsWith(
                    searchString.toLowerCase())) continue;
            // These filters apply only after a country or city has been chosen; both are empty at
            // the country step.
            if (country.length() > 0 &&
                    !country.toLowerCase().equals(el.get("country").toString().toLowerCase()))
                continue;
            if (city.length() > 0 &&
                    !city.toLowerCase().equals(el.get("city").toString().toLowerCase()))
                continue;

            // Airport rows get the code from Config.Utils.airportCode appended in brackets with no
            // space, e.g. "Heathrow(LHR)"; onItemClick splits on "(" to get the name back.
            if (mode != MODE_AIRPORT) dataSource.add(el.get(keyName).toString());
            else dataSource.add(el.get(keyName).toString() +
                    "(" + Config.Utils.airportCode(el) + ")");
        }

        // Natural String order, which is case-sensitive: uppercase letters sort before lowercase.
        Collections.sort(dataSource, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return a.compareTo(b);
            }
        });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> copy = new ArrayList<>(dataSource);

                // The adapter keeps the list it was built with, so rows are swapped in with clear
                // and addAll rather than by reassigning dataSource alone.
                listAdapter.clear();
                dataSource = new ArrayList<>(copy);
                listAdapter.addAll(dataSource);
                listAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        switch(mode){
            case MODE_COUNTRY:
                // The chosen text is stored here, and the step then advances after the switch.
                country = dataSource.get(position);
                break;

            case MODE_CITY:
                city = dataSource.get(position);
                break;

            case MODE_AIRPORT:
                // index tracks the position in Config.airports, so the match can be stored as an
                // index.
                int index = 0;
                for(Map<String, Object> el : Config.airports){
                    // Drops the "(code)" suffix and compares names ignoring case; the first
                    // airport with that name wins. Example: "Heathrow(LHR)" becomes "heathrow".
                    if(dataSource.get(position).split("\\(")[0].toLowerCase().equals(el.get("name")
                            .toString().toLowerCase())){
                        Config.cache_airport_idx = index;
                        // Calls the superclass directly, which skips this class's step-back logic
                        // and leaves the screen.
                        super.onBackPressed();
                        return;
                    }

                    ++index;
                }

                // If no name matches, the screen stays at the airport step.
                return;

            default:
                break;
        }

        ++mode;
        runSelection();

        // searchItem is set only once the options menu has been created.
        searchItem.collapseActionView();
    }
}
