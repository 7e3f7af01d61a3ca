/*
 * Sends a user's uuid and status to a server as a JSON POST through Volley and passes the result
 * to an UpdateUserCallback. The constructor stores the values and creates a request queue.
 * sendPostRequest builds the body, queues it to the URL in system property "wifox.user_server" or
 * to the fallback, and returns at once. One of the two callback methods is called later: with the
 * reply's integer "response" on success, or with an error text.
 */
package com.peldenex.wifox.wifox.updateUser;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUser {
    private static final String TAG = "UpdateUser";
    private RequestQueue requestQueue;
    private Context context;
    private String uuid;
    private String status;
    private UpdateUserCallback callback;

    public UpdateUser(Context context, String uuid, String status, UpdateUserCallback callback) {
        this.context = context;
        this.requestQueue = Volley.newRequestQueue(context);
        this.uuid = uuid;
        this.status = status;
        this.callback = callback;
    }

    public void sendPostRequest() throws JSONException {
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("command", "UpdateUser");
        // status must not be null, since equals is called on it. With org.json, putting null
        // removes the key, so a "non_premium" body carries only the command.
        if (status.equals("non_premium")) {
            jsonParams.put("uuid", null);
            jsonParams.put("status", null);
        } else {
            jsonParams.put("uuid", this.uuid);
            jsonParams.put("status", this.status);
        }

        final JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, System.getProperty("wifox.user_server", "https://api.example/app/actions.php"), jsonParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The integer goes to the caller unchanged, and this class gives it no
                            // meaning. A reply without an integer "response" field is reported
                            // through onUpdateUserError instead.
                            int number = response.getInt("response");
                            callback.onUpdateUserResponse(number);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onUpdateUserError("Response parsing error: " + e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A transport or HTTP failure gets the prefix "Request error:", so the caller can
                // tell it apart from a parsing failure.
                callback.onUpdateUserError("Request error: " + error.getMessage());
            }
        });

        requestQueue.add(jsObjRequest);
    }
}
