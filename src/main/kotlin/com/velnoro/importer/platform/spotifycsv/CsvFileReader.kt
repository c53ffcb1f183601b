package com.velnoro.importer.platform.spotifycsv

import java.io.File

/**
 * Open the file at [path] as buffered UTF-8 text and wrap it as a
 * [CharReader] for the CSV parser.
 */
fun openCsv(path: String): CharReader =
    ReaderCharReader(File(path).bufferedReader(Charsets.UTF_8))
