/*
 * Tests the Config.Utils helpers, AirportUtils and HttpConnection against seed entries. Most tests
 * call startMap so that Config's static lists (airports, ap_moderated, ap_unapproved, ap_chkpass)
 * hold that seed, then change those statics and assert on them. Effects on the server side are
 * read back through serverEntry, and awaitCommand waits for an asynchronous command to finish. One
 * test stops the shared server and answers from its own server on the same port.
 */
package com.peldenex.wifox.wifox;

import com.google.android.gms.maps.model.LatLng;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules that the jobs rest on, with the seed data fetched as the app fetches it. */
public class RulesTest extends AppTestBase {

    /**
     * Builds a request-shaped map with the four keys that apIfPresentIndex matches on; callers add
     * command, details or other keys themselves.
     */
    private static Map<String, Object> ap(String airportId, String lounge, String ssid, String password) {
        Map<String, Object> ap = new HashMap<>();
        ap.put("airport_id", airportId);
        ap.put("lounge", lounge);
        ap.put("ssid", ssid);
        ap.put("password", password);
        return ap;
    }

    /**
     * Keeps only the "response" string of the answer; the Auth test reads "0" as accepted and "1"
     * as refused.
     */
    private static String response(Map<String, Object> request) throws Exception {
        return (String) HttpConnection.sendRecvRequest(request).get("response");
    }

    @Test
    public void preparedListsSeparatePasswordChecksAndStartEmptyWithNoData() throws Exception {
        startMap();
        // startMap's seed puts entry 7, a password check, in ap_chkpass, leaving entry 6 alone in
        // ap_unapproved.
        assertEquals(1, Config.ap_chkpass.size());
        assertEquals("7", Config.ap_chkpass.get(0).get("id"));
        assertEquals(1, Config.ap_unapproved.size());
        assertEquals("6", Config.ap_unapproved.get(0).get("id"));

        // With db_ver reset to 0, prepareAPs is expected to empty every prepared list, so a zero
        // version counts as no data.
        Config.db_ver = 0;
        Config.Utils.prepareAPs();
        assertTrue(Config.airports.isEmpty() && Config.ap_moderated.isEmpty() && Config.ap_unapproved.isEmpty() && Config.ap_chkpass.isEmpty());
    }

    @Test
    public void lookupsByEntryAndAirport() throws Exception {
        startMap();
        int unitedClub = index(Config.ap_moderated, "1");
        // With the flag true, lounge and password are both compared ignoring case: "united
        // club"/"SKYHIGH2024" finds the entry, but the same lounge with "other" gives -1.
        assertEquals(unitedClub, Config.Utils.apIfPresentIndex(ap("1", "united club", "", "SKYHIGH2024"), true));
        assertEquals(-1, Config.Utils.apIfPresentIndex(ap("1", "United Club", "", "other"), true));
        // With the flag false, a matching SSID alone is enough, whatever the password and even
        // with an empty lounge.
        assertEquals(unitedClub, Config.Utils.apIfPresentIndex(ap("1", "", "UNITEDCLUB", "other"), false));
        // Matching lounge, SSID and password still give -1 when the airport id differs.
        assertEquals(-1, Config.Utils.apIfPresentIndex(ap("2", "United Club", "UnitedClub", "skyhigh2024"), false));
        assertEquals(-1, Config.Utils.apIfPresentIndex(ap("1", "", "", ""), false));
        // A moderator editing a moderated entry skips only that entry itself
        Config.cache_selection = 0;
        // With cache_selection 0, the entry at cache_action_id is skipped, so it no longer matches
        // itself; pointing it at entry 2 makes entry 1 match again.
        Config.cache_action_id = unitedClub;
        assertEquals(-1, Config.Utils.apIfPresentIndex(ap("1", "United Club", "", "skyhigh2024"), true));
        Config.cache_action_id = index(Config.ap_moderated, "2");
        assertEquals(unitedClub, Config.Utils.apIfPresentIndex(ap("1", "United Club", "", "skyhigh2024"), true));

        // Airport id "99" is the last airport in the seed list.
        assertEquals(Config.airports.size() - 1, Config.Utils.airportIndexByID("99"));
        assertEquals("LHR", Config.Utils.airportCode(Config.airports.get(Config.Utils.airportIndexByID("4"))));
    }

