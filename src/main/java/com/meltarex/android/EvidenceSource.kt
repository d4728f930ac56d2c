/*
 * Identifies one evidence source by a numeric id, together with its title and url.
 */
package com.meltarex.android

data class EvidenceSource(val id: Long, val title: String, val url: String)
