/*
 * Reports whether the system property tangle.testRuntime is exactly "true".
 */
package com.velnoro.p3.logging

object TestRuntime {
    fun isTestRuntime(): Boolean =
      System.getProperty("tangle.testRuntime") == "true"
}
