package com.velnoro.p3.api.capture

/** Extract only matching slices of a response body; empty patterns keep full body (bounded). */
object ResponseFilter {

    fun extractMatches(text: String, patterns: List<String>): String {
        if (patterns.isEmpty()) {
            return text.take(2_000_000)
        }
        // Invalid regexes are skipped; if every pattern fails to compile, the result is empty
        // rather than the full body.
        val compiled = patterns.mapNotNull { p ->
            runCatching { p.toRegex() }.getOrNull()
        }
        val sb = ArrayList<String>()
        for (re in compiled) {
            re.findAll(text).forEach { sb.add(it.value) }
        }
        return sb.joinToString("\n").take(2_000_000)
    }
}
