/*
 * Holds one claim with its disposition, the reason for it, and its relationships.
 */
package com.meltarex.android

data class EvidenceClaim(
    val id: String,
    val text: String,
    val disposition: String,
    val reason: String,
    val relationships: List<Relationship>,
)
