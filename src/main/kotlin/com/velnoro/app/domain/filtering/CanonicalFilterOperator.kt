package com.velnoro.app.domain.filtering

import kotlinx.serialization.Serializable

/** Operators of the filter rows; rows store them by name. */
@Serializable
enum class CanonicalFilterOperator {
    Contains,
    DoesNotContain,
    IsAny,
    IsAll,
    IsNot,
    IsNone,
    Is,
    Matches,
    Equals,
    NotEquals,
    GreaterThan,
    GreaterOrEqual,
    LessThan,
    LessOrEqual,
    Between,
    PlusMinus,
    Length,
    On,
    NotOn,
    Before,
    OnOrBefore,
    After,
    OnOrAfter,
    Within,
    IsEmpty,
    IsNotEmpty,
    Yes,
    No,
    ShowVisibleOnly,
    ShowHiddenOnly,
    ShowAll;

    /** Operators that take no value (their input shape is OperatorOnly). */
    val isValueless: Boolean
        get() = this in setOf(IsEmpty, IsNotEmpty, Yes, No, ShowVisibleOnly, ShowHiddenOnly, ShowAll)
}
