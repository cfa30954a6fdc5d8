/*
 * Builds one ViewPager page per DeviceManager device, showing its image and name, and sends page
 * taps to the host's PagerListener. The page count is read from DeviceManager on each call, so it
 * follows the device list. The constructor needs a context that implements PagerListener and
 * throws a RuntimeException otherwise.
 */
package com.pelvetia.acetech.device;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.pelvetia.acesoft.R;
import com.pelvetia.acetech.device2.DeviceConnection;
import com.pelvetia.acetech.device2.DeviceManager;

public class DevicePagerAdapter extends PagerAdapter {
    private Context context;
    private DeviceFragment.PagerListener listener;
    private DeviceManager deviceManager;
    private LayoutInflater inflater;

    public DevicePagerAdapter(Context context) {
        this.context = context;

        // The context doubles as the tap listener, so it must be the host activity.
        if (context instanceof DeviceFragment.PagerListener) {
            listener = (DeviceFragment.PagerListener)context;
        }
        else {
            throw new RuntimeException(context.toString()
                    + " must implement IPagerInteractionListener");
        }

        deviceManager = DeviceManager.getInstance(context);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Reports the tapped page's index; the View argument is unused.
     */
    private void onPageClicked(int index, View view) {
        listener.selectPage(index);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same view that instantiateItem added and returned.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return deviceManager.getDeviceCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View view = inflater.inflate(R.layout.cell_pager_image, container, false);
        ImageView image = (ImageView)view.findViewById(R.id.device_img);
        // Page position is used as the index into getDevices(), matching getCount. The device type
        // serves as the drawable resource ID.
        image.setImageResource(((DeviceConnection) deviceManager.getDevices().get(position)).getDeviceType());

        TextView name = (TextView)view.findViewById(R.id.device_name);
        name.setText(((DeviceConnection) deviceManager.getDevices().get(position)).getName());

        container.addView(view);

        // Captures the position the page was built for, so a tap reports that device's index.
        view.setOnClickListener(v -> onPageClicked(position, v));
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is its view, as returned by instantiateItem.
        return (view == object);
    }
}
