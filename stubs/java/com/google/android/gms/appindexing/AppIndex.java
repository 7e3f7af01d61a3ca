// Stand-in for App Indexing's AppIndex (App Indexing lives in Google Play services, absent here):
// start and end only log the action for a connected client.
package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {
    public static final Object API = "AppIndex.API";
    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    private AppIndex() {
    }

    public static final class AppIndexApi {
        public void start(GoogleApiClient client, Action action) {
            if (client.isConnected()) Log.i("AppIndex", "start " + action);
        }

        public void end(GoogleApiClient client, Action action) {
            if (client.isConnected()) Log.i("AppIndex", "end " + action);
        }
    }
}
