package com.velnoro.p3.domain.update

import com.velnoro.app.platform.features.AppFlavor

object UpdateGate {
    /** True only for the `release` flavor. */
    fun isReleaseFlavor(flavor: AppFlavor): Boolean = flavor == AppFlavor.RELEASE

    /**
     * True when [overridden] is off and [flavor] is `release`.
     */
    fun isReleaseUnlessOverridden(overridden: Boolean, flavor: AppFlavor): Boolean =
        !overridden && isReleaseFlavor(flavor)
}
