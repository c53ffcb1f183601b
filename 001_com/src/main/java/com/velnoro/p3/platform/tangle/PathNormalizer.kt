package com.velnoro.p3.platform.tangle

fun normalize(path: String): String {
    // Example: " C:\Music\ " becomes "C:/Music"; a lone "/" becomes empty.
    return path.trim().replace('\\', '/').trimEnd('/')
}
