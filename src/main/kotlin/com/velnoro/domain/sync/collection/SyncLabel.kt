/*
 * Contract for types that expose a required label and an optional detail.
 */
package com.velnoro.domain.sync.collection

interface SyncLabel {
    val label: String
    val detail: String?
}
