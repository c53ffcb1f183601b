package com.velnoro.p3.domain.update

/** How this copy of the app was installed; decides how it can be updated. */
enum class InstallKind {
    Flatpak,
    MacAppStore,
    MacDirect,
    WindowsStore,
    WindowsSideload,
    LinuxDeb,
    LinuxRpm,
    Unsupported,
}
