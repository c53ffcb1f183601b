/*
 * Cleans track and album text for searching. Each strip function applies its own regex
 * replacements and returns a new string, so callers choose the order. joinUnique merges two
 * strings by comparing lowercased, punctuation-free token lists. SearchAttemptLabel formats one
 * search attempt as a log line.
 */
package com.velnoro.music.platform

/** Text clean-ups that turn track and album names into search queries. */
object SearchTextNormalizer {
    fun normalizeSpace(value: String): String {
        return value.collapseSpaces()
    }

    fun joinUnique(left: String, right: String): String {
        return left.appendUnlessContained(right)
    }

    fun stripTrackNumber(value: String): String {
        // "Artist - A2. Song" becomes "Artist - Song", because $1 puts back the matched " - " or
        // start of text.
        return value.replace(Regex("(^|\\s-\\s)\\s*[AaBb]{1,2}\\d{1,2}\\.\\s+"), "$1")
    }

    fun stripEditionSuffix(value: String): String {
        // Each pass is anchored at the end, so "Album, Vol. 2 - EP" loses " - EP" first and then
        // ", Vol. 2".
        return value
            .replace(
            Regex("(?i)\\s*[-\u2013\u2014]\\s*(EP|Single|LP|Deluxe(\\s+Edition)?|Remastered(\\s+\\d{4})?|Expanded(\\s+Edition)?|Anniversary(\\s+Edition)?|Special(\\s+Edition)?|Bonus\\s+Track(s)?(\\s+Version)?)\\s*$"),
            ""
        )
            .replace(
            Regex("(?i)\\s*,\\s*Vol\\.?\\s*\\d+\\s*$"),
            ""
        )
            .replace(
            Regex("(?i)\\s*\\((Deluxe(\\s+Edition)?|Remastered(\\s+\\d{4})?|Bonus\\s+Track(s)?(\\s+Version)?)\\)\\s*$"),
            ""
        )
    }

    fun stripTrailingDashes(value: String): String {
        return value.replace(Regex("[\\s\\-\u2013\u2014]+$"), "")
    }

    fun stripParentheses(value: String): String {
        return value.replace(Regex("\\s*\\([^)]*\\)\\s*"), " ")
    }

    fun stripLabelSuffix(value: String): String {
        // "Song - Blue Sky Records" becomes "Song"; the lazy 1 to 40 non-dash run stops before the
        // label word.
        return value.replace(Regex("(?i)\\s*[-\u2013\u2014]\\s*[^-\u2013\u2014]{1,40}?\\s+(records|recordings|music|ltd)\\s*$"), "")
    }

    fun stripSymbols(value: String): String {
        // "AC/DC" becomes "AC DC", and repeated spaces remain until normalizeSpace.
        return value.replace(Regex("[^\\p{L}\\p{N}\\s-]"), " ")
    }

    fun stripFeaturing(value: String): String {
        return value.replace(Regex("\\s+(feat\\.?|ft\\.?|featuring)\\s+.*$", RegexOption.IGNORE_CASE), "")
    }

    private fun String.collapseSpaces(): String {
        return trim().replace(Regex("\\s+"), " ")
    }

    // Returns the right part alone when its tokens already contain this string's tokens in order.
    private fun String.appendUnlessContained(other: String): String {
        val right = other.trim()
        if (isBlank()) return right
        if (right.isBlank()) return trim()
        // Left "Blue" with right "Blue Moon" returns "Blue Moon", but left "Moon" with right
        // "Night" returns "Moon Night".
        return if (right.containsTokenRun(this)) {
            right
        } else {
            "$this $right".collapseSpaces()
        }
    }

    private fun String.containsTokenRun(other: String): Boolean {
        val hayTokens = tokenizeForMatch()
        val needleTokens = other.tokenizeForMatch()
        // Whole tokens must match, so "moon" is found in "blue moon" but not in "blue moonlight".
        if (needleTokens.isEmpty() || needleTokens.size > hayTokens.size) return false
        val lastStart = hayTokens.size - needleTokens.size
        for (start in 0..lastStart) {
            if (hayTokens.subList(start, start + needleTokens.size) == needleTokens) {
                return true
            }
        }
        return false
    }

    private fun String.tokenizeForMatch(): List<String> {
        return lowercase()
            .replace(Regex("[^\\p{L}\\p{N}\\s]"), " ")
            .split(Regex("\\s+"))
            .filter { token -> token.isNotBlank() }
    }
}

/**
 * As a () -> String, it defers building the text until invoked; index 0 of 3 attempts prints
 * "1/3".
 */
class SearchAttemptLabel(
    private val tag: String,
    private val attemptIndex: Int,
    private val attempts: List<SearchQueryBuilder.SearchQuery>,
    private val kind: String,
    private val query: SearchQueryBuilder.SearchQuery
) : () -> String {
    override fun invoke(): String {
        return describe()
    }

    fun describe(): String {
        return "[SearchAttempt][$tag] ${attemptIndex + 1}/${attempts.size} kind=$kind query=\"${query.query}\""
    }
}
