/*
 * Returns its string argument unchanged; the top-level function compiles into a JVM class named
 * IdentityUtil.
 */
@file:JvmName("IdentityUtil")

package com.velnoro.music.platform

fun identity(s: String): String {
    return s
}
