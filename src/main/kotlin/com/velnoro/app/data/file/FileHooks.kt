/*
 * Holds two optional resolver functions in AtomicReferences, both null at start; findPaths
 * consults listResolver before pathResolver.
 */
package com.velnoro.app.data.file

import java.util.concurrent.atomic.AtomicReference

/**
 * Hooks for file resolution without a picker.
 */
object FileHooks {
    private val pathResolverRef = AtomicReference<((String?) -> String)?>(null)
    private val listResolverRef = AtomicReference<((String?) -> List<String>?)?>(null)

    /**
     * Reads the reference on each access.
     */
    val pathResolver: ((String?) -> String)?
        get() = pathResolverRef.get()

    val listResolver: ((String?) -> List<String>?)?
        get() = listResolverRef.get()
}