    @Test
    public void ratingsLoseOnePointPerThirtyDays() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        // 75 days is two whole 30-day periods (75 / 30 = 2), so the correction is 2; the current
        // time gives 0, and text that cannot be parsed also gives 0.
        assertEquals(2, Config.Utils.ratingMonthsCorrection(format.format(new Date(System.currentTimeMillis() - 75L * 24 * 3600 * 1000))));
        assertEquals(0, Config.Utils.ratingMonthsCorrection(format.format(new Date())));
        assertEquals(0, Config.Utils.ratingMonthsCorrection("not a date"));
    }

    @Test
    public void theServerAcceptsOnlyRequestsSignedWithTheModeratorPassword() throws Exception {
        Map<String, Object> auth = new HashMap<>();
        auth.put("command", "Auth");
        auth.put("code", "x");
        // Signs the request with the moderator password.
        Config.Utils.signRequest(auth, MODERATOR_PASSWORD);
        assertEquals("0", response(auth));
        // Changing the code after signing, without signing again, is refused, so the signature
        // covers the code field.
        auth.put("code", "y");
        assertEquals("1", response(auth));
        Config.Utils.signRequest(auth, "wrong");
        assertEquals("1", response(auth));
    }

    @Test
    public void theDatabaseAndTheCountersSurviveARestart() throws Exception {
        startMap();
        // Copies the list because Config.ap_moderated is set to null below.
        List<Map<String, Object>> moderated = new ArrayList<>(Config.ap_moderated);
        int dbVer = Config.db_ver;
        Config.rate_timer = 1000;
        Config.rate_retries = 4;
        Config.addloc_timer = 2000;
        Config.pass_timer = 3000;
        Config.pass_retries = 2;
        Config.Utils.savePermissions();

        Config.db_ver = 0;
        // The null makes the equality check at the end show that loadDB rebuilt the list.
        Config.ap_moderated = null;
        Config.rate_timer = Config.rate_retries = Config.addloc_timer = Config.pass_timer = Config.pass_retries = 0;
        Config.Utils.loadDB();
        Config.Utils.loadPermissions();
        assertEquals(dbVer, Config.db_ver);
        assertEquals(moderated, Config.ap_moderated);
        // loadDB also fills ap_chkpass again.
        assertEquals(1, Config.ap_chkpass.size());
        assertEquals(1000, Config.rate_timer);
        assertEquals(4, Config.rate_retries);
        assertEquals(2000, Config.addloc_timer);
        assertEquals(3000, Config.pass_timer);
        // pass_retries is expected to load as 0, not the 2 set before saving.
        assertEquals(0, Config.pass_retries);
    }

    @Test
    public void theBestRatedAccessPointWithinRange() throws Exception {
        startMap();
        AirportUtils utils = new AirportUtils();
        // A point near the first airport within a range of 5000 gives entry 1; a point 0.06
        // degrees further north is out of range and gives null, and so does a null airport list.
        assertEquals("1", utils.getAirportsInRange(Config.airports, new LatLng(37.64, -122.40), 5000).get("id"));
        assertNull(utils.getAirportsInRange(Config.airports, new LatLng(37.70, -122.40), 5000));
        assertNull(utils.getAirportsInRange(null, new LatLng(37.64, -122.40), 5000));
        assertEquals("3", utils.getAirportsInRange(Config.airports, new LatLng(51.3, -0.3), 30000).get("id"));
    }

    @Test
    public void aFailedOrBrokenAnswerGivesAnEmptyMap() throws Exception {
        assertTrue(HttpConnection.sendRecvRequest(null).isEmpty());
        // The field is nulled as well as stopped, so the broken server can bind the port taken
        // from Config.TG_URL.
        server.stop();
        server = null;
        HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), new URL(Config.TG_URL).getPort()), 0);
        // The first body is cut off mid-object and cannot be parsed; the second parses but carries
        // list fields that fail to inflate.
        String[] bodies = {"{\"response\": \"0\", ",
                "{\"response\": \"0\", \"db_ver\": \"9\", \"airports\": \"AAAA\", \"ap_moderated\": \"AAAA\", \"ap_unapproved\": \"AAAA\"}"};
        // A one-element array lets the handler lambda advance the counter; each request takes the
        // next body, so a third request would run past the array.
        int[] calls = {0};
        broken.createContext("/", exchange -> {
            byte[] body = bodies[calls[0]++].getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        broken.start();
        try {
            Map<String, Object> getAll = new HashMap<>();
            getAll.put("command", "GetAll");
            getAll.put("db_ver", "0");
            assertTrue(HttpConnection.sendRecvRequest(getAll).isEmpty());
            // lists that do not inflate
            assertTrue(HttpConnection.sendRecvRequest(getAll).isEmpty());
        } finally {
            broken.stop(0);
        }
    }

    @Test
    public void getAllInflatesListsLongerThanTheFirstBuffer() throws Exception {
        Map<String, Object> insert = ap("1", "Club", "Long", "");
        insert.put("command", "InsertEntry");
        // Details of exactly AP_DATA_MAX characters make the GetAll answer longer than the
        // client's first inflate buffer.
        insert.put("details", "x".repeat(Config.AP_DATA_MAX));
        assertEquals("0", response(insert));
        Map<String, Object> getAll = new HashMap<>();
        getAll.put("command", "GetAll");
        getAll.put("db_ver", "0");
        List<Map<String, Object>> unapproved = (List<Map<String, Object>>) HttpConnection.sendRecvRequest(getAll).get("ap_unapproved");
        // The new entry is read as the last unapproved one, and its details must arrive at full
        // length.
        assertEquals(Config.AP_DATA_MAX, unapproved.get(unapproved.size() - 1).get("details").toString().length());
    }

    @Test
    public void aCommandIsDroppedWhileAnotherRuns() throws Exception {
        MapsActivity activity = startMap();
        Config.db_ver = 0;
        // The first rateAP is sent while updateDB is still running, so this test expects it to be
        // dropped.
        Utils.updateDB(activity);
        Utils.rateAP(activity, "1", "1");
        awaitCommand();
        assertEquals("12", serverEntry("ap_moderated", "1").get("rating").getAsString());
        // The second rateAP, sent after awaitCommand, moves the rating by exactly one, from 12 to
        // 13.
        Utils.rateAP(activity, "1", "1");
        awaitCommand();
        assertEquals("13", serverEntry("ap_moderated", "1").get("rating").getAsString());
    }
}
