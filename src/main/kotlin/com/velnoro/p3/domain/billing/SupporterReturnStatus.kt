package com.velnoro.p3.domain.billing

/**
 * Status carried by a supporter return link (`status=<name>`, matched ignoring case). A missing or
 * unknown status reads as [PENDING]: the backend, not the link, decides the tier.
 */
enum class SupporterReturnStatus {
    PENDING,
    SUCCESS,
    CANCELLED,
}
