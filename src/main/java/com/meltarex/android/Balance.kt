/*
 * Immutable value holding three Long amounts; as a data class it compares by value and supports
 * copy.
 */
package com.meltarex.android

data class Balance(val available: Long, val reserved: Long, val consumed: Long)
