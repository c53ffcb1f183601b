/*
 * Holds one track's fields as a plain immutable value; only the id is required.
 */
package com.velnoro.p3.database

/**
 * Being a data class gives it structural equals, hashCode and copy, and every field except id may
 * be null.
 */
data class RekordboxTrackDto(
    val id             : String,
    val title          : String?,
    val bpm            : Int?,
    val rating         : Int?,
    val length         : String?,
    val comment        : String?,
    val folderPath     : String?,
    val imagePathRelative  : String?,
    val artistName     : String?,
    val albumName      : String?,
    val genreName      : String?,
    val labelName      : String?,
    val scaleName      : String?,
    val created_at     : String?,
    val colorId        : Int?,
)
