/*
 * Builds the About screen: a toolbar with an up arrow and a list of fourteen rows, then turns each
 * tap on a row into an action chosen by its position. Most rows open a web page through a view
 * intent. Row 0 shows the premium status or opens the subscription screen, row 7 opens another
 * activity, and row 12 rechecks the subscription before acting as row 0. Row 13 asks for a
 * password, unless a timed lockout is still running. Row positions must stay in step with
 * AboutAdapter, which draws the label and icon for each position.
 */
package com.peldenex.wifox.wifox;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

/**
 * The activity is its own item click listener, so every tap on a row arrives in onItemClick below.
 */
public class AboutActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private AboutAdapter listAdapter;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setBackgroundResource(R.drawable.navbarplain);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.about));
        }

        listView = findViewById(R.id.ap_list);

        // The strings "0" to "13" are placeholders: only their count matters, because AboutAdapter
        // draws each row from its position. Changing 14 adds or drops rows at the end, and each
        // position must still be handled both here and in the adapter.
        ArrayList<String> aboutValues = new ArrayList<>();
        int about_array_size = 14;
        for (int i = 0; i < about_array_size; i++) {
            aboutValues.add(String.valueOf(i));
        }

        listAdapter = new AboutAdapter(this, aboutValues);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);
    }

    /**
     * The toolbar's up arrow reports android.R.id.home, and it acts the same as the back button.
     * Any other item goes to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * On selecting an item, open its page or screen
     */
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        String url = null;
        String text = "";

        // Cases that return handle their row in full. Cases that break only set url, which is
        // opened after the switch.
        switch (position) {

            case 0:
                // This reads the same static flag that AboutAdapter uses to label row 0, so the
                // text on the row and the action taken agree.
                if (MapsActivity.is_subscribed){
                    CommonUtils.showAlert(this, getString(R.string.you_are_premium), getString(R.string.you_are_premium_desc), "premium");
                } else {
                    startActivity(new Intent(this, SubscriptionActivity.class));
                }
                return;

            case 1:
                url = "https://travelblog.example/about-wifox/";
                break;

            case 2:
                url = "https://play.google.com/store/apps/details?id=com.peldenex.wifox.wifox";
                break;

            case 3:
                url = "https://travelblog.example/2014/05/22/unlock-unlimited-wifi-airports-time-restrictions/";
                break;

            case 4:
                url = "https://travelblog.example/wifox-faq/";
                break;

            case 5:
                url = "https://www.youtube.com/c/TravelChannelExample?sub_confirmation=1";
                break;

            case 6:
                url = "https://travelblog.example/shop/";
                break;

            case 7:
                startActivity(new Intent(this, OtherAppsActivity.class));
                return;

            case 8:
                url = "https://travelblog.example/wifox-feedback/";
                break;

            case 9:
                url = "https://travelblog.example/wifox-report-bug/";
                break;

            case 10:
                url = "https://travelblog.example/wifox-terms-use/";
                break;

            case 11:
                url = "https://travelblog.example/wifox-privacy-policy/";
                break;

            case 12:
                // Restore purchases: asks the store as the map does at start, then answers as row 0.
                checkSubscription(() -> onItemClick(parent, view, 0, id));
                return;
            case 13:

                // The lockout only applies to the user role when a deadline is set. pass_timer
                // holds a deadline in epoch seconds. With pass_timer 1000 and now 940, 60 seconds
                // remain, so the toast shows and no dialog opens. At now 1000 or later, the
                // difference is not above zero, so the deadline is cleared.
                if (Config.role == Config.ROLE_USER && Config.pass_timer > 0) {
                    int epoch_now = (int) (System.currentTimeMillis() / 1000);

                    if ((Config.pass_timer - epoch_now) > 0) {
                        Toast.makeText(this, getString(R.string.password_lockout), Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        // An expired deadline is reset to 0 and saved, so later taps skip this
                        // check. If saving fails, only the stack trace is printed and the dialog
                        // still opens.
                        Config.pass_timer = 0;
                        try {
                            Config.Utils.savePermissions();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }


                // A password-type input hides the typed characters in the dialog.
                final EditText password_item = new EditText(this);
                password_item.setHint(getString(R.string.str_password));
                password_item.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                new AlertDialog.Builder(this).setTitle(getString(R.string.credentials)).setMessage(getString(R.string.enter_password)).setView(password_item)
                        .setPositiveButton(getString(R.string.authenticate), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String user_password = password_item.getText().toString();
                                // The typed text goes unchanged, even when empty, to
                                // Utils.authUser with this activity as context; the result is
                                // handled there.
                                Utils.authUser(AboutActivity.this, user_password);

                            }
                        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                }).show();
        }


        // Case 13 leaves the switch with url still null, so only the link rows reach the view
        // intent.
        if (url != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            startActivity(intent);
            if (text.length() > 0)
                Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        }

    }

}
