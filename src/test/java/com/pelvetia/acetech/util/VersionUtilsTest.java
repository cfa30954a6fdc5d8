/*
 * Checks VersionUtils comparisons. Versions compare by their numeric parts, so a leading "V",
 * leading zeros and trailing zero parts do not matter. Parts of any length are compared, an empty
 * version is treated as the oldest, and text-only versions compare after trimming.
 */
package com.pelvetia.acetech.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionUtilsTest {
    @Test
    public void versionsCompareByTheirNumbers() {
        // "02" and "2" are equal as numbers, and "1.0" equals "1.0.0", so missing parts count as
        // zero.
        assertTrue(VersionUtils.isSameVersion("V1.02", "1.2"));
        assertTrue(VersionUtils.isSameVersion("1.0", "1.0.0"));
        assertFalse(VersionUtils.isSameVersion("1.0", "1.0.1"));
        // 10 is greater than 9 as a number even though "1.10" sorts before "1.9" as text.
        assertTrue(VersionUtils.isNewerVersion("1.9", "1.10"));
        assertFalse(VersionUtils.isNewerVersion("1.10", "1.9"));
        assertFalse(VersionUtils.isNewerVersion("2.0", "V2.0"));
        assertTrue(VersionUtils.isNewerVersion("9.99", "10.0"));
        // The second part has 20 digits, more than a long can hold, and must still compare as
        // larger.
        assertTrue(VersionUtils.isNewerVersion("1", "12345678901234567890"));
    }

    @Test
    public void missingVersionsAndTextOnlyVersions() {
        // A device that reports nothing is older than any stored firmware; an empty stored version
        // (a placeholder row) is never newer.
        assertTrue(VersionUtils.isNewerVersion("", "1.0"));
        assertFalse(VersionUtils.isNewerVersion("1.0", ""));
        assertFalse(VersionUtils.isSameVersion("", "1.0"));
        // Spaces around a text-only version are ignored, and different words are not equal.
        assertTrue(VersionUtils.isSameVersion(" beta ", "beta"));
        assertFalse(VersionUtils.isSameVersion("alpha", "beta"));
    }
}
