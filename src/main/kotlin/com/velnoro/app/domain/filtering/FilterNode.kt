/*
 * Sealed root of the filter tree; FilterGroup and Filter both implement it, so a when over nodes
 * can be exhaustive.
 */
package com.velnoro.app.domain.filtering

sealed interface FilterNode
