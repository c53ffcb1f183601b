package com.velnoro.app.platform.features

/**
 * Flags are visible only in debug builds, and there only when they are `alwaysVisible` or
 * belong to a [DevOptionsFlagGroup.Release] group.
 */
fun isVisible(flag: DevOptionsFlag): Boolean =
    isVisibleIn(flag, currentFlavor())

/**
 * A non-debug flavor hides every flag, whatever the flag's fields say.
 */
fun isVisibleIn(flag: DevOptionsFlag, flavor: AppFlavor): Boolean =
    if (flavor == AppFlavor.DEBUG) {
        flag.alwaysVisible || flag.group is DevOptionsFlagGroup.Release
    } else {
        false
    }

/**
 * Groups flags into the sections shown on the Dev Options screen, in display order:
 * [DevOptionsFlagGroup.Developer] first, then [DevOptionsFlagGroup.Release] sections sorted by
 * their [DevOptionsFlagGroup.Release.version] (numeric-aware), then [DevOptionsFlagGroup.Beta],
 * then [DevOptionsFlagGroup.Released], then [DevOptionsFlagGroup.Demo]. Empty groups are omitted.
 */
fun groupIntoSections(
    flags: List<DevOptionsFlag> = DevOptionsFlag.entries,
    groupOf: (DevOptionsFlag) -> DevOptionsFlagGroup = { it.group },
): List<DevOptionsFlagSection> {
    val grouped = flags.groupBy(groupOf)
    // Only Release versions that some flag actually uses get a section. They are sorted ascending,
    // so "1.9" comes before "1.10".
    val releaseGroups = grouped.keys
        .filterIsInstance<DevOptionsFlagGroup.Release>()
        .sortedWith { a, b -> compareReleaseVersions(a, b) }
    // This list fixes the display order. Within a section, flags keep their input order because
    // groupBy preserves it.
    val ordered = listOf(DevOptionsFlagGroup.Developer) +
        releaseGroups +
        listOf(
            DevOptionsFlagGroup.Beta,
            DevOptionsFlagGroup.Released,
            DevOptionsFlagGroup.Demo,
        )
    // A group with no flags has no key in the map, so it is skipped.
    return ordered.mapNotNull { group ->
        grouped[group]?.let { DevOptionsFlagSection(group, it) }
    }
}

/**
 * Compares two dotted version strings numerically per dot-separated component (so `1.9` sorts
 * before `1.10`), falling back to lexicographic comparison on ties.
 */
fun compareVersions(a: String, b: String): Int {
    // A non-numeric component counts as 0, so "1.x" equals "1.0" numerically and the string
    // comparison below decides.
    val aParts = a.split('.').map { it.trim().toIntOrNull() ?: 0 }
    val bParts = b.split('.').map { it.trim().toIntOrNull() ?: 0 }
    val size = maxOf(aParts.size, bParts.size)
    for (i in 0 until size) {
        // Missing trailing components count as 0, so "1.0" and "1.0.0" tie here.
        val cmp = (aParts.getOrElse(i) { 0 }).compareTo(bParts.getOrElse(i) { 0 })
        if (cmp != 0) return cmp
    }
    // Numerically equal despite different spelling (e.g. "1.0" vs "1.0.0") — order deterministically.
    return a.compareTo(b)
}

/** Release sections are ordered by their numeric version. */
private fun compareReleaseVersions(a: DevOptionsFlagGroup.Release, b: DevOptionsFlagGroup.Release): Int =
    compareVersions(a.version, b.version)
