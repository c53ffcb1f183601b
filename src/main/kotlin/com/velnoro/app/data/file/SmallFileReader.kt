package com.velnoro.app.data.file

import java.io.File

/** Bytes of [path] if it is a regular file of at most [maxLength] bytes, else null. */
fun readBytesIfSmall(path: String, maxLength: Long): ByteArray? = runCatching {
    val file = File(path)
    // Size is checked before reading; a directory, missing file or I/O error gives null.
    if (file.isFile && file.length() <= maxLength) file.readBytes() else null
}.getOrNull()
