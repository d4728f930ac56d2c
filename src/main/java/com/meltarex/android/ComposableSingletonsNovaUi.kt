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
 * Each lambda here captures no state and is built once with the object, so every composition gets
 * the same instance back. Receiver types have to match the slot a lambda is passed to, so
 * RowScope, ColumnScope and LazyItemScope values can't be swapped.
 */
object ComposableSingletonsNovaUi {
  internal val `lambda$168461779`: @Composable() (RowScope.() -> Unit) = { Text("Dismiss") }

  /**
   * A null description marks the icon as decorative, so screen readers skip it.
   */
  internal val `lambda$1755479129`: @Composable() (() -> Unit) = { Icon(painterResource(R.drawable.nav_search),
      contentDescription = null) }

  internal val `lambda$-1375906982`: @Composable() (() -> Unit) = { Text("Request needs attention") }

  /**
   * Unlike the search icons, this icon has a description, so it is announced to screen-reader
   * users. It appears with no text label in this file.
   */
  internal val `lambda$1289552572`: @Composable() (() -> Unit) = { Icon(painterResource(R.drawable.nav_refresh),
      contentDescription = "Refresh status only", tint = NovaDesign.muted) }

  /**
   * The gradient fades from the raised colour at 65% alpha to the plain background, so the header
   * blends into the page around it.
   */
  internal val `lambda$-1566335649`: @Composable() (LazyItemScope.() -> Unit) = { Column(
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

  internal val `lambda$225302373`: @Composable() (LazyItemScope.() -> Unit) = { SectionTitle("Recent case",
      "Your saved work, ready to revisit.") }

  internal val `lambda$-1924865559`: @Composable() (ColumnScope.() -> Unit) = { NovaBadge("PUBLIC LIBRARY")
      Text("Discover other investigations", style = MaterialTheme.typography.titleMedium)
      Text("Explore public cases and their captured evidence.", color = NovaDesign.muted, style
      = MaterialTheme.typography.bodyMedium) }

  internal val `lambda$-1418696689`: @Composable() (LazyItemScope.() -> Unit) = { PageIntro("INVESTIGATION WORKSPACE",
      "Start with a question.", "Choose the depth. Let the evidence lead.") }

  internal val `lambda$-1914316260`: @Composable() (() -> Unit) = { Text("Investigation question") }

  internal val `lambda$145606237`: @Composable() (() -> Unit) = { Text("Ask a specific question or describe a claim…") }

  internal val `lambda$908865213`: @Composable() (ColumnScope.() -> Unit) = { Text("No sources returned",
      style = MaterialTheme.typography.titleMedium)
      Text("Try a more specific question.", color = NovaDesign.muted) }

  /**
   * The panel body is looked up only when this lambda runs, after the object is fully built, so
   * the order of the two declarations doesn't matter.
   */
  internal val `lambda$791316696`: @Composable() (LazyItemScope.() -> Unit) = { NovaPanel(content = `lambda$908865213`) }

  internal val `lambda$-1142390454`: @Composable() (RowScope.() -> Unit) = { Text("Investigate with Deep Scan") }

  internal val `lambda$1774584924`: @Composable() (RowScope.() -> Unit) = { Text("Cancel investigation") }

  internal val `lambda$561119794`: @Composable() (LazyItemScope.() -> Unit) = { PageIntro("YOUR CASE LIBRARY",
      "Questions worth keeping.", "Your history is private. Check each saved case’s current visibility in its reader."
      ) }

  internal val `lambda$1357191427`: @Composable() (() -> Unit) = { Text("Search loaded investigations") }

  /**
   * This has the same content as the search icon above but is a separate instance, so the two are
   * not the same object.
   */
  internal val `lambda$-1034112191`: @Composable() (() -> Unit) = { Icon(painterResource(R.drawable.nav_search),
      contentDescription = null) }

  internal val `lambda$-1962295743`: @Composable() (() -> Unit) = { Text("All") }

  internal val `lambda$-2049422088`: @Composable() (() -> Unit) = { Text("Saved cases") }

  internal val `lambda$-492433610`: @Composable() (LazyItemScope.() -> Unit) = { EmptyCard("No matching investigations",
      "Try another search or switch to All. Search covers loaded history only.") }

  internal val `lambda$-246961162`: @Composable() (RowScope.() -> Unit) = { Text("Load more investigations") }

  internal val `lambda$682050665`: @Composable() (LazyItemScope.() -> Unit) = { PageIntro("PUBLIC INVESTIGATIONS",
      "Discover the evidence.", "Explore shared questions. Inspect the sources and the limits of each conclusion."
      ) }

  internal val `lambda$-447524626`: @Composable() (LazyItemScope.() -> Unit) = { EmptyCard("No public cases available",
      "Refresh the public library when a connection is available.") }

  internal val `lambda$1401344805`: @Composable() (RowScope.() -> Unit) = { Text("Load more public cases") }

  internal val `lambda$-1805789038`: @Composable() (LazyItemScope.() -> Unit) = { Text("Browsing saved cases does not start research.",
      color = NovaDesign.muted, style = MaterialTheme.typography.bodySmall) }

  internal val `lambda$681391883`: @Composable() (LazyItemScope.() -> Unit) = { PageIntro("IDENTITY & SETTINGS",
      "Your workspace, protected.", "Manage access, credits, and privacy in one place.") }

  /**
   * Every row is fixed text and reads no state, so it shows the same values whatever the account
   * holds.
   */
  internal val `lambda$955680063`: @Composable() (ColumnScope.() -> Unit) = { SectionTitle("Purchases & account controls")
      AvailabilityRow("Google Play billing", "Not configured · purchases unavailable")
      AvailabilityRow("Purchase history", "Unavailable in this build")
      AvailabilityRow("Account deletion",
      "Not available in this build · contact support") }

  /**
   * The panel takes the fixed column of rows above as its content.
   */
  internal val `lambda$1638703812`: @Composable() (LazyItemScope.() -> Unit) = { NovaPanel(content = `lambda$955680063`) }

  internal val `lambda$1811117893`: @Composable() (LazyItemScope.() -> Unit) = { SectionTitle("Privacy & support") }

  internal val `lambda$663539119`: @Composable() (RowScope.() -> Unit) = { Text("Open private materials workspace") }

  internal val `lambda$1922723862`: @Composable() (RowScope.() -> Unit) = { Text("Open source in browser") }

  internal val `lambda$-1956272076`: @Composable() (LazyItemScope.() -> Unit) = { SectionTitle("Conclusion", "Findings preserved from the saved investigation."
      ) }

  internal val `lambda$208710035`: @Composable() (ColumnScope.() -> Unit) = { Text("No established conclusion",
      style = MaterialTheme.typography.titleMedium)
      Text("This case does not supply an accepted conclusion.", color = NovaDesign.muted) }

  /**
   * This is shown as a panel rather than a missing-evidence line, so an absent conclusion stands
   * out from empty evidence lists.
   */
  internal val `lambda$1388815704`: @Composable() (LazyItemScope.() -> Unit) = { NovaPanel(content = `lambda$208710035`) }

  /**
   * The subtitle promises that only SUPPORTS-labeled excerpts are listed, so the items under this
   * heading must keep to that.
   */
  internal val `lambda$-1307679306`: @Composable() (LazyItemScope.() -> Unit) = { SectionTitle("Evidence supporting",
      "Only captured excerpts explicitly labeled SUPPORTS.") }

  internal val `lambda$1751671055`: @Composable() (LazyItemScope.() -> Unit) = { MissingEvidence("No supporting excerpts recorded.") }

  internal val `lambda$1164100727`: @Composable() (LazyItemScope.() -> Unit) = { SectionTitle("Evidence contradicting",
      "Recorded conflicts remain visible.") }

  /**
   * The second sentence stops an empty conflict list from being read as support for the claim.
   */
  internal val `lambda$-71516208`: @Composable() (LazyItemScope.() -> Unit) = { MissingEvidence("No conflicting excerpts recorded. This does not prove the claim."
      ) }

  internal val `lambda$-659086536`: @Composable() (LazyItemScope.() -> Unit) = { SectionTitle("Unresolved questions") }

  internal val `lambda$-1894703471`: @Composable() (LazyItemScope.() -> Unit) = { MissingEvidence("No unresolved-question text supplied in this case."
      ) }

  internal val `lambda$577076562`: @Composable() (LazyItemScope.() -> Unit) = { SectionTitle("Verification guidance") }

  internal val `lambda$1812693497`: @Composable() (LazyItemScope.() -> Unit) = { SectionTitle("Evidence inspector",
      "Tap a claim to inspect its exact captured relationships.") }

  internal val `lambda$-10493766`: @Composable() (LazyItemScope.() -> Unit) = { SectionTitle("Sources") }

  internal val `lambda$-1246110701`: @Composable() (LazyItemScope.() -> Unit) = { MissingEvidence("Source metadata is not available in this case."
      ) }

  internal val `lambda$335391557`: @Composable() (RowScope.() -> Unit) = { Text("Export unavailable in this build") }

  internal val `lambda$-619686503`: @Composable() (RowScope.() -> Unit) = { Text("Back to investigations") }
}
