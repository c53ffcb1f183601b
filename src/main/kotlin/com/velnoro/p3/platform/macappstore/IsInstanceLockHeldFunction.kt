/*
 * Exposes isInstanceLockHeld as a function-typed singleton that delegates each call to it.
 */
package com.velnoro.p3.platform.macappstore

import java.nio.file.Path

internal object IsInstanceLockHeldFunction : (Path) -> Boolean by ::isInstanceLockHeld
