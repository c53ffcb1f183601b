/*
 * Holds readInode as a function value returning a nullable string.
 */
package com.velnoro.p3.database

internal val fileInodeReader: (String) -> String? = ::readInode
