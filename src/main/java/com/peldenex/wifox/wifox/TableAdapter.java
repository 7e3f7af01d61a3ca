/*
 * Builds one list row per access-point entry, showing an icon for the list being shown, the
 * entry's airport name and code, and its lounge, SSID and password. TableActivity passes its list
 * at construction and sets selection before each refill. ArrayAdapter keeps that list as its
 * storage, and getView reads rows from the same list object through ap_map.
 */
package com.peldenex.wifox.wifox;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

public class TableAdapter extends ArrayAdapter<Map<String, Object>> {
    /**
     * The same list object handed to ArrayAdapter, so it follows the adapter's clear and addAll.
     */
    private ArrayList<Map<String, Object>> ap_map;
    private Context context;
    /**
     * Set by TableActivity: 0 and 1 pick the moderated and unapproved icons, and any other value
     * picks the privacy icon.
     */
    public int selection;

    public TableAdapter(Context _context, ArrayList<Map<String, Object>> _ap_map) {
        super(_context, R.layout.networks_layout, _ap_map);
        this.ap_map = _ap_map;
        this.context = _context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView iconView;
        String s;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.networks_layout, parent, false);

        TextView nameView = rowView.findViewById(R.id.tv_itemname);
        TextView loungeView = rowView.findViewById(R.id.tv_lounge);
        TextView ssidView = rowView.findViewById(R.id.tv_ssid);
        TextView passwordView = rowView.findViewById(R.id.tv_password);
        iconView = rowView.findViewById(R.id.iv_icon);

        if (selection==TableActivity.SEL_MODERATED){
            iconView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_online));
        } else if (selection==TableActivity.SEL_UNAPPROVED){
            iconView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_offline));
        } else {
            iconView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_privacy));
        }

        Map<String, Object> ap_entry = ap_map.get(position);
        // airport_id is resolved through Config.airports for the first line, formatted as the
        // airport label, then the name and the code in brackets.
        Map<String, Object> airport = Config.airports.get(Config.Utils.airportIndexByID(ap_entry.get("airport_id").toString()));
        s = String.format(context.getString(R.string.str_airport) + ": %s (%s)", airport.get("name").toString(), Config.Utils.airportCode(airport));
        nameView.setText(s);
        loungeView.setText(ap_entry.get("lounge").toString());
        ssidView.setText(ap_entry.get("ssid").toString());
        passwordView.setText(ap_entry.get("password").toString());

        return rowView;
    }
}
