/*
 * Looks up the six views of a record row once, in the constructor, so the adapter can reuse them
 * through the getters instead of searching the row again.
 */
package com.pelvetia.acetech.c0;

import android.view.View;
import android.widget.TextView;

import com.pelvetia.acesoft.R;

/**
 * Holds the views of one row of R.layout.list_view_item (RecordAdapter). The container is the
 * row itself, whose height the adapter sets.
 */
public class RecordViewHolder {
    private final TextView firstColumnView;
    private final TextView rpsView;
    private final TextView speedView;
    private final TextView energyView;
    private final View indicatorView;
    private final View containerView;

    /**
     * Each lookup yields null if the row has no view with that id, and the matching getter then
     * returns null.
     */
    public RecordViewHolder(View row) {
        firstColumnView = row.findViewById(R.id.first_column);
        rpsView = row.findViewById(R.id.rps);
        speedView = row.findViewById(R.id.speed);
        energyView = row.findViewById(R.id.energy);
        indicatorView = row.findViewById(R.id.indicator);
        // The container is a child view found by id inside the row, not the row that was passed
        // in.
        containerView = row.findViewById(R.id.container);
    }

    public TextView getFirstColumnView() {
        return firstColumnView;
    }

    public TextView getRpsView() {
        return rpsView;
    }

    public TextView getSpeedView() {
        return speedView;
    }

    public TextView getEnergyView() {
        return energyView;
    }

    public View getIndicatorView() {
        return indicatorView;
    }

    public View getContainerView() {
        return containerView;
    }
}
