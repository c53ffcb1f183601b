/*
 * Counterpart to IsNotNullFilter: just a property name, typed Filter<Any> because it holds no
 * value.
 */
package com.velnoro.app.domain.filtering

data class IsNullFilter(override val propertyName: String) : Filter<Any> {
    override fun toString(): String = "IsNull(propertyName=$propertyName)"
}
