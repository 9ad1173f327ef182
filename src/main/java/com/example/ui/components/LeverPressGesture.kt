/*
 * Keeps the pressed flag true while the press lasts, then fires the lever callback if the press
 * was released rather than cancelled.
 */
package com.example.ui.components

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/**
 * Handles press gesture for the lever.
 */
internal suspend fun PressGestureScope.detectLeverPress(
    offset: Offset,
    isPressed: MutableState<Boolean>,
    onLeverClick: () -> Unit
) {
    isPressed.value = true
    val released = tryAwaitRelease()
    isPressed.value = false
    if (released) onLeverClick()
}
