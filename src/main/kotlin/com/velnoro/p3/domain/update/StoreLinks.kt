package com.velnoro.p3.domain.update

/** Mac App Store link to the app's page. */
fun appStoreUrl() = "macappstore://apps.apple.com/app/idYOUR_APP_ID"

/** Designated code-signing requirement for the app's bundle. */
fun codeSigningRequirement() =
    "=anchor apple generic and identifier \"com.example.p3\" and certificate leaf[subject.OU] = " +
        "\"YOUR_TEAM_ID\" and certificate 1[field.1.2.840.113635.100.6.2.6] exists and certificate leaf[field.1.2.840.113635.100.6.1.13] exists"
