/*
 * Parses strict major.minor.patch strings into three ints and compares them left to right;
 * unparseable input on either side counts as not newer.
 */
@file:JvmName("Version")

package com.velnoro.p3.domain.update

/** Strict semantic-version parsing and ordering. */
object Version {
    private val VERSION_REGEX = Regex("""^(\d+)\.(\d+)\.(\d+)$""")

    fun parse(s: String): IntArray? {
        val m = VERSION_REGEX.matchEntire(s) ?: return null
        // Digit runs too large for Int, such as 99999999999, make toIntOrNull return null, so the
        // whole parse fails.
        return IntArray(3) { i -> m.groupValues[i + 1].toIntOrNull() ?: return null }
    }

    fun isNewerThan(v1: String, v2: String): Boolean {
        val a = parse(v1) ?: return false
        val b = parse(v2) ?: return false
        for (i in 0..2) {
            if (a[i] > b[i]) return true
            if (a[i] < b[i]) return false
        }
        return false
    }
}
