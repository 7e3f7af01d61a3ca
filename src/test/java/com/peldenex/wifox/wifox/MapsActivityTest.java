/*
 * Exercises the map screen from start to end against the test server. It covers the first update,
 * which fetches the database, saves it and draws the markers; the premium prompt; updates with and
 * without a server; marker info windows and their buttons; the rating limit; camera moves; and
 * location updates with their notification and permission request. A marker tap first submits a
 * toolbar search, which moves the camera, and then taps the MapWrapperLayout at the marker's
 * screen point. Taps on info-window buttons are placed so that MapWrapperLayout's shift lands them
 * on the chosen view. Entries are named by id and turned into list indexes, because markers are
 * titled by index.
 */
package com.peldenex.wifox.wifox;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MapsActivityTest extends AppTestBase {

    private static Map<String, Object> entry(String id) {
        // Looks the entry up by id in ap_moderated, the list that the markers and ratings read.
        return Config.ap_moderated.get(index(Config.ap_moderated, id));
    }

    /** Moves the camera to the airport with a typed search, then taps the entry's marker. */
    private static Marker tapMarker(MapsActivity activity, String search, String apId) {
        SearchView searchView = (SearchView) ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu().findItem(R.id.search).getActionView();
        // Submitting the query moves the camera, as a search from the menu would.
        searchView.setQuery(search, true);
        GoogleMap map = map(activity);
        // Markers are titled with the entry's index in ap_moderated followed by a colon, so the id
        // is turned into that index first.
        Marker marker = marker(map, index(Config.ap_moderated, apId));
        Point p = map.getProjection().toScreenLocation(marker.getPosition());
        // The tap goes to the wrapper layout rather than the map, so it takes the path a real
        // touch takes, through MapWrapperLayout.dispatchTouchEvent.
        tap(activity.findViewById(R.id.map_relative_layout), p.x, p.y);
        assertTrue(marker.isInfoWindowShown());
        return marker;
    }

    /** Taps the middle of a view of the shown info window, where the map shows its picture. */
    private static void tapInWindow(MapsActivity activity, Marker marker, int viewId) throws Exception {
        View window = (View) field(MapsActivity.class, activity, "infoWindow");
        View view = window.findViewById(viewId);
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        // Adds the left and top offset of each ancestor up to the window, which gives the view's
        // centre in window coordinates.
        for (View v = view; v != window; v = (View) v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        Point p = map(activity).getProjection().toScreenLocation(marker.getPosition());
        float density = activity.getResources().getDisplayMetrics().density;
        // Undoes MapWrapperLayout's shift, assuming its bottomOffsetPixels equals 59 dp scaled by
        // density. For example, take a 200x100 window, a view centre at (50, 30), the marker at
        // (300, 400) and density 2, which gives an offset of 118. The tap lands at (250, 212). The
        // layout then adds -300 + 100 and -400 + 100 + 118, which brings it back to (50, 30).
        tap(activity.findViewById(R.id.map_relative_layout), p.x - window.getWidth() / 2f + x, p.y - window.getHeight() - 59 * density + y);
    }

    private static String windowText(MapsActivity activity, int id) throws Exception {
        // Reads the activity's private infoWindow by reflection; this is the view whose picture
        // the map shows.
        return ((TextView) ((View) field(MapsActivity.class, activity, "infoWindow")).findViewById(id)).getText().toString();
    }

    @Test
    public void startFetchesSavesAndDrawsOneMarkerPerModeratedEntryAndSendsToken() throws Exception {
        MapsActivity activity = startMap();
        GoogleMap map = map(activity);
        // Five moderated entries give five markers. Each icon colour follows its entry, checked
        // here for ids 1, 5, 3 and 4.
        assertEquals(5, map.getMarkers().size());
        assertEquals(R.drawable.ic_wifi_blue, marker(map, index(Config.ap_moderated, "1")).getIconResource());
        assertEquals(R.drawable.ic_wifi_bluegrey, marker(map, index(Config.ap_moderated, "5")).getIconResource());
        assertEquals(R.drawable.ic_wifi_grey, marker(map, index(Config.ap_moderated, "3")).getIconResource());
        assertEquals(R.drawable.ic_wifi_yellow, marker(map, index(Config.ap_moderated, "4")).getIconResource());
        // The fetched database is written to wifox_db.dat, and its version is taken from the
        // server.
        assertTrue(activity.getFileStreamPath("wifox_db.dat").exists());
        assertEquals(server.dbVer(), Config.db_ver);
        waitFor(() -> server.userTokens().size() == 1);
        // The token is keyed by the device's Android ID, which the base class set.
        assertEquals(CommonUtils.getAndroidId(activity), server.userTokens().keySet().iterator().next());
    }

    @Test
    public void unpaidStartReportsNonPremiumShowsUpgradeAndTheMenuOpensSubscription() throws Exception {
        MapsActivity activity = startMap();
        waitFor(() -> server.userStatus().size() == 1);
        // Skips the progress dialog of the running request and waits for the upgrade prompt.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog upgrade = ShadowDialog.getLatestDialog();
        assertTrue(upgrade.isShowing());
        assertEquals(activity.getString(R.string.wifox_premium), ((TextView) upgrade.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals(R.drawable.exclamation, shadowOf(((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu().findItem(R.id.action_subscribe).getIcon()).getCreatedFromResId());
        // The prompt's negative button opens the subscription screen; the toolbar item does the
        // same while the user is unsubscribed.
        upgrade.findViewById(R.id.dialog_negative_button).performClick();
        assertEquals(SubscriptionActivity.class.getName(), started(activity).getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.action_subscribe);
        assertEquals(SubscriptionActivity.class.getName(), started(activity).getComponent().getClassName());
        MapsActivity.is_subscribed = true;
        shadowOf(activity).clickMenuItem(R.id.action_subscribe);
        assertEquals(activity.getString(R.string.you_are_premium), ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void updateButtonFetchesAgainAndAServerFailureShowsErrInet() throws Exception {
        MapsActivity activity = startMap();
        // Dropping the version and the entries makes the update button fetch the full list again.
        Config.db_ver = 0;
        Config.ap_moderated.clear();
        activity.findViewById(R.id.button_update).performClick();
        awaitCommand();
        assertEquals(5, map(activity).getMarkers().size());

        // With the server stopped, the update fails with err_inet. Setting server to null in the
        // finally block makes the next test's setup start a new server.
        server.stop();
        try {
            activity.findViewById(R.id.button_update).performClick();
            awaitCommand();
            assertEquals(activity.getString(R.string.err_inet), ShadowToast.getTextOfLatestToast());
        } finally {
            server = null;
        }
    }

    @Test
    public void aSavedDatabaseIsShownAtStartWithNoServer() throws Exception {
        startMap();
        server.stop();
        // With server set to null, startMap also skips waiting for the server's token and status
        // lists.
        server = null;
        Config.db_ver = 0;
        // The lists are wiped and onCreate is run again, so they are reloaded from the file the
        // first start saved, as a new process would do.
        Config.airports = Config.ap_moderated = Config.ap_unapproved = Config.ap_chkpass = null;
        ((WiFox) RuntimeEnvironment.getApplication()).onCreate();
        MapsActivity activity = startMap();
        assertEquals(5, map(activity).getMarkers().size());
        // ap_chkpass comes back from the file as well, because prepareAPs runs only when no
        // database was loaded.
        assertEquals(1, Config.ap_chkpass.size());
        assertEquals(activity.getString(R.string.err_inet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void markerTapShowsItsEntryAndTheRatingOnlyToModeratorsAndSubscribers() throws Exception {
        MapsActivity activity = startMap();
        // While the user is unsubscribed, the window leaves the rating empty. Entry 2 has no
        // password and offers free Wi-Fi.
        tapMarker(activity, "SFO", "2");
        assertEquals("Airport: San Francisco International Airport (SFO)", windowText(activity, R.id.tv_airport));
        assertEquals("Password: (no password)", windowText(activity, R.id.tv_pwd));
        assertEquals("Free Wi-Fi: yes", windowText(activity, R.id.tv_freewifi));
        assertEquals("Time limit: no", windowText(activity, R.id.tv_tlimit));
        assertEquals("", windowText(activity, R.id.tv_rating));

        // Once the user is subscribed, the rating is shown, here -20 for entry 3.
        MapsActivity.is_subscribed = true;
        tapMarker(activity, "London Heathrow Airport", "3");
        assertEquals("Lounge: Plaza Premium", windowText(activity, R.id.tv_lounge));
        assertEquals("Password: welcome1", windowText(activity, R.id.tv_pwd));
        assertEquals("Time limit: 02:30 hrs", windowText(activity, R.id.tv_tlimit));
        assertEquals("Rating: -20", windowText(activity, R.id.tv_rating));
    }

    @Test
    public void infoWindowButtonsCopyUnlockAndRate() throws Exception {
        MapsActivity activity = startMap();
        Marker marker = tapMarker(activity, "SFO", "1");
        // Copies entry 1's password to the clipboard.
        tapInWindow(activity, marker, R.id.button_copypaste_container);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("skyhigh2024", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.password_clipboard), ShadowToast.getTextOfLatestToast());

        marker = tapMarker(activity, "SFO", "2");
        // Entry 2 has no password, so the copy button only says that none is needed.
        tapInWindow(activity, marker, R.id.button_copypaste_container);
        assertEquals(activity.getString(R.string.pass_not_needed), ShadowToast.getTextOfLatestToast());

        marker = tapMarker(activity, "LHR", "3");
        tapInWindow(activity, marker, R.id.button_unlock_container);
        Intent unlock = started(activity);
        assertEquals(Intent.ACTION_VIEW, unlock.getAction());
        assertTrue(unlock.getDataString().contains("unlock-unlimited-wifi"));
        assertEquals(activity.getString(R.string.unlock_link), ShadowToast.getTextOfLatestToast());

        // The window for entry 3 is still shown, so its rate-down button is tapped without a new
        // marker tap. The rating goes from -20 to -21, both locally and on the server.
        tapInWindow(activity, marker, R.id.button_ratedown_container);
        awaitCommand();
        assertEquals("-21", entry("3").get("rating"));
        assertEquals("-21", serverEntry("ap_moderated", "3").get("rating").getAsString());
        assertEquals(activity.getString(R.string.rating_thanks), ShadowToast.getTextOfLatestToast());

        marker = tapMarker(activity, "SFO", "1");
        tapInWindow(activity, marker, R.id.button_rateup_container);
        awaitCommand();
        // Entry 1 goes from 12 to 13, and the two ratings made in this test leave rate_retries at
        // 2.
        assertEquals("13", serverEntry("ap_moderated", "1").get("rating").getAsString());
        assertEquals(2, Config.rate_retries);
    }

    @Test
    public void ratingsStopAtFiveADayAcrossRestarts() throws Exception {
        MapsActivity activity = startMap();
        // A count of five ratings, with its timer set 60 seconds ago, is saved and then read back
        // after a reset, showing that the count survives a restart.
        Config.rate_timer = (int) (System.currentTimeMillis() / 1000) - 60;
        Config.rate_retries = 5;
        Config.Utils.savePermissions();
        Config.rate_retries = 0;
        Config.Utils.loadPermissions();
        Marker marker = tapMarker(activity, "SFO", "1");
        tapInWindow(activity, marker, R.id.button_rateup_container);
        // A sixth rating within 24 hours is refused, and entry 1 stays at 12.
        assertEquals("Ratings allowed: 5 within hours: 24. Sorry, please try again later.", ShadowToast.getTextOfLatestToast());
        assertEquals("12", entry("1").get("rating"));

        // Moving the window start back 86400 seconds puts it outside the 24 hours, so the rating
        // goes through and the count starts again at 1.
        Config.rate_timer -= 24 * 3600;
        marker = tapMarker(activity, "SFO", "1");
        tapInWindow(activity, marker, R.id.button_rateup_container);
        awaitCommand();
        assertEquals("13", entry("1").get("rating"));
        assertEquals(1, Config.rate_retries);
    }

    @Test
    public void aTapOnTheInfoWindowOpensTheTableAtThatEntry() throws Exception {
        MapsActivity activity = startMap();
        Marker marker = tapMarker(activity, "SFO", "1");
        // A tap on the details text opens TableActivity, with AP_IDX set to the entry's index in
        // ap_moderated.
        tapInWindow(activity, marker, R.id.tv_details);
        Intent table = started(activity);
        assertEquals(TableActivity.class.getName(), table.getComponent().getClassName());
        assertEquals(index(Config.ap_moderated, "1"), table.getIntExtra("AP_IDX", -1));
    }

    @Test
    public void centreAndSearchMoveTheCamera() throws Exception {
        MapsActivity activity = startMap();
        // The centre button moves the camera to a fixed point at zoom 14.
        activity.findViewById(R.id.button_center).performClick();
        CameraPosition camera = map(activity).getCameraPosition();
        assertEquals(37.3875, camera.target.latitude, 1e-9);
        assertEquals(-122.0575, camera.target.longitude, 1e-9);
        assertEquals(14, camera.zoom, 0);

        // Each pair is a query and the latitude the camera must reach. The queries differ in
        // letter case and length.
        String[][] searches = {{"new york", "40.639801"}, {"egll", "51.4706"}, {"Frank", "50.033333"}, {"LG", "51.148102"}};
        for (String[] search : searches) {
            activity.onQueryTextSubmit(search[0]);
            assertEquals(search[0], Double.parseDouble(search[1]), map(activity).getCameraPosition().target.latitude, 1e-9);
        }
    }

    @Test
    public void aFixNearAnAirportCentresTheMapAndSuggestsItsBestAccessPointOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Location and notification permissions are granted before the screen starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        MapsActivity activity = startMap();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.62);
        fix.setLongitude(-122.38);
        fix.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The same fix is reported twice; a single notification afterwards shows that the
        // suggestion is made only once.
        shadowOf(locations).simulateLocation(fix);
        shadowOf(locations).simulateLocation(fix);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        String text = shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString();
        // The suggestion names the United Club entry and its password, and the camera follows the
        // fix.
        assertTrue(text, text.contains("'United Club'") && text.contains("'skyhigh2024'"));
        assertEquals(37.62, map(activity).getCameraPosition().target.latitude, 1e-9);
        assertTrue(map(activity).isMyLocationEnabled());
    }

    @Test
    public void locationIsAskedOnceWithNotificationsAndEachAllowedProviderIsFollowedUntilTheMapCloses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are enabled, so only the granted permissions decide which providers are
        // followed.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class).setup();
        awaitCommand();
        MapsActivity activity = controller.get();
        // With nothing granted, the first start asks for both location permissions and for
        // notifications in a single request, and it asks no second time.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        String[] asked = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS};
        assertArrayEquals(asked, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // the user allows approximate location only
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The results mark coarse location as granted and the other two as denied, matching the
        // grant above. Only the network provider is then followed.
        activity.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        assertTrue(shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        // Destroying the screen removes every location listener.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        // A second start, with coarse location already allowed, follows the network provider again
        // with one listener.
        startMap();
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        assertTrue(shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }
}
