package com.velnoro.domain.merge

/** Name keys for album matching, over the text helpers in TrackMerge.kt. */
object NameNormalizer {
    /** Accents stripped, lower case, punctuation and whitespace runs collapsed (see [normalizeText]). */
    fun normalize(name: String): String = normalizeText(name)

    /** Artist credits split into single names and lower-cased (see [normalizeArtistNames]). */
    fun normalizeArtistNames(names: List<String>): Set<String> = names.normalizeArtistNames()
}
