/*
 * Posts a request map as JSON to Config.TG_URL and returns the reply as nested maps and lists
 * built by Config.Utils.jsonToMap. Any exception and any status other than 200 give an empty map
 * instead of an error, and an opened connection is disconnected in finally. For GetAll, the three
 * record lists arrive as Base64 text of zlib-compressed JSON. They are inflated through
 * inflateAll, parsed back into arrays, and the whole reply is converted again.
 */
package com.peldenex.wifox.wifox;

import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpConnection {
    // Sends a JSON POST request and returns the parsed response as a map,
    // or an empty map when nothing usable was received.

    private static final int CONNECTION_TIMEOUT = 60000;

    public static Map<String,Object> sendRecvRequest(Map<String,Object> reqMap) throws JSONException, IOException {
        HttpURLConnection connection = null;
        Map<String,Object> retMap = null;

        try {
            Gson gsonInst = new GsonBuilder().disableHtmlEscaping().create();
            URL urlConn = new URL(Config.TG_URL);

            connection = (HttpURLConnection)urlConn.openConnection();

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setReadTimeout(CONNECTION_TIMEOUT);
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            if (reqMap != null) {
                OutputStream os = connection.getOutputStream();
                os.write(gsonInst.toJson(reqMap).getBytes("UTF-8"));
                os.close();
                // Debug only
                Log.v("HTTPSend", gsonInst.toJson(reqMap));
            }
            // Only a 200 reply is read; any other status leaves retMap null, and finally turns it
            // into an empty map.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                StringBuffer fileContent = new StringBuffer();
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String str;
                while ((str = br.readLine()) != null) fileContent.append(str);
                br.close();
                // The reply must be a single JSON object; readLine drops line breaks, which JSON
                // allows between tokens.
                JSONObject retObj = new JSONObject(fileContent.toString());
                retMap = Config.Utils.jsonToMap(retObj);

                // Special cases, the response is compressed
                if ("GetAll".equals(reqMap.get("command")) && retMap.get("ap_moderated") != null) {
                    // Decompress everything for caches
                    byte[] apCompressed = Base64.decode(retMap.get("airports").toString(), Base64.DEFAULT);
                    byte[] apModerated = Base64.decode(retMap.get("ap_moderated").toString(), Base64.DEFAULT);
                    byte[] apUnapproved = Base64.decode(retMap.get("ap_unapproved").toString(), Base64.DEFAULT);

                    // Each field is inflated into its own buffer
                    Inflater aps_instance = new Inflater();
                    aps_instance.setInput(apCompressed, 0, apCompressed.length);
                    // Buffers start at Config.AIRPORTS_DATA_MAX or AP_DATA_MAX and grow as needed;
                    // end() frees each Inflater's native memory.
                    byte[] apOutput = inflateAll(aps_instance, new byte[Config.AIRPORTS_DATA_MAX]);
                    aps_instance.end();

                    Inflater apmod_instance = new Inflater();
                    apmod_instance.setInput(apModerated, 0, apModerated.length);
                    byte[] apModOutput = inflateAll(apmod_instance, new byte[Config.AP_DATA_MAX]);
                    apmod_instance.end();

                    Inflater apunm_instance = new Inflater();
                    apunm_instance.setInput(apUnapproved, 0, apUnapproved.length);
                    byte[] apUnmOutput = inflateAll(apunm_instance, new byte[Config.AP_DATA_MAX]);
                    apunm_instance.end();

                    // Put returned data back into returned JSON
                    retObj.remove("airports");
                    // The inflated bytes are UTF-8 JSON array text; putting real arrays back lets
                    // the second jsonToMap turn each record into a map.
                    retObj.put("airports", new JSONArray(new String(apOutput, "UTF-8")));
                    retObj.remove("ap_moderated");
                    retObj.put("ap_moderated", new JSONArray(new String(apModOutput, "UTF-8")));
                    retObj.remove("ap_unapproved");
                    retObj.put("ap_unapproved", new JSONArray(new String(apUnmOutput, "UTF-8")));

                    // And transform a second time, only for GetAll now
                    retMap = Config.Utils.jsonToMap(retObj);
                }
            }
        }
        catch (Exception e) {
            // Timeouts, network errors, malformed JSON and DataFormatException from inflating all
            // end here and produce an empty map.
            Log.v("HTTPConn", "Exception: " + e);
            retMap = null;
        }
        finally {
            // Also runs without an exception, when the status was not 200.
            if (retMap == null) retMap = Config.Utils.jsonToMap(new JSONObject());
            if (connection != null) connection.disconnect();
        }
        return retMap;
    }

    /** All that the inflater gives, in output or, once that fills up, in copies twice its size. */
    private static byte[] inflateAll(Inflater inflater, byte[] output) throws DataFormatException {
        int length = 0;
        while (!inflater.finished()) {
            // Doubles a full buffer: a 4194304-byte start grows to 8388608, then 16777216.
            if (length == output.length) output = Arrays.copyOf(output, length * 2);
            int n = inflater.inflate(output, length, output.length - length);
            // A zero return with input used up, or with a dictionary needed, ends the loop, so a
            // truncated stream returns what was inflated instead of looping forever.
            if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
            length += n;
        }
        // Trims the result to the bytes actually written.
        return Arrays.copyOf(output, length);
    }
}
