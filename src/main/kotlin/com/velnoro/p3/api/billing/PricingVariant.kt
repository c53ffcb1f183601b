package com.velnoro.p3.api.billing

import kotlinx.serialization.Serializable

/** Pricing variant named by the billing API; no code reads a variant yet, so none is named. */
@Serializable
enum class PricingVariant
