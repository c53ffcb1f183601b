/*
 * Holds the source id that Tangle source-track lookups and inserts share.
 */
@file:JvmName("TangleSourceTrackEnsurerKt")

package com.velnoro.p3.data.room.operations

/**
 * Changing it hides rows already stored under the old value.
 */
internal const val SYNTHETIC_TANGLE_SOURCE_ID: Long = 0L
