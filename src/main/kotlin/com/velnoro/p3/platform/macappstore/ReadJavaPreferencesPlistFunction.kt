/*
 * Exposes readJavaPreferencesPlist as a function-typed singleton that delegates each call to it.
 */
package com.velnoro.p3.platform.macappstore

import java.nio.file.Path

internal object ReadJavaPreferencesPlistFunction :
    (Path) -> Map<String, Map<String, String>>? by ::readJavaPreferencesPlist
