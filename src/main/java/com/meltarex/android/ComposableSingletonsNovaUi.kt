/*
 * Keeps fixed pieces of Compose UI, such as button labels, field labels, page intros, section
 * titles and empty-state messages, as composable lambdas stored in properties of one object. Each
 * screen can then pass the same lambda instance into a slot instead of building a new one on every
 * recomposition. The receiver type of each lambda decides where it fits: RowScope ones fill
 * row-based slots such as button content, ColumnScope ones fill column panels, LazyItemScope ones
 * are items in lazy lists, and plain ones fill unscoped slots such as icons or text-field labels.
 * Several panel properties wrap a ColumnScope property declared just before them. None of the
 * lambdas takes data, so all text here is fixed, and editing it changes every place that uses the
 * property.
 */
package com.meltarex.android

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * All members are val properties, set once when the object is first accessed and never reassigned.
 * The strings are inline literals, not resource lookups, so they show the same text in every
 * locale.
 */
object ComposableSingletonsNovaUi {
  /**
   * The RowScope receiver lets this be passed where a Row content slot is expected; it emits only
   * one Text.
   */
  internal val dismissLabel: @Composable RowScope.() -> Unit = { Text("Dismiss") }

  /**
   * A null content description marks the icon as decorative, so accessibility services do not
   * announce it.
   */
  internal val errorIcon: @Composable () -> Unit = { Icon(painterResource(R.drawable.nav_search),
      contentDescription = null) }

  internal val errorTitle: @Composable () -> Unit = { Text("Request needs attention") }

  /**
   * Unlike the other icons in this object, this one has a spoken description, so screen readers
   * announce it. It also takes the muted tint from NovaDesign.
   */
  internal val refreshIcon: @Composable () -> Unit = { Icon(painterResource(R.drawable.nav_refresh),
      contentDescription = "Refresh status only", tint = NovaDesign.muted) }

  /**
   * The header fills the full width over a radial gradient that fades from the raised colour at
   * 65% alpha to the background colour. Children are spaced 10dp apart and start-aligned. The mark
   * image has no description, so it stays decorative. The heading() semantics on the first line
   * lets accessibility services jump to it as a heading.
   */
  internal val homeHeader: @Composable LazyItemScope.() -> Unit = { Column(
      modifier = Modifier.fillMaxWidth().background(Brush.radialGradient(listOf(NovaDesign.raised.copy(alpha
      = 0.65f), NovaDesign.background))),
      verticalArrangement = Arrangement.spacedBy(space = 10.dp),
      horizontalAlignment = Alignment.Start,
      content = {
        Row(
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.spacedBy(space = 10.dp),
          content = {
            Image(painter = painterResource(R.drawable.nova_mark), contentDescription = null,
                modifier = Modifier.size(36.dp))
            Text("DARK NOVA", color = NovaDesign.text, style =
                MaterialTheme.typography.labelLarge)
          },
        )
        Text("Follow the question.", modifier = Modifier.semantics { heading() }, style =
            MaterialTheme.typography.headlineLarge)
        Text("Explore the evidence. Keep the unknowns visible.", color = NovaDesign.muted, style
            = MaterialTheme.typography.bodyMedium)
      },
    ) }

  /**
   * Passes both a title and a subtitle to SectionTitle; some titles further down pass only the
   * title.
   */
  internal val recentCaseTitle: @Composable LazyItemScope.() -> Unit = { SectionTitle("Recent case",
      "Your saved work, ready to revisit.") }

  /**
   * Emits three children into the caller's column: a badge, a title and a muted body line, laid
   * out top to bottom.
   */
  internal val discoverTeaser: @Composable ColumnScope.() -> Unit = { NovaBadge("PUBLIC LIBRARY")
      Text("Discover other investigations", style = MaterialTheme.typography.titleMedium)
      Text("Explore public cases and their captured evidence.", color = NovaDesign.muted, style
      = MaterialTheme.typography.bodyMedium) }

  /**
   * Calls PageIntro with three strings in the same order as the other intros: a capitalised label,
   * a short headline and a longer line.
   */
  internal val investigateIntro: @Composable LazyItemScope.() -> Unit = { PageIntro("INVESTIGATION WORKSPACE",
      "Start with a question.", "Choose the depth. Let the evidence lead.") }

  internal val questionLabel: @Composable () -> Unit = { Text("Investigation question") }

  internal val questionPlaceholder: @Composable () -> Unit = { Text("Ask a specific question or describe a claim…") }

  internal val noSourcesContent: @Composable ColumnScope.() -> Unit = { Text("No sources returned",
      style = MaterialTheme.typography.titleMedium)
      Text("Try a more specific question.", color = NovaDesign.muted) }

  /**
   * Reads noSourcesContent only when the panel is composed. By then the object is fully
   * initialised, so the panel never sees an unset field.
   */
  internal val noSourcesPanel: @Composable LazyItemScope.() -> Unit = { NovaPanel(content = noSourcesContent) }

  internal val resumeLabel: @Composable RowScope.() -> Unit = { Text("Investigate with Deep Scan") }

  internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel investigation") }

  internal val libraryIntro: @Composable LazyItemScope.() -> Unit = { PageIntro("YOUR CASE LIBRARY",
      "Questions worth keeping.", "Your history is private. Check each saved case’s current visibility in its reader."
      ) }

  internal val librarySearchLabel: @Composable () -> Unit = { Text("Search loaded investigations") }

  /**
   * This has the same content as errorIcon above but is a separate instance, so the two are
   * not the same object.
   */
  internal val librarySearchIcon: @Composable () -> Unit = { Icon(painterResource(R.drawable.nav_search),
      contentDescription = null) }

