/*
 * Converts between source types and the string keys used to filter by source. Subtypes collapse to
 * their parent name, and OpenSubsonic sources become the prefix plus a server id.
 * buildSortedLabels uses these keys to order filter labels, while expandSourceNames and
 * displayNameOf turn a chosen key back into values to match and text to show.
 */
package com.velnoro.app.domain.filtering

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceGroupInfo
import com.velnoro.djlibrary.domain.core.SourceType

object SourceNames {
/*
 * Utilities for source name formatting and matching.
 *
 * Handles conversion between UI display names (e.g., "Rekordbox") and internal
 * source type names (e.g., "RekordboxFile", "RekordboxSoundcloud"). Also handles
 * OpenSubsonic source keys and their server IDs.
 */

private val fileSourceTypes = setOf(
    SourceType.LocalFolder,
    SourceType.ExternalHarddrive,
    SourceType.USB,
    SourceType.CD
)

/**
 * Only keys whose normalized form is in this set survive buildSortedLabels. Subtype names such as
 * RekordboxFile are absent, so sourceTypeName must collapse them first.
 */
private val allSourceNames = listOf(
    SourceType.Tangle,
    SourceType.Rekordbox,
    SourceType.Soundcloud,
    SourceType.Spotify,
    SourceType.SpotifyCsv,
    SourceType.Tidal,
    SourceType.AppleMusic,
    SourceType.ITunes,
    SourceType.YouTube,
    SourceType.Bandcamp,
    SourceType.Discogs,
    SourceType.OpenSubsonic,
    SourceType.LocalFolder,
    SourceType.ExternalHarddrive,
    SourceType.USB,
    SourceType.CD,
    SourceType.Vinyl
).map { it.name }.toSet()


private val OPEN_SUBSONIC_PREFIX = "OpenSubsonic:"

fun buildSortedLabels(primaries: List<SourceGroupInfo>, showIdentifier: Boolean = false): List<String> =
    primaries
        .map { p ->
            val nameKey = if (showIdentifier) sourceKey(p.primary.source) else sourceTypeName(p.type)
            val displayNameKey = p.displayName.lowercase()
            // The display name is kept as a tiebreak only when nameKey differs from the type name,
            // as for OpenSubsonic keys with showIdentifier. Otherwise it is blank and same-type
            // entries tie.
            val displayNameKeyStored = if(nameKey == sourceTypeName(p.type)){""} else{displayNameKey}
            nameKey to displayNameKeyStored
        }
        .distinctBy { it.first }
        .filter { normalizeSourceName(it.first) in allSourceNames }
        .sortedWith(
            compareBy<Pair<String, String>> { (nameKey, _) ->
                val normalized = normalizeSourceName(nameKey)
                // "OpenSubsonic:7" normalizes to "OpenSubsonic", so every server sorts at that
                // type's sortOrder and then by display name.
                runCatching { SourceType.valueOf(normalized).sortOrder() }.getOrDefault(normalized)
            }.thenBy { (_, displayNameKey) -> displayNameKey }
        )
        .map { (n,_) -> n }

fun sourceKey(source: Source): String =
    if (source is Source.OpenSubsonic) toOpenSubsonicKey(source.id) else sourceTypeName(source.type)

fun toOpenSubsonicKey(serverId: Long): String =
    "$OPEN_SUBSONIC_PREFIX$serverId"

/**
 * "OpenSubsonic:12" gives 12. A missing prefix or a non-numeric tail gives null.
 */
fun parseOpenSubsonicId(sourceName: String): Long? =
    sourceName.takeIf { it.startsWith(OPEN_SUBSONIC_PREFIX) }
        ?.removePrefix(OPEN_SUBSONIC_PREFIX)?.toLongOrNull()

fun normalizeSourceName(name: String): String =
    if (parseOpenSubsonicId(name) != null) "OpenSubsonic" else name

/**
 * An unknown name makes valueOf throw, and runCatching turns that into false.
 */
fun isFileSourceType(sourceName: String): Boolean =
    runCatching { SourceType.valueOf(sourceName) in fileSourceTypes }.getOrDefault(false)

// Rekordbox and iTunes sub-types are reported under their parent source name
fun sourceTypeName(type: SourceType): String = when (type) {
    SourceType.RekordboxFile, SourceType.RekordboxSoundcloud,
    SourceType.RekordboxTidal, SourceType.RekordboxBeatport,
    SourceType.RekordboxBeatsource -> "Rekordbox"
    SourceType.ITunesFile -> "ITunes"
    else -> type.name
}

fun expandSourceNames(sourceName: String): List<String> {
    // "Files" is a group label that expands to the four file-backed types.
    if (sourceName == "Files") return fileSourceTypes.map { it.name }
    val parsedId = parseOpenSubsonicId(sourceName)
    // An OpenSubsonic key expands to its server id as a string, not to a type name.
    if (parsedId != null) return listOf(parsedId.toString())
    // A name that is not a source type comes back unchanged as a one-item list.
    return runCatching { SourceType.valueOf(sourceName) }.getOrNull()?.expandedTypes()?.map { it.name } ?: listOf(sourceName)
}

/**
 * Every OpenSubsonic key shows that type's display name. A name that is not a source type is shown
 * as given.
 */
fun displayNameOf(sourceName: String): String =
    runCatching { SourceType.valueOf(normalizeSourceName(sourceName)).displayName() }.getOrDefault(sourceName)
}
