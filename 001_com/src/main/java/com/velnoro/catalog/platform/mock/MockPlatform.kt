package com.velnoro.catalog.platform.mock

/** The platforms the mock engine fakes. */
public enum class MockPlatform {
    Spotify,
    SoundCloud,
}
