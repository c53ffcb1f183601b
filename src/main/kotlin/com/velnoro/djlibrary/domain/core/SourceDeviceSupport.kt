package com.velnoro.djlibrary.domain.core

/** Whether a source can sync on this device, or only be seen. */
enum class SourceDeviceSupport {
    Supported,
    ReadOnly,
}
