package com.velnoro.p3.data.util

/**
 * Empty class with no members, fields or state of any kind.
 */
class Marker
