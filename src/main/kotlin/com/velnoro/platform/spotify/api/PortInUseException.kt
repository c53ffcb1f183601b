/*
 * Exception carrying the busy port number, which also appears in its message.
 */
package com.velnoro.platform.spotify.api

class PortInUseException(val port: Int) : Exception("Port $port is in use")
