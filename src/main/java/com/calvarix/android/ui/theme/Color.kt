/*
 * Four opaque theme colors, each background paired with its foreground color.
 */
package com.calvarix.android.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Hex literals are ARGB, so the leading FF makes each color fully opaque.
 */
val primary    = Color(0xFF387DB4)
val onPrimary  = Color(0xFFFFFFFF)
val surface    = Color(0xFF1F366C)
val onSurface  = Color(0xFFFFFFFF)
