package com.velnoro.music.platform

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The captured private data for one signed-in fan. */
@Serializable
data class BandcampPrivateItems(
    val fanId: Long,
    val capturedAtMs: Long,
    val items: List<Tralbum> = emptyList(),
    val wishlist: List<Tralbum> = emptyList(),
) {
    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        /** Lenient decode that ignores unknown keys; returns null for blank or corrupt input. */
        fun parseOrNull(text: String?): BandcampPrivateItems? {
            if (text.isNullOrBlank()) return null
            // A missing fanId or capturedAtMs fails the decode and yields null, while absent items
            // or wishlist fall back to empty lists.
            return runCatching { json.decodeFromString<BandcampPrivateItems>(text) }
                .getOrNull()
        }
    }
}
