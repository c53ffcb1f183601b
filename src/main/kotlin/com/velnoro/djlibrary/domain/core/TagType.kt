/*
 * Models a tag's kind as a serializable sealed hierarchy of four fixed kinds plus a free-form
 * Custom key, and converts kinds to and from strings.
 */
package com.velnoro.djlibrary.domain.core

import kotlinx.serialization.Serializable

@Serializable
sealed class TagType {
    @Serializable
    object Tag : TagType()

    @Serializable
    object Playlist : TagType()

    @Serializable
    object Collection : TagType()

    @Serializable
    object Incognito : TagType()

    @Serializable
    data class Custom(val key: String) : TagType()

    /**
     * Fixed kinds print their capitalised name, which fromString reads back; a Custom key equal to
     * a fixed name, such as "tag", reads back as that fixed kind.
     */
    override fun toString(): String {
        return when (this) {
            is Tag -> "Tag"
            is Playlist -> "Playlist"
            is Collection -> "Collection"
            is Incognito -> "Incognito"
            is Custom -> key
        }
    }

    /**
     * Every Custom shows only as "Custom", hiding its key.
     */
    fun toDisplayName(): String {
        return when (this) {
            is Tag -> "Tag"
            is Playlist -> "Playlist"
            is Collection -> "Collection"
            is Incognito -> "Incognito"
            is Custom -> "Custom"
        }
    }

    companion object {
        /**
         * Matching is exact, so "TAG" or "incognito" become Custom.
         */
        fun fromString(s: String): TagType {
            return when {
                s in listOf("tag", "Tag") -> Tag

                s in listOf("playlist", "Playlist") -> Playlist

                s in listOf("collection", "Collection") -> Collection

                s in listOf("Incognito") -> Incognito

                else -> Custom(s)
            }
        }
    }
}
