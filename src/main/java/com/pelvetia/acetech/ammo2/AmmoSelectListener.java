/*
 * Receives a tapped entry's list position and its name, diameter and weight texts.
 */
package com.pelvetia.acetech.ammo2;

public interface AmmoSelectListener
{
    void onSelected(int ammoNumber, String[] message);
}
