package com.velnoro.djlibrary.domain.core

/** The outcome of an in-app purchase or restore, as the billing port reports it. */
typealias PlanResult = com.velnoro.platform.billing.RestoreResult
