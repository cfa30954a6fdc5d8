/*
 * Shows a grid with one numbered cell for each target the current device reports. On each resume
 * it queries the device's power status; the listener resets onlineStates to one false entry per
 * reported target and notifies the adapter. The adapter sizes the grid from that list and picks
 * each cell's image from its entry. The loading flag lets a status through only while it is false.
 */
package com.pelvetia.acetech.itarget;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvetia.acesoft.R;
import com.pelvetia.acetech.base.BaseFragment;
import com.pelvetia.acetech.device2.DeviceConnection;
import com.pelvetia.acetech.device2.DeviceManager;
import com.pelvetia.acetech.device2.TargetStatusListener;
import com.pelvetia.acetech.device2.TargetSystemStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public final class TargetIdFragment2 extends BaseFragment {
    public static final Companion Companion = new Companion();
    private static final String TAG = TargetIdFragment2.class.getSimpleName();
    /**
     * One entry per target, indexed by cell position; the adapter's count and images come straight
     * from this list.
     */
    private final List<Boolean> onlineStates = new ArrayList();
    private TargetAdapter adapter;
    private GridView gridView;
    /**
     * Set to true when a status is handled; while it is true, the listener skips later statuses.
     */
    private boolean loading;
    private DeviceConnection device;
    private HashMap cache;

    public TargetIdFragment2() {
        this.titleResId = R.string.set_target_id;
    }

    /**
     * These static accessors let the anonymous listener and the adapter reach private state.
     */
    public static final boolean isLoading(TargetIdFragment2 $this) {
        return $this.loading;
    }

    public static final TargetAdapter getAdapter(TargetIdFragment2 $this) {
        return $this.adapter;
    }

    public static final String getLogTag() {
        return TAG;
    }

    public static final List getOnlineStates(TargetIdFragment2 $this) {
        return $this.onlineStates;
    }

    public static final void setLoading(TargetIdFragment2 $this, boolean b) {
        $this.loading = b;
    }

    public void onDestroyView() {
        super.onDestroyView();
        this.clearCache();
    }

    public void clearCache() {
        if (this.cache != null) {
            this.cache.clear();
        }

    }

    public void onResume() {
        super.onResume();
        DeviceConnection connection = this.device;
        if (connection != null) {
            // Errors are only logged; a status changes the grid only when loading is false.
            connection.queryPowerStatus(new TargetStatusListener() {
                public void onMessage(String err) {
                    Log.e(Companion.getTag(), "getOnlineStatus: " + err);
                }

                public void onTargetStatus(TargetSystemStatus onLineStatus) {
                    Log.d(Companion.getTag(), onLineStatus.toString());
                    if (!isLoading(TargetIdFragment2.this)) {
                        setLoading(TargetIdFragment2.this, true);
                        // Clearing first keeps the list at the reported count instead of growing
                        // it: a report of 6 targets leaves exactly six false entries, so six
                        // cells.
                        getOnlineStates(TargetIdFragment2.this).clear();
                        int targetNumber = onLineStatus.getTargetNumber();

                        for (int i = 0; i < targetNumber; ++i) {
                            getOnlineStates(TargetIdFragment2.this).add(false);
                        }

                        BaseAdapter targetAdapter = getAdapter(TargetIdFragment2.this);
                        // Throws if the adapter from onCreateView does not exist when the status
                        // arrives.
                        Objects.requireNonNull(targetAdapter);
                        targetAdapter.notifyDataSetChanged();
                    }

                }
            });
        }

    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceManager deviceManager = DeviceManager.getInstance(this.getContext());
        // Taken once at creation. It is null when nothing is connected, and then onResume sends no
        // query.
        this.device = deviceManager.getCurrentDevice();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_target_id, container, false);
        this.gridView = view.findViewById(R.id.targets);
        Context context = this.getContext();
        Objects.requireNonNull(context);
        // The adapter is stored for the status listener and is set on the grid only if the layout
        // has the targets view.
        TargetAdapter targetAdapter = this.adapter = new TargetAdapter(context);
        GridView grid = this.gridView;
        if (grid != null) {
            grid.setAdapter(targetAdapter);
        }

        return view;
    }

    public static final class Companion {
        public final String getTag() {
            return TargetIdFragment2.TAG;
        }

        private Companion() {
        }
    }

    private final class TargetAdapter extends BaseAdapter {
        private final Context context;

        public TargetAdapter(Context context) {
            super();
            this.context = context;
        }

        public int getCount() {
            return getOnlineStates(TargetIdFragment2.this).size();
        }

        public Object getItem(int position) {
            // The item is just its position; cell content comes from onlineStates.
            return position;
        }

        public long getItemId(int position) {
            return (long) position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new cell each time. A true entry shows itarget_org and a false one shows
            // target_green, so after a status every cell starts as target_green. The label is
            // position + 1, so the first cell reads 1.
            View view = LayoutInflater.from(this.context).inflate(R.layout.set_target_id_item, parent, false);
            ((ImageView) view.findViewById(R.id.targetImg)).setImageResource(((Boolean) getOnlineStates(TargetIdFragment2.this).get(position)).booleanValue() ? R.drawable.itarget_org : R.drawable.target_green);
            TextView numberText = (TextView) view.findViewById(R.id.number);
            numberText.setText(String.valueOf(position + 1));
            return view;
        }
    }
}
