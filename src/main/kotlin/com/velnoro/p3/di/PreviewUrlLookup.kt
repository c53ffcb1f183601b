package com.velnoro.p3.di

import com.velnoro.domain.sound.LabelTranslator
import com.velnoro.music.platform.AppleMusicPlatform

/**
 * Adapter: AppleMusicPlatform → LabelTranslator.
 * Maps catalog ids to preview URLs, skipping songs without a preview.
 */
internal class PreviewUrlLookup(private val platform: AppleMusicPlatform) : LabelTranslator {
    /**
     * Songs without a preview URL are dropped, so the map can hold fewer keys than the ids given.
     * On a repeated catalog id, the last entry wins.
     */
    override suspend fun resolvePreviewUrls(catalogIds: List<String>): Map<String, String> {
        return platform
            .getCatalogSongs(catalogIds)
            .mapNotNull { it.previewUrl?.let { url -> it.catalogId to url } }
            .toMap()
    }
}
