/*
 * Shows a map of airport Wi-Fi access points with one reusable info window holding copy, unlock
 * and rating buttons, and reacts to location fixes, search submissions, toolbar items and floating
 * buttons. onCreate wires the views, batches notification and location permission requests, starts
 * location updates from each provider that is both enabled and permitted, and posts a database
 * refresh. onMapReady stores the map in the static mMap field and installs the info-window adapter
 * and button listeners. Markers are rebuilt by resetAnnotations when a RESET_ANNOTATIONS local
 * broadcast arrives between onStart and onStop. Each marker title encodes "apIndex:airportIndex",
 * which the adapter, buttons and info-window click use to look entries up in Config.ap_moderated
 * and Config.airports.
 */
package com.peldenex.wifox.wifox;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.peldenex.wifox.wifox.updateToken.UpdateToken;
import com.peldenex.wifox.wifox.updateUser.UpdateUserCallback;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import org.json.JSONException;

/**
 * The activity is itself the listener for map readiness, search submission, button clicks, marker
 * clicks and user-update results, so "this" is passed wherever one of those listeners is
 * registered.
 */
public class MapsActivity extends BaseActivity implements
        OnMapReadyCallback,
        SearchView.OnQueryTextListener,
        View.OnClickListener,
        GoogleMap.OnMarkerClickListener, UpdateUserCallback {

    /**
     * Used for the POST_NOTIFICATIONS request raised from the location listener; the batched
     * startup request uses 0, and onRequestPermissionsResult handles both the same way because it
     * ignores the request code.
     */
    private static final int PERMISSION_REQUEST_CODE = 123;
    /**
     * Static so resetAnnotations and setPosition can reach the map; it stays null until onMapReady
     * runs, which is why each use outside onMapReady checks for null first.
     */
    private static GoogleMap mMap;
    /**
     * Latest location fix; null until the first fix arrives, which is how the listener spots its
     * first fix and how the centre button chooses between the fix and fallback coordinates.
     */
    private LatLng current_location = null;
    /**
     * True between onStart and onStop; package-visible so other classes can check whether this
     * screen is in the foreground.
     */
    static boolean active = false;
    /**
     * Provider states are captured once in onCreate; onMapReady and onRequestPermissionsResult
     * reuse these snapshots instead of asking the LocationManager again.
     */
    private boolean isGPSEnabled = false;
    private  boolean isNetworkEnabled = false;
    /**
     * Starts true and is cleared once a nearby-lounge notification has been posted, so each
     * activity instance posts at most one such notification.
     */
    private Boolean isNotificationSend = true;
    private LocationListener locationListener;

    /**
     * Single info-window view inflated in onMapReady and shared by all markers; getInfoContents
     * refills its text views for whichever marker is being shown.
     */
    private ViewGroup infoWindow;
    private TextView tv_airport, tv_lounge, tv_ssid, tv_pwd, tv_details, tv_freewifi, tv_tlimit, tv_unlock, tv_rating;
    private LinearLayout btnCopyPwdContainer, btnUnlockContainer, btnRateUpContainer, btnRateDownContainer;
    /**
     * Four touch listeners in the order copy, unlock, rate up, rate down; getInfoContents hands
     * every one of them the marker currently displayed.
     */
    OnInfoWindowElemTouchListener[] infoButtonListeners;
    /**
     * Static subscription flag that picks the toolbar icon and decides whether non-admin users see
     * ratings; this class reads it but never assigns it.
     */
    public static boolean
            is_subscribed;
            /**
             * Null until onCreateOptionsMenu runs, so icon refreshes that happen earlier are
             * skipped.
             */
            private MenuItem subscribeMenuItem;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Any exception during setup is printed and swallowed, so a failure part way through
        // leaves the activity running with whatever had already been wired.
        try
        {
            // The theme has to be applied before super.onCreate and setContentView for the
            // inflated layout to use it.
            setTheme(R.style.mainTheme);
            super.onCreate(savedInstanceState);
setContentView(R.layout.activity_maps);
            // Created here but registered in onStart and unregistered in onStop, so marker resets
            // are handled only while the activity is visible.
            mRegistrationBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (Utils.RESET_ANNOTATIONS.equals(intent.getAction())) {
                      resetAnnotations();
                    }
                }
            };


          // Fetches the messaging token asynchronously; an unsuccessful task is dropped silently,
          // and a successful token is passed to updateUserToken.
          FirebaseMessaging
                    .getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            if (!task.isSuccessful()) {
                                return;
                            }
                            String token = task.getResult();
                            updateUserToken(token);

                        }
                    });


                ((ImageView) findViewById(R.id.splashscreen)).setImageResource(android.R.color.transparent);

            // All three floating buttons share this activity's onClick, which branches on the view
            // ID.
            findViewById(R.id.button_add_location).setOnClickListener(this);
            findViewById(R.id.button_update).setOnClickListener(this);
            findViewById(R.id.button_center).setOnClickListener(this);

            Toolbar toolbar = findViewById(R.id.my_toolbar);
            toolbar.setBackgroundResource(R.drawable.logonavbar);
            setSupportActionBar(toolbar);

            // Hides the text title because the toolbar background image is set just above.
            if (getSupportActionBar() != null)
                getSupportActionBar().setDisplayShowTitleEnabled(false);

            // Notification permission check
            ArrayList<String> permissions = new ArrayList<>();
            // POST_NOTIFICATIONS is collected into the same list the location permissions join
            // later, so the user sees one combined request.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {

                // Permission is not granted, request it with the location ones below
                permissions.add(Manifest.permission.POST_NOTIFICATIONS);
            }


            // getMapAsync delivers the map later through onMapReady, so mMap may still be null for
            // the rest of onCreate on a fresh start.
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);

            // Shared by both providers; each fix updates current_location, may post one
            // nearby-lounge notification, and centres the camera on the first fix.
            locationListener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    // Computed before current_location is overwritten; within this listener only
                    // the first fix moves the camera, so later fixes leave the camera wherever the
                    // user put it.
                    boolean first_fix = (current_location == null);

                    current_location = new LatLng(location.getLatitude(), location.getLongitude());
                    // Instantiate the AirportUtils class
                    AirportUtils airportUtils = new AirportUtils();
                    // Asks AirportUtils for airports within 5000.0 of the fix, in whatever unit
                    // getAirportsInRange uses; a null or empty result means nothing nearby and no
                    // notification is considered. The result must carry "lounge" and "password"
                    // entries, which the message below reads.
                    Map<String, Object> closestAirportWithDistance = airportUtils.getAirportsInRange(Config.airports, current_location, 5000.0);
                    if(closestAirportWithDistance != null && !closestAirportWithDistance.isEmpty()) {
                        String message = "Your best connection option is '" + Objects.requireNonNull(closestAirportWithDistance.get("lounge")).toString() + "' with the password:'"+ Objects.requireNonNull(closestAirportWithDistance.get("password")).toString()+"'.";
                        // Called on every in-range fix; creating a channel with an ID that already
                        // exists does not add a second channel.
                        createNotificationChannel(); // create Channel if we don't have
                        if(isNotificationSend) { // don't send notification each onlocation changed fired
                            // On API 33 and later posting needs the runtime POST_NOTIFICATIONS
                            // grant; when it is missing the permission is requested and the flag
                            // stays true, so the next in-range fix tries again.
                            if (Build.VERSION.SDK_INT >= 33) {
                                // Check if the POST_NOTIFICATIONS permission is granted
                                if (ActivityCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                                    // Permission is not granted, so request it
                                    ActivityCompat.requestPermissions(MapsActivity.this,
                                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                            PERMISSION_REQUEST_CODE);
                                } else {
                                    // Permission is granted, you can send notifications
                                    sendNotification(message);
                                    isNotificationSend = false;
                                }
                            } else {
                                // Device is running earlier than Tiramisu, so you can send notifications
                                sendNotification(message);
                                isNotificationSend = false;
                            }
                        }
                    }
                    // Uses the value captured before the update, so only the first fix of this
                    // instance centres the map.
                    if(first_fix)
                        setPosition(current_location);
                }

                public void onProviderDisabled(String provider) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
            };

            // Provider availability is read once here; a provider switched on later is not picked
            // up until the activity is created again.
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            isGPSEnabled = locationManager.
                    isProviderEnabled( LocationManager.GPS_PROVIDER);

            isNetworkEnabled = locationManager.
                    isProviderEnabled( LocationManager.NETWORK_PROVIDER );

            // Updates start for a provider only when it is enabled and its matching permission is
            // held: fine location for GPS, coarse location for the network provider.
            if (( isGPSEnabled && ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                    (isNetworkEnabled && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) )
            {
                // Location Manager

                if( isGPSEnabled && ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {

                    // Minimum interval of 15 ms and minimum distance of 100 m between updates;
                    // both providers report to the same listener.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        15, 100f, locationListener);
                }
                if( isNetworkEnabled && ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        15, 100f, locationListener);

                }

                // On a fresh start the map usually has not arrived yet, so onMapReady repeats this
                // same check when it does.
                if(MapsActivity.mMap != null)
                    MapsActivity.mMap.setMyLocationEnabled(true);
            }
            else
            {
                // Request permissions for the proper provider, approximate first
                if( isGPSEnabled || isNetworkEnabled ) {
                    // Coarse goes to index 0 and fine to index 1, ahead of any notification
                    // permission already in the list; fine is requested only when GPS is on.
                    // Example: notifications not granted and both providers on gives [COARSE,
                    // FINE, POST_NOTIFICATIONS]; with both providers off no location permission is
                    // requested at all.
                    permissions.add(0, Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (isGPSEnabled) permissions.add(1, Manifest.permission.ACCESS_FINE_LOCATION);
                }
            }
            // All in one request: one made while another is showing is cancelled
            if (!permissions.isEmpty())
                requestPermission(permissions.toArray(new String[0]), 0);

            // Init/get WiFOX Database Info
            Handler updateHandler = new Handler(Looper.getMainLooper());
            updateHandler.post(new Runnable() {
                @Override
                public void run() {
                    Utils.updateDB(MapsActivity.this);
                }
            });

        }
        catch(Exception error){
            error.printStackTrace();
        }
    }

    /**
     * Refreshes the toolbar icon on the UI thread, whatever thread delivered the callback;
     * unsubscribed users also get the premium alert each time this runs while the activity is
     * running.
     */
    private void updateSubscriptionIcon() {
        if (subscribeMenuItem != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (is_subscribed) {
                        subscribeMenuItem.setIcon(R.drawable.star);
                    } else {
                        // Show an alert if the activity is currently running
                        if (CommonUtils.isActivityRunning(MapsActivity.this)) {
                            CommonUtils.showIosAlert(MapsActivity.this, getString(R.string.wifox_premium), getString(R.string.start_trial_alert), "upgrade");
                        }
                        subscribeMenuItem.setIcon(R.drawable.exclamation);

                    }
                }
            });
        }

    }

    /**
     * Pairs the device's Android ID with the messaging token and hands both to UpdateToken; a
     * JSONException from building the request is printed and otherwise ignored.
     */
    private void updateUserToken(String token) {
        String androidId = CommonUtils.getAndroidId(getApplicationContext());
        Log.e("fcmToken", androidId);
        UpdateToken updateToken = new UpdateToken(MapsActivity.this, androidId, token );

        try {
            updateToken.sendUpdateTokenRequest();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-applies the icon without the alert updateSubscriptionIcon shows, so coming back from
     * another screen reflects the current value of is_subscribed.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Update the icon here based on the subscription status
        if(subscribeMenuItem != null) {
            if (is_subscribed) {
                subscribeMenuItem.setIcon(R.drawable.star);
            } else {
                subscribeMenuItem.setIcon(R.drawable.exclamation);
            }
        }
    }

    /**
     * Marks the activity active and starts listening for RESET_ANNOTATIONS broadcasts through the
     * app-local broadcast manager.
     */
    public void onStart()
    {
        super.onStart();
        active = true;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Utils.RESET_ANNOTATIONS);

        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                intentFilter);
    }

    /**
     * Must mirror onStart: the receiver registered there is removed here, so it is never left
     * registered after the activity stops.
     */
    public void onStop()
    {
        super.onStop();
        active = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
    }

    /**
     * Stops location updates for every provider the listener was registered with, so fixes are no
     * longer delivered to this destroyed activity.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (locationListener != null)
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
    }

    /**
     * After the default back handling, moves the whole task to the background and finishes this
     * activity.
     */
    public void onBackPressed()
    {
        super.onBackPressed();
        this.moveTaskToBack(true);
        finish();
    }

    /**
     * Only the first result decides. With the batched request that is coarse location when
     * location was asked, otherwise POST_NOTIFICATIONS. After a grant each provider is re-checked
     * separately, so with fine denied but coarse granted only network updates start.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(
                requestCode, permissions, grantResults);

        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            if (( isGPSEnabled && ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                    (isNetworkEnabled && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) )
            {
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (isGPSEnabled && ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 15, 100f, locationListener);
                if (isNetworkEnabled && ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 15, 100f, locationListener);
                if (MapsActivity.mMap != null)
                    MapsActivity.mMap.setMyLocationEnabled(true);
            }
        }
        else
        {
            // A denial is only logged; nothing is requested again until the next onCreate or
            // in-range location fix.
            Log.v("LOCATION_PERMISSIONS", "Permission denied....");
        }
    }

    /**
     * Keeps the subscribe item for later icon updates, makes this activity the search listener,
     * and calls the inherited checkSubscription with null.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map_menu, menu);
         subscribeMenuItem = menu.findItem(R.id.action_subscribe);
        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(this);
        searchView.setBackgroundColor(ContextCompat.getColor(this, R.color.AntiqueWhite));

       checkSubscription(null);
        return true;
    }

    /**
     * The locations item opens TableActivity with no AP_IDX extra; the subscribe item shows a
     * premium alert to subscribers and opens SubscriptionActivity for everyone else.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == R.id.action_locations) {
            Intent intent = new Intent(this, TableActivity.class);
            startActivity(intent);
            return true;
        } else if (itemId == R.id.action_subscribe) {
            if(is_subscribed){
                CommonUtils.showAlert(MapsActivity.this, getString(R.string.you_are_premium), getString(R.string.you_are_premium_desc), "premium");
            }else {
                Intent subIntent = new Intent(this, SubscriptionActivity.class);
                startActivity(subIntent);
            }
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the three floating buttons by view ID; any other view is ignored.
     */
    @Override
    public void onClick(View v) {
        int vID = v.getId();

        if (vID == R.id.button_add_location)
        {
            // Non-admins may add a location only once Config.ADDLOC_EXPIRATION seconds have passed
            // since Config.addloc_timer, both in epoch seconds truncated to int. Example: timer
            // 1000 and now 1500 give 500, which is refused whenever the expiration is above 500.
            if( Config.role != Config.ROLE_ADMIN ) {
                int cur_ts = (int) (System.currentTimeMillis() / 1000L);
                if (cur_ts - Config.addloc_timer < Config.ADDLOC_EXPIRATION) {
                    Toast.makeText(this,
                            getString(R.string.pass_once_every) +
                                    "2" + getString(R.string.sorry_try_again), Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            Intent intent = new Intent(this, AddLocActivity.class);
            startActivity(intent);
        }
        else if (vID == R.id.button_center)
        {
            // With no fix yet the camera goes to fixed fallback coordinates instead.
            if(current_location != null)
                setPosition(current_location);
            else
                setPosition(new LatLng(37.3875, -122.0575));
        }
        else if (vID == R.id.button_update)
        {
            // The runnable is only posted here, so the try covers creating and posting it, not the
            // later run of updateDB.
            try
            {
                Handler updateHandler = new Handler(Looper.getMainLooper());
                updateHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Utils.updateDB(MapsActivity.this);
                    }
                });
                return;
            }
            catch(Exception e){
                Log.v("WiFox", "** EXCEPTION *** " +e);
                Toast.makeText(this, "Cannot update WiFi map locations. Please, report this bug to the developer.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Set while a submission is being processed, so a second submit arriving meanwhile returns at
     * once.
     */
    private boolean isSearching = false;

    /**
     * Picks one airport to centre on. The first entry whose name, city, IATA_FAA or ICAO equals
     * the query ignoring case wins immediately. Otherwise each field keeps the prefix match with
     * the fewest characters left after the query, and IATA_FAA beats ICAO, then name, then city.
     * Example: query "ab" against IATA "ABC" (1 left) and name "Abbey Field" (9 left) picks the
     * IATA match.
     */
    @Override
    public boolean onQueryTextSubmit(String newText) {

        if (isSearching)
            return true;
        isSearching = true;

        // Lookup airport
        int used_idx = -1,
        best_idx_iata = -1,
        best_idx_icao = -1,
        best_idx_name = -1,
        best_idx_city = -1,
        best_len_iata = -1,
        best_len_icao = -1,
        best_len_name = -1,
        best_len_city = -1;

        int i=0;

        for(; i< Config.airports.size(); i++) {

            Map<String, Object> airport = Config.airports.get(i);

            if( airport.get("name").toString().toLowerCase().equals(newText.toLowerCase()) ||
                airport.get("city").toString().toLowerCase().equals(newText.toLowerCase()) ||
                airport.get("IATA_FAA").toString().toLowerCase().equals(newText.toLowerCase()) ||
                airport.get("ICAO").toString().toLowerCase().equals(newText.toLowerCase()) ) {
                used_idx = i;
                break;
            }
            // The strict "<" keeps the earlier index when two entries leave the same number of
            // characters.
            if( airport.get("IATA_FAA").toString().toLowerCase().startsWith(newText.toLowerCase()) ) {
                if( (airport.get("IATA_FAA").toString().length()-newText.length()) >= 0 &&
                        (best_len_iata == -1 || (airport.get("IATA_FAA").toString().length()-newText.length()) < best_len_iata ) ) {
                    best_len_iata = airport.get("IATA_FAA").toString().length()-newText.length();
                    best_idx_iata = i;
                }
            }
            if( airport.get("ICAO").toString().toLowerCase().startsWith(newText.toLowerCase()) ) {
                if( (airport.get("ICAO").toString().length()-newText.length()) >= 0 &&
                        (best_len_icao == -1 || (airport.get("ICAO").toString().length()-newText.length()) < best_len_icao ) ) {
                    best_len_icao = airport.get("ICAO").toString().length()-newText.length();
                    best_idx_icao = i;
                }
            }
            if( airport.get("name").toString().toLowerCase().startsWith(newText.toLowerCase()) ) {
                if( (airport.get("name").toString().length()-newText.length()) >= 0 &&
                        (best_len_name == -1 || (airport.get("name").toString().length()-newText.length())<best_len_name ) ) {
                    best_len_name = airport.get("name").toString().length()-newText.length();
                    best_idx_name = i;
                }
            }
            if( airport.get("city").toString().toLowerCase().startsWith(newText.toLowerCase()) ) {
                if( (airport.get("city").toString().length()-newText.length()) >= 0 &&
                        (best_len_city == -1 || (airport.get("city").toString().length()-newText.length())<best_len_city ) ) {
                    best_len_city = airport.get("city").toString().length()-newText.length();
                    best_idx_city = i;
                }
            }
        }

        // With no exact match the field priority decides; when nothing matches at all, a fixed
        // index into Config.airports is used.
        if(used_idx == -1) {
            if(best_idx_iata != -1)
                used_idx = best_idx_iata;
            else if(best_idx_icao != -1)
                used_idx = best_idx_icao;
            else if(best_idx_name != -1)
                used_idx = best_idx_name;
            else if(best_idx_city != -1)
                used_idx = best_idx_city;
            else
                used_idx = 442;
        }

        Map<String, Object> airport = Config.airports.get(used_idx);
        Log.e("AirportData", Config.airports.toString());

        // Coordinates are stored as strings and parsed here; a malformed value throws before
        // isSearching is reset.
        setPosition(new LatLng(Double.parseDouble(airport.get("lat").toString()),
                Double.parseDouble(airport.get("lng").toString())));

        // Returning false lets the SearchView carry out its default submit action after the camera
        // move.
        isSearching = false;

        return false;
    }

    /**
     * Typing does nothing; searching happens on submit only.
     */
    @Override
    public boolean onQueryTextChange(String newText) {

        return false;
    }

    /**
     * Runs once the map is ready; it stores the map statically, then builds the shared info window
     * and its four buttons and installs the adapter and click listeners.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;

        // The my-location layer is enabled only under the same provider-and-permission rule used
        // to start updates.
        if (( isGPSEnabled && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                (isNetworkEnabled && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) ) {
            mMap.setMyLocationEnabled(true);
        }
        else {
            mMap.setMyLocationEnabled(false);
        }

        // onMarkerClick opens the info window itself and suppresses the default marker behaviour.
        mMap.setOnMarkerClickListener(this);

        MapWrapperLayout mapWrapperLayout = findViewById(R.id.map_relative_layout);
        // MapWrapperLayout initialization
        // 39 - default marker height
        // 20 - offset between the default InfoWindow bottom edge and it's content bottom edge
        mapWrapperLayout.init(mMap, getPixelsFromDp(this, 39 + 20));

        // We want to reuse the info window for all the markers,
        // so let's create only one class member instance
        this.infoWindow = (ViewGroup)getLayoutInflater().inflate(R.layout.annotation_layout, null);
        // Text views are looked up once here and refilled by getInfoContents for each marker
        // shown.
        tv_airport = infoWindow.findViewById(R.id.tv_airport);
        tv_lounge = infoWindow.findViewById(R.id.tv_lounge);
        tv_ssid = infoWindow.findViewById(R.id.tv_ssid);
        tv_pwd = infoWindow.findViewById(R.id.tv_pwd);
        tv_details = infoWindow.findViewById(R.id.tv_details);
        tv_freewifi = infoWindow.findViewById(R.id.tv_freewifi);
        tv_rating = infoWindow.findViewById(R.id.tv_rating);
        tv_tlimit = infoWindow.findViewById(R.id.tv_tlimit);

        // Filled in the order copy, unlock, rate up, rate down; the adapter loops over all four to
        // hand them the current marker.
        infoButtonListeners = new OnInfoWindowElemTouchListener[4];

        // Set up the copy button
        btnCopyPwdContainer = infoWindow.findViewById(R.id.button_copypaste_container);
        // Takes the access-point index from the part of the marker title before ":"; an empty
        // password gives a "not needed" toast instead of a clipboard copy.
        infoButtonListeners[0] =
            new OnInfoWindowElemTouchListener(btnCopyPwdContainer,
                infoWindow.findViewById(R.id.button_copypaste),
                ContextCompat.getDrawable(this, R.drawable.ic_copypaste),
                ContextCompat.getDrawable(this, R.drawable.ic_copypaste_selected))
        {
            @Override
            protected void onClickConfirmed(View v, Marker marker) {
            // Here we can perform some action triggered after clicking the button
                int ap_idx = Integer.parseInt(marker.getTitle().split(":")[0]);
                Map<String, Object> ap_entry = Config.ap_moderated.get(ap_idx);

                if (ap_entry.get("password").toString().length() > 0) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Copy/Paste Password", ap_entry.get("password").toString());
                    clipboard.setPrimaryClip(clip);

                    Toast.makeText(MapsActivity.this, getString(R.string.password_clipboard), Toast.LENGTH_SHORT).show();
                }
                else
                    Toast.makeText(MapsActivity.this, getString(R.string.pass_not_needed), Toast.LENGTH_SHORT).show();
            }
        };
        // Set the OnTouchListener on the button
        btnCopyPwdContainer.setOnTouchListener(this.infoButtonListeners[0]);

        // Set up the unlock purchase button
        tv_unlock = infoWindow.findViewById(R.id.tv_unlock);
        // Opens a fixed web page in a browser and shows a toast; the adapter makes this button
        // visible only for entries with a time limit.
        btnUnlockContainer = infoWindow.findViewById(R.id.button_unlock_container);
        infoButtonListeners[1] =
            new OnInfoWindowElemTouchListener(btnUnlockContainer,
                infoWindow.findViewById(R.id.button_unlock),
                ContextCompat.getDrawable(this, R.drawable.ic_unlock),
                ContextCompat.getDrawable(this, R.drawable.ic_unlock_selected))
            {
                @Override
                protected void onClickConfirmed(View v, Marker marker) {
                    // Here we can perform some action triggered after clicking the button
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://travelblog.example/2014/05/22/unlock-unlimited-wifi-airports-time-restrictions/"));
                    startActivity(intent);
                    Toast.makeText(MapsActivity.this, getString(R.string.unlock_link), Toast.LENGTH_SHORT).show();
                }
            };
        // Set the OnTouchListener on the button
        btnUnlockContainer.setOnTouchListener(this.infoButtonListeners[1]);

        // Set up the rate up button
            btnRateUpContainer = infoWindow.findViewById(R.id.button_rateup_container);
            // For ROLE_USER, cur_ts is seconds elapsed since Config.rate_timer and retries is how
            // many ratings remain; a rating is refused only while still inside the window and with
            // none left. Example: if RATE_MAX_RATINGS were 5 and rate_retries 5, retries is 0 and
            // a rating inside the window is refused.
            infoButtonListeners[2] =
                    new OnInfoWindowElemTouchListener(btnRateUpContainer,
                            infoWindow.findViewById(R.id.button_rateup),
                            ContextCompat.getDrawable(this, R.drawable.ic_thumbup),
                            ContextCompat.getDrawable(this, R.drawable.ic_thumbup_selected))
                    {
                        @Override
                        protected void onClickConfirmed(View v, Marker marker) {
                            int cur_ts = 0, retries = 0;
                            if(Config.role == Config.ROLE_USER) {
                                cur_ts = (int) (System.currentTimeMillis() / 1000L) - Config.rate_timer;
                                retries = Config.RATE_MAX_RATINGS - Config.rate_retries;

                                if( cur_ts < Config.RATE_MAX_EXPIRATION && retries <= 0 ) {
                                    Toast.makeText(MapsActivity.this,
                                            getString(R.string.rate_only) +
                                                    "5" + getString(R.string.times_per) +
                                                    "24" + getString(R.string.sorry_try_again), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }

                            int ap_idx = Integer.parseInt(marker.getTitle().split(":")[0]);
                            Map<String, Object> ap_entry = Config.ap_moderated.get(ap_idx);

                            // The in-memory rating is raised and stored back as a string before
                            // calling Utils.rateAP with the entry id and "1"; the marker colour is
                            // not recomputed until resetAnnotations runs again.
                            int incrementedValue = Integer.parseInt(ap_entry.get("rating").toString()) + 1;
                            Log.e("AP_ENTRY", ap_entry.toString() + ap_idx);
                            ap_entry.put("rating", String.valueOf(incrementedValue));
                            Utils.rateAP(MapsActivity.this, ap_entry.get("id").toString(), "1");

                            if(Config.role == Config.ROLE_USER) {
                                // A new cycle starts when no timer was ever set or the window has
                                // passed: the timer becomes now and the count 1. Otherwise the
                                // count grows, e.g. the third rating inside one window leaves
                                // rate_retries at 3.
                                if (Config.rate_timer == 0 || cur_ts >= Config.RATE_MAX_EXPIRATION) { // New cycle started
                                    Config.rate_timer = (int) (System.currentTimeMillis() / 1000L);
                                    Config.rate_retries = 1;
                                } else {
                                    Config.rate_retries++;
                                }

                                try {
                                    // Persists the updated timer and counter through
                                    // Config.Utils.savePermissions; a failure is printed and the
                                    // in-memory values stay as set.
                                    Config.Utils.savePermissions();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    };
            // Set the OnTouchListener on the button
            btnRateUpContainer.setOnTouchListener(this.infoButtonListeners[2]);

        // Set up the rate down button
            btnRateDownContainer = infoWindow.findViewById(R.id.button_ratedown_container);
            // Same limit and counting as rate up, but lowers the stored rating by one and passes
            // "-1" to Utils.rateAP.
            infoButtonListeners[3] =
                    new OnInfoWindowElemTouchListener(btnRateDownContainer,
                            infoWindow.findViewById(R.id.button_ratedown),
                            ContextCompat.getDrawable(this, R.drawable.ic_thumbdown),
                            ContextCompat.getDrawable(this, R.drawable.ic_thumbdown_selected))
                    {
                        @Override
                        protected void onClickConfirmed(View v, Marker marker) {
                            int cur_ts = 0, retries = 0;
                            if(Config.role == Config.ROLE_USER) {
                                cur_ts = (int) (System.currentTimeMillis() / 1000L) - Config.rate_timer;
                                retries = Config.RATE_MAX_RATINGS - Config.rate_retries;

                                if( cur_ts < Config.RATE_MAX_EXPIRATION && retries <= 0 ) {
                                    Toast.makeText(MapsActivity.this,
                                            getString(R.string.rate_only) +
                                                    "5" + getString(R.string.times_per) +
                                                    "24" + getString(R.string.sorry_try_again), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }

                            int ap_idx = Integer.parseInt(marker.getTitle().split(":")[0]);
                            Map<String, Object> ap_entry = Config.ap_moderated.get(ap_idx);

                            int decrementedValue = Integer.parseInt(ap_entry.get("rating").toString()) - 1;
                            Log.e("AP_ENTRY", ap_entry.toString() + ap_idx);
                            ap_entry.put("rating", String.valueOf(decrementedValue));
                            Utils.rateAP(MapsActivity.this, ap_entry.get("id").toString(), "-1");

                            if(Config.role == Config.ROLE_USER) {
                                if (Config.rate_timer == 0 || cur_ts >= Config.RATE_MAX_EXPIRATION) { // New cycle started
                                    Config.rate_timer = (int) (System.currentTimeMillis() / 1000L);
                                    Config.rate_retries = 1;
                                } else {
                                    Config.rate_retries++;
                                }
                                try {
                                    Config.Utils.savePermissions();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    };
            // Set the OnTouchListener on the button
            btnRateDownContainer.setOnTouchListener(this.infoButtonListeners[3]);

            // Set up the info window adapter
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            // Supplies only the contents, so the map wraps this shared view in its default
            // info-window frame because getInfoWindow returns null.
            @Override
            public View getInfoContents(Marker marker) {
                // Setting up the infoWindow with current's marker info
                int ap_idx = Integer.parseInt(marker.getTitle().split(":")[0]);
                int airport_idx = Integer.parseInt(marker.getTitle().split(":")[1]);
                Map<String, Object> ap_entry = Config.ap_moderated.get(ap_idx);
                Map<String, Object> airport = Config.airports.get(airport_idx);
                Log.e("AP_ENTRY", marker.getTitle());
                Log.e("AP_ENTRY", ap_entry.toString() + ap_idx);

                // The airport line shows the name plus a code chosen by Config.Utils.airportCode.
                String str_info = getString(R.string.str_airport) + ": " + airport.get("name").toString() + " (" + Config.Utils.airportCode(airport) + ")";
                tv_airport.setText(str_info);

                str_info = getString(R.string.str_loc_lounge) + ": " + ap_entry.get("lounge");
                tv_lounge.setText(str_info);

                str_info = getString(R.string.str_network) + ": " + ap_entry.get("ssid");
                tv_ssid.setText(str_info);

                // An empty password shows the "no password" label instead of a blank value.
                if (ap_entry.get("password").toString().length() > 0)
                    str_info = getString(R.string.str_password) + ": " + ap_entry.get("password");
                else
                    str_info = getString(R.string.str_password) + ": (" + getString(R.string.str_nopass) + ")";
                tv_pwd.setText(str_info);

                str_info = getString(R.string.str_details) + ": " + ap_entry.get("details");
                tv_details.setText(str_info);

                // free_wifi is parsed as an integer: 1 shows yes, any other number shows no.
                if (Integer.parseInt(ap_entry.get("free_wifi").toString()) == 1)
                    str_info = getString(R.string.str_free_wifi) + ": " + getString(R.string.str_yes);
                else
                    str_info = getString(R.string.str_free_wifi) + ": " + getString(R.string.str_no);
                tv_freewifi.setText(str_info);

                // A non-empty time_limit is shown in hours and reveals the unlock button; without
                // one the button is set INVISIBLE, which keeps its space in the layout.
                if (ap_entry.get("time_limit").toString().length() > 0) {
                    str_info = getString(R.string.str_tlimit) + ": " + ap_entry.get("time_limit").toString() + getString(R.string.hrs);
                    tv_tlimit.setText(str_info);
                    btnUnlockContainer.setVisibility(View.VISIBLE);
                }
                else {
                    str_info = getString(R.string.str_tlimit) + ": " + getString(R.string.str_no);
                    tv_tlimit.setText(str_info);
                    btnUnlockContainer.setVisibility(View.INVISIBLE);
                }

                // Admins and subscribers see the rating minus Config.Utils.ratingMonthsCorrection
                // of the entry's ts, the same value resetAnnotations uses for marker colour; e.g.
                // rating 7 with correction 2 shows 5. Other users see an empty, invisible rating.
                if(Config.role == Config.ROLE_ADMIN){
                    tv_rating.setVisibility(View.VISIBLE);
                    str_info = getString(R.string.str_rating) + ": " + (Integer.parseInt(ap_entry.get("rating").toString())
                            - Config.Utils.ratingMonthsCorrection(ap_entry.get("ts").toString()));
                    tv_rating.setText(str_info);
                } else {
                    if(is_subscribed){ // Premium in progress
                        tv_rating.setVisibility(View.VISIBLE);
                        str_info = getString(R.string.str_rating) + ": " + (Integer.parseInt(ap_entry.get("rating").toString())
                                - Config.Utils.ratingMonthsCorrection(ap_entry.get("ts").toString()));
                        tv_rating.setText(str_info);
                    }else {
                        tv_rating.setVisibility(View.INVISIBLE); // Non-Premium, set rating to invisible state and don't show any rating
                        tv_rating.setText("");
                    }
                }

                // Passing the latest clicked marker to the onTouch button listeners
                for (OnInfoWindowElemTouchListener infoButtonListener : infoButtonListeners) {
                    // Each button listener needs the displayed marker so its click can resolve the
                    // access-point index from the title.
                    infoButtonListener.setMarker(marker);
                }

                // We must call this to set the current marker and infoWindow references
                // to the MapWrapperLayout
                mapWrapperLayout.setMarkerWithInfoWindow(marker, infoWindow);
                return infoWindow;
            }

            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }
        });

        // Tapping the window body, outside the buttons, opens TableActivity with the access-point
        // index as the AP_IDX extra.
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(@NonNull Marker marker) {
                int apIdx = Integer.parseInt(marker.getTitle().split(":")[0]);
                Intent intent = new Intent(MapsActivity.this, TableActivity.class);
                intent.putExtra("AP_IDX", apIdx);
                startActivity(intent);
            }
        });
    }

    // An InfoWindow is only rendered when a marker is clicked or showInfoWindow() called on the Marker
    public boolean onMarkerClick(final Marker marker) {
        // Returning true consumes the click, so the map neither moves the camera to the marker nor
        // opens a window by itself.
        marker.showInfoWindow();

        return true;
    }

    /**
     * Converts dp to pixels with rounding; e.g. 59 dp at density 2.0 gives 59 × 2 + 0.5 = 118.5,
     * truncated to 118.
     */
    private static int getPixelsFromDp(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Assigned in onCreate and registered or unregistered in onStart and onStop for
     * RESET_ANNOTATIONS broadcasts.
     */
    public BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Rebuilds every marker from Config.ap_moderated: each entry is placed near its airport,
     * titled with its list index and airport index, and coloured by its corrected rating. Any
     * exception is logged, leaving the markers added before it on the map.
     */
    public void resetAnnotations() {
        try {
            // Returns without touching the map when it is not ready yet or no moderated list is
            // loaded.
            if (MapsActivity.mMap == null || Config.ap_moderated == null) {
                return;
            }

            // Clear all markers from the map
            MapsActivity.mMap.clear();

            // Iterate through the moderated list and add markers
            Random random = new Random();

            for (int i = 0; i < Config.ap_moderated.size(); i++) {
                Map<String, Object> ap_entry = Config.ap_moderated.get(i);
                int airport_idx = Config.Utils.airportIndexByID(ap_entry.get("airport_id").toString());
                Map<String, Object> airport = Config.airports.get(airport_idx);

                // Each marker sits 0.005 degrees from its airport in a random whole-degree
                // direction, so several access points at one airport spread around a circle.
                // Example: an angle of 90° adds 0.005 to latitude and nothing to longitude.
                double radiusInDegrees = 0.005; // Adjust this value for the desired radius
                Double randomAngle = Math.toRadians(random.nextInt(360));
                Double jitteredLatitude = Double.parseDouble((String) airport.get("lat")) + radiusInDegrees * Math.sin(randomAngle);
                Double jitteredLongitude = Double.parseDouble((String) airport.get("lng")) + radiusInDegrees * Math.cos(randomAngle);

                // The index part of the title must match the position in Config.ap_moderated,
                // because every other lookup parses it back.
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(new LatLng(jitteredLatitude, jitteredLongitude))
                        .title((String.valueOf(i) + ":" + String.valueOf(airport_idx)));

                // Colour bands: at or above THRESHOLD_BLUEGREY is blue, above THRESHOLD_LIGHTGREY
                // blue-grey, above THRESHOLD_YELLOW grey, and anything lower yellow.
                int ap_rating = Integer.parseInt(ap_entry.get("rating").toString()) - Config.Utils.ratingMonthsCorrection(ap_entry.get("ts").toString());

                if (ap_rating >= Config.THRESHOLD_BLUEGREY) {
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_wifi_blue));
                } else if (ap_rating > Config.THRESHOLD_LIGHTGREY) {
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_wifi_bluegrey));
                } else if (ap_rating > Config.THRESHOLD_YELLOW) {
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_wifi_grey));
                } else {
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_wifi_yellow));
                }

                MapsActivity.mMap.addMarker(markerOptions);
            }
        }
        catch(Exception e) {
            Log.v("MAP Annotations: ", "Exception: " + e);
        }
    }

    /**
     * Animates to the position at zoom 14; before the map is ready the call does nothing.
     */
    private void setPosition(LatLng pos)
    {
        if(MapsActivity.mMap != null)
        {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(pos)
                    .zoom(14)
                    .build();
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Asks for all given permissions in one dialog; the outcome comes back through
     * onRequestPermissionsResult with this request code.
     */
    private void requestPermission (String[] permissions, int requestCode)
    {
        // Request the permissions; the result arrives in onRequestPermissionsResult
        ActivityCompat.requestPermissions(this,
                permissions,
                requestCode);
    }

    /**
     * Both the response and the error path refresh the subscription icon, so it follows
     * is_subscribed whichever way the user update ends.
     */
    @Override
    public void onUpdateUserResponse(int response) {
        updateSubscriptionIcon();
        Log.d("Request response===>", String.valueOf(response));

    }

    @Override
    public void onUpdateUserError(String error) {
        updateSubscriptionIcon();
        Log.d("Request error===>", error);
    }
    /**
     * Registers the channel used by sendNotification; the ID here must match the channelId there
     * or posted notifications have no channel on API 26 and later.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "channel_id";
            String channelName = "MyChannelName";
            String channelDescription = "MyChannelDescription";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(channelDescription);

            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
    /**
     * Builds a notification that reopens MapsActivity when tapped and dismisses itself; on API 33
     * and later it is silently dropped without the POST_NOTIFICATIONS grant.
     */
    private void sendNotification(String message) {
        String channelId = "channel_id";

        // Create an Intent to open the app when the notification is clicked
        Intent intent = new Intent(this, MapsActivity.class);
        // FLAG_IMMUTABLE states the PendingIntent's mutability, which Android requires from API 31
        // on.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_about_logo)
                .setContentTitle("Suggestion Wifi at this airport") // Set the notification title
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent) // Set the intent for clicking the notification
                .setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        // A fixed ID of 0 means a later notification from this method replaces the earlier one
        // instead of stacking.
        notificationManager.notify(0, builder.build());
    }
}
