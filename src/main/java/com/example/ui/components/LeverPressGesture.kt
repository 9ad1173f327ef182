/*
 * Keeps the pressed flag true while the press lasts, then fires the lever callback.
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
    tryAwaitRelease()
    isPressed.value = false
    // Runs after a cancelled press too, since the release result is not checked.
    onLeverClick()
}
