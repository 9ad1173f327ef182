/*
 * Checks that the lever and stop button press detectors call their action only on a release inside
 * their element. Each detector is mounted as the onPress handler of its own 80 dp box, replacing
 * the activity's content, and each box gets one press dragged out before release and one plain
 * tap.
 */
package com.example.ui.components

import androidx.activity.compose.setContent
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import com.example.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PressGestureTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun leverAndStopPressesFireOnlyWhenReleased() {
        val fired = mutableListOf<String>()
        // Each handler wraps one detector with a fresh state holder and records its name when the
        // action fires.
        val detectors = listOf<Pair<String, suspend PressGestureScope.(Offset) -> Unit>>(
            "lever" to { detectLeverPress(it, mutableStateOf(false)) { fired += "lever" } },
            "stop" to { detectStopButtonPress(it, mutableStateOf(false)) { fired += "stop" } }
        )
        app.runOnUiThread {
            app.activity.setContent {
                Column {
                    detectors.forEach { (tag, detect) ->
                        Box(Modifier.size(80.dp).testTag(tag).pointerInput(Unit) { detectTapGestures(onPress = detect) })
                    }
                }
            }
        }
        for (tag in listOf("lever", "stop")) {
            // Moves to three times the box size from its corner, well outside the 80 dp box,
            // before lifting.
            app.onNodeWithTag(tag).performTouchInput { down(center); moveTo(Offset(width * 3f, height * 3f)); up() } // dragged off
            app.onNodeWithTag(tag).performTouchInput { down(center); up() }
        }
        app.waitForIdle()
        // Only the plain taps may fire, so each name appears exactly once, in the order the boxes
        // were tapped.
        assertEquals(listOf("lever", "stop"), fired)
    }
}
