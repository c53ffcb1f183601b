package com.velnoro.music.platform.opensubsonic

/**
 * The pod refused to register the client.
 */
class FunkwhaleRegistrationError(val status: Int) :
    Exception("Funkwhale refused app registration: HTTP $status")