  internal val allFilterLabel: @Composable () -> Unit = { Text("All") }

  internal val savedFilterLabel: @Composable () -> Unit = { Text("Saved cases") }

  /**
   * This text tells the user that search covers only loaded history, so an empty result here can
   * change after more history is loaded.
   */
  internal val noMatchesCard: @Composable LazyItemScope.() -> Unit = { EmptyCard("No matching investigations",
      "Try another search or switch to All. Search covers loaded history only.") }

  internal val moreHistoryLabel: @Composable RowScope.() -> Unit = { Text("Load more investigations") }

  internal val discoverIntro: @Composable LazyItemScope.() -> Unit = { PageIntro("PUBLIC INVESTIGATIONS",
      "Discover the evidence.", "Explore shared questions. Inspect the sources and the limits of each conclusion."
      ) }

  internal val noPublicCasesCard: @Composable LazyItemScope.() -> Unit = { EmptyCard("No public cases available",
      "Refresh the public library when a connection is available.") }

  internal val moreLibraryLabel: @Composable RowScope.() -> Unit = { Text("Load more public cases") }

  /**
   * A small muted note that uses the bodySmall style instead of the bodyMedium style used in the
   * intros.
   */
  internal val browsingNote: @Composable LazyItemScope.() -> Unit = { Text("Browsing saved cases does not start research.",
      color = NovaDesign.muted, style = MaterialTheme.typography.bodySmall) }

  internal val accountIntro: @Composable LazyItemScope.() -> Unit = { PageIntro("IDENTITY & SETTINGS",
      "Your workspace, protected.", "Manage access, credits, and privacy in one place.") }

  /**
   * Shows three availability rows under one section title. Each row states without any condition
   * that its feature is unconfigured or unavailable, so this text appears whatever the app's
   * actual state.
   */
  internal val accountControlsContent: @Composable ColumnScope.() -> Unit = { SectionTitle("Purchases & account controls")
      AvailabilityRow("Google Play billing", "Not configured · purchases unavailable")
      AvailabilityRow("Purchase history", "Unavailable in this build")
      AvailabilityRow("Account deletion",
      "Not available in this build · contact support") }

  /**
   * Wraps the account controls column in a NovaPanel, in the same way noSourcesPanel wraps its
   * content.
   */
  internal val accountControlsPanel: @Composable LazyItemScope.() -> Unit = { NovaPanel(content = accountControlsContent) }

  internal val privacyTitle: @Composable LazyItemScope.() -> Unit = { SectionTitle("Privacy & support") }

  internal val privateWorkspaceLabel: @Composable RowScope.() -> Unit = { Text("Open private materials workspace") }

  internal val openSourceLabel: @Composable RowScope.() -> Unit = { Text("Open source in browser") }

  internal val conclusionTitle: @Composable LazyItemScope.() -> Unit = { SectionTitle("Conclusion", "Findings preserved from the saved investigation."
      ) }

  internal val noConclusionContent: @Composable ColumnScope.() -> Unit = { Text("No established conclusion",
      style = MaterialTheme.typography.titleMedium)
      Text("This case does not supply an accepted conclusion.", color = NovaDesign.muted) }

  internal val noConclusionPanel: @Composable LazyItemScope.() -> Unit = { NovaPanel(content = noConclusionContent) }

  /**
   * This lambda only draws the heading. Nothing in it filters excerpts by label.
   */
  internal val supportingTitle: @Composable LazyItemScope.() -> Unit = { SectionTitle("Evidence supporting",
      "Only captured excerpts explicitly labeled SUPPORTS.") }

  internal val noSupportingExcerpts: @Composable LazyItemScope.() -> Unit = { MissingEvidence("No supporting excerpts recorded.") }

  internal val contradictingTitle: @Composable LazyItemScope.() -> Unit = { SectionTitle("Evidence contradicting",
      "Recorded conflicts remain visible.") }

  /**
   * The empty-state text warns that a lack of recorded conflicts is not proof of the claim.
   */
  internal val noContradictingExcerpts: @Composable LazyItemScope.() -> Unit = { MissingEvidence("No conflicting excerpts recorded. This does not prove the claim."
      ) }

  internal val unresolvedTitle: @Composable LazyItemScope.() -> Unit = { SectionTitle("Unresolved questions") }

  internal val noUnresolvedQuestions: @Composable LazyItemScope.() -> Unit = { MissingEvidence("No unresolved-question text supplied in this case."
      ) }

  internal val guidanceTitle: @Composable LazyItemScope.() -> Unit = { SectionTitle("Verification guidance") }

  internal val inspectorTitle: @Composable LazyItemScope.() -> Unit = { SectionTitle("Evidence inspector",
      "Tap a claim to inspect its exact captured relationships.") }

  internal val sourcesTitle: @Composable LazyItemScope.() -> Unit = { SectionTitle("Sources") }

  /**
   * Like the other MissingEvidence items, this passes one fixed sentence for an empty section.
   */
  internal val noSourceMetadata: @Composable LazyItemScope.() -> Unit = { MissingEvidence("Source metadata is not available in this case."
      ) }

  /**
   * The label is a constant and holds no state, so it shows this text wherever the lambda is
   * placed.
   */
  internal val exportUnavailableLabel: @Composable RowScope.() -> Unit = { Text("Export unavailable in this build") }

  internal val backToInvestigationsLabel: @Composable RowScope.() -> Unit = { Text("Back to investigations") }
}
