package com.velnoro.platform.bandcampdownloads

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

object BandcampDownloadManifest {
    @Serializable
    data class Entry(
        val path: String,
        val release: DownloadReleaseDto,
        val trackNumber: Int? = null,
        val format: String? = null,
        val downloadedAtMs: Long = 0,
        /**
         * Content URI the bytes were written to, if the sink exposed one;
         * null otherwise.
         */
        val uri: String? = null,
    )

    private val json = Json {
        /**
         * Fields not declared on Entry or Manifest are skipped instead of failing the whole parse.
         */
        ignoreUnknownKeys = true
        prettyPrint = false
    }

    /**
     * Any decode failure, including malformed or truncated JSON, yields an empty list, so a
     * corrupt manifest reads the same as one with no entries.
     */
    fun parseManifest(raw: String): List<Entry> = runCatching {
        json.decodeFromString(Manifest.serializer(), raw).files
    }.getOrDefault(emptyList())

    fun encodeManifest(files: List<Entry>): String =
        json.encodeToString(Manifest.serializer(), Manifest(files))

    // Incoming entries replace existing ones with the same path; result is sorted by path.
    fun mergeEntries(existing: List<Entry>, incoming: List<Entry>): List<Entry> = existing
        .associateBy { it.path }
        .toMutableMap()
        .apply { incoming.forEach { entry -> this[entry.path] = entry } }
        .values
        .sortedWith(compareBy { it.path })

    /**
     * A missing "files" key decodes as an empty list.
     */
    @Serializable
    private data class Manifest(
        val files: List<Entry> = emptyList(),
    )
}
