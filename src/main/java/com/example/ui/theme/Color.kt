/*
 * Top-level Compose Color constants for the app's palette, all fully opaque ARGB values, compiled
 * into a class named ColorKt.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// Core Gadget & Casino Neon Palette
val GadgetRed = Color(0xFFFF1744)
val GadgetRedDark = Color(0xFFD50000)
val CyberCyan = Color(0xFF00E5FF)
val ElectricGold = Color(0xFFFFD700)

// Surfaces & Cabinet Backgrounds
val DarkCabinetBg = Color(0xFF080A10) // Deep charcoal/navy cabinet exterior
/**
 * Each shade here is lighter than the one before.
 */
val DarkSurface = Color(0xFF131722)
val DarkSurfaceVariant = Color(0xFF1E2433)
val DarkBorder = Color(0xFF2C354A)

// Typography colors
val TextPrimary = Color(0xFFF1F5F9)
val TextSecondary = Color(0xFF94A3B8)
