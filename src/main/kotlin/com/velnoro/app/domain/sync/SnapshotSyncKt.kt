package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.Tag

/*
 * Rules deciding whether a snapshot may carry or serve a platform version id,
 * and the bundle of a snapshot reused as-is.
 */

/**
 * Sets the platform version id only when [platformVersionId] is non-blank, every
 * item has a platform id and the items' ids at source equal those of
 * [referenceItems] in order; otherwise the version id is cleared. The items are
 * kept either way.
 */
fun TagSnapshot.withPlatformId(
    platformVersionId: String?,
    referenceItems: List<SnapshotItem>,
): TagSnapshot {
    val id = platformVersionId?.takeIf { it.isNotBlank() }
    return if (id != null && sameIdsAtSource(items, referenceItems)) {
        copy(platformVersionId = id)
    } else {
        // Clearing the id means a snapshot whose items no longer match never keeps an older
        // version id.
        copy(platformVersionId = null)
    }
}

fun sameIdsAtSource(
    candidate: List<SnapshotItem>,
    installed: List<SnapshotItem>,
): Boolean {
    // One item without a platform id fails the whole match, even if every id at source agrees.
    if (candidate.any { !it.hasPlatformId }) return false
    // The id lists are compared in order, so the same ids in a different order do not match.
    return candidate.size == installed.size &&
        candidate.map { it.idAtSource } == installed.map { it.idAtSource }
}

/**
 * Creates the bundle of a snapshot reused as-is: the pending tag is the caller's
 * own, the track sets are empty and the bundle is marked as
 * [PlatformSnapshotBundle.reusedBase].
 */
internal fun createBundle(
    snapshot: TagSnapshot,
    pendingTag: Tag,
): PlatformSnapshotBundle =
    PlatformSnapshotBundle(snapshot, pendingTag, reusedBase = true)

/**
 * Returns this snapshot when its stored platform version id equals the non-blank
 * [platformVersionId], otherwise null. A missing or blank id on either side never
 * matches.
 */
fun TagSnapshot.filterByPlatformVersion(
    platformVersionId: String?,
): TagSnapshot? {
    // A missing or blank request returns null straight away, so a blank stored id can never match
    // it.
    val current = platformVersionId?.takeIf { it.isNotBlank() } ?: return null
    return this.takeIf { stored -> stored.platformVersionId?.takeIf { it.isNotBlank() } == current }
}
