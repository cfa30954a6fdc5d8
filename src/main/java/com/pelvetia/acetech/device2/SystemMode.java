/*
 * Maps the numeric system mode in a frame to an enum constant, and back through getValue.
 */
package com.pelvetia.acetech.device2;

import java.util.NoSuchElementException;

public enum SystemMode {
    /**
     * Arcade is 1 and Normal is 0.
     */
    Arcade(1),Normal(0);

    public static final Companion Companion = new Companion();
    private final int value;
    SystemMode(int value){
        this.value = value;
    }

    public int getValue() {
        return value;
    }
    public static final class Companion {
        private Companion() {
        }

        /**
         * Searches values() in a linear scan; any number other than 0 or 1 throws
         * NoSuchElementException instead of returning null.
         */
        public final SystemMode fromValue(int value) {
            for (SystemMode type : SystemMode.values()) {
                if ((type.getValue() == value)) {
                    return type;
                }
            }
            throw new NoSuchElementException("Array contains no element matching the predicate.");
        }
    }
}
