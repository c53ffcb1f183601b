/*
 * Holds downloadBytes as a function value typed (String) -> ByteArray?.
 */
package com.velnoro.p3.database

internal val artworkDownloader: (String) -> ByteArray? = ::downloadBytes
