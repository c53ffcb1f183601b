/*
 * Decides whether a tag counts as user-visible: under Legacy reads by its type, and under Current
 * reads by its stored visibility.
 */
package com.velnoro.p3.data.room

import com.velnoro.p3.data.room.migration.ReadMode
import com.velnoro.djlibrary.domain.core.ListVisibility
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagType

fun Tag.isUserVisibleIn(readMode: ReadMode): Boolean =
    when (readMode) {
        ReadMode.Legacy -> type !is TagType.Incognito
        ReadMode.Current -> visibility == ListVisibility.User
    }
