/*
 * Draws the whole app in Compose from a single NovaState collected from the view model. NovaApp
 * wraps the model's calls in one NovaActions bundle that it hands to every screen. It picks the
 * screen from the selected tab, unless a case is open, in which case the case reader takes its
 * place. Each screen is a lazy list from NovaList, built from shared pieces such as NovaPanel,
 * NovaBadge and AvailabilityRow. Taps only call actions, and their effects come back through the
 * state; an error in that state opens a dialog over whatever is showing.
 */
package com.meltarex.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.meltarex.android.ComposableSingletonsNovaUi as Ui

/**
 * Maps NovaDesign's colours onto a Material dark scheme, so the Material buttons, chips and fields
 * in the screens take them up without per-call colours.
 */
@Composable
fun DarkNovaTheme(content: @Composable () -> Unit) = MaterialTheme(
    colorScheme = darkColorScheme(
        primary = NovaDesign.blue, onPrimary = NovaDesign.background, secondary = NovaDesign.gold,
        background = NovaDesign.background, onBackground = NovaDesign.text, surface = NovaDesign.panel,
        onSurface = NovaDesign.text, surfaceVariant = NovaDesign.raised, onSurfaceVariant = NovaDesign.muted,
        outline = NovaDesign.line, error = NovaDesign.error,
    ),
    content = content,
)

@Composable
fun NovaApp(model: NovaViewModel) {
    // Each new state value recomposes from here down.
    val state by model.state.collectAsState()
    // Sign-in, sharing and Custom Tabs all start from this activity; the cast throws if the
    // composition's context is not an Activity.
    val activity = LocalContext.current as Activity
    // Keyed on model and activity, so one NovaActions is reused across recompositions and rebuilt
    // only when either of them changes.
    val actions = remember(model, activity) {
        NovaActions(
            select = model::select, investigate = model::investigate, submit = model::submit,
            refresh = { model.refresh() }, openJob = model::open, openCase = { model.openCase(it) },
            resume = { model.resume() }, cancel = { model.cancel() },
            moreHistory = { model.moreHistory() }, moreLibrary = { model.moreLibrary() },
            signIn = { model.signIn(activity) }, logout = model::logout,
            dismissCase = model::dismissCase, dismissError = model::dismissError,
            shareCase = { file ->
                file.publicUrl?.let { url ->
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
                    // Shares only when the case has a public URL; the chooser is titled with the
                    // case title and sends the URL as plain text.
                    activity.startActivity(Intent.createChooser(send, file.title))
                }
            },
            openUrl = { url -> if (safeSourceUrl(url)) CustomTabsIntent.Builder().build().launchUrl(activity, Uri.parse(url)) },
        )
    }
    // Back closes an open case; with no case open, the handler is disabled and back goes to the
    // system.
    BackHandler(enabled = state.selectedCase != null) { actions.dismissCase() }
    Scaffold(
        containerColor = NovaDesign.background,
        contentColor = NovaDesign.text,
        topBar = {
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.End) {
                IconButton(onClick = actions.refresh, content = Ui.refreshIcon)
            }
        },
        bottomBar = {
            NavigationBar(containerColor = NovaDesign.panel) {
                // Tabs appear in enum order, and none is marked selected while a case covers the
                // screen.
                Tab.entries.forEach { tab ->
                    NavigationBarItem(
                        selected = state.tab == tab && state.selectedCase == null,
                        onClick = { actions.select(tab) },
                        icon = { Icon(painterResource(tab.icon), contentDescription = null) },
                        label = { Text(tab.label) },
                    )
                }
            }
        },
    ) { padding ->
        Column(Modifier.padding(padding)) {
            // An open case takes precedence over the selected tab until dismissCase clears it.
            val file = state.selectedCase
            if (file != null) CaseReader(file, actions)
            else when (state.tab) {
                Tab.HOME -> Home(state, actions)
                Tab.INVESTIGATE -> Investigate(state, actions)
                Tab.LIBRARY -> Library(state, actions)
                Tab.DISCOVER -> Discover(state, actions)
                Tab.ACCOUNT -> Account(state, actions)
            }
        }
    }
    // Both an outside tap and the button call dismissError, so the dialog stays up until the
    // state's error is cleared.
    state.error?.let { message ->
        AlertDialog(
            onDismissRequest = actions.dismissError,
            confirmButton = { TextButton(onClick = actions.dismissError, content = Ui.dismissLabel) },
            icon = Ui.errorIcon,
            title = Ui.errorTitle,
            text = { Text(message) },
        )
    }
}

