/*
 * Models one track decoded from a JSON payload, with snake_case keys mapped to Kotlin properties,
 * and derives a single display artist line from its artist credits. Every field except id has a
 * default, so absent keys decode to null or an empty list.
 */
package com.velnoro.music.platform.opensubsonic

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FunkwhaleTrack(
    val id: Long,
    val title: String? = null,
    val position: Int? = null,
    @SerialName("disc_number") val discNumber: Int? = null,
    val mbid: String? = null,
    @SerialName("creation_date") val creationDate: String? = null,
    val album: FunkwhaleAlbum? = null,
    @SerialName("artist_credit") val artistCredit: List<FunkwhaleArtistCredit> = emptyList(),
    val uploads: List<FunkwhaleUpload> = emptyList(),
    val tags: List<String> = emptyList(),
    @SerialName("attributed_to") val attributedTo: FunkwhaleActor? = null,
) {
    /**
     * Artist line built from `artist_credit`: credits sorted by index (missing
     * index counts as 0), each credit followed by its `joinphrase`, then trimmed.
     * Null when the result is empty.
     */
    val artistLine: String?
        get() {
            // sortedWith is stable, so credits with equal indexes keep their list order; for
            // example, "A" with joinphrase " & " followed by "B" yields "A & B".
            val rendered = artistCredit
                .sortedWith(ArtistCreditIndexComparator())
                .joinToString(separator = "") { credit ->
                    (credit.credit ?: "") + (credit.joinphrase ?: "")
                }
                .trim()
            return rendered.ifEmpty { null }
        }

    /**
     * A null index compares as 0, so a credit with index -1 sorts ahead of one with no index.
     */
    private class ArtistCreditIndexComparator : Comparator<FunkwhaleArtistCredit> {
        override fun compare(a: FunkwhaleArtistCredit, b: FunkwhaleArtistCredit): Int =
            (a.index ?: 0).compareTo(b.index ?: 0)
    }
}
