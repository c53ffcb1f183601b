/*
 * Pairs one group with its flags, as one Dev Options screen section.
 */
package com.velnoro.app.platform.features

data class DevOptionsFlagSection(
    val group: DevOptionsFlagGroup,
    val flags: List<DevOptionsFlag>,
)
