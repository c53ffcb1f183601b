/*
 * Checks a playlist name against two favourites spellings, ignoring surrounding whitespace and
 * case.
 */
package com.velnoro.djlibrary.domain.core

object FavoritePlaylistNames {
    fun isFavoritesName(name: String): Boolean {
        val normalized = name.trim().lowercase()
        return normalized == "Favorite Songs".lowercase() ||
            normalized == "Favourite Songs".lowercase()
    }
}
