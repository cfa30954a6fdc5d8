/*
 * Holds a list of RecordHeader subtypes and exposes it as a plain List<RecordHeader>.
 */
package com.pelvetia.acetech.device2;

import com.pelvetia.acetech.replay.RecordHeader;

import java.util.List;

public final class ItemList {
    private List<? extends RecordHeader> items;

    public ItemList(List<? extends RecordHeader> data) {
        items = data;
    }

    /**
     * The unchecked cast changes only the static type; callers get the stored list object itself.
     */
    public List<RecordHeader> getItems() {
        return (List<RecordHeader>) items;
    }
}
