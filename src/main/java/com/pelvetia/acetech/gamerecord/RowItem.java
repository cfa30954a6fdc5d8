/*
 * Empty marker type; it declares no methods for implementers to provide.
 */
package com.pelvetia.acetech.gamerecord;

public interface RowItem {
}
