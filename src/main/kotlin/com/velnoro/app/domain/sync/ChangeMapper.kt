/*
 * Maps a confirmed review's resolved conflicts by each preview's tagIdAtSource.
 */
package com.velnoro.app.domain.sync

import com.velnoro.p3.domain.sync.merge.ConflictResolution

/**
 * Previews with no conflict or no resolution are skipped; a repeated tagIdAtSource keeps the last
 * resolution.
 */
fun mapResolvedChanges(confirm: MergeDecision.Confirm): Map<String, ConflictResolution> =
    confirm.resolvedPlaylists
    .mapNotNull { preview -> preview.conflict?.resolution?.let { preview.tagIdAtSource to it } }
    .toMap()
