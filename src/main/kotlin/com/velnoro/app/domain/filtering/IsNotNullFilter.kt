/*
 * Carries only a property name, typed Filter<Any> because no comparison value is held.
 */
package com.velnoro.app.domain.filtering

data class IsNotNullFilter (
    override val propertyName: String
) : Filter<Any> {
    override fun toString(): String = "IsNotNull(propertyName=$propertyName)"
}
