/*
 * Empty class with no fields or methods.
 */
package com.pelvetia.acetech.device2;

public final class Placeholder {
}
