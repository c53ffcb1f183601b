/*
 * Keeps a Logger2, defaulting to Logger2.default(), in a private settings field.
 */
package com.velnoro.app.data.file

import com.velnoro.p3.logging.Logger2

class FileStoreConfig(private val settings: Logger2 = Logger2.default()) {

    companion object
}
