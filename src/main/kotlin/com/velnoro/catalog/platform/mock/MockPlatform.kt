package com.velnoro.catalog.platform.mock

/** The platforms the mock engine fakes. */
public enum class MockPlatform(public val displayName: String) {
    Spotify("Spotify"),
    SoundCloud("SoundCloud"),
}
