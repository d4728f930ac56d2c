/*
 * Immutable case record bundling findings, claims, excerpts and sources, with sources defaulting
 * to an empty list.
 */
package com.meltarex.android

data class CaseFile(
    val caseId: String,
    val title: String,
    val visibility: String,
    val caution: String,
    val findings: List<Finding>,
    val claims: List<EvidenceClaim>,
    val excerpts: List<Excerpt>,
    val evidenceAvailable: Boolean,
    val sources: List<EvidenceSource> = emptyList(),
) {
    /**
     * Computed on each read: a case link is built from caseId only when visibility is exactly
     * "public" and Links.validCase accepts the id, so a private case or a rejected id yields null.
     */
    val publicUrl: String?
        get() = if (visibility == "public" && Links.validCase(caseId)) "https://casefiles.example/case/$caseId" else null
}
