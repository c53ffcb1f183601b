/*
 * Derives lookup keys, list kinds and cover locations from flow-field query rows. The list,
 * membership and presentation rows share one tag-key format, so keys built from different queries
 * for the same tag compare equal. Cover resolution turns nullable image columns into ImageItem
 * values. It passes the track's own image, a merge-primary fallback and album candidates to
 * TrackCoverResolver, then returns the chosen item's file path or URL.
 */
package com.velnoro.p3.data.graph.flowfield

import com.velnoro.p3.data.room.daos.FlowFieldCoverCandidateRow
import com.velnoro.p3.data.room.daos.FlowFieldListPresentationRow
import com.velnoro.p3.data.room.daos.FlowFieldListRow
import com.velnoro.p3.data.room.daos.FlowFieldMembershipRow
import com.velnoro.p3.data.room.daos.FlowFieldTrackPresentationRow
import com.velnoro.p3.data.room.entities.ImageEntity
import com.velnoro.data.sync.ImageResolver
import com.velnoro.djlibrary.domain.core.ImageItem
import com.velnoro.layout.domain.graph.flowfield.FlowFieldListKind
import com.velnoro.p3.domain.library2.TrackCoverResolver

/**
 * For tagSource "ab", sourceId 7 and tagIdAtSource "x|y" the key is "2:ab|7|3:x|y"; the length
 * prefixes keep a part that contains '|' or ':' from running into its neighbour.
 */
internal fun FlowFieldListRow.tagKey(): String =
    flowFieldTagKey(tagSource, sourceId, tagIdAtSource)

internal fun FlowFieldMembershipRow.tagKey(): String =
    flowFieldTagKey(tagSource, sourceId, tagIdAtSource)

internal fun FlowFieldListPresentationRow.tagKey(): String =
    flowFieldTagKey(tagSource, sourceId, tagIdAtSource)

internal fun FlowFieldListRow.kind(): FlowFieldListKind =
    if (hasOrder) FlowFieldListKind.PLAYLIST else FlowFieldListKind.TAG

internal fun FlowFieldTrackPresentationRow.resolveCoverUrl(
    coverCandidates: List<FlowFieldCoverCandidateRow>,
): String? {
    // Album images of candidates that carry an album, one per albumId, in ascending id order; the
    // sequence is lazy, so images are only built as far as it is consumed.
    val albumImageCandidates = coverCandidates
        .asSequence()
        .filter { it.albumId != null }
        .sortedBy { it.albumId }
        .distinctBy { it.albumId }
        .map { album -> album.albumImage() }

    return TrackCoverResolver
        .firstAvailableCover(
            primary = buildImageItem(imageType, imagePath, imageUrl, imageMirrorUrl),
            fallback = {
                // Merge-primary candidates: their cover image first, then their album image.
                val availableCovers = coverCandidates
                    .filter { it.mergePrimary != 0 }
                    .sortedBy { it.mergePrimary }
                availableCovers.firstNotNullOfOrNull { candidate -> candidate.coverImage() }
                    ?: availableCovers.firstNotNullOfOrNull { candidate -> candidate.albumImage() }
            },
            candidates = albumImageCandidates,
        )
        ?.imageLocation()
}

private fun FlowFieldCoverCandidateRow.coverImage(): ImageItem? =
    buildImageItem(coverImageType, coverImagePath, coverImageUrl, coverImageMirrorUrl)

private fun FlowFieldCoverCandidateRow.albumImage(): ImageItem? =
    buildImageItem(albumImageType, albumImagePath, albumImageUrl, albumImageMirrorUrl)

/**
 * Returns null without calling ImageResolver whenever type is null, whatever path or URL is set.
 */
private fun buildImageItem(type: String?, path: String?, url: String?, mirrorUrl: String?): ImageItem? =
    type?.let { ImageResolver.toImageItem(ImageEntity(imageType = it, path = path, url = url, mirrorUrl = mirrorUrl)) }

// Each text part is prefixed with its UTF-8 byte length.
private fun flowFieldTagKey(
    tagSource: String,
    sourceId: Long,
    tagIdAtSource: String,
): String = "${tagSource.encodeToByteArray().size}:$tagSource|$sourceId|${tagIdAtSource.encodeToByteArray().size}:$tagIdAtSource"

private fun ImageItem.imageLocation(): String = when (this) {
    is ImageItem.FileItem -> path
    is ImageItem.UrlItem -> url
}
