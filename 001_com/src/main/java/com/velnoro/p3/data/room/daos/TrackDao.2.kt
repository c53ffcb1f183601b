package com.velnoro.p3.data.room.daos

/**
 * Build a SQL expression that normalises a column for text comparison:
 * accented characters are folded to ASCII, common punctuation becomes spaces,
 * and the result is space-collapsed, trimmed and lowercased.
 */
private fun sqliteNormaliseExpression(column: String): String {
    // 1) COALESCE + accented character REPLACE chains
    val marks: String = run {
        // COALESCE makes a NULL column normalise to '' rather than NULL.
        val expr = "COALESCE($column, '')"
        // Folded before LOWER, which in SQLite changes only ASCII letters, so uppercase accented
        // letters need their own entries.
        val diacs: List<Pair<String, String>> = listOf(
            "À" to "A", "Á" to "A", "Â" to "A", "Ã" to "A", "Ä" to "A", "Å" to "A",
            "à" to "a", "á" to "a", "â" to "a", "ã" to "a", "ä" to "a", "å" to "a",
            "È" to "E", "É" to "E", "Ê" to "E", "Ë" to "E",
            "è" to "e", "é" to "e", "ê" to "e", "ë" to "e",
            "Ì" to "I", "Í" to "I", "Î" to "I", "Ï" to "I",
            "ì" to "i", "í" to "i", "î" to "i", "ï" to "i",
            "Ò" to "O", "Ó" to "O", "Ô" to "O", "Õ" to "O", "Ö" to "O", "Ø" to "O",
            "ò" to "o", "ó" to "o", "ô" to "o", "õ" to "o", "ö" to "o", "ø" to "o",
            "Ù" to "U", "Ú" to "U", "Û" to "U", "Ü" to "U",
            "ù" to "u", "ú" to "u", "û" to "u", "ü" to "u",
            "Ý" to "Y", "ý" to "y", "ÿ" to "y",
            "Ñ" to "N", "ñ" to "n", "Ç" to "C", "ç" to "c",
            "Ð" to "D", "ð" to "d", "Þ" to "T", "þ" to "t", "ß" to "s",
            "Ć" to "C", "ć" to "c", "Č" to "C", "č" to "c",
            "Š" to "S", "š" to "s", "Ž" to "Z", "ž" to "z",
            "Ř" to "R", "ř" to "r", "Ě" to "E", "ě" to "e",
            "Ů" to "U", "ů" to "u",
        )
        // The first pair ends up innermost, so it is applied first.
        diacs.fold(expr) { acc, (from, to) ->
            "REPLACE($acc, ${sqlStringLiteral(from)}, ${sqlStringLiteral(to)})"
        }
    }

    // 2) Strip common punctuation → replace with space
    val punct = listOf("(", ")", "[", "]", "-", ",", ":", ".", "!", "?", "'", "\"", "&", "/")
    // Punctuation becomes a space so "a-b" stays two words; the three later passes collapse runs
    // of up to 8 spaces into one.
    val stripped = punct.fold(marks) { acc, ch ->
        "REPLACE($acc, ${sqlStringLiteral(ch)}, ' ')"
    }

    // 3) TRIM + collapse spaces + LOWER
    return "LOWER(TRIM(REPLACE(REPLACE(REPLACE($stripped, '  ', ' '), '  ', ' '), '  ', ' ')))"
}

/**
 * Doubles quotes so the apostrophe entry becomes the literal '''' instead of ending the string.
 */
private fun sqlStringLiteral(value: String): String =
    "'" + value.replace("'", "''") + "'"