/**
 * Every screen uses this full-size list, with gutter padding and three units of space between
 * items.
 */
@Composable
private fun NovaList(content: LazyListScope.() -> Unit) = LazyColumn(
    modifier = Modifier.fillMaxSize(),
    contentPadding = PaddingValues(NovaDesign.gutter),
    verticalArrangement = Arrangement.spacedBy(NovaDesign.space * 3),
    content = content,
)

@Composable
private fun Home(state: NovaState, actions: NovaActions) = NovaList {
    item(content = Ui.homeHeader)
    // The active job's panel appears only while there is one.
    state.activeJob?.let { job -> item { NovaPanel { JobStatus(job, actions) } } }
    item(content = Ui.recentCaseTitle)
    item {
        // The first entry of state.jobs is shown as the recent case; with no jobs, an empty card
        // is shown instead.
        val job = state.jobs.firstOrNull()
        if (job == null) EmptyCard("No saved case yet", "Sign in and start an investigation to keep it here.")
        else JobRow(job, actions)
    }
    // The whole panel is clickable and switches to the Discover tab.
    item { NovaPanel(Modifier.clickable { actions.select(Tab.DISCOVER) }, content = Ui.discoverTeaser) }
    item {
        Row(horizontalArrangement = Arrangement.spacedBy(NovaDesign.space * 2)) {
            OutlinedButton(onClick = { actions.investigate(false) }) { Text("Quick Scan") }
            Button(onClick = { actions.investigate(true) }) { Text("Deep Scan") }
        }
    }
}

@Composable
private fun Investigate(state: NovaState, actions: NovaActions) {
    // rememberSaveable keeps the typed question across recreation; it is sent as typed, without
    // trimming.
    var question by rememberSaveable { mutableStateOf("") }
    NovaList {
        item(content = Ui.investigateIntro)
        item {
            Column(verticalArrangement = Arrangement.spacedBy(NovaDesign.space * 2)) {
                OutlinedTextField(
                    value = question, onValueChange = { question = it }, modifier = Modifier.fillMaxWidth(),
                    label = Ui.questionLabel, placeholder = Ui.questionPlaceholder,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(NovaDesign.space * 2)) {
                    // Each chip calls investigate with its mode, and the selection is read back
                    // from state.deepMode rather than held locally.
                    FilterChip(selected = !state.deepMode, onClick = { actions.investigate(false) }, label = { Text("Quick") })
                    FilterChip(selected = state.deepMode, onClick = { actions.investigate(true) }, label = { Text("Deep") })
                }
                // Disabled while busy, so a second submit can't start during a pending one.
                Button(onClick = { actions.submit(question, state.deepMode) }, enabled = !state.busy) {
                    Text(if (state.deepMode) "Start Deep Scan" else "Run Quick Scan")
                }
            }
        }
        // Nothing shows before a quick scan; an empty result gives one placeholder, and otherwise
        // each source is a panel that opens its URL through openUrl.
        state.quick?.let { quick ->
            if (quick.sources.isEmpty()) item(content = Ui.noSourcesPanel)
            else items(quick.sources) { source ->
                NovaPanel(Modifier.clickable { actions.openUrl(source.url) }) {
                    Text(source.title, style = MaterialTheme.typography.titleMedium)
                    // The host line is left out when sourceHost gives null.
                    sourceHost(source.url)?.let { Text(it, color = NovaDesign.blue) }
                    Text(source.snippet, color = NovaDesign.muted)
                }
            }
        }
        state.activeJob?.let { job ->
            item {
                NovaPanel {
                    JobStatus(job, actions)
                    // Resume appears only for resumable jobs, while cancel and refresh are always
                    // offered.
                    if (job.resumable) Button(onClick = actions.resume, content = Ui.resumeLabel)
                    OutlinedButton(onClick = actions.cancel, content = Ui.cancelLabel)
                    TextButton(onClick = actions.refresh) { Text("Refresh") }
                }
            }
        }
    }
}

