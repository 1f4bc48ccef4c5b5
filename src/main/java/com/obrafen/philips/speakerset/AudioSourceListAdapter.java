/*
 * Binds a list of DMRSource entries to rows that each show an icon, a name and a tick button. Each
 * bind reads the current AirDMR from MainActivity. The tick shows whether that DMR's component is
 * already in the row's mode. Tapping it switches the component into that mode, or toggles standby,
 * then calls notifyDataSetChanged so every row is rebound with the new state. setData refills the
 * shared Vector in place, and getSourceForPosition reads it under the same lock.
 */
package com.obrafen.philips.speakerset;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.philips.mrslib.AirDMR;
import com.philips.mrslib.DMRSource;
import com.philips.mrslib.Generation2.AuxInSource;
import com.philips.mrslib.Generation2.BluetoothSource;
import com.philips.mrslib.Generation2.BluetoothSourcePairing;
import com.philips.mrslib.Generation2.StandbySource;

import java.util.Set;
import java.util.Vector;

/**
 * Source types are matched by instanceof in the order aux-in, standby, Bluetooth, Bluetooth
 * pairing. A source of any other type gets its name set but keeps whatever icon and tick the
 * recycled row already had.
 */
public class AudioSourceListAdapter extends ArrayAdapter<DMRSource> {

    private Context mContext = null;
    private MainActivity mActivity = null;

    /**
     * This is the same Vector instance that was handed to the ArrayAdapter superclass, so the
     * adapter's count and items follow the in-place changes made by setData.
     */
    private Vector<DMRSource> mSources;

    public AudioSourceListAdapter(Context context, int textViewResourceId, MainActivity activity,
            Vector<DMRSource> sources) {
        super(context, textViewResourceId, sources);
        mSources = sources;
        mContext = context;
        mActivity = activity;
    }

