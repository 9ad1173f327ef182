/*
 * Checks that, half a virtual second after launch, the real app shows the title screen: the
 * "PACHISLOT GADGET" title and a text holding the 1,000 coins the wallet starts with.
 */
package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun launchShowsTitleScreen() {
        app.advanceSeconds(0.5)
        val texts = app.screenTexts()
        assertTrue(texts.toString(), "PACHISLOT GADGET" in texts && texts.any { it.contains("1,000") })
    }
}
