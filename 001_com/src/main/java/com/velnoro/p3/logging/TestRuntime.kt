package com.velnoro.p3.logging

/**
 * True only for exactly "true"; an absent property or "TRUE" gives false.
 */
fun isTestRuntime(): Boolean =
  System.getProperty("tangle.testRuntime") == "true"
