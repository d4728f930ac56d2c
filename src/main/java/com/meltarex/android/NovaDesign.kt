package com.meltarex.android

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Shared colors and dimensions for the Android interface. */
object NovaDesign {
    /**
     * Each value is packed ARGB whose leading FF is alpha, so every color here is fully opaque
     * over any background.
     */
    val background = Color(0xFF070B12)
    val panel = Color(0xFF111B2A)
    val raised = Color(0xFF17253A)
    val line = Color(0xFF2E4058)
    val text = Color(0xFFF0F4FC)
    val muted = Color(0xFFAFBED2)
    val blue = Color(0xFFA6CFFF)
    val gold = Color(0xFFE0CA93)
    val green = Color(0xFFA1D7C5)
    val error = Color(0xFFFFB4B4)

    val space = 4.dp
    val gutter = 20.dp
    val cardRadius = 20.dp
    val controlRadius = 14.dp

    /** Minimum size for interactive controls. */
    val touchTarget = 48.dp
}
