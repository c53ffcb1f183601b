/*
 * Describes the latest release as decoded with kotlinx.serialization; published_at and
 * manifest_sha256 come from snake_case keys, and only version and publishedAt are required.
 */
package com.velnoro.p3.domain.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LatestVersionInfo(
    val version: String,
    @SerialName("published_at") val publishedAt: String,
    val download: DownloadUrls? = null,
    val downloads: DownloadsMap? = null,
    val notes: String? = null,
    val manifest: String? = null,
    @SerialName("manifest_sha256") val manifestSha256: String? = null
)
