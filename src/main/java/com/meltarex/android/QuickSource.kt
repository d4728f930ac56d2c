/*
 * Holds one source's title, URL and snippet as plain strings.
 */
package com.meltarex.android

data class QuickSource(val title: String, val url: String, val snippet: String)
