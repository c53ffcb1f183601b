/*
 * Serializable wrapper for a list of download jobs; the jobs field is required when decoding.
 */
package com.velnoro.platform.bandcampdownloads

import kotlinx.serialization.Serializable

@Serializable
internal data class JobsResponse(val jobs: List<DownloadJobDto>)
