/*
 * Holds a single int set at construction.
 */
package com.pelvetia.acetech.device2;

public final class Value {
    private int value;
    public Value(int value){
        this.value=value;
    }

    public int getValue() {
        return value;
    }
}
