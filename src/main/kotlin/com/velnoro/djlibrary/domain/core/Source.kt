/*
 * Models each configured data source as a sealed, serializable hierarchy: one data class per
 * platform, plus a nested sealed `File` family for folder-tree sources. Every subtype fixes its
 * `type` with a getter, so the subclass itself decides the `SourceType`. `displayName` falls back
 * to the type's name, and the subtypes that carry their own text (`SpotifyCsv`, `OpenSubsonic`,
 * `Web`, `File`) show that text unless it is blank. Serialization goes through the sealed
 * hierarchy, so the concrete subclass is recorded with each value.
 */
package com.velnoro.djlibrary.domain.core

import java.net.URI
import kotlinx.serialization.Serializable

/**
 * One data source instance (a row of `source_instances`): its [id] and its [type]. Platforms
 * are one subtype each; file-based sources share [File].
 */
@Serializable
sealed class Source {
    abstract val id: Long
    /**
     * Each override is a getter with no backing field, so kotlinx.serialization writes only the
     * constructor properties, and the type is recovered from the subclass on decoding.
     */
    abstract val type: SourceType

    /** Name shown to the user; file sources and music servers show their own name. */
    open val displayName: String
        get() = type.displayName()

    /**
     * True for every platform subtype, including `SpotifyCsv`, `OpenSubsonic` and `Web`, even
     * though those carry a name or path of their own.
     */
    fun isNotFile(): Boolean = this !is File

    /**
     * Equality of these single-field data classes compares `id` within one subclass only.
     * `Tangle(1)` equals `Tangle(1)`, but `Tangle(1)` never equals `Rekordbox(1)`.
     */
    @Serializable
    data class Tangle(override val id: Long) : Source() {
        override val type: SourceType get() = SourceType.Tangle
    }

    @Serializable
    data class Rekordbox(override val id: Long) : Source() {
        override val type: SourceType get() = SourceType.Rekordbox
    }

    @Serializable
    data class Soundcloud(override val id: Long) : Source() {
        override val type: SourceType get() = SourceType.Soundcloud
    }

    @Serializable
    data class Spotify(override val id: Long) : Source() {
        override val type: SourceType get() = SourceType.Spotify
    }

    @Serializable
    data class YouTube(override val id: Long) : Source() {
        override val type: SourceType get() = SourceType.YouTube
    }

    @Serializable
    data class Bandcamp(override val id: Long) : Source() {
        override val type: SourceType get() = SourceType.Bandcamp
    }

    @Serializable
    data class Discogs(override val id: Long) : Source() {
        override val type: SourceType get() = SourceType.Discogs
    }

    @Serializable
    data class AppleMusic(override val id: Long) : Source() {
        override val type: SourceType get() = SourceType.AppleMusic
    }

    @Serializable
    data class Vinyl(override val id: Long) : Source() {
        override val type: SourceType get() = SourceType.Vinyl
    }

    @Serializable
    data class RekordboxSoundcloud(override val id: Long) : Source() {
        override val type: SourceType get() = SourceType.RekordboxSoundcloud
    }

    @Serializable
    data class RekordboxTidal(override val id: Long) : Source() {
        override val type: SourceType get() = SourceType.RekordboxTidal
    }

    @Serializable
    data class RekordboxBeatport(override val id: Long) : Source() {
        override val type: SourceType get() = SourceType.RekordboxBeatport
    }

    @Serializable
    data class RekordboxBeatsource(override val id: Long) : Source() {
        override val type: SourceType get() = SourceType.RekordboxBeatsource
    }

    @Serializable
    data class Tidal(override val id: Long) : Source() {
        override val type: SourceType get() = SourceType.Tidal
    }

    @Serializable
    data class ITunes(override val id: Long) : Source() {
        override val type: SourceType get() = SourceType.ITunes
    }

    /** A Spotify export file; [rootPath] is where the export was read from, if known. */
    @Serializable
    data class SpotifyCsv(
        override val id: Long,
        val name: String,
        val rootPath: String? = null,
    ) : Source() {
        override val type: SourceType get() = SourceType.SpotifyCsv
        /**
         * A blank or whitespace-only name shows the type's label instead; for example, a name of "
         * " displays "Spotify(csv)".
         */
        override val displayName: String get() = name.ifBlank { type.displayName() }
    }

