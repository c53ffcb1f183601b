/*
 * Holds readFileSize as a function value from path string to Long.
 */
package com.velnoro.p3.database

import com.velnoro.app.data.file.readFileSize

internal val fileSizeReader: (String) -> Long = ::readFileSize
