package com.velnoro.platform.auth

/** Result of an account request such as setting the username; the same outcome as [CredentialState]. */
typealias AuthResult = CredentialState
