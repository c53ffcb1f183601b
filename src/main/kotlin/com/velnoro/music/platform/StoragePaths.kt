/*
 * Builds names by joining a fixed prefix to a suffix, either a given string or one taken from a
 * BuildBranch, and routes every name through scopedName, which bounds its length.
 */
package com.velnoro.music.platform

fun BuildBranch.withAppPrefix(): String = getBranchSuffix().withAppPrefix()

/**
 * Unlike the other branch variants, this one uses getBranchDomain rather than getBranchSuffix.
 */
fun BuildBranch.withTangleMusicPrefix(): String = getBranchDomain().withTangleMusicPrefix()

fun BuildBranch.withAuthPrefix(): String = getBranchSuffix().withAuthPrefix()

fun BuildBranch.withPendingSharesPrefix(): String =
    getBranchSuffix().withPendingSharesPrefix()

fun BuildBranch.withDbSettingsPrefix(): String = getBranchSuffix().withDbSettingsPrefix()

fun String.withAppPrefix(): String = scopedName("com.velnoro.p3", this)

fun String.withTangleMusicPrefix(): String = scopedName("app.tangle.music", this)

fun String.withAuthPrefix(): String = scopedName("tangle_auth", this)

fun String.withPendingSharesPrefix(): String =
    scopedName("pending_capture_shares", this)

fun String.withDbSettingsPrefix(): String =
    scopedName("tangle_db_settings", this)

fun scopedName(prefix: String, suffix: String): String {
    // No separator is added, so prefix "tangle_auth" with suffix "X" gives "tangle_authX".
    val full = "$prefix$suffix"
    if (full.length <= 80) return full
    // Names longer than 80 chars fall back to the prefix plus a short hex
    // form of the suffix's hash code.
    val hash = suffix.hashCode().toUInt().toString(16).take(12)
    return "$prefix-$hash"
}
