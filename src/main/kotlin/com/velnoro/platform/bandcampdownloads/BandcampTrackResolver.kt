/*
 * Maps requested paths inside the Bandcamp download folder to track sources. It reads the
 * configured folder path and checks that it resolves to the same folder as the one being asked
 * about. It then lists the downloads on the IO dispatcher, keeps those whose encoded path matches
 * a request, groups them by release and passes the groups to the importer.
 */
package com.velnoro.platform.bandcampdownloads

import com.velnoro.app.data.file.encodeDocumentUri
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.TrackSource
import com.velnoro.p3.platform.filesync.TrackSourceLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Resolves track sources for paths inside the configured Bandcamp download folder. */
class BandcampTrackResolver(
    private val session: PathSetting,
    private val client: BandcampDownloadGateway,
    private val resolver: BandcampPurchaseImporter,
) : TrackSourceLoader {
    override suspend fun loadTrackSources(
        file: Source.File,
        paths: List<String>,
    ): Map<String, TrackSource> {
        if (paths.isEmpty()) return emptyMap()
        // Only the folder configured for Bandcamp downloads is handled here.
        val folderPath = session.currentValue() ?: return emptyMap()
        val folder = resolver.findFolderByPath(folderPath)
        // Returns nothing unless the asked folder equals the resolved one.
        if (folder != file) return emptyMap()
        // Requested paths and downloaded paths are compared by their encoded form.
        val pathByKey = paths.associateBy(::encodeDocumentUri)
        // Each kept download takes the caller's path string with backslashes turned to slashes, so
        // "a\b.mp3" becomes "a/b.mp3".
        val matched =
            withContext(Dispatchers.IO) { client.listDownloads(folderPath) }
                .mapNotNull {
                    (pathByKey[encodeDocumentUri(it.path)] ?: return@mapNotNull null)
                        .replace('\\', '/').let { path -> it.copy(path = path) }
                }
        if (matched.isEmpty()) return emptyMap()
        // Downloads are grouped by sale item id, and each group's first entry supplies the release
        // for the whole group.
        val albums =
            matched.groupBy { it.entry.release.saleItemId }.values.map { files ->
                files.map { DownloadedFile(it.path, it.entry.trackNumber) } to files.first().entry.release
            }
        return resolver.collectTrackSources(albums)
    }
}
