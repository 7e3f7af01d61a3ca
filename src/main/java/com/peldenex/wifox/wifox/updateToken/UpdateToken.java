/*
 * Sends a device's push token, paired with a uuid, to a server as a JSON POST through Volley and
 * shows a short toast with the outcome. The constructor builds a new request queue for each
 * instance. sendUpdateTokenRequest sends the body
 * {"command":"UpdateUserToken","uuid":…,"token":…}. It goes to the URL in system property
 * "wifox.user_server", or to the fallback address when that property is unset. The listeners run
 * on the main thread, where Volley delivers by default, so they can show toasts directly.
 */
package com.peldenex.wifox.wifox.updateToken;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateToken {
    private static final String TAG = "UpdateUser";
    private RequestQueue requestQueue;
    private Context context;
    private String uuid;
    private String token;

    public UpdateToken(Context context, String uuid, String token) {
        this.context = context;
        this.requestQueue = Volley.newRequestQueue(context);
        this.uuid = uuid;
        this.token = token;
    }

    public void sendUpdateTokenRequest() throws JSONException {
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("command", "UpdateUserToken");
        jsonParams.put("uuid", this.uuid);
        jsonParams.put("token", this.token);

        final JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, System.getProperty("wifox.user_server", "https://api.example/app/actions.php"), jsonParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The value is thrown away. The call only checks that the reply has an
                            // integer "response" field; if it is missing or not an integer, the
                            // catch block shows "false".
                            response.getInt("response");
                            Toast.makeText(context, "success", Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.d("Request error===>", String.valueOf(e));
                            Toast.makeText(context, "false", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // String.valueOf turns a null message into the text "null", so the log never gets
                // a null argument.
                Log.d("Request error===>", String.valueOf(error.getMessage()));
                Toast.makeText(context, "false", Toast.LENGTH_SHORT).show();
            }
        });

        requestQueue.add(jsObjRequest);
    }
}
