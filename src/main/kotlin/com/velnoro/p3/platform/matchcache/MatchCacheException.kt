/*
 * Declares an exception type that carries no message or cause.
 */
package com.velnoro.p3.platform.matchcache

class MatchCacheException : Exception()
