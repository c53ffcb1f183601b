package com.velnoro.djlibrary.domain.core

/**
 * The kind of a data source. Stored by name (see `SourceTypeEntity`), so constants are never
 * renamed; [id] is a stable number per type.
 */
enum class SourceType(val id: Int) {
    Tangle(0),
    Rekordbox(1),
    Soundcloud(2),
    Spotify(3),
    YouTube(4),
    Bandcamp(5),
    Discogs(6),
    AppleMusic(7),
    Vinyl(8),
    RekordboxSoundcloud(9),
    RekordboxTidal(10),
    RekordboxBeatport(11),
    RekordboxBeatsource(12),
    Tidal(13),
    SpotifyCsv(14),
    OpenSubsonic(15),
    Web(16),
    LocalFolder(17),
    ExternalHarddrive(18),
    USB(19),
    CD(20),
    RekordboxFile(21),
    ITunes(22),
    ITunesFile(23),
    ;

    /** Platforms that offer a catalog search. */
    val isSearchable: Boolean
        get() = this in searchable

    /** Position in user-facing lists; Rekordbox and iTunes variants follow their parent. */
    fun sortOrder(): Int = displayOrder.indexOf(this)

    fun displayName(): String = when (this) {
        Tangle -> "Tangle"
        Rekordbox -> "Rekordbox"
        Soundcloud -> "SoundCloud"
        Spotify -> "Spotify"
        YouTube -> "YouTube"
        Bandcamp -> "Bandcamp"
        Discogs -> "Discogs"
        AppleMusic -> "Apple Music"
        Vinyl -> "Vinyl"
        RekordboxSoundcloud -> "Rekordbox (SoundCloud)"
        RekordboxTidal -> "Rekordbox (Tidal)"
        RekordboxBeatport -> "Rekordbox (Beatport)"
        RekordboxBeatsource -> "Rekordbox (Beatsource)"
        Tidal -> "Tidal"
        SpotifyCsv -> "Spotify(csv)"
        OpenSubsonic -> "Music server"
        Web -> "Web"
        LocalFolder -> "Local folder"
        ExternalHarddrive -> "External hard drive"
        USB -> "USB"
        CD -> "CD"
        RekordboxFile -> "Rekordbox Files"
        ITunes -> "iTunes"
        ITunesFile -> "iTunes Files"
    }

    fun label(): String = displayName()

    /** The types a user-facing type stands for: Rekordbox and iTunes cover their file variants. */
    fun expandedTypes(): List<SourceType> = when (this) {
        Rekordbox -> listOf(
            Rekordbox, RekordboxFile, RekordboxSoundcloud, RekordboxTidal, RekordboxBeatport, RekordboxBeatsource,
        )
        ITunes -> listOf(ITunes, ITunesFile)
        else -> listOf(this)
    }

    /** Catalog platforms whose track ids are the same on every device. */
    fun supportsGlobalIds(): Boolean = this in globalIdTypes

    /** Sources whose tracks live on this machine and are known by a local row id. */
    fun isLocal(): Boolean = this in localTypes

    fun supportsLocalObservations(): Boolean = isLocal()

    fun supportsObservations(): Boolean = isLocal() || supportsGlobalIds()

    /** A track can be looked up on its platform by its id there. */
    fun supportsIdLookup(): Boolean = supportsGlobalIds()

    /** The platform can be asked for a track's BPM and key by its id there. */
    fun supportsBpmKey(): Boolean = supportsGlobalIds()

    fun isPlayable(): Boolean = this != Tangle && this != Vinyl

    /** A file-backed companion alone doesn't keep a track; it only accompanies its library's own source. */
    fun retainsTrack(): Boolean = !SourceTypeRules.isFileBacked(this)

    /** Durations from this source match the recording, so they can be compared between matches. */
    fun hasReliableDuration(): Boolean = this in reliableDurationTypes

    /** Tangle's own lists take tracks whatever the source filter says. */
    fun isAlwaysTargetable(): Boolean = this == Tangle

    /** Types whose ids are valid ids of this type's platform. */
    fun matchingSourceTypes(): List<SourceType> = when (this) {
        Spotify, SpotifyCsv -> listOf(Spotify, SpotifyCsv)
        else -> listOf(this)
    }

    /** Same platform, but ids in another library's form, so they can't be used for this type. */
    fun conflictsWith(other: SourceType): Boolean =
        other != this && other !in matchingSourceTypes() && platformFamily() != null && platformFamily() == other.platformFamily()

    fun isMatchable(): Boolean = isSearchable || this == SpotifyCsv

    fun canMatch(other: SourceType): Boolean = other in matchingSourceTypes()

    private fun platformFamily(): SourceType? = when (this) {
        Spotify, SpotifyCsv -> Spotify
        Tidal, RekordboxTidal -> Tidal
        Soundcloud, RekordboxSoundcloud -> Soundcloud
        else -> null
    }

    companion object {
        private val searchable = setOf(Spotify, Soundcloud, YouTube, Tidal, AppleMusic, Bandcamp, Discogs, OpenSubsonic)

        private val globalIdTypes = setOf(Soundcloud, Spotify, Tidal, YouTube, Bandcamp, Discogs, AppleMusic)

        private val localTypes = setOf(
            Rekordbox, RekordboxFile, LocalFolder, ExternalHarddrive, USB, CD, ITunes, ITunesFile,
        )

        private val reliableDurationTypes = setOf(
            Spotify, Tidal, AppleMusic, Soundcloud, Bandcamp, OpenSubsonic, Rekordbox, RekordboxFile, LocalFolder,
            ExternalHarddrive, USB, CD, ITunes, ITunesFile,
        )

        private val displayOrder = listOf(
            Tangle, Rekordbox, RekordboxFile, RekordboxSoundcloud, RekordboxTidal, RekordboxBeatport,
            RekordboxBeatsource, Soundcloud, Spotify, SpotifyCsv, Tidal, AppleMusic, ITunes, ITunesFile, YouTube,
            Bandcamp, Discogs, OpenSubsonic, Web, LocalFolder, ExternalHarddrive, USB, CD, Vinyl,
        )

        fun all(): List<SourceType> = entries

        fun searchableSources(): List<SourceType> = entries.filter { it.isSearchable }
    }
}
