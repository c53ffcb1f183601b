/*
 * Holds readTimestamps as a function value yielding FileTimestamps for a path.
 */
package com.velnoro.p3.database

import com.velnoro.app.data.file.FileTimestamps
import com.velnoro.app.data.file.readTimestamps

internal val fileTimestampsReader: (String) -> FileTimestamps = ::readTimestamps
