/*
 * Shows a fixed list of four other apps and opens the tapped app's store page in a viewer through
 * an ACTION_VIEW intent. The list items are only placeholders. OtherAppsAdapter draws each row's
 * name and icon from its position, and onItemClick maps the same position to a link. The two
 * position switches must therefore stay in the same order.
 */
package com.peldenex.wifox.wifox;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

public class OtherAppsActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private OtherAppsAdapter listAdapter;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.mainTheme);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_other_apps);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setBackgroundResource(R.drawable.navbarplain);
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle("Other Northwind Apps");
        }

        listView = findViewById(R.id.ap_list);

        ArrayList<String> dataSource = new ArrayList<>();
        // Adds four placeholders, "0" to "3". Only the count matters, because the adapter draws
        // rows by position.
        for(int i = 0; i <= 3; ++i) dataSource.add(String.valueOf(i));

        listAdapter = new OtherAppsAdapter(this, dataSource);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem){
        int id = menuItem.getItemId();

        if(id == android.R.id.home){
            // The toolbar Up arrow behaves like the back button.
            onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        // Both stay null unless the position is 0 to 3, so other positions do nothing.
        String link = null;
        String toast = null;

        switch(position){
            case 0:
                link = "https://play.google.com/store/apps/details?id=com.peldenex.dronemate.dronemate";
                toast = "";
                break;

            case 1:
                link = "https://play.google.com/store/apps/details?id=com.peldenex.faucetsafe.faucetsafe";
                toast = "";
                break;

            case 2:
                link = "https://play.google.com/store/apps/details?id=com.peldenex.grassfox.grassfox";
                toast = "";
                break;

            case 3:
                link = "https://play.google.com/store/apps/details?id=com.peldenex.tipfox.tipfox";
                toast = "";
                break;

            default:
                break;
        }

        if(link != null && toast != null){
            Uri uri = Uri.parse(link);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));

            // A toast shows only for non-empty text; every case sets an empty string, so none
            // appears for now.
            if(toast.length() > 0) Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
        }
    }
}
