package com.peldenex.wifox.wifox;

import android.app.Application;
import android.util.Log;

/**
 * The app's Application: Config's file methods read and write through it, so it is set as
 * Config.context before the saved database and counters are loaded.
 */
public class WiFox extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Config.context = this;
        try {
            Config.Utils.loadDB();
            Config.Utils.loadPermissions();
        } catch (Exception e) {
            Log.v("LOCAL_DB", "Exception: " + e);
            Config.db_ver = 0;
        }
        // A saved database keeps its ap_chkpass; with none, prepareAPs sets up empty lists.
        if (Config.db_ver == 0) Config.Utils.prepareAPs();
        Config.Utils.sortAll();
    }
}
