package com.pelvetia.acetech.savedrecord2;

import android.content.Context;

import com.pelvetia.acetech.db.NoteDao;
import com.pelvetia.acetech.record.RecordList;

import java.util.List;

public class RecordRepository implements RecordList<SavedRecord>{

    private NoteDao database;
    private List<SavedRecord> records;

    public RecordRepository(Context context) {
        database = new NoteDao(context);
        records = database.getAllNotes();
    }

    /**
     * Delete the selected records from the database
     */
    public void deleteSelected() {
        // Walks backwards so that removing an entry does not shift the indices still to visit.
        for (int i = records.size() - 1 ; i >= 0 ; --i)
            if (records.get(i).isSelected()) {
                // Each entry is deleted from the database first, then removed from the in-memory
                // list.
                database.deleteNote(records.get(i).getRecordId());
                records.remove(i);
            }
    }

    @Override
    public SavedRecord get(int position) {
        return records.get(position);
    }

    /**
     * Get the selection status of an entry at the given position
     * @param position index to the list
     * @return selected or not
     */
    public boolean isSelected(int position) {
        return records.get(position).isSelected();
    }

    /**
     * Reload the database to refresh the listing
     */
    public void reload() {
        // Replaces the whole list; positions held by adapters now refer to the new one.
        records = database.getAllNotes();
    }

    /**
     * Set the selection status for an entry at the given position
     * @param position index to the list
     * @param selected boolean flag
     */
    public void setSelected(int position, boolean selected) {
        records.get(position).setSelected(selected);
    }

    /**
     * Change the name for an entry
     * @param id index to the list
     * @param name new name
     */
    public void updateName(int id, String name) {
        // id is a list position. The stored data JSON is written back unchanged alongside the new
        // name.
        database.updateNote(records.get(id).getRecordId(), name, records.get(id).getDataJson());
        records.get(id).setName(name);
    }

    @Override
    public int size() {
        return records.size();
    }
}
