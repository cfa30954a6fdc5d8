package com.pelvetia.acetech.device2;

/**
 * The selected ammo's settings: its slot index (1-based), the unit, and the bullet dimension and
 * weight in hundredths. DeviceConnection publishes it when the device reports or is given a new
 * ammo setting, and AmmoSettings when the user changes the selected ammo.
 */
public final class DeviceEvent {
    private final int index;
    private final int unit;
    private final int dim;
    private final int weight;

    public DeviceEvent(int index, int unit, int dim, int weight) {
        this.index = index;
        this.unit = unit;
        this.dim = dim;
        this.weight = weight;
    }

    public int getIndex() {
        return index;
    }

    public int getUnit() {
        return unit;
    }

    public int getDim() {
        return dim;
    }

    public int getWeight() {
        return weight;
    }

    @Override
    public String toString() {
        return "DeviceEvent> index:" + index + ", unit:" + unit + ", dim:" + dim + ", weight:" + weight;
    }
}
