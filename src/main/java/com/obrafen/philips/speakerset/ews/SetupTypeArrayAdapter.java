/*
 * Adapts a list of Wi-Fi configuration setup types for a dropdown and shows each entry's localized
 * name. getView inflates the header layout for the selected item, while getDropDownView inflates a
 * separate row layout for the open list. Both reuse a passed-in row when there is one and fill the
 * same text view.
 */
package com.obrafen.philips.speakerset.ews;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obrafen.philips.speakerset.R;

import java.util.ArrayList;

public class SetupTypeArrayAdapter extends ArrayAdapter<WifiConfigurationSetupType> {

    protected Activity mContext;

    protected ArrayList<WifiConfigurationSetupType> mTypeList;

    /**
     * The Activity is kept for its LayoutInflater and getString. The list handed to super is also
     * kept here and indexed directly by position.
     */
    public SetupTypeArrayAdapter(Activity context, int resource, ArrayList<WifiConfigurationSetupType> elements) {
        super(context, resource, elements);
        this.mContext = context;
        mTypeList = elements;
    }

    /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#getDropDownView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row is reused as is, which relies on it having been inflated from the same
        // layout by this method.
        if (row == null) {
            LayoutInflater inflater = mContext.getLayoutInflater();
            row = inflater.inflate(R.layout.dropdown_item_wifi_setup, parent, false);
        }

        // position must lie within the list, or get throws IndexOutOfBoundsException.
        WifiConfigurationSetupType current = this.mTypeList.get(position);

        // set text view item name
        TextView nameTextView = (TextView) row.findViewById(R.id.txtWifiSetupTypeName);
        nameTextView.setText(this.mContext.getString(current.getStringResourceId()));

        return row;
    }

    /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = mContext.getLayoutInflater();
            row = inflater.inflate(R.layout.dropdown_item_header_wifi_setup, parent, false);
        }

        WifiConfigurationSetupType current = this.mTypeList.get(position);

        // set text view item name
        TextView nameTextView = (TextView) row.findViewById(R.id.txtWifiSetupTypeName);
        nameTextView.setText(this.mContext.getString(current.getStringResourceId()));

        return row;
    }
}