@Composable
private fun Library(state: NovaState, actions: NovaActions) {
    var query by rememberSaveable { mutableStateOf("") }
    var saved by rememberSaveable { mutableStateOf(false) }
    // Filters only the pages already loaded. The query is trimmed and matched case-insensitively,
    // and an empty query matches every title because contains("") is true. For example, "KNUCKLES"
    // keeps "Does cracking knuckles cause arthritis?". With saved on, jobs without a caseId are
    // dropped.
    val shown = state.jobs.filter { (!saved || it.caseId != null) && it.title.contains(query.trim(), ignoreCase = true) }
    NovaList {
        item(content = Ui.libraryIntro)
        item {
            OutlinedTextField(
                value = query, onValueChange = { query = it }, modifier = Modifier.fillMaxWidth(),
                label = Ui.librarySearchLabel, leadingIcon = Ui.librarySearchIcon,
            )
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(NovaDesign.space * 2)) {
                FilterChip(selected = !saved, onClick = { saved = false }, label = Ui.allFilterLabel)
                FilterChip(selected = saved, onClick = { saved = true }, label = Ui.savedFilterLabel)
            }
        }
        // The empty card sits where the rows would be; it is followed by an empty items call.
        if (shown.isEmpty()) item(content = Ui.noMatchesCard)
        // Lazy list keys must be unique, so two loaded jobs with the same jobId would fail here.
        items(shown, key = { it.jobId }) { JobRow(it, actions) }
        // Offered while historyCursor is non-null; the next page then extends state.jobs, and the
        // filter above reruns on it.
        if (state.historyCursor != null) item { OutlinedButton(onClick = actions.moreHistory, content = Ui.moreHistoryLabel) }
    }
}

@Composable
private fun Discover(state: NovaState, actions: NovaActions) = NovaList {
    item(content = Ui.discoverIntro)
    if (state.library.isEmpty()) item(content = Ui.noPublicCasesCard)
    items(state.library, key = { it.caseId }) { case ->
        NovaPanel(Modifier.clickable { actions.openCase(case.caseId) }) {
            NovaBadge(case.category)
            Text(case.title, style = MaterialTheme.typography.titleMedium)
            // Joins the evidence status and the source count label with " · " and drops whichever
            // is null. When both are null, the line is left out altogether.
            listOfNotNull(case.evidenceStatus, case.sourceCount?.let { countLabel(it, "source") }).takeIf { it.isNotEmpty() }
                ?.let { Text(it.joinToString(" · "), color = NovaDesign.muted) }
        }
    }
    // Offered only while libraryCursor is non-null.
    if (state.libraryCursor != null) item { OutlinedButton(onClick = actions.moreLibrary, content = Ui.moreLibraryLabel) }
    item(content = Ui.browsingNote)
}

@Composable
private fun Account(state: NovaState, actions: NovaActions) = NovaList {
    item(content = Ui.accountIntro)
    item {
        NovaPanel {
            SectionTitle(if (state.signedIn) "Signed in" else "Signed out")
            if (state.signedIn) {
                // The three balance counts are shown only when signed in; signed out, there is
                // just the sign-in button, disabled while busy.
                AvailabilityRow("Available credits", state.balance.available.toString())
                AvailabilityRow("Reserved credits", state.balance.reserved.toString())
                AvailabilityRow("Consumed credits", state.balance.consumed.toString())
                OutlinedButton(onClick = actions.logout) { Text("Sign out") }
            } else Button(onClick = actions.signIn, enabled = !state.busy) { Text("Sign in") }
        }
    }
    item(content = Ui.accountControlsPanel)
    item(content = Ui.privacyTitle)
    // This fixed link also goes through openUrl, so it passes the same safeSourceUrl check as
    // source links.
    item { OutlinedButton(onClick = { actions.openUrl("https://app.example/") }, content = Ui.privateWorkspaceLabel) }
}

