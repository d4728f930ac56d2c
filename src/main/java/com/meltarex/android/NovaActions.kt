package com.meltarex.android

/** Callbacks the UI invokes for user actions; each defaults to a no-op. */
data class NovaActions(
    val select: (Tab) -> Unit = {},
    val investigate: (Boolean) -> Unit = {},
    val submit: (String, Boolean) -> Unit = { _, _ -> },
    val refresh: () -> Unit = {},
    val openJob: (Job) -> Unit = {},
    val openCase: (String) -> Unit = {},
    val resume: () -> Unit = {},
    val cancel: () -> Unit = {},
    val moreHistory: () -> Unit = {},
    val moreLibrary: () -> Unit = {},
    val signIn: () -> Unit = {},
    val logout: () -> Unit = {},
    val dismissCase: () -> Unit = {},
    val dismissError: () -> Unit = {},
    val shareCase: (CaseFile) -> Unit = {},
    val openUrl: (String) -> Unit = {},
)
