package com.velnoro.p3.data.room

/**
 * SQL emitter for musical-key sorting.
 *
 * This is a pure string helper with no app dependencies — it can be
 * unit-tested as plain Kotlin.
 *
 * Each pitch class lists its enharmonic spellings, which share the same rank.
 * Keys with no known spelling sort after all known keys.
 */
private val PITCH_CLASS_SPELLINGS: List<List<String>> = listOf(
    listOf("C", "B#"),
    listOf("C#", "Db"),
    listOf("D"),
    listOf("D#", "Eb"),
    listOf("E", "Fb"),
    listOf("F", "E#"),
    listOf("F#", "Gb"),
    listOf("G"),
    listOf("G#", "Ab"),
    listOf("A"),
    listOf("A#", "Bb"),
    listOf("B", "Cb"),
)

/** Rank assigned to any key that does not match a known pitch class. */
private const val UNKNOWN_KEY_RANK: Int = 24

/**
 * Build an ORDER BY clause that sorts [column] by musical key rather than
 * raw string.
 *
 * The emitted CASE maps each spelling to a key rank 0..23 (two per pitch
 * class, major = even, minor = even+1); any other non-empty string falls
 * to 24, and empty or blank values to NULL.
 * The final `column COLLATE NOCASE direction` term makes the handful of
 * equal-rank keys deterministic.
 *
 * The spellings are fixed ASCII constants; [column] and [direction] are
 * inserted into the SQL text as given.
 *
 * [column] must be a column reference. [direction] must be `"ASC"` or `"DESC"`.
 */
fun musicalKeyOrderTerms(column: String, direction: String): String {
    val terms = mutableListOf<String>()
    for ((pitchClass, spellings) in PITCH_CLASS_SPELLINGS.withIndex()) {
        for (spelling in spellings) {
            // The rank is pitch index times two, plus one for minor. For example, "Db" is 2 and
            // "C#m" is 3, while "Bb" is 20 and "Bbm" is 21.
            terms += "WHEN '$spelling' THEN ${pitchClass * 2}"
            terms += "WHEN '${spelling}m' THEN ${pitchClass * 2 + 1}"
        }
    }
    // NULLIF turns blank values into NULL so that they get no rank. Matching uses the trimmed text
    // as written, so "am" falls to 24 while "Am" is 19.
    val caseExpr =
        "CASE WHEN NULLIF(TRIM($column), '') IS NULL THEN NULL ELSE " +
            "CASE TRIM($column) ${terms.joinToString(" ")} ELSE $UNKNOWN_KEY_RANK END END"
    // The second term orders keys of equal rank, such as "C#" and "Db", or any two unknown keys.
    return "$caseExpr $direction, $column COLLATE NOCASE $direction"
}
