/*
 * Runs one server command at a time on a background AsyncTask: a full database refresh, moderator
 * login, inserting a new access point, rating one, or approving or deleting one. Each static entry
 * point returns early if currentCmd is set, stores its parameters in the static args or
 * delete_action, and starts ExecuteCommandTask with a command code. doInBackground builds a post
 * map whose "command" key names the request and sends it through HttpConnection.sendRecvRequest. A
 * "response" of "0" counts as success, which updates Config state, and the task also sets a
 * message for the user. onPostExecute dismisses the progress dialog, shows that message as a toast
 * and broadcasts GO_BACK locally.
 */
package com.peldenex.wifox.wifox;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class Utils {

    /**
     * Guard shared by every entry point: while it is non-null, new calls return without doing
     * anything. It is cleared at the end of doInBackground on the worker thread, so it is null
     * again before onPostExecute runs.
     */
    private static ExecuteCommandTask currentCmd = null;

    /**
     * Command codes passed as the task's single parameter and dispatched by the switch in
     * doInBackground; they only need to be distinct case constants.
     */
    private static final int CMD_UPDATE = 0;
    private static final int CMD_AUTH = 10;
    private static final int CMD_INSERT = 20;
    private static final int CMD_RATE = 30;
    private static final int CMD_MODERATE = 40;

    /**
     * Local broadcast actions. GO_BACK is sent after every command that has a Context.
     * RESET_ANNOTATIONS is sent after every update attempt, after a rate request that did not
     * throw, and after a successful delete.
     */
    static final String GO_BACK = "GO_BACK";
    static final String RESET_ANNOTATIONS = "RESET_ANNOTATIONS";

    /**
     * Handed from the entry points to the worker thread, so they must be set before execute() is
     * called. The layout depends on the command: seven entry fields for insert, id and rating for
     * rate, the password for auth, and null for update.
     */
    private static String[] args = null;
    /**
     * Set only by moderateAP; true sends "approved"=0 (delete) and false sends "approved"=1
     * (approve).
     */
    private static boolean delete_action = false;

    /**
     * Update takes no parameters, so args is cleared before the task is started.
     */
    static void updateDB(final Context c) {
        if (currentCmd != null) return;
        args = null;
        currentCmd = new ExecuteCommandTask(c);
        currentCmd.execute(CMD_UPDATE);
    }

    /**
     * Fills args in the fixed order that CMD_INSERT reads back. A missing key makes toString throw
     * NullPointerException here, before any task is created or currentCmd is set.
     */
    static void saveAP(final Context c, Map<String, Object> post_data) {
        if (currentCmd != null) return;
        args = new String[7];
        args[0] = post_data.get("airport_id").toString();
        args[1] = post_data.get("lounge").toString();
        args[2] = post_data.get("ssid").toString();
        args[3] = post_data.get("password").toString();
        args[4] = post_data.get("details").toString();
        args[5] = post_data.get("free_wifi").toString();
        args[6] = post_data.get("time_limit").toString();
        currentCmd = new ExecuteCommandTask(c);
        currentCmd.execute(CMD_INSERT);
    }

    /**
     * Both values are sent to the server as given, without conversion.
     */
    static void rateAP(final Context c, final String id, final String rating) {
        if (currentCmd != null) return;
        args = new String[2];
        args[0] = id;
        args[1] = rating;
        currentCmd = new ExecuteCommandTask(c);
        currentCmd.execute(CMD_RATE);
    }

    /**
     * Everything except the delete/approve choice comes from the Config.cache_* fields, so the
     * caller must fill those before calling this.
     */
    static void moderateAP(final Context c, final boolean delete) {
        if (currentCmd != null) return;
        delete_action = delete;
        currentCmd = new ExecuteCommandTask(c);
        currentCmd.execute(CMD_MODERATE);
    }

    /**
     * The password travels in args[0]; on a successful login it is copied to Config.adm_password
     * for later moderation requests.
     */
    static void authUser(final Context c, final String password) {
        if (currentCmd != null) return;
        args = new String[1];
        args[0] = password;
        currentCmd = new ExecuteCommandTask(c);
        currentCmd.execute(CMD_AUTH);
    }

    /**
     * Reaches a task only while currentCmd is set, which means until its doInBackground returns.
     */
    public static void dismissDialogIfShowing() {
        if (currentCmd != null) {
            currentCmd.dismissDialog();
        }
    }

    /**
     * The progress type is unused and the result is always 0L; the outcome is reported through
     * info_str and the broadcasts instead.
     */
    private static class ExecuteCommandTask extends AsyncTask<Integer, Integer, Long> {

        /**
         * An empty string means no toast is shown. It stays empty when an update succeeds, or when
         * any sendRecvRequest call returns null.
         */
        private String info_str = "";
        private Context context = null;
        /**
         * Created on the UI thread in onPreExecute, and only when a Context was supplied.
         */
        private ProgressDialog dialog = null;

        ExecuteCommandTask(final Context c) {
            context = c;
        }

        /**
         * Runs on the worker thread. Each case builds post_data, sends it, and reads "response"
         * from the returned map.
         */
        protected Long doInBackground(Integer... item) {
            Map<String, Object> post_data = new HashMap<>();
            Map<String, Object> ret_map;
            switch (item[0]) {
                case CMD_UPDATE:
                    post_data.put("command", "GetAll");
                    // The local db_ver is sent with the request. On success the server's db_ver
                    // replaces it; for example, a reply with "12" sets Config.db_ver to 12 and
                    // replaces all three lists before saveDB persists them.
                    post_data.put("db_ver", String.valueOf(Config.db_ver));
                    try {
                        ret_map = HttpConnection.sendRecvRequest(post_data);
                        if (ret_map != null) {
                            final String db_ver_str = (String) ret_map.get("db_ver");
                            final String resp = (String) ret_map.get("response");
                            // A missing or non-"0" response is reported as a connection error. A
                            // "0" response without a db_ver leaves local data unchanged and shows
                            // no message.
                            if (resp == null || !resp.equals("0")) {
                                if (context != null) info_str = context.getString(R.string.err_inet);
                            } else if (db_ver_str != null) {
                                Config.db_ver = Integer.parseInt(db_ver_str);
                                Config.airports = (ArrayList<Map<String, Object>>) ret_map.get("airports");
                                Config.ap_moderated = (ArrayList<Map<String, Object>>) ret_map.get("ap_moderated");
                                Config.ap_unapproved = (ArrayList<Map<String, Object>>) ret_map.get("ap_unapproved");
                                Config.Utils.saveDB();
                            }
                        }
                    } catch (Exception e) {
                        Log.v("UTILS", "Exception: " + e);
                        if (context != null) {
                            info_str = context.getString(R.string.err_inet);
                        } else {
                            // Literal fallback used when there is no Context to read the string
                            // resource from; the same text appears in every command's catch block.
                            info_str = "Either your Internet connection is unavailable or we can\\'t connect to our servers. Please try again soon.";
                        }
                    } finally {
                        // Because this is in finally, listeners are told to reset after every
                        // update attempt, whether it succeeded, failed, or threw.
                        if (context != null) { // reset annotations
                            Intent localIntent = new Intent(RESET_ANNOTATIONS);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
                        }
                    }
                    break;
                case CMD_AUTH:
                    post_data.put("command", "Auth");
                    post_data.put("code", "iwonttellwhatthisiswhatdouexpect?");
                    try {
                        // Called before sendRecvRequest on the same map that is then sent, with
                        // the password typed by the user.
                        Config.Utils.signRequest(post_data, args[0]);
                        ret_map = HttpConnection.sendRecvRequest(post_data);
                        if (ret_map != null) {
                            // The success message is set first and is overwritten only in the
                            // failure branch.
                            info_str = "Moderator logged in";
                            final String ret_str = (String) ret_map.get("response");
                            if (ret_str != null && ret_str.equals("0")) {
                                Config.role = Config.ROLE_ADMIN;
                                Config.adm_password = args[0]; // save it for subsequent write commands
                            } else {
                                // Each rejected password is counted. When pass_retries reaches
                                // PWD_RETRIES_MAX, pass_timer is set to the current time in
                                // seconds plus PWDRETR_LOCKOUT and saved. For example, with a
                                // maximum of 3, the first two failures show wrong_pass and the
                                // third shows invalid_pass and starts the timer.
                                ++Config.pass_retries;
                                if (Config.pass_retries >= Config.PWD_RETRIES_MAX) {
                                    // The current time is converted to whole seconds and cast to
                                    // int. If the time is T seconds and PWDRETR_LOCKOUT is 600,
                                    // this stores T+600.
                                    Config.pass_timer = (int)(System.currentTimeMillis()/1000) + Config.PWDRETR_LOCKOUT;
                                    info_str = context.getString(R.string.invalid_pass);
                                    Config.Utils.savePermissions();
                                } else {
                                    info_str = context.getString(R.string.wrong_pass);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace(); // exception here means connection problems
                        if (context != null) info_str = context.getString(R.string.err_inet);
                        else info_str = "Either your Internet connection is unavailable or we can\\'t connect to our servers. Please try again soon.";
                    }
                    break;
                // Reads args in the same order that saveAP filled it.
                case CMD_INSERT:
                    post_data.put("command", "InsertEntry");
                    post_data.put("airport_id", args[0]);
                    post_data.put("lounge", args[1]);
                    post_data.put("ssid", args[2]);
                    post_data.put("password", args[3]);
                    post_data.put("details", args[4]);
                    post_data.put("free_wifi", args[5]);
                    post_data.put("time_limit", args[6]);
                    try {
                        ret_map = HttpConnection.sendRecvRequest(post_data);
                        if (ret_map != null) {
                            // Set before the response is checked, so only a non-"0" response
                            // replaces it with err_inet.
                            info_str = context.getString(R.string.ios_pass_sent_for_mod);
                            final String resp = (String) ret_map.get("response");
                            // Only users with ROLE_USER get addloc_timer set to the current time
                            // in seconds and persisted; other roles skip this step.
                            if (resp != null && resp.equals("0")) {
                                if (Config.role == Config.ROLE_USER) {
                                    Config.addloc_timer = (int)(System.currentTimeMillis()/1000);
                                    Config.Utils.savePermissions();
                                }
                            } else {
                                if (context != null) info_str = context.getString(R.string.err_inet);
                            }
                        }
                    } catch (Exception e) {
                        Log.v("UTILS", "Exception: " + e);
                        if (context != null) {
                            info_str = context.getString(R.string.err_inet);
                        } else {
                            info_str = "Either your Internet connection is unavailable or we can\\'t connect to our servers. Please try again soon.";
                        }
                    }
                    break;
                case CMD_RATE:
                    post_data.put("command", "RateEntry");
                    post_data.put("id", args[0]);
                    post_data.put("rating", args[1]);
                    try {
                        ret_map = HttpConnection.sendRecvRequest(post_data);
                        if (ret_map != null) {
                            info_str = context.getString(R.string.rating_thanks);
                            final String resp = (String)ret_map.get("response");
                            // A missing or non-"0" response replaces the thanks message. Either
                            // way, RESET_ANNOTATIONS is still sent below unless an exception
                            // occurred.
                            if (resp == null || !resp.equals("0")) { // error
                                if (context != null) {
                                    info_str = context.getString(R.string.err_inet);
                                }
                            }
                        }
                        if (context != null) { // reset annotations
                            Intent localIntent = new Intent(RESET_ANNOTATIONS);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
                        }
                    } catch (Exception e) {
                        Log.v("UTILS", "Exception: " + e);
                        if (context != null) {
                            info_str = context.getString(R.string.err_inet);
                        } else {
                            info_str = "Either your Internet connection is unavailable or we can\\'t connect to our servers. Please try again soon.";
                        }
                    }
                    break;
                case CMD_MODERATE:
                    post_data.put("command", "ModerateEntry");
                    post_data.put("approved", delete_action ? "0" : "1"); // delete or approve
                    // Chooses the list that cache_action_id indexes into. ap_moderated is the
                    // default; SEL_UNAPPROVED and SEL_CHKPASS switch to their own lists.
                    ArrayList<Map<String, Object>> map_list = Config.ap_moderated;
                    switch (Config.cache_selection) {
                        case TableActivity.SEL_UNAPPROVED: map_list = Config.ap_unapproved; break;
                        case TableActivity.SEL_CHKPASS: map_list = Config.ap_chkpass; break;
                    }
                    post_data.put("id", map_list.get(Config.cache_action_id).get("id").toString());
                    // A value of -1 means no airport index is cached, and "1" is sent instead.
                    // Otherwise, for example, index 4 sends the "id" of Config.airports.get(4).
                    if (Config.cache_airport_idx != -1) {
                        post_data.put("airport_id", Config.airports.get(Config.cache_airport_idx).get("id"));
                    } else {
                        post_data.put("airport_id", "1");
                    }
                    post_data.put("lounge", Config.cache_lounge);
                    post_data.put("ssid", Config.cache_ssid);
                    post_data.put("password", Config.cache_password);
                    post_data.put("details", Config.cache_details);
                    // The boolean flag is encoded as "1" or "0", the same way as in the local
                    // update further down.
                    post_data.put("free_wifi", Config.cache_free_wifi ? "1" : "0");
                    post_data.put("time_limit", Config.cache_tlimit);
                    post_data.put("rating", Config.cache_rating);

                    try {
                        // Uses the password saved by a successful CMD_AUTH.
                        Config.Utils.signRequest(post_data, Config.adm_password);
                        ret_map = HttpConnection.sendRecvRequest(post_data);
                        if (ret_map != null) {
                            // These result messages are fixed English strings, not string
                            // resources.
                            info_str = delete_action ? "Access point successfully deleted." : "Access point successfully approved.";
                            final String resp = (String) ret_map.get("response");
                            if (resp == null || !resp.equals("0")) {
                                info_str = delete_action ? "No connection to our servers. Access point can't be deleted." : "No connection to our servers. Access point can't be approved.";
                            } else {
                                if (delete_action) {
                                    // Removes by the same index that supplied the "id" sent above,
                                    // from the same list chosen above.
                                    map_list.remove(Config.cache_action_id);
                                } else {
                                    switch (Config.cache_selection) {
                                        case TableActivity.SEL_MODERATED: // moderated entry, update in place
                                            // The entry is found again by the id that was sent,
                                            // through apIndexByID, rather than by cache_action_id.
                                            // Its eight editable fields are then replaced with the
                                            // cached values.
                                            Map<String, Object> ap = Config.ap_moderated.get(Config.Utils.apIndexByID(Config.ap_moderated, post_data.get("id").toString()));
                                            ap.remove("airport_id");
                                            ap.remove("lounge");
                                            ap.remove("ssid");
                                            ap.remove("password");
                                            ap.remove("details");
                                            ap.remove("free_wifi");
                                            ap.remove("time_limit");
                                            ap.remove("rating");
                                            // Stored as the airport id that was sent to the server.
                                            ap.put("airport_id", post_data.get("airport_id"));
                                            ap.put("lounge", Config.cache_lounge);
                                            ap.put("ssid", Config.cache_ssid);
                                            ap.put("password", Config.cache_password);
                                            ap.put("details", Config.cache_details);
                                            ap.put("free_wifi", Config.cache_free_wifi ? "1" : "0");
                                            ap.put("time_limit", Config.cache_tlimit);
                                            ap.put("rating", Config.cache_rating);
                                            break;
                                        // The approved flag is set to "1" and the entry is
                                        // appended to ap_moderated before it is removed from
                                        // ap_unapproved. The order matters because cache_action_id
                                        // indexes ap_unapproved, so removing first would lose the
                                        // entry or move the wrong one.
                                        case TableActivity.SEL_UNAPPROVED: // unapproved, move to moderated
                                            Config.ap_unapproved.get(Config.cache_action_id).remove("approved");
                                            Config.ap_unapproved.get(Config.cache_action_id).put("approved", "1");
                                            Config.ap_moderated.add(Config.ap_unapproved.get(Config.cache_action_id));
                                            Config.ap_unapproved.remove(Config.cache_action_id);
                                            break;
                                        case TableActivity.SEL_CHKPASS: // checkpass, nothing to update locally
                                            break;
                                    }
                                }
                                // Only a delete sends RESET_ANNOTATIONS here; an approval sends
                                // only the GO_BACK from onPostExecute.
                                if (context != null && delete_action) { // reset annotations
                                    Intent localIntent = new Intent(RESET_ANNOTATIONS);
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (context != null) info_str = context.getString(R.string.err_inet);
                        else info_str = "Either your Internet connection is unavailable or we can\\'t connect to our servers. Please try again soon.";
                    }
                    break;
            }
            // Cleared on the worker thread before returning, so a new command can start as soon as
            // the request ends, even before the result is shown. This assignment is reached only
            // if the switch itself does not throw.
            currentCmd = null;
            return 0L;
        }

        @Override
        protected void onPreExecute() {
            if (context != null) {
                dialog = ProgressDialog.show(context, "", context.getString(R.string.update_please_wait), true);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... item) { }

        @Override
        protected void onPostExecute(final Long result) {
            if (context != null) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog();
                        if (info_str.length() > 0)
                            Toast.makeText(context, info_str, Toast.LENGTH_SHORT).show();
                        Intent localIntent = new Intent(GO_BACK);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
                    }
                });
            }
        }

        /**
         * The isShowing check means a dialog that is already dismissed, or was never created, is
         * left alone, so repeated calls are harmless.
         */
        private void dismissDialog() {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

    }
}
