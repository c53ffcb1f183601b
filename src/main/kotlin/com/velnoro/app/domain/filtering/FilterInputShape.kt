package com.velnoro.app.domain.filtering

import kotlinx.serialization.Serializable

/** Input control a filter operator is edited with. */
@Serializable
enum class FilterInputShape {
    TextInput,
    MultiSelect,
    SingleSelect,
    CheckboxList,
    NumericInput,
    NumericRange,
    NumericTolerance,
    StarPicker,
    TimeInput,
    TimeRange,
    DateInput,
    DateRange,
    RelativeDate,
    OperatorOnly,
}
