/*
 * Exposes a single readable and writable GraphArrangement property for implementers to hold.
 */
package com.velnoro.domain.sound

interface ArrangementHolder {
    var arrangement: GraphArrangement
}
