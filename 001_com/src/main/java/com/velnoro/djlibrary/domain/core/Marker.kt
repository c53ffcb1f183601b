package com.velnoro.djlibrary.domain.core

/**
 * It has no members and is visible only within its module.
 */
internal object DomainTestMarker
