package com.velnoro.p3.domain.update

/** Host facts [InstallClassifier] decides by.
 *  @property bundlePath this process's own app bundle path, when known
 *  @property bundleParentWritable whether the bundle's parent directory is writable */
data class InstallProbeFacts(
    val osName: String,
    val osArch: String,
    val flatpakInfo: String?,
    val distributionChannel: String,
    val macSandbox: Boolean,
    val bundlePath: String?,
    val bundleParentWritable: Boolean,
    val windowsPackageIdentity: String?,
    val windowsStoreSignature: Boolean,
    val linuxPackage: String?,
)
