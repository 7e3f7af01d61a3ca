package com.peldenex.wifox.wifox;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import devserver.ApiServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the server stand-in on the port that the wifox.server setting names, with its seed data for
 * each test, and starts each test as a fresh process would: the app's statics outlive a test in
 * Robolectric's sandbox, so they are put back afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String MODERATOR_PASSWORD = System.getProperty("wifox.moderator_password");
    static ApiServer server;

    @Before
    public void startServer() throws Exception {
        if (server == null) server = new ApiServer(new URL(Config.TG_URL).getPort(), MODERATOR_PASSWORD);
        else server.reset();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) server.stop();
        server = null;
    }

    @After
    public void freshProcess() throws Exception {
        waitFor(() -> field(Utils.class, null, "currentCmd") == null);
        settle();
        Config.db_ver = 0;
        Config.role = 0;
        Config.adm_password = "";
        Config.rate_retries = Config.rate_timer = Config.addloc_timer = Config.pass_retries = Config.pass_timer = 0;
        Config.Utils.resetCache();
        Config.Utils.prepareAPs();
        MapsActivity.is_subscribed = false;
    }

    /** Runs the main looper until the condition holds, giving background work time to finish. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(25);
        }
        fail("timed out");
    }

    /** Lets answers to requests already made arrive. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
    }

    /** Waits for the running server command to finish and for its dialog to close. */
    static void awaitCommand() throws Exception {
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return field(Utils.class, null, "currentCmd") == null && !(d instanceof ProgressDialog && d.isShowing());
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Object field(Class<?> type, Object owner, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The launcher screen after its first update. */
    static MapsActivity startMap() throws Exception {
        ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class).setup();
        awaitCommand();
        if (server != null) {
            waitFor(() -> server.userTokens().size() == 1 && server.userStatus().size() == 1);
            settle();
        }
        return controller.get();
    }

    static GoogleMap map(MapsActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    static Marker marker(GoogleMap map, int apIndex) {
        for (Marker m : map.getMarkers()) if (m.getTitle().startsWith(apIndex + ":")) return m;
        throw new AssertionError("no marker for " + apIndex);
    }

    /** A finger down and up at (x, y) of the view. */
    static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity that the screen started, past the host's permission requests. */
    static Intent started(Activity activity) {
        Intent intent;
        do intent = shadowOf(activity).getNextStartedActivity();
        while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()));
        return intent;
    }

    static void type(AddLocActivity form, int id, String text) {
        android.widget.EditText field = form.findViewById(id);
        field.requestFocus();
        // Robolectric's activity reports focus only as the test tells it
        shadowOf(form).setCurrentFocus(field);
        field.setText(text);
    }

    /** An entry of the server stand-in's list by id; null when it is not there. */
    static JsonObject serverEntry(String list, String id) {
        for (JsonElement e : server.list(list)) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    static int index(java.util.List<java.util.Map<String, Object>> list, String id) {
        return Config.Utils.apIndexByID(new java.util.ArrayList<>(list), id);
    }
}
