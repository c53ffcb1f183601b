/*
 * Declares an empty class with no members, state or behaviour.
 */
package com.velnoro.music.platform

class Placeholder
