/*
 * Draws each row of the other-apps list by inflating a row layout and filling in its name and icon
 * based only on the row position. The string items set how many rows there are, not what they
 * show. Each call inflates a new row view, and positions outside 0 to 3 get a row with no text set
 * and no icon.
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

import androidx.annotation.NonNull;

import java.util.ArrayList;

public class OtherAppsAdapter extends ArrayAdapter<String> {
    private ArrayList<String> menu_items;
    private Context context;

    public OtherAppsAdapter(Context context, ArrayList<String> menu_items) {
        super(context, R.layout.networks_layout, menu_items);

        this.menu_items = menu_items;
        this.context = context;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The inflater comes from the context saved in the constructor.
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The row is inflated without attaching it to the parent, since the ListView adds the
        // returned view itself.
        View rowView = inflater.inflate(R.layout.about_layout, parent, false);

        TextView textView = rowView.findViewById(R.id.tv_itemname);
        ImageView imageView = rowView.findViewById(R.id.iv_icon);

        // Stays null for unknown positions, so setImageBitmap clears the icon.
        Bitmap image = null;
        switch(position){
            case 0:
                 textView.setText("DroneMate");
                 image = BitmapFactory.decodeResource(context.getResources(),
                         R.drawable.ic_app_dronemate);

                 break;

            case 1:
                textView.setText("FaucetSafe");
                image = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.ic_app_faucetsafe);

                break;

            case 2:
                textView.setText("GrassFox");
                image = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.ic_app_grassfox);

                break;

            case 3:
                textView.setText("TipFox");
                image = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.ic_app_tipfox);

                break;

            default:
                break;
        }

        imageView.setImageBitmap(image);

        return rowView;
    }
}
