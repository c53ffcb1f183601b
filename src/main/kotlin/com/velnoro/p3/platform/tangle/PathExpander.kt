/*
 * Replaces a leading ~ or ~/ with the user home and trims the result, e.g. " ~/Music/ " with home
 * /Users/a/ gives /Users/a/Music.
 */
package com.velnoro.p3.platform.tangle

object PathExpander {
    fun expand(path: String): String {
        val trimmed = path.trim()
        if (trimmed == "~") return HomeDirectory.userHome()
        if (trimmed.startsWith("~/")) {
            val home = HomeDirectory.userHome()
            return "${home.trimEnd('/')}/${trimmed.removePrefix("~/")}".trimEnd('/')
        }
        return trimmed
    }
}
