/*
 * Declares a marker interface with no members for implementations to fulfil.
 */
package com.velnoro.p3.domain.library

interface TrackLibraryObserver
