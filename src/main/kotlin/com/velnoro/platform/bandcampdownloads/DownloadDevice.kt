package com.velnoro.platform.bandcampdownloads

/**
 * A device a download can be sent to, as shown in the device picker.
 *
 * @property deviceId Stable identifier for the install.
 * @property name Human device name.
 * @property isThisDevice True for the device this code is running on.
 * @property isMobile True for phones and tablets.
 */
data class DownloadDevice(
    val deviceId: String,
    val name: String,
    val isThisDevice: Boolean,
    private val isMobile: Boolean,
) {
    /** Label for the picker: "This phone"/"This computer" for this device, else the real name. */
    val displayName: String
        get() = when {
            // Other devices always show their real name; the mobile flag only picks the label for
            // this device.
            !isThisDevice -> name
            isMobile -> "This phone"
            else -> "This computer"
        }

    /** Note for another mobile device, where the download starts once the app is opened there. */
    val autoStartNote: String?
        get() = if (isMobile && !isThisDevice) "Starts when you open Tangle on $name" else null
}
