/*
 * Reports configured when the build branch suffix is not blank.
 */
package com.velnoro.app.platform.features

import com.velnoro.music.platform.BuildBranch

fun isConfigured(): Boolean =
    BuildBranch.getBranchSuffix().isNotBlank()
