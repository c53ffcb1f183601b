package com.velnoro.app.domain.capture

/**
 * `MusicAttributionParser.parse`가 산출하는 하나의 음악 트랙 — 릴스의
 * `clips_music_attribution_info` 블록에 들어 있는 아티스트/트랙 쌍.
 */
data class InstagramMusicAttribution(val title: String, val artist: String)
