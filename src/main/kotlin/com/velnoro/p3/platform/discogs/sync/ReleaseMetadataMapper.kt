/*
 * Turns Discogs release data into a short list of Metadata entries for format, format details,
 * catalog number and country. buildMetadata takes formats and labels from the basic information
 * when that list is non-empty, and from the detail otherwise. It hands them to the public helpers,
 * which trim text and return null when nothing usable remains. Null results are left out of the
 * list.
 */
package com.velnoro.p3.platform.discogs.sync

import com.velnoro.djlibrary.domain.core.Metadata
import com.velnoro.p3.platform.discogs.models.DiscogsBasicInformation
import com.velnoro.p3.platform.discogs.models.DiscogsFormat
import com.velnoro.p3.platform.discogs.models.DiscogsLabel
import com.velnoro.p3.platform.discogs.models.DiscogsReleaseDetail

internal object ReleaseMetadataMapper {

    // Container formats that are passed over when a more specific format is listed.
    private val genericFormatNames = setOf("box set", "all media")

    /**
     * Lowercased names map to output names, and only "reel-to-reel" changes, to "reel". Names not
     * listed pass through lowercased.
     */
    private val formatNameAliases = mapOf(
        "vinyl" to "vinyl",
        "cd" to "cd",
        "cassette" to "cassette",
        "file" to "file",
        "minidisc" to "minidisc",
        "dvd" to "dvd",
        "reel-to-reel" to "reel",
    )

    fun buildMetadata(
        information: DiscogsBasicInformation?,
        detail: DiscogsReleaseDetail?,
    ): List<Metadata> {
        // An empty list in information counts as absent, so the detail's list is used instead.
        val formats = information?.formats?.takeIf { it.isNotEmpty() }
            ?: detail?.formats
            ?: emptyList()
        val labels = information?.labels?.takeIf { it.isNotEmpty() }
            ?: detail?.labels
            ?: emptyList()
        val country = detail?.country?.trim()?.takeIf { it.isNotEmpty() }
        return listOfNotNull(
            primaryFormatName(formats)?.let { Metadata("format", it) },
            formatDetails(formats)?.let { Metadata("format_details", it) },
            catalogNumber(labels)?.let { Metadata("catalog_number", it) },
            country?.let { Metadata("country", it) },
        )
    }

    fun primaryFormatName(formats: List<DiscogsFormat>): String? {
        val candidates = formats.filter { it.name.isNotBlank() }
        val primary = candidates.firstOrNull {
            it.name.trim().lowercase() !in genericFormatNames
        } ?: candidates.firstOrNull() ?: return null
        val name = primary.name.trim().lowercase()
        return formatNameAliases[name] ?: name
    }

    fun formatDetails(formats: List<DiscogsFormat>): String? =
        formats.mapNotNull { describeFormat(it) }
            .joinToString(" + ")
            .ifEmpty { null }

    private fun describeFormat(format: DiscogsFormat): String? {
        val name = format.name.trim()
        if (name.isEmpty()) return null
        val qty = format.qty?.trim().orEmpty()
        // A quantity of "0" or "1" is left out. For example, qty "2", name "Vinyl", descriptions
        // ["LP"] and text "Red" give "2×Vinyl, LP, Red".
        val head = if (qty.isNotEmpty() && qty != "0" && qty != "1") "${qty}×$name" else name
        val descriptions = (format.descriptions.orEmpty() + listOfNotNull(format.text))
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        return (listOf(head) + descriptions).joinToString(", ")
    }

    /**
     * Only the first label is checked, and a catalog number of "none" in any letter case counts as
     * missing.
     */
    fun catalogNumber(labels: List<DiscogsLabel>): String? =
        labels.firstOrNull()?.catno?.trim()
            ?.takeIf { it.isNotEmpty() && !it.equals("none", ignoreCase = true) }
}
