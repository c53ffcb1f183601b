/*
 * Tag row where the parent defaults to null and the position to zero.
 */
package com.velnoro.p3.database

data class RekordboxTagDto(
    val id: String,
    val name: String,
    val parentId: String? = null,
    val position: Int = 0,
)