    /** An OpenSubsonic / Funkwhale server account. */
    @Serializable
    data class OpenSubsonic(
        override val id: Long,
        val username: String,
        val serverUrl: String,
    ) : Source() {
        override val type: SourceType get() = SourceType.OpenSubsonic

        /** The server's host name, or the URL as given when it has none. */
        val host: String
            get() = runCatching { URI(serverUrl.trim()).host }.getOrNull() ?: serverUrl

        /**
         * `URI.host` is null when the URL has no authority, for example a bare word like "music",
         * which parses as a relative path. It is also null when parsing throws, because
         * `runCatching` turns the exception into null. In both cases the raw `serverUrl` is shown,
         * and a blank `serverUrl` ends as "Music server".
         */
        override val displayName: String get() = host.ifBlank { type.displayName() }

        /** Whether any of [sources] is this server account. */
        fun holdsAnyOf(sources: Collection<Source>): Boolean = sources.any { it == this }
    }

    /** Tracks kept from a web page of one [host]. */
    @Serializable
    data class Web(
        override val id: Long,
        val host: String,
    ) : Source() {
        override val type: SourceType get() = SourceType.Web
        /**
         * A blank host falls back to "Web".
         */
        override val displayName: String get() = host.ifBlank { type.displayName() }
    }

    /** A folder tree of music files. */
    @Serializable
    sealed class File : Source() {
        abstract val name: String
        abstract val rootPath: String
        /**
         * Every concrete `File` subtype defaults this to an empty list, so decoding data without
         * the field still succeeds.
         */
        abstract val defaultTagIds: List<DefaultTagId>

        /**
         * Shared by all `File` subtypes; for example, a `USB` with a blank name displays "USB".
         */
        override val displayName: String get() = name.ifBlank { type.displayName() }

        /**
         * All six `File` subtypes share the same four fields and differ only in the `type` they
         * report.
         */
        @Serializable
        data class LocalFolder(
            override val id: Long,
            override val name: String,
            override val rootPath: String,
            override val defaultTagIds: List<DefaultTagId> = emptyList(),
        ) : File() {
            override val type: SourceType get() = SourceType.LocalFolder
        }

        @Serializable
        data class ExternalHarddrive(
            override val id: Long,
            override val name: String,
            override val rootPath: String,
            override val defaultTagIds: List<DefaultTagId> = emptyList(),
        ) : File() {
            override val type: SourceType get() = SourceType.ExternalHarddrive
        }

        @Serializable
        data class USB(
            override val id: Long,
            override val name: String,
            override val rootPath: String,
            override val defaultTagIds: List<DefaultTagId> = emptyList(),
        ) : File() {
            override val type: SourceType get() = SourceType.USB
        }

        @Serializable
        data class CD(
            override val id: Long,
            override val name: String,
            override val rootPath: String,
            override val defaultTagIds: List<DefaultTagId> = emptyList(),
        ) : File() {
            override val type: SourceType get() = SourceType.CD
        }

        /**
         * `SourceTypeRules.isFileBacked` counts this type as a companion in the Rekordbox family,
         * so `isSameOrCompanion` matches it against a plain Rekordbox root.
         */
        @Serializable
        data class RekordboxFile(
            override val id: Long,
            override val name: String,
            override val rootPath: String,
            override val defaultTagIds: List<DefaultTagId> = emptyList(),
        ) : File() {
            override val type: SourceType get() = SourceType.RekordboxFile
        }

        /**
         * The iTunes counterpart of `RekordboxFile`: it is file-backed in the iTunes companion
         * family, and `retainsTrack()` is false for its type.
         */
        @Serializable
        data class ITunesFile(
            override val id: Long,
            override val name: String,
            override val rootPath: String,
            override val defaultTagIds: List<DefaultTagId> = emptyList(),
        ) : File() {
            override val type: SourceType get() = SourceType.ITunesFile
        }
    }
}
