package com.velnoro.catalog.platform.mock

/**
 * Single source of truth for "is this an OAuth token shaped like a mock harness fixture?"
 *
 * Mock tokens are uniformly prefixed `mock-`. Classification order:
 *  1. Strip a bearer-type prefix (anything up to the first space, e.g. `Bearer`).
 *     A value without a space is never a mock in this form.
 *  2. If the remainder starts with `mock-` → mock.
 *  3. Otherwise the credential is not a mock.
 *
 * No substring or length heuristic is applied.
 */
public object MockTokenMatcher {
  /** Detect mocks in the "Type token" header form (e.g. `Bearer mock-abc`). */
  public fun isMockAfterSpace(header: String?): Boolean = isMockPrefixed(header?.substringAfter(' ', ""))

  /** Detect mocks in bare credential strings (no bearer-type prefix allowed). */
  public fun isMockPrefixed(token: String?): Boolean = token?.startsWith("mock-") == true
}
