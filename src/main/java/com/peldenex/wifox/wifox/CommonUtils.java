/*
 * Shared dialog and device helpers. showAlert builds a standard AlertDialog themed
 * AlertDialog_iOS, while showIosAlert inflates custom_dialog_ios and wires its own buttons. Both
 * turn type "upgrade" into an extra Upgrade button that opens SubscriptionActivity.
 * isActivityRunning guards showAlert against closing screens, and getAndroidId reads the device's
 * ANDROID_ID, which BaseActivity uses to identify the user.
 */
package com.peldenex.wifox.wifox;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class CommonUtils {

    public static void showAlert(final Context context, String title, String message, String type) {

        // Only an Activity context is checked: a finishing or destroyed activity gets no dialog,
        // while any other context always tries to show it.
        if (context instanceof Activity) {

            if (!isActivityRunning((Activity) context)) return;
        }

        // type must be non-null here, since equals is called on it. "upgrade" relabels the
        // positive button "Standard" beside an Upgrade button; any other type shows a single OK.
        String buttonText = "OK";
        if(type.equals("upgrade"))
            buttonText = "Standard";

        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.AlertDialog_iOS);
        // The dialog is not cancelable, so back or an outside tap cannot close it; only its
        // buttons do.
        builder.setCancelable(false);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        if(type.equals("upgrade"))
            builder.setNegativeButton("Upgrade", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent(context, SubscriptionActivity.class);
                    context.startActivity(intent);
                }
            });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void showIosAlert(final Context context, String title, String message, String type) {

        // No style is passed here; the look comes from the inflated layout, whose own buttons
        // replace the builder's.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View customView = LayoutInflater.from(context).inflate(R.layout.custom_dialog_ios, null);
        builder.setView(customView);

        TextView tvDialogTitle = customView.findViewById(R.id.dialog_title);
        TextView tvDialogMessage = customView.findViewById(R.id.dialog_message);
        Button btnPositive = customView.findViewById(R.id.dialog_positive_button);
        Button btnNegative = customView.findViewById(R.id.dialog_negative_button);

        tvDialogTitle.setText(title);
        tvDialogMessage.setText(message);

        // "upgrade".equals(type) accepts a null type, which simply hides the Upgrade button.
        if("upgrade".equals(type)) {
            btnNegative.setVisibility(View.VISIBLE);
            btnNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, SubscriptionActivity.class);
                    context.startActivity(intent);
                }
            });
        } else {
            btnNegative.setVisibility(View.GONE);
        }

        final AlertDialog dialog = builder.create();
        dialog.show();

        // This listener is attached after create, because dismiss needs the dialog object that
        // create returns.
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    public static boolean isActivityRunning(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
