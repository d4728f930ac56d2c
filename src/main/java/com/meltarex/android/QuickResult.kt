/*
 * Holds a quick result's sources and a verified flag defaulting to false.
 */
package com.meltarex.android

data class QuickResult(val verified: Boolean = false, val sources: List<QuickSource>)
