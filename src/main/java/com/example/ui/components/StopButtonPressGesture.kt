/*
 * Holds the stop button's pressed flag true during a press and calls onClick once the press is
 * released, not when it is cancelled.
 */
package com.example.ui.components

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/**
 * Handles press gesture for the stop button.
 */
internal suspend fun PressGestureScope.detectStopButtonPress(
    offset: Offset,
    isPressed: MutableState<Boolean>,
    onClick: () -> Unit
) {
    isPressed.value = true
    // Suspends until the pointer lifts or the gesture is cancelled.
    val released = tryAwaitRelease()
    isPressed.value = false
    if (released) onClick()
}
