/*
 * Holds a property name, a string value and a case-sensitivity flag, with value-based equality so
 * that two filters built from the same three fields compare and hash alike.
 */
package com.velnoro.app.domain.filtering

class WildcardFilter(override val propertyName: String, val value: String, val caseSensitive: Boolean) : Filter<String> {


    override fun toString(): String {
        return "Wildcard(propertyName=$propertyName, value=$value, caseSensitive=$caseSensitive)"
    }

    /**
     * Folds the same three fields that equals compares, each step multiplying by 31, so equal
     * filters always get equal hashes.
     */
    override fun hashCode(): Int {
        var result = propertyName.hashCode()
        result = 31 * result + value.hashCode()
        result = 31 * result + caseSensitive.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WildcardFilter) return false
        if (propertyName != other.propertyName) return false
        if (value != other.value) return false
        if (caseSensitive != other.caseSensitive) return false
        return true
    }
}
