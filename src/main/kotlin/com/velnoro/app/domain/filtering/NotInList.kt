/*
 * Filter that holds a property name and a list of non-null values of type T.
 */
package com.velnoro.app.domain.filtering

data class NotInList<T : Any>(override val propertyName: String, val values: List<T>) : Filter<T>
