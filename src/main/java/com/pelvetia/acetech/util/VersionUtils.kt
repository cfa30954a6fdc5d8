package com.pelvetia.acetech.util

/**
 * Firmware version strings, as the device reports them and as the vendor's document lists them,
 * compared by their numbers in order: "V1.10" is newer than "1.9", "1.2" is the same as "1.02",
 * and a missing number counts as 0. Versions with no digits at all compare as trimmed text.
 */
object VersionUtils {
    private val NUMBER = Regex("\\d+")

    /**
     * True when both strings name the same version.
     */
    @JvmStatic
    fun isSameVersion(version: String, other: String): Boolean = compare(version, other) == 0

    /**
     * True when candidate is newer than current, that is when a device at current needs the
     * firmware at candidate.
     */
    @JvmStatic
    fun isNewerVersion(current: String, candidate: String): Boolean = compare(candidate, current) > 0

    private fun compare(a: String, b: String): Int {
        val x = NUMBER.findAll(a).map { it.value.trimStart('0') }.toList()
        val y = NUMBER.findAll(b).map { it.value.trimStart('0') }.toList()
        if (x.isEmpty() && y.isEmpty()) {
            return a.trim().compareTo(b.trim())
        }
        for (i in 0 until maxOf(x.size, y.size)) {
            val p = x.getOrElse(i) { "" }
            val q = y.getOrElse(i) { "" }
            val c = if (p.length != q.length) p.length - q.length else p.compareTo(q)
            if (c != 0) {
                return c
            }
        }
        return 0
    }
}
