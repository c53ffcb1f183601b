/*
 * Resolves the numeric field ids for media and sleeve condition and reads those conditions from a
 * collection item's notes. fromFields matches field names case-insensitively after trimming. It
 * falls back to ids 1 and 2 for any name it cannot find. fromItem then looks up each id among the
 * item's notes, taking the first match, and yields an ItemConditions.
 */
package com.velnoro.p3.platform.discogs.sync

import com.velnoro.p3.platform.discogs.models.DiscogsCollectionField
import com.velnoro.p3.platform.discogs.models.DiscogsCollectionItem
import com.velnoro.p3.platform.discogs.models.DiscogsCollectionNote

data class ConditionFields(
    val mediaFieldId: Int,
    val sleeveFieldId: Int,
) {
    fun fromItem(item: DiscogsCollectionItem): ItemConditions {
        // A null notes list is treated as empty, which gives both conditions as null.
        val notes = item.notes.orEmpty()
        return ItemConditions(
            media = notes.findNoteValue(mediaFieldId),
            sleeve = notes.findNoteValue(sleeveFieldId),
        )
    }

    private fun List<DiscogsCollectionNote>.findNoteValue(fieldId: Int): String? {
        // A value that is blank after trimming counts as missing, e.g. "  " gives null while "
        // Mint " gives "Mint".
        return firstOrNull { it.fieldId == fieldId }?.value?.trim()?.takeIf { it.isNotEmpty() }
    }

    override fun toString(): String =
        "DiscogsConditionFields(mediaFieldId=$mediaFieldId, sleeveFieldId=$sleeveFieldId)"

    companion object {
        val default: ConditionFields = ConditionFields(mediaFieldId = 1, sleeveFieldId = 2)

        fun fromFields(fields: List<DiscogsCollectionField>): ConditionFields {
            // Each id falls back on its own, so a list that has only "Media Condition" with id 7
            // yields ids 7 and 2.
            val media = findFieldId(fields, "Media Condition") ?: default.mediaFieldId
            val sleeve = findFieldId(fields, "Sleeve Condition") ?: default.sleeveFieldId
            return ConditionFields(media, sleeve)
        }

        private fun findFieldId(
            fields: List<DiscogsCollectionField>,
            name: String,
        ): Int? = fields.firstOrNull { it.name.trim().equals(name, ignoreCase = true) }?.id
    }
}
