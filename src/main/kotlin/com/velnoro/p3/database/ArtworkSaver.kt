/*
 * Holds saveArtwork as a function value taking a path, string and bytes.
 */
package com.velnoro.p3.database

import java.nio.file.Path

internal val artworkSaver: (Path, String, ByteArray) -> String? = ::saveArtwork
