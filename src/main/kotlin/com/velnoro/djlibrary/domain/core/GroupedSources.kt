/*
 * Holds grouped track instances together with an orphanCompanions list of track sources.
 */
package com.velnoro.djlibrary.domain.core

data class GroupedSources(val groups: List<TrackInstance>, val orphanCompanions: List<TrackSource>)
