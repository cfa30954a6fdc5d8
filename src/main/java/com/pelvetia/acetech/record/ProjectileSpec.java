/*
 * Supplies the mass and diameter that RecordAdapter uses for its energy figures.
 */
package com.pelvetia.acetech.record;

public interface ProjectileSpec {
    float getDiameter();

    float getMass();
}
