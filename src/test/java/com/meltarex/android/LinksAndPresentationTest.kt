/*
 * Plain JUnit checks of helpers that need no app, backend or Android runtime: Links.parse and its
 * id validators, statusTitle, currentWorkflowStage and evidenceFor, each fed hand-built values.
 */
package com.meltarex.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that content links and the job and case screens rest on. */
class LinksAndPresentationTest {
    @Test fun linksParseOnlyTheAppsOwnDestinations() {
        assertEquals(Destination.Case("DN-P0000006"), Links.parse("https://casefiles.example/case/DN-P0000006"))
        assertEquals(Destination.Investigation(DemoRepository.JOB), Links.parse("https://casefiles.example/investigation/${DemoRepository.JOB}"))
        assertEquals(Destination.Discover, Links.parse("https://casefiles.example/discover"))
        // Refused: the http scheme, a lookalike host suffix, user info, a non-default port, a
        // fragment, a lowercase case id, an extra path segment, an unknown path and a space in the
        // path; each URL is also the assertion message.
        listOf(
            "http://casefiles.example/discover", "https://casefiles.example.evil/discover", "https://user@casefiles.example/discover",
            "https://casefiles.example:444/discover", "https://casefiles.example/discover#top", "https://casefiles.example/case/dn-p0000006",
            "https://casefiles.example/case/DN-P0000006/more", "https://casefiles.example/account", "https://casefiles.example/ case",
        ).forEach { assertNull(it, Links.parse(it)) }
        // An uppercased job id is refused, and so is a case id one digit longer than DN-P0000006.
        assertTrue(Links.validJob(DemoRepository.JOB))
        assertFalse(Links.validJob(DemoRepository.JOB.uppercase()))
        assertFalse(Links.validCase("DN-P00000061"))
    }

    @Test fun statusTitleReadsTerminalStatesFirst() {
        val job = Job("id", "QUEUED", "Ready to investigate", "resumable", true, title = "t")
        // A QUEUED, resumable job reads as Awaiting authorization. COMPLETE and CANCELED override
        // any recoverability, as CANCELED with scheduled shows; otherwise scheduled or none
        // decides the title.
        assertEquals("Awaiting authorization", statusTitle(job))
        assertEquals("Complete", statusTitle(job.copy(state = "COMPLETE")))
        assertEquals("Canceled", statusTitle(job.copy(state = "CANCELED", recoverability = "scheduled")))
        assertEquals("Scheduled", statusTitle(job.copy(recoverability = "scheduled")))
        assertEquals("Ready to investigate", statusTitle(job.copy(recoverability = "none")))
    }

    @Test fun currentWorkflowStageFoldsReconcilingIntoVerification() {
        val job = Job("id", "RUNNING", "Retrieving evidence", "running", false, title = "t")
        // Reconciling evidence gets index 2, the same as Verifying claims, and a label outside the
        // listed stages gives null.
        assertEquals(listOf(0, 1, 2, 2, 3, null), listOf("Retrieving evidence", "Analyzing sources", "Verifying claims",
            "Reconciling evidence", "Saving investigation", "Waiting to run").map { currentWorkflowStage(job.copy(stageLabel = it)) })
    }

    @Test fun evidenceForPairsEachLabelledRelationWithItsExcerpt() {
        // Relation 9 has no excerpt with that number, so it is dropped; pairs follow relation
        // order and match each excerpt by its first field.
        val claim = EvidenceClaim("c", "claim", "ACCEPTED", "reason",
            listOf(Relationship(1, "SUPPORTS"), Relationship(2, "SUPPORTS"), Relationship(3, "CONTRADICTS"), Relationship(9, "SUPPORTS")))
        val excerpts = listOf(Excerpt(1, 1, "one"), Excerpt(2, 1, "two"), Excerpt(3, 1, "three"))
        val file = CaseFile("DN-P0000001", "t", "public", "c", emptyList(), listOf(claim), excerpts, true)
        assertEquals(listOf(claim to excerpts[0], claim to excerpts[1]), evidenceFor(file, "SUPPORTS"))
        assertEquals(listOf(claim to excerpts[2]), evidenceFor(file, "CONTRADICTS"))
    }
}
