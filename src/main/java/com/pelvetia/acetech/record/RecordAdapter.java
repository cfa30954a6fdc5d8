/*
 * Fills a list view with shot records, one row for each RecordList entry, and converts the raw
 * integer values according to the unit settings in AmmoSettings. Rows are recycled through a
 * RecordViewHolder kept in the view's tag. The first column shows either a mm:ss time or a row
 * number, and showTime and pageOffset only change how that number is worked out. Energy comes from
 * the record's speed and the ProjectileSpec mass, optionally taken per circular area using its
 * diameter. The first row is taller and shows an indicator.
 */
package com.pelvetia.acetech.record;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelvetia.acesoft.R;
import com.pelvetia.acetech.AmmoSettings;
import com.pelvetia.acetech.c0.RecordViewHolder;

import java.text.SimpleDateFormat;

public class RecordAdapter extends BaseAdapter {
    private static final String TAG = RecordAdapter.class.getName();
    private Context context;
    private int pageOffset = 0;
    private ProjectileSpec params;
    private RecordList records;
    private AmmoSettings settings;
    private boolean showTime = false;
    /**
     * format(Object) accepts a Number as epoch milliseconds, so the Long timestamp shows as the
     * minutes and seconds of that moment in the default time zone.
     */
    SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");

    public RecordAdapter(Context context, RecordList recordList, ProjectileSpec projectileSpec) {
        this.context = context;
        this.records = recordList;
        this.settings = AmmoSettings.getInstance(context);
        this.params = projectileSpec;
    }

    public void setShowTime(boolean show) {
        this.showTime = show;
    }

    public void setPageOffset(int offset) {
        this.pageOffset = offset;
    }

    @Override
    public int getCount() {
        return this.records.size();
    }

    @Override
    public Object getItem(int position) {
        return this.records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecordViewHolder holder;
        View itemView;
        // A row is inflated only when no view is offered for reuse; the holder stays attached as
        // the tag so later reuse can skip the lookups.
        if (convertView == null) {
            View inflate = LayoutInflater.from(this.context).inflate(R.layout.list_view_item, parent, false);
            RecordViewHolder newHolder = new RecordViewHolder(inflate);
            inflate.setTag(newHolder);
            itemView = inflate;
            holder = newHolder;
        } else {
            holder = (RecordViewHolder) convertView.getTag();
            itemView = convertView;
        }
        RecordItem recordItem = (RecordItem) getItem(position);
        if (!this.showTime) {
            if (this.settings.getFirstColType() != 0) {
                holder.getFirstColumnView().setText(this.timeFormat.format(Long.valueOf(recordItem.timestamp)));
            } else {
                // Counts down from the list size: with 3 records, positions 0, 1 and 2 show 3, 2
                // and 1.
                holder.getFirstColumnView().setText(String.valueOf(getCount() - position));
            }
        } else if (this.settings.getFirstColType() != 0) {
            holder.getFirstColumnView().setText(this.timeFormat.format(Long.valueOf(recordItem.timestamp)));
        } else {
            int offset = this.pageOffset;
            if (offset > 0) {
                // Example: with offset 1 and 100 records, position 0 gives 100, which wraps to 1,
                // and position 1 gives 99, which stays 99. Because offset is greater than 0,
                // number is at least 1, which the formula needs.
                int number = offset + this.records.size() - 1 - position;
                // Row numbers wrap around within 1..99
                int wrapped = number - (number - 1) / 99 * 99;
                holder.getFirstColumnView().setText(String.valueOf(wrapped));
            } else {
                holder.getFirstColumnView().setText(String.valueOf(getCount() - position));
            }
        }
        if (this.settings.getReUnit() == 1) {
            // Raw rps is scaled by 0.01 and then by 60, then rounded half-even to one decimal:
            // 1234 gives 740.4.
            float rpm = recordItem.getRps() * 0.01f * 60.0f;
            holder.getRpsView().setText(String.valueOf(Math.rint(rpm * 10.0f) / 10.0d));
        } else {
            holder.getRpsView().setText(recordItem.getRpsText());
        }
        if (this.settings.getSpeedUnit() == 1) {
            // Raw speed is multiplied by 0.01 and then by 328/100: 5000 gives 164.0.
            float speed = recordItem.getSpeed() * 0.01f * 328.0f / 100.0f;
            holder.getSpeedView().setText(String.valueOf(Math.rint(speed * 10.0f) / 10.0d));
        } else {
            holder.getSpeedView().setText(recordItem.getSpeedText());
        }
        int energyUnit = this.settings.getEnergyUnit();
        String tag = TAG;
        Log.d(tag, "Energy unit=" + energyUnit);
        if (energyUnit == 0) {
            // Energy is mass × v² / 2 with v = speed × 0.01; a mass of 0.002 and a raw speed of
            // 10000 give 10.00.
            double energy = this.params.getMass() * Math.pow(recordItem.getSpeedValue(), 2.0d) / 2.0d;
            Log.d(tag, "j=" + energy);
            holder.getEnergyView().setText(String.format("%.2f", Double.valueOf(energy)));
        } else if (energyUnit == 1) {
            double energy2 = this.params.getMass() * Math.pow(recordItem.getSpeedValue(), 2.0d) / 2.0d;
            Log.d(tag, "j=" + energy2);
            // The same energy scaled by 0.7376, the figure that the log labels ftlbs.
            double footPounds = energy2 * 0.7376000285148621d;
            Log.d(tag, "ftlbs=" + footPounds);
            holder.getEnergyView().setText(String.format("%.2f", Double.valueOf(footPounds)));
        } else {
            double energy3 = this.params.getMass() * Math.pow(recordItem.getSpeedValue(), 2.0d) / 2.0d;
            Log.d(tag, "j=" + energy3);
            // Energy is divided by the circle area π(d/2)² and multiplied by 100; an energy of 10
            // and a diameter of 2 give an area of π and a result of 318.31.
            double perArea = energy3 / (Math.pow(this.params.getDiameter() / 2.0f, 2.0d) * 3.141592653589793d) * 100.0d;
            Log.d(tag, "2j=" + perArea);
            holder.getEnergyView().setText(String.format("%.2f", Double.valueOf(perArea)));
        }
        // INVISIBLE (4) keeps the indicator's space on the other rows; only position 0 is VISIBLE
        // (0).
        holder.getIndicatorView().setVisibility(position != 0 ? 4 : 0);
        ViewGroup.LayoutParams layoutParams = holder.getContainerView().getLayoutParams();
        // The first row uses the record_item_h height and every other row uses record_item_h_2.
        layoutParams.height = (int) this.context.getApplicationContext().getResources().getDimension(position == 0 ? R.dimen.record_item_h : R.dimen.record_item_h_2);
        itemView.setLayoutParams(layoutParams);
        return itemView;
    }
}
