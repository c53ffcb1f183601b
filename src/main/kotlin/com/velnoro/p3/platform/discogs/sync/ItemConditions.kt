/*
 * Carries an item's media and sleeve condition and turns the present ones into metadata entries.
 */
package com.velnoro.p3.platform.discogs.sync

import com.velnoro.djlibrary.domain.core.Metadata

data class ItemConditions(
    val media: String?,
    val sleeve: String?,
) {
    /**
     * Null conditions are skipped, so both null gives an empty list; the keys match
     * conditionFieldNames.
     */
    fun toMetadata(): List<Metadata> = buildList {
        media?.let { add(Metadata("media_condition", it)) }
        sleeve?.let { add(Metadata("sleeve_condition", it)) }
    }

    override fun toString(): String = "DiscogsItemConditions(media=$media, sleeve=$sleeve)"
}
