/*
 * Supplies the rows of the About list. Each getView call builds a row and picks its label and icon
 * from the position alone, using the same numbering that AboutActivity.onItemClick uses to act on
 * a tap. Row 0 reads MapsActivity.is_subscribed each time it is drawn, so its label and icon
 * change with the subscription flag whenever the list redraws.
 */
package com.peldenex.wifox.wifox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Draws the About rows by list position; the strings in menu_items are never read, they only set how
 * many rows there are.
 */
public class AboutAdapter extends ArrayAdapter<String>{
    /**
     * The context is used to get the layout inflater and the resources for decoding icons.
     */
    private Context context;
    private ArrayList<String> menu_items;

    public AboutAdapter(Context context, ArrayList<String> menu_items){
        // getView is overridden and inflates about_layout itself, so the layout id passed here
        // does not shape these rows.
        super(context,R.layout.networks_layout,menu_items);
        this.menu_items = menu_items;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is ignored, so a fresh row is inflated on every call. Nothing from a
        // recycled row can carry over into a new one.
        View rowView = inflater.inflate(R.layout.about_layout, parent, false);

        // Both ids must exist in about_layout, or these lookups give null and the setText and
        // setImageBitmap calls below fail.
        TextView textView = rowView.findViewById(R.id.tv_itemname);
        ImageView imageView = rowView.findViewById(R.id.iv_icon);

        Bitmap image = null;

        // The order of the cases must match the positions in AboutActivity.onItemClick. For
        // example, position 7 is labelled other_fox_apps here and opens OtherAppsActivity there.
        switch(position) {
            case 0:
                // Subscribed users see the premium label with a star, and others see a subscribe
                // prompt with an exclamation icon. The activity makes the same choice when row 0
                // is tapped.
                if (MapsActivity.is_subscribed){
                    textView.setText(R.string.premium);
                    // Each case decodes its icon from resources again on every call, because no
                    // bitmap is cached between rows.
                    image = BitmapFactory.decodeResource(context.getResources(), R.drawable.star);
                } else {
                    textView.setText(R.string.subscribe);
                    image = BitmapFactory.decodeResource(context.getResources(), R.drawable.exclamation);
                }

                break;

            case 1:
                textView.setText(R.string.about_wifox);
                image = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_about_logo);

                break;

            case 2:
                textView.setText(R.string.rate_wifox);
                image = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_appicon);
                break;

            case 3:
                textView.setText(R.string.unlock_about_text);
                image = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_unlock_color);

                break;

            case 4:
                textView.setText(R.string.faq);
                image = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_faq);

                break;

            case 5:
                textView.setText(R.string.follow_yt);
                image = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_yt);

                break;

            case 6:
                textView.setText(R.string.merch);
                image = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_store);
                break;

            case 7:
                textView.setText(R.string.other_fox_apps);
                image = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_about_logo);

                break;

            case 8:
                textView.setText(R.string.feedback);
                image = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_feedback);
                break;

            case 9:
                textView.setText(R.string.report_bug);
                image = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_bug);
                break;

            case 10:
                textView.setText(R.string.terms);
                image = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_about);
                break;

            case 11:
                textView.setText(R.string.privacy_policy);
                image = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_privacy);
                break;

            case 12:
                // Row 12 is labelled as restore purchases. The activity rechecks the subscription
                // for this row, then handles it as row 0.
                textView.setText(R.string.restore_purchases);
                image = BitmapFactory.decodeResource(context.getResources(), R.drawable.restore);
                break;
        }

        // For positions with no case, such as 13, image stays null, and the icon is cleared while
        // the text keeps the layout's default.
        imageView.setImageBitmap(image);

        return rowView;
    }


}
