package com.velnoro.djlibrary.domain.core

import com.velnoro.music.platform.PlatformInfo

private val iTunesTypes = setOf(SourceType.ITunes, SourceType.ITunesFile)
private val deviceLimitedTypes = setOf(
    SourceType.Rekordbox,
    SourceType.RekordboxFile,
    SourceType.RekordboxSoundcloud,
    SourceType.RekordboxTidal,
    SourceType.RekordboxBeatport,
    SourceType.RekordboxBeatsource,
) + iTunesTypes

/**
 * Whether this source supports sync / device flows in the current environment.
 * - Not a device-limited type → [SourceDeviceSupport.Supported].
 * - [hostAvailable] is false → [SourceDeviceSupport.ReadOnly].
 * - Otherwise the matching desktop app decides between
 *   [SourceDeviceSupport.Supported] and [SourceDeviceSupport.ReadOnly].
 *
 * Parameters default to the live environment.
 */
fun deviceSupport(
    type: SourceType,
    hostAvailable: Boolean = PlatformInfo.Availability.isAvailable(),
    apps: DesktopSourceApps = DesktopSourceApps.detect(),
): SourceDeviceSupport {
    // Types outside the device-limited set are always supported, whatever the host or installed
    // apps.
    if (type !in deviceLimitedTypes) return SourceDeviceSupport.Supported
    // An unavailable host makes every limited type read-only, even if the matching app is present.
    if (!hostAvailable) return SourceDeviceSupport.ReadOnly
    // Only iTunes types consult apps.itunes. Every other limited type, meaning all the Rekordbox
    // variants, consults apps.rekordbox.
    val appReady = if (type in iTunesTypes) apps.itunes else apps.rekordbox
    return if (appReady) SourceDeviceSupport.Supported else SourceDeviceSupport.ReadOnly
}

/** Convenience overload using [Source.type]. */
fun deviceSupport(
    source: Source,
    hostAvailable: Boolean = PlatformInfo.Availability.isAvailable(),
    apps: DesktopSourceApps = DesktopSourceApps.detect(),
): SourceDeviceSupport = deviceSupport(source.type, hostAvailable, apps)

/** Convenience form on the type itself, for the live environment. */
fun SourceType.deviceSupport(): SourceDeviceSupport = deviceSupport(this)

/**
 * Read-only message for one or more source names.
 *
 * Four variants via 2×2 branching on [hostAvailable] and the number of names:
 *   - hostAvailable = true,  single  → "{Name} isn't available for this computer's operating system. You can still see, tag, and organize its tracks here."
 *   - hostAvailable = true,  multi   → "{Names} aren't available for this computer's operating system. You can still see, tag, and organize their tracks here."
 *   - hostAvailable = false, single  → "{Name} syncs only on a computer. You can still see, tag, and organize its tracks on any device."
 *   - hostAvailable = false, multi   → "{Names} sync only on a computer. You can still see, tag, and organize their tracks on any device."
 */
fun readOnlyMessage(
    names: List<String>,
    hostAvailable: Boolean,
): String {
    // An empty list throws IllegalArgumentException, so callers must filter before calling.
    require(names.isNotEmpty()) { "At least one read-only source name is required" }
    // For example, ["A", "B", "C"] gives "A, B and C" and ["A", "B"] gives "A and B", with no
    // comma before "and".
    val namePhrase = when {
        names.size == 1 -> names.single()
        else -> names.dropLast(1).joinToString(", ") + " and " + names.last()
    }
    val single = names.size == 1
    // Singular or plural pronoun, matching the verb choice below.
    val rest = if (single) "You can still see, tag, and organize its tracks"
               else "You can still see, tag, and organize their tracks"
    // Branch order matters: the single-name host case is tested first, so the second branch only
    // sees multiple names.
    return when {
        hostAvailable && single -> "$namePhrase isn't available for this computer's operating system. $rest here."
        hostAvailable           -> "$namePhrase aren't available for this computer's operating system. $rest here."
        single                  -> "$namePhrase syncs only on a computer. $rest on any device."
        else                    -> "$namePhrase sync only on a computer. $rest on any device."
    }
}

/** Convenience overload for a single source name. */
fun readOnlyMessage(
    name: String,
    hostAvailable: Boolean = PlatformInfo.Availability.isAvailable(),
): String = readOnlyMessage(listOf(name), hostAvailable)
