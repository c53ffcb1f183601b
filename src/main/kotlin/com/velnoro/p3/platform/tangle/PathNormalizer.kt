/*
 * Trims, turns backslashes into slashes and drops trailing ones, so "/" becomes empty.
 */
package com.velnoro.p3.platform.tangle

object PathNormalizer {
    fun normalize(path: String): String {
        return path.trim().replace('\\', '/').trimEnd('/')
    }
}
