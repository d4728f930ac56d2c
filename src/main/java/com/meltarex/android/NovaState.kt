package com.meltarex.android

/** Single immutable UI state. */
data class NovaState(
    val tab: Tab = Tab.HOME,
    val jobs: List<Job> = emptyList(),
    val library: List<LibraryCase> = emptyList(),
    val balance: Balance = Balance(0, 0, 0),
    val activeJob: Job? = null,
    val selectedCase: CaseFile? = null,
    val quick: QuickResult? = null,
    val historyCursor: String? = null,
    val libraryCursor: String? = null,
    val busy: Boolean = false,
    val online: Boolean = true,
    val error: String? = null,
    val demo: Boolean = false,
    val signedIn: Boolean = false,
    val deepMode: Boolean = false,
)
