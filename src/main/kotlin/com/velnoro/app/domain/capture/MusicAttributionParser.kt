package com.velnoro.app.domain.capture

/**
 * 릴스 페이지 HTML에서 `clips_music_attribution_info` 블록을 찾아
 * artist/title 쌍으로 추출한다. HTML 전체를 파싱하지 않고 이스케이프된 JSON 키 패턴만 읽는다.
 *
 * 각 매치의 `body`는 첫 번째 `}`까지만 읽는다.
 */
object MusicAttributionParser {

    // HTML 안에 이스케이프된 JSON(\") 형태로 들어 있는 키를 찾는다.
    private val ATTRIBUTION_REGEX = Regex(
        """clips_music_attribution_info\\":\{(?<body>[^}]+)\}""",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Both keys are matched in their escaped-JSON form inside the body. The value capture stops
     * before any backslash or quote.
     */
    private val ARTIST_REGEX = Regex("""artist_name\\":\\"(?<value>[^\\"]*)\\"""")
    private val SONG_REGEX = Regex("""song_name\\":\\"(?<value>[^\\"]*)\\"""")

    /**
     * [html]에서 attribution 블록을 모두 파싱해 artist/title 기준(대소문자 무시)으로
     * 중복을 제거해 반환한다.
     */
    fun parse(html: String): List<InstagramMusicAttribution> {
        if (html.isBlank()) return emptyList()
        return ATTRIBUTION_REGEX.findAll(html)
            .mapNotNull { parseMatch(it) }
            .distinctBy { keyOf(it) }
            .toList()
    }

    private fun parseMatch(match: MatchResult): InstagramMusicAttribution? {
        val body = match.groups["body"]?.value ?: return null
        val artist = ARTIST_REGEX.find(body)?.groups?.get("value")?.value?.unescapeJson()
        val title = SONG_REGEX.find(body)?.groups?.get("value")?.value?.unescapeJson()
        // A block missing either name, or with a blank one, is dropped instead of returned
        // half-filled.
        if (artist.isNullOrBlank() || title.isNullOrBlank()) return null
        return InstagramMusicAttribution(title = title.trim(), artist = artist.trim())
    }

    // \" → ", \\ → \, \/ → / 순서로 JSON 이스케이프를 푼다.
    private fun String.unescapeJson(): String =
        replace("\\\"", "\"")
            .replace("\\\\", "\\")
            .replace("\\/", "/")

    /**
     * Both parts are lowercased and joined with "|", so "Artist|Song" and "artist|song" collapse.
     * distinctBy keeps the first occurrence in document order.
     */
    private fun keyOf(attribution: InstagramMusicAttribution): String =
        "${attribution.artist.lowercase()}|${attribution.title.lowercase()}"
}
