/*
 * Picks BPM and key from Rekordbox-family values in a fixed order, falling back to the given value
 * when none supplies one.
 */
package com.velnoro.djlibrary.domain.core

object ValueSelector {
    fun firstBpm(values: List<RekordboxValueInput>, fallback: Float?): Float? {
        return sortedRekordboxValues(values)
            .firstNotNullOfOrNull { it.bpm }
            ?: fallback
    }

    fun firstKey(values: List<RekordboxValueInput>, fallback: String?): String? {
        return sortedRekordboxValues(values)
            .firstNotNullOfOrNull { value ->
                value.key?.takeIf { it.isNotBlank() }
            }
            ?: fallback
    }

    /**
     * Plain Rekordbox sorts first, then source type name, sourceId and idAtSource, so apart from
     * exact ties the input order does not matter; for example, Rekordbox ids 5 (no BPM) and 2 (BPM
     * 124) give 124.
     */
    private fun sortedRekordboxValues(values: List<RekordboxValueInput>): List<RekordboxValueInput> {
        return values
            .filter { SourceUtils.isRekordboxFamily(it.sourceType) }
            .sortedWith(
                compareBy<RekordboxValueInput> {
                    if (it.sourceType == SourceType.Rekordbox) 0 else 1
                }
                    .thenBy { it.sourceType.name }
                    .thenBy { it.sourceId }
                    .thenBy { it.idAtSource },
            )
    }
}
