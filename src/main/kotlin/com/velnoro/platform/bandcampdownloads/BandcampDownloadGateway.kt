package com.velnoro.platform.bandcampdownloads

/**
 * Download operations for Bandcamp releases: transfer, manifest and index writing,
 * and listing of what has already been downloaded.
 */
interface BandcampDownloadGateway {
    fun requestDownload(url: String, downloadType: String): ByteSink

    /**
     * Takes a ByteSink, the type requestDownload returns; availableFormats is a Set, so duplicate
     * values are held only once.
     */
    fun downloadRelease(
        stream: ByteSink,
        streamUrl: String,
        item: DownloadReleaseDto,
        sanitizedName: String,
        availableFormats: Set<Int>,
    ): DownloadResult

    fun writeManifest(directory: String, entries: List<BandcampDownloadManifest.Entry>)

    fun writeIndex(directory: String, audioPaths: List<String>)

    fun listDownloads(directory: String): List<RecordedDownload>
}
