package com.velnoro.p3.domain.update

/** CPU architecture an update build is made for. */
enum class UpdateArch {
    Arm64,
    X64,
}