@Composable
private fun CaseReader(file: CaseFile, actions: NovaActions) {
    // Keyed on caseId, so opening a different case starts with no claim expanded.
    var inspected by rememberSaveable(file.caseId) { mutableStateOf<String?>(null) }
    // The conclusion gathers findings from the classification and reality sections. A Finding
    // built without a section lands here, and any section value outside the four named ones is
    // shown nowhere.
    val conclusion = file.findings.filter { it.section == "classification" || it.section == "reality" }
    // evidenceFor's pairs are destructured into a claim and its excerpt in the rows below.
    val supporting = evidenceFor(file, "SUPPORTS")
    val contradicting = evidenceFor(file, "CONTRADICTS")
    val unknowns = file.findings.filter { it.section == "unknowns" }
    NovaList {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(NovaDesign.space * 2)) {
                NovaBadge(file.visibility.uppercase())
                Text(file.title, modifier = Modifier.semantics { heading() }, style = MaterialTheme.typography.headlineMedium)
                Text(file.caution, color = NovaDesign.muted)
                // The share button appears only for a case with a public URL, so private cases
                // can't be shared.
                if (file.publicUrl != null) TextButton(onClick = { actions.shareCase(file) }) { Text("Share case") }
            }
        }
        item(content = Ui.conclusionTitle)
        if (conclusion.isEmpty()) item(content = Ui.noConclusionPanel)
        items(conclusion) { FindingRow(it) }
        item(content = Ui.supportingTitle)
        if (supporting.isEmpty()) item(content = Ui.noSupportingExcerpts)
        items(supporting) { (claim, excerpt) -> EvidenceRow(claim, excerpt) }
        item(content = Ui.contradictingTitle)
        if (contradicting.isEmpty()) item(content = Ui.noContradictingExcerpts)
        items(contradicting) { (claim, excerpt) -> EvidenceRow(claim, excerpt) }
        item(content = Ui.unresolvedTitle)
        if (unknowns.isEmpty()) item(content = Ui.noUnresolvedQuestions)
        items(unknowns) { FindingRow(it) }
        item(content = Ui.guidanceTitle)
        // Unlike the other sections, guidance has no empty placeholder, so its heading can appear
        // with nothing under it.
        items(file.findings.filter { it.section == "prove" }) { FindingRow(it) }
        item(content = Ui.inspectorTitle)
        items(file.claims) { claim ->
            NovaPanel(Modifier.clickable { inspected = if (inspected == claim.id) null else claim.id }) {
                Text(claim.text, style = MaterialTheme.typography.titleMedium)
                if (inspected == claim.id) {
                    AvailabilityRow("Disposition", claim.disposition)
                    Text(claim.reason, color = NovaDesign.muted)
                    claim.relationships.forEach { relation ->
                        NovaBadge(relation.label)
                        // Each relationship's excerpt is looked up by id in the case's excerpts;
                        // an id with no match shows "Excerpt not captured." instead.
                        Text(file.excerpts.find { it.id == relation.excerptId }?.text ?: "Excerpt not captured.", color = NovaDesign.muted)
                    }
                }
            }
        }
        item(content = Ui.sourcesTitle)
        if (file.sources.isEmpty()) item(content = Ui.noSourceMetadata)
        items(file.sources) { source ->
            NovaPanel {
                Text(source.title, style = MaterialTheme.typography.titleMedium)
                sourceHost(source.url)?.let { Text(it, color = NovaDesign.blue) }
                TextButton(onClick = { actions.openUrl(source.url) }, content = Ui.openSourceLabel)
            }
        }
        // This button is always disabled and its click does nothing.
        item { OutlinedButton(onClick = {}, enabled = false, content = Ui.exportUnavailableLabel) }
        // Closes the case the same way system back does.
        item { Button(onClick = actions.dismissCase, content = Ui.backToInvestigationsLabel) }
    }
}

@Composable
private fun FindingRow(finding: Finding) = NovaPanel {
    NovaBadge(finding.level)
    Text(finding.text)
}

