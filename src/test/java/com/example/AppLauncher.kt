/*
 * The start command (see README.md): runs the real MainActivity under Robolectric, taps the
 * comma-separated steps of -Dlaunch.steps in order (a testTag or a text, or wait:N for N virtual
 * seconds), then prints the texts on screen and writes target/screen.png.
 */
package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        app.advanceSeconds(1.0)
        System.getProperty("launch.steps").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { step ->
            println("> $step")
            if (step.startsWith("wait:")) app.advanceSeconds(step.removePrefix("wait:").toDouble()) else app.tap(step)
        }
        app.advanceSeconds(0.5)
        println("===== screen =====")
        app.screenTexts().forEach { println(it) }
        app.screenshot(File("target/screen.png"))
        println("===== screenshot: target/screen.png =====")
    }
}
