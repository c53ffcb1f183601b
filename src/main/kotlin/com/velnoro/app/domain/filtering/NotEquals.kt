/*
 * Pairs a property name with a non-null value T, typed as Filter<T>.
 */
package com.velnoro.app.domain.filtering

data class NotEquals<T : Any>(
    override val propertyName: String,
    val value: T,
) : Filter<T>