    /**
     * Returns null instead of a row when there is no activity, when pos is outside the list, or
     * when there is no recycled view and no context to inflate one.
     */
    @Override
    public View getView(int pos, View listItemView, ViewGroup parent) {

        View v = null;

        if (mActivity != null) {

            // Read once per bind and captured by the click listeners below, so a tap acts on the
            // DMR that was current when the row was last drawn.
            final AirDMR currentDMR = mActivity.getCurrentDMR();

            // Create new view for item in list
            final DMRSource mySource = getSourceForPosition(pos);

            if (mySource == null) {
                return v;
            }

            // A recycled row is reused as is; its icon, name, tick and listener are overwritten
            // below for each known source type.
            if (listItemView == null) {

                if (mContext == null) {
                    return v;
                }

                // Create new view
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                listItemView = inflater.inflate(R.layout.listitem_audiosource, null);

            }
            v = listItemView;

            // Set icon for the audio source
            ImageView iv = (ImageView) v.findViewById(R.id.audiosource_source_icon_iv);
            if (iv != null) {
                if (mySource instanceof AuxInSource) {
                    Bitmap bm = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.btn_mode_aux);
                    if (bm != null) {
                        iv.setImageBitmap(bm);
                    }
                } else if (mySource instanceof StandbySource) {
                    Bitmap bm = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.btn_mode_sleep);
                    if (bm != null) {
                        iv.setImageBitmap(bm);
                    }
                } else if (mySource instanceof BluetoothSource) {
                    Bitmap bm = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.btn_mode_bluetooth);
                    if (bm != null) {
                        iv.setImageBitmap(bm);
                    }
                } else if (mySource instanceof BluetoothSourcePairing) {
                    Bitmap bm = BitmapFactory.decodeResource(mActivity.getResources(),
                            R.drawable.btn_mode_bluetooth_pair);
                    if (bm != null) {
                        iv.setImageBitmap(bm);
                    }
                }
            }

            TextView tv = (TextView) v.findViewById(R.id.audiosource_source_name_tv);
            tv.setText(mySource.getName());

            // Set up the tick button for the source
            final ImageView tickBtn = (ImageView) v.findViewById(R.id.audiosource_tick_btn);

            // Each branch sets the tick image from the component's current mode and installs a new
            // listener in place of the one a recycled row carried. Neither is touched when the DMR
            // or its component is null.
            if (tickBtn != null) {
                if (mySource instanceof AuxInSource) {
                    if (mActivity != null && currentDMR != null && currentDMR.getComponent() != null) {
                        if (currentDMR.getComponent().isAuxInMode()) {
                            tickBtn.setImageResource(R.drawable.icon_tick);
                        } else {
                            tickBtn.setImageDrawable(null);
                        }
                        tickBtn.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The mode is set only when it is not already active, so tapping a
                                // ticked aux row sends nothing to the component and just rebinds
                                // the list.
                                if (currentDMR != null && currentDMR.getComponent() != null) {
                                    if (!currentDMR.getComponent().isAuxInMode()) {
                                        currentDMR.getComponent().setAuxInMode();
                                    }
                                    notifyDataSetChanged();
                                }
                            }
                        });
                    }
                } else if (mySource instanceof StandbySource) {
                    if (mActivity != null && currentDMR != null && currentDMR.getComponent() != null) {
                        if (currentDMR.getComponent().isStandbyOn()) {
                            tickBtn.setImageResource(R.drawable.icon_tick);
                        } else {
                            tickBtn.setImageDrawable(null);
                        }

                        // Unlike the other sources, standby toggles, so tapping a ticked standby
                        // row turns standby off again.
                        tickBtn.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (currentDMR != null) {
                                    currentDMR.getComponent().toggleStandby();
                                    notifyDataSetChanged();
                                }
                            }
                        });
                    }
                } else if (mySource instanceof BluetoothSource) {
                    if (mActivity != null && currentDMR != null && currentDMR.getComponent() != null) {
                        if (currentDMR.getComponent().isBluetoothMode()) {
                            tickBtn.setImageResource(R.drawable.icon_tick);
                        } else {
                            tickBtn.setImageDrawable(null);
                        }
                        tickBtn.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (currentDMR != null && currentDMR.getComponent() != null) {
                                    if (!currentDMR.getComponent().isBluetoothMode()) {
                                        currentDMR.getComponent().setBluetoothMode();
                                    }
                                    notifyDataSetChanged();
                                }
                            }
                        });
                    }
                } else if (mySource instanceof BluetoothSourcePairing) {
                    if (mActivity != null && currentDMR != null && currentDMR.getComponent() != null) {
                        if (currentDMR.getComponent().isBluetoothPairingModeEnabled()) {
                            tickBtn.setImageResource(R.drawable.icon_tick);
                        } else {
                            tickBtn.setImageDrawable(null);
                        }
                        tickBtn.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (currentDMR != null && currentDMR.getComponent() != null) {
                                    if (!currentDMR.getComponent().isBluetoothPairingModeEnabled()) {
                                        // The tick appears at once on the tapped view, before
                                        // setBluetoothPairingMode is called. The rebind that
                                        // follows redraws it from isBluetoothPairingModeEnabled.
                                        tickBtn.setImageResource(R.drawable.icon_tick);
                                        currentDMR.getComponent().setBluetoothPairingMode(true);
                                    }
                                    notifyDataSetChanged();
                                }
                            }
                        });
                    }
                }
            }
        }

        return v;
    }

    /**
     * Replaces the contents rather than the Vector itself, because the adapter superclass holds
     * this same instance. A null list empties the adapter, and duplicates in playerList are kept
     * as separate rows.
     */
    public void setData(Vector<DMRSource> playerList) {
        synchronized (mSources) {
            mSources.clear();
            if (playerList != null) {
                for (DMRSource p : playerList) {
                    mSources.add(p);
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Works like the Vector overload, except that rows follow the Set's iteration order.
     */
    public void setData(Set<DMRSource> playerList) {
        synchronized (mSources) {
            mSources.clear();
            if (playerList != null) {
                for (DMRSource p : playerList) {
                    mSources.add(p);
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Returns null for a negative position or one at or past the size, such as position 3 in a
     * three-item list.
     */
    public DMRSource getSourceForPosition(int position) {
        synchronized (mSources) {
            if (mSources != null && position >= 0 && position < mSources.size()) {
                return mSources.get(position);
            }
        }
        return null;
    }

}
