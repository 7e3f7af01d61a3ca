package com.peldenex.wifox.wifox;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Dismisses any dialog tracked by Utils whenever a subclass screen stops.
 */
abstract class BaseActivity extends AppCompatActivity {
    @Override
    public void onStop() {
        super.onStop();

        Utils.dismissDialogIfShowing();
    }
}
