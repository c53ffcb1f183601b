/*
 * Marked @Serializable, so kotlinx.serialization encodes each kind by its constant name, as no
 * constant sets its own serial name.
 */
package com.velnoro.app.domain.filtering

import kotlinx.serialization.Serializable

/** Kind of value a filter operator takes. */
@Serializable
enum class FilterValueType {
    Text,
    IdentityList,
    ValueList,
    Number,
    NumberRange,
    NumberTolerancePercent,
    Rating,
    Duration,
    DurationRange,
    DurationRules,
    Date,
    DateRange,
    RelativeDate,
    NoValue,
}