@Composable
private fun EvidenceRow(claim: EvidenceClaim, excerpt: Excerpt) = NovaPanel {
    Text(claim.text, style = MaterialTheme.typography.titleMedium)
    // Wraps the excerpt in curly quotes, which is the form the tests match on.
    Text("“${excerpt.text}”", color = NovaDesign.muted)
}

@Composable
private fun JobStatus(job: Job, actions: NovaActions) {
    NovaBadge(statusTitle(job))
    Text(job.title, style = MaterialTheme.typography.titleMedium)
    // The stage at this index is marked with "● " and drawn in gold. An index outside
    // workflowStages marks none of them.
    val current = currentWorkflowStage(job)
    Row(horizontalArrangement = Arrangement.spacedBy(NovaDesign.space * 2)) {
        workflowStages.forEachIndexed { index, stage ->
            Text(if (index == current) "● $stage" else stage, color = if (index == current) NovaDesign.gold else NovaDesign.muted,
                style = MaterialTheme.typography.labelSmall)
        }
    }
    updatedLabel(job.updated)?.let { Text(it, color = NovaDesign.muted, style = MaterialTheme.typography.bodySmall) }
    // "Open case" appears only once the job has a caseId.
    if (job.caseId != null) TextButton(onClick = { actions.openJob(job) }) { Text("Open case") }
}

@Composable
private fun JobRow(job: Job, actions: NovaActions) = NovaPanel(Modifier.clickable { actions.openJob(job) }) {
    Text(job.title, style = MaterialTheme.typography.titleMedium)
    Text(statusTitle(job), color = NovaDesign.gold)
    updatedLabel(job.updated)?.let { Text(it, color = NovaDesign.muted, style = MaterialTheme.typography.bodySmall) }
}

/**
 * The title carries heading semantics, so accessibility services can jump between sections.
 */
@Composable
fun SectionTitle(title: String, subtitle: String? = null) = Column(verticalArrangement = Arrangement.spacedBy(NovaDesign.space)) {
    Text(title, modifier = Modifier.semantics { heading() }, style = MaterialTheme.typography.titleLarge)
    subtitle?.let { Text(it, color = NovaDesign.muted, style = MaterialTheme.typography.bodyMedium) }
}

@Composable
fun NovaBadge(text: String) = Text(
    text,
    modifier = Modifier.background(NovaDesign.raised, RoundedCornerShape(NovaDesign.controlRadius)).padding(horizontal = 10.dp, vertical = NovaDesign.space),
    color = NovaDesign.gold,
    style = MaterialTheme.typography.labelMedium,
)

@Composable
fun PageIntro(eyebrow: String, title: String, body: String) = Column(verticalArrangement = Arrangement.spacedBy(NovaDesign.space * 2)) {
    Text(eyebrow, color = NovaDesign.gold, style = MaterialTheme.typography.labelLarge)
    Text(title, modifier = Modifier.semantics { heading() }, style = MaterialTheme.typography.headlineMedium)
    Text(body, color = NovaDesign.muted, style = MaterialTheme.typography.bodyMedium)
}

@Composable
fun EmptyCard(title: String, body: String) = NovaPanel {
    Text(title, style = MaterialTheme.typography.titleMedium)
    Text(body, color = NovaDesign.muted)
}

@Composable
fun MissingEvidence(text: String) = Text(text, color = NovaDesign.muted, style = MaterialTheme.typography.bodyMedium)

@Composable
fun AvailabilityRow(label: String, value: String) =
    Row(Modifier.fillMaxWidth().heightIn(min = NovaDesign.touchTarget), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Text(value, color = NovaDesign.muted, style = MaterialTheme.typography.bodySmall)
    }

@Composable
fun NovaPanel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The caller's modifier goes after the background and border but before the padding, so a
    // clickable passed in takes taps across the whole panel, padding included.
    val shape = RoundedCornerShape(NovaDesign.cardRadius)
    Column(
        modifier = Modifier.fillMaxWidth().background(NovaDesign.panel, shape).border(1.dp, NovaDesign.line, shape)
            .then(modifier).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(NovaDesign.space * 2),
        content = content,
    )
}
