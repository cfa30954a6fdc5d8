/*
 * Supplies a fragment's title; the base fragments return empty when none is set.
 */
package com.pelvetia.acetech.base;

public interface TitledFragment
{
    String getTitle();
}
