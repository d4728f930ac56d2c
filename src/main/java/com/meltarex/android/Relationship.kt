/*
 * Pairs an excerpt's numeric id with a text label.
 */
package com.meltarex.android

data class Relationship(val excerptId: Long, val label: String)
