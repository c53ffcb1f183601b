/*
 * Exposes LocalDateTime.now as a function-typed singleton; each call reads the current local time.
 */
package com.velnoro.p3.platform.macappstore

import java.time.LocalDateTime

internal object LocalDateTimeNowFunction : () -> LocalDateTime by LocalDateTime::now
