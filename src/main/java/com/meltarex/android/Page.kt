package com.meltarex.android

/** Generic {cursor,items} page. */
data class Page<T>(val items: List<T>, val nextCursor: String? = null)
