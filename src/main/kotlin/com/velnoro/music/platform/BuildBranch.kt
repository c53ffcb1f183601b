package com.velnoro.music.platform

/**
 * BuildBranch
 * Reads the branch name from the "tangle.branch" system property, replacing characters
 * outside [a-zA-Z0-9-.] with '-'. A blank result counts as no branch.
 */
object BuildBranch {
  /**
   * Spaces become dashes before the blank check, so only an empty property means no branch.
   */
  private val branch = System.getProperty("tangle.branch")?.let {
    it.replace(Regex("[^a-zA-Z0-9-.]"), "-")
  }?.takeIf { it.isNotBlank() }
  private val branchName = branch ?: ""
  private val branchSuffix = branch?.let { "-$it" } ?: ""
  /**
   * Hyphens become dots: branch "feat-x" gives ".feat.x".
   */
  private val branchDomain = branch?.let { ".${it.replace("-", ".")}" } ?: ""
  @get:JvmName("branchLabelValue")
  val branchLabel = branch?.let { " ($it)" } ?: ""

  fun getBranchName(): String = branchName
  fun getBranchSuffix(): String = branchSuffix
  fun getBranchDomain(): String = branchDomain
  fun getBranchLabel(): String = branchLabel
}
