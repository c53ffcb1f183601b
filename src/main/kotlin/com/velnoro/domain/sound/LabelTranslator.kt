package com.velnoro.domain.sound

interface LabelTranslator {

    /**
     * Maps a batch of catalog ids to their preview URLs.
     */
    suspend fun resolvePreviewUrls(catalogIds: List<String>): Map<String, String>

    /**
     * The empty companion lets factories be added as LabelTranslator.Companion extensions.
     */
    companion object
}
