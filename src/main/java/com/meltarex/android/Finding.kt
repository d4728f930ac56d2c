package com.meltarex.android

/** One finding of a case; section is classification, reality, prove or unknowns. */
data class Finding(val text: String, val level: String, val section: String = "classification")
