/*
 * Holds a width and height given at construction.
 */
package com.pelvetia.acetech.device2;

public final class Dimension {
    private int width;
    private int height;

    public Dimension(int width, int height){
        this.width = width;
        this.height = height;
    }

}
