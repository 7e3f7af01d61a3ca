/*
 * Holds the app's shared static state (the record lists, the entry-form cache and the rating and
 * password counters) plus the Utils helpers that keep it in two private JSON files, reconcile the
 * lists, sign server requests and look records up. saveDB runs prepareAPs before writing, and
 * prepareAPs swaps in empty lists when db_ver is 0. Gson writes both files and org.json reads them
 * back through jsonToMap, so lists return as ArrayLists of HashMaps, and values stored as strings
 * are parsed again. context must be set before any load or save. sortAll orders airports before
 * the lists that sort by airport position.
 */
package com.peldenex.wifox.wifox;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Config {
    // Database
    private static final String DB_FILENAME = "wifox_db.dat";
    private static final String SEC_FILENAME = "wifox_sec.dat";
    /**
     * Android context whose private file storage the four load and save methods use; it must be
     * assigned before any of them runs, or they throw NullPointerException.
     */
    static Context context;

    /**
     * Each list holds one map per record, keyed by field name; after loadDB they are the
     * ArrayLists built by toList, which is why the casts there succeed.
     */
    static ArrayList<Map<String, Object>> airports;
    static ArrayList<Map<String, Object>> ap_moderated;
    /**
     * Zero means no database has been loaded, and prepareAPs then replaces every list with an
     * empty one; saveDB writes it as a string and loadDB parses it back.
     */
    static int db_ver;

    // Selection Cache
    static int cache_selection = -1;
    /**
     * cache_selection names the list being edited (apIfPresentIndex compares it with
     * TableActivity.SEL_MODERATED) and cache_action_id the position in that list; -1 means nothing
     * is selected, as resetCache restores.
     */
    static int cache_action_id = -1;
    static int cache_airport_idx = -1;

    static boolean cache_free_wifi;
    static String cache_lounge = "";
    static String cache_ssid = "";
    static String cache_password = "";
    static String cache_details = "";
    static String cache_tlimit = "";
    static String cache_rating = "0";

    // Retry limits, timers and counters
    static final int RATE_MAX_RATINGS = 5;
    static final int RATE_MAX_EXPIRATION = 60 * 60 * 24; // 24 hours
    static final int ADDLOC_EXPIRATION = 60 * 2; // 2 minutes
    static final int PWD_RETRIES_MAX = 3;
    static final int PWDRETR_LOCKOUT = 60 * 60 * 24 * 5; // 5 days
    /**
     * savePermissions writes only rate_timer, rate_retries, addloc_timer and pass_timer, so
     * pass_retries lives only in memory and starts at zero on each load.
     */
    static int rate_retries;
    static int rate_timer;
    static int addloc_timer;
    static int pass_retries;
    static int pass_timer;

    /**
     * ap_chkpass is rebuilt by prepareAPs from unapproved entries that repeat a moderated place,
     * and those entries are taken out of ap_unapproved.
     */
    static ArrayList<Map<String, Object>> ap_unapproved;
    static ArrayList<Map<String, Object>> ap_chkpass;
    static String adm_password = "";

    // Memory sizes
    static final int AIRPORTS_DATA_MAX = 4194304;
    static final int AP_DATA_MAX = 2097152;

    // URL-s
    // The system property wifox.server points it at another server, such as one on this machine
    public static final String TG_URL = System.getProperty("wifox.server", "https://maker-site.example/wifox/actions.php");
    public static final String TERMS_URL = "https://maker-site.example/wifox-terms-use/";
    public static final String PRIVACY_URL = "https://maker-site.example/wifox-privacy-policy/";
    public static final String FB_LIKE_URL = "https://www.facebook.com/example.travel";
    public static final String FOLLOW_TW_URL = "https://twitter.com/example_user";
    public static final String YT_FOLLOW_URL = "https://www.youtube.com/c/ExampleChannel?sub_confirmation=1";
    public static final String RATE_URL = "https://play.google.com/store/apps/details?id=com.example.wifox.wifox";
    public static final String OTHER_APPS_URL_GRASSFOX = "https://play.google.com/store/apps/details?id=com.example.grassfox.grassfox";
    public static final String OTHER_APPS_URL_FAUCETSAFE = "https://play.google.com/store/apps/details?id=com.example.faucetsafe.faucetsafe";
    public static final String OTHER_APPS_URL_TIPFOX = "https://play.google.com/store/apps/details?id=com.example.tipfox.tipfox";
    public static final String OTHER_APPS_URL_DRONEMATE = "https://play.google.com/store/apps/details?id=com.example.dronemate.dronemate";
    public static final String FEEDBACK_URL = "https://maker-site.example/wifox-feedback/";
    public static final String REPORT_BUG_URL = "https://maker-site.example/wifox-report-bug/";
    public static final String UNLOCK_URL = "https://maker-site.example/2014/05/22/unlock-unlimited-wifi-airports-time-restrictions/";
    public static final String ABOUT_URL = "https://maker-site.example/about-wifox/";
    public static final String FAQ_URL = "https://maker-site.example/wifox-faq/";
    public static final String TRAVEL_STORE_URL = "https://maker-site.example/shop/";

    // Thresholds
    static final int THRESHOLD_YELLOW = -30;
    static final int THRESHOLD_LIGHTGREY = -15;
    static final int THRESHOLD_BLUEGREY = 0;
    static final int THRESHOLD_LG_MONTHS = 6;

    // Version update markers
    static final String VERSION_UPDATE_1 = "A";

    // Our authentication variables
    static final String EXP_PHRASE = "EXP_PHRASE_PLACEHOLDER";

    // User roles
    static int role;
    static final int ROLE_USER = 0;
    static final int ROLE_ADMIN = 1;

    static class Utils {
        /**
         * Overwrites the database file with one compact JSON object holding db_ver as a string and
         * the four lists as they stand after prepareAPs.
         */
        static void saveDB() throws IOException {
            // Prepare cache Airports with moderations
            prepareAPs();

            // Put all in the map
            Map<String, Object> writeDB = new HashMap<>();
            writeDB.put("db_ver", String.valueOf(db_ver));
            writeDB.put("airports", airports);
            writeDB.put("ap_moderated", ap_moderated);
            writeDB.put("ap_unapproved", ap_unapproved);
            writeDB.put("ap_chkpass", ap_chkpass);

            // Convert to JSON and write
            Gson gson = new Gson();
            // MODE_PRIVATE truncates any earlier file, so each save holds only this snapshot.
            FileOutputStream fos = context.openFileOutput(DB_FILENAME, Context.MODE_PRIVATE);
            String jsonStr = gson.toJson(writeDB);
            fos.write(jsonStr.getBytes("UTF-8"));
            fos.close();
        }

        static void loadDB() throws IOException, JSONException {
            FileInputStream fis;

            // Try open DB file
            try {
                // A missing file is not an error: the method returns and leaves db_ver and the
                // lists as they were, for example 0 and null on a first launch.
                fis = context.openFileInput(DB_FILENAME);
            }
            catch (FileNotFoundException e) {
                Log.v("LOCAL_DB", "Database file not found");
                return;
            }
            // Read file contents
            StringBuffer fileContent = new StringBuffer();
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            String str;
            while ((str = br.readLine()) != null) fileContent.append(str);
            br.close(); fis.close();
            // Convert JSON data into maps
            Map<String, Object> loadDB = jsonToMap(new JSONObject(fileContent.toString()));
            // Transform data to usable form
            db_ver = Integer.parseInt((String)loadDB.get("db_ver"));
            airports = (ArrayList<Map<String, Object>>)loadDB.get("airports");
            Log.e("AirportsData", airports.toString());
            ap_moderated = (ArrayList<Map<String, Object>>)loadDB.get("ap_moderated");
            ap_unapproved = (ArrayList<Map<String, Object>>)loadDB.get("ap_unapproved");
            ap_chkpass = (ArrayList<Map<String, Object>>)loadDB.get("ap_chkpass");
        }

        /**
         * Each counter is stored as a string so loadPermissions can cast and parse it the same
         * way; the file is replaced on every call.
         */
        static void savePermissions() throws IOException {
            // Put all in the map
            Map<String, Object> writeSec = new HashMap<>();
            writeSec.put("rate_timer", String.valueOf(rate_timer));
            writeSec.put("rate_retries", String.valueOf(rate_retries));
            writeSec.put("addloc_timer", String.valueOf(addloc_timer));
            writeSec.put("pass_timer", String.valueOf(pass_timer));

            // Convert to JSON and write
            Gson gson = new Gson();
            FileOutputStream fos = context.openFileOutput(SEC_FILENAME, Context.MODE_PRIVATE);
            String jsonStr = gson.toJson(writeSec);
            fos.write(jsonStr.getBytes("UTF-8"));
            fos.close();
        }

        static void loadPermissions() throws IOException, JSONException {
            FileInputStream fis;

            // Try open permissions file
            try {
                fis = context.openFileInput(SEC_FILENAME);
            }
            catch (FileNotFoundException e) {
                // As in loadDB, a missing file leaves the counters at their current values.
                Log.v("LOCAL_DB", "Permissions file not found");
                return;
            }
            // Read file contents
            StringBuffer fileContent = new StringBuffer();
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            String str;
            while ((str = br.readLine()) != null) fileContent.append(str);
            br.close(); fis.close();
            // Convert JSON data into maps
            Map<String, Object> loadSec = jsonToMap(new JSONObject(fileContent.toString()));

            // All four keys must be present, since parseInt throws on null.
            rate_timer = Integer.parseInt((String)loadSec.get("rate_timer"));
            rate_retries = Integer.parseInt((String)loadSec.get("rate_retries"));
            addloc_timer = Integer.parseInt((String)loadSec.get("addloc_timer"));
            pass_timer = Integer.parseInt((String)loadSec.get("pass_timer"));
        }

        /**
         * A match needs the same numeric airport_id plus either a non-empty equal lounge or a
         * non-empty equal ssid; && binds tighter than ||, so these are two alternatives under the
         * shared id test, and strings compare case-sensitively. Example: unapproved {airport_id 7,
         * ssid "X"} against moderated {airport_id 7, ssid "X"} moves to ap_chkpass.
         */
        static void prepareAPs() {
            if (db_ver == 0) {
                // Our DB is not initialized
                airports = new ArrayList<>();
                ap_moderated = new ArrayList<>();
                ap_unapproved = new ArrayList<>();
                ap_chkpass = new ArrayList<>();
                return;
            }

            // A fresh list on every call, so entries found on earlier calls are not kept twice.
            ap_chkpass = null;
            ap_chkpass = new ArrayList<>();

            // i tracks the loop position, so ap_unapproved.get(i) is anUnapworig itself; the break
            // adds it only once even when several moderated entries match it.
            int i = 0;
            for (Map<String, Object> anUnapworig : ap_unapproved) {
                for (Map<String, Object> anModworig : ap_moderated) {
                    if (Integer.parseInt(anModworig.get("airport_id").toString()) == Integer.parseInt(anUnapworig.get("airport_id").toString())
                            && (
                                    anModworig.get("lounge").toString().length() > 0 &&
                                    anModworig.get("lounge").toString().equals(anUnapworig.get("lounge").toString()) ||
                                    anModworig.get("ssid").toString().length() > 0 &&
                                    anModworig.get("ssid").toString().equals(anUnapworig.get("ssid").toString()))) {
                        ap_chkpass.add(ap_unapproved.get(i));
                        break;
                    }
                }
                i++;
            }
            // For each moved entry the first matching unapproved entry is removed; the break right
            // after remove ends the inner loop before its iterator runs again, which would throw
            // ConcurrentModificationException.
            for (Map<String, Object> anChk : ap_chkpass) {
                i = 0;
                for (Map<String, Object> anUnapothers : ap_unapproved) {
                    if (Integer.parseInt(anUnapothers.get("airport_id").toString()) == Integer.parseInt(anChk.get("airport_id").toString()) &&
                            (
                                    anUnapothers.get("lounge").toString().length() > 0 &&
                                            anUnapothers.get("lounge").toString().equals(anChk.get("lounge").toString()) ||
                                            anUnapothers.get("ssid").toString().length() > 0 &&
                                                    anUnapothers.get("ssid").toString().equals(anChk.get("ssid").toString()))) {
                        ap_unapproved.remove(i);
                        break;
                    }
                    i++;
                }
            }
        }

        /**
         * Modifies the given map: adds a random lookup, then an HMAC-SHA256 sig over all entries
         * in key order, each key followed by its value's toString. lookup goes in before signing
         * so it is covered; sig goes in after so it is not part of its own input. Every value must
         * be non-null.
         */
        static void signRequest(Map<String, Object> request, String secretKey) throws Exception {
            // Use random lookup to vary signatures and prevent replays
            Random rand = new SecureRandom();
            // nextInt(25) + 8 gives 8 to 32 random chars; trim removes the trailing line break
            // that Base64.DEFAULT adds.
            request.put("lookup", Base64.encodeToString(randomByteString(rand.nextInt(25) + 8), Base64.DEFAULT).trim());
            // Sort request
            Map<String, Object> sortedMap = new TreeMap<>(request);
            StringBuffer signature = new StringBuffer();
            for (String key : sortedMap.keySet()) {
                signature.append(key); signature.append(sortedMap.get(key).toString());
            }
            String sign = encode(secretKey, signature.toString());
            request.put("sig", sign);
        }

        private static String encode(String key, String data) throws Exception {
            Mac hmac_sha256;
            hmac_sha256 = Mac.getInstance("HmacSHA256");

            // Pad the key with zeros up to 40 characters
            StringBuffer keypad = new StringBuffer(40).append(key).append("0000000000000000000000000000000000000000", key.length(), 40);
            SecretKeySpec sk = new SecretKeySpec(keypad.toString().getBytes("UTF-8"), hmac_sha256.getAlgorithm());
            hmac_sha256.init(sk);
            byte[] inbuff = hmac_sha256.doFinal(data.getBytes("UTF-8"));

            return Base64.encodeToString(inbuff, Base64.DEFAULT).trim();
        }

        /**
         * airports must be sorted first, because the other three comparators order entries by
         * their airport's position from airportIndexByID; null or empty lists are skipped.
         */
        static void sortAll() {
            // Sort all the data
            if (airports != null && airports.size() > 0) {
                Collections.sort(airports, new Comparator<Map<String, Object>>() {
                    @Override
                    public int compare(Map<String, Object> s1, Map<String, Object> s2) {
                        // String.compareTo is case-sensitive, so "Zurich" sorts before
                        // "amsterdam".
                        return s1.get("name").toString().compareTo(s2.get("name").toString());
                    }
                });
            }
            if (ap_moderated != null && ap_moderated.size() > 0) {
                Collections.sort(ap_moderated, new Comparator<Map<String, Object>>() {
                    @Override
                    public int compare(Map<String, Object> s1, Map<String, Object> s2) {
                        // Example: if airport id 12 sits at index 0 and id 5 at index 3, entries
                        // for 12 come first; each comparison scans airports twice, so the cost
                        // grows with both list sizes.
                        return airportIndexByID(s1.get("airport_id").toString()) - airportIndexByID(s2.get("airport_id").toString());
                    }
                });
            }
            if (ap_unapproved != null && ap_unapproved.size() > 0) {
                Collections.sort(ap_unapproved, new Comparator<Map<String, Object>>() {
                    @Override
                    public int compare(Map<String, Object> s1, Map<String, Object> s2) {
                        return airportIndexByID(s1.get("airport_id").toString()) - airportIndexByID(s2.get("airport_id").toString());
                    }
                });
            }
            if (ap_chkpass != null && ap_chkpass.size() > 0) {
                Collections.sort(ap_chkpass, new Comparator<Map<String, Object>>() {
                    @Override
                    public int compare(Map<String, Object> s1, Map<String, Object> s2) {
                        return airportIndexByID(s1.get("airport_id").toString()) - airportIndexByID(s2.get("airport_id").toString());
                    }
                });
            }
        }

        /**
         * Returns the index in ap_moderated of the first entry with the same airport and a
         * non-empty lounge or ssid that matches ignoring case. When check_password is set, the
         * password must also match ignoring case. Returns -1 when nothing matches. While a
         * moderated entry is being edited (cache_selection 0), that entry itself is skipped.
         */
        static int apIfPresentIndex(Map<String, Object> airport, boolean check_password) {
            int i = 0;
            for (Map<String, Object> checkAp : ap_moderated) {
                if ((cache_selection != TableActivity.SEL_MODERATED || i != cache_action_id) && Integer.parseInt(airport.get("airport_id").toString()) == Integer.parseInt(checkAp.get("airport_id").toString())
                        && (
                        airport.get("lounge").toString().length() > 0 &&
                                airport.get("lounge").toString().toLowerCase().equals(checkAp.get("lounge").toString().toLowerCase()) ||
                                airport.get("ssid").toString().length() > 0 &&
                                airport.get("ssid").toString().toLowerCase().equals(checkAp.get("ssid").toString().toLowerCase()))) {
                    if (!check_password ||
                            airport.get("password").toString()
                                    .toLowerCase().equals(checkAp.get("password").toString().toLowerCase()))
                        return i;
                }
                i++;
            }
            return -1;
        }

        /**
         * Puts back the same defaults the cache fields are declared with.
         */
        static void resetCache() {
            cache_selection = -1; cache_action_id = -1; cache_airport_idx = -1; cache_free_wifi = false;
            cache_lounge = ""; cache_ssid = ""; cache_password = ""; cache_details = "";
            cache_tlimit = ""; cache_rating = "0";
        }

        /**
         * Whole 30-day months from a GMT yyyy-MM-dd HH:mm:ss time to now, truncated: 95 days gives
         * 95*86400/2592000 = 3. A parse error or null input is printed and yields 0, as does a
         * time under 30 days in the future.
         */
        static int ratingMonthsCorrection(String rateDate) {
            try {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                // GMT so the stored time is not read in the device's own zone.
                formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                int curDateSecs = (int)(System.currentTimeMillis() / 1000);
                int rateDateSecs = (int)(formatter.parse(rateDate).getTime() / 1000);
                return (curDateSecs - rateDateSecs) / (60 * 60 * 24 * 30);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }

        /**
         * Prefers IATA_FAA, then ICAO, then "-" when both are empty; both keys must be present,
         * since toString on a missing value throws.
         */
        static String airportCode(Map<String, Object> airport) {
            if (airport.get("IATA_FAA").toString().length() > 0) return airport.get("IATA_FAA").toString();
            if (airport.get("ICAO").toString().length() > 0) return airport.get("ICAO").toString();
            return "-";
        }

        /**
         * Compares numbers, not text, so "07" matches id 7; a non-numeric airportID makes parseInt
         * throw.
         */
        static int airportIndexByID(String airportID) {
            // Return index of airport by airport_id
            int i = -1;
            for (Map<String, Object> anAirport : airports) {
                i++;
                if (Integer.parseInt(airportID) == Integer.parseInt(anAirport.get("id").toString())) break;
            }
            return i;
        }

        /**
         * Same numeric scan as airportIndexByID, over any list whose records carry an "id" field.
         */
        static int apIndexByID(ArrayList<Map<String, Object>> apList, String apID) {
            int i = -1;
            for (Map<String, Object> anAirport : apList) {
                i++;
                if (Integer.parseInt(apID) == Integer.parseInt(anAirport.get("id").toString())) break;
            }
            return i;
        }

        /**
         * Random chars between 0 and 65534 are encoded with the platform charset, so the returned
         * array is usually longer than strLen.
         */
        static byte[] randomByteString(int strLen) {
            Random rand = new SecureRandom();
            StringBuilder strBld = new StringBuilder();

            for (int i = 0; i < strLen; i++) strBld.append((char)rand.nextInt(65535));
            return strBld.toString().getBytes();
        }

        /**
         * JSONObject.NULL gives an empty HashMap; any other object is converted in depth by toMap
         * and toList.
         */
        static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
            Map<String, Object> retMap = new HashMap<>();

            if(json != JSONObject.NULL) retMap = Utils.toMap(json);
            return retMap;
        }

        /**
         * Nested objects become HashMaps and arrays become ArrayLists at any depth; other values,
         * including JSONObject.NULL, stay as org.json returns them.
         */
        private static Map<String, Object> toMap(JSONObject object) throws JSONException {
            Map<String, Object> map = new HashMap<>();

            Iterator keysItr = object.keys();
            while(keysItr.hasNext()) {
                String key = (String) keysItr.next();
                Object value = object.get(key);

                if(value instanceof JSONArray) {
                    value = toList((JSONArray) value);
                }

                else if(value instanceof JSONObject) {
                    value = toMap((JSONObject) value);
                }
                map.put(key, value);
            }
            return map;
        }

        /**
         * Keeps element order and converts nested containers through toMap and toList in the same
         * way.
         */
        private static List<Object> toList(JSONArray array) throws JSONException {
            List<Object> list = new ArrayList<>();
            for(int i = 0; i < array.length(); i++) {
                Object value = array.get(i);
                if(value instanceof JSONArray) {
                    value = toList((JSONArray) value);
                }

                else if(value instanceof JSONObject) {
                    value = toMap((JSONObject) value);
                }
                list.add(value);
            }
            return list;
        }
    }
}
