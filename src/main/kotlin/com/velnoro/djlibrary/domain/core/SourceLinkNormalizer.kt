/*
 * Turns a source type plus a raw id or URL into a link string, and looks up source types by name
 * among those the search result saver supports.
 */
package com.velnoro.djlibrary.domain.core

import com.velnoro.platform.search.SearchResultSaver

object SourceLinkNormalizer {
	val defaultSourceTypes: List<SourceType> = SearchResultSaver.supportedSourceTypes
	private val sourceTypes = listOf(
		SourceType.Spotify,
		SourceType.AppleMusic,
		SourceType.Tidal,
		SourceType.YouTube,
		SourceType.Soundcloud,
		SourceType.Bandcamp,
		SourceType.Discogs
	)
	/**
	 * Name lookup covers only defaultSourceTypes, so any other name gives null.
	 */
	private val sourceTypesByName = defaultSourceTypes.associateBy(SourceType::name)

	fun findSourceTypeByName(name: String): SourceType? = sourceTypesByName[name]

	fun normalizeSourceId(sourceType: SourceType, id: String, url: String?): String? {
		// Blank values count as missing, so a Spotify id of " " yields null.
		val normalizedId = id.takeIf(String::isNotBlank)
		val normalizedUrl = url?.takeIf(String::isNotBlank)

		return when (sourceType) {
			SourceType.Spotify,
			SourceType.SpotifyCsv -> normalizedId?.let { spotifyTrackUrl(it) }
			SourceType.Tidal -> normalizedId?.let { tidalTrackUrl(it) }
			SourceType.YouTube -> normalizedId?.let { youtubeWatchUrl(it) }
			SourceType.AppleMusic -> resolveAppleMusicUrl(id, normalizedUrl)
			// These types prefer the given URL, else an id that is already an http or https link.
			SourceType.Soundcloud,
			SourceType.Bandcamp,
			SourceType.Discogs,
			SourceType.Web -> normalizedUrl ?: normalizedId?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
			else -> null
		}
	}
}
