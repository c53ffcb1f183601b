package com.velnoro.p3.domain.update

/**
 * Holds the fixed Ed25519 keys that verifyManifest searches by id. In each entry the id equals its
 * raw key hex, so the signature's first line names the key itself.
 */
object TrustedKeyRing {
    val trustedKeys = listOf(
        UpdatePublicKey(
            id = "6b5531c8a272ee1cac9e948b37422170a2089e795202adb468e5fcc8493c9487",
            rawPublicKey = "6b5531c8a272ee1cac9e948b37422170a2089e795202adb468e5fcc8493c9487"
        ),
        UpdatePublicKey(
            id = "8ea5c19d0063f1f84258a078667fc80041439115b6f9d27279a7a35234076245",
            rawPublicKey = "8ea5c19d0063f1f84258a078667fc80041439115b6f9d27279a7a35234076245"
        )
    )
}
