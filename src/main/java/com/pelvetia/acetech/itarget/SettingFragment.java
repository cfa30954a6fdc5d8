/*
 * Builds a target setup menu based on the connection type of the device that is current at
 * creation, shows it in a list, and turns each tap into a device command or an ID screen. onCreate
 * fills menuItems, MenuAdapter reads that list, and onItemClick maps a row position back to an
 * action, so the order in which onCreate adds items is the order onItemClick relies on. Each ID
 * screen is added over the frame layout and pushed on the back stack. On resume the fragment asks
 * the device for its version, and FwInfoCallback only logs the reply.
 */
package com.pelvetia.acetech.itarget;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvetia.acesoft.R;
import com.pelvetia.acetech.base.BaseFragment;
import com.pelvetia.acetech.device2.ConnectionType;
import com.pelvetia.acetech.device2.DeviceConnection;
import com.pelvetia.acetech.device2.DeviceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public final class SettingFragment extends BaseFragment implements ListView.OnItemClickListener {
    public static final Companion Companion = new Companion();
    private static final String TAG = SettingFragment.class.getSimpleName();
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Row labels in display order; the tap on row i is handled by position i in onItemClick.
     */
    private final ArrayList<String> menuItems = new ArrayList<>();
    /**
     * Optional icon resource for each row, looked up by position; rows past its size get no icon.
     */
    private final ArrayList<Integer> menuIcons = new ArrayList<>();
    private String firstArg;
    private String secondArg;
    private ListView menuList;
    private TextView serialText;
    /**
     * The current device, read once in onCreate; when it is null, taps that would send a command
     * do nothing.
     */
    private DeviceConnection device;
    private HashMap cache;

    public SettingFragment() {
        this.titleResId = R.string.target_setup;
    }

    /**
     * These static accessors let MenuAdapter read the lists of the enclosing instance.
     */
    public static final ArrayList getMenuItems(SettingFragment $this) {
        return $this.menuItems;
    }

    public static final ArrayList getMenuIcons(SettingFragment $this) {
        return $this.menuIcons;
    }

    /**
     * add keeps this menu underneath, and addToBackStack(null) lets Back pop the new screen.
     */
    private final void showCallIdFragment() {
        CallIDFragment fragment = CallIDFragment.Companion.newInstance(CallIDFragment.TargetType.CALL_ID);
        this.getParentFragmentManager().beginTransaction().add(R.id.frameLayout, fragment, "CallIDFragment").addToBackStack(null).commit();
    }

    /**
     * Only sends a keep-alive to the current device; with no device it does nothing.
     */
    private final void stopDevice() {
        DeviceConnection connection = this.device;
        if (connection != null) {
            connection.sendKeepAlive();
        }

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
            // Requests the version with code 1; the answer is only logged, so nothing on screen
            // changes.
            connection.readVersionFromDevice(1, new FwInfoCallback());
        }

    }

    public final void showSetMovingIdFragment() {
        CallIDFragment fragment = CallIDFragment.Companion.newInstance(CallIDFragment.TargetType.SET_MOVING_ID);
        // Unlike the other two ID screens, this one is tagged SetTargetIDFragment and pushed under
        // a named back-stack entry.
        this.getParentFragmentManager().beginTransaction().add(R.id.frameLayout, fragment, "SetTargetIDFragment").addToBackStack("CallIDFragmentMovingId").commit();
    }

    public final void showSetTargetIdFragment() {
        CallIDFragment fragment = CallIDFragment.Companion.newInstance(CallIDFragment.TargetType.ITARGET_SET_TARGET_ID);
        this.getParentFragmentManager().beginTransaction().add(R.id.frameLayout, fragment, "CallIDFragment").addToBackStack(null).commit();
    }

    /**
     * Over Wi-Fi the menu has two rows: 0 sends a keep-alive through stopDevice, and 1 falls
     * through to the call ID screen. Otherwise there are four: 0 keep-alive, 1 set target ID, 2
     * set moving ID, 3 call ID. A null device gives a null type, so it takes the four-row branch.
     */
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        DeviceConnection connection = this.device;
        if ((connection != null ? connection.getConnectionType() : null) == ConnectionType.Wifi) {
            if (position == 0) {
                this.stopDevice();
                return;
            }

            if (position != 1) {
                return;
            }
        } else {
            if (position == 0) {
                connection = this.device;
                if (connection != null) {
                    connection.sendKeepAlive();
                }

                return;
            }

            if (position == 1) {
                this.showSetTargetIdFragment();
                return;
            }

            if (position == 2) {
                this.showSetMovingIdFragment();
                return;
            }

            // Positions past 3 are ignored; 3 falls through to the call ID screen.
            if (position != 3) {
                return;
            }
        }

        this.showCallIdFragment();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments;
        // Arguments are optional; without them both fields stay null.
        if (this.getArguments() != null) {
            arguments = this.getArguments();
            Objects.requireNonNull(arguments);
            this.firstArg = arguments.getString(ARG_PARAM1);
            arguments = this.getArguments();
            Objects.requireNonNull(arguments);
            this.secondArg = arguments.getString(ARG_PARAM2);
        }

        Log.d(TAG, "onCreate");
        // The menu is built only here, so a later connection change does not alter its rows on
        // this instance.
        DeviceManager deviceManager = DeviceManager.getInstance(this.getContext());
        this.device = deviceManager.getCurrentDevice();
        DeviceConnection connection = this.device;
        // Example: a Wi-Fi device gives auto adjustment then call ID; any other type, or no
        // device, gives auto adjustment, set target ID, set moving ID, call ID.
        if ((connection != null ? connection.getConnectionType() : null) == ConnectionType.Wifi) {
            this.menuItems.add(this.getString(R.string.auto_adjustment));
        } else {
            this.menuItems.add(this.getString(R.string.auto_adjustment));
            this.menuItems.add(this.getString(R.string.set_target_id));
            this.menuItems.add(this.getString(R.string.set_moving_id));
        }

        // Call ID is always last, which is why both branches of onItemClick end in
        // showCallIdFragment.
        this.menuItems.add(this.getString(R.string.call_id));
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        // If the layout lacks the list view, requireNonNull below throws at once.
        this.menuList = view.findViewById(R.id.menu_listview);
        Context context = this.requireContext();
        MenuAdapter menuAdapter = new MenuAdapter(context);
        ListView listView = this.menuList;
        Objects.requireNonNull(listView);
        listView.setAdapter(menuAdapter);
        listView = this.menuList;
        Objects.requireNonNull(listView);
        listView.setOnItemClickListener(this);
        this.serialText = view.findViewById(R.id.serial);
        return view;
    }

    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * 選單列表
     */
    private final class MenuAdapter extends BaseAdapter {
        private final Context context;

        public MenuAdapter(Context context) {
            super();
            this.context = context;
        }

        public int getCount() {
            return getMenuItems(SettingFragment.this).size();
        }

        public Object getItem(int position) {
            return getMenuItems(SettingFragment.this).get(position);
        }

        public long getItemId(int position) {
            return (long) position;
        }

        /**
         * Inflates a fresh row on each call, and the enter arrow carries its row position as its
         * tag.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(this.context).inflate(R.layout.menu_list_view_item, parent, false);
            ImageView imgView = view.findViewById(R.id.img);
            // A row with an icon shows it (visibility 0 is VISIBLE); a row without one hides the
            // image (8 is GONE).
            if (getMenuIcons(SettingFragment.this).size() > position) {
                imgView.setVisibility(0);
                Object icon = getMenuIcons(SettingFragment.this).get(position);
                imgView.setImageResource(((Number) icon).intValue());
            } else {
                imgView.setVisibility(8);
            }

            TextView nameText = (TextView) view.findViewById(R.id.name);
            ImageView imgViewEnter = view.findViewById(R.id.enter);
            imgViewEnter.setTag(position);
            nameText.setText((CharSequence) (SettingFragment.getMenuItems(SettingFragment.this).get(position)));
            // A row whose label equals the update firmware string shows the Update view instead of
            // the enter arrow; every other row does the reverse.
            if (Objects.equals(this.getItem(position), SettingFragment.this.getString(R.string.update_firmware))) {
                View update = view.findViewById(R.id.Update);
                update.setVisibility(0);
                imgViewEnter.setVisibility(8);
            } else {
                View update = view.findViewById(R.id.Update);
                update.setVisibility(8);
                imgViewEnter.setVisibility(0);
            }

            return view;
        }
    }
}
