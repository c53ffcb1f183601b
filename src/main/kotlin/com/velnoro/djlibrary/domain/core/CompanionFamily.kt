package com.velnoro.djlibrary.domain.core

/** A desktop library whose file-backed sources accompany its own source (see [SourceTypeRules]). */
enum class CompanionFamily {
    Rekordbox,
    ITunes,
}
