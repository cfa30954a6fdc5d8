/*
 * Indexed read access that RecordAdapter uses to fill its rows.
 */
package com.pelvetia.acetech.record;

public interface RecordList<T> {
    T get(int index);

    int size();
}
