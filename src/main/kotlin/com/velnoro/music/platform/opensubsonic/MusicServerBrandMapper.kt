/*
 * Turns each account's reported server type into a brand, then attaches it to the source whose
 * server URL and username make the same account key.
 */
package com.velnoro.music.platform.opensubsonic

import com.velnoro.djlibrary.domain.core.Source

/**
 * Case and surrounding spaces are ignored, so " Navidrome" maps to Navidrome. A null or unknown
 * type gives null.
 */
fun parseBrand(value: String?): MusicServerBrand? = when (value?.trim()?.lowercase()) {
    "navidrome" -> MusicServerBrand.Navidrome
    "funkwhale" -> MusicServerBrand.Funkwhale
    "ampache" -> MusicServerBrand.Ampache
    else -> null
}

fun musicServerBrandsBySourceId(
    sources: List<Source.OpenSubsonic>,
    accounts: List<OpenSubsonicAccount>,
): Map<Long, MusicServerBrand> {
    val accountByKey = accounts.mapNotNull { account ->
        parseBrand(account.profile.serverType)?.let { account.key to it }
    }.toMap()

    // A source with no matching account, or whose account has no recognised type, is left out of
    // the result.
    return sources.mapNotNull { source ->
        val key = OpenSubsonicAccount.makeKey(source.serverUrl, source.username)
        val brand = accountByKey[key]
        brand?.let { source.id to it }
    }.toMap()
}
