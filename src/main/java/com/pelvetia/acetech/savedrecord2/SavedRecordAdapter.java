/*
 * ListView adapter that shows each saved record's title and formatted date, reusing row views
 * through a RecordViewHolder kept in the view's tag. A row's button reports its position to the
 * delete listener. Its check box reads and writes the selection flag only when the list is a
 * RecordRepository.
 */
package com.pelvetia.acetech.savedrecord2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelvetia.acesoft.R;
import com.pelvetia.acetech.record.RecordList;
import com.pelvetia.acetech.savedrecord.RecordViewHolder;

public class SavedRecordAdapter extends BaseAdapter {

    private final Context context;
    private final RecordList records;
    private final OnDeleteListener deleteListener;

    public SavedRecordAdapter(Context context, RecordList records, OnDeleteListener deleteListener) {
        this.context = context;
        this.records = records;
        this.deleteListener = deleteListener;
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when records are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // inflate the view holder
        RecordViewHolder holder;
        // A null convertView means a fresh row; otherwise the holder saved in its tag is reused.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_view_item_saved_record, parent, false);
            holder = new RecordViewHolder(convertView);
            convertView.setTag(holder);
        }
        else
            holder = (RecordViewHolder) convertView.getTag();

        // The cast is unchecked, so every item in the list must be a SavedRecord.
        SavedRecord savedRecord = (SavedRecord) getItem(position);

        // update the view display
        TextView titleText = holder.getTitleText();
        titleText.setText(savedRecord.getTitle());

        TextView timeText = holder.getTimeText();
        timeText.setText(savedRecord.getFormattedDate());

        holder.getEnterButton().setOnClickListener(view -> onDeleteClicked(position, view));

        // The listener is replaced before setChecked below: on a recycled row the old listener
        // still holds the previous position and would copy this row's state onto it.
        holder.getCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (records instanceof RecordRepository)
                    ((RecordRepository)records).setSelected(position, isChecked);
            }
        });

        if (records instanceof RecordRepository)
            holder.getCheckBox().setChecked(((RecordRepository)records).isSelected(position));

        return convertView;
    }

    private void onDeleteClicked(int position, View view) {
        deleteListener.onDelete(position);
    }

    public interface OnDeleteListener {
        /**
         * id is the list position of the row whose button was clicked.
         */
        void onDelete(int id);
    }
}
