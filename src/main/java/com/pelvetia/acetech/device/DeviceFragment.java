/*
 * Shows the devices held by the DeviceManager singleton in two views: a ViewPager with one page
 * per device and a ListView with one row per device. Both adapters read their counts and items
 * from DeviceManager whenever they are asked, so a notifyDataSetChanged call shows its current
 * state. The arrow buttons move the pager within its bounds. Each page change updates the status
 * button and arrow icons for the device at that index. Taps on the status button, a page or a list
 * row pass a device index to the host activity's PagerListener. While the fragment is resumed, a
 * five-second timer redraws the list rows.
 */
package com.pelvetia.acetech.device;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.pelvetia.acesoft.R;
import com.pelvetia.acetech.base.BaseFragment2;
import com.pelvetia.acetech.device2.ConnectionState;
import com.pelvetia.acetech.device2.ConnectionType;
import com.pelvetia.acetech.device2.DeviceConnection;
import com.pelvetia.acetech.device2.DeviceManager;

import com.trello.rxlifecycle3.android.FragmentEvent;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class DeviceFragment extends BaseFragment2 implements ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener, View.OnClickListener {
    private static final String TAG = DeviceFragment.class.getName();

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    ViewPager viewPager;

    ImageButton leftButton;

    ImageButton rightButton;

    Button connectionStatus;

    ListView deviceList;

    private String firstArg;
    private String secondArg;
    /**
     * Set from the host activity in onAttach and cleared in onDetach; onClick and onItemClick call
     * it directly, so they expect the fragment to be attached.
     */
    private PagerListener listener5;
    private DevicePagerAdapter pagerAdapter;
    private DeviceListAdapter listAdapter;
    /**
     * Handle to the current polling timer, kept so that it can be disposed on pause or before a
     * new timer starts.
     */
    private Disposable pollSubscription;

    // Refreshes the device list every 5 seconds until the fragment is paused.
    private void startPolling() {
        // Disposing any earlier timer first means that two resumes in a row leave only one timer
        // running.
        if (pollSubscription != null) {
            pollSubscription.dispose();
        }
        // The first tick comes five seconds after subscribing, not at once. Ticks arrive on
        // RxJava's computation thread, so observeOn moves them to the main thread before the
        // adapter touches views. The PAUSE binding ends the stream as well as stopPolling.
        pollSubscription = Observable
                .interval(5L, TimeUnit.SECONDS)
                .compose(bindUntilEvent(FragmentEvent.PAUSE))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::refreshList);
    }

    private void stopPolling() {
        if (pollSubscription != null) {
            pollSubscription.dispose();
        }
    }

    /**
     * The tick value is ignored, and only the list adapter is notified. getView then reads each
     * device's state again, so row visibility and backgrounds follow connection changes.
     */
    private void refreshList(Long aLong) {
        listAdapter.notifyDataSetChanged();
    }

    /**
     * The View parameter is unused and exists so this method fits View.OnClickListener as a method
     * reference. With 3 pages, index 1 moves to 2, while index 2 stays put.
     */
    private void showNextPage(View view) {
        int count = pagerAdapter.getCount();

        if (count == 0) {
            return;
        }

        int index = viewPager.getCurrentItem();
        if (index < count - 1) {
            viewPager.setCurrentItem(index + 1);
        }
    }

    /**
     * Mirror of showNextPage: from index 2 it moves to 1, and at index 0 it does nothing.
     */
    private void showPreviousPage(View view) {
        if (pagerAdapter.getCount() == 0) {
            return;
        }

        int index = viewPager.getCurrentItem();
        if (index > 0) {
            viewPager.setCurrentItem(index - 1);
        }
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment DeviceFragment.
     */
    public static DeviceFragment newInstance(String param1, String param2) {
        DeviceFragment fragment = new DeviceFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Uses the pager index as the DeviceManager index, which holds because the pager adapter
     * builds page i from device i. CONNECTED sets the connected label and the "_o" arrow
     * drawables, and DISCONNECTED sets the other label and the plain arrows. Any other state
     * leaves the previous text and icons as they were.
     */
    private void updateConnectionStatus() {
        int index = viewPager.getCurrentItem();

        ConnectionState cs = DeviceManager.getInstance(getContext()).getStatus(index);
        if (cs == ConnectionState.CONNECTED) {
            connectionStatus.setText(R.string.connected);
            leftButton.setImageResource(R.drawable.arrow_point_left_o);
            rightButton.setImageResource(R.drawable.arrow_point_right_o);
        } else if (cs == ConnectionState.DISCONNECTED) {
            connectionStatus.setText(R.string.disconnected);
            leftButton.setImageResource(R.drawable.arrow_point_left);
            rightButton.setImageResource(R.drawable.arrow_point_right);
        }
    }

    /**
     * Implemented by the host activity to receive device selections
     * and to be told when this fragment is attached.
     */
    public interface PagerListener {
        /**
         * Receives an index into DeviceManager's device list, coming from a pager page, a list row
         * or the status button.
         */
        void selectPage(int index);
        /**
         * Called from onAttach with this fragment.
         */
        void onFragmentAttached(Fragment fragment);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the activity so the detached fragment no longer holds it.
        listener5 = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling runs only between onResume and onPause.
        stopPolling();
    }

    @Override
    public void onResume() {
        super.onResume();
        startPolling();
    }

    /**
     * Public counterpart of the timer callback: it notifies both adapters so that the pager and
     * the list both read DeviceManager again.
     */
    public void refreshList() {
        pagerAdapter.notifyDataSetChanged();
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onPageSelected(int i) {
        // Fires for swipes, for arrow taps and for setCurrentItem calls alike, so the status
        // button always follows the selected page.
        updateConnectionStatus();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.connection_status) {
            // With no devices, getCurrentItem still returns 0, which is not a valid device index,
            // so the tap is ignored.
            if (DeviceManager.getInstance(getContext()).getDeviceCount() == 0) {
                return;
            }
            int index = viewPager.getCurrentItem();
            listener5.selectPage(index);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The list position is passed on unchanged as the device index, because rows are built in
        // DeviceManager order and hidden rows keep their positions.
        listener5.selectPage(i);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement PagerListener; otherwise attaching fails with a
        // RuntimeException.
        if (context instanceof PagerListener) {
            listener5 = (PagerListener)context;
            listener5.onFragmentAttached(this);
        }
        else {
            throw new RuntimeException(context.toString()
                    + " must implement MyPagerAdapter.IPagerListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstArg = getArguments().getString(ARG_PARAM1);
            secondArg = getArguments().getString(ARG_PARAM2);
        }
        // Sets the title field inherited from BaseFragment2 to the app name.
        title = getString(R.string.app_name);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        // DevicePagerAdapter casts its context to PagerListener. getContext here is the host
        // activity, which onAttach has already checked.
        pagerAdapter = new DevicePagerAdapter(getContext());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
        connectionStatus = (Button) view.findViewById(R.id.connection_status);
        connectionStatus.setOnClickListener(this);
        rightButton = (ImageButton) view.findViewById(R.id.right_btn);
        rightButton.setOnClickListener(this::showNextPage);
        leftButton = (ImageButton) view.findViewById(R.id.left_btn);
        leftButton.setOnClickListener(this::showPreviousPage);

        deviceList = (ListView) view.findViewById(R.id.device_list);
        listAdapter = new DeviceListAdapter(getContext());
        deviceList.setAdapter(listAdapter);
        deviceList.setOnItemClickListener(this);

        return view;
    }

    /**
     * Builds list rows from DeviceManager. A device that is neither ready nor connected gets a row
     * collapsed to height 0 rather than being removed, so row positions stay equal to device
     * indices.
     */
    private class DeviceListAdapter extends BaseAdapter {
        /**
         * Height of the row background as set in the layout, captured from the first row drawn; 0
         * means it has not been captured yet.
         */
        private int itemHeight = 0;
        /**
         * Used only to inflate rows; the other lookups use the fragment's getContext.
         */
        private Context context;

        public DeviceListAdapter(Context ctx) {
            context = ctx;
        }

        @Override
        public int getCount() {
            return DeviceManager.getInstance(getContext()).getDeviceCount();
        }

        @Override
        public Object getItem(int i) {
            return DeviceManager.getInstance(getContext()).getDevice(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int index, View view, ViewGroup viewGroup) {
            ViewHolder holder;

            // A new row is inflated only when there is no recycled view; recycled rows reuse the
            // ViewHolder stored in their tag.
            if (view == null) {
                holder = new ViewHolder();

                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.device_list_view_item, viewGroup, false);

                holder.nameText = (TextView)view.findViewById(R.id.name);
                holder.iconImage = (ImageView)view.findViewById(R.id.img);
                holder.background = view.findViewById(R.id.bg);

                view.setTag(holder);
            }
            else {
                holder = (ViewHolder) view.getTag();
            }

            // Remember the original row height so hidden rows can be restored.
            if (itemHeight == 0) {
                itemHeight = holder.background.getLayoutParams().height;
            }

            final DeviceConnection devConn = (DeviceConnection)(getItem(index));
            // A row is restored to the saved height because a recycled view may have been
            // collapsed for an earlier device.
            if (devConn.isReady() || devConn.getConnectionState() == ConnectionState.CONNECTED) {
                ViewGroup.LayoutParams params = holder.background.getLayoutParams();
                params.height = itemHeight;
                holder.background.setLayoutParams(params);
            }
            else {
                ViewGroup.LayoutParams params = holder.background.getLayoutParams();
                params.height = 0;
                holder.background.setLayoutParams(params);
            }

            // BLE devices use round_bg7 when their key is invalid and round_bg7_org when it is
            // valid; all other connection types use round_bg7_org.
            if (devConn.getConnectionType() == ConnectionType.Ble) {
                int bg = !devConn.isKeyValid() ? R.drawable.round_bg7 : R.drawable.round_bg7_org;
                holder.background.setBackground(getContext().getDrawable(bg));
            }
            else {
                holder.background.setBackground(getContext().getDrawable(R.drawable.round_bg7_org));
            }

            // getDeviceType is used directly as a drawable resource ID.
            holder.iconImage.setImageResource(((DeviceConnection)getItem(index)).getDeviceType());
            holder.nameText.setText(((DeviceConnection)getItem(index)).getName());

            return view;
        }

        /**
         * Caches the row's child views so that findViewById runs only when a row is inflated.
         */
        class ViewHolder {
            TextView nameText;
            ImageView iconImage;
            View background;
        }
    }
}
