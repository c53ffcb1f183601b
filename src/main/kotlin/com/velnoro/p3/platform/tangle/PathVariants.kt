/*
 * Expands one path into its combinations of separator style, trailing separator and NFC/NFD form.
 */
package com.velnoro.p3.platform.tangle

object PathVariants {
    /** Separator and Unicode-normalization spellings of the same path, without blanks or duplicates. */
    fun variants(path: String): List<String> {
        val trimmed = path.trim()
        if (trimmed.isBlank()) return emptyList()

        val slash = trimmed.replace('\\', '/')
        val backslash = trimmed.replace('/', '\\')
        val withoutTrailing = slash.trimEnd('/')

        // Each of the five separator forms goes through normalizationVariants. For example, "a/b/"
        // yields "a/b/", "a\b\", "a/b" and "a\b" once distinct removes the repeated slash form.
        return listOf(
            trimmed,
            slash,
            backslash,
            withoutTrailing,
            backslash.trimEnd('\\'),
        ).flatMap { normalizationVariants(it) }
            .distinct()
            .filter { it.isNotBlank() }
    }
}
