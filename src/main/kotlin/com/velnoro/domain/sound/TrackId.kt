package com.velnoro.domain.sound

/** A library track id as the sound map keys it. */
typealias TrackId = Long
