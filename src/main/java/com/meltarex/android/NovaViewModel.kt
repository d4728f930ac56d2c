/*
 * Holds the app's screen state in one StateFlow, which every change replaces with a copy. A
 * connectivity callback tracks whether a validated network exists, and regaining one replays a
 * queued link and reloads the account. Most remote work runs through action: it refuses to start
 * while busy or offline (except in demo mode), marks the state busy, and drops results from work
 * begun before the epoch changed. Links that arrive while busy or offline wait in pendingLink and
 * are replayed when an action finishes or the network returns. Signing out bumps the epoch and
 * resets the state, so late results are discarded.
 */
package com.meltarex.android

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.net.URI
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class NovaViewModel(application: Application) : AndroidViewModel(application) {
  val auth: NativeAuth
  val repository: InvestigationRepository
  /**
   * Only clearPrivate increments this. action captures it at launch and applies commits, errors
   * and the busy reset only while it still matches.
   */
  private var epoch = 0
  private val vault = SecureVault(application)
  private val http = NativeHttp()
  private val mutable = MutableStateFlow(NovaState())
  val state: StateFlow<NovaState> = mutable.asStateFlow()
  private val connectivity = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
  /**
   * Each callback ignores the network it receives and re-reads the active network, so every event
   * leads to the same check.
   */
  private val networkCallback = object : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) { viewModelScope.launch { updateOnline() } }
    override fun onLost(network: Network) { viewModelScope.launch { updateOnline() } }
    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
      viewModelScope.launch { updateOnline() }
    }
  }
  /**
   * Holds only one link, so a second link queued while busy or offline replaces the first.
   */
  private var pendingLink: String? = null
  private var lastInput: String? = null
  private var submission: Submission? = null

  init {
    auth = NativeAuth(vault, http)
    repository = NativeRepository(auth, http)
    connectivity.registerDefaultNetworkCallback(networkCallback)
    viewModelScope.launch {
      try { if (auth.hasSession()) refresh() }
      catch (_: Exception) { auth.invalidate(); clearPrivate(); report(Failure.AUTH) }
    }
  }

  fun updateOnline() {
    val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
    // A missing active network gives null capabilities, which counts as offline, as does a network
    // that is not validated.
    val online = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
    val was = mutable.value.online
    mutable.value = mutable.value.copy(online = online)
    // Reacts only to an offline-to-online change, so repeated capability events while already
    // online do not reload anything.
    if (online && !was) { drainLink(); refresh() }
  }

  fun select(tab: Tab) { mutable.value = mutable.value.copy(tab = tab, selectedCase = null) }
  fun investigate(deep: Boolean) { mutable.value = mutable.value.copy(tab = Tab.INVESTIGATE, selectedCase = null, deepMode = deep) }
  fun dismissCase() { mutable.value = mutable.value.copy(selectedCase = null) }
  fun dismissError() { mutable.value = mutable.value.copy(error = null) }
  fun report(failure: Failure) { mutable.value = mutable.value.copy(error = failure.userMessage) }
  private fun action(work: suspend (commit: ((NovaState) -> NovaState) -> Unit) -> Unit) {
    val s = mutable.value
    // A rejected call returns silently with no error. Demo mode skips the online requirement, but
    // not the busy one.
    if (s.busy || (!s.demo && !s.online)) return
    val gen = epoch
    mutable.value = mutable.value.copy(busy = true, error = null)
    viewModelScope.launch {
      // Updates from work started before a sign-out (epoch change) are dropped.
      try { work { update -> if (gen == epoch) mutable.value = update(mutable.value) } }
      catch (cancel: CancellationException) { throw cancel }
      catch (error: Exception) {
        // Any exception that is not a NativeFailure is reported as UNCONFIRMED.
        if (gen == epoch) { val f = (error as? NativeFailure)?.failure ?: Failure.UNCONFIRMED
          // An AUTH failure signs out locally: the session is invalidated and all private state is
          // cleared.
          if (f == Failure.AUTH) { auth.invalidate(); clearPrivate(); report(f) }
          else mutable.value = mutable.value.copy(error = f.userMessage) }
      }
      finally { if (gen == epoch) { mutable.value = mutable.value.copy(busy = false); drainLink() } }
    }
  }
  /**
   * With no session this still sets busy briefly and then drains any pending link.
   */
  fun refresh() = action { commit -> if (!auth.hasSession()) return@action
    loadAccount(commit)
  }
  private suspend fun loadAccount(commit: ((NovaState) -> NovaState) -> Unit) {
    val jobs = repository.history()
    val library = repository.library()
    val balance = repository.balance()
    // Stays null when there is no active job, which lets the code below look for a stored
    // submission.
    val current = mutable.value.activeJob?.jobId?.let { repository.status(it) }
    commit { it.copy(jobs = jobs.items, library = library.items, balance = balance, historyCursor = jobs.nextCursor,
      libraryCursor = library.nextCursor, signedIn = true, activeJob = current) }
    if (current == null) {
      // Pick up a stored submission that is not yet the active job.
      val raw = vault.read(SecureVault.Record.SUBMISSION) ?: return
      val value = JSONObject(raw)
      val jobId = value.getString("jobId")
      // A stored jobId that fails validation is ignored, and activeJob stays null.
      if (Links.validJob(jobId)) { val status = repository.status(jobId); commit { it.copy(activeJob = status) } }
    }
  }
  fun moreHistory() = action { commit ->
    val cursor = mutable.value.historyCursor ?: return@action; val page = repository.history(cursor)
    val current = mutable.value.jobs
    // Skips items already loaded. For example, loaded A,B plus a page of B,C gives A,B,C.
    commit { it.copy(jobs = current + page.items.filter { item -> current.none { known -> known.jobId == item.jobId } }, historyCursor = page.nextCursor) }
  }
  fun moreLibrary() = action { commit -> val cursor = mutable.value.libraryCursor ?: return@action; val page = repository.library(cursor)
    val current = mutable.value.library
    commit { it.copy(library = current + page.items.filter { item -> current.none { known -> known.caseId == item.caseId } }, libraryCursor = page.nextCursor) } }

  /**
   * Quick mode returns at once and never touches lastInput, submission or the vault.
   */
  fun submit(input: String, deep: Boolean) = action { commit ->
    if (!deep) { val result = repository.quick(input); commit { it.copy(quick = result) }; return@action }
    // The same input reuses its submission, so sending it again cannot create a second job. It is
    // stored before create is called, so that a restart still finds the job.
    val current = submission?.takeIf { input == lastInput } ?: Submission(UUID.randomUUID().toString(), System.currentTimeMillis())
    lastInput = input; submission = current
    vault.put(SecureVault.Record.SUBMISSION, JSONObject().put("jobId", current.jobId).toString())
    val job = repository.create(input, current)
    commit { it.copy(activeJob = job) }
  }

  fun resume() = action { commit -> val id = mutable.value.activeJob?.jobId ?: return@action
    val job = repository.resume(id); commit { it.copy(activeJob = job) } }

  fun cancel() = action { commit -> val id = mutable.value.activeJob?.jobId ?: return@action
    val job = repository.cancel(id); commit { it.copy(activeJob = job) } }

  fun open(job: Job) {
    // A job without a case is shown directly, with no network call and no busy check.
    if (job.caseId != null) openCase(job.caseId) else mutable.value = mutable.value.copy(tab = Tab.INVESTIGATE, activeJob = job)
  }
  fun openCase(id: String) = action { commit -> val file = repository.caseFile(id); commit { it.copy(selectedCase = file) } }
  fun contentLink(raw: String) {
    // Over-long links are rejected before any parsing or queuing.
    if (raw.length > 2048) { report(Failure.UNSAFE_LINK); return }
    // Unlike action, this queues the link when offline even in demo mode.
    if (mutable.value.busy || !mutable.value.online) {
      pendingLink = raw
    } else when (val destination = Links.parse(raw)) {
      is Destination.Case -> openCase(destination.id)
      is Destination.Investigation -> action { commit -> val job = repository.status(destination.id)
        commit { it.copy(tab = Tab.INVESTIGATE, selectedCase = null, activeJob = job) } }
      Destination.Discover -> select(Tab.DISCOVER)
      null -> report(Failure.UNSAFE_LINK)
    }
  }
  fun signIn(activity: Activity) = action { auth.begin(activity) }
  fun authCallback(raw: String) {
    if (raw.length > 2048) { report(Failure.UNSAFE_LINK); return }
    if (mutable.value.busy || !mutable.value.online) {
      pendingLink = raw
      return
    }
    // Completing the callback and loading the account share one action, so busy covers both steps.
    action { commit -> auth.callback(raw); loadAccount(commit) }
  }

  fun drainLink() {
    val s = mutable.value
    if (s.busy || !s.online) return
    val raw = pendingLink ?: return
    pendingLink = null
    val uri = runCatching { URI(raw) }.getOrNull()
    // Only an https URI with this exact host and callback path counts as a sign-in callback.
    // Anything else, including an unparseable string, goes to contentLink.
    if (uri != null && uri.scheme == "https" && uri.host == "app.example" && uri.rawPath == "/native/android/callback") authCallback(raw)
    else contentLink(raw)
  }

  fun logout() {
    // Clearing state first bumps the epoch, so requests that are cancelled or still finishing
    // cannot commit results.
    clearPrivate()
    http.cancelAll()
    viewModelScope.launch {
      try { auth.logout() }
      catch (_: Exception) { report(Failure.AUTH) }
    }
  }

  private fun clearPrivate() {
    epoch++; lastInput = null; submission = null; pendingLink = null
    // Only the online flag survives the reset, and the screen returns to the account tab.
    mutable.value = NovaState(tab = Tab.ACCOUNT, online = mutable.value.online)
  }
  /**
   * Unregisters the callback so it cannot launch work on a cleared scope, and cancels any requests
   * still running.
   */
  override fun onCleared() { connectivity.unregisterNetworkCallback(networkCallback); http.cancelAll(); super.onCleared() }
}
