package com.velnoro.p3.domain.sync.connect

/** The account a source is linked to. */
data class ConnectionIdentity(val accountId: String?, val accountName: String?)
